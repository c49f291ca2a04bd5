package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import dispatch.DispatchServer;
import eldeno.noorex.activities.AdsItemActivity;
import eldeno.noorex.activities.AdsListActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;

/** Ads, asked from the main menu (ADSG) or pushed by the server (ADSS). */
@RunWith(AppTestRunner.class)
public class AdsTest {
    private final AppHost host = new AppHost();
    private DispatchServer server;


    @After
    public void tearDown() {
        host.close();
    }

    private MainActivity loggedIn() throws Exception {
        server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        assertTrue(host.runUntil(() -> AccountsManager.isAuth(), 10000));
        assertNotNull("the login's own ADSG (unanswered)", server.awaitLine("ADSG", 10000));
        return host.find(MainActivity.class);
    }

    @Test
    public void menuAsksForAdsAndAnAdOpensItsText() throws Exception {
        MainActivity main = loggedIn();
        main.onOptionsItemSelected(mainMenu(main).findItem(R.id.menu_main_activity_ads));
        host.pump();
        assertTrue(host.top() instanceof AdsListActivity);
        assertNotNull(server.awaitLine("ADSG", 10000));
        server.push("ADSG JSON=\"{'ADS':[{'KEY':'1','SN':'Car wash 20% off','AT':'Wash at <b>Lenina 5</b>'}]}\"");

        RecyclerView list = host.top().findViewById(R.id.news_list);
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 10000));
        assertEquals("Taxi", text(list.getChildAt(0), R.id.ADS_ACCNAME));
        assertEquals("Car wash 20% off", text(list.getChildAt(0), R.id.ADS_BODY));

        list.getChildAt(0).performClick();
        host.pump();
        assertTrue(host.top() instanceof AdsItemActivity);
        assertEquals("Wash at Lenina 5", text(host.top().getWindow().getDecorView(), R.id.ads_item_detail));
    }

    @Test
    public void pushedAdOpensTheListByItselfBesideTheOnesKept() throws Exception {
        loggedIn();
        server.push("ADSS JSON=\"{'ADS':[{'KEY':'1','SN':'Car wash 20% off','AT':'-'}]}\"");
        assertTrue("the list opens by itself", host.runUntil(() -> host.top() instanceof AdsListActivity, 10000));
        host.top().onBackPressed();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);

        server.push("ADSS JSON=\"{'ADS':[{'KEY':'2','SN':'New parking at the station','AT':'-'}]}\"");
        assertTrue("and again", host.runUntil(() -> host.top() instanceof AdsListActivity, 10000));
        RecyclerView list = host.top().findViewById(R.id.news_list);
        assertTrue(host.runUntil(() -> list.getChildCount() == 2, 10000));
        assertEquals("Car wash 20% off", text(list.getChildAt(0), R.id.ADS_BODY));
        assertEquals("New parking at the station", text(list.getChildAt(1), R.id.ADS_BODY));
    }

    static Menu mainMenu(Activity main) {
        Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
