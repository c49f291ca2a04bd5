/*
 * Plots the free orders of every enabled, authorized driver account on an osmdroid map and lets
 * the user take one by tapping it. updateItems walks AccountsManager.driverAccountList and builds
 * one item for each order with nonzero coordinates. It stores the order's account and key next to
 * the item, then calls populate and logs the count. On a tap the stored account and key are used
 * to look the order up again. Confirmation goes through AccountsManager with the main activity
 * only if the order is still found.
 */
package eldeno.noorex.overlays;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FreeOrdersOverlay extends ItemizedOverlay<OverlayItem> {
	
	/**
	 * Holds the map item together with the account number and order key needed to find the order
	 * again on a tap.
	 */
	public 	class FreeOrderItem
	{
		OverlayItem		_OverlayItem	=	null;
		int				Acc;
		int				Key;
	}

	private ArrayList<FreeOrderItem> overlayItemList = new ArrayList<FreeOrderItem>();

	// constructor
	public FreeOrdersOverlay(Drawable pDefaultMarker){
		super(pDefaultMarker);
	}
	
	public void updateItems(){
		// The list is cleared directly instead of through clearItems, because populate runs once
		// after the rebuild.
		overlayItemList.clear();
		
		int n_pp	=	0;
    	
    	for( int il = 0; il < AccountsManager.driverAccountList.size(); il++ )
    	{    		
    		DriverAccount Acc		=	AccountsManager.driverAccountList.get(il);
    		// Orders from accounts that are disabled or not authorized are never shown.
    		if( Acc.isEnabled == false || Acc.isAuth == false )
    			continue;
				
			for( int i = 0; i < Acc.FreeOrderObject.orderList.size(); i++ ){
				Order order = Acc.FreeOrderObject.orderList.get(i);
				if( order.lat == 0 || order.lon == 0 )
					continue;

				GeoPoint myPoint1 = new GeoPoint(order.lat, order.lon);
				FreeOrderItem FrORi				=	new FreeOrderItem();
				FrORi._OverlayItem				=	new OverlayItem(order.trace, order.taxiName, myPoint1);
				// The account number is taken from the order itself, not from the account being
				// looped over.
				FrORi.Acc		=	order.account; 
				FrORi.Key		=	order.uniKey;
				overlayItemList.add(FrORi);
				
				// n_pp counts only the orders actually placed on the map; three orders with one at
				// lat 0 log as 2.
				n_pp++;
			}
    	}
		populate();
		LogUtils.log("OSM FIELD_TYPE_UPDATE_FREE_ORDERS updateItems "+Integer.toString(n_pp));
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
		return overlayItemList.get(index)._OverlayItem;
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
	protected boolean onTap(final int index){
		LogUtils.log("onTap order "+Integer.toString(index) );
			
		// The index from the base overlay matches this list's positions because createItem reads
		// the list by the same index.
		FreeOrderItem i	=	overlayItemList.get(index);
		
		DriverAccount Acc		=	AccountsManager.getAccountByKey(i.Acc);
		if( Acc == null )  return true;

		if( MainActivity.thisActivity == null){
			return true;
		}
		
		Order order = null;
		// The order is looked up again by key rather than held on to, so tapping an order that has
		// left the account's list does nothing. A NullPointerException from the lookup ends the
		// tap the same way.
		try{
			order = Acc.FreeOrderObject.getOrderByKey(i.Key);
		}catch(NullPointerException ex){
			return true;
		}
		if( order == null ) return true;
		AccountsManager.confirmFreeOrder(MainActivity.thisActivity, i.Acc, i.Key, order.trace);
		
		
		// Every path through this method consumes the tap.
		return true;
	}
}
