/*
 * Shows at most one alert marker on an osmdroid map and lets the user remove it by tapping it.
 * updateItem replaces the marker and clearItems removes all markers. Each change to
 * overlayItemList is followed by populate(), so the overlay reads the items again through size and
 * createItem. A tap opens a yes/no dialog, and "yes" calls clearItems.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TOverlayAlert extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem>
    overlayItemList = new ArrayList<OverlayItem>();

    /**
     * The point of the current marker, or null when none is shown.
     */
    private GeoPoint myPoint1 = null;

    private OverlayItem newItem = null;

    private String Title = "";

    public TOverlayAlert(Drawable pDefaultMarker) {
        super(pDefaultMarker);
    }

    /**
     * The previous marker is always removed first. A new one is added only when both coordinates
     * are non-zero, so (0, 30) leaves the map without a marker. Passing a zero coordinate is
     * therefore a way to clear it.
     */
    public void updateItem(double Lat, double Lon, String _Title){
    	Title=_Title;
    	if (newItem != null){
    		overlayItemList.remove(newItem);
			newItem = null;
			myPoint1 = null;
    	}
    	if (newItem == null){
            if((Lat != 0)&&(Lon != 0)){
                myPoint1 = new GeoPoint(Lat, Lon);
                newItem = new OverlayItem(Title, Title, myPoint1);
                overlayItemList.add(newItem);
            }
    	}
    	// Without populate() the overlay would keep drawing its old item set.
    	populate();
    }
    
    /**
     * Returns true only if there was something to remove, and repopulates only in that case.
     */
    public boolean clearItems(){
    	 boolean res = false;
    	 if (overlayItemList.size() > 0){
    		 overlayItemList.clear();
    		 populate();
    		 res = true;
    	 }
    	return res;
	}

	/**
	 * Returning false means the map never snaps to these items.
	 */
	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
	}

    @Override
    protected OverlayItem createItem(int location) {
        return overlayItemList.get(location);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    /**
     * The dialog uses AOTAXIActivity.thisActivity as context and takes its texts from
     * TNNotifyService.thisActivity's resources; no dialog appears when the former is null. It
     * always returns true, so the tap is consumed either way.
     */
    @Override
    protected boolean onTap(int index) {	
        if (AOTAXIActivity.thisActivity != null ){
            AlertDialog ADConfirmClearAlert = new AlertDialog.Builder(AOTAXIActivity.thisActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(TNNotifyService.thisActivity.getResources().getText(R.string.Warning).toString())
                    .setMessage(TNNotifyService.thisActivity.getResources().getText(R.string.AlertRemoveFromMap).toString())
                    .setPositiveButton(TNNotifyService.thisActivity.getResources().getText(R.string.Yes).toString(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearItems();
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton(TNNotifyService.thisActivity.getResources().getText(R.string.No).toString(), null)
                    .create();
            ADConfirmClearAlert.show();
        }
        return true;
    }
}
