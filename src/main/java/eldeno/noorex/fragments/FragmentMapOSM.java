/*
 * Shows an osmdroid map with overlays for the device's own position, the current order's client
 * point, an alert point, free orders, other online drivers, a zone rectangle, a routed road path
 * and a precalculated route. onCreateView wires three touch buttons. onResume rebuilds the tile
 * source and all overlays in MapStart, refreshes them, then registers a local broadcast receiver
 * that feeds in driver lists and, on clock ticks, periodically asks accounts for the drivers
 * inside the visible bounds. onPause saves the zoom and unregisters the receiver. Outside callers
 * use ReloadData or RefreshElementData with a FIELD_TYPE key, and both do nothing while
 * thisFragment is null. Routing runs in GetPathAsyncTask, which writes the shared road field under
 * lock for UpdateRoadPath to draw.
 */
package eldeno.noorex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import eldeno.noorex.AndroidApplication;
import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.DriverOnlineList;
import eldeno.noorex.models.DriverOnline;
import eldeno.noorex.models.RouteGeometry;
import eldeno.noorex.overlays.AlertOverlay;
import eldeno.noorex.overlays.DriversItemizedOverlay;
import eldeno.noorex.overlays.FreeOrdersOverlay;
import eldeno.noorex.overlays.MyItemizedOverlay;
import eldeno.noorex.overlays.OsmPolygonOverlay;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class FragmentMapOSM extends FragmentPage {

    /**
     * Selector keys compared with equals in RefreshElementData; each one picks which part of the
     * map gets refreshed.
     */
    public static final String FIELD_TYPE_UPDATE_ALERT_POINT = "UPDATE_ALERT_POINT";
    public static final String FIELD_TYPE_UPDATE_NEW_LOCATION = "UPDATE_NEW_LOCATION";
    public static final String FIELD_TYPE_UPDATE_FREE_ORDERS = "UPDATE_FREE_ORDERS";
    public static final String FIELD_TYPE_UPDATE_ORDER_PRICE = "UPDATE_FREE_ORDER_PRICE";
    public static final String FIELD_TYPE_UPDATE_CLIENT_POINT = "UPDATE_CLIENT_POINT";
    public static final String FIELD_TYPE_CREATE_ROAD_PATH = "CREATE_ROAD_PATH";
    public static final String FIELD_TYPE_ZONE_RECT = "ZONE_RECT";
    public static final String FIELD_TYPE_UPDATE_ROUTE_PRE_CALC = "UPDATE_ROUTE_PRE_CALC";
    public static final String FIELD_TYPE_AUTH = "AUTH";
    public static final String FIELD_TYPE_ROAD_PATH = "ROAD_PATH";

    private MapView mapView;

    private IMapController mapController;

    /**
     * myItemizedOverlay holds the client marker, driverItemizedOverlay the own-position marker and
     * defaultMarkerOverlay the end point of the precalculated route; MapStart recreates the first
     * two on every resume.
     */
    MyItemizedOverlay  myItemizedOverlay = null;
    MyItemizedOverlay  driverItemizedOverlay = null;
    MyItemizedOverlay defaultMarkerOverlay = null;
    DriversItemizedOverlay driversItemizedOverlay = null;
    AlertOverlay       alertOverlay = null;
    FreeOrdersOverlay  freeOrdersOvelay = null;

    /**
     * roadManager is created lazily on the first CreateRoadPath; roadOverlay is the green line
     * built from road, routePreCalcOverlay the blue precalculated line.
     */
    RoadManager roadManager = null;
    Polyline roadOverlay = null;
    Polyline routePreCalcOverlay = null;
    /**
     * Written by the background routing task and by the UI thread; the methods that read or write
     * it do so inside synchronized (lock).
     */
    Road road = null;
    OsmPolygonOverlay zoneRectOverlay = null;

    /**
     * When MapDriverAllow is false, animateToMe returns at once, so the camera stops following the
     * own position; MapDriverAutoRotate decides whether animateToMe also turns the map to the
     * travel bearing.
     */
    private boolean MapDriverAllow = true;
    private boolean MapDriverAutoRotate = true;
    private LinearLayout MainLayoutMapPrice = null;
    private TextView ZPriceMapStr = null;
    private ImageView MainButtonMapClient = null;
    private ImageView MainButtonMapAllow = null;
    private ImageView fragment_map_button_auto_rotate = null;
    private TextView MainMapMToClient = null;

    // мьютекс для дороги
    private final Object lock = new Object();

    /**
     * Created in onResume only while null and set back to null in onPause, so each resume
     * registers exactly one receiver.
     */
    private BroadcastReceiver brReceiver = null;

    private boolean isVisibleToUser = false; //было ли видно пользователю
    /**
     * Counts clock ticks between driver-list requests: checks see 0 through 11 before the first
     * request, so it goes out on the 12th tick, after which the counter restarts at 1 and a
     * request follows every 11th tick.
     */
    private Integer requestDriversCounter = 0; //счетчик по времени для запроса списка водителей
    private Integer requestDriversSecondCicle = 10; //период запроса списка водителей

    /**
     * Inflates the map layout, keeps it as rootView and binds the views; each button listener acts
     * only on ACTION_DOWN and returns true, so one press triggers one action and the rest of the
     * gesture is consumed. The client button is hidden in local-only taximeter mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frame_map_osm, container, false);

        rootView = view;

        mapView = (MapView) view.findViewById(R.id.fragment_map_map_view);

        MainMapMToClient = (TextView) view.findViewById(R.id.fragment_map_distance);
        if (MainMapMToClient != null) {
            MainMapMToClient.setText("");
        }

        MainLayoutMapPrice = (LinearLayout) view.findViewById(R.id.MainLayoutMapPrice);

        ZPriceMapStr = (TextView) view.findViewById(R.id.fragment_map_price_value);

        MainButtonMapClient = (ImageView) view.findViewById(R.id.fragment_map_button_map_client);

        if (FlavorUtils.isLocalOnlyTaximeter()) {
            MainButtonMapClient.setVisibility(View.GONE);
        } else {
            MainButtonMapClient.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        animateToClient();
                    }
                    return true;
                }
            });
        }

        MainButtonMapAllow = (ImageView) view.findViewById(R.id.fragment_map_button_map_allow);
        MainButtonMapAllow.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Turning following back on recentres at once; animateToMe checks this flag,
                    // so the toggle must happen before the call.
                    MapDriverAllow = !MapDriverAllow;
                    if (MapDriverAllow) {
                        MainButtonMapAllow.setImageResource(R.drawable.button_taxi_yellow);
                        animateToMe();
                    } else {
                        MainButtonMapAllow.setImageResource(R.drawable.button_taxi_gray);
                    }
                }
                return true;
            }
        });

        fragment_map_button_auto_rotate = (ImageView) view.findViewById(R.id.fragment_map_button_auto_rotate);
        fragment_map_button_auto_rotate.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MapDriverAutoRotate = !MapDriverAutoRotate;
                    if (MapDriverAutoRotate) {
                        fragment_map_button_auto_rotate.setImageResource(R.drawable.button_rotate);
                        animateToMe();
                    } else {
                        // Without this reset the map would stay turned to the last bearing applied
                        // by animateToMe.
                        mapView.setMapOrientation(0.0f);
                        fragment_map_button_auto_rotate.setImageResource(R.drawable.button_rotate_gray);
                    }
                }
                return true;
            }
        });

        return view;
    }

    /**
     * Sets thisFragment before anything else, because ReloadData returns early while it is null;
     * MapStart must run next since it creates mapController and the overlays that the following
     * calls fill.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.log("onResume FragmentMapOSM");
        thisFragment = this;

        MapStart();

        updateMapWithNewLocation();

        ReloadData();

        if (ZPriceMapStr != null) {
            ZPriceMapStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontPrice);
        }

        if (brReceiver == null) {
            brReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The SDOM extra carries a JSON driver list, which replaces the content of the
                    // other-drivers overlay.
                    if (intent.hasExtra("SDOM")) {
                        String sdom = intent.getStringExtra("SDOM");
                        updateDrivers(DriverOnlineList.getDriverListFromJson(sdom));
                    }

                    // Ticks are ignored while the page is hidden, so the counter only advances
                    // while the user can see the map.
                    if (intent.hasExtra("UpdateCurrentTime")) {
                        if (!isVisibleToUser) {
                            return;
                        }
                        if (requestDriversCounter > requestDriversSecondCicle) {
                            requestDriversCounter = 0;

                            sendRequestDriversList();
                        }

                        requestDriversCounter++;
                    }
                }
            };
            LocalBroadcastManager.getInstance(AndroidApplication.getInstance()).registerReceiver(
                    brReceiver,
                    new IntentFilter(MessageServiceAction.ACTIVITY.name())
            );
        }

    }

    /**
     * периодически отправляем запрос на список водителей, которые на текущем экрана
     */
    private void sendRequestDriversList() {

        // Turns pixels (1,1) and (width-1,height-1) into the visible bounds and sends them in
        // degrees, e.g. a latitude E6 of 55750000 becomes 55.75. Before layout the width is 0, so
        // width-1 is -1, geoPointFromScreenCoords returns null and nothing is sent.
        if (mapView == null) {
            return;
        }

        int  mapViewWidth = mapView.getWidth();
        int  mapViewHeight = mapView.getHeight();

        GeoPoint geopointFromTopleft =  geoPointFromScreenCoords(1, 1, mapView);
        GeoPoint geopointFromDownRight =  geoPointFromScreenCoords(mapViewWidth - 1, mapViewHeight - 1, mapView);

        if ((geopointFromTopleft == null) || (geopointFromDownRight == null)) {
            return;
        }

        for (int i=0; i<AccountsManager.driverAccountList.size(); i++) {
            DriverAccount acc = AccountsManager.driverAccountList.get(i);

            // Only accounts that are enabled, not local and have their thread started receive the
            // request.
            if (!(acc.isEnabled && !acc.isLocal && acc.isThreadStart)) {
                continue;
            }

            acc.sendRequestDriversList(
                    geopointFromTopleft.getLatitudeE6()/1E6,
                    geopointFromTopleft.getLongitudeE6()/1E6,
                    geopointFromDownRight.getLatitudeE6()/1E6,
                    geopointFromDownRight.getLongitudeE6()/1E6);
        }
    }

    /**
     * Returns null for pixels outside 0..width by 0..height, both ends included; otherwise asks
     * the map projection for the geographic point under that pixel.
     */
    private GeoPoint geoPointFromScreenCoords(int screenX, int screenY, MapView map) {
        if (screenX < 0 || screenY < 0 || screenX > map.getWidth() || screenY > map.getHeight()) {
            return null;
        }
        return (GeoPoint) map.getProjection().fromPixels(screenX, screenY);

    }
    /**
     * Hands the new driver list to the drivers overlay and invalidates the view so it redraws.
     */
    private void updateDrivers(List<DriverOnline> driverList) {

        driversItemizedOverlay.updateItems(driverList);

        mapView.invalidate();
    }

    /**
     * Stores the zoom so the next MapStart restores it, clears thisFragment so refresh calls
     * become no-ops, and drops the receiver so the next onResume registers a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log("onPause FragmentMapOSM");

        LocalSettings.mapZoom = mapView.getZoomLevel();

        thisFragment = null;

        if (brReceiver != null) {
            LocalMessageService.unregisterReceiver(brReceiver);
        }
        brReceiver = null;
    }

    /**
     * Refreshes every layer in turn: zone, road, alert, free orders, then the precalculated route
     * of the current order account. If the account lookup throws IndexOutOfBoundsException, the
     * method returns and leaves the precalculated route as it was; a null account removes it.
     */
    public void ReloadData() {

        if (thisFragment == null) {
            return;
        }

        UpdateZoneRect();

        UpdateRoadPath();

        // Показать как красные иконки
        UpdateAlertPoints();

        if (freeOrdersOvelay != null) {
            freeOrdersOvelay.updateItems();
        }

        DriverAccount acc;

        try {
            acc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        if (acc != null) {
            updateRoutePreCalc(acc.routeGeometryPreCalc);
        } else {
            RemoveRoutePreCalc();
        }
    }

    /**
     * Dispatches one refresh by key. The first five keys need no account; the rest look up the
     * current order account, and an IndexOutOfBoundsException there ends the call. The
     * client-point key passes a null account on, which clears the client point, while road
     * creation and precalculated route need a non-null account.
     */
    public void RefreshElementData(String fieldType) {

        if (thisFragment == null) {
            return;
        }

        if (fieldType.equals(FragmentMapOSM.FIELD_TYPE_ROAD_PATH)) {
            UpdateRoadPath();
            return;
        }

        if (fieldType.equals(FIELD_TYPE_ZONE_RECT)) {
            UpdateZoneRect();
            return;
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_ALERT_POINT)) {
            LogUtils.log("OSM refreshElementData FIELD_TYPE_UPDATE_ALERT_POINT");
            UpdateAlertPoints();
            return;
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_FREE_ORDERS)) {
            LogUtils.log("OSM refreshElementData FIELD_TYPE_UPDATE_FREE_ORDERS");
            if (freeOrdersOvelay != null) {
                freeOrdersOvelay.updateItems();
                mapView.invalidate();
            }

            return;
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_NEW_LOCATION)) {
            updateMapWithNewLocation();
            return;
        }

        DriverAccount acc;

        try {
            acc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_ORDER_PRICE)) {
            // -1 means no current order: price, distance and client button are hidden and the
            // precalculated route is dropped. In the other branch the distance label is left to
            // UpdateClientPoint.
            if (LocalSettings.CurrentAccountZakaz == -1) {
                if (MainLayoutMapPrice != null) {
                    MainLayoutMapPrice.setVisibility(View.GONE);
                }

                if (MainMapMToClient != null) {
                    MainMapMToClient.setVisibility(View.GONE);
                }

                if (MainButtonMapClient != null) {
                    MainButtonMapClient.setVisibility(View.GONE);
                }

                RemoveRoutePreCalc();
            } else {
                if (MainLayoutMapPrice != null) {
                    MainLayoutMapPrice.setVisibility(View.VISIBLE);
                }

                if (MainButtonMapClient != null) {
                    MainButtonMapClient.setVisibility(View.VISIBLE);
                }
            }

            if (acc != null) {
                ZPriceMapStr.setText(acc.getPriceAsString());
            }

            return;
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_CLIENT_POINT)) {
            UpdateClientPoint(acc);
            return;
        }

        if (acc == null) {
            return;
        }

        if (fieldType.equals(FIELD_TYPE_CREATE_ROAD_PATH)) {
            // The route endpoints come from the Route fields in LocalSettings, not from the
            // account.
            CreateRoadPath(
                    LocalSettings.RouteLatFrom,
                    LocalSettings.RouteLonFrom,
                    LocalSettings.RouteLatTo,
                    LocalSettings.RouteLonTo
            );
        }

        if (fieldType.equals(FIELD_TYPE_UPDATE_ROUTE_PRE_CALC)) {
            updateRoutePreCalc(acc.routeGeometryPreCalc);
        }
    }

    /**
     * A latitude of 0 counts as no alert. Otherwise the alert overlay gets the point labelled with
     * the Attack string and the camera moves there.
     */
    private void UpdateAlertPoints() {

        if (alertOverlay == null) {
            return;
        }

        if (LocalSettings.AlertLAT == 0) {
            return;
        }

        alertOverlay.updateItem(
                LocalSettings.AlertLAT,
                LocalSettings.AlertLON,
                getResources().getText(R.string.Attack).toString()
        );

        if (mapController != null) {
            GeoPoint gp = new GeoPoint(LocalSettings.AlertLAT, LocalSettings.AlertLON);
            mapController.animateTo(gp);
        }
    }


    /**
     * Chooses the tile source whose name equals MapProviderName; if several match, the last one
     * wins, and an empty or unknown name falls back to MAPNIK. It then sets zoom and centre,
     * rebuilds every overlay from scratch and restores the client point of the current order.
     */
    private void MapStart() {
        // tile provider

        List<ITileSource> tileSources = null;
        int posMapName;

        if (LocalSettings.MapProviderName.length() > 0) {
            tileSources = TileSourceFactory.getTileSources();
            posMapName = -1;
            for(int i=0; i<tileSources.size(); i++) {
                    if (LocalSettings.MapProviderName.equals(tileSources.get(i).name())) {
                        LogUtils.log(LocalSettings.MapProviderName + "");
                        posMapName = i;
                    }
            }
        } else {
            posMapName = -1;
        }

        if (posMapName == -1) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
        } else {
            mapView.setTileSource(tileSources.get(posMapName));
        }

        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setClickable(false);

        mapController = mapView.getController();
        mapController.setZoom(LocalSettings.mapZoom);

        // Falls back to the last stored coordinates when there is no current fix; a zero latitude
        // or longitude counts as unknown and the map is not centred.
        double lat = 0;
        double lon = 0;
        if (LocalSettings.LocationCur != null) {
            lat = LocalSettings.LocationCur.getLatitude();
            lon = LocalSettings.LocationCur.getLongitude();
        } else {
            lat = LocalSettings.LastLat;
            lon = LocalSettings.LastLon;
        }

        GeoPoint gp= null;
        // при нехватке памяти на центрировании слои не создаются
        try {
            if ((lat != 0) && (lon != 0)) {
                gp = new GeoPoint(lat, lon);
                mapController.setCenter(gp);
                LogUtils.log("Map setCenter lat=" + TypeUtils.floatToStr(lat) + " lon=" + TypeUtils.floatToStr(lon));
            }

            // Clearing the list also removes the road, precalculated and zone overlays;
            // zoneRectOverlay is nulled so UpdateZoneRect adds a new one, while roadOverlay and
            // routePreCalcOverlay keep pointing at removed objects until they are replaced.
            mapView.getOverlays().clear();

            zoneRectOverlay = null;

            myItemizedOverlay = null;
            driverItemizedOverlay = null;
            freeOrdersOvelay = null;
            alertOverlay = null;
            defaultMarkerOverlay = null;

            driversItemizedOverlay = null;

            // Each marker overlay is built the same way: load the drawable, set its bounds from
            // its intrinsic size, create the overlay and append it, so the add order fixes each
            // overlay's place in the list.
            Drawable marker_t = getResources().getDrawable(R.drawable.client_red);
            int width_t = marker_t.getIntrinsicWidth();
            int height_t = marker_t.getIntrinsicHeight();
            marker_t.setBounds(0, height_t, width_t, 0);
            myItemizedOverlay = new MyItemizedOverlay(marker_t);
            mapView.getOverlays().add(myItemizedOverlay);

            Drawable marker = getResources().getDrawable(R.drawable.taxi_green);
            int width = marker.getIntrinsicWidth();
            int height = marker.getIntrinsicHeight();
            marker.setBounds(0, height, width, 0);
            driverItemizedOverlay = new MyItemizedOverlay(marker);
            mapView.getOverlays().add(driverItemizedOverlay);

            Drawable marker_red = getResources().getDrawable(R.drawable.taxi_red);
            int width_red = marker_red.getIntrinsicWidth();
            int height_red = marker_red.getIntrinsicHeight();
            marker_red.setBounds(0, height_red, width_red, 0);
            alertOverlay = new AlertOverlay(marker_red);
            mapView.getOverlays().add(alertOverlay);

            Drawable marker_free_order = getResources().getDrawable(R.drawable.client);
            int width_free_order = marker_free_order.getIntrinsicWidth();
            int height_free_order = marker_free_order.getIntrinsicHeight();
            marker_free_order.setBounds(0, height_free_order, width_free_order, 0);
            freeOrdersOvelay = new FreeOrdersOverlay(marker_free_order);
            mapView.getOverlays().add(freeOrdersOvelay);

            // Reuses the same taxi_green drawable instance as the own-position marker.
            driversItemizedOverlay = new DriversItemizedOverlay(marker);
            mapView.getOverlays().add(driversItemizedOverlay);

            UpdateZoneRect();
        } catch (OutOfMemoryError ex) {
            LocalSettings.showMessage(getResources().getText(R.string.AlertErrorLowMemory).toString(), getActivity());
        }

        DriverAccount acc;

        try {
            acc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        } catch (IndexOutOfBoundsException e) {
            acc = null;
        }

        if (acc != null) {
            UpdateClientPoint(acc);
        }
    }

    /**
     * Turns the map to the bearing between the previous and current fix when rotation is on, then
     * animates to the current position, or to the last stored one without a fix; e.g. a bearing of
     * -90 is normalised to 270 first.
     */
    private void animateToMe() {
        if (!MapDriverAllow) {
            return;
        }

        double lat = 0;
        double lon = 0;
        if (LocalSettings.LocationCur != null) {
            lat = LocalSettings.LocationCur.getLatitude();
            lon = LocalSettings.LocationCur.getLongitude();
        } else {
            lat = LocalSettings.LastLat;
            lon = LocalSettings.LastLon;
        }

        if ((lat == 0) || (lon == 0)) {
            return;
        }

        GeoPoint gp = new GeoPoint(lat, lon);

        if (mapController == null) {
            return;
        }

        if ((MapDriverAutoRotate) && (LocalSettings.LocationPrev != null) && (LocalSettings.LocationCur != null)) {
            float bearing = LocalSettings.LocationPrev.bearingTo(LocalSettings.LocationCur);
            bearing = normalizeDegree(bearing);
            LogUtils.log("rotate map bearing=" + TypeUtils.floatToStr(bearing));
            mapView.setMapOrientation(bearing);
        }

        mapController.animateTo(gp);
    }

    /**
     * Moves the camera to the pickup point of the current order; does nothing with no order, no
     * account or a zero coordinate.
     */
    private void animateToClient() {
        if (LocalSettings.CurrentAccountZakaz == -1) {
            return;
        }
        DriverAccount acc =  AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        if (acc == null) {
            return;
        }

        if ((acc.addressFrom.latitude == 0) || (acc.addressFrom.lontitude == 0)) {
            return;
        }

        GeoPoint gp = new GeoPoint(acc.addressFrom.latitude, acc.addressFrom.lontitude);

        if (mapController != null) {
            mapController.animateTo(gp);
        }
    }

    /**
     * Moves the own marker and follows it when a location is known, then shows the client button
     * only when the order has pickup coordinates. The distance text is set only in order state 13
     * with a known location, as whole metres plus the m string, e.g. 432.7 becomes "432";
     * otherwise the label is emptied.
     */
    private void updateMapWithNewLocation() {
        if (LocalSettings.LastLat != 0) {
            UpdateMyPoint(LocalSettings.LastLat, LocalSettings.LastLon);
            animateToMe();
            mapView.invalidate();
        }

        String sDistance = "";
        if (LocalSettings.CurrentAccountZakaz == -1) {
        } else {
            DriverAccount acc;
            try {
                acc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
            } catch (IndexOutOfBoundsException e) {
                acc = null;
            }

            if (MainMapMToClient != null) {
                if (acc != null) {
                    if ((acc.addressFrom.latitude != 0) && (acc.addressFrom.lontitude != 0)) {
                        MainButtonMapClient.setVisibility(View.VISIBLE);

                        if (acc.ZakazState == 13) {
                            if (LocalSettings.LastLat != 0) {
                                double curDistance = LocalSettings.gps2m(acc.addressFrom.latitude,
                                        acc.addressFrom.lontitude,
                                        LocalSettings.LastLat,
                                        LocalSettings.LastLon);
                                sDistance = Integer.toString((int) curDistance) + getResources().getText(R.string.m).toString();
                            }
                        }
                    } else {
                        MainButtonMapClient.setVisibility(View.GONE);
                    }
                } else {
                    MainButtonMapClient.setVisibility(View.GONE);
                }
            }
        }

        if (MainMapMToClient != null) {
            MainMapMToClient.setText(sDistance);
        }


    }

    /**
     * Shows the distance label only when the order state equals ZakazStateShowRouteFrom, the
     * pickup point is known and the state is not 100. The client marker is drawn under a similar
     * condition, and a new road from the current position is requested only when the pickup
     * differs from DisplayClientLat/Lon, so repeated calls for the same point do not route again.
     */
    private void UpdateClientPoint(DriverAccount acc) {

        if (acc == null) {
            ClearClientPoint();
            return;
        }
        double lat = acc.addressFrom.latitude;
        double lon = acc.addressFrom.lontitude;
        LogUtils.log("UpdateClientPoint lat=" + TypeUtils.floatToStr(lat) + " lon=" + TypeUtils.floatToStr(lon));

        if (MainMapMToClient != null) {
            if ((acc.ZakazState == acc.ZakazStateShowRouteFrom) && (acc.addressFrom.latitude != 0) && (acc.addressFrom.lontitude != 0) && (acc.ZakazState != 100)) {
                MainMapMToClient.setVisibility(View.VISIBLE);
            } else {
                MainMapMToClient.setVisibility(View.GONE);
            }
        }

        if (myItemizedOverlay == null) {
            return;
        }

        if ((lat != 0) && (lon != 0) && (acc.ZakazState != 100)  && (LocalSettings.CurrentAccountZakaz != -1)) {
            myItemizedOverlay.updateItem(
                    lat, lon,
                    getResources().getText(R.string.TitleClient).toString()
            );

            if (acc.ZakazState == acc.ZakazStateShowRouteFrom) {
                if ((LocalSettings.LastLat != 0) && (LocalSettings.LastLon != 0)) {
                    if ((LocalSettings.DisplayClientLat != lat) || (LocalSettings.DisplayClientLon != lon)) {

                        CreateRoadPath(
                                LocalSettings.LastLat,
                                LocalSettings.LastLon,
                                lat,
                                lon
                        );

                        // Recorded right after starting the request, so calls made while it runs
                        // do not start another one for the same point.
                        LocalSettings.DisplayClientLat = lat;
                        LocalSettings.DisplayClientLon = lon;
                    }
                }
            }
        } else {
            ClearClientPoint();
        }

        mapView.invalidate();
    }

    /**
     * Any zero coordinate cancels the request; otherwise the route is fetched off the UI thread by
     * GetPathAsyncTask.
     */
    private void CreateRoadPath(double lat_from, double lon_from, double lat_to, double lon_to) {

            if ((lat_from == 0) || (lon_from == 0) || (lat_to == 0) || (lon_to == 0)) {
                return;
            }

            if (roadManager == null) {
                roadManager = new OSRMRoadManager(getActivity());
            }

            GeoPoint startPoint = new GeoPoint(lat_from, lon_from);
            GeoPoint endPoint = new GeoPoint(lat_to, lon_to);

            GetPathAsyncTask getPathAsyncTask = new GetPathAsyncTask();
            getPathAsyncTask.execute(startPoint, endPoint);
    }

    /**
     * Under lock: with no road, any old green line is removed; a road without route points is
     * discarded; otherwise the previous line is replaced by a new one 8 pixels wide.
     */
    private void UpdateRoadPath() {

        synchronized ((lock)) {
            if (road == null) {
                if (roadOverlay != null) {
                    mapView.getOverlays().remove(roadOverlay);
                    roadOverlay = null;
                    mapView.invalidate();
                }
                return;
            }

            if (road.mRouteHigh == null) {
                road = null;
                return;
            }

            LogUtils.log("UpdateRoadPath");

            if (roadOverlay != null) {
                mapView.getOverlays().remove(roadOverlay);
                roadOverlay = null;
            }

            roadOverlay = RoadManager.buildRoadOverlay(road, Color.GREEN, 8.0f);
            mapView.getOverlays().add(roadOverlay);
        }
            mapView.invalidate();
        }

    /**
     * Adds the zone polygon overlay once, and only when a zone rectangle exists; this method never
     * removes it.
     */
    private void UpdateZoneRect() {

        if (AccountsManager.checkIsZoneRectExists()) {
            if ((zoneRectOverlay == null) && (mapView != null)) {
                zoneRectOverlay = new OsmPolygonOverlay();
                mapView.getOverlays().add(zoneRectOverlay);
            }

            if (mapView != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Zeroing DisplayClientLat/Lon makes the next UpdateClientPoint route again, and nulling road
     * under lock keeps UpdateRoadPath from redrawing the old path. When the client overlay is
     * missing, only the coordinates are reset.
     */
    private void ClearClientPoint() {
        LocalSettings.DisplayClientLat = 0;
        LocalSettings.DisplayClientLon = 0;
        if (myItemizedOverlay == null) {
            return;
        }

        myItemizedOverlay.clearItems();

        if (roadOverlay != null) {
            mapView.getOverlays().remove(roadOverlay);
            roadOverlay = null;
        }
        synchronized ((lock)) {
            road = null;
        }

        mapView.invalidate();
    }

    /**
     * Moves the own-position marker, labelled with the TitleMe string; does nothing before
     * MapStart has created the overlay.
     */
    private void UpdateMyPoint(double lat, double lon) {

        if (driverItemizedOverlay == null) {
            return;
        }

        driverItemizedOverlay.updateItem(
                lat, lon,
                getResources().getText(R.string.TitleMe).toString()
        );

        LogUtils.log("UpdateMyPoint lat=" + TypeUtils.floatToStr(lat) + " lon=" + TypeUtils.floatToStr(lon));
    }

    public void RefreshAdapters() {


        if (thisFragment == null) {
            return;
        }

    }

    /**
     * Removes the blue route and its destination marker and nulls both fields, so calling it twice
     * is harmless.
     */
    private void RemoveRoutePreCalc() {
        if (routePreCalcOverlay != null) {
            mapView.getOverlays().remove(routePreCalcOverlay);
            routePreCalcOverlay = null;
        }

        if (defaultMarkerOverlay != null) {
            mapView.getOverlays().remove(defaultMarkerOverlay);
            defaultMarkerOverlay = null;
        }
    }

    /**
     * Replaces any earlier precalculated route: decodes the encoded geometry, wraps the points in
     * a Road with the duration and the length times 1000 (2.5 becomes 2500), draws it in blue 10
     * pixels wide, and marks the last point as Destination when there are at least two points. A
     * null geometry or a decoding exception leaves the map without a precalculated route.
     */
    private void updateRoutePreCalc(RouteGeometry routeGeometry) {

        LogUtils.log("UpdateRoutePreCalc");

        RemoveRoutePreCalc();

        if (routeGeometry.geometry == null) {
            LogUtils.log("PolylineEncoder.decode error. geometry is null ");
            return;
        }

        Road roadOverlay = new Road();

        List<GeoPoint> geometry;

        int precision = routeGeometry.precision;
        try {
            geometry = decodePoly(routeGeometry.geometry);
        } catch (Exception ex) {
            LogUtils.log("PolylineEncoder.decode error. geometry: " + routeGeometry.geometry + " error: " + ex.getMessage());
            return;
        }

        // The cast holds because decodePoly builds an ArrayList.
        roadOverlay.mRouteHigh = (ArrayList<GeoPoint>) geometry;
        roadOverlay.mDuration = routeGeometry.duration;
        roadOverlay.mLength = routeGeometry.length * 1000;

        this.routePreCalcOverlay = RoadManager.buildRoadOverlay(roadOverlay, Color.BLUE, 10.0f);
        mapView.getOverlays().add(this.routePreCalcOverlay);

        if (roadOverlay.mRouteHigh.size() > 1) {

            GeoPoint coordinatesEnd = roadOverlay.mRouteHigh.get(roadOverlay.mRouteHigh.size() - 1);

            Drawable marker = ContextCompat.getDrawable(getActivity(), R.drawable.marker_default);
            int width = marker.getIntrinsicWidth();
            int height = marker.getIntrinsicHeight();
            marker.setBounds(0, height, width, 0);

            defaultMarkerOverlay = new MyItemizedOverlay(marker);

            defaultMarkerOverlay.updateItem(
                    coordinatesEnd.getLatitude(),
                    coordinatesEnd.getLongitude(),
                    getResources().getText(R.string.Destination).toString()
            );

            mapView.getOverlays().add(defaultMarkerOverlay);
        }

        mapView.invalidate();
    }

    /**
     * Becoming visible sends a driver-list request at once instead of waiting for the next tick,
     * and the stored flag lets the receiver skip ticks while hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            sendRequestDriversList();
        }
    }

    /**
     * Fetches a road between exactly two waypoints in the background. road is set to null first so
     * the old path is not redrawn during the fetch. RuntimeException and NoClassDefFoundError end
     * the task quietly. A road with a non-OK status is discarded, and a toast broadcast is sent
     * only while the fragment is resumed.
     */
    private class GetPathAsyncTask extends AsyncTask<GeoPoint, Void, GeoPoint> {


        @Override
        protected GeoPoint doInBackground(GeoPoint... geoPoints) {
            GeoPoint startPoint = geoPoints[0];
            GeoPoint endPoint = geoPoints[1];

            ArrayList<GeoPoint> waypoints = new ArrayList<>();
            waypoints.add(startPoint);
            waypoints.add(endPoint);

            synchronized (lock) {
                road = null;
            }
            Road newRoad;
            try {
                newRoad = roadManager.getRoad(waypoints);
            } catch (RuntimeException ex) {
                LogUtils.log("GetPath " + ex.getMessage());
                return null;
            } catch (NoClassDefFoundError ex) {
                LogUtils.log("GetPath " + ex.getMessage());
                return null;
            }

            synchronized (lock) {
                road = newRoad;

                if (road.mStatus != Road.STATUS_OK) {
                    road = null;
                    LogUtils.log("GetPath FAILED");
                    if (thisFragment == null) {
                        return null;
                    }
                    LocalMessageService.sendBroadCast(
                            new Intent(MessageServiceAction.SERVICE.name())
                                    .putExtra("SHOW_TOAST", getResources().getText(R.string.MsgErrorGetRoad).toString())
                    );
                } else {
                    LogUtils.log("GetPath " + Integer.toString(road.mRouteHigh.size()));
                }
            }

            // The UpdateRoadPath notice is broadcast only when the main activity exists.
            Intent intent = new Intent(MessageServiceAction.ACTIVITY.name())
                    .putExtra("UpdateRoadPath", 1);
            if (LocalSettings.isMainActivityExists()) {
                LocalMessageService.sendBroadCast(intent);
            }

            return null;
        }

        @Override
        protected void onPostExecute(GeoPoint geoPoint) {
            // Centrer la carte sur le chemin
            if (mapController != null && geoPoint != null) {
                mapController.animateTo(geoPoint);
            }
        }
    }

    /**
     * Decodes the standard encoded polyline format at a fixed scale of 1E5. Each character minus
     * 63 gives six bits: the low five are data, 0x20 means more follow, and the lowest bit of the
     * result marks a negative value. The values are deltas added to running totals, e.g. "A" gives
     * 2, which is +1, or 0.00001 degrees, and "@" gives 1, which is -1.
     */
    private ArrayList<GeoPoint> decodePoly(String encoded) {

        ArrayList<GeoPoint> poly = new ArrayList<GeoPoint>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {

                // If the string ends in the middle of a longitude, the loop stops and the partly
                // read value is used.
                try {
                    b = encoded.charAt(index++) - 63;
                } catch (Exception ex) {
                    break;
                }
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            GeoPoint p = new GeoPoint((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * Leaves 0 through 180 unchanged and adds 360 to other values, so -90 becomes 270 and -180
     * becomes 180.
     */
    private float normalizeDegree(float degree) {
        if (degree >= 0 && degree <= 180) {
            return degree;
        } else {
            return (180 + (180 + degree));
        }
    }
}
