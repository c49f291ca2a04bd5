package eldeno.noorex;

import static eldeno.noorex.OrderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.PrevOrderActivity;

/** Previous orders, listed from the menu and shown by the server after an order. */
@RunWith(AppTestRunner.class)
public class PrevOrdersTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void lastOrdersAreListedFromTheMenu() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        server.reply("PREV", "PREV JSON=\"{'PREV':[{'KEY':'7001','DB':'12.05.2026 10:00','TR':'Lenina 10 - Airport','TN':'Economy',"
                + "'RN':'City','PR':'450','DEBT':'45','CL':'1'},{'KEY':'7002','DB':'12.05.2026 12:30','TR':'Mira 5 - Station',"
                + "'PR':'200','DEBT':'20','PD':'1'}]}\"");
        loggedIn(host);
        pickMenu(host, R.id.menu_main_activity_last_orders);
        assertEquals("PREV COUNT=\"10\"", server.awaitLine("PREV", 10000));
        ListView list = host.top().findViewById(R.id.ListViewPrevOrders);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals(List.of(
                "Lenina 10 - Airport Cashless Rate: City 12.05.2026 10:00 Economy Price:450 Commission:45",
                "Mira 5 - Station Pre-order 12.05.2026 12:30 Price:200 Commission:20"), rowTexts(list));

        // Asking for more replaces the list.
        host.top().findViewById(R.id.PREV_ORDERS_20).performClick();
        assertEquals("PREV COUNT=\"20\"", server.awaitLine("PREV", 10000));
        host.run(500);
        assertEquals(2, list.getAdapter().getCount());
        host.top().findViewById(R.id.ButtonListCancel).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void closedOrderIsShownWhenTheServerSendsIt() throws Exception {
        // The discount of an earlier order is still on the account; this order had none.
        DriverAccount account = withOrder(host, ORDER + " DISS=\"1\" DS=\"Club card 10%\"");
        host.server.push("INFZ UniKey=\"0\" ZakazState=\"100\"");
        host.server.push("INFP PrevPrice=\"450\" FullTrace=\"Lenina 10 - Airport\" PrevZakazRate=\"City\" VIPFIO=\"Ivanov\" DS=\"\""
                + " ODJSON=\"{'DETAILS':[{'Name':'Ride','Price':'400','CUR':'RUB'},{'Name':'Child seat','Price':'50','CUR':'RUB'}]}\"");
        assertTrue(host.runUntil(() -> host.top() instanceof PrevOrderActivity, 15000));
        PrevOrderActivity prev = (PrevOrderActivity) host.top();
        assertEquals("Lenina 10 - Airport", ((TextView) prev.findViewById(R.id.POD_FullTrace)).getText().toString());
        assertEquals("Total: 450RUB", ((TextView) prev.findViewById(R.id.POD_Price)).getText().toString());
        assertEquals(List.of("Ride 400 RUB", "Child seat 50 RUB", "Taxi service Taxi", "Rate: City", "Customer Ivanov"),
                rowTexts(prev.findViewById(R.id.POD_DETAIL_LIST)));
        prev.findViewById(R.id.POD_ButtonReturn).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(-1, LocalSettings.CurrentAccountZakaz);
    }

    /** The rows' texts, runs of spaces as one. */
    private static List<String> rowTexts(ListView list) {
        return texts(list).stream().map(t -> t.replaceAll(" +", " ")).collect(java.util.stream.Collectors.toList());
    }
}
