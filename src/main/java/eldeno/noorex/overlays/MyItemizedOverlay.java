/*
 * Keeps at most one titled marker on an osmdroid map. updateItem replaces it and clearItems
 * removes it, and each change is followed by populate so the base overlay rereads createItem and
 * size.
 */
package eldeno.noorex.overlays;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	private GeoPoint myPoint1 = null;
	private OverlayItem newItem = null;

	// constructor
	public MyItemizedOverlay(Drawable pDefaultMarker) {
		super(pDefaultMarker);
	}

	/**
	 * The previous marker is always removed first. A zero lat or lon then adds nothing; for
	 * example, updateItem(52.1, 0.0, "t") leaves the map empty.
	 */
	public void updateItem(double lat, double lon, String title){

		if( newItem != null ){
			overlayItemList.remove(	newItem );
			newItem = null;
			myPoint1 = null;
		}
		if( newItem == null ){
			if( lat != 0.0 && lon != 0.0 ){
				myPoint1 = new GeoPoint(lat,lon);
				newItem = new OverlayItem(title, title, myPoint1);
				overlayItemList.add(newItem);
			}
		}

		populate();
	}

	public boolean clearItems(){
		if( overlayItemList.size() > 0 ){
			overlayItemList.clear();
			populate();
			return true;
		}else
			return false;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return overlayItemList.get(index);
	}

	@Override
	public int size() {
		return overlayItemList.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means no item ever acts as a snap target.
		return false;
	}
}
