/*
 * Turns the orders of the enabled accounts into list rows and lets the driver confirm the orders
 * that are waiting for confirmation. getCount and getItem walk EldeNoSettings.Accounts with the
 * same filter and in the same order, so a list position always names the same order in both.
 * getView gets the order for a position, looks up its owning account by key, and fills the
 * recycled or newly inflated row. It reads shared global settings for font sizes and for the
 * current order. The confirm button sends a PREI command through the account that holds the order.
 */
package eldeno.noorex;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the orders of every enabled account in EldeNoSettings.Accounts as one flat list. The
 * adapter's own item storage is never used, so the count and the items are read live from the
 * accounts on each call.
 */
public class AdapterMyOrdersClass extends ArrayAdapter<SimpleOrdersListClass.Order>
{
	/**
	 * These widget fields only point at the row that getView bound last; each call reassigns them,
	 * so they keep no state for any row between calls.
	 */
	private TextView SLO_TraceStr;
	private TextView SLO_DateInStr;
	private TextView SLO_GeoStr;
	private TextView SLO_TaxiName;
	private TextView SLO_RateName;
	private Button SLO_ConfirmOrder;
	private ImageView EnabledIcon;
	private ImageView SLO_IMAGE_DISCOUNT;
    /**
     * The context is kept so that getView can resolve colour resources.
     */
    private Context ctx = null;

	public AdapterMyOrdersClass(Context ctx_, int textViewResourceId) {
		super(ctx_, textViewResourceId);
        ctx = ctx_;
	}
	
	public int getCount()
	{
        // The count is the sum of the order list sizes of the enabled accounts. For example,
        // enabled accounts with 2 and 3 orders plus a disabled account with 5 give 5. A null
        // Accounts list gives 0. The labelled block only groups the statements.
        int Count = 0;
        If: {
            if ( EldeNoSettings.Accounts == null ) {
                Count = 0;
            } else {
                for(int i=0; i<EldeNoSettings.Accounts.size(); i++) {
                    if ( EldeNoSettings.Accounts.get(i).isEnabled ) {
                        Count = Count + EldeNoSettings.Accounts.get(i).MyOrdersObject.OrderList.size();
                    }
                }
            }
        }	
		return Count;
	}

	/**
	 * Counts orders across the enabled accounts in the same sequence as getCount. With lists of 2
	 * and 3 orders, index 3 matches j=1 of the second account, which is its second order. An index
	 * at or past the total returns null. This method does not check Accounts for null, unlike
	 * getCount.
	 */
	public SimpleOrdersListClass.Order getItem(int index) {
        SimpleOrdersListClass.Order s = null;
        int Count = 0;
        for(int i=0; i<EldeNoSettings.Accounts.size(); i++) {
            if ( EldeNoSettings.Accounts.get(i).isEnabled ) {
                for(int j=0; j<EldeNoSettings.Accounts.get(i).MyOrdersObject.OrderList.size(); j++) {
                    if ( index == Count ) {
                        return EldeNoSettings.Accounts.get(i).MyOrdersObject.OrderList.get(j);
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

      // A recycled row is reused as it is. Otherwise the layout is inflated without being attached
      // to the parent, as an adapter row must be.
      if ( row == null ){
          LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
      }

      SimpleOrdersListClass.Order Order = getItem(position);
      DriverAccount Acc = null;
	  // A null item or an owner that cannot be found, whether the lookup returns null or throws
	  // IndexOutOfBoundsException, returns the row without filling it.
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
		SLO_TraceStr.setText(Order.Trace);
        // Colour precedence: preliminary orders are always yellow. Otherwise a nonzero
        // ColorFontTrace is used, and failing that the text is green.
        if ( Order.isPredv )
        {
            SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));
        } else if ( Order.ColorFontTrace != 0 ) {
			// The stored colour keeps red in the low byte, green in the next byte and blue in the
			// third. For example, 0x00FF00 gives r=0, g=255, b=0, which is green.
			int r = (Order.ColorFontTrace & 0xff),
			     g = (Order.ColorFontTrace>>8 & 0xff),
			     b = (Order.ColorFontTrace>>16 & 0xff);
			SLO_TraceStr.setTextColor(Color.rgb(r,g,b));
		} else {
            SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.green));
        }
		
		SLO_GeoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);

		String GeoStr = Acc.ZoneObject.GetGeoName(Order.Geo);
		// The area line is hidden, not left blank, when GetGeoName returns an empty string for the
		// order's area.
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
		// When the order carries no taxi name, the owning account's name is shown instead.
		if ( Order.TaxiName.length() > 0 )
		{
			SLO_TaxiName.setText(Order.TaxiName);
		} else {
			SLO_TaxiName.setText(Acc.AccountName);
		}
        SLO_TaxiName.setTextSize(TypedValue.COMPLEX_UNIT_SP,EldeNoSettings.PropFontLPSrcFree);
		// A zero TaxiNameColor leaves the text colour as it is. A nonzero value is split into
		// channels with the same byte layout as ColorFontTrace.
		if ( Order.TaxiNameColor != 0 )
		{
			int r = (Order.TaxiNameColor & 0xff),
			     g = (Order.TaxiNameColor>>8 & 0xff),
			     b = (Order.TaxiNameColor>>16 & 0xff);
			SLO_TaxiName.setTextColor(Color.rgb(r,g,b));
		}
		
		SLO_ConfirmOrder = (Button) row.findViewById(R.id.SLO_ConfirmOrder);
		// The row position is stored as the button's tag so that the click handler can find which
		// order was tapped.
		SLO_ConfirmOrder.setTag( position );
		if ( !Order.isPredvWaitConfirmGet )
		{
			SLO_ConfirmOrder.setVisibility(View.GONE);
		} else {
			SLO_ConfirmOrder.setVisibility(View.VISIBLE);
			// On a click, the handler fetches the order again from the tagged position. It then
			// searches the enabled accounts for the order with the same UniKey to find the account
			// that holds it. It clears the order's waiting flag and sends PREI KEY="<UniKey>"
			// through that account, for example PREI KEY="57", and stops at the first match.
			SLO_ConfirmOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int myButtonID = (Integer) v.getTag();
					
					SimpleOrdersListClass.Order Order = getItem(myButtonID);
					if (Order != null) {
                        for(int i=0; i<EldeNoSettings.Accounts.size(); i++) {
                            if ( EldeNoSettings.Accounts.get(i).isEnabled ) {
                                for(int j=0; j<EldeNoSettings.Accounts.get(i).MyOrdersObject.OrderList.size(); j++) {
                                    SimpleOrdersListClass.Order Order2 = EldeNoSettings.Accounts.get(i).MyOrdersObject.OrderList.get(j);
                                    if ( Order2.UniKey == Order.UniKey ) {
                                        Order.isPredvWaitConfirmGet = false;
										EldeNoSettings.Accounts.get(i).SendTCPCommand("PREI KEY=\""+Integer.toString(Order.UniKey)+"\"");
										return;
                                    }
                                }
                            }
                        }
					}					
				}   
	          });			
		}

        EnabledIcon = (ImageView) row.findViewById(R.id.SLO_order_icon);
        // CurrentAccountZakaz of -1 means there is no current order, so every row shows the pause
        // clock. Otherwise only the order whose UniKey equals ZakazUniKey of that account shows
        // the play clock.
        if ( EldeNoSettings.CurrentAccountZakaz != -1 ) {
            if ( EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz).ZakazUniKey == Order.UniKey ) {
                EnabledIcon.setImageResource(R.drawable.clock_play);
            } else {
                EnabledIcon.setImageResource(R.drawable.clock_pause);
            }
        } else {
            EnabledIcon.setImageResource(R.drawable.clock_pause);
        }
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
