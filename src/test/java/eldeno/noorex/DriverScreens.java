package eldeno.noorex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;

/** Steps the driver takes to reach the screens of the account card and the driver's detail screen. */
final class DriverScreens {
    private DriverScreens() {
    }

    /**
     * Logs in to the stand-in whose INFO is the sample one with these keys first (and FOLUI, the
     * detail screen's ZOND interval, which it needs), and waits for the account card.
     */
    static DriverAccount login(AppHost host, String infoExtra) throws Exception {
        host.startServer("d1", "p1");
        host.infoWith("FOLUI=\"30\" " + infoExtra);
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", host.server.getTcpPort());
        host.launch();
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue("logged in", host.runUntil(() -> account.isAuth && "15".equals(account.CALLSIGN), 15000));
        host.run(300);
        return account;
    }

    /** A tap on the account card's button. */
    static void card(AppHost host, int buttonId) {
        View button = host.find(MainActivity.class).findViewById(buttonId);
        assertTrue("card button shown", button.isShown());
        button.performClick();
        host.pump();
    }

    /** The account card's account button opens the driver's detail screen. */
    static DriverDetailActivity openDetail(AppHost host) {
        card(host, R.id.frame_one_account_Account);
        return host.find(DriverDetailActivity.class);
    }

    /** Picks an item of the screen's options menu, as the action bar would, once it is shown. */
    static void menu(AppHost host, Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        host.pump();
    }

    /** The content of the latest window (popup) showing a view with this id, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T popup(Activity activity, int id) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(id);
            if (v != null && views.get(i) != activity.getWindow().getDecorView()) return (T) v;
        }
        return null;
    }

    static void type(View edit, String text) {
        ((android.widget.EditText) edit).setText(text);
    }
}
