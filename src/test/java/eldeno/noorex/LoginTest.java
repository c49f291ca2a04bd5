package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.models.DriverMessage;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.NotifyService;

/** Logging in to a dispatch account from the program's start. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private DriverAccount start(String password) throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", password, "127.0.0.1", server.getTcpPort());
        host.launch();
        assertNotNull("NotifyService runs", host.service(NotifyService.class));
        assertNotNull(server.awaitLine("AUTH", 10000));
        return AccountsManager.driverAccountList.get(0);
    }

    @Test
    public void accountLogsInAndTheScreenShowsIt() throws Exception {
        DriverAccount account = start("p1");
        assertTrue(host.runUntil(() -> account.isAuth && account.SocketState == LocalSettings.State_Socket_Connect, 10000));
        assertNotNull("the sync sequence follows", host.server.awaitLine("INFO", 10000));
        host.run(300);
        MainActivity main = host.find(MainActivity.class);
        ImageView socket = main.findViewById(R.id.ImageSocket0);
        assertEquals(View.VISIBLE, socket.getVisibility());
        assertEquals(R.drawable.server_connect, shadowOf(socket.getDrawable()).getCreatedFromResId());
        assertTrue(host.runUntil(() -> "15".equals(account.CALLSIGN), 5000));
    }

    @Test
    public void wrongPasswordStaysUnauthorisedWithTheServersText() throws Exception {
        DriverAccount account = start("wrong");
        assertTrue(host.runUntil(() -> hasMessage(account, "Wrong login or password"), 10000));
        assertFalse(account.isAuth);
        assertFalse(AccountsManager.isAuth());
    }

    private static boolean hasMessage(DriverAccount account, String text) {
        synchronized (account.messagesList) {
            for (DriverMessage m : account.messagesList) {
                if (m.text.contains(text)) return true;
            }
        }
        return false;
    }
}
