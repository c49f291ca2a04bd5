/*
 * Shows the free orders of one driver account that fall in one zone. The constructor copies the
 * matching orders from the account's FreeOrderObject into its own freeOrderObject. Count, item and
 * view calls read only that copy, so later changes in the account show up only after FillOrderList
 * runs again. getView binds the same fields as the combined free-orders list. It looks up the
 * order's account by key for its zone name and display name, and still fills the row when that
 * account is missing.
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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.SimpleOrdersList;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;

public class AdapterFreeOrdersByGeoClass extends ArrayAdapter<Order> {

    private ImageView EnabledIcon;
    private TextView SLO_DateInStr;
    private TextView SLO_GeoStr;
    private ImageView SLO_IMAGE_DISCOUNT;
    private ImageView SLO_IMAGE_ISSPECIAL;
    private TextView SLO_RateName;
    private TextView SLO_TaxiName;
    private TextView SLO_TraceStr;
    private ColorStateList SLO_TaxiNameDefaultColors;

    /**
     * Zone and account keys are fixed at construction; -1 is only the initial value, which the
     * constructor overwrites.
     */
    private int geo=-1;
    private int account=-1;

    private Context context;

    /**
     * Public so other code can read the filtered copy directly; it is built for the same account
     * key as the adapter.
     */
    public SimpleOrdersList freeOrderObject=null;

    public AdapterFreeOrdersByGeoClass(Context ctx, int textViewResourceId, int NewGeo, int NewAccount) {
        super(ctx, textViewResourceId);

        geo = NewGeo;
        account = NewAccount;
        context = ctx;

        freeOrderObject = new SimpleOrdersList(NewAccount);

        FillOrderList();
    }

    /**
     * Rebuilds the copy from scratch; this method does not notify the view, so call
     * notifyDataSetChanged afterwards to show new orders.
     */
    public void FillOrderList() {

        freeOrderObject.orderList.clear();

        DriverAccount DA = AccountsManager.getAccountByKey(account);

        // Locks the account's order list during the scan, so code that also synchronizes on that
        // list cannot change it between the size check and get.
        synchronized (DA.FreeOrderObject.orderList) {
            // An order matches when its geo equals the adapter's, or when both are zero or below,
            // so an adapter built with geo 0 also takes orders with geo -1. Each match is copied
            // with the Order copy constructor rather than shared.
            for (int i = 0; i < DA.FreeOrderObject.orderList.size(); i++) {
                //free order add to Simple
                if (DA.FreeOrderObject.orderList.get(i).geo == geo || (geo<=0 && DA.FreeOrderObject.orderList.get(i).geo<=0))
                    freeOrderObject.orderList.add(new Order(DA.FreeOrderObject.orderList.get(i)));
            }
        }
    }

    @Override
    public int getCount() {
        return freeOrderObject.orderList.size();
    }


    @Override
    public Order getItem(int index) {
        // Reads only the copy; the index must be below the size set by the last fill.
        return freeOrderObject.orderList.get(index);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
            SLO_TaxiNameDefaultColors = ((TextView) row.findViewById(R.id.SLO_TaxiName)).getTextColors();
        } else {
            row = convertView;
        }

        Order data = getItem(position);
        if (data == null)
            return row;

        // May be null when the account was removed; the zone and name code below checks for that.
        DriverAccount DA = AccountsManager.getAccountByKey(data.account);


        SLO_TraceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
        SLO_TraceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        SLO_TraceStr.setText(data.trace);

        // Yellow marks a preliminary order and wins over colorFontTrace. A set color is split into
        // low byte red, next byte green and third byte blue, so 0x00FF8040 gives R=0x40, G=0x80,
        // B=0xFF.
        if (data.isPredv==true)
            SLO_TraceStr.setTextColor(context.getResources().getColor(R.color.yellow));
        else
        if (data.colorFontTrace != 0) {
            int R, G, B;
            R = data.colorFontTrace & 0x0000FF;
            G = (data.colorFontTrace >> 8) & 0x0000FF;
            B = (data.colorFontTrace >> 16) & 0x0000FF;

            SLO_TraceStr.setTextColor(Color.rgb(R, G, B));
        } else
            SLO_TraceStr.setTextColor(context.getResources().getColor(R.color.green));


        SLO_GeoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);
        SLO_GeoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);

        // Starts empty, so a missing account hides the zone line.
        String geoData="";
        if (DA!=null)
            geoData = DA.ZoneObject.GetGeoName(data.geo);
        if (geoData.length() > 0) {
            SLO_GeoStr.setVisibility(View.VISIBLE);
            SLO_GeoStr.setText(geoData);
        } else {
            SLO_GeoStr.setVisibility(View.GONE);
        }

        SLO_RateName = (TextView) row.findViewById(R.id.SLO_RateName);
        SLO_RateName.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        if (data.rateName!=null && data.rateName.length()<=0) {
            SLO_RateName.setVisibility(View.GONE);
        }
        else {
            SLO_RateName.setVisibility(View.VISIBLE);
            SLO_RateName.setText(data.rateName);
        }

        SLO_DateInStr = (TextView) row.findViewById(R.id.SLO_DateInStr);


        String distance="";

        // The distance needs a current location with a non-zero latitude and non-zero order
        // coordinates.
        if (LocalSettings.LocationCur != null &&
                LocalSettings.LocationCur.getLatitude() != 0 &&
                data.lat != 0 &&
                data.lon != 0) {
            //расстояние до пассажира
            double distanceD = LocalSettings.gps2m(LocalSettings.LocationCur.getLatitude(),
                    LocalSettings.LocationCur.getLongitude(),
                    data.lat,
                    data.lon);

            // 1234 m shows as "1.2" plus the km text; 850.7 m shows as "850" plus the m text.
            if (distanceD>=1000) {
                DecimalFormat df = new DecimalFormat("#.#");
                distance = df.format(distanceD/1000)+ context.getResources().getText(R.string.km).toString();
            }
            else
                distance = Integer.toString((int)distanceD)+ context.getResources().getText(R.string.m).toString();
        }

        // Only an empty, non-null date shows the labelled distance alone; a null date takes the
        // bracketed form with nothing after the bracket.
        if (data.dateIn!=null && data.dateIn.length()==0) {
            if (distance.length()>0)
                distance = context.getResources().getText(R.string.DistanceToPassenger).toString()+":"+distance;

            SLO_DateInStr.setText(distance);
        } else {
            SLO_DateInStr.setText("["+distance+"] "+(data.dateIn!=null? data.dateIn : ""));
        }

        SLO_TaxiName = (TextView) row.findViewById(R.id.SLO_TaxiName);
        // The name falls back from the order's firm name to the account name, then to an empty
        // string when the account is gone. A zero taxiNameColor restores the colors captured at
        // inflation, so a recycled row drops an earlier firm color.
        if (data.taxiName!=null && data.taxiName.length()>0)
            SLO_TaxiName.setText(data.taxiName);
        else if (DA!=null)
            SLO_TaxiName.setText(DA.AccountName);
        else
            SLO_TaxiName.setText("");

        //наименование фирмы
        if (data.taxiNameColor != 0) {
            int R, G, B;
            R = data.taxiNameColor & 0x0000FF;
            G = (data.taxiNameColor >> 8) & 0x0000FF;
            B = (data.taxiNameColor >> 16) & 0x0000FF;

            SLO_TaxiName.setTextColor(Color.rgb(R, G, B));
        } else if (SLO_TaxiNameDefaultColors != null)
            SLO_TaxiName.setTextColor(SLO_TaxiNameDefaultColors);

        EnabledIcon = (ImageView) row.findViewById(R.id.SLO_order_icon);
        // The order icon is always hidden; the two badges below are set both ways because rows are
        // recycled.
        EnabledIcon.setVisibility(View.GONE);

        SLO_IMAGE_DISCOUNT = (ImageView) row.findViewById(R.id.SLO_IMAGE_DISCOUNT);
        if (data.isDiscount)
            SLO_IMAGE_DISCOUNT.setVisibility(View.VISIBLE);
        else
            SLO_IMAGE_DISCOUNT.setVisibility(View.GONE);

        SLO_IMAGE_ISSPECIAL = (ImageView) row.findViewById(R.id.SLO_IMAGE_ISSPECIAL);
        if (data.isSpecial)
            SLO_IMAGE_ISSPECIAL.setVisibility(View.VISIBLE);
        else
            SLO_IMAGE_ISSPECIAL.setVisibility(View.GONE);

        return row;
    }

}
