package eldeno.noorex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.fragments.FragmentCurrentOrder;
import eldeno.noorex.services.AccountsManager;

/** Shared steps of the current-order tests: a logged-in driver with an order pushed by the stand-in. */
final class OrderTestSupport {
    /**
     * The sample order of stubs/server/replies.txt, state 2 (going to the client), whose time to
     * the client (TTCL) is already known, so the program does not ask it.
     */
    static final String ORDER = "INFZ UniKey=\"7101\" ZakazState=\"2\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\""
            + " Price=\"450\" LatF=\"55.755\" LonF=\"37.615\" taxiName=\"Economy\" ZakazRate=\"City\" FullTrace=\"Lenina 10 - Airport\" TTCL=\"10\"";

    private OrderTestSupport() {
    }

    /** Logs in to the stand-in (started here unless the test started it) and waits until the order-state catalogue has come. */
    static DriverAccount loggedIn(AppHost host) throws Exception {
        DispatchServer server = host.server != null ? host.server : host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        assertNotNull(server.awaitLine("AUTH", 15000));
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue("logged in with states loaded", host.runUntil(() -> account.isAuth && account.isStatusLoad
                && account.ZakazPlaceObject.Value.size() > 0 && "15".equals(account.CALLSIGN), 20000));
        return account;
    }

    /** Logs in, pushes the order and waits until the current-order tab shows it. */
    static DriverAccount withOrder(AppHost host, String infz) throws Exception {
        DriverAccount account = loggedIn(host);
        host.server.push(infz);
        assertTrue("the order is current", host.runUntil(() -> LocalSettings.CurrentAccountZakaz == account.accountInnerKey
                && account.ZakazUniKey == 7101, 15000));
        host.run(300);
        return account;
    }

    /** The main menu as the program builds it now (the options menu the action bar shows). */
    static android.view.Menu mainMenu(AppHost host) {
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(host.find(MainActivity.class));
        host.find(MainActivity.class).onCreateOptionsMenu(menu);
        return menu;
    }

    /** The driver picks a main-menu item, which must be shown. */
    static void pickMenu(AppHost host, int id) {
        android.view.MenuItem item = mainMenu(host).findItem(id);
        assertTrue("menu item shown", item.isVisible());
        host.find(MainActivity.class).onOptionsItemSelected(item);
        host.pump();
    }

    static FragmentCurrentOrder currentOrderPage(AppHost host) {
        MainActivity main = host.find(MainActivity.class);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentCurrentOrder) return (FragmentCurrentOrder) f;
        }
        return null;
    }

    /** Label/value rows of a current-order list, as "label=value". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.current_order_list_item_label)).getText() + "="
                    + ((TextView) v.findViewById(R.id.current_order_list_item_value)).getText());
        }
        return rows;
    }

    /** The root view of a shown popup window that holds a view with this id, or null. */
    static View popupWith(int id) {
        Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        String[] names = ReflectionHelpers.callInstanceMethod(global, "getViewRootNames");
        for (String name : names) {
            View root = ReflectionHelpers.callInstanceMethod(global, "getRootView",
                    ReflectionHelpers.ClassParameter.from(String.class, name));
            if (root != null && root.isShown() && root.findViewById(id) != null) return root;
        }
        return null;
    }

    /** The texts of a ListView's rows (each row's TextViews joined). */
    static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = text(g.getChildAt(i));
                if (t.length() > 0) b.append(b.length() > 0 ? " " : "").append(t);
            }
        }
        return b.toString();
    }
}
