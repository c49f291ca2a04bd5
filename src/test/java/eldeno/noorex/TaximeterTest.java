package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.TaximeterLogActivity;
import eldeno.noorex.models.GpxCalc;
import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.OverlayShowingService;

/** The taximeter, the local order with its log and GPX track, the floating taximeter. */
@RunWith(AppTestRunner.class)
public class TaximeterTest {
    private static final double LAT = 55.7500, LON = 37.6000, STEP = 0.000135; // about 15 m north

    private final AppHost host = new AppHost();


    @After
    public void tearDown() {
        host.close();
        LocalSettings.LocationCur = null;
        LocalSettings.LocationPrev = null;
        LocalSettings.isSaveGPXFiles = false;
        LocalSettings.isShowOverlayTaximeter = false;
    }

    // ---- the device and the screens

    /** A GPS fix at the given place, moving at speedMs. */
    private void fix(double lat, double lon, float speedMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speedMs);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.pump();
    }

    /** Drives north from the pickup point: 15 m a fix, just over the 1-s update interval the program asks for. */
    private void drive(int fixes) {
        for (int i = 1; i <= fixes; i++) {
            host.run(1100);
            fix(LAT + i * STEP, LON, 15);
        }
    }

    private DriverAccount serverAccount() throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        assertNotNull("the sync sequence ran", server.awaitLine("DMSP", 15000));
        GpsStatusShadow.reportSatellites(8);
        return AccountsManager.driverAccountList.get(0);
    }

    /** A local taximeter account as the local-account editor saves it, plus the given settings. */
    private DriverAccount localAccount(String setting) {
        host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("AccountsCount", 1).putInt("AccInnerKey0", 0).putBoolean("isEnabled0", true)
                .putString("AccountName0", "Meter").putBoolean("isLocal0", true)
                .putFloat("PriceLanding0", 40).putFloat("OneKmHourPrice0", 100).putFloat("StopPrice0", 60)
                .putBoolean(setting, true).commit();
        host.launch();
        GpsStatusShadow.reportSatellites(8);
        return AccountsManager.driverAccountList.get(0);
    }

    /** The account card's "start order" button, then the current-order page's taximeter button. */
    private MainActivity startLocalOrderAndTaximeter(DriverAccount acc) {
        MainActivity main = host.find(MainActivity.class);
        fix(LAT, LON, 0);
        main.findViewById(R.id.account_StartOrder).performClick();
        host.pump();
        assertEquals("the local order is the current order", acc.accountInnerKey, LocalSettings.CurrentAccountZakaz);
        TextView button = main.findViewById(R.id.current_order_MainButtonTaximeter);
        assertEquals("Start taximeter", button.getText().toString());
        button.performClick();
        host.pump();
        assertTrue(acc.isTaximeterProcess);
        assertEquals("Stop taximeter", button.getText().toString());
        return main;
    }

    /** The texts of a view, and of every row of a list as it shows when scrolled to. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The newest priced segment of this type. */
    private static GpxCalc segment(DriverAccount acc, GpxCalcType type) {
        GpxCalc found = null;
        synchronized (acc.gpxCalcList) {
            for (GpxCalc g : acc.gpxCalcList) if (g.gpxCalcType == type && g.price != 0) found = g;
        }
        return found;
    }

    /** The first line the client sent matching the pattern, waiting for it. */
    private Matcher sent(String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher[] found = new Matcher[1];
        host.runUntil(() -> {
            for (String line : host.server.received()) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertNotNull("sent: " + regex, found[0]);
        return found[0];
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static String money(double v) {
        return new DecimalFormat("#.##").format(v);
    }

    private static final String ORDER = "INFZ UniKey=\"7101\" isTaximeter=\"1\" TAST=\"1\" TSGPXCT=\"8\" RKEY=\"1\" TPL=\"50\""
            + " TLST=\"10\" TLTT=\"60\" TLSF=\"11\" TLTF=\"60\" TNST=\"2\" StreetFrom=\"Lenina\" HouseFrom=\"10\""
            + " Price=\"0\" LatF=\"" + LAT + "\" LonF=\"" + LON + "\"";

    // ---- the taximeter of a server order

    @Test
    public void serverOrderPricesWaitingAndCityKmFromGpsAndSendsItsSegments() throws Exception {
        DriverAccount acc = serverAccount();
        DispatchServer server = host.server;
        // The server still holds 1 km of this order counted earlier (e.g. before the phone restarted).
        String earlier = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 600000));
        server.reply("GPXG", "GPXG OK=\"7101\" MK=\"4242\" DB=\"" + earlier + "\" DE=\"" + earlier
                + "\" PR=\"20\" CT=\"3\" CE=\"1\" SUM=\"20\" TP=\"10\" ZK=\"0\"");
        fix(LAT, LON, 0);

        // At the address: the server names state 3 as the taximeter's start state, waiting first.
        server.push(ORDER + " ZakazState=\"3\" TSZPB=\"3\"");
        assertTrue("the taximeter starts on TSZPB", host.runUntil(() -> acc.isTaximeterProcess, 10000));
        sent("^GPXG OK=\"7101\"");
        sent("^GPXR$");
        // The tariff arrives; the waiting segment reopens at its price and counts the minutes.
        assertTrue(host.runUntil(() -> segment(acc, GpxCalcType.WAIT) != null, 10000));
        host.run(3000);

        // With the passenger: waiting ends, city km begin; the waiting segment goes out, priced from GPXR.
        server.push(ORDER + " ZakazState=\"8\" TSZPB=\"3\"");
        sent("^GPXS OK=\"7101\" .*PR=\"5\" CT=\"8\" CE=\"[0-9.]+\" SUM=\"[0-9.]+\"");
        GpxCalc wait = segment(acc, GpxCalcType.WAIT);
        assertTrue("waiting time counts", wait.countElement > 0 && wait.dateEnd > 0);
        assertEquals(5 * wait.countElement, wait.totalSum, 1e-9);
        assertEquals(GpxCalcType.KM_CITY, acc.getCurrentCalcType());

        drive(6);
        MainActivity main = host.find(MainActivity.class);
        assertTrue(host.runUntil(() -> texts(main.findViewById(R.id.current_order_list1)).contains("City km|1.09 km, 22 RUB|"), 5000));
        GpxCalc km = segment(acc, GpxCalcType.KM_CITY);
        assertEquals(0.09, km.countElement, 0.0005);
        // Landing 50 + the server's 1 km at 20 + the waiting minutes at 5 + 0.09 km at 20.
        String price = money(50 + 20 + wait.totalSum + km.totalSum);
        assertEquals(price, ((TextView) main.findViewById(R.id.current_order_price_str)).getText().toString());
        // Unconfirmed segments are cached for a resend after a restart: the running km segment is there.
        File cache = new File(Environment.getExternalStorageDirectory(), "o-taxi/gpxitem0.tmp");
        assertTrue(host.runUntil(() -> read(cache).contains("\"OK\":\"7101\",\"MK\":\"" + km.mobileKey + "\",\"ZK\":\"1\",\"CT\":\"3\""), 15000));

        // Stop: the km segment and the stop mark go out; the server acknowledges each.
        main.findViewById(R.id.current_order_MainButtonTaximeter).performClick();
        host.pump();
        assertFalse(acc.isTaximeterProcess);
        sent("^GPXS OK=\"7101\" .*PR=\"20\" CT=\"3\" CE=\"0.09\" SUM=\"1.8\" .* TP=\"6\"");
        sent("^GPXS OK=\"7101\" .* CT=\"5\"");
        assertTrue("every segment is acknowledged", host.runUntil(() -> {
            synchronized (acc.gpxCalcList) {
                return acc.gpxCalcList.stream().allMatch(g -> g.isSync);
            }
        }, 10000));
        assertEquals(price, ((TextView) main.findViewById(R.id.current_order_price_str)).getText().toString());
    }

    @Test
    public void serverOrderIdleLastsWhileStandingAndEndsAtTheSwitchSpeed() throws Exception {
        DriverAccount acc = serverAccount();
        fix(LAT, LON, 0);
        // The server's switch speed: idle ends once the car goes 20 km/h or faster.
        host.server.push(ORDER + " ZakazState=\"8\" TSZPB=\"8\" SPSW=\"20\"");
        assertTrue("the taximeter starts on TSZPB", host.runUntil(() -> acc.isTaximeterProcess, 10000));
        MainActivity main = host.find(MainActivity.class);

        // Standing: idle from the order menu, and it stays idle tick after tick.
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_waste);
        host.run(2500);
        assertEquals(GpxCalcType.IDLE, acc.getCurrentCalcType());

        // Driving at 54 km/h: back to city km.
        drive(2);
        assertEquals(GpxCalcType.KM_CITY, acc.getCurrentCalcType());
    }

    // ---- the local order, its log, and the GPX track file

    @Test
    public void localOrderClosesIntoItsTaximeterLogAndWritesTheGpxTrack() throws Exception {
        DriverAccount acc = localAccount("isSaveGPXFiles");
        MainActivity main = startLocalOrderAndTaximeter(acc);
        drive(4);
        // The driver stands: idle from the order menu, billed at the stop price.
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_waste);
        host.run(2500);
        assertEquals(GpxCalcType.IDLE, acc.getCurrentCalcType());

        main.findViewById(R.id.current_order_MainButtonLocalOrderClose).performClick();
        host.pump();
        TaximeterLogActivity log = (TaximeterLogActivity) host.top();
        ListView rows = log.findViewById(R.id.GPX_ListViewA);
        String shown = texts(rows);
        assertEquals(shown, 4, rows.getAdapter().getCount());
        assertTrue(shown, shown.matches("Start\\|\\|.*\\|City, km\\|0\\.1 km\\. 6RUB\\|.*\\|Idle\\|[0-9.]+ min\\. [0-9.]+RUB\\|.*\\|Stop\\|\\|.*"));
        GpxCalc km = segment(acc, GpxCalcType.KM_CITY), idle = segment(acc, GpxCalcType.IDLE);
        assertEquals(0.06, km.countElement, 0.001);
        assertTrue(idle.countElement > 0 && idle.dateEnd > 0);
        // Landing 40 + 0.06 km at 100 + the idle minutes at 60.
        assertEquals(money(40 + km.totalSum + idle.totalSum), ((TextView) main.findViewById(R.id.current_order_price_str)).getText().toString());

        // The track of the trip: one point a fix.
        File[] files = new File(Environment.getExternalStorageDirectory(), "o-taxi/gpx").listFiles();
        assertNotNull("the track folder exists", files);
        assertEquals(1, files.length);
        String gpx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"55.75054000\" lon=\"37.60000000\">"));
    }

    // ---- the floating taximeter (OverlayShowingService)

    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private ShadowWindowManagerImpl windows;

    /** Home: the app goes to the background. Returns the floating taximeter's price. */
    private TextView home(MainActivity main) {
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        host.pump();
        OverlayShowingService overlay = host.service(OverlayShowingService.class);
        assertNotNull("the overlay service runs", overlay);
        windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        View floating = windows.getViews().stream().filter(v -> v.findViewById(R.id.overlay_taximeter_price) != null).findFirst().orElse(null);
        assertNotNull("the floating taximeter is shown", floating);
        return floating.findViewById(R.id.overlay_taximeter_price);
    }

    /** Back to the app: the floating taximeter goes away. */
    private void back(MainActivity main, TextView price) {
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        host.pump();
        assertNull(host.service(OverlayShowingService.class));
        assertFalse(windows.getViews().contains(price.getRootView()));
    }

    @Test
    public void inTheBackgroundTheFloatingTaximeterFollowsThePrice() throws Exception {
        DriverAccount acc = localAccount("isShowOverlayTaximeter");
        MainActivity main = startLocalOrderAndTaximeter(acc);

        // Driving with the app in the background: each fix's new price (city km at 100) shows.
        TextView price = home(main);
        assertEquals("40", price.getText().toString());
        drive(3);
        assertTrue(acc.Price > 40);
        assertEquals(acc.getPriceAsString(), price.getText().toString());
        back(main, price);

        // Standing (idle, billed by the minute at 60): the one-second tick's new price shows.
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_waste);
        float before = acc.Price;
        TextView standing = home(main);
        assertTrue(host.runUntil(() -> acc.Price > before + 1, 10000));
        assertTrue(host.runUntil(() -> standing.getText().toString().equals(acc.getPriceAsString()), 3000));
        back(main, standing);
    }

    @Test
    public void withoutTheOverlayPermissionItsSettingsScreenOpensOnce() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        localAccount("isShowOverlayTaximeter");
        MainActivity main = host.find(MainActivity.class);
        // The driver comes back from the settings screen without granting it: the main screen stays.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        host.pump();
        assertEquals(1, host.external.stream().filter(i -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())).count());
    }

    // ---- the taximeter's start state needs a known position

    @Test
    public void theTaximeterStartStateIsRefusedWithoutAGpsFix() throws Exception {
        DriverAccount acc = serverAccount();
        host.server.push(ORDER + " ZakazState=\"3\" TSZPB=\"8\" TSRAD=\"200\"");
        assertTrue(host.runUntil(() -> acc.ZakazState == 3 && acc.ClientRadiusTaximeterStart == 200, 10000));
        MainActivity main = host.find(MainActivity.class);

        main.findViewById(R.id.current_order_MainButtonZakazPlace).performClick();
        host.pump();
        ListView states = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
        states.performItemClick(null, 0, 0); // "With passenger" (8)
        host.pump();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the change is refused", refused);
        assertEquals("The order state cannot be changed - your location is unknown", shadowOf(refused).getMessage().toString());
        host.run(500);
        assertTrue(host.server.received().stream().noneMatch(l -> l.startsWith("SETS")));
        assertFalse(acc.isTaximeterProcess);

        // With a fix at the pickup point the same choice goes through.
        fix(LAT, LON, 0);
        refused.dismiss();
        states.performItemClick(null, 0, 0);
        host.pump();
        sent("^SETS .*KEY=\"7101\" ZakazPlace=\"8\"");
    }
}
