package eldeno.noorex;

import static eldeno.noorex.OrdersTest.heard;
import static eldeno.noorex.OrdersTest.popupView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;

import dispatch.DispatchServer;
import eldeno.noorex.activities.NewOrderDialogActivity;
import eldeno.noorex.activities.WebConfirmOrderDialogActivity;
import eldeno.noorex.services.AccountsManager;

/** A dispatched offer (NEWZ) and a passenger's web choice (PASC), each with its countdown. */
@RunWith(AppTestRunner.class)
public class OffersTest {
    private static final String OFFER = "NEWZ ORDER=\"%s\" StreetFrom=\"Lenina 10\" ZoneName=\"Center\" StreetTo=\"Airport\" Price=\"450\" TS=\"%s\" LAT=\"55.755\" LON=\"37.615\"";

    private final AppHost host = new AppHost();
    private DispatchServer server;

    @Before
    public void setUp() throws IOException {
        server = host.startServer("d1", "p1");
    }

    @After
    public void tearDown() {
        host.close();
        NewOrderDialogActivity.alertDialogNewOrder = null;
        WebConfirmOrderDialogActivity.ADNewOrder = null;
    }

    private String sent(String prefix) {
        return OrdersTest.sent(host, prefix, 10000);
    }

    private static String text(int id) {
        TextView v = (TextView) popupView(id);
        return v == null ? null : v.getText().toString();
    }

    /** The seconds the popup's countdown shows. */
    private static int secondsLeft() {
        return Integer.parseInt(text(R.id.POPUP_NEW_ORDER_TIMER).replaceAll("\\D", ""));
    }

    /** Pushes an offer and waits for its popup. */
    private NewOrderDialogActivity offer(String key, int seconds) {
        server.push(String.format(OFFER, key, seconds));
        assertTrue("offer popup", host.runUntil(() -> popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK) != null, 10000));
        return (NewOrderDialogActivity) host.top();
    }

    @Test
    public void offerIsShownWithItsCountdownAndAccepted() throws Exception {
        OrdersTest.login(host);
        NewOrderDialogActivity dialog = offer("7101", 15);
        assertEquals("ZAAC", sent("ZAAC"));
        assertTrue("new-order sound", heard(host, R.raw.boat_horn));
        assertEquals("From:Lenina 10 Center", text(R.id.POPUP_LABEL_STREET_FROM));
        assertEquals("To:Airport", text(R.id.POPUP_LABEL_STREET_TO));
        assertEquals("Price: 450RUB", text(R.id.POPUP_NEW_ORDER_PRICE));
        assertTrue("the countdown starts from the offer's 15 s", secondsLeft() > 10 && secondsLeft() <= 15);
        assertTrue("the countdown runs", host.runUntil(() -> "Time left:  13 sec".equals(text(R.id.POPUP_NEW_ORDER_TIMER)), 5000));

        popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK).performClick();
        assertEquals("NEWZ ret=\"OK\" KEY=\"7101\"", sent("NEWZ"));
        host.pump();
        assertTrue(dialog.isDestroyed());
        assertNull(popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK));
    }

    @Test
    public void offerIsRejectedOrLeftToRunOut() throws Exception {
        OrdersTest.login(host);
        offer("7102", 15);
        popupView(R.id.POPUP_BUTTON_NEW_ORDER_REJECT).performClick();
        assertEquals("NEWZ ret=\"REJECT\" KEY=\"7102\"", sent("NEWZ"));

        NewOrderDialogActivity dialog = offer("7103", 2);
        assertTrue("the offer closes when its time is up", host.runUntil(dialog::isDestroyed, 8000));
        assertNull(popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK));
        assertNull("a timeout answers nothing", OrdersTest.sent(host, "NEWZ", 500));
    }

    @Test
    public void offerIsAnsweredBusyWhileAnotherIsOpenOrAnOrderIsCurrent() throws Exception {
        DriverAccount account = OrdersTest.login(host);
        NewOrderDialogActivity dialog = offer("7101", 15);
        server.push(String.format(OFFER, "7102", 15));
        assertEquals("BUSY", sent("BUSY"));
        assertTrue(host.top() == dialog);
        popupView(R.id.POPUP_BUTTON_NEW_ORDER_REJECT).performClick();
        assertEquals("NEWZ ret=\"REJECT\" KEY=\"7101\"", sent("NEWZ"));

        server.push("INFZ UniKey=\"7101\" ZakazState=\"2\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\"");
        assertTrue(host.runUntil(() -> LocalSettings.CurrentAccountZakaz == account.accountInnerKey, 10000));
        server.push(String.format(OFFER, "7104", 15));
        assertEquals("BUSY", sent("BUSY"));
        host.run(300);
        assertNull("no offer popup", popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK));
    }

    @Test
    public void offerIsAnsweredBusyOnAPhoneWithAForbiddenApp() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.fakegps";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Fake GPS";
        shadowOf(host.app.getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        host.infoWith("DISABLEDAPP=\"{'DISABLEDAPP':['com.example.fakegps']}\"");

        OrdersTest.login(host);
        assertEquals("LOGG INFO=\"Fake GPS\"", sent("LOGG"));
        assertTrue(AccountsManager.isDriverClientDisabledAppChecked);
        server.push(String.format(OFFER, "7101", 15));
        assertEquals("BUSY", sent("BUSY"));
        assertNull("no offer popup", popupView(R.id.POPUP_BUTTON_NEW_ORDER_OK));
        assertFalse(host.top() instanceof NewOrderDialogActivity);
    }

    @Test
    public void webChoiceIsConfirmedOrRefused() throws Exception {
        OrdersTest.login(host);
        server.push("PASC STREETFROM=\"Lenina\" HOUSEFROM=\"10\" CPK=\"501\" CR=\"4\" RATE=\"City\" LATF=\"55.755\" LONF=\"37.615\" WEBDCT=\"20\"");
        assertTrue("web-confirmation popup", host.runUntil(() -> popupView(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_OK) != null, 10000));
        WebConfirmOrderDialogActivity dialog = (WebConfirmOrderDialogActivity) host.top();
        assertEquals("From:Lenina,10", text(R.id.POPUP_LABEL_WEB_CONFIRM_ADDRESS));
        assertEquals("Rate: City", text(R.id.POPUP_NEW_WEB_CONFIRM_RATENAME));
        assertTrue("the countdown starts from the server's 20 s", secondsLeft() > 15 && secondsLeft() <= 20);
        popupView(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_OK).performClick();
        assertEquals("PASC ret=\"OK\" CPK=\"501\"", sent("PASC"));
        host.pump();
        assertTrue(dialog.isDestroyed());

        server.push("PASC STREETFROM=\"Garden\" HOUSEFROM=\"3\" CPK=\"502\" RATE=\"City\" WEBDCT=\"20\"");
        assertTrue(host.runUntil(() -> popupView(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT) != null, 10000));
        WebConfirmOrderDialogActivity second = (WebConfirmOrderDialogActivity) host.top();
        assertEquals("From:Garden,3", text(R.id.POPUP_LABEL_WEB_CONFIRM_ADDRESS));
        popupView(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT).performClick();
        assertEquals("PASC ret=\"REJECT\" CPK=\"502\"", sent("PASC"));
        host.pump();
        assertTrue(second.isDestroyed());
    }
}
