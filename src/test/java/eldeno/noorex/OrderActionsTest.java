package eldeno.noorex;

import static eldeno.noorex.OrderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import dispatch.DispatchServer;
import eldeno.noorex.activities.AddressActivity;
import eldeno.noorex.activities.EnterCardActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrderRouteActivity;
import eldeno.noorex.activities.OtherServicesListActivity;
import eldeno.noorex.activities.RatesListActivity;

/** Job 15: the order-actions menu of the current order. */
@RunWith(AppTestRunner.class)
public class OrderActionsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** The stand-in's sample INFO (with its QUEU line), plus these account flags. */
    private DispatchServer serverWithInfo(String flags) throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        String info = Files.readAllLines(Paths.get("stubs/server/replies.txt")).stream()
                .filter(l -> l.startsWith("INFO> INFO ")).findFirst().get().substring("INFO> ".length());
        server.reply("INFO", info + " " + flags, "QUEU QUEUE=\"3\" rating=\"4.8\" isFree=\"1\"");
        return server;
    }

    /** The driver answers the question shown with this button. */
    private void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a question is asked", dialog);
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        host.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rejectToKmAndToHourlyAreAskedThenSent() throws Exception {
        DispatchServer server = serverWithInfo("JShowKmZakaz=\"1\" JShowHourZakaz=\"1\"");
        DriverAccount account = withOrder(host, ORDER);

        pickMenu(host, R.id.menu_main_activity_order_reject);
        answer("Reject the current order?", AlertDialog.BUTTON_NEGATIVE);
        pickMenu(host, R.id.menu_main_activity_order_reject);
        answer("Reject the current order?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("RESZ", server.awaitLine("RESZ", 10000));

        pickMenu(host, R.id.menu_main_activity_order_to_km);
        answer("Switch the order to payment per km?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("KMZZ", server.awaitLine("KMZZ", 10000));

        pickMenu(host, R.id.menu_main_activity_order_to_hour);
        answer("Switch the order to hourly payment?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOUZ", server.awaitLine("HOUZ", 10000));
        assertEquals(1, server.received().stream().filter(l -> l.startsWith("RESZ")).count());

        // Without the connection the driver is told so, and nothing is asked.
        server.stop();
        assertTrue(host.runUntil(() -> !account.isAuth, 15000));
        pickMenu(host, R.id.menu_main_activity_order_reject);
        assertEquals("No connection to the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
