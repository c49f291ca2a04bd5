package eldeno.noorex;

import static eldeno.noorex.OrderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import eldeno.noorex.fragments.FragmentCurrentOrder;

/** Jobs 12, 13: the current-order page and changing the order's state. */
@RunWith(AppTestRunner.class)
public class CurrentOrderTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushedOrderShowsOnTheCurrentOrderPage() throws Exception {
        withOrder(host, ORDER);
        FragmentCurrentOrder page = currentOrderPage(host);
        assertNotNull(page);
        List<String> rows = rows(page.getView().findViewById(R.id.current_order_list1));
        System.out.println("ROWS " + rows);
        assertTrue(rows.toString(), rows.contains("From=Lenina, 10"));
        assertTrue(rows.toString(), rows.contains("Rate=City"));
        assertEquals("450", ((TextView) page.getView().findViewById(R.id.current_order_price_str)).getText().toString());
        assertEquals("Going to client", ((Button) page.getView().findViewById(R.id.current_order_MainButtonZakazPlace)).getText().toString());
    }

    @Test
    public void pickedStateGoesToTheServerAndLeavesTheCacheOnConf() throws Exception {
        DriverAccount account = withOrder(host, ORDER);
        ListView states = openStatePopup();
        assertEquals(List.of("At the address"), texts(states));
        shadowOf(states).performItemClick(0);
        host.pump();
        String sets = host.server.awaitLine("SETS", 10000);
        System.out.println("SETS " + sets);
        assertNotNull(sets);
        assertTrue(sets, sets.contains("KEY=\"7101\"") && sets.contains("ZakazPlace=\"3\"") && sets.contains("MK=\""));
        assertTrue("CONF empties the cache", host.runUntil(() -> account.cacheOrderStateList.isEmpty(), 10000));
        System.out.println("STATE " + account.ZakazState + " " + host.server.received());
        assertEquals("At the address", ((Button) currentOrderPage(host).getView().findViewById(R.id.current_order_MainButtonZakazPlace)).getText().toString());
    }

    private ListView openStatePopup() {
        currentOrderPage(host).getView().findViewById(R.id.current_order_MainButtonZakazPlace).performClick();
        host.pump();
        android.view.View popup = popupWith(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
        assertNotNull("the state popup is shown", popup);
        return popup.findViewById(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
    }
}
