/*
 * Shows one flat list of the free orders of every enabled account in EldeNoSettings.Accounts,
 * reading the shared lists directly without copying them or taking locks. getCount comes from
 * EldeNoSettings.GetFreeOrdersCount and getItem walks the accounts to map a flat index to an
 * order. When the two disagree, getItem returns null and the row shows the error text from
 * SetDefaultText. getView binds the same fields as the per-zone list, plus a background colour for
 * each cell.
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
public class AdapterFreeOrdersClass extends
		ArrayAdapter<TOrder> {
	private ImageView SLO_order_icon = null;
	private ImageView SLO_IMAGE_DISCOUNT = null;
	private ImageView SLO_IMAGE_ISSPECIAL = null;
	private TextView SLO_TraceStr = null;
	private TextView SLO_GeoStr = null;
	private TextView SLO_DateInStr = null;
	private TextView SLO_TaxiName = null;
	private TextView SLO_RateName = null;
	private ColorStateList TaxiNameDefaultColors = null;
	private Context ctx;

	public AdapterFreeOrdersClass(Context ctx_,int textViewResourceId) {
		super(ctx_,textViewResourceId);
		ctx = ctx_;
	}

	public int getCount() {
        return EldeNoSettings.GetFreeOrdersCount();
	}
	
	 // free orders of all enabled accounts, in account order
	 public TOrder getItem(int index) {
		// For accounts A (enabled, 2 orders), B (disabled, 3 orders) and C (enabled, 1 order),
		// indexes 0 and 1 map to A's orders, index 2 to C's order, and index 3 returns null.
		int Count = 0;
		for (int i=0;i<EldeNoSettings.Accounts.size();i++){
			if (EldeNoSettings.Accounts.get(i).isEnabled) {
				for (int j=0;j<EldeNoSettings.Accounts.get(i).FreeOrderObject.OrderList.size();j++) {
					if (index==Count) {
						return EldeNoSettings.Accounts.get(i).FreeOrderObject.OrderList.get(j);
					}
					Count++;
				}
			}
		}
		return null;
	  }

	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
	    if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
	      // The default colours are captured again on each inflation and are later used for orders
	      // without a taxi-name colour.
	      TaxiNameDefaultColors = ((TextView) row.findViewById(R.id.SLO_TaxiName)).getTextColors();
	    }

	    TOrder Order=getItem(position);

			// Only the trace text is replaced by the error message; the other views keep their
			// earlier content.
			if (Order==null)
			{
				SetDefaultText(row);
			} else {
                DriverAccount Acc;

				// A lookup that throws IndexOutOfBoundsException ends binding early with the error
				// text.
				try {
					Acc = EldeNoSettings.GetAccountByKey(Order.Account);
				} catch (IndexOutOfBoundsException e) {
					SetDefaultText(row);
					return row;
				}

				if (Acc == null) {
					SetDefaultText(row);
				} else {

					SLO_TraceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
					SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);
					if (Order.isPredv) {
						SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));
					} else {
						// colours are stored as BGR
						if (Order.ColorFontTrace != 0) {
							int R = Order.ColorFontTrace & 0xFF;
							int G = (Order.ColorFontTrace >> 8) & 0xFF;
							int B = (Order.ColorFontTrace >> 16) & 0xFF;
							SLO_TraceStr.setTextColor(Color.rgb(R, G, B));
						} else {
							SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.green));
						}
					}
					SLO_TraceStr.setText(Order.Trace);

					SLO_GeoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);
					SLO_GeoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);

					String GeoStr = Acc.ZoneObject.GetGeoName(Order.Geo);
					// A null zone name is treated like an empty one and hides the zone view.
					if ((GeoStr != null) && (GeoStr.length() > 0)) {
						SLO_GeoStr.setVisibility(View.VISIBLE);
						SLO_GeoStr.setText(GeoStr);
					} else {
						SLO_GeoStr.setVisibility(View.GONE);
					}

					SLO_RateName = (TextView) row.findViewById(R.id.SLO_RateName);
					SLO_RateName.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);

					if (Order.RateName.length() > 0) {
						SLO_RateName.setVisibility(View.VISIBLE);
						SLO_RateName.setText(Order.RateName);
					} else {
						SLO_RateName.setVisibility(View.GONE);
					}

					SLO_DateInStr = (TextView) row.findViewById(R.id.SLO_DateInStr);
					String DIST = "";
					// The position comes from LastLat and LastLon, and a zero LastLat counts as no
					// position. Distances of 1000 m or more are shown in km with one decimal.
					if ((EldeNoSettings.LastLat != 0) && (Order.LAT != 0) && (Order.LON != 0)) {
						double dDIST = EldeNoSettings.gps2m(EldeNoSettings.LastLat, EldeNoSettings.LastLon, Order.LAT, Order.LON);
						if (dDIST >= 1000) {
							DIST = new DecimalFormat("#.#").format(dDIST / 1000d) + ctx.getResources().getText(R.string.km).toString();
						} else {
							DIST = Integer.toString((int) dDIST) + ctx.getResources().getText(R.string.m).toString();
						}
					}
					if (Order.DateIn.length() == 0) {
						if (DIST.length() > 0) {
							DIST = ctx.getResources().getText(R.string.DistanceToPassenger).toString() + ":" + DIST;
						}
						SLO_DateInStr.setText(DIST);
					} else {
						SLO_DateInStr.setText("[" + DIST + "] " + Order.DateIn);
					}
					if (EldeNoSettings.isPrintDebug) {
						EldeNoSettings.PrintDebug("====>DIST " + DIST);
					}
					SLO_TaxiName = (TextView) row.findViewById(R.id.SLO_TaxiName);
					if (Order.TaxiName.length() > 0) {
						SLO_TaxiName.setText(Order.TaxiName);
					} else {
						SLO_TaxiName.setText(Acc.AccountName);
					}
					if (Order.TaxiNameColor != 0) {
						int R = Order.TaxiNameColor & 0xFF;
						int G = (Order.TaxiNameColor >> 8) & 0xFF;
						int B = (Order.TaxiNameColor >> 16) & 0xFF;
						SLO_TaxiName.setTextColor(Color.rgb(R, G, B));
					} else if (TaxiNameDefaultColors != null) {
						SLO_TaxiName.setTextColor(TaxiNameDefaultColors);
					}

					// white cell colour means no background
					if ((Order.CellColor != 0) && (Order.CellColor != 0x00FFFFFF)) {
						int R = Order.CellColor & 0xFF;
						int G = (Order.CellColor >> 8) & 0xFF;
						int B = (Order.CellColor >> 16) & 0xFF;
						int BackColor=Color.rgb(R, G, B);
						row.setBackgroundColor(BackColor);
					} else {
						row.setBackgroundColor(Color.TRANSPARENT);
					}


					SLO_order_icon = (ImageView) row.findViewById(R.id.SLO_order_icon);
					SLO_order_icon.setVisibility(View.GONE);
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
			}
	    return row;
	  }
	 
	 /**
	  * Sets only the trace text; the other views of the row are left unchanged.
	  */
	 void SetDefaultText(View row){
			
		    SLO_TraceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
		    SLO_TraceStr.setText("Restart program. Internal error.");
	 }
	
}
