package eldeno.noorex;

import static eldeno.noorex.MessagingSupport.isTop;
import static eldeno.noorex.MessagingSupport.login;
import static eldeno.noorex.MessagingSupport.popup;
import static eldeno.noorex.MessagingSupport.rows;
import static eldeno.noorex.MessagingSupport.selectTab;
import static eldeno.noorex.MessagingSupport.soundPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.List;

import dispatch.DispatchServer;

import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.MessageItemActivity;
import eldeno.noorex.activities.MsgPatternActivity;
import eldeno.noorex.overlays.AlertOverlay;
import eldeno.noorex.services.AccountsManager;

/** Text messages to and from the operator, on the Messages tab, and SOS. */
@RunWith(AppTestRunner.class)
public class MessagesTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private ListView messagesList() {
        return host.find(MainActivity.class).findViewById(R.id.MessagesListView);
    }

    @Test
    public void incomingMessagesAreListedWithSoundAndAManualOnePopsUpWithItsAnswer() throws Exception {
        login(host, null);
        selectTab(host, "Messages");
        host.server.push("MSGS uniKey=\"11\" Message=\"Car wash closed\" DATE=\"01.06.2026 10:00:00\" isManual=\"0\" TYPE=\"1\"");
        host.server.push("-ERR ret=\"Order is already taken\"");
        host.server.push("NEWR ret=\"Order not found\" uniKey=\"12\" isManual=\"0\" TYPE=\"1\"");
        host.server.push("MSGS uniKey=\"13\" Message=\"Call the office\" DATE=\"01.06.2026 10:05:00\" isManual=\"1\" TYPE=\"2\"");
        assertTrue(host.runUntil(() -> messagesList().getAdapter().getCount() == 4, 15000));

        assertEquals(List.of("Call the office", "Order not found", "Order is already taken", "Car wash closed"), rows(host));
        assertTrue("the tab counts them", host.runUntil(() -> MessagingSupport.tabCaptions(host).contains("Messages (4)"), 2000));
        assertTrue("SndMsgIn", soundPlayed(R.raw.sndmsg));
        View plain = messagesList().getAdapter().getView(3, null, messagesList());
        assertTrue("a plain message stays readable on its row", contrast(((TextView) plain.findViewById(R.id.RGM_NICKNAME)).getCurrentTextColor(),
                ((ColorDrawable) plain.getBackground()).getColor()) > 4.5);

        View popup = popup();
        assertNotNull("the manual message pops up", popup);
        assertEquals("Call the office", ((TextView) popup.findViewById(R.id.POPUP_LABEL_MSG)).getText().toString());
        assertEquals("Taxi", ((TextView) popup.findViewById(R.id.POPUP_LABEL_ACCOUNT)).getText().toString());
        Button answer = popup.findViewById(R.id.POPUP_BUTTON_MSG_ANSWER);
        assertEquals(View.VISIBLE, answer.getVisibility());
        answer.performClick();
        host.pump();
        assertNull(popup());
        assertTrue("the answer opens a new message", isTop(host, MessageItemActivity.class));

        host.server.push("MSGS uniKey=\"14\" Message=\"New rates today\" DATE=\"01.06.2026 10:06:00\" isManual=\"1\" TYPE=\"3\"");
        assertTrue(host.runUntil(() -> popup() != null, 10000));
        Button rates = popup().findViewById(R.id.POPUP_BUTTON_MSG_ANSWER);
        assertEquals("Rates", rates.getText().toString());
        rates.performClick();
        assertEquals("a type 3 answer asks for the rates", "JTGO", host.server.awaitLine("JTGO", 10000));
    }

    @Test
    public void newMessageFromATemplateGoesOutAsMSGS() throws Exception {
        login(host, null);
        selectTab(host, "Messages");
        host.find(MainActivity.class).findViewById(R.id.ButtonMessagesNew).performClick();
        host.pump();
        MessageItemActivity compose = (MessageItemActivity) host.top();

        compose.findViewById(R.id.ButtonMessagesPattern).performClick();
        host.pump();
        MsgPatternActivity patterns = (MsgPatternActivity) host.top();
        ListView templates = patterns.findViewById(R.id.ListViewA);
        assertEquals("the DMPM templates", 2, templates.getAdapter().getCount());
        assertEquals("Waiting at the address", templates.getAdapter().getItem(1));
        shadowOf(templates).performItemClick(1);
        host.pump();

        assertTrue(isTop(host, MessageItemActivity.class));
        EditText text = compose.findViewById(R.id.MsgStr);
        assertEquals("Waiting at the address", text.getText().toString());
        text.append(", \"blue\" car");
        compose.findViewById(R.id.MsgButtonSave).performClick();
        host.pump();

        assertEquals("MSGS Message=\"Waiting at the address, *blue* car\"", host.server.awaitLine("MSGS", 10000));
        assertTrue(host.runUntil(() -> messagesList().getAdapter().getCount() == 1, 10000));
        assertEquals(List.of("Waiting at the address, \"blue\" car"), rows(host));
        assertTrue("SndMsgOut", soundPlayed(R.raw.msgsent));
    }

    /** The message goes through the account chosen, though one listed above it stops taking messages meanwhile. */
    @Test
    public void aNewMessageGoesThroughTheAccountChosen() throws Exception {
        DispatchServer first = new DispatchServer(0, 0, "d1", "p1", Paths.get("stubs/server/replies.txt"), Paths.get("stubs/server/www"));
        first.start();
        try {
            host.seedAccount("First", "d1", "p1", "127.0.0.1", first.getTcpPort());
            login(host, null);
            selectTab(host, "Messages");
            host.find(MainActivity.class).findViewById(R.id.ButtonMessagesNew).performClick();
            host.pump();
            MessageItemActivity compose = (MessageItemActivity) host.top();
            Spinner accounts = compose.findViewById(R.id.AccountSpinner);
            assertEquals("Taxi", accounts.getItemAtPosition(1));
            accounts.setSelection(1);

            first.push("INFO JSendMsg=\"0\"");
            assertTrue(host.runUntil(() -> !AccountsManager.driverAccountList.get(0).JSendMsg, 10000));
            ((EditText) compose.findViewById(R.id.MsgStr)).setText("On my way");
            compose.findViewById(R.id.MsgButtonSave).performClick();
            assertEquals("MSGS Message=\"On my way\"", host.server.awaitLine("MSGS", 10000));
        } finally {
            first.stop();
        }
    }

    /** The SOS button of the action bar and the Messages tab's SOS button send ALER once confirmed. */
    @Test
    public void sosButtonsSendALERAfterConfirming() throws Exception {
        login(host, null);
        MainActivity main = host.find(MainActivity.class);
        View actionBarSos = main.findViewById(R.id.btn_main_action_bar_sos);
        assertEquals(View.VISIBLE, ((View) actionBarSos.getParent()).getVisibility());
        actionBarSos.performClick();
        host.pump();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send an attack alarm?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(500);
        assertNull("No sends nothing", host.server.awaitLine("ALER", 500));

        actionBarSos.performClick();
        host.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("ALER", host.server.awaitLine("ALER", 10000));

        selectTab(host, "Messages");
        main.findViewById(R.id.ButtonMessagesAlert).performClick();
        host.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("ALER", host.server.awaitLine("ALER", 10000));
        assertTrue(host.runUntil(() -> rows(host).equals(List.of("Attack alarm", "Attack alarm")), 10000));
    }

    /** A colleague's ALER pops up with the call sign, and its map button shows the point on the map. */
    @Test
    public void incomingAlarmPopsUpAndItsMapButtonShowsThePoint() throws Exception {
        login(host, null);
        host.server.push("ALER CS=\"22\" LAT=\"55.7512\" LON=\"37.6184\"");
        assertTrue(host.runUntil(() -> popup() != null, 10000));
        View popup = popup();
        assertEquals("Attack alarm: 22", ((TextView) popup.findViewById(R.id.POPUP_LABEL_ALERT_MSG)).getText().toString());
        selectTab(host, "Messages");
        assertEquals(List.of("Attack alarm: 22"), rows(host));

        popup.findViewById(R.id.POPUP_BUTTON_ALERT_MAP).performClick();
        host.pump();
        assertNull(popup());
        TabLayout tabs = host.find(MainActivity.class).findViewById(R.id.sliding_tabs);
        assertEquals("Map", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
        AlertOverlay alert = null;
        for (Overlay o : findMap(host.find(MainActivity.class).getWindow().getDecorView()).getOverlays()) {
            if (o instanceof AlertOverlay) alert = (AlertOverlay) o;
        }
        assertEquals(1, alert.size());
        assertEquals(55.7512, alert.getItem(0).getPoint().getLatitude(), 1e-5);
        assertEquals(37.6184, alert.getItem(0).getPoint().getLongitude(), 1e-5);
    }

    private static MapView findMap(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView m = findMap(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    private static double contrast(int a, int b) {
        double la = Color.luminance(a), lb = Color.luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }
}
