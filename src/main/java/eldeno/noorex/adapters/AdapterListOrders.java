/*
 * Displays a list of orders as rows, working from OrderList, which FillOrderList rebuilds by
 * making a new Order from each element of a source list and then notifying the view. For each row,
 * getView looks up the order's account through AccountsManager. If that lookup fails it only sets
 * an error text; otherwise it fills in the trace text, area name, rate, distance from the last
 * known position, date, taxi company name and colors, and the discount and special markers. Child
 * views are looked up once per inflated row and kept in a ViewHolder set as its tag.
 */
package eldeno.noorex.adapters;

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
import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class AdapterListOrders extends ArrayAdapter<Order>{
	
	private Context ctx;
	private LayoutInflater mLayoutInflater;
	private int mResourceId = 0;
	
	
	/**
	 * Read directly by getCount and getItem; a position indexes it straight, so an out-of-range
	 * position throws.
	 */
	public List<Order> OrderList = null;
	
	private class ViewHolder {
		private TextView SLO_TraceStr;
		private TextView SLO_GeoStr;
		private TextView SLO_DateInStr;	
		private TextView SLO_TaxiName;
		private TextView SLO_RateName;
		private ImageView SLO_order_icon;
		private ImageView SLO_IMAGE_DISCOUNT;
		private ImageView SLO_IMAGE_ISSPECIAL;
		/**
		 * Text colors of the taxi name as inflated. They restore the default when a reused row
		 * shows an order without its own taxi name color.
		 */
		private ColorStateList TaxiNameDefaultColors;
		}

	public AdapterListOrders(Context context, int resource) {
		super(context, resource);
		ctx = context;
		mResourceId = resource;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		OrderList = new ArrayList<Order>();
	}
	
	public int getCount() {return OrderList.size();}
	public Order getItem(int position) {return OrderList.get(position);}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 
		 // check if it's recycled
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResourceId, parent, false);
            holder = new ViewHolder();
            holder.SLO_TraceStr = (TextView) convertView.findViewById(R.id.SLO_TraceStr);
            holder.SLO_GeoStr = (TextView) convertView.findViewById(R.id.SLO_GeoStr);
            holder.SLO_DateInStr = (TextView) convertView.findViewById(R.id.SLO_DateInStr);
            holder.SLO_TaxiName = (TextView) convertView.findViewById(R.id.SLO_TaxiName);
            // Read before any color is set, so it holds the layout's own colors.
            holder.TaxiNameDefaultColors = holder.SLO_TaxiName.getTextColors();
            holder.SLO_RateName = (TextView) convertView.findViewById(R.id.SLO_RateName);
            holder.SLO_order_icon = (ImageView) convertView.findViewById(R.id.SLO_order_icon);
            holder.SLO_IMAGE_DISCOUNT = (ImageView) convertView.findViewById(R.id.SLO_IMAGE_DISCOUNT);
            holder.SLO_IMAGE_ISSPECIAL = (ImageView) convertView.findViewById(R.id.SLO_IMAGE_ISSPECIAL);
            convertView.setTag(holder);
        } else {
            // Get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }
        Order order = getItem(position);
        
        DriverAccount Acc = null;
        try {
			// An IndexOutOfBoundsException from the lookup is handled like a null account: only
			// the trace text is replaced, and the row is returned.
			Acc = AccountsManager.getAccountByKey(order.account);
		} catch (IndexOutOfBoundsException e) {
			SetDefaultText(convertView);
			return convertView;
		}
        if(Acc == null) {
			SetDefaultText(convertView);
        	return convertView;
        }
        
        holder.SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        if(order.isPredv) {
			holder.SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));	
        } else {
        	// A zero color means none was given, so green is used. When isPredv is set, yellow is
        	// used whatever the color.
        	if(order.colorFontTrace!=0) {
        		// Красим текст заказа в указанный цвет.
            	int R = (order.colorFontTrace)	& 0xFF; 
            	int G = (order.colorFontTrace >> 8) & 0xFF; 
            	int B = (order.colorFontTrace >> 16) & 0xFF;
    			holder.SLO_TraceStr.setTextColor(Color.rgb(R, G, B));
            } else {
            	holder.SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.green));	
            }
            
        }
        holder.SLO_TraceStr.setText(order.trace);
        
       	// Адрес/район
        holder.SLO_GeoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        
        // get address string
        String addrstring = Acc.ZoneObject.GetGeoName(order.geo);
        // A null or empty name hides the view with GONE, so it takes no space.
        if(addrstring!=null && addrstring.length()>0) {
        	holder.SLO_GeoStr.setVisibility(View.VISIBLE);
        	holder.SLO_GeoStr.setText(addrstring);
        } else {
        	holder.SLO_GeoStr.setVisibility(View.GONE);
        }
        
        // Тариф
        // rateName
        holder.SLO_RateName.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        
        if(order.rateName.length()>0) {
        	holder.SLO_RateName.setVisibility(View.VISIBLE);
        	holder.SLO_RateName.setText(order.rateName);
        }
        else {
        	holder.SLO_RateName.setVisibility(View.GONE);
        }
       
        //	 расстояние от автомобиля до пассажира
        String lenStr = "";
        double DLL = 0;
        // Distance is computed only when the last latitude and the order's coordinates are all
        // non-zero; otherwise lenStr stays empty.
        if(LocalSettings.LastLat!=0 && order.lat!=0 && order.lon!=0) {
        	DLL = LocalSettings.gps2m(LocalSettings.LastLat, LocalSettings.LastLon, order.lat, order.lon);
        	// The gps2m result is treated as metres: 1530 gives "1.5" plus the km label, and 870
        	// gives "870" plus the m label.
        	if(DLL>=1000) {
        		lenStr = new DecimalFormat("#.#").format(DLL/1000)+ ctx.getResources().getText(R.string.km).toString();
        	} else 						{
        		lenStr = Integer.toString((int)DLL)+ ctx.getResources().getText(R.string.m).toString(); 
        	} 
        } 
       
        // With no date, the line shows the distance after its label, or stays empty. With a date
        // it reads like "[1.5km] " followed by the date, or shows the date alone.
        if(order.dateIn.length()==0)  {
        	if(lenStr.length()>0) {
        		lenStr = ctx.getResources().getText(R.string.DistanceToPassenger).toString()+":" + lenStr;
        	}
        	holder.SLO_DateInStr.setText(lenStr);
        } else {
        	if(lenStr.length()>0) {
        		// берем диапозон дистанции в строку для показа
        		lenStr = "[" + lenStr + "] "+order.dateIn; 
        	} else lenStr = order.dateIn;
        	holder.SLO_DateInStr.setText(lenStr);
        }
        
        LogUtils.log("DIST "+ lenStr);
        
        // название таксопарка
        if(order.taxiName.length()>0) {
        	holder.SLO_TaxiName.setText(order.taxiName);
        } else
        holder.SLO_TaxiName.setText(Acc.AccountName); 
        
        if(order.taxiNameColor!=0) {
			int R = (order.taxiNameColor) 	& 0xFF; 
			int G = (order.taxiNameColor >> 8) 	& 0xFF; 
			int B = (order.taxiNameColor >> 16) 	& 0xFF; 
			holder.SLO_TaxiName.setTextColor(Color.rgb(R, G, B));
        }
        else holder.SLO_TaxiName.setTextColor(holder.TaxiNameDefaultColors);

        // Both 0 and 0x00FFFFFF (white in this byte order) mean no cell color. The background is
        // then set to 0, which is fully transparent, so a reused row loses any earlier color.
        if(order.cellColor!=0 && order.cellColor!=0x00FFFFFF) {
        	// Красим фон ячейки в указанный цвет.
        	int R = (order.cellColor)				& 0xFF; 
        	int G = (order.cellColor >> 8)			& 0xFF; 
        	int B = (order.cellColor >> 16)			& 0xFF;
        	convertView.setBackgroundColor(Color.rgb(R, G, B));
	    } else {
	        convertView.setBackgroundColor(0);
	    }
        
    	// The order icon is hidden on every row.
    	holder.SLO_order_icon.setVisibility(View.GONE);
        if(order.isDiscount) 	holder.SLO_IMAGE_DISCOUNT.setVisibility(View.VISIBLE);
        else					holder.SLO_IMAGE_DISCOUNT.setVisibility(View.GONE);
        
        if(order.isSpecial) 	holder.SLO_IMAGE_ISSPECIAL.setVisibility(View.VISIBLE);
        else					holder.SLO_IMAGE_ISSPECIAL.setVisibility(View.GONE);
		
		return convertView;
	}
	
	
	
	/**
	 * Установка текста для заказа по умолчанию при баге
	 * @param v
	 */
	void SetDefaultText(View v) {
		((TextView)v.findViewById(R.id.SLO_TraceStr)).setText("Restart program. Internal error.");
	}

	
	/**
	 * Returns the number of copied orders. A null source returns 0 and leaves the current list as
	 * it is. The source is locked while it is read, so code that locks on the same list cannot
	 * change it during the copy.
	 */
	public int FillOrderList(List<Order> ZakazList_) {
		if(ZakazList_==null) return 0;
		int cnt=0;
		OrderList.clear();
    	synchronized (ZakazList_) {
	    	for(int i=0; i< ZakazList_.size(); i++) {
				OrderList.add(new Order(ZakazList_.get(i)));
				cnt++;
			}
    	}
    	// Makes the attached list view redraw from the rebuilt OrderList.
    	notifyDataSetChanged();
		return cnt;
	}
	
	
	
	
}
