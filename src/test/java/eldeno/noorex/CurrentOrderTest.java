package eldeno.noorex;

import static eldeno.noorex.OrderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import eldeno.noorex.activities.EnterOrderPriceActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrderExitTypesListActivity;
import eldeno.noorex.activities.OrderStateCacheActivity;
import eldeno.noorex.activities.TimeToClientActivity;

/**
 * The current-order page, changing the order's state (with the price, odometer and exit-type
 * screens), the time to the client, and the unsent-state cache.
 */
@RunWith(AppTestRunner.class)
public class CurrentOrderTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushedOrderShowsOnTheCurrentOrderPage() throws Exception {
        String predv = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        withOrder(host, ORDER + " DISS=\"1\" DS=\"Club card 10%\" BCRR=\"778899\" BCAM=\"450\" PREDV=\"" + predv + "\"");
        View page = currentOrderPage(host).getView();
        List<String> rows = rows(page.findViewById(R.id.current_order_list1));
        assertTrue(rows.toString(), rows.containsAll(List.of("Route=Lenina 10 - Airport", "From=Lenina, 10", "Rate=City",
                "Discount=Club card 10%", "On the way=---", "Pre-order time=" + predv)));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("Time left=[12]:\\d\\d:\\d\\d")));
        assertTrue("no row shows a price of 0: " + rows, rows.stream().noneMatch(r -> r.matches("[^=]*=0( .*)?")));
        assertEquals("450", ((TextView) page.findViewById(R.id.current_order_price_str)).getText().toString());
        assertEquals("Going to client", stateButton().getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.current_order_bank_card_info)).getText().toString().endsWith("450 RRN=778899"));

        // With the passenger aboard the ride's timer counts up.
        host.server.push(state(8));
        assertTrue(host.runUntil(() -> rows(currentOrderPage(host).getView().findViewById(R.id.current_order_list1))
                .stream().anyMatch(r -> r.matches("On the way=0:00:0[1-9]")), 15000));
        assertEquals("With passenger", stateButton().getText().toString());
    }

    @Test
    public void serverPatternsLayOutThePage() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        // Column 1: the pickup; column 2: the client's name, shown as "none" when empty, and the
        // taximeter price, kept for taximeter orders only (condition type 3).
        server.reply("DMSP", "DMSP JSON=\"{'LIST':[{'KEY':'1','LIST':["
                + "{'IN':'ADDRESS_FROM','NA':'Pickup','VA':'%VALUE','OR':'','DE':'','POS':'1','PS':'1'},"
                + "{'IN':'VIP','NA':'Client','VA':'%VALUE','OR':'','DE':'','POS':'2','PS':'2','EV':'','EVI':'1','ET':'none'},"
                + "{'IN':'TAXIMETER_PRICE_PER_UNIT','NA':'Tariff','VA':'%VALUE','OR':'','DE':'','POS':'3','PS':'2',"
                + "'LIST':[{'TYPE':'3','VALUE':'1'}]}]}]}\"");
        withOrder(host, ORDER);
        View page = currentOrderPage(host).getView();
        assertEquals(List.of("Pickup=Lenina, 10"), rows(page.findViewById(R.id.current_order_list1)));
        ListView second = page.findViewById(R.id.current_order_list2);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(List.of("Client=none"), rows(second));
    }

    @Test
    public void perMinuteTimeShowsTheMinutesWithinTheHour() throws Exception {
        // Billed by the minute (THPC 10): 75.25 minutes counted show as 1 h 15 min 15 s.
        withOrder(host, ORDER + " isTaximeter=\"1\" THPC=\"10\"");
        host.server.push("GPXG OK=\"7101\" MK=\"4243\" CT=\"10\" CE=\"75.25\" PR=\"4\" SUM=\"301\"");
        assertTrue(host.runUntil(() -> rows(currentOrderPage(host).getView().findViewById(R.id.current_order_list1))
                .stream().anyMatch(r -> r.startsWith("Time=")), 15000));
        List<String> rows = rows(currentOrderPage(host).getView().findViewById(R.id.current_order_list1));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Time=01:15:15, 301 ")));
    }

    @Test
    public void pickedStateGoesToTheServerAndLeavesTheCacheOnConf() throws Exception {
        DriverAccount account = withOrder(host, ORDER);
        ListView states = openStatePopup();
        assertEquals(List.of("At the address"), texts(states));
        shadowOf(states).performItemClick(0);
        host.pump();
        String sets = host.server.awaitLine("SETS", 10000);
        assertNotNull(sets);
        assertTrue(sets, sets.contains("KEY=\"7101\"") && sets.contains("ZakazPlace=\"3\"") && sets.contains("MK=\""));
        assertTrue("CONF empties the cache", host.runUntil(() -> account.cacheOrderStateList.isEmpty(), 10000));
        assertEquals("At the address", stateButton().getText().toString());
    }

    @Test
    public void stateWithARadiusNeedsTheDriverNearTheAddress() throws Exception {
        // "At the address" (3) may be set only within 200 m of the pickup point; there the
        // driver's position also confirms the pickup's house when within 100 m.
        DispatchServer server = host.startServer("d1", "p1");
        server.reply("ZAPL", "ZAPL Key=\"2;3;8;100;\" Name=\"Going to client;At the address;With passenger;Completed;\""
                + " OF=\"0;1;1;1;\" VDGPS=\"0;100;0;0;\"");
        withOrder(host, ORDER + " ROST=\"[{'OS':'3','R':'200','O':'0'}]\" ISVALHOUSEFROM=\"1\"");
        shadowOf(openStatePopup()).performItemClick(0);
        host.pump();
        assertEquals("The order state cannot be changed - your location is unknown", latestDialogMessage());

        fix(55.765, 37.615); // about 1.1 km north of the pickup
        ShadowAlertDialog.reset();
        shadowOf(openStatePopup()).performItemClick(0);
        host.pump();
        assertTrue(latestDialogMessage(), latestDialogMessage().matches(
                "The order state cannot be changed - too far from the address 11\\d\\d/200 m"));
        host.run(500);
        assertTrue(server.received().stream().noneMatch(l -> l.startsWith("SETS")));

        fix(55.7553, 37.615); // about 35 m away
        shadowOf(openStatePopup()).performItemClick(0);
        host.pump();
        assertNotNull(server.awaitLine("SETS", 10000));
        String gpso = server.awaitLine("GPSO", 10000);
        assertTrue(gpso, gpso.matches("GPSO CHECKED=\"1\" OK=\"7101\" lat=\"55\\.7553\\d*\" lon=\"37\\.615\\d*\""));
    }

    @Test
    public void offlineStateIsCachedAndResentAfterReconnectUntilConf() throws Exception {
        DriverAccount account = withOrder(host, ORDER);
        int port = host.server.getTcpPort();
        host.server.stop();
        assertTrue("the connection is lost", host.runUntil(() -> !account.isAuth, 15000));

        // "At the address" may be set offline: it is shown at once and kept in the cache.
        shadowOf(openStatePopup()).performItemClick(0);
        host.pump();
        assertEquals("At the address", stateButton().getText().toString());
        assertEquals(1, account.cacheOrderStateList.size());
        int mk = account.cacheOrderStateList.get(0).mobileKey;

        // The server comes back: the cached change goes again with its key and time, until CONF.
        DispatchServer back = new DispatchServer(port, 0, "d1", "p1", Paths.get("stubs/server/replies.txt"), null);
        back.reply("INFZ", state(3));
        host.server = back;
        back.start();
        String sets = back.awaitLine("SETS", 30000);
        assertNotNull("resent after the reconnect", sets);
        assertTrue(sets, sets.startsWith("SETS MK=\"" + mk + "\" DA=\"") && sets.endsWith("KEY=\"7101\" ZakazPlace=\"3\""));
        assertTrue("CONF empties the cache", host.runUntil(() -> account.cacheOrderStateList.isEmpty(), 10000));
        assertEquals("At the address", stateButton().getText().toString());
    }

    @Test
    public void unsentStatesAreListedFromTheMenu() throws Exception {
        DriverAccount account = withOrder(host, ORDER);
        assertFalse("nothing unsent, no menu item", mainMenu(host).findItem(R.id.menu_main_activity_orders_status_cache).isVisible());
        host.server.stop();
        assertTrue(host.runUntil(() -> !account.isAuth, 15000));
        shadowOf(openStatePopup()).performItemClick(0);
        host.pump();

        pickMenu(host, R.id.menu_main_activity_orders_status_cache);
        assertTrue(host.top() instanceof OrderStateCacheActivity);
        ListView list = host.top().findViewById(R.id.OrderStateCache_ListViewA);
        assertEquals(List.of("At the address " + account.cacheOrderStateList.get(0).Date), texts(list));
        host.top().findViewById(R.id.OrderStateCache_Close).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void stateThatNeedsTheServerIsRefusedOffline() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        // Here "At the address" (3) may not be set offline.
        server.reply("ZAPL", "ZAPL Key=\"2;3;8;100;\" Name=\"Going to client;At the address;With passenger;Completed;\" OF=\"0;0;1;1;\"");
        DriverAccount account = withOrder(host, ORDER);
        host.server.stop();
        assertTrue(host.runUntil(() -> !account.isAuth, 15000));
        ListView states = openStatePopup();
        shadowOf(states).performItemClick(0);
        host.pump();
        assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
        assertEquals("Going to client", stateButton().getText().toString());
        assertTrue(account.cacheOrderStateList.isEmpty());
    }

    @Test
    public void completingWithAnEnteredPriceSendsSetpAndRefusesAnEmptyPrice() throws Exception {
        withOrder(host, state(8) + " MEPD=\"1\" TMI=\"300\"");
        shadowOf(openStatePopup()).performItemClick(0); // Completed
        host.pump();
        EnterOrderPriceActivity price = (EnterOrderPriceActivity) host.top();
        assertEquals("Enter the order price:", text(price, R.id.PE_header));

        ((EditText) price.findViewById(R.id.PE_Price)).setText("");
        price.findViewById(R.id.CE_ButtonOK).performClick();
        host.pump();
        assertEquals("Price too low. Minimum:300", text(price, R.id.PE_Bottom));
        assertSame(price, host.top());

        ((EditText) price.findViewById(R.id.PE_Price)).setText("450");
        price.findViewById(R.id.CE_ButtonOK).performClick();
        host.pump();
        assertEquals("SETP KEY=\"7101\" Price=\"450\"", host.server.awaitLine("SETP", 10000));
        assertTrue(price.isFinishing());
        assertTrue(host.server.received().stream().noneMatch(l -> l.startsWith("SETS")));
    }

    @Test
    public void kmOrderTakesTheOdometerWhenThePassengerBoards() throws Exception {
        withOrder(host, state(3) + " isKmEnabled=\"1\" TOPEKB=\"8\"");
        shadowOf(openStatePopup()).performItemClick(0); // With passenger
        host.pump();
        EnterOrderPriceActivity odometer = (EnterOrderPriceActivity) host.top();
        assertEquals("Odometer at start, km", text(odometer, R.id.PE_Odometer));
        ((EditText) odometer.findViewById(R.id.PE_OdometerStr)).setText("12345");
        odometer.findViewById(R.id.CE_ButtonOK).performClick();
        host.pump();
        assertEquals("ODOM KEY=\"7101\" KmBeginHourPay=\"12345\"", host.server.awaitLine("ODOM", 10000));
        String sets = host.server.awaitLine("SETS", 10000);
        assertTrue(sets, sets.contains("KEY=\"7101\" ZakazPlace=\"8\""));
    }

    @Test
    public void noShowAsksTheExitTypeAndSendsIt() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        server.reply("ZAPL", "ZAPL Key=\"2;3;4;8;100;\" Name=\"Going to client;At the address;Client did not come;With passenger;Completed;\" OF=\"0;1;0;1;1;\"");
        server.reply("ZAVI", "ZAVI ZakazPlace=\"3;3;\" ZakazPlaceNext=\"4;8;\"");
        server.reply("SOET", "SOET OETK=\"21;22;\" OETN=\"Client did not come out;Wrong address;\"");
        withOrder(host, state(3) + " OECOUNT=\"2\"");

        ListView states = openStatePopup();
        assertEquals(List.of("Client did not come", "With passenger"), texts(states));
        shadowOf(states).performItemClick(0);
        assertNotNull(server.awaitLine("SOET", 10000));
        assertTrue(host.runUntil(() -> host.top() instanceof OrderExitTypesListActivity, 10000));
        ListView types = host.top().findViewById(R.id.ListViewA);
        assertEquals(List.of("Client did not come out", "Wrong address"), texts(types));

        // Cancel sends nothing; the second time the driver picks a type.
        host.top().findViewById(R.id.ButtonListCancel).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        shadowOf(openStatePopup()).performItemClick(0);
        assertTrue(host.runUntil(() -> host.top() instanceof OrderExitTypesListActivity, 10000));
        types = host.top().findViewById(R.id.ListViewA);
        shadowOf(types).performItemClick(1);
        host.pump();
        assertEquals("SETS KEY=\"7101\" ZakazPlace=\"4\" OET=\"22\"", server.awaitLine("SETS", 10000));
        assertEquals(1, server.received().stream().filter(l -> l.startsWith("SETS")).count());
    }

    @Test
    public void newOrderAsksTheTimeToTheClient() throws Exception {
        loggedIn(host);
        host.server.push(ORDER.replace(" TTCL=\"10\"", ""));
        assertTrue("the time-to-client screen opens", host.runUntil(() -> host.top() instanceof TimeToClientActivity, 15000));
        TimeToClientActivity screen = (TimeToClientActivity) host.top();
        assertEquals("Lenina 10", text(screen, R.id.TTL_FullTrace));
        ListView times = screen.findViewById(R.id.ListViewA);
        assertEquals("5 min;7 min;10 min;15 min;20 min;30 min", String.join(";", texts(times)).replaceAll(" +", " "));

        // Back does not leave the screen without an answer.
        screen.onBackPressed();
        host.pump();
        assertEquals("Choose the time to the client", latestDialogMessage());
        assertSame(screen, host.top());

        shadowOf(times).performItemClick(2);
        host.pump();
        assertEquals("SETT TIME=\"10\" KEY=\"7101\"", host.server.awaitLine("SETT", 10000));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void serverAskedTimeToClientCanRejectTheOrder() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        // In state 2 the driver may reject the order from the time-to-client screen.
        server.reply("ZAPL", "ZAPL Key=\"2;3;8;100;\" Name=\"Going to client;At the address;With passenger;Completed;\" TCRO=\"1;0;0;0;\"");
        loggedIn(host);
        server.push("SETT ORDER=\"7102\" ADDRESS=\"Mira 5\" ORDERSTATE=\"2\"");
        assertTrue(host.runUntil(() -> host.top() instanceof TimeToClientActivity, 15000));
        TimeToClientActivity screen = (TimeToClientActivity) host.top();
        assertEquals("Mira 5", text(screen, R.id.TTL_FullTrace));
        screen.findViewById(R.id.TTL_ORDER_REJECT).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reject the current order?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("RESZ KEY=\"7102\"", server.awaitLine("RESZ", 10000));
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(server.received().stream().noneMatch(l -> l.startsWith("SETT")));
    }

    private static String state(int state) {
        return ORDER.replace("ZakazState=\"2\"", "ZakazState=\"" + state + "\"");
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button stateButton() {
        return currentOrderPage(host).getView().findViewById(R.id.current_order_MainButtonZakazPlace);
    }

    /** A GPS fix reaches the program. */
    private void fix(double lat, double lon) {
        host.run(1100); // the program asks for one fix a second
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.pump();
    }

    private static String latestDialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private ListView openStatePopup() {
        currentOrderPage(host).getView().findViewById(R.id.current_order_MainButtonZakazPlace).performClick();
        host.pump();
        android.view.View popup = popupWith(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
        assertNotNull("the state popup is shown", popup);
        return popup.findViewById(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
    }
}
