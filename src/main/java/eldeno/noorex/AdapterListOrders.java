/*
 * Shows orders as list rows and keeps its own copy of them in OrderList, which FillOrderList
 * replaces as a whole and the overridden getCount and getItem read. getView reuses rows through a
 * ViewHolder attached as the view tag and looks up the order's account. When that lookup fails, it
 * shows an error text; otherwise it fills the route, zone, rate, distance/date, taxi name, colours
 * and flag icons. Colours arrive as integers with red in the low byte and blue in the third byte,
 * so the same unpacking is used for trace text, taxi name and row background.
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
import java.util.ArrayList;
import java.util.List;

public class AdapterListOrders extends ArrayAdapter<TOrder>
{
    private Context ctx;
    private int mResourceId  = 0;


    /**
     * The adapter reads only this public list, so anything added through ArrayAdapter's own add
     * methods is never shown.
     */
    public List<TOrder> OrderList = null;

    private LayoutInflater mLayoutInflater;

    @Override
    public int getCount() {
        return OrderList.size();
    }

    @Override
    public TOrder getItem(int index)
    {
        return OrderList.get(index);
    }

    public AdapterListOrders(Context context, int resource)
    {
        super(context, resource);
        ctx = context;
        mResourceId = resource;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OrderList = new ArrayList<TOrder>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View row = convertView;

        if (row == null)
        {
            // Views are looked up once per inflated row and cached in the holder, so recycled rows
            // skip findViewById.
            row   = mLayoutInflater.inflate(mResourceId, parent, false);
            holder = new ViewHolder();

            holder.SLO_TraceStr = (TextView)row.findViewById(R.id.SLO_TraceStr);
            holder.SLO_GeoStr = (TextView)row.findViewById(R.id.SLO_GeoStr);
            holder.SLO_DateInStr = (TextView)row.findViewById(R.id.SLO_DateInStr);
            holder.SLO_TaxiName = (TextView)row.findViewById(R.id.SLO_TaxiName);
            // The layout's default taxi-name colours are saved here so a recycled row can go back
            // to them when an order has no colour.
            holder.TaxiNameDefaultColors = holder.SLO_TaxiName.getTextColors();
            holder.SLO_RateName = (TextView)row.findViewById(R.id.SLO_RateName);
            holder.SLO_order_icon = (ImageView)row.findViewById(R.id.SLO_order_icon);
            holder.SLO_IMAGE_DISCOUNT = (ImageView)row.findViewById(R.id.SLO_IMAGE_DISCOUNT);
            holder.SLO_IMAGE_ISSPECIAL = (ImageView)row.findViewById(R.id.SLO_IMAGE_ISSPECIAL);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }

        TOrder Order = getItem(position);
        DriverAccount Acc;
        try {
            // The account lookup may throw IndexOutOfBoundsException for an unknown key, and that
            // case shows the error text like a null account.
            Acc = EldeNoSettings.GetAccountByKey(Order.Account);
        }
        catch (IndexOutOfBoundsException oe)
        {SetDefaultText(row);return row;}

        if (Acc == null) SetDefaultText(row);
        else {

            holder.SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);

            // A yellow trace for isPredv orders takes priority over any custom trace colour, and
            // green is used when no custom colour is set.
            if (Order.isPredv) holder.SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));
            else {
                if (Order.ColorFontTrace != 0)
                {
                    // For 0x0000FF, r is 255 and g and b are 0, which gives pure red, because the
                    // packed order is blue-green-red.
                    int r = Order.ColorFontTrace & 0xFF;
                    int g = (Order.ColorFontTrace >> 8)  & 0xFF;
                    int b = (Order.ColorFontTrace >> 16) & 0xFF;
                    holder.SLO_TraceStr.setTextColor(Color.rgb(r, g, b));
                }
                else holder.SLO_TraceStr.setTextColor(ctx.getResources().getColor(R.color.green));
            }
            holder.SLO_TraceStr.setText(Order.Trace);


            holder.SLO_GeoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);
            // A null or empty zone name hides the view, so rows without a zone don't keep an empty
            // gap.
            String GeoStr = Acc.ZoneObject.GetGeoName(Order.Geo);
            if (GeoStr != null && GeoStr.length() > 0) {
                holder.SLO_GeoStr.setVisibility(View.VISIBLE);
                holder.SLO_GeoStr.setText(GeoStr);
            }
            else holder.SLO_GeoStr.setVisibility(View.GONE);

            holder.SLO_RateName.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontListView);
            if (Order.RateName.length() > 0) {
                holder.SLO_RateName.setVisibility(View.VISIBLE);
                holder.SLO_RateName.setText(Order.RateName);
            }
            else holder.SLO_RateName.setVisibility(View.GONE);



            String DIST = "";

            // A zero coordinate on either side counts as no position, so then no distance is
            // shown.
            if (EldeNoSettings.LastLat != 0 && Order.LAT != 0 && Order.LON != 0)
            {
                double dDIST = EldeNoSettings.gps2m(EldeNoSettings.LastLat, EldeNoSettings.LastLon, Order.LAT, Order.LON);
                // 2340 metres becomes "2.3" with the km unit, while 734.8 metres is truncated to
                // "734" with the m unit.
                if (dDIST >= 1000) {
                    DIST = new DecimalFormat("#.#").format((dDIST / 1000)) + ctx.getResources().getText(R.string.km).toString();
                }
                else DIST = Integer.toString((int)dDIST) + ctx.getResources().getText(R.string.m).toString();
            }

            // With no DateIn, the row shows "label:distance" or stays empty; otherwise the
            // distance is shown in brackets before DateIn, as in "[2.3km] DateIn".
            if (Order.DateIn.length() == 0) {
                if (DIST.length() > 0) DIST = ctx.getResources().getText(R.string.DistanceToPassenger).toString() + ":" + DIST;
                holder.SLO_DateInStr.setText(DIST);
            }
            else {
                if (DIST.length() > 0) DIST = "[" + DIST +"] " + Order.DateIn;
                else DIST = Order.DateIn;
                holder.SLO_DateInStr.setText(DIST);
            }

            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>DIST " + DIST);

            if (Order.TaxiName.length() > 0) holder.SLO_TaxiName.setText(Order.TaxiName);
            else holder.SLO_TaxiName.setText(Acc.AccountName);

            if (Order.TaxiNameColor != 0) {
                int r = Order.TaxiNameColor & 0xFF;
                int g = (Order.TaxiNameColor >> 8)  & 0xFF;
                int b = (Order.TaxiNameColor >> 16) & 0xFF;
                holder.SLO_TaxiName.setTextColor(Color.rgb(r, g, b));
            }
            else holder.SLO_TaxiName.setTextColor(holder.TaxiNameDefaultColors);

            // Both 0 and white (0xFFFFFF) give a transparent background, which also clears a
            // colour left by a recycled row.
            if (Order.CellColor != 0 && Order.CellColor != 0xFFFFFF)
            {
                int r = Order.CellColor & 0xFF;
                int g = (Order.CellColor >> 8)  & 0xFF;
                int b = (Order.CellColor >> 16) & 0xFF;
                row.setBackgroundColor(Color.rgb(r,g,b));
            }
            else row.setBackgroundColor(0);


            // The order icon is hidden for every order.
            holder.SLO_order_icon.setVisibility(View.GONE);

            if (Order.isDiscount) holder.SLO_IMAGE_DISCOUNT.setVisibility(View.VISIBLE);
            else holder.SLO_IMAGE_DISCOUNT.setVisibility(View.GONE);
            if (Order.isSpecial) holder.SLO_IMAGE_ISSPECIAL.setVisibility(View.VISIBLE);
            else holder.SLO_IMAGE_ISSPECIAL.setVisibility(View.GONE);


        }
        return row;
    }


    void SetDefaultText(View row)
    {

        TextView TraceStr = (TextView)row.findViewById(R.id.SLO_TraceStr);
        // Only the trace view gets this text, so the other views keep whatever they held before.
        TraceStr.setText("Restart program. Internal error.");


    }

    /**
     * Copies each order through TOrder's copy constructor while holding the source list's lock, so
     * the adapter's data does not follow later changes to that list. It returns how many orders
     * were copied, and a null argument leaves the current list and the display unchanged and
     * returns 0.
     */
    public int FillOrderList(List<TOrder> NewOrderList)
    {
        int Res = 0;
        if (NewOrderList != null) {
            OrderList.clear();
            synchronized (NewOrderList) {
                for (int j = 0; j < NewOrderList.size(); j++) {
                    OrderList.add(new TOrder(NewOrderList.get(j)));
                    Res++;
                }
            }
            // Without this call, the ListView would keep using the old count and rows.
            notifyDataSetChanged();
        }
        return Res;
    }

    /**
     * Holds each inflated row's child views, plus the taxi name's original colours, for reuse when
     * the row is recycled.
     */
    private class ViewHolder
    {
        private TextView SLO_TraceStr;
        private TextView SLO_GeoStr;
        private TextView SLO_DateInStr;
        private TextView SLO_TaxiName;
        private TextView SLO_RateName;
        private ImageView  SLO_order_icon, SLO_IMAGE_DISCOUNT,SLO_IMAGE_ISSPECIAL;
        private ColorStateList TaxiNameDefaultColors;
    }



}
