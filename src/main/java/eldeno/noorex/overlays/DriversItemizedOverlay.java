/*
 * Shows online drivers as taxi markers on an osmdroid map. updateItems throws away the current
 * markers and builds one item for each driver with nonzero coordinates. The icon is green or red
 * depending on whether the driver is free, and populate runs at the end. Each map item is kept in
 * a holder next to the driver it came from, and createItem hands the base overlay only the map
 * item. Taps are consumed and nothing else happens.
 */
package eldeno.noorex.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import eldeno.noorex.AndroidApplication;
import eldeno.noorex.R;
import eldeno.noorex.models.DriverOnline;

public class DriversItemizedOverlay extends ItemizedOverlay<OverlayItem>{

    /**
     * Pairs a map item with the driver object it was built from; the busStop field holds that
     * driver.
     */
    protected class BusStopOverlayItem {
        public OverlayItem overlayItem = null;
        public DriverOnline busStop;
    }

    private ArrayList<BusStopOverlayItem> overlayItemList = new ArrayList<BusStopOverlayItem>();

    // constructor
    public DriversItemizedOverlay(Drawable pDefaultMarker){
        super(pDefaultMarker);
    }

        /**
         * The list must not be null. An empty list leaves the overlay empty, because clearItems
         * has already repopulated if anything was removed.
         */
        public void updateItems(List<DriverOnline> list){
            clearItems();
            if( list.isEmpty() )
                return;

            // Drawables come from the application context, so no activity has to be alive.
            Context context = AndroidApplication.getInstance()
                    .getApplicationContext();

            Iterator<DriverOnline> iterator = list.iterator();
            DriverOnline os = null;
            while( iterator.hasNext() ){
                os = iterator.next();

                // A driver with either coordinate exactly 0 gets no marker; for example, lat 0
                // with lon 45.1 is skipped.
                if( os.getLat() == 0 || os.getLon() == 0 )
                    continue;

                GeoPoint myPoint1 = new GeoPoint(os.getLat(),os.getLon());

                BusStopOverlayItem i = new BusStopOverlayItem();
                // The item title is the driver's info text and the snippet is its key as decimal
                // text.
                i.overlayItem = new OverlayItem(os.getInfo(), Integer.toString(os.getKey()), myPoint1);
                i.busStop = os;
                Drawable marker = null;
                if( os.getIsFree() )
                    marker = context.getResources().getDrawable(R.drawable.taxi_green);
                else
                    marker = context.getResources().getDrawable(R.drawable.taxi_red);

                // The per-item marker is drawn instead of the default drawable passed to the
                // constructor.
                i.overlayItem.setMarker(marker);

                overlayItemList.add(i);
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
		return overlayItemList.get(index).overlayItem;
	}

	@Override
	public int size() {
		return overlayItemList.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		// The tap is consumed and nothing else is done.
		return true;
	}
}
