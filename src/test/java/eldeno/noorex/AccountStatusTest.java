package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.fragments.FragmentDriverInfo;
import eldeno.noorex.fragments.FragmentZoneBoxes;
import eldeno.noorex.services.AccountsManager;

/** The account's status as the server sent it, and setting free/busy. */
@RunWith(AppTestRunner.class)
public class AccountStatusTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void accountsTabAndDriverDetailShowWhatTheServerSent() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.infoWith("JSCC=\"1\"");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.seedAccount("Second", "d1", "p1", "127.0.0.1", server.getTcpPort());
        MainActivity main = (MainActivity) host.launch();
        assertTrue(host.runUntil(() -> AccountsManager.driverAccountList.stream().allMatch(a -> "3".equals(a.QUEUE)), 15000));
        host.run(300);

        ListView accounts = main.findViewById(R.id.MainAccountListView);
        shadowOf(accounts).populateItems();
        View row = accounts.getChildAt(0);
        assertEquals("Taxi", text(row, R.id.taxi_name));
        row.findViewById(R.id.SAL_Account).performClick();
        host.pump();
        assertTrue(host.top() instanceof DriverDetailActivity);
        DriverDetailActivity detail = (DriverDetailActivity) host.top();
        assertNotNull(server.awaitLine("JTLI", 5000));
        host.run(300);

        List<String> info = infoLines(detail);
        assertTrue(info.toString(), info.contains(host.app.getString(R.string.CallSign) + ": 15"));
        assertTrue(info.toString(), info.contains(host.app.getString(R.string.CarDescription) + ": A123BC"));
        assertTrue(info.toString(), info.contains(host.app.getString(R.string.Queue) + ": 3"));
        assertTrue(info.toString(), info.contains(host.app.getString(R.string.balance) + ": 1250.00"));

        server.push("ZOND ZoneDriverCount=\"5;0;1;\"");
        assertTrue(host.runUntil(() -> boxes(detail).contains("5/1"), 10000));
    }

    @Test
    public void freeBusyFromTheAccountCardAndFromDriverDetailGoesToTheServer() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.infoWith("");
        server.reply("SETF", "QUEU QUEUE=\"3\" rating=\"4.8\" isFree=\"${isFree}\"");
        MainActivity main = loggedIn(server);
        ToggleButton card = main.findViewById(R.id.frame_one_account_IsFree);
        assertTrue(host.runUntil(() -> card.isShown() && card.isChecked(), 10000));
        assertEquals(host.app.getString(R.string.Free), card.getText().toString());
        assertEquals(host.app.getString(R.string.Geo) + ": Center(3)", text(main.getWindow().getDecorView(), R.id.SAL_GeoStr));
        assertEquals(host.app.getString(R.string.Rating) + ": 4.8", text(main.getWindow().getDecorView(), R.id.SAL_rating));
        assertEquals(host.app.getString(R.string.balance) + ": 1250.00", text(main.getWindow().getDecorView(), R.id.SAL_balance));

        card.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.QuestionSetBusy), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SETF isFree=\"0\" isManual=\"1\"", host.awaitWire("SETF", 10000));
        assertTrue("the card shows the server's answer", host.runUntil(() -> !card.isChecked(), 10000));
        assertEquals(host.app.getString(R.string.Busy), card.getText().toString());

        DriverDetailActivity detail = openDetail(main);
        assertEquals(host.app.getString(R.string.Busy), freeBusyItem(detail).getTitle().toString());
        shadowOf(detail).clickMenuItem(R.id.driver_menu_item_free);
        assertEquals("SETF isFree=\"1\" isManual=\"1\"", host.awaitWire("SETF", 10000));
        MenuItem item = freeBusyItem(detail);
        assertEquals(host.app.getString(R.string.Free), item.getTitle().toString());
        assertEquals(R.drawable.user_green, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    @Test
    public void freeBusyWithTheConnectionDownSaysSoAndSendsNothing() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.infoWith("");
        MainActivity main = loggedIn(server);
        DriverDetailActivity detail = openDetail(main);
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        server.stop();
        assertTrue(host.runUntil(() -> !account.isAuth, 10000));

        shadowOf(detail).clickMenuItem(R.id.driver_menu_item_busy);
        assertEquals(host.app.getString(R.string.NoServerConnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(host.app.getString(R.string.Free), freeBusyItem(detail).getTitle().toString());
        assertTrue(server.received().stream().noneMatch(l -> l.startsWith("SETF")));
    }

    private MainActivity loggedIn(DispatchServer server) {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        MainActivity main = (MainActivity) host.launch();
        assertTrue(host.runUntil(() -> "3".equals(AccountsManager.driverAccountList.get(0).QUEUE), 15000));
        return main;
    }

    private DriverDetailActivity openDetail(MainActivity main) {
        main.findViewById(R.id.frame_one_account_Account).performClick();
        host.pump();
        assertTrue(host.top() instanceof DriverDetailActivity);
        return (DriverDetailActivity) host.top();
    }

    /** The free/busy item of the menu DriverDetailActivity builds now. */
    private static MenuItem freeBusyItem(DriverDetailActivity detail) {
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.driver_menu_item_free_or_busy);
        assertTrue(item.isVisible());
        return item;
    }


    private static List<String> infoLines(DriverDetailActivity detail) {
        List<String> lines = new ArrayList<>();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof FragmentDriverInfo) || f.getView() == null) continue;
            ListView list = f.getView().findViewById(R.id.ListViewA);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, list);
                lines.add(text(item, R.id.driver_info_info) + " " + text(item, R.id.driver_info_value));
            }
        }
        return lines;
    }

    /** The texts the zone boxes drew last, as Robolectric's canvas keeps them. */
    private static List<String> boxes(DriverDetailActivity detail) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof FragmentZoneBoxes)) continue;
            Canvas canvas = ReflectionHelpers.getField(f, "Canvas_IMAGE_BUTTONS");
            if (canvas == null) continue;
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
            drawn.resetCanvasHistory();
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
