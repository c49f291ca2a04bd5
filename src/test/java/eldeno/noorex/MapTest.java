package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.fragments.FragmentMapOSM;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.models.MapType;
import eldeno.noorex.overlays.OsmPolygonOverlay;
import eldeno.noorex.services.AccountsManager;

/**
 * The Map tab (OpenStreetMap) with the own position, free orders, zones, other drivers, the
 * order's client point and routes, and a colleague's alert point; with the Yandex map type the
 * same items go to the navigator (here: to the market, as it is not installed).
 */
@RunWith(AppTestRunner.class)
public class MapTest {
    private static final String ORDER = "INFZ UniKey=\"7101\" ZakazState=\"3\" StreetFrom=\"Lenina\" HouseFrom=\"10\""
            + " StreetTo=\"Airport\" Price=\"450\" LatF=\"55.755\" LonF=\"37.615\"";
    private static final String DESTINATION = " LatT=\"55.770\" LonT=\"37.630\"";
    private static final String ME = "55.7520,37.6120";

    private final AppHost host = new AppHost();
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
        LocalSettings.mapType = MapType.OPENSTREETMAP;
        LocalSettings.initTab = FragmentType.F_TYPE_UNKNOWN;
        LocalSettings.LocationCur = null;
        LocalSettings.LocationPrev = null;
        LocalSettings.LastLat = LocalSettings.LastLon = 0;
        LocalSettings.AlertLAT = LocalSettings.AlertLON = 0;
        LocalSettings.DisplayClientLat = LocalSettings.DisplayClientLon = 0;
        LocalSettings.RouteLatFrom = LocalSettings.RouteLonFrom = LocalSettings.RouteLatTo = LocalSettings.RouteLonTo = 0;
    }

    /**
     * Logs in with the given map type (the Properties codes: 1 OpenStreetMap, 2 Yandex) and the
     * account's "show zones" box ticked, then the GPS reports the car at 55.752, 37.612.
     */
    private DriverAccount start(int mapType) throws Exception {
        host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", host.server.getTcpPort());
        host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("AccLLShowZones0", true).putInt("MapType", mapType).commit();
        host.launch();
        main = host.find(MainActivity.class);
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.FreeOrderObject.orderList.size() == 2 && account.ZoneRectListObject.value.size() == 8, 15000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.752);
        fix.setLongitude(37.612);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(host.runUntil(() -> LocalSettings.LastLat != 0, 5000));
        return account;
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.sliding_tabs);
    }

    private MapView map() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMapOSM) return f.getView().findViewById(R.id.fragment_map_map_view);
        }
        return null;
    }

    private static String at(GeoPoint p) {
        return String.format(Locale.US, "%.4f,%.4f", p.getLatitude(), p.getLongitude());
    }

    /** Where the markers with this title stand on the map. */
    private List<String> markers(String title) {
        List<String> found = new ArrayList<>();
        for (Overlay o : map().getOverlays()) {
            if (!(o instanceof ItemizedOverlay)) continue;
            ItemizedOverlay<?> items = (ItemizedOverlay<?>) o;
            for (int i = 0; i < items.size(); i++) {
                OverlayItem item = items.getItem(i);
                if (title.equals(item.getTitle())) found.add(at((GeoPoint) item.getPoint()));
            }
        }
        return found;
    }

    private OverlayItem marker(String title) {
        for (Overlay o : map().getOverlays()) {
            if (!(o instanceof ItemizedOverlay)) continue;
            ItemizedOverlay<?> items = (ItemizedOverlay<?>) o;
            for (int i = 0; i < items.size(); i++) {
                if (title.equals(items.getItem(i).getTitle())) return items.getItem(i);
            }
        }
        return null;
    }

    /** The points of each route drawn in this colour. */
    private List<List<String>> routes(int color) {
        List<List<String>> found = new ArrayList<>();
        for (Overlay o : map().getOverlays()) {
            if (!(o instanceof Polyline) || ((Polyline) o).getOutlinePaint().getColor() != color) continue;
            List<String> points = new ArrayList<>();
            for (GeoPoint p : ((Polyline) o).getActualPoints()) points.add(at(p));
            found.add(points);
        }
        return found;
    }

    private PopupWindow alertFromColleague() {
        host.server.push("ALER CS=\"22\" LAT=\"55.761\" LON=\"37.601\"");
        assertTrue(host.runUntil(() -> shadowOf(host.app).getLatestPopupWindow() != null, 10000));
        return shadowOf(host.app).getLatestPopupWindow();
    }

    @Test
    public void mapShowsOwnPositionFreeOrdersZonesAndOtherDrivers() throws Exception {
        start(1);
        TabLayout tabs = tabs();
        TabLayout.Tab mapTab = tabs.getTabAt(tabs.getTabCount() - 1);
        assertEquals("Map", mapTab.getText().toString());
        assertEquals(Arrays.asList(ME), markers("Me"));
        assertEquals(Arrays.asList("55.7550,37.6150"), markers("Lenina 10"));
        assertEquals(Arrays.asList("55.7700,37.6200"), markers("Station square 1"));
        // The two parking zones of ZONR are outlined.
        Canvas canvas = new Canvas();
        for (Overlay o : map().getOverlays()) {
            if (o instanceof OsmPolygonOverlay) o.draw(canvas, map(), false);
        }
        assertEquals(2, shadowOf(canvas).getPathPaintHistoryCount());

        // Shown, the map asks for the drivers inside its box, in a well-formed line.
        mapTab.select();
        String line = host.server.awaitLine("SDOM", 5000);
        Matcher box = Pattern.compile("SDOM LAT_TOP=\"([\\d.]+)\" LON_TOP=\"([\\d.]+)\" LAT_BOT=\"([\\d.]+)\" LON_BOT=\"([\\d.]+)\"").matcher(line);
        assertTrue(line, box.matches());
        assertTrue(line, Double.parseDouble(box.group(1)) > 55.752 && Double.parseDouble(box.group(3)) < 55.752);
        assertTrue(line, Double.parseDouble(box.group(2)) < 37.612 && Double.parseDouble(box.group(4)) > 37.612);
        assertTrue(host.runUntil(() -> markers("23").size() == 1, 5000));
        assertEquals(Arrays.asList("55.7510,37.6110"), markers("22"));
        assertEquals(R.drawable.taxi_green, shadowOf(marker("22").getMarker(0)).getCreatedFromResId());
        assertEquals(R.drawable.taxi_red, shadowOf(marker("23").getMarker(0)).getCreatedFromResId());
    }

    @Test
    public void currentOrderShowsClientAndServerRouteAndMenuRoutesAreDrawn() throws Exception {
        start(1);
        host.server.push(ORDER + DESTINATION + " SPCR=\"1\"");
        assertNotNull(host.server.awaitLine("SPCR", 10000));
        assertTrue(host.runUntil(() -> markers("Destination").size() == 1, 5000));
        assertEquals(Arrays.asList("55.7550,37.6150"), markers("Client"));
        assertEquals(Arrays.asList(Arrays.asList(ME, "55.7600,37.6200", "55.7700,37.6300")), routes(Color.BLUE));
        assertEquals(Arrays.asList("55.7700,37.6300"), markers("Destination"));

        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_map_show_route_to);
        assertTrue(host.runUntil(() -> !routes(Color.GREEN).isEmpty(), 10000));
        assertEquals(Arrays.asList(Arrays.asList(ME, "55.7700,37.6300")), routes(Color.GREEN));
        assertEquals(tabs().getTabCount() - 1, tabs().getSelectedTabPosition());

        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_map_show_route_from);
        List<List<String>> toClient = Arrays.asList(Arrays.asList(ME, "55.7550,37.6150"));
        assertTrue(host.runUntil(() -> routes(Color.GREEN).equals(toClient), 10000));
    }

    @Test
    public void colleaguesAlertPointIsShownOnTheMap() throws Exception {
        start(1);
        alertFromColleague().getContentView().findViewById(R.id.POPUP_BUTTON_ALERT_MAP).performClick();
        assertTrue(host.runUntil(() -> markers("Attack alarm").size() == 1, 5000));
        assertEquals(Arrays.asList("55.7610,37.6010"), markers("Attack alarm"));
        assertEquals(tabs().getTabCount() - 1, tabs().getSelectedTabPosition());
        assertTrue(host.runUntil(() -> at((GeoPoint) map().getMapCenter()).equals("55.7610,37.6010"), 5000));
    }

    @Test
    public void routeToDestinationIsOfferedOnlyWhenTheOrderHasItsCoordinates() throws Exception {
        start(1);
        host.server.push(ORDER);
        assertTrue(host.runUntil(() -> markers("Client").size() == 1, 10000));
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_main_activity_order_map_show_route_from).isEnabled());
        assertTrue(menu.findItem(R.id.menu_main_activity_order_map_show_route_to).isVisible());
        assertFalse(menu.findItem(R.id.menu_main_activity_order_map_show_route_to).isEnabled());
    }

    @Test
    public void yandexMapTypeSendsRoutesToTheNavigatorOrItsMarketPage() throws Exception {
        start(2);
        for (int i = 0; i < tabs().getTabCount(); i++) {
            assertFalse("no Map tab", "Map".equals(tabs().getTabAt(i).getText().toString()));
        }
        host.server.push(ORDER + DESTINATION);
        assertTrue(host.runUntil(() -> LocalSettings.CurrentAccountZakaz != -1, 10000));
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_order_map_show_route_to);
        host.pump();
        alertFromColleague().getContentView().findViewById(R.id.POPUP_BUTTON_ALERT_MAP).performClick();
        host.pump();
        assertEquals(2, host.external.size());
        for (Intent market : host.external) {
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=ru.yandex.yandexnavi", market.getDataString());
        }
    }
}
