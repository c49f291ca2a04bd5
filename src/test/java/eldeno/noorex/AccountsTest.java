package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.DispatchServer;
import eldeno.noorex.activities.AccountActivity;
import eldeno.noorex.activities.AccountItemActivity;
import eldeno.noorex.activities.AccountLocalItemActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;

/** Dispatch and local accounts, added, edited, listed and removed. */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartOpensTheEditorAndTheNewAccountLogsIn() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof AccountItemActivity, 10000));
        Activity editor = host.top();

        type(editor, R.id.TaxiName, "Taxi");
        type(editor, R.id.Login, "d1");
        type(editor, R.id.Password, "p1");
        type(editor, R.id.ServerPort, Integer.toString(server.getTcpPort()));
        editor.findViewById(R.id.AccountButtonSave).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.AlertNoServer), shadowOf(alert).getMessage().toString());
        assertTrue("an empty server address keeps the editor open", host.top() == editor);

        alert.dismiss();
        type(editor, R.id.JServerAddressMain, "127.0.0.1");
        editor.findViewById(R.id.AccountButtonSave).performClick();
        host.pump();
        assertTrue(editor.isFinishing());
        String auth = host.awaitWire("AUTH", 10000);
        assertNotNull(auth);
        assertTrue(auth, auth.contains("JLogin=\"d1\" JPassword=\"p1\""));
        ListView accounts = host.find(MainActivity.class).findViewById(R.id.MainAccountListView);
        assertTrue("the main screen lists it", host.runUntil(() -> accounts.getAdapter().getCount() == 1, 10000));
        assertEquals("Taxi", ((DriverAccount) accounts.getAdapter().getItem(0)).AccountName);

        // its free orders are its own at once: taking one goes out on its connection
        ListView orders = host.find(MainActivity.class).findViewById(R.id.MainOrdersListView);
        assertTrue(host.runUntil(() -> orders.getAdapter().getCount() == 2, 10000));
        orders.performItemClick(null, 0, 0);
        View take = shadowOf(host.app).getLatestPopupWindow().getContentView();
        assertEquals("Taxi", ((TextView) take.findViewById(R.id.POPUP_LABEL_ACCOUNT)).getText().toString());
        take.findViewById(R.id.POPUP_BUTTON_FREE_ORDER_OK).performClick();
        assertEquals("FREZ ZakazUniKey=\"7001\"", host.awaitWire("FREZ", 10000));
    }

    @Test
    public void accountListOpensTheEditorBehindThePasswordAndItsServerListIsReplaced() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        seedProtected(1);
        prefs().edit().putString("ServerList0", "{\"SERVERS\":[{\"SERVER\":\"127.0.0.2\",\"PORT\":\"4990\"}]}").commit();
        AccountActivity list = openList();

        clickRow(list, 0);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.PasswordAccountProp), shadowOf(gate).getTitle().toString());
        ((EditText) shadowOf(gate).getView()).setText("1234");
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Activity editor = host.top();
        assertTrue(editor instanceof AccountItemActivity);
        assertEquals("127.0.0.1", text(editor, R.id.JServerAddressMain));
        assertEquals("1", text(editor, R.id.ServerPort));

        type(editor, R.id.ServerPort, Integer.toString(server.getTcpPort()));
        editor.findViewById(R.id.PROP_BUTTON_CLEAR_SERVERS).performClick();
        ((CheckBox) editor.findViewById(R.id.isAccountEnabled)).setChecked(true);
        editor.findViewById(R.id.AccountButtonSave).performClick();
        host.pump();
        assertTrue(host.top() == list);
        assertNotNull("the edited account logs in to its new port", host.awaitWire("AUTH", 10000));
        assertEquals("{\"SERVERS\":[{\"SERVER\":\"127.0.0.1\",\"PORT\":\"" + server.getTcpPort() + "\"}]}",
                prefs().getString("ServerList0", ""));
    }

    @Test
    public void aPasswordCorrectedAfterTheServersRefusalLogsInOnTheReconnect() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "wrong", "127.0.0.1", server.getTcpPort());
        AccountActivity list = openList();
        assertTrue(host.awaitWire("AUTH", 10000).contains("JPassword=\"wrong\""));

        clickRow(list, 0);
        Activity editor = host.top();
        assertTrue(editor instanceof AccountItemActivity);
        type(editor, R.id.Password, "p1");
        editor.findViewById(R.id.AccountButtonSave).performClick();
        host.pump();
        String auth = host.awaitWire("AUTH", 20000);
        assertNotNull("logs in again after the client's 10-s wait", auth);
        assertTrue(auth, auth.contains("JPassword=\"p1\""));
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.isAuth, 10000));
    }

    @Test
    public void aWrongSettingsPasswordNeitherOpensNorRemovesTheAccount() {
        seedProtected(1);
        AccountActivity list = openList();

        clickRow(list, 0);
        answer("0000");
        assertTrue(host.top() == list);

        row(list, 0).findViewById(R.id.ACC_Del).performClick();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.AccountPasswordRemove), shadowOf(gate).getTitle().toString());
        answer("0000");
        assertEquals(1, ((ListView) list.findViewById(R.id.ListViewA)).getAdapter().getCount());
        assertEquals(1, prefs().getInt("AccountsCount", 0));
    }

    @Test
    public void anAccountIsRemovedFromTheListAfterTheConfirmationAndLogsOut() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        AccountActivity list = openList();
        assertTrue("logged in", host.runUntil(() -> server.push("NOOP") == 1, 10000));

        row(list, 0).findViewById(R.id.ACC_Del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(0, ((ListView) list.findViewById(R.id.ListViewA)).getAdapter().getCount());
        assertEquals(0, prefs().getInt("AccountsCount", -1));
        assertTrue("its connection ends", host.runUntil(() -> server.push("NOOP") == 0, 10000));
    }

    @Test
    public void anAccountWithoutAServerOpensFilledInTheEditorAndSavesTheServerTyped() {
        host.seedAccount("Taxi", "d1", "p1", "", 1);
        prefs().edit().putBoolean("isEnabled0", false).commit();
        AccountActivity list = openList();

        clickRow(list, 0);
        Activity editor = host.top();
        assertTrue(editor instanceof AccountItemActivity);
        assertEquals("d1", text(editor, R.id.Login));
        type(editor, R.id.JServerAddressMain, "127.0.0.1");
        type(editor, R.id.ServerPort, "4990");
        editor.findViewById(R.id.AccountButtonSave).performClick();
        host.pump();
        assertTrue(host.top() == list);
        assertEquals("{\"SERVERS\":[{\"SERVER\":\"127.0.0.1\",\"PORT\":\"4990\"}]}",
                prefs().getString("ServerList0", ""));
    }

    @Test
    public void aLocalAccountIsAddedAndOpensAgainWithItsPrices() {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", 1);
        AccountActivity list = openList();

        list.findViewById(R.id.ACC_Add_Local).performClick();
        host.pump();
        Activity editor = host.top();
        assertTrue(editor instanceof AccountLocalItemActivity);
        type(editor, R.id.AccTaxiName, "My meter");
        type(editor, R.id.AccOneKmHourPrice, "25");
        type(editor, R.id.AccPriceLanding, "100");
        editor.findViewById(R.id.AccountButtonSave).performClick();
        host.pump();
        assertTrue(host.top() == list);
        View row = row(list, 1);
        assertEquals("My meter", ((TextView) row.findViewById(R.id.ACC_taxi_name)).getText().toString());
        assertEquals(list.getString(R.string.Local), ((TextView) row.findViewById(R.id.ACC_balance)).getText().toString());

        clickRow(list, 1);
        Activity again = host.top();
        assertTrue(again instanceof AccountLocalItemActivity);
        assertEquals("My meter", text(again, R.id.AccTaxiName));
        assertEquals("25", text(again, R.id.AccOneKmHourPrice));
        assertEquals("100", text(again, R.id.AccPriceLanding));
    }

    /** An account in the saved settings, disabled, on a closed port, with a settings password. */
    private void seedProtected(int port) {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", port);
        prefs().edit().putBoolean("isEnabled0", false).putString("JPwdProp0", "1234").putBoolean("JUsePwdProp0", true).commit();
    }

    private AccountActivity openList() {
        MainActivity main = (MainActivity) host.launch();
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_accounts);
        host.pump();
        assertTrue(host.top() instanceof AccountActivity);
        return (AccountActivity) host.top();
    }

    private void answer(String password) {
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(gate).getView()).setText(password);
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private View row(Activity list, int position) {
        ListView view = list.findViewById(R.id.ListViewA);
        shadowOf(view).populateItems();
        return view.getChildAt(position);
    }

    private void clickRow(Activity list, int position) {
        ListView view = list.findViewById(R.id.ListViewA);
        view.performItemClick(row(list, position), position, position);
        host.pump();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
