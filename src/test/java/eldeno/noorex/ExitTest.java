package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.NotifyService;

/** Exit stops NotifyService (and the program) and cancels the minute alarm. */
@RunWith(AppTestRunner.class)
public class ExitTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void exitFromTheMainMenuStopsTheServiceAndTheAlarm() throws Exception {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_exit);
        host.pump();
        assertStopped();
    }

    @Test
    public void backAsksFirstAndOnlyYesExits() throws Exception {
        MainActivity main = loggedIn();
        main.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.question_exit), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertNull(host.exitStatus);
        assertNotNull(host.service(NotifyService.class));
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertFalse(LocalSettings.isExitState);

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertStopped();
    }

    @Test
    public void exitFromTheQrLoginPopupAlsoCancelsTheAlarm() {
        host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("LoginToServerType", 1).commit();
        host.launch();
        assertTrue(host.runUntil(() -> shadowOf(host.app).getLatestPopupWindow() != null, 10000));
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.POPUP_BUTTON_LOGIN_QR_EXIT).performClick();
        host.pump();
        assertEquals(Integer.valueOf(0), host.exitStatus);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private MainActivity loggedIn() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        MainActivity main = (MainActivity) host.launch();
        assertNotNull(server.awaitLine("AUTH", 10000));
        assertNotNull(host.service(NotifyService.class));
        assertFalse("the minute alarm that restarts NotifyService", alarms().getScheduledAlarms().isEmpty());
        return main;
    }

    private void assertStopped() {
        assertEquals(Integer.valueOf(0), host.exitStatus);
        assertNull("NotifyService stopped", host.service(NotifyService.class));
        assertTrue("alarm cancelled", alarms().getScheduledAlarms().isEmpty());
        assertTrue(host.find(MainActivity.class) == null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }
}
