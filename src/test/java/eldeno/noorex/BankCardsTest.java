package eldeno.noorex;

import static eldeno.noorex.DriverScreens.login;
import static eldeno.noorex.DriverScreens.openDetail;
import static eldeno.noorex.DriverScreens.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import eldeno.noorex.activities.DriverDetailActivity;

/** The driver's own bank cards and balance top-up, on the detail screen's Bank cards tab. */
@RunWith(AppTestRunner.class)
public class BankCardsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** The device has a browser for the card binding page. */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, view);
    }

    private static final String BLOCKED = "{'id':'5','card_mask':'4276 **** **** 1234','card_type':'VISA','state':'blocked'}";
    private static final String ACTIVE = "{'id':'7','card_mask':'5536 **** **** 9876','card_type':'MC','state':'active'}";

    /** Logs in, and opens the Bank cards tab of the detail screen; the stand-in lists these cards. */
    private DriverDetailActivity openBankCards(String... cards) throws Exception {
        login(host, "");
        host.server.reply("CARL", "CARL JSON=\"{'LIST':[" + String.join(",", cards) + "]}\"");
        DriverDetailActivity detail = openDetail(host);
        android.support.v4.view.ViewPager pager = detail.findViewById(R.id.main_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (detail.getString(R.string.BankCards).equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        host.pump();
        assertNotNull(host.server.awaitLine("CARL", 10000));
        return detail;
    }

    private RecyclerView cards(DriverDetailActivity detail, int count) {
        RecyclerView list = detail.findViewById(R.id.BankCardListView);
        assertTrue("cards listed", host.runUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count, 10000));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cardIsBoundInTheBrowserAndUnlinked() throws Exception {
        installBrowser();
        DriverDetailActivity detail = openBankCards(BLOCKED);
        RecyclerView list = cards(detail, 1);
        assertEquals("4276 **** **** 1234", text(list.getChildAt(0), R.id.BANK_CARD_NUMBER));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ButtonBankCardUnlink).getVisibility());
        detail.findViewById(R.id.ButtonBankCardPay).performClick();
        assertEquals(detail.getString(R.string.BankCardNoActive), ShadowToast.getTextOfLatestToast());

        host.server.reply("CARN", "CRUL CMD=\"EVENT_CARD_REG_URL\" URL=\"http://${HOST}:${HTTP_PORT}/cardreg?id=1\"");
        detail.findViewById(R.id.ButtonBankCardAdd).performClick();
        assertEquals(detail.getString(R.string.BankCardAddRequestSended), ShadowToast.getTextOfLatestToast());
        assertNotNull(host.server.awaitLine("CARN", 10000));
        assertTrue("the binding page opens in the browser", host.runUntil(() -> !host.external.isEmpty()
                && host.external.get(host.external.size() - 1).getDataString().endsWith("/cardreg?id=1"), 10000));
        assertEquals(Intent.ACTION_VIEW, host.external.get(host.external.size() - 1).getAction());

        host.server.reply("CARL", "CARL JSON=\"{'LIST':[" + BLOCKED + "," + ACTIVE + "]}\"");
        host.server.push("CRUL CMD=\"EVENT_CARD_REG_SUCCESS\" MESSAGE=\"Card bound\"");
        assertTrue(host.runUntil(() -> "Card bound".equals(ShadowToast.getTextOfLatestToast()), 10000));
        list = cards(detail, 2);
        View active = list.getChildAt(1);
        assertEquals("active", text(active, R.id.BANK_CARD_STATE));

        detail.findViewById(R.id.ButtonBankCardAdd).performClick();
        assertEquals(detail.getString(R.string.BankCardAlreadyExist), ShadowToast.getTextOfLatestToast());

        active.findViewById(R.id.ButtonBankCardUnlink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("CARE ID=\"7\"", host.server.awaitLine("CARE", 10000));
    }

    @Test
    public void balanceIsToppedUpFromTheActiveCard() throws Exception {
        DriverDetailActivity detail = openBankCards(BLOCKED, ACTIVE);
        cards(detail, 2);
        host.server.reply("PAYM", "CRUL CMD=\"EVENT_PAYMENT_SUCCESS\" MESSAGE=\"Balance topped up\"");
        detail.findViewById(R.id.ButtonBankCardPay).performClick();
        View ok = popup(detail, R.id.POPUP_BUTTON_ENTER_SUM_OK);
        ok.performClick();
        assertEquals(detail.getString(R.string.BankCardSumError), ShadowToast.getTextOfLatestToast());
        DriverScreens.type(popup(detail, R.id.POPUP_SUM), "500");
        ok.performClick();
        assertEquals("PAYM AMOUNT=\"500\"", host.server.awaitLine("PAYM", 10000));
        assertTrue(host.runUntil(() -> "Balance topped up".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
