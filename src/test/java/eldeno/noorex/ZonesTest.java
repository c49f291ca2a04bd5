package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.GeoListActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrdersByGeoActivity;
import eldeno.noorex.activities.ZoneDriversActivity;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.fragments.FragmentZoneBoxes;
import eldeno.noorex.services.AccountsManager;

/**
 * Parking zones. The zone list sets the driver's zone and shows the drivers of a zone; the
 * zone boxes show drivers/orders per zone and open the free orders of a zone.
 */
@RunWith(AppTestRunner.class)
public class ZonesTest {
    private final AppHost host = new AppHost();
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
        LocalSettings.initTab = FragmentType.F_TYPE_UNKNOWN;
        LocalSettings.initTabDriver = FragmentType.IDTAB_ZONE_BOXES;
    }

    /** Logs in to the stand-in (zones Center 1, North 2, Airport 3; free orders in 1 and 2). */
    private void start() throws Exception {
        host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", host.server.getTcpPort());
        host.launch();
        main = host.find(MainActivity.class);
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 2 && account.JisGPSManualSet, 15000));
    }

    private static List<String> texts(ListView list, int id) {
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The account's detail screen, opened from the account tab, on its zone boxes. */
    private ShadowCanvas zoneBoxes() {
        main.findViewById(R.id.frame_one_account_Account).performClick();
        host.pump();
        DriverDetailActivity detail = (DriverDetailActivity) host.top();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentZoneBoxes) {
                assertTrue(host.runUntil(() -> ReflectionHelpers.getField(f, "Canvas_IMAGE_BUTTONS") != null, 5000));
                return shadowOf((Canvas) ReflectionHelpers.getField(f, "Canvas_IMAGE_BUTTONS"));
            }
        }
        return null;
    }

    /** The texts of the three boxes as last drawn: name, drivers/orders, name, ... */
    private static List<String> boxTexts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = Math.max(0, canvas.getTextHistoryCount() - 6); i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** Touches the zone box whose counter reads this text. */
    private void touchBox(ShadowCanvas canvas, String counter) {
        for (int i = canvas.getTextHistoryCount() - 1; i >= 0; i--) {
            ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
            if (!e.text.equals(counter)) continue;
            View boxes = host.top().findViewById(R.id.DD_IMAGE_BUTTONS);
            long t = SystemClock.uptimeMillis();
            boxes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, e.x, e.y - 2, 0));
            host.pump();
            return;
        }
        throw new AssertionError("no box " + counter);
    }

    @Test
    public void zoneListSetsMyZoneAndShowsTheDriversOfAZone() throws Exception {
        start();
        main.findViewById(R.id.frame_one_account_button_geo).performClick();
        host.pump();
        ListView zones = host.top().findViewById(R.id.ListViewA);
        assertEquals(Arrays.asList("Center", "North", "Airport"), texts(zones, R.id.AZC_zone));

        zones.getChildAt(1).findViewById(R.id.AZC_ButDriver).performClick();
        assertEquals("ZONP Zone=\"2\"", host.server.awaitLine("ZONP", 5000));
        assertTrue(host.runUntil(() -> host.top() instanceof ZoneDriversActivity, 5000));
        assertEquals(Arrays.asList("15", "22"), texts(host.top().findViewById(R.id.ListViewA), R.id.DRIVER_LIST_CALLSIGN));
        host.top().findViewById(R.id.ButtonListCancel).performClick();
        host.pump();

        assertTrue(host.top() instanceof GeoListActivity);
        shadowOf(zones).performItemClick(2);
        assertEquals("SETZ Zone=\"3\"", host.server.awaitLine("SETZ", 5000));
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void zoneBoxesShowDriversAndOrdersAndTakeAnOrderOfTheZone() throws Exception {
        start();
        ShadowCanvas boxes = zoneBoxes();
        assertEquals(Arrays.asList("Center", "2/1", "North", "0/1", "Airport", "1/0"), boxTexts(boxes));
        assertNotNull("driver counts are asked", host.server.awaitLine("ZOND", 5000));
        host.server.push("ZOND ZoneDriverCount=\"4;0;1;\"");
        assertTrue(host.runUntil(() -> boxTexts(boxes).equals(Arrays.asList("Center", "4/1", "North", "0/1", "Airport", "1/0")), 5000));

        touchBox(boxes, "4/1");
        OrdersByGeoActivity orders = (OrdersByGeoActivity) host.top();
        ListView list = orders.findViewById(R.id.ListViewA);
        assertEquals(Arrays.asList("Lenina 10"), texts(list, R.id.SLO_TraceStr));
        shadowOf(list).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Take the order: Lenina 10?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("FREZ ZakazUniKey=\"7001\"", host.server.awaitLine("FREZ", 5000));
        host.pump();
        assertTrue("back on the main screen", host.top() instanceof MainActivity);
    }

    @Test
    public void theBoxOfOrdersWithoutAZoneCountsThem() throws Exception {
        start();
        // The second free order has no zone (Geo -1): the extra box "---" is added for it and counts it.
        String free = "FREE ZakazUniKey=\"7001;7002;\" StreetFrom=\"Lenina 10;Station square 1;\" Geo=\"1;-1;\" TaxiName=\"Economy;Comfort;\""
                + " DateIn=\"12:05;12:10;\" RateName=\"City;City;\" ISPREDV=\"0;0;\"";
        host.server.reply("FREE", free);
        host.server.push(free);
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.stream().anyMatch(o -> o.geo == -1), 10000));
        ShadowCanvas boxes = zoneBoxes();
        assertEquals(Arrays.asList("North", "0/0", "Airport", "1/0", "---", "1"), boxTexts(boxes));
    }

    @Test
    public void touchingABoxWithoutOrdersOpensNothing() throws Exception {
        start();
        ShadowCanvas boxes = zoneBoxes();
        touchBox(boxes, "1/0");
        assertTrue(host.top() instanceof DriverDetailActivity);
    }
}
