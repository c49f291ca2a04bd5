/*
 * Driver-app map screen built on osmdroid. It shows the driver's position, the current order's
 * pickup point, an alert point, free orders, a zone polygon, a road route fetched in the
 * background and a blue pre-calculated route. onResume rebuilds every marker overlay through
 * MapStart, then fills them; outside code pushes later changes through RefreshElementData with the
 * FIELD_TYPE_ keys, which only act while thisFragment is set, from onResume until onPause.
 * GetPathAsyncTask stores a fetched Road under lock and sends a broadcast, and UpdateRoadPath
 * turns the stored road into a green overlay. Positions, the current order key and the display
 * flags are shared through static EldeNoSettings fields.
 */
package eldeno.noorex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class TFragmentMapOSM extends TFragmentPage {
    private MapView mapView;
    private IMapController mapController;
	/**
	 * Pickup-point marker of the current order; MapStart recreates it, and ClearClientPoint also
	 * drops the green road when it clears this marker.
	 */
	MyItemizedOverlay myItemizedOverlay = null;
    /**
     * Marker for the driver's own position, moved by UpdateMyPoint.
     */
    MyItemizedOverlay driverItemizedOverlay = null;
	/**
	 * Destination marker at the last point of the pre-calculated route; added and removed together
	 * with RoutePreCalcOverlay.
	 */
	MyItemizedOverlay DefaultMarkerOverlay = null;
	TOverlayAlert OverlayAlert = null;
	TFreeOrdersOverlay freeOrdersOvelay = null;
    /**
     * Created on the first CreateRoadPath call and reused by every later route request.
     */
    RoadManager roadManager = null;
    Polyline roadOverlay = null;
	Polyline RoutePreCalcOverlay = null;
    /**
     * Last fetched route, written by the background task and read on the UI thread; every access
     * in this class holds lock.
     */
    Road road = null;
	TOSMPolygonOverlay ZoneRectOverlay = null;
	/**
	 * When false, animateToMe returns at once, so the map stops following the driver.
	 */
	private boolean MapDriverAllow = true;
	/**
	 * When true, animateToMe turns the map to the driver's direction of travel.
	 */
	private boolean MapDriverAutoRotate = true;
	private LinearLayout MainLayoutMapPrice = null;
	
	private TextView ZPriceMapStr = null;
	private ImageView MainButtonMapClient = null;
	private ImageView MainButtonMapAllow = null;
	private ImageView fragment_map_button_auto_rotate = null;
	private TextView MainMapMToClient = null;
	
	/**
	 * Guards road between GetPathAsyncTask and the UI-thread methods that read or clear it.
	 */
	private final Object lock = new Object(); 
	
	/**
	 * Keys that RefreshElementData accepts to decide which part of the map to refresh.
	 */
	public static final String FIELD_TYPE_CREATE_ROAD_PATH = "CREATE_ROAD_PATH";
	public static final String FIELD_TYPE_AUTH = "AUTH";
	public static final String FIELD_TYPE_UPDATE_CLIENT_POINT = "UPDATE_CLIENT_POINT";
	public static final String FIELD_TYPE_UPDATE_ALERT_POINT = "UPDATE_ALERT_POINT";
	public static final String FIELD_TYPE_UPDATE_FREE_ORDERS = "UPDATE_FREE_ORDERS";
	public static final String FIELD_TYPE_ROAD_PATH = "ROAD_PATH";
	public static final String FIELD_TYPE_UPDATE_ROUTE_PRE_CALC = "UPDATE_ROUTE_PRE_CALC";
	public static final String FIELD_TYPE_UPDATE_ORDER_PRICE = "UPDATE_FREE_ORDER_PRICE";
	public static final String FIELD_TYPE_UPDATE_NEW_LOCATION = "UPDATE_NEW_LOCATION";
	public static final String FIELD_TYPE_ZONE_RECT = "ZONE_RECT";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	    	
    	rootView = inflater.inflate(R.layout.frame_map_osm, container, false);
    	
    	mapView = (MapView) rootView.findViewById(R.id.fragment_map_map_view);
		MainMapMToClient = (TextView) rootView.findViewById(R.id.fragment_map_distance);
		if (MainMapMToClient != null)
			MainMapMToClient.setText("");
		MainLayoutMapPrice = (LinearLayout) rootView.findViewById(R.id.MainLayoutMapPrice);
		
		ZPriceMapStr = (TextView) rootView.findViewById(R.id.fragment_map_price_value);
    	MainButtonMapClient = (ImageView) rootView.findViewById(R.id.fragment_map_button_map_client);
		// Reacts only to ACTION_DOWN and returns true, so the button consumes every touch event
		// and a single press pans once.
		MainButtonMapClient.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:  {
						animateToClient();
						break;
					}
				}
				return true;
			}
		});
		
		MainButtonMapAllow = (ImageView) rootView.findViewById(R.id.fragment_map_button_map_allow);
		MainButtonMapAllow.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Toggle following the driver position
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:  {
						// Each press flips following; switching it on re-centres the map on the
						// driver right away instead of waiting for the next location update.
						MapDriverAllow = !MapDriverAllow;
						if (MapDriverAllow) {
							MainButtonMapAllow.setImageResource(R.drawable.button_taxi_yellow);
							animateToMe();
						} else
							MainButtonMapAllow.setImageResource(R.drawable.button_taxi_gray);
						break;
					}
				}
				return true;
			}
		});
		
		fragment_map_button_auto_rotate = (ImageView) rootView.findViewById(R.id.fragment_map_button_auto_rotate);
		fragment_map_button_auto_rotate.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Do Auto Rotation Button
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:  {
						// Switching rotation on re-centres and rotates immediately; switching it
						// off resets the orientation to 0 so the map does not stay at the last
						// bearing.
						MapDriverAutoRotate = !MapDriverAutoRotate;
						if (MapDriverAutoRotate) {
							fragment_map_button_auto_rotate.setImageResource(R.drawable.button_rotate);
							animateToMe();
						} else {
							mapView.setMapOrientation(0);
							fragment_map_button_auto_rotate.setImageResource(R.drawable.button_rotate_gray);
						}
						break;
					}
				}
				return true;
			}
		});
		
    	return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();		
		EldeNoSettings.PrintDebug("====>onResume TFragmentMapOSM");
		// Setting thisFragment enables ReloadData and RefreshElementData; MapStart must run first
		// because the later calls fill the overlays it creates.
		thisFragment = this;
		
		MapStart();
		updateMapWithNewLocation();
		ReloadData();
		
		// The price text size is given in millimetres from a setting.
		if (ZPriceMapStr != null)
			ZPriceMapStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontPrice);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause TFragmentMapOSM");
		// The zoom is saved so that the next MapStart restores it.
		EldeNoSettings.MapZoom = mapView.getZoomLevel();
		// With thisFragment cleared, refresh calls arriving while the screen is paused do nothing.
		thisFragment = null;
	}
	
	public void ReloadData() {
		if (thisFragment == null)
			return;
		
		UpdateZoneRect();
		UpdateRoadPath();
		UpdateAlertPoints();
		if (freeOrdersOvelay != null)
			freeOrdersOvelay.updateItems();
		DriverAccount Acc;
		// A failed lookup ends the reload, leaving the pre-calculated route as it was; a null
		// account instead removes that route.
		try {
			Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		if (Acc != null)
			UpdateRoutePreCalc(Acc.RouteGeometryPreCalc);
		else
			RemoveRoutePreCalc();
	}
	
	 public void RefreshElementData(String ElementInnerName) {
		if (thisFragment == null)
			return;

		// Dispatches on the key with equals, so a null key throws NullPointerException; keys
		// handled in this first group need no current order.
		if (ElementInnerName.equals(FIELD_TYPE_ROAD_PATH)) {
			UpdateRoadPath();
		} else if (ElementInnerName.equals(FIELD_TYPE_ZONE_RECT)) {
			UpdateZoneRect();
		} else if (ElementInnerName.equals(FIELD_TYPE_UPDATE_ALERT_POINT)) {
			if (EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug("====>OSM RefreshElementData FIELD_TYPE_UPDATE_ALERT_POINT");
			UpdateAlertPoints();
		} else if (ElementInnerName.equals(FIELD_TYPE_UPDATE_FREE_ORDERS)) {
			if (EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug("====>OSM RefreshElementData FIELD_TYPE_UPDATE_FREE_ORDERS");
			if (freeOrdersOvelay != null) { 
				freeOrdersOvelay.updateItems();
				mapView.invalidate();
			}	
		} else if (ElementInnerName.equals(FIELD_TYPE_UPDATE_NEW_LOCATION)) {
			updateMapWithNewLocation();	
		} else {
			// Every remaining key needs the current order; a lookup that throws aborts the
			// refresh.
			DriverAccount Acc;
			try {
				Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
			} catch (IndexOutOfBoundsException e) {
				return;
			}

			if (ElementInnerName.equals(FIELD_TYPE_UPDATE_ORDER_PRICE)) {
				// A key of -1 means no current order: price, distance, client button and
				// pre-calculated route are all hidden or removed.
				if (EldeNoSettings.CurrentAccountZakaz == -1) {
					if (MainLayoutMapPrice != null)
						MainLayoutMapPrice.setVisibility(View.GONE);

					if (MainMapMToClient != null)
						MainMapMToClient.setVisibility(View.GONE);
					
					if (MainButtonMapClient != null)
						MainButtonMapClient.setVisibility(View.GONE);
					RemoveRoutePreCalc();
				} else {
					if (MainLayoutMapPrice != null)
						MainLayoutMapPrice.setVisibility(View.VISIBLE);
					if (MainButtonMapClient != null)
						MainButtonMapClient.setVisibility(View.VISIBLE);
				}
	
				if (Acc != null) {
					// Formats with at most two decimals and no trailing zeros, e.g. 150.456 shows
					// as "150.46" and 150.0 as "150".
					ZPriceMapStr.setText(new DecimalFormat("#.##").format(Acc.Price));
				}
			} else if (ElementInnerName.equals(FIELD_TYPE_UPDATE_CLIENT_POINT))
				UpdateClientPoint(Acc);
			else if (Acc != null) {
				if (ElementInnerName.equals(FIELD_TYPE_CREATE_ROAD_PATH))
					CreateRoadPath(EldeNoSettings.RouteLatFrom, EldeNoSettings.RouteLonFrom, EldeNoSettings.RouteLatTo, EldeNoSettings.RouteLonTo);
				if (ElementInnerName.equals(FIELD_TYPE_UPDATE_ROUTE_PRE_CALC))
					UpdateRoutePreCalc(Acc.RouteGeometryPreCalc);
			}
		}
	}

	private void UpdateAlertPoints() {
		// A zero alert latitude means no alert, so nothing is drawn; a shown alert also pans the
		// map there even when following is off.
		if ((OverlayAlert != null) && (EldeNoSettings.AlertLAT != 0)) {
			OverlayAlert.updateItem(EldeNoSettings.AlertLAT, EldeNoSettings.AlertLON, getResources().getText(R.string.Attack).toString());

			if (mapController != null) {
				GeoPoint pointC = new GeoPoint(EldeNoSettings.AlertLAT, EldeNoSettings.AlertLON);
				mapController.animateTo(pointC);
			}	
		}
	}
	
	private void MapStart() {
		List<ITileSource> tileSources = null;
		int MapCurrentIndex = -1;
		// The loop does not break, so if several sources share the name the last one wins; an
		// empty or unknown name falls back to MAPNIK.
		if (EldeNoSettings.MapProviderName.length() > 0) {
			tileSources = TileSourceFactory.getTileSources();
			for (int i = 0; i < tileSources.size(); i++) {
				if (EldeNoSettings.MapProviderName.equals(tileSources.get(i).name())) {
					if (EldeNoSettings.isPrintDebug)
						EldeNoSettings.PrintDebug("====>" + EldeNoSettings.MapProviderName);
					MapCurrentIndex = i;
				}
			}
		}
		if (MapCurrentIndex == -1)
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		else
			mapView.setTileSource(tileSources.get(MapCurrentIndex));
			
		mapView.setBuiltInZoomControls(true);
    	mapView.setMultiTouchControls(true);
        mapView.setClickable(false);
    	mapController = mapView.getController();
    	// Restores the zoom saved in onPause.
    	mapController.setZoom(EldeNoSettings.MapZoom); 

		// Prefers the live fix and falls back to the last stored coordinates.
		double LastLat = 0.0;
		double LastLon = 0.0;
		if (EldeNoSettings.LocationCur != null) {
			LastLat = EldeNoSettings.LocationCur.getLatitude();
			LastLon = EldeNoSettings.LocationCur.getLongitude();
		} else {
			LastLat = EldeNoSettings.LastLat;
			LastLon = EldeNoSettings.LastLon;
		}
		try {
			// A zero latitude or longitude is treated as unknown, so the map keeps its default
			// centre.
			if ((LastLat != 0.0) && (LastLon != 0.0)){
		        GeoPoint point2 = new GeoPoint(LastLat, LastLon);
		        mapController.setCenter(point2);
				if (EldeNoSettings.isPrintDebug)
					EldeNoSettings.PrintDebug("====>Map setCenter lat=" + EldeNoSettings.FloatToStr(LastLat) + " lon=" + EldeNoSettings.FloatToStr(LastLon));
			}
				
        	// Clears all overlays and their references so no overlay from an earlier resume stays
        	// on the map; overlays added below are drawn in list order.
        	mapView.getOverlays().clear();
			ZoneRectOverlay = null;
			myItemizedOverlay = null;
        	driverItemizedOverlay = null;
			freeOrdersOvelay = null;
			OverlayAlert = null;	
			DefaultMarkerOverlay = null;
			
        	Drawable MarkerClient = getResources().getDrawable(R.drawable.client_red);
        	int markerWidth = MarkerClient.getIntrinsicWidth();
    		int markerHeight = MarkerClient.getIntrinsicHeight(); 
    		MarkerClient.setBounds(0, markerHeight, markerWidth, 0);  
        	myItemizedOverlay = new MyItemizedOverlay(MarkerClient);
    		mapView.getOverlays().add(myItemizedOverlay);
          
        	Drawable MarkerDriver = getResources().getDrawable(R.drawable.taxi_green);
        	markerWidth = MarkerDriver.getIntrinsicWidth();
    		markerHeight = MarkerDriver.getIntrinsicHeight();  
    		MarkerDriver.setBounds(0, markerHeight, markerWidth, 0);  
        	driverItemizedOverlay = new MyItemizedOverlay(MarkerDriver);
    		mapView.getOverlays().add(driverItemizedOverlay);

			Drawable MarkerAlert = getResources().getDrawable(R.drawable.taxi_red);
			markerWidth = MarkerAlert.getIntrinsicWidth();
			markerHeight = MarkerAlert.getIntrinsicHeight();
			MarkerAlert.setBounds(0, markerHeight, markerWidth, 0);
			OverlayAlert = new TOverlayAlert(MarkerAlert);
			mapView.getOverlays().add(OverlayAlert);

			Drawable MarkerFreeOrders = getResources().getDrawable(R.drawable.client);
			markerWidth = MarkerFreeOrders.getIntrinsicWidth();
			markerHeight = MarkerFreeOrders.getIntrinsicHeight();
			MarkerFreeOrders.setBounds(0, markerHeight, markerWidth, 0);
			freeOrdersOvelay = new TFreeOrdersOverlay(MarkerFreeOrders);
			mapView.getOverlays().add(freeOrdersOvelay);
			UpdateZoneRect();
        } catch (OutOfMemoryError e) {
        	// If decoding a marker runs out of memory, the overlays not yet created stay null,
        	// which the update methods check before use.
        	EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertErrorLowMemory).toString(), getActivity());
        }

		// A lookup exception is ignored here; the pickup marker is drawn only when an account is
		// found.
		DriverAccount Acc = null;
		try {
			Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
		} catch (IndexOutOfBoundsException e) {
		}
        if (Acc != null)
           UpdateClientPoint(Acc);  
	}
	
	private void animateToMe() {
		// Following disabled means the map neither moves nor rotates.
		if (!MapDriverAllow)
			return;

		double LastLat = 0.0;
		double LastLon = 0.0;
		if (EldeNoSettings.LocationCur != null) {
			LastLat = EldeNoSettings.LocationCur.getLatitude();
			LastLon = EldeNoSettings.LocationCur.getLongitude();
		} else {
			LastLat = EldeNoSettings.LastLat;
			LastLon = EldeNoSettings.LastLon;
		}
		
		if ((LastLat != 0.0) && (LastLon != 0.0)){
			GeoPoint pointC = new GeoPoint(LastLat, LastLon);
			if (mapController != null) {
				// Rotate map if allow
				if (MapDriverAutoRotate) {
					// Rotation needs both the previous and the current fix to compute a direction
					// of travel.
					if ((EldeNoSettings.LocationPrev != null) && (EldeNoSettings.LocationCur != null)) {
						// bearingTo gives -180 to 180 degrees; normalizeDegree maps it to 0 to
						// 360, e.g. -90 becomes 270.
						float Bearing = normalizeDegree(EldeNoSettings.LocationPrev.bearingTo(EldeNoSettings.LocationCur));
						if (EldeNoSettings.isPrintDebug)
							EldeNoSettings.PrintDebug("====>rotate map bearing=" + EldeNoSettings.FloatToStr(Bearing));
						mapView.setMapOrientation(Bearing);
					}
				}
				mapController.animateTo(pointC);
			}	
		}
	}
	
	private void animateToClient() {
		// No current order means no pickup point to pan to.
		if (EldeNoSettings.CurrentAccountZakaz == -1)
			return;
		
		DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
		if (Acc != null) {
			// Zero pickup coordinates are treated as missing.
			if ((Acc.LatFrom != 0.0) && (Acc.LonFrom != 0.0)){
				GeoPoint pointC = new GeoPoint(Acc.LatFrom, Acc.LonFrom);
				if (mapController != null) {
					mapController.animateTo(pointC);
				}	
			}	
		}	
	}
	
	private void updateMapWithNewLocation() {
			
			// Only the latitude is checked for a known position before moving the driver marker
			// and following it.
			if (EldeNoSettings.LastLat != 0.0) {
				UpdateMyPoint(EldeNoSettings.LastLat, EldeNoSettings.LastLon);
				animateToMe();
				mapView.invalidate();
			}	
			
			// Starts empty so the distance label is cleared when there is no order or no distance
			// to show.
			String MainMapMToClientStr = "";
			
			if (EldeNoSettings.CurrentAccountZakaz != -1) {
				DriverAccount Acc;
				try {
					Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
				} catch (IndexOutOfBoundsException e) {
					Acc = null;
				}
				if (MainMapMToClient != null) {
					if ((Acc != null) && ((Acc.LatFrom != 0.0) && (Acc.LonFrom != 0.0))) {
						MainButtonMapClient.setVisibility(View.VISIBLE);
						// The distance is computed only in order state 13 and only with a known
						// driver position.
						if ((Acc.ZakazState == 13) && (EldeNoSettings.LastLat != 0)){
							// gps2m's result is truncated to whole metres and followed by the unit
							// text, e.g. 523.8 shows as "523" plus that string.
							int dist = (int) EldeNoSettings.gps2m(Acc.LatFrom, Acc.LonFrom, EldeNoSettings.LastLat, EldeNoSettings.LastLon);
							MainMapMToClientStr = Integer.toString(dist)  + getResources().getText(R.string.m).toString();
						}	
					}
					else
						MainButtonMapClient.setVisibility(View.GONE);
				}
			}
			
			if (MainMapMToClient != null)
				MainMapMToClient.setText(MainMapMToClientStr);
		}

	private void UpdateClientPoint(DriverAccount Acc) {
			if (Acc == null)
				ClearClientPoint();
			else {
				double Lat = Acc.LatFrom;
				double Lon = Acc.LonFrom;
				if (EldeNoSettings.isPrintDebug)
					EldeNoSettings.PrintDebug("====>UpdateClientPoint lat=" + EldeNoSettings.FloatToStr(Lat) + " lon=" + EldeNoSettings.FloatToStr(Lon));
				
				if (MainMapMToClient != null) {
					// The distance label is shown only when the order is in its show-route-from
					// state, the pickup is known and the state is not 100.
					if ((Acc.ZakazState == Acc.ZakazStateShowRouteFrom) && (Acc.LatFrom != 0.0) && (Acc.LonFrom != 0.0) && (Acc.ZakazState != 100))
						MainMapMToClient.setVisibility(View.VISIBLE);
					else
						MainMapMToClient.setVisibility(View.GONE);
				}
				
				if (myItemizedOverlay == null)
					return;
				// Missing pickup coordinates, state 100 or no current order clear the marker and
				// the green road.
				if ((Lat == 0.0) || (Lon == 0.0) || (Acc.ZakazState == 100) 
					|| (EldeNoSettings.CurrentAccountZakaz == -1)) {
					ClearClientPoint();
				} else {
			        myItemizedOverlay.updateItem(Lat, Lon, getResources().getText(R.string.TitleClient).toString());
			        
					if ((Acc.ZakazState == Acc.ZakazStateShowRouteFrom) && (EldeNoSettings.LastLat != 0) && (EldeNoSettings.LastLon != 0)) {
						// DisplayClientLat/Lon remember the pickup the route was last requested
						// for, so a new route is fetched only when the pickup changes, not on
						// every refresh.
						if ((EldeNoSettings.DisplayClientLat != Lat) || (EldeNoSettings.DisplayClientLon != Lon)) {
							// Create Route From Driver to Client
							CreateRoadPath(EldeNoSettings.LastLat, EldeNoSettings.LastLon, Lat, Lon); 
							// ClearClientPoint resets these to 0, so the next valid pickup
							// triggers a fresh route.
							EldeNoSettings.DisplayClientLat = Lat;
							EldeNoSettings.DisplayClientLon = Lon;
						}
					}
				}
		        mapView.invalidate();
			}    
		}
	
	@SuppressWarnings("deprecation")
	private class GetPathAsyncTask extends AsyncTask {
			@Override 
			protected Object doInBackground(Object... params) {

				GeoPoint tmp0 = (GeoPoint) params[0];
				GeoPoint tmp1 = (GeoPoint) params[1];
				
				ArrayList<GeoPoint> waypoints = new ArrayList<>();
				waypoints.add(tmp0);
				waypoints.add(tmp1);
				Road newRoad;
				// The old road is dropped before the request, so an UpdateRoadPath during the
				// download removes the previous green route.
				synchronized(lock) {
					road = null;
				}
				try {
					// Network routing call on the background thread; a RuntimeException or
					// NoClassDefFoundError returns null and leaves road null without sending the
					// update broadcast.
					newRoad = roadManager.getRoad(waypoints);
				} catch(RuntimeException e) {
					EldeNoSettings.PrintDebug("====>GetPath " + e.getMessage());
					return null;
				} catch(NoClassDefFoundError e) {
					EldeNoSettings.PrintDebug("====>GetPath " + e.getMessage());
					return null;
				}
				synchronized(lock) {
					road = newRoad;
					// A status other than STATUS_OK discards the road and asks the service to show
					// an error toast, unless the fragment is paused, in which case it returns
					// null.
					if (road.mStatus == Road.STATUS_OK){
						if (EldeNoSettings.isPrintDebug)
							EldeNoSettings.PrintDebug("====>GetPath "+ Integer.toString(road.mRouteHigh.size()));
					} else {
						road = null;
						if (EldeNoSettings.isPrintDebug)
							EldeNoSettings.PrintDebug("====>GetPath FAILED");
						if (thisFragment == null)
							return null;
						Intent toastIntent = new Intent("ServiceAction")
						.putExtra("SHOW_TOAST", getResources().getText(R.string.MsgErrorGetRoad).toString());
		
						//sending the broadcast from the activity.
						TNNotifyService.thisActivity.sendBroadcast(toastIntent);
					}	
				}	
				// Sent both for a good road and for a failed status, so listeners can redraw or
				// clear the route.
				Intent updateIntent = new Intent("TCPMsg").putExtra("UpdateRoadPath", 1);
				if (EldeNoSettings.isMainActivityExists())
					EldeNoSettings.SendBroadCast(updateIntent);
				// onPostExecute pans the map to this end point on the UI thread.
				return tmp1;
			}

			@Override
			protected void onPostExecute(Object result) {
				if ((mapController != null) && (result != null))
					mapController.animateTo((GeoPoint) result);
			}
			 
		}
		
    private void CreateRoadPath(double LatFrom, double LonFrom, double LatTo, double LonTo) {
    	// A zero coordinate counts as unknown, so no request is made.
    	if ((LatFrom == 0.0) || (LonFrom == 0.0) || (LatTo == 0.0) || (LonTo == 0.0))
    		return;
    	
    	if (roadManager == null)
    		roadManager = new OSRMRoadManager(getActivity());
    	
        GeoPoint tmp0 = new GeoPoint(LatFrom, LonFrom);
        GeoPoint tmp1 = new GeoPoint(LatTo, LonTo);

        GetPathAsyncTask getPath = new GetPathAsyncTask();
        // Each call starts its own task; overlapping tasks each overwrite road, so the last to
        // finish decides the drawn route.
        getPath.execute(tmp0, tmp1);
    }
    
    private void UpdateRoadPath() {
				
    	synchronized(lock) {
        	// No stored road removes any green route still on the map.
        	if (road == null) {
        		if (roadOverlay != null) {
        			mapView.getOverlays().remove(roadOverlay);
        			roadOverlay = null;
        			mapView.invalidate();
        		}
        		return;
        	}
			// A road without geometry is dropped so it is not drawn.
			if (road.mRouteHigh == null) {
				road = null;
				return;
			}
	    	if (EldeNoSettings.isPrintDebug)
	    		EldeNoSettings.PrintDebug("====>UpdateRoadPath");
        	
            if (roadOverlay != null) {
            	mapView.getOverlays().remove(roadOverlay);
            	roadOverlay = null;
        	}	
    		// The green overlay, 8 wide, is rebuilt from the stored road each call and replaces
    		// the previous one.
    		roadOverlay = RoadManager.buildRoadOverlay(road, Color.GREEN, 8);
            mapView.getOverlays().add(roadOverlay);
           }
        mapView.invalidate();
    }
    
    private void UpdateZoneRect() {
    	// The zone overlay is added at most once per MapStart; when the zone no longer exists it
    	// is left as is.
    	if (EldeNoSettings.CheckIsZoneRectExists()) {
    		if ((ZoneRectOverlay == null) && (mapView != null)) {
    			ZoneRectOverlay = new TOSMPolygonOverlay();
            	mapView.getOverlays().add(ZoneRectOverlay);
    		}	
    		if (mapView != null)
    			mapView.invalidate();
    	}
    }
    
    private void ClearClientPoint() {
    	// Reset before the null check so the next pickup always requests a new route.
    	EldeNoSettings.DisplayClientLat = 0.0;
    	EldeNoSettings.DisplayClientLon = 0.0;
    	if (myItemizedOverlay == null)
    		return;
    	myItemizedOverlay.clearItems();
    	if (roadOverlay != null) {
        	mapView.getOverlays().remove(roadOverlay);
        	roadOverlay = null;
        }
    	// Clears the stored road as well, so a later UpdateRoadPath does not redraw the route.
    	synchronized(lock) {
    		road = null;
    	}
    	mapView.invalidate();
    }
    
    private void UpdateMyPoint(double Lat, double Lon) {
    	if (driverItemizedOverlay == null)
    		return;
    	// Moves the single driver marker to the given point.
    	driverItemizedOverlay.updateItem(Lat, Lon, getResources().getText(R.string.TitleMe).toString());
    	if (EldeNoSettings.isPrintDebug)
    		EldeNoSettings.PrintDebug("====>UpdateMyPoint lat=" + EldeNoSettings.FloatToStr(Lat) + " lon=" + EldeNoSettings.FloatToStr(Lon));
    }
    
	public void RefreshAdapters() {
		if (thisFragment == null)
			return;
		
	}
	
	private float normalizeDegree(float value){
	    // Angles from 0 to 180 are kept unchanged.
	    if(value >= 0.0f && value <= 180.0f){
	        return value;
	    }else{
	        // A negative angle becomes 360 plus that angle, e.g. -30 gives 330.
	        return 180 + (180 + value);
	    }
	}

	private void RemoveRoutePreCalc() {
		// Removes the blue route and its destination marker together.
		if (RoutePreCalcOverlay != null) {
			mapView.getOverlays().remove(RoutePreCalcOverlay);
			RoutePreCalcOverlay = null;
		}
		if (DefaultMarkerOverlay != null) {
			mapView.getOverlays().remove(DefaultMarkerOverlay);
			DefaultMarkerOverlay = null;
		}
	}

	private void UpdateRoutePreCalc(TRouteGeometry Geometry) {

		if (EldeNoSettings.isPrintDebug)
			EldeNoSettings.PrintDebug("====>UpdateRoutePreCalc");
		
		// Only one pre-calculated route is on the map at a time, since the previous one is removed
		// first.
		RemoveRoutePreCalc();

		Road pre_calc_road = new Road();
		// A Geometry.PRECISION of 6 passes 1 to the decoder; any other value passes 10.
		int PRECISION = 10;
		if (Geometry.PRECISION == 6)
			PRECISION = 1;
		pre_calc_road.mRouteHigh = PolylineEncoder.decode(Geometry.Geometry, PRECISION, false);
		
		pre_calc_road.mDuration = Geometry.Duration;
		// Length is multiplied by 1000 before it is stored, e.g. 2.5 becomes 2500.0.
		pre_calc_road.mLength = Geometry.Length * 1000.0;
		RoutePreCalcOverlay = RoadManager.buildRoadOverlay(pre_calc_road, Color.BLUE, 10);
		mapView.getOverlays().add(RoutePreCalcOverlay);

		// The destination marker is added only when the decoded route has at least two points, and
		// it goes at the last point.
		if (pre_calc_road.mRouteHigh.size() > 1) {	
			GeoPoint LastLocation = pre_calc_road.mRouteHigh.get(pre_calc_road.mRouteHigh.size() - 1);
			Drawable Marker = ContextCompat.getDrawable(getActivity(), R.drawable.marker_default);

			int markerWidth  = Marker.getIntrinsicWidth();
			int markerHeight = Marker.getIntrinsicHeight();
			Marker.setBounds(0, markerHeight, markerWidth, 0);
			DefaultMarkerOverlay = new MyItemizedOverlay(Marker);
			DefaultMarkerOverlay.updateItem(LastLocation.getLatitude(), LastLocation.getLongitude(), getResources().getText(R.string.Destination).toString());
			mapView.getOverlays().add(DefaultMarkerOverlay);
		}
			
		mapView.invalidate();
	}

}
