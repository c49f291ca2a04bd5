package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dispatch.DispatchServer;
import eldeno.noorex.activities.GeoListActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrdersByGeoActivity;
import eldeno.noorex.fragments.FragmentOneAccount;
import eldeno.noorex.fragments.FragmentOrders;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.SoundService;

/**
 * The Orders tab's free, own and reserved lists, a driver-created order and the orders of one
 * zone, from its zone box.
 */
@RunWith(AppTestRunner.class)
public class OrdersTest {
    private final AppHost host = new AppHost();
    private DispatchServer server;

    @Before
    public void setUp() throws IOException {
        server = host.startServer("d1", "p1");
    }

    @After
    public void tearDown() {
        host.close();
    }

    // ---- helpers: the device side of the screen ----

    /** Logs in with the seeded account. */
    static DriverAccount login(AppHost host) {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", host.server.getTcpPort());
        host.launch();
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.isAuth, 15000));
        return account;
    }


    private FragmentOrders orders() {
        return fragment(FragmentOrders.class);
    }

    private <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : host.find(MainActivity.class).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /** A view in a shown popup window (the program's PopupWindows are not dialogs). */
    static View popupView(int id) {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** Whether the program plays this raw sound while the device runs a little. */
    static boolean heard(AppHost host, int rawId) {
        return host.runUntil(() -> {
            try {
                Field f = SoundService.class.getDeclaredField("soundPool");
                f.setAccessible(true);
                SoundPool pool = (SoundPool) f.get(null);
                return pool != null && shadowOf(pool).wasResourcePlayed(rawId);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String dialogText(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(ListView list, int position) {
        host.pump();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump();
    }

    private void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** The next line the program sends that starts with prefix, while the device runs; null if none comes. */
    static String sent(AppHost host, String prefix, long timeoutMs) {
        String[] line = new String[1];
        host.runUntil(() -> (line[0] = host.server.awaitLine(prefix, 1)) != null, timeoutMs);
        return line[0];
    }

    private String sent(String prefix) {
        return sent(host, prefix, 10000);
    }

    private int logoColor() {
        View logo = host.find(MainActivity.class).findViewById(R.id.MainFrameLayoutLogo);
        return logo.getBackground() instanceof ColorDrawable ? ((ColorDrawable) logo.getBackground()).getColor() : 0;
    }

    // ---- free orders ----

    @Test
    public void freeOrdersArriveWithSoundAndBlinkingLogoAndOneIsTaken() throws Exception {
        DriverAccount account = login(host);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 2, 15000));
        View root = orders().getView();
        root.findViewById(R.id.MainButtonViewFreeOrders).performClick();
        ListView list = root.findViewById(R.id.MainOrdersListView);
        host.pump();
        assertTrue(((Button) root.findViewById(R.id.MainButtonViewFreeOrders)).getText().toString().endsWith("(2)"));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue("new-free-order sound", heard(host, R.raw.plugin));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("ongoing notification", host.runUntil(() -> shadowOf(notifications).getNotification(0) != null
                && "Free orders(2)".equals(shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT)), 5000));
        int red = host.app.getResources().getColor(R.color.red);
        Set<Integer> colours = new HashSet<>();
        host.runUntil(() -> colours.add(logoColor()) && colours.size() == 2, 6000);
        assertTrue("the logo blinks red: " + colours, colours.contains(red) && colours.size() == 2);

        click(list, 1);
        TextView question = (TextView) popupView(R.id.POPUP_LABEL_FREE_TRACE);
        assertNotNull("take-order popup", question);
        assertTrue(question.getText().toString().contains("Station square 1"));
        popupView(R.id.POPUP_BUTTON_FREE_ORDER_OK).performClick();
        assertEquals("FREZ ZakazUniKey=\"7002\"", sent("FREZ"));
        assertNull("the popup closes", popupView(R.id.POPUP_BUTTON_FREE_ORDER_OK));
    }

    @Test
    public void pushedFreeOrderJoinsTheListAndARejectedOneLeaves() throws Exception {
        DriverAccount account = login(host);
        orders().getView().findViewById(R.id.MainButtonViewFreeOrders).performClick();
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 2, 15000));
        server.push("SNDP ZakazUniKey=\"7003\" StreetFrom=\"Park 5\" Geo=\"3\" TaxiName=\"Van\" DateIn=\"12:30\" RateName=\"Night\" LAT=\"55.7\" LON=\"37.6\"");
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 3, 5000));
        ListView list = orders().getView().findViewById(R.id.MainOrdersListView);
        host.pump();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Park 5", ((TextView) row.findViewById(R.id.SLO_TraceStr)).getText().toString());
        assertEquals("Airport", ((TextView) row.findViewById(R.id.SLO_GeoStr)).getText().toString());
        assertEquals("Van", ((TextView) row.findViewById(R.id.SLO_TaxiName)).getText().toString());
        assertEquals("Night", ((TextView) row.findViewById(R.id.SLO_RateName)).getText().toString());

        server.push("REJE ORDER=\"7001\" isFOND=\"0\"");
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 5000));
        assertEquals("Station square 1", ((Order) list.getAdapter().getItem(0)).trace);
    }

    @Test
    public void freeOrderPastTheOrderLimitIsNotOffered() throws Exception {
        // JSLO="1" in the sample INFO: one own order already fills the limit.
        server.reply("ZAAA", "ZAAA ZakazUniKey=\"7101;\" StreetFrom=\"Lenina 10;\" Geo=\"1;\" TaxiName=\"Economy;\" DateIn=\"12:00;\" RateName=\"City;\" ISPREDV=\"0;\"");
        DriverAccount account = login(host);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 2 && account.MyOrdersObject.orderList.size() == 1, 15000));
        assertEquals(1, account.LimitOrders);
        orders().getView().findViewById(R.id.MainButtonViewFreeOrders).performClick();
        ListView list = orders().getView().findViewById(R.id.MainOrdersListView);
        click(list, 0);
        assertNull("no take-order popup", popupView(R.id.POPUP_BUTTON_FREE_ORDER_OK));
        assertNull(sent(host, "FREZ", 500));
    }

    // ---- own orders ----

    @Test
    public void ownOrderIsMadeActiveAndTheCurrentOneIsPostponed() throws Exception {
        server.reply("INFZ", "INFZ UniKey=\"7101\" ZakazState=\"2\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\"");
        server.reply("ZAAA", "ZAAA ZakazUniKey=\"7101;7102;\" StreetFrom=\"Lenina 10;Park 5;\" Geo=\"1;3;\" TaxiName=\"Economy;Van;\" DateIn=\"12:00;12:30;\" RateName=\"City;City;\" ISPREDV=\"0;0;\"");
        DriverAccount account = login(host);
        assertTrue(host.runUntil(() -> account.ZakazUniKey == 7101, 15000));
        View root = orders().getView();
        root.findViewById(R.id.MainButtonViewMyOrders).performClick();
        ListView list = root.findViewById(R.id.MainOrdersListView);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals("My orders (2)", ((Button) root.findViewById(R.id.MainButtonViewMyOrders)).getText().toString());

        click(list, 1);
        AlertDialog choose = latestAlert();
        assertTrue(dialogText(choose).contains("Park 5"));
        yes(choose);
        assertEquals("ZAAZ ZakazUniKey=\"7102\"", sent("ZAAZ"));

        // With two own orders the current one can be postponed only in state 11.
        root.findViewById(R.id.ButtonMyOrderClear).performClick();
        host.pump();
        assertEquals("The current order cannot be postponed", dialogText(latestAlert()));
        latestAlert().dismiss();
        server.push("INFZ UniKey=\"7101\" ZakazState=\"11\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\"");
        assertTrue(host.runUntil(() -> account.ZakazState == 11, 5000));
        root.findViewById(R.id.ButtonMyOrderClear).performClick();
        host.pump();
        AlertDialog postpone = latestAlert();
        assertEquals("Postpone the current order?", dialogText(postpone));
        yes(postpone);
        assertEquals("ZAAZ ZakazUniKey=\"0\"", sent("ZAAZ"));
    }

    // ---- reservations ----

    @Test
    public void reservationIsAdoptedAndItsConfirmationAnswered() throws Exception {
        server.reply("ZPPP", "ZPPP ZakazUniKey=\"8001;8002;\" StreetFrom=\"Garden 3;River 7;\" Geo=\"1;2;\" TaxiName=\"Economy;Economy;\" DateIn=\"18:00;19:30;\" RateName=\"City;City;\" ISPREDV=\"1;1;\"");
        DriverAccount account = login(host);
        View root = orders().getView();
        assertTrue(host.runUntil(() -> account.JShowPredvList, 10000));
        root.findViewById(R.id.MainButtonViewPredvOrders).performClick();
        ListView list = root.findViewById(R.id.MainOrdersListView);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertTrue(root.findViewById(R.id.MainButtonViewPredvOrders).isShown());
        assertTrue("incoming-order sound", heard(host, R.raw.incoming_order));

        click(list, 1);
        AlertDialog adopt = latestAlert();
        assertTrue(dialogText(adopt).contains("River 7"));
        yes(adopt);
        assertEquals("ZPPZ ZakazUniKey=\"8002\"", sent("ZPPZ"));

        // The adopted reservation is now among the own orders; the dispatcher asks to confirm it.
        server.reply("ZAAA", "ZAAA ZakazUniKey=\"8002;\" StreetFrom=\"River 7;\" Geo=\"2;\" TaxiName=\"Economy;\" DateIn=\"19:30;\" RateName=\"City;\" ISPREDV=\"1;\"");
        root.findViewById(R.id.MainButtonViewMyOrders).performClick();
        assertTrue(host.runUntil(() -> account.MyOrdersObject.orderList.size() == 1, 10000));
        server.push("PREI KEY=\"8002\"");
        assertEquals("PREG KEY=\"8002\"", sent("PREG"));
        assertTrue(host.runUntil(() -> latestAlert() != null && dialogText(latestAlert()).contains("River 7"), 5000));
        yes(latestAlert());
        assertEquals("PREI KEY=\"8002\"", sent("PREI"));
    }

    // ---- a driver creates an order ----

    @Test
    public void driverCreatesAnOrderInAChosenZone() throws Exception {
        host.infoWith("isOC=\"1\" JCGT=\"1\"");
        DriverAccount account = login(host);
        assertTrue(host.runUntil(() -> account.isOrderCreate && account.OrderCreateGetTo, 15000));
        FragmentOneAccount card = fragment(FragmentOneAccount.class);
        Button create = card.getView().findViewById(R.id.frame_one_account_ButtonOrderCreate);
        assertTrue(host.runUntil(create::isShown, 5000));
        create.performClick();
        host.pump();
        AlertDialog question = latestAlert();
        assertEquals("Create an order?", dialogText(question));
        yes(question);
        GeoListActivity zones = (GeoListActivity) host.top();
        assertNotNull(zones);
        ListView list = zones.findViewById(R.id.ListViewA);
        assertEquals(3, list.getAdapter().getCount());
        click(list, 1);
        assertEquals("DCOE ZONEKEY=\"2\"", sent("DCOE"));
        assertTrue(zones.isFinishing() || zones.isDestroyed());
    }

    // ---- orders of one zone, from its box on the account card ----

    @Test
    public void zoneBoxListsTheZonesOrdersAndOneIsTaken() throws Exception {
        server.reply("FREE", "FREE ZakazUniKey=\"7001;7002;7004;\" StreetFrom=\"Lenina 10;Station square 1;Tverskaya 4;\" Geo=\"1;2;1;\" TaxiName=\"Economy;Comfort;Economy;\" DateIn=\"12:05;12:10;12:15;\" RateName=\"City;City;City;\" ISPREDV=\"0;0;0;\"");
        DriverAccount account = login(host);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 3, 15000));
        FragmentOneAccount card = fragment(FragmentOneAccount.class);
        View boxes = card.getView().findViewById(R.id.DD_IMAGE_BUTTONS);
        host.pump();
        assertTrue("the zone boxes are laid out", boxes.getWidth() > 0);
        // The first box is zone 1 (Center), in the top-left corner.
        long now = SystemClock.uptimeMillis();
        boxes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.pump();
        OrdersByGeoActivity zone = (OrdersByGeoActivity) host.top();
        ListView list = zone.findViewById(R.id.ListViewA);
        assertEquals(2, list.getAdapter().getCount());
        click(list, 1);
        AlertDialog take = latestAlert();
        assertTrue(dialogText(take).contains("Tverskaya 4"));
        yes(take);
        assertEquals("FREZ ZakazUniKey=\"7004\"", sent("FREZ"));
        assertFalse(host.top() instanceof OrdersByGeoActivity);
    }
}
