/*
 * An osmdroid item overlay that holds at most one marker, since only updateItem adds items and it
 * removes the previous one first. clearItems empties the list. Both methods call populate() after
 * changing the list so the base overlay rereads its items through size() and createItem().
 */
package eldeno.noorex;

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

    public MyItemizedOverlay(Drawable pDefaultMarker) {
        super(pDefaultMarker);

    }

    public void updateItem(double Lat, double Lon, String Title) {

        if (newItem != null) {
            overlayItemList.remove(newItem);
            newItem = null;
            myPoint1 = null;

        }

        // A latitude or longitude of exactly zero counts as no position: the old marker is still
        // removed, but no new one is added.
        if (newItem == null && Lat != 0 && Lon != 0) {
            myPoint1 = new GeoPoint(Lat, Lon);
            newItem = new OverlayItem(Title, Title, myPoint1);
            overlayItemList.add(newItem);

        }

        populate();
    }

    public boolean clearItems() {
        if (overlayItemList.size() > 0) {
            overlayItemList.clear();
            populate();
            return true;
        }
        return false;
    }


    @Override
    protected OverlayItem createItem(int i) {
        return overlayItemList.get(i);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    /**
     * Returning false means a snap request never reports a hit on a marker.
     */
    @Override
    public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {

        return false;
    }


}
