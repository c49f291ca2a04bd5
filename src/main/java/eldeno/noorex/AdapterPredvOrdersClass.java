/*
 * Shows the preliminary orders of every account that is enabled and not local as one flat list,
 * reading the count and the items live from EldeNoSettings.Accounts. getCount and getItem apply
 * the same filter in the same order, so a position maps to the same order in both. getView looks
 * up the owning account and fills the shared row layout with the trace, area, rate, date, taxi
 * name and discount mark. It hides the status icon and offers no confirm button.
 */
package eldeno.noorex;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterPredvOrdersClass extends ArrayAdapter<SimpleOrdersListClass.Order>
{
	/**
	 * The widget fields are reassigned on each getView call and only refer to the row bound last.
	 */
	private TextView SLO_TraceStr;
	private TextView SLO_DateInStr;
	private TextView SLO_GeoStr;
	private TextView SLO_TaxiName;
	private TextView SLO_RateName;
	private ImageView EnabledIcon;
	private ImageView SLO_IMAGE_DISCOUNT;
    private Context ctx = null;

	public AdapterPredvOrdersClass(Context context, int _textViewResourceId) {
		super(context, _textViewResourceId);
        ctx = context;
	}
	
	/**
	 * Adds up the PredvOrderObject list sizes of the accounts that are enabled and not isLocal; a
	 * null Accounts list gives 0. For example, an enabled remote account with 4 orders and an
	 * enabled local account with 2 give 4.
	 */
	public int getCount()
	{
        int Count = 0;
        If: {
            if ( EldeNoSettings.Accounts == null ) {
                Count = 0;
            } else {
                for(int i=0; i<EldeNoSettings.Accounts.size(); i++) {
                    DriverAccount Acc = EldeNoSettings.Accounts.get(i);
                    if ( Acc.isEnabled && ! Acc.isLocal ) {
                        Count = Count + Acc.PredvOrderObject.OrderList.size();
                    }
                }
            }
        }	
		return Count;
	}

	/**
	 * Uses the same filter and order as getCount, so positions line up with it. With remote lists
	 * of 1 and 2 orders, index 2 is the second order of the second account. An index past the end
	 * returns null, and a null Accounts list is not checked here.
	 */
	public SimpleOrdersListClass.Order getItem(int index) {
        SimpleOrdersListClass.Order s = null;
        int Count = 0;
        for(int i=0; i<EldeNoSettings.Accounts.size(); i++) {
            DriverAccount Acc = EldeNoSettings.Accounts.get(i);
            if ( Acc.isEnabled && ! Acc.isLocal ) {
                for(int j=0; j<Acc.PredvOrderObject.OrderList.size(); j++) {
                    if ( index == Count ) {
                        return Acc.PredvOrderObject.OrderList.get(j);
                    }
                    Count++;
                }
            }
        }			
		return s;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
      View row = convertView;

      // Inflates the same row layout that the my-orders adapter uses, so this adapter reuses its
      // views.
      if ( row == null ){
          LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
      }

      SimpleOrdersListClass.Order Order = getItem(position);
      DriverAccount Acc = null;
	  // When the item is null or its account cannot be found, the row is returned without being
	  // filled.
	  if (Order != null) {		 
        try {
	    	Acc = EldeNoSettings.GetAccountByKey(Order.Account);
	    	if ( Acc == null ) {
	    		return row;
	    	}
        } catch (IndexOutOfBoundsException e) {
	    	return row;
        }  		    	 
		
		SLO_TraceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
        SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_SP,EldeNoSettings.PropFontOrders);
		// Unlike the my-orders list, this adapter sets no trace colour, so the colour comes from
		// the layout or stays as the recycled row had it.
		SLO_TraceStr.setText(Order.Trace);

		SLO_GeoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);

		// The area line is hidden when GetGeoName returns an empty string.
		String GeoStr = Acc.ZoneObject.GetGeoName(Order.Geo);
		if ( GeoStr.length() > 0 )
		{
			SLO_GeoStr.setText(GeoStr);
			SLO_GeoStr.setVisibility(View.VISIBLE);
		} else {
			SLO_GeoStr.setVisibility(View.GONE);
		}
		
		SLO_RateName = (TextView) row.findViewById(R.id.SLO_RateName);
		if ( Order.RateName.length() > 0 )
		{
			SLO_RateName.setVisibility(View.VISIBLE);
			SLO_RateName.setText(Order.RateName);
		} else {
			SLO_RateName.setVisibility(View.GONE);
		}

		
		SLO_DateInStr = (TextView) row.findViewById(R.id.SLO_DateInStr);
		SLO_DateInStr.setText(Order.DateIn);
		
		SLO_TaxiName = (TextView) row.findViewById(R.id.SLO_TaxiName);
		// When the order has no taxi name, the owning account's name is shown instead.
		if ( Order.TaxiName.length() > 0 )
		{
			SLO_TaxiName.setText(Order.TaxiName);
		} else {
			SLO_TaxiName.setText(Acc.AccountName);
		}
        SLO_TaxiName.setTextSize(TypedValue.COMPLEX_UNIT_SP,EldeNoSettings.PropFontLPSrcFree);
		// Red comes from the low byte, green from the next byte and blue from the third. A zero
		// value leaves the colour unchanged.
		if ( Order.TaxiNameColor != 0 )
		{
			int r = (Order.TaxiNameColor & 0xff),
			     g = (Order.TaxiNameColor>>8 & 0xff),
			     b = (Order.TaxiNameColor>>16 & 0xff);
			SLO_TaxiName.setTextColor(Color.rgb(r,g,b));
		}
		
        EnabledIcon = (ImageView) row.findViewById(R.id.SLO_order_icon);
        // The status clock icon is always hidden, because this list marks no current order.
        EnabledIcon.setVisibility(View.GONE);
        SLO_IMAGE_DISCOUNT = (ImageView) row.findViewById(R.id.SLO_IMAGE_DISCOUNT);
        if ( Order.isDiscount ) {
            SLO_IMAGE_DISCOUNT.setVisibility(View.VISIBLE);
        } else {
            SLO_IMAGE_DISCOUNT.setVisibility(View.GONE);
        }

	  }
      return row;
    }
	
}
