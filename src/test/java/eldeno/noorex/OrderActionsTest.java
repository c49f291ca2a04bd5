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

import java.util.List;
import java.util.Locale;

import dispatch.DispatchServer;
import eldeno.noorex.activities.AddressActivity;
import eldeno.noorex.activities.EnterCardActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrderRouteActivity;
import eldeno.noorex.activities.OtherServicesListActivity;
import eldeno.noorex.activities.RatesListActivity;

/** The order-actions menu of the current order. */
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
        host.infoWith(flags);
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

    @Test
    public void rateChangeListsTheRatesOfTheOrdersModule() throws Exception {
        // Two rates of module 0 (the order's) and one of module 5, not offered.
        DispatchServer server = serverWithInfo("RAJS=\"{'LIST':[{'NAME':'City','RK':'1','MK':'0'},"
                + "{'NAME':'Suburb','RK':'2','MK':'0'},{'NAME':'Cargo','RK':'9','MK':'5'}]}\"");
        withOrder(host, ORDER);
        pickMenu(host, R.id.menu_main_activity_order_change_rate);
        assertTrue(host.top() instanceof RatesListActivity);
        ListView rates = host.top().findViewById(R.id.ListViewA);
        assertEquals(List.of("City", "Suburb"), texts(rates));
        shadowOf(rates).performItemClick(1);
        host.pump();
        assertEquals("RAJS RATE=\"2\"", server.awaitLine("RAJS", 10000));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void otherServicesAreAddedAndRemoved() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        server.reply("GETS", "GETS OSCOUNT=\"2\" KEY=\"31;32;\" NAME=\"Child seat;Luggage;\" PRICE=\"100;50;\" CNT=\"1;0;\" PER=\"0;0;\"");
        DriverAccount account = withOrder(host, ORDER + " OSCOUNT=\"2\"");
        assertTrue("the order's services came", host.runUntil(() -> account.OtherServicesObject.Value.size() == 2, 10000));
        host.run(300);
        assertTrue(rows(currentOrderPage(host).getView().findViewById(R.id.current_order_list1)).contains("Services=Child seat 100 RUB"));

        // Changes dropped with Cancel send nothing.
        OtherServicesListActivity screen = openServices();
        toggle(screen, 1);
        screen.findViewById(R.id.OS_Cancel).performClick();
        host.pump();
        screen = openServices();
        assertEquals(List.of("Child seat 100", "Luggage 50"), texts(screen.findViewById(R.id.OtherServicesListView)));
        assertEquals(List.of(true, false), checks(screen));

        toggle(screen, 0);
        toggle(screen, 1);
        screen.findViewById(R.id.OS_OK).performClick();
        host.pump();
        assertEquals("OSDE KEY=\"31\"", server.awaitLine("OS", 10000));
        assertEquals("OSSE KEY=\"32\"", server.awaitLine("OS", 10000));
        assertTrue(host.top() instanceof MainActivity);
    }

    private OtherServicesListActivity openServices() {
        pickMenu(host, R.id.menu_main_activity_order_other_service);
        assertTrue(host.top() instanceof OtherServicesListActivity);
        return (OtherServicesListActivity) host.top();
    }

    private static CheckBox box(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.OtherServicesListView);
        return list.getChildAt(row).findViewById(R.id.OS_CHECK_BOX);
    }

    private void toggle(Activity screen, int row) {
        box(screen, row).performClick();
        host.pump();
    }

    private static List<Boolean> checks(Activity screen) {
        return List.of(box(screen, 0).isChecked(), box(screen, 1).isChecked());
    }

    @Test
    public void clientCardIsLookedUpAttachedAndRemoved() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        server.reply("CARD", "CARD KEY=\"\" CS=\"0\"");
        DriverAccount account = withOrder(host, ORDER + " TECC=\"1\"");
        pickMenu(host, R.id.menu_main_activity_order_card_client);
        EnterCardActivity card = (EnterCardActivity) host.top();

        // An unknown number: nothing can be attached.
        ((EditText) card.findViewById(R.id.CE_CardNumberX)).setText("111");
        card.findViewById(R.id.CE_Find).performClick();
        assertEquals("CARD NUM=\"111\"", server.awaitLine("CARD", 10000));
        assertTrue(host.runUntil(() -> text(card, R.id.CE_CardState).equals("Card number not found"), 10000));
        card.findViewById(R.id.CE_ButtonOK).performClick();
        host.pump();
        assertFalse(card.isFinishing());

        server.reply("CARD", "CARD KEY=\"9\" CS=\"2\" AB=\"1500\" DI=\"5%\" HC=\"0\" CL=\"0\"");
        ((EditText) card.findViewById(R.id.CE_CardNumberX)).setText("555");
        card.findViewById(R.id.CE_Find).performClick();
        assertEquals("CARD NUM=\"555\"", server.awaitLine("CARD", 10000));
        assertTrue(host.runUntil(() -> text(card, R.id.CE_CardState).equals("Card found"), 10000));
        assertEquals("1500", text(card, R.id.CE_ActiveBalance));
        assertEquals("5%", text(card, R.id.CE_Discount));
        card.findViewById(R.id.CE_ButtonOK).performClick();
        host.pump();
        assertEquals("CAIN KEY=\"9\"", server.awaitLine("CAIN", 10000));
        assertTrue(host.top() instanceof MainActivity);

        // The server now reports the card on the order: it can be removed.
        server.push(ORDER + " TECC=\"1\" CKEY=\"9\" CNUM=\"555\" CABA=\"1500\"");
        assertTrue(host.runUntil(() -> account.Card == 9, 10000));
        pickMenu(host, R.id.menu_main_activity_order_card_client);
        EnterCardActivity attached = (EnterCardActivity) host.top();
        assertEquals("Card added", text(attached, R.id.CE_CardState));
        assertEquals("555", text(attached, R.id.CE_CardNumberX));
        assertFalse(attached.findViewById(R.id.CE_ButtonOK).isEnabled());
        attached.findViewById(R.id.CE_Remove).performClick();
        host.pump();
        assertEquals("CADE KEY=\"9\"", server.awaitLine("CADE", 10000));
    }

    @Test
    public void pinIsSentForTheOrderButNotWhenEmpty() throws Exception {
        DispatchServer server = serverWithInfo("JSEP=\"1\"");
        withOrder(host, ORDER);
        pickMenu(host, R.id.menu_main_activity_order_enter_pin);
        View popup = popupWith(R.id.POPUP_PIN);
        assertNotNull("the PIN popup is shown", popup);
        popup.findViewById(R.id.POPUP_BUTTON_ENTER_PIN_OK).performClick();
        host.pump();
        assertTrue(popupWith(R.id.POPUP_PIN) == null);

        pickMenu(host, R.id.menu_main_activity_order_enter_pin);
        popup = popupWith(R.id.POPUP_PIN);
        ((EditText) popup.findViewById(R.id.POPUP_PIN)).setText("4321");
        popup.findViewById(R.id.POPUP_BUTTON_ENTER_PIN_OK).performClick();
        host.pump();
        assertEquals("SPIN PIN=\"4321\" ORDERKEY=\"7101\"", server.awaitLine("SPIN", 10000));
        assertEquals(1, server.received().stream().filter(l -> l.startsWith("SPIN")).count());
    }

    @Test
    public void routeIsEditedAndSent() throws Exception {
        withOrder(host, ORDER + " ADDE=\"1\" LatT=\"55.97\" LonT=\"37.41\"");
        pickMenu(host, R.id.menu_main_activity_order_route_edit);
        OrderRouteActivity route = (OrderRouteActivity) host.top();
        ListView points = route.findViewById(R.id.ORDER_ROUTE_LISTVIEW);
        assertEquals(List.of("Lenina, 10", "Airport"), texts(points));

        shadowOf(points).performItemClick(1);
        host.pump();
        AddressActivity address = (AddressActivity) host.top();
        assertEquals("Airport", ((EditText) address.findViewById(R.id.street)).getText().toString());
        // A street is required.
        ((EditText) address.findViewById(R.id.street)).setText("  ");
        address.findViewById(R.id.positive_button).performClick();
        host.pump();
        assertEquals("Choose a street", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof AddressActivity);

        ((EditText) address.findViewById(R.id.street)).setText("Station square");
        ((EditText) address.findViewById(R.id.house)).setText("1");
        address.findViewById(R.id.positive_button).performClick();
        host.pump();
        assertTrue(host.top() instanceof OrderRouteActivity);
        assertEquals(List.of("Lenina, 10", "Station square, 1"), texts(points));

        route.findViewById(R.id.ORDER_ROUTE_SAVE).performClick();
        host.pump();
        // The pickup keeps its coordinates (as the program holds them: float precision); the
        // edited point has none.
        String adde = host.server.awaitLine("ADDE", 10000);
        assertTrue(adde, adde.matches("ADDE OK=\"7101\" JSON=\"\\{'ADDRESS':\\["
                + "\\{'Address':'Lenina','House':'10','ENTRANCE':'','lat':'55\\.755\\d*','CITY':'','lon':'37\\.615\\d*'},"
                + "\\{'Address':'Station square','House':'1','ENTRANCE':'','lat':'0','CITY':'','lon':'0'}]}\""));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void routeGetsAPointThroughAdd() throws Exception {
        withOrder(host, ORDER + " ADDE=\"1\" LatT=\"55.97\" LonT=\"37.41\"");
        pickMenu(host, R.id.menu_main_activity_order_route_edit);
        OrderRouteActivity route = (OrderRouteActivity) host.top();
        route.findViewById(R.id.ORDER_ROUTE_ADD).performClick();
        host.pump();
        assertTrue("the address editor opens", host.top() instanceof AddressActivity);
        AddressActivity address = (AddressActivity) host.top();
        ((EditText) address.findViewById(R.id.street)).setText("Tverskaya");
        ((EditText) address.findViewById(R.id.house)).setText("5");
        address.findViewById(R.id.positive_button).performClick();
        host.pump();
        ListView points = route.findViewById(R.id.ORDER_ROUTE_LISTVIEW);
        assertEquals(List.of("Lenina, 10", "Airport", "Tverskaya, 5"), texts(points));
    }

    @Test
    public void routeCoordinatesAreSentWithADotOnARussianPhone() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            withOrder(host, ORDER + " ADDE=\"1\"");
            pickMenu(host, R.id.menu_main_activity_order_route_edit);
            ((OrderRouteActivity) host.top()).findViewById(R.id.ORDER_ROUTE_SAVE).performClick();
            host.pump();
            String adde = host.server.awaitLine("ADDE", 10000);
            assertTrue(adde, adde.contains("'lat':'55.755") && adde.contains("'lon':'37.615"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void passengerIsCalledThroughTheDialerOrTheServersRobot() throws Exception {
        DriverAccount account = withOrder(host, ORDER + " Phone=\"+79001234567\"");
        pickMenu(host, R.id.menu_main_activity_order_phone_call);
        assertEquals("MSGH Reason=\"Phone call to +79001234567\"", host.server.awaitLine("MSGH", 10000));
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79001234567", call.getDataString());

        // With the robot the server connects the call and the phone dials nothing.
        host.external.clear();
        host.server.push("INFO CALLSIGN=\"15\" JOtkazOtZakaza=\"1\" JSPR=\"1\"");
        assertTrue(host.runUntil(() -> account.JSendPhoneRobot, 10000));
        pickMenu(host, R.id.menu_main_activity_order_phone_call);
        assertEquals("JSPR ORDERKEY=\"7101\"", host.server.awaitLine("JSPR", 10000));
        assertEquals("Wait for the call", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.external.isEmpty());
    }
}
