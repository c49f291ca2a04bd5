package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;
import eldeno.noorex.activities.BankCardPaymentActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;
import ru.drarelor.api.ems.demo.method.GetVersion;
import ru.drarelor.api.ems.demo.utils.RequestCode;
import ru.drarelor.standin.CardReaderAnswers;

/** Card payment of the current order's fare through the card-reader app; the reader SDK's GetVersion. */
@RunWith(AppTestRunner.class)
public class PaymentTest {
    private final AppHost host = new AppHost();
    private DispatchServer server;
    private DriverAccount account;


    @After
    public void tearDown() {
        CardReaderAnswers.payWithCard(null);
        host.close();
    }

    /** Logged in, at the client's address with an order of 450 that the server lets pay by card (UBCP). */
    private MainActivity withOrder() throws Exception {
        server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.isAuth, 10000));
        assertNotNull(server.awaitLine("ZAAA", 10000));
        server.push("INFZ UniKey=\"7101\" ZakazState=\"3\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\" Phone=\"+79990001122\" UBCP=\"1\" BCPD=\"Taxi fare\"");
        assertTrue(host.runUntil(() -> LocalSettings.CurrentAccountZakaz == account.accountInnerKey, 10000));
        return host.find(MainActivity.class);
    }

    /** The order menu's card payment item, chosen; returns the confirm popup's content. */
    private View openPayment(MainActivity main) {
        Menu menu = orderMenu(main);
        assertTrue(menu.findItem(R.id.menu_main_activity_order_bank_card_payment).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_main_activity_order_bank_card_payment));
        assertTrue("the reader's parameters come back and the popup shows",
                host.runUntil(() -> BankCardPaymentActivity.popupWindow != null && BankCardPaymentActivity.popupWindow.isShowing(), 5000));
        return BankCardPaymentActivity.popupWindow.getContentView();
    }

    private static Menu orderMenu(MainActivity main) {
        Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private void confirm(View popup, String secureCode) {
        ((EditText) popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE)).setText(secureCode);
        popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK).performClick();
        host.pump();
    }

    @Test
    public void declinedPaymentIsToldToTheDriverAndTheOperator() throws Exception {
        View popup = openPayment(withOrder());
        assertEquals("Taxi", ((TextView) popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ACCOUNT)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_PRICE)).getText().toString().contains("450"));
        confirm(popup, "123");

        assertEquals("MSGH Reason=\"Card payment failed: Payment declined\"", server.awaitLine("MSGH", 10000));
        assertEquals("Card payment failed: Payment declined", ShadowToast.getTextOfLatestToast());
        assertTrue("the payment screen closes", host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        assertNull(server.awaitLine("ACTI", 500));
    }

    @Test
    public void emptySecureCodeIsAskedForAndThePopupStays() throws Exception {
        View popup = openPayment(withOrder());
        confirm(popup, "");

        assertEquals("Enter the card security code", ShadowToast.getTextOfLatestToast());
        assertTrue(BankCardPaymentActivity.popupWindow.isShowing());
        assertTrue(host.top() instanceof BankCardPaymentActivity);
    }

    @Test
    public void paidPaymentIsSentAndKeptUntilTheServerConfirmsIt() throws Exception {
        CardReaderAnswers.payWithCard("4111 1111 1111 1111");
        MainActivity main = withOrder();
        server.reply("ACTI");
        confirm(openPayment(main), "123");

        String acti = server.awaitLine("ACTI", 10000);
        Matcher m = Pattern.compile("ACTI CMD=\"BANK\" MK=\"(-?\\d+)\" DA=\"[^\"]+\" ORDERKEY=\"7101\" "
                + "PARAM1=\"\\*{12}1111\" PARAM2=\"\\d{6}\" PARAM3=\"(\\d{12})\" PARAM4=\"450\"").matcher(String.valueOf(acti));
        assertTrue(acti, m.matches());
        assertEquals("Paid by card №************1111", ShadowToast.getTextOfLatestToast());
        assertTrue("the payment screen closes", host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        assertEquals("kept until the server confirms it", 1, account.CacheActionsObject.CacheActionObject.size());
        server.push("ACTI MK=\"" + m.group(1) + "\"");
        assertTrue(host.runUntil(() -> account.CacheActionsObject.CacheActionObject.isEmpty(), 10000));

        // Paid already: the menu item only tells so.
        main.onOptionsItemSelected(orderMenu(main).findItem(R.id.menu_main_activity_order_bank_card_payment));
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("Paid by card 450RUB RRN=" + m.group(2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiscalReceiptIsAskedOfTheReaderWhenTheServerWantsOne() throws Exception {
        MainActivity main = withOrder();
        server.push("INFZ UniKey=\"7101\" ZakazState=\"3\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\" Phone=\"+79990001122\" UBCP=\"1\" UBCF=\"1\" BCPD=\"Taxi fare\"");
        assertTrue(host.runUntil(() -> account.isBankCardPaymentFiscalization, 10000));
        View popup = openPayment(main);
        ((EditText) popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE)).setText("123");
        popup.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK).performClick();

        Intent payment = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        assertEquals("ru.drarelor.PAYMENT", payment.getAction());
        assertEquals(1, payment.getIntExtra("FiscalizationFlag", -1));
    }

    /** The reader SDK's demo screen: the reader's version, and the result codes handed back. */
    @Test
    public void getVersionAsksTheReaderAndReturnsItsResult() {
        Activity screen = host.start(new Intent(host.app, GetVersion.class), -1);

        assertEquals("Result: -1 [RESULT_OK]", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(RequestCode.GET_VERSION.ordinal(), result.getIntExtra("requestCode", -2));
        assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", -2));
        assertEquals("1.0-standin", result.getStringExtra("Version"));
    }
}
