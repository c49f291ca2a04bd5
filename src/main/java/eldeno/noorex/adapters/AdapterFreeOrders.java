/*
 * Shows the free orders of all enabled driver accounts as one continuous list. getItem walks
 * AccountsManager.driverAccountList in order, skips disabled accounts and counts each account's
 * free orders, so positions follow account order first and then order within each account. The
 * count comes from AccountsManager.getFreeOrdersCount. getView looks up the order's account by key
 * to get its zone names and display name, then binds the trace, zone, rate, distance, date, firm
 * name, colors and badges. Each of these is reset, so a recycled row never keeps values from an
 * earlier order. When the order or its account cannot be found, the row only gets an error text.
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

import org.apache.commons.lang3.StringUtils;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class AdapterFreeOrders extends ArrayAdapter<Order> {

    private ImageView orderIcon;
    private ImageView imageDiscount;
    private ImageView imageIsSpecial;
    private TextView traceStr;
    private TextView geoStr;
    private TextView rateName;
    private TextView dateInStr;
    private TextView taxiName;
    /**
     * Captured from the layout the first time a row is inflated; it restores the firm name color
     * on rows whose order has no color of its own.
     */
    private ColorStateList taxiNameDefaultColors;

    private Context ctx;

    public AdapterFreeOrders(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        ctx = context;
    }


    @Override
    public int getCount() {
        return AccountsManager.getFreeOrdersCount();
    }


    /**
     * Maps a flat position to an order by counting across accounts. For example, take account A
     * enabled with 2 orders, B disabled with 3, and C enabled with 1: index 2 skips A's two orders
     * and all of B, and returns C's first order. An index past the last order returns null.
     */
    @Override
    public Order getItem(int index) {
        int count = 0;
        for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
            DriverAccount data = AccountsManager.driverAccountList.get(i);

            if (data.isEnabled == false) //не показываем офф-аккаунты
                continue;

            for (int j = 0; j < data.FreeOrderObject.orderList.size(); j++) {
                //search number
                if (index == count)
                    return data.FreeOrderObject.orderList.get(j);

                count++;
            }

        }

        return null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
            taxiNameDefaultColors = ((TextView) row.findViewById(R.id.SLO_TaxiName)).getTextColors();
        } else {
            row = convertView;
        }


        Order data = getItem(position);

        if (data == null) {
            SetDefaultText(row);
            return row;
        }

        DriverAccount DA = null;
        try {
            DA = AccountsManager.getAccountByKey(data.account);
        } catch (IndexOutOfBoundsException ex) {//при рестарте программы возможна ошибка
            SetDefaultText(row);
            return row;
        }

        if (DA == null) {
            SetDefaultText(row);
            return row;
        }


        traceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
        traceStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        // A preliminary order always shows yellow, whatever its colorFontTrace is; otherwise a
        // non-zero colorFontTrace is used, and zero falls back to green.
        if (data.isPredv == true)
            traceStr.setTextColor(ctx.getResources().getColor(R.color.yellow));
        else
        if (data.colorFontTrace != 0) {
            int R, G, B;
            // The low byte is red, the next byte green and the third byte blue, so 0x00FF8040
            // gives R=0x40, G=0x80, B=0xFF.
            R = data.colorFontTrace & 0x0000FF;
            G = (data.colorFontTrace >> 8) & 0x0000FF;
            B = (data.colorFontTrace >> 16) & 0x0000FF;

            traceStr.setTextColor(Color.rgb(R, G, B));
        } else
            traceStr.setTextColor(ctx.getResources().getColor(R.color.green));

        traceStr.setText(data.trace);


        geoStr = (TextView) row.findViewById(R.id.SLO_GeoStr);
        geoStr.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);

        String geoData = DA.ZoneObject.GetGeoName(data.geo);
        if (geoData != null && geoData.length() > 0) {
            geoStr.setText(geoData);
            geoStr.setVisibility(View.VISIBLE);
        } else {
            geoStr.setVisibility(View.GONE);
        }

        rateName = (TextView) row.findViewById(R.id.SLO_RateName);
        rateName.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontListView);
        if (!StringUtils.isEmpty(data.rateName)) {
            rateName.setText(data.rateName);
            rateName.setVisibility(View.VISIBLE);
        } else {
            rateName.setVisibility(View.GONE);
        }

        dateInStr = (TextView) row.findViewById(R.id.SLO_DateInStr);

        String distance="";

        // Distance is shown only when both the last known latitude and the order's coordinates are
        // non-zero; otherwise it stays empty.
        if (LocalSettings.LastLat != 0 &&
                data.lat != 0 &&
                data.lon != 0) {
            //расстояние до пассажира
            double distanceM = LocalSettings.gps2m(LocalSettings.LastLat,
                    LocalSettings.LastLon,
                    data.lat,
                    data.lon);

            // From 1000 m up the distance is shown in km with at most one decimal, so 1234 m gives
            // "1.2" plus the km text; below that, whole meters are shown, so 850.7 gives "850".
            if (distanceM>=1000) {
                DecimalFormat df = new DecimalFormat("#.#");
                distance = df.format(distanceM/1000)+ctx.getResources().getText(R.string.km).toString();
            }
            else
                distance = Integer.toString((int)distanceM)+ctx.getResources().getText(R.string.m).toString();
        }

        // Without a date the row shows only the labelled distance; with a date the distance goes
        // in brackets before it, and shows as "[] " when no distance was computed.
        if (StringUtils.isEmpty(data.dateIn)) {
            if (distance.length()>0)
                distance = ctx.getResources().getText(R.string.DistanceToPassenger).toString()+":"+distance;

            dateInStr.setText(distance);
        } else {
            dateInStr.setText("["+distance+"] "+data.dateIn);
        }

        LogUtils.log("DIST " + distance);

        taxiName = (TextView) row.findViewById(R.id.SLO_TaxiName);
        // The order's own firm name is used first, with the account name as fallback; a zero
        // taxiNameColor restores the inflation-time colors, so a recycled row drops an earlier
        // firm color.
        if (StringUtils.isNotEmpty(data.taxiName))
            taxiName.setText(data.taxiName);
        else
            taxiName.setText(DA.AccountName);

        //наименование фирмы
        if (data.taxiNameColor != 0) {
            // Decoded with the same byte order as the trace color.
            int R, G, B;
            R = data.taxiNameColor & 0x0000FF;
            G = (data.taxiNameColor >> 8) & 0x0000FF;
            B = (data.taxiNameColor >> 16) & 0x0000FF;

            taxiName.setTextColor(Color.rgb(R, G, B));
        } else if (taxiNameDefaultColors != null)
            taxiName.setTextColor(taxiNameDefaultColors);

        //цвет ячейки
        if (data.cellColor != 0 && data.cellColor != 16777215) {
            // Zero and 16777215 (0xFFFFFF, all three channels at 255) both leave the background
            // transparent instead of painting it.
            int R, G, B;
            R = data.cellColor & 0x0000FF;
            G = (data.cellColor >> 8) & 0x0000FF;
            B = (data.cellColor >> 16) & 0x0000FF;

            row.setBackgroundColor(Color.rgb(R, G, B));
        }
        else
            row.setBackgroundColor(Color.TRANSPARENT);


        orderIcon = (ImageView) row.findViewById(R.id.SLO_order_icon);
        // The order icon is always hidden in this list; the two badges below are set both ways
        // because rows are recycled.
        orderIcon.setVisibility(View.GONE);

        imageDiscount = (ImageView) row.findViewById(R.id.SLO_IMAGE_DISCOUNT);
        if (data.isDiscount)
            imageDiscount.setVisibility(View.VISIBLE);
        else
            imageDiscount.setVisibility(View.GONE);

        imageIsSpecial = (ImageView) row.findViewById(R.id.SLO_IMAGE_ISSPECIAL);
        if (data.isSpecial)
            imageIsSpecial.setVisibility(View.VISIBLE);
        else
            imageIsSpecial.setVisibility(View.GONE);

        return row;
    }

    /**
     * Only the trace text is replaced; the other views keep whatever a recycled row showed last.
     */
    void SetDefaultText(View row) {
        traceStr = (TextView) row.findViewById(R.id.SLO_TraceStr);
        traceStr.setText("Restart program. Internal error.");
    }

}
