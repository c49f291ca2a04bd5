/*
 * Shows the free orders of one account that fall in one zone. The constructor creates a private
 * SimpleOrdersListClass, and FillOrderList fills it from the account's FreeOrderObject while
 * holding that list's lock. getCount and getItem read only this private list, so the rows change
 * only when FillOrderList runs again. getView binds the trace, zone name, rate, distance or date,
 * taxi name and badges for each order.
 */
package eldeno.noorex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

@SuppressWarnings("ALL")
public class AdapterFreeOrdersByGeoClass extends
		ArrayAdapter<TOrder> {
	private int Geo = -1;
	private int Account = -1;
	private ImageView EnabledIcon = null;
	private ImageView SLO_IMAGE_DISCOUNT = null;
	private ImageView SLO_IMAGE_ISSPECIAL = null;
	private TextView SLO_TraceStr = null;
	private TextView SLO_GeoStr = null;
	private TextView SLO_DateInStr = null;
	private TextView SLO_TaxiName = null;
	private TextView SLO_RateName = null;
	/**
	 * Taken from the first row inflated and restored when an order has no taxi-name colour, so a
	 * recycled row does not keep another order's colour.
	 */
	private ColorStateList TaxiNameDefaultColor = null;
	private Context ctx;
	
	public SimpleOrdersListClass FreeOrderObject=null;

	public AdapterFreeOrdersByGeoClass(Context ctx_,int textViewResourceId,int _Geo,int _Account) {
		super(ctx_,textViewResourceId);
		Geo = _Geo;
		Account = _Account;
		ctx = ctx_;
        // The private list must exist before FillOrderList clears and fills it.
        FreeOrderObject=new SimpleOrdersListClass(_Account);
        FillOrderList();

	}

	// copies the account's free orders of this zone; Geo <= 0 collects orders without a zone
	public void FillOrderList()
	{
        // Clearing first makes a repeated call rebuild the list instead of appending to it.
        FreeOrderObject.OrderList.clear();

		DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
		        
		        // The account returned by GetAccountByKey is used without a null check; the lock
		        // on its list is held for the whole copy loop.
		        synchronized(Acc.FreeOrderObject.OrderList)
		        {
					for (int j = 0; j < Acc.FreeOrderObject.OrderList.size(); j++) {
						// With Geo 3 only orders with Geo 3 match; with Geo 0 or -1, orders with
						// Geo 0, -1, -5 and so on all match.
						if ((Acc.FreeOrderObject.OrderList.get(j).Geo==Geo)||
                                ((Geo <= 0)&&(Acc.FreeOrderObject.OrderList.get(j).Geo <= 0)))
						{
                            // Each match is added as a new TOrder built from the source order, not
                            // as the source object itself.
                            FreeOrderObject.OrderList.add(new TOrder(Acc.FreeOrderObject.OrderList.get(j)));
						}
		    		}
		        }
		
	}


	public int getCount() {
        return FreeOrderObject.OrderList.size();
	}
	
	 public TOrder getItem(int index) {
		 return FreeOrderObject.OrderList.get(index);
	  }

	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
	    if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
	      if (TaxiNameDefaultColor == null) {
	    	  TaxiNameDefaultColor = ((TextView) row.findViewById(R.id.SLO_TaxiName)).getTextColors();
	      }
	    }
	    
	    TOrder Order=getItem(position);

		if (Order !=null)
		{
			// The account may be null; then the zone name stays empty and the taxi name falls back
			// to empty text.
			DriverAccount Acc = EldeNoSettings.GetAccountByKey(Order.Account);
	    
		    SLO_TraceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
		    SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM,EldeNoSettings.PropFontListView);
		    SLO_TraceStr.setText(Order.Trace);
		    if (Order.isPredv) {
				SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));
		    } else {
		    	// colours are stored as BGR
		    	if (Order.ColorFontTrace !=0 ) {
		    		// For example, 0x0000FF gives R=255, G=0, B=0, which is red.
		    		int R = Order.ColorFontTrace & 0xFF;
		    		int G = (Order.ColorFontTrace >> 8) & 0xFF;
		    		int B = (Order.ColorFontTrace >> 16) & 0xFF;
		    		SLO_TraceStr.setTextColor(Color.rgb(R, G, B));
		    	} else {
		    		SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.green));
		    	}
		    }

		    SLO_GeoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);
		    SLO_GeoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM,EldeNoSettings.PropFontListView);

		    String GeoStr="";
		    if (Acc!=null) {
		    	GeoStr = Acc.ZoneObject.GetGeoName(Order.Geo);		    		
		    }
		    if (GeoStr.length() > 0){
		    	SLO_GeoStr.setVisibility(View.VISIBLE);
		    	SLO_GeoStr.setText(GeoStr);
		    }
		    else {
		    	SLO_GeoStr.setVisibility(View.GONE);
		    }
		    
		    SLO_RateName = (TextView) row.findViewById(R.id.SLO_RateName);
		    SLO_RateName.setTextSize(TypedValue.COMPLEX_UNIT_MM,EldeNoSettings.PropFontListView);
		    if (Order.RateName.length() > 0){
		    	SLO_RateName.setVisibility(View.VISIBLE);
		    	SLO_RateName.setText(Order.RateName);
		    }
		    else {
		    	SLO_RateName.setVisibility(View.GONE);
		    }
		    
		    SLO_DateInStr = (TextView) row.findViewById(R.id.SLO_DateInStr);
		    String DIST="";
		    // A distance is shown only when the current location exists with a non-zero latitude
		    // and the order has non-zero coordinates. For example, 1530 m becomes "1.5" plus the
		    // km label, and 850.7 m becomes "850" plus the m label.
		    if ((EldeNoSettings.LocationCur!=null)&&(EldeNoSettings.LocationCur.getLatitude()!=0)&&(Order.LAT!=0)&&(Order.LON!=0)) {
				double dDIST = EldeNoSettings.gps2m(EldeNoSettings.LocationCur.getLatitude(), EldeNoSettings.LocationCur.getLongitude(), Order.LAT, Order.LON);
				if(dDIST >= 1000)
				{
					DIST = new DecimalFormat("#.#").format(dDIST / 1000d) + ctx.getResources().getText(R.string.km).toString();
				}
		    	else
				{
					DIST = Integer.toString((int) dDIST) + ctx.getResources().getText(R.string.m).toString();
				}
		    };
		    // Without DateIn the text is the distance label plus ":" and the distance, or empty.
		    // With DateIn it is "[distance] DateIn", which gives "[] DateIn" when no distance is
		    // known.
		    if (Order.DateIn.length() ==0 ) {
		    	if (DIST.length()>0) {
		    		DIST = ctx.getResources().getText(R.string.DistanceToPassenger).toString()+":"+DIST;
		    	}
		    	SLO_DateInStr.setText(DIST);
		    } else {
		    	SLO_DateInStr.setText("["+DIST+"] "+Order.DateIn);
		    }
		    
		    SLO_TaxiName = (TextView) row.findViewById(R.id.SLO_TaxiName);
			// The taxi name falls back from the order's name to the account name, then to empty
			// text.
			if (Order.TaxiName.length()>0) {
			    SLO_TaxiName.setText(Order.TaxiName);
			} else if (Acc!=null){
			    SLO_TaxiName.setText(Acc.AccountName);
			} else {
			    SLO_TaxiName.setText("");
			}
		    // A zero colour restores the layout's default text colour.
		    if (Order.TaxiNameColor !=0 ) {
	    		int R = Order.TaxiNameColor & 0xFF;
	    		int G = (Order.TaxiNameColor >> 8) & 0xFF;
	    		int B = (Order.TaxiNameColor >> 16) & 0xFF;
	    		SLO_TaxiName.setTextColor(Color.rgb(R, G, B));
		    } else if (TaxiNameDefaultColor != null) {
		    	SLO_TaxiName.setTextColor(TaxiNameDefaultColor);
		    }
		    
		    EnabledIcon = (ImageView) row.findViewById(R.id.SLO_order_icon);
			// The order icon is always hidden in this list.
			EnabledIcon.setVisibility(View.GONE);

			SLO_IMAGE_DISCOUNT = (ImageView) row.findViewById(R.id.SLO_IMAGE_DISCOUNT);
			if (Order.isDiscount) {
				SLO_IMAGE_DISCOUNT.setVisibility (View.VISIBLE);
			} else {
				SLO_IMAGE_DISCOUNT.setVisibility (View.GONE);
			}

			SLO_IMAGE_ISSPECIAL = (ImageView) row.findViewById(R.id.SLO_IMAGE_ISSPECIAL);
			if (Order.isSpecial) {
				SLO_IMAGE_ISSPECIAL.setVisibility (View.VISIBLE);
			} else {
				SLO_IMAGE_ISSPECIAL.setVisibility (View.GONE);
			}

	    }
	    return row;
	}
	
	
}
