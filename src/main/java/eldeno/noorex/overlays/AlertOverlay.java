/*
 * Keeps at most one alert marker on an osmdroid map and lets the user remove it by tapping.
 * updateItem swaps the current item for a new one built from the given coordinates and title, and
 * clearItems empties the list. Both call populate so the base overlay rebuilds its items through
 * createItem and size. A tap opens a confirmation dialog on the main activity, and its positive
 * button clears the marker.
 */
package eldeno.noorex.overlays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import eldeno.noorex.R;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.NotifyService;

public class AlertOverlay extends ItemizedOverlay<OverlayItem>{

	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	private GeoPoint myPoint1 = null;
	private OverlayItem newItem = null;
	private String title = "";

	// constructor
	public AlertOverlay(Drawable pDefaultMarker) {
		super(pDefaultMarker);
	}

	/**
	 * The old marker is dropped before a new one is built, so the list never holds more than one
	 * item. If lat or lon is exactly 0.0 the call only removes the old marker; for example,
	 * updateItem(0.0, 30.5, "x") leaves the overlay empty, though the title is still stored.
	 */
	public void updateItem(double lat, double lon, String title){
		this.title = title;
		if( newItem != null ){
			overlayItemList.remove(	newItem );
			newItem = null;
			myPoint1 = null;
		}
		if( newItem == null ){
			if( lat != 0.0 && lon != 0.0 ){
				myPoint1 = new GeoPoint(lat,lon);
				newItem = new OverlayItem(this.title, this.title, myPoint1);
				overlayItemList.add(newItem);
			}
		}

		// populate must follow every list change so the base overlay's cached items match what
		// createItem and size report.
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
	protected boolean onTap(final int index) {
		// With no main activity there is no window to show the dialog on, so the tap is just
		// consumed.
		if( MainActivity.thisActivity == null )
			return true;

		AlertDialog m_AlertDlg;
		m_AlertDlg = new AlertDialog.Builder(MainActivity.thisActivity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(NotifyService.thisActivity.getResources().getText(R.string.Warning).toString())
		.setMessage(NotifyService.thisActivity.getResources().getText(R.string.AlertRemoveFromMap).toString())
		.setPositiveButton(NotifyService.thisActivity.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertOverlay.this.clearItems();				
				
				dialog.dismiss();
			}
		})
		.setNegativeButton(NotifyService.thisActivity.getResources().getText(R.string.No).toString(), null)
		.create();
		m_AlertDlg.show();

		// The tap counts as handled before the user has chosen either button.
		return true;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
}
