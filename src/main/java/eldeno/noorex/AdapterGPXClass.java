/*
 * Shows the GPX calculation entries of one driver account as list rows, keeping only entries whose
 * OrderKey equals the account's ZakazUniKey. getCount and getItem scan the shared Acc.GPXValue
 * list with the same filter while holding its monitor, so a position maps to the n-th matching
 * entry. getView inflates or reuses a row, fetches that entry, and fills a type label, an icon and
 * info text chosen by GPXCalcType, plus a begin–end time range.
 */
package eldeno.noorex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * The adapter's own item storage is bypassed, because every count and lookup goes back to the
 * account's list.
 */
public class AdapterGPXClass extends ArrayAdapter<DriverAccount.TGPXCalc>
{
    private Context ctx;
    /**
     * When null, the adapter reports zero items and getView leaves rows untouched.
     */
    private DriverAccount Acc = null;
    /**
     * These view fields are refound on every getView call and only hold the last row drawn.
     */
    private TextView GPX_CalcType;
    private TextView GPX_info;
    private TextView GPX_DateStr;
    private ImageView GPX_icon;

    public AdapterGPXClass(Context context, int textViewResourceId, DriverAccount Account)
    {
        super(context, textViewResourceId);
        ctx = context;
        Acc = Account;
    }

    @Override
    public int getCount()
    {
        // Counts by a linear scan on each call, so the cost grows with the whole GPX list and not
        // just the matching entries.
        int Count;
        if (Acc == null) Count = 0;
        else {
            Count = 0;
            synchronized (Acc.GPXValue) {
                for (int i = 0; i < Acc.GPXValue.size(); i++) {
                    if (Acc.GPXValue.get(i).OrderKey == Acc.ZakazUniKey) Count++;

                }
            }
        }
        return Count;
    }

    @Override
    public DriverAccount.TGPXCalc getItem(int index)
    {
        // Walks the list counting only matching entries until the counter equals index, so index 0
        // is the first match, not list element 0.
        DriverAccount.TGPXCalc calc;
        if (Acc == null) calc = null;
        else {
            int Count = 0;
            synchronized (Acc.GPXValue) {
                for (int i = 0; i < Acc.GPXValue.size(); i++) {
                    if (Acc.GPXValue.get(i).OrderKey == Acc.ZakazUniKey) {
                        if (index == Count) return Acc.GPXValue.get(i);
                        else Count++;
                    }
                }
                // Reached when index is negative or not below the number of matches, which makes
                // the result null.
                calc = null;
            }
        }
        return calc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View row = convertView;
        if (row == null) {
            LayoutInflater vi =
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(R.layout.simple_gpx_list_item,parent, false);
        }

        DriverAccount.TGPXCalc gpx = getItem(position);
        // The list can change between getCount and this lookup, since the lock is only held inside
        // getItem, so a missing entry leaves the row as it was.
        if (gpx == null) return row;
        if (Acc == null) return row;

        GPX_CalcType = (TextView)row.findViewById(R.id.GPX_CalcType);
        // GPXCalcType indexes straight into the name table, so it has to lie within that array's
        // bounds.
        GPX_CalcType.setText(EldeNoSettings.GPXCalcTypeName[gpx.GPXCalcType]);

        GPX_info = (TextView)row.findViewById(R.id.GPX_info);

        GPX_icon = (ImageView)row.findViewById(R.id.GPX_icon);

        // Types 1, 4 and 5 clear the info text, and any type not listed leaves the previous text
        // and icon of a reused row.
        switch (gpx.GPXCalcType)
        {
            case 1 : {
                GPX_info.setText("");
                GPX_icon.setImageResource(R.drawable.clock_pause);
                break;
            }
            case 2 : {
                // CountElement is in hours: show whole hours, then the remaining minutes
                double Minutes = gpx.CountElement % 1.0 * 60.0;
                GPX_info.setText(new DecimalFormat("#").format(Math.floor(gpx.CountElement)) + ctx.getResources().getText(R.string.h).toString() + new DecimalFormat("#").format(Minutes) + ctx.getResources().getText(R.string.min).toString() + ". " + new DecimalFormat("#.##").format(gpx.Summa) + Acc.NationalCurrency);
                GPX_icon.setImageResource(R.drawable.clock_play);
                break;
            }
            case 3 : {
                GPX_info.setText(new DecimalFormat("#.#").format(gpx.CountElement) + ctx.getResources().getText(R.string.km).toString() + ". " + new DecimalFormat("#.##").format(gpx.Summa) + Acc.NationalCurrency);
                GPX_icon.setImageResource(R.drawable.car);
                break;
            }
            case 4 : {
                GPX_info.setText("");
                GPX_icon.setImageResource(R.drawable.cog_add);
                break;
            }
            case 5 : {
                GPX_info.setText("");
                GPX_icon.setImageResource(R.drawable.cog_delete);
                break;
            }
            case 6 : {
                GPX_info.setText(new DecimalFormat("#.#").format(gpx.CountElement) + ctx.getResources().getText(R.string.min).toString() + ". " + new DecimalFormat("#.##").format(gpx.Summa) + Acc.NationalCurrency);
                GPX_icon.setImageResource(R.drawable.clock_pause);
                break;
            }
            case 7 : {
                GPX_info.setText(new DecimalFormat("#.#").format(gpx.CountElement) + ctx.getResources().getText(R.string.km).toString() + ".");
                GPX_icon.setImageResource(R.drawable.car);
                break;
            }
            case 8 : {
                GPX_info.setText(new DecimalFormat("#.#").format(gpx.CountElement) + ctx.getResources().getText(R.string.min).toString() + ". " + new DecimalFormat("#.##").format(gpx.Summa) + Acc.NationalCurrency);
                GPX_icon.setImageResource(R.drawable.clock_play);
                break;
            }
            case 9 : {
                GPX_info.setText(new DecimalFormat("#.#").format(gpx.CountElement) + ctx.getResources().getText(R.string.km).toString() + ". " + new DecimalFormat("#.##").format(gpx.Summa) + Acc.NationalCurrency);
                GPX_icon.setImageResource(R.drawable.car);
                break;
            }
        }

        GPX_DateStr = (TextView)row.findViewById(R.id.GPX_DateStr);
        SimpleDateFormat formatterTime = new SimpleDateFormat("H:mm:ss");
        String DateEndStr = "";
        // A DateEnd of zero or less shows an open range such as "9:05:00 - ", and both times are
        // formatted as millisecond counts.
        if (gpx.DateEnd > 0) DateEndStr = formatterTime.format(gpx.DateEnd);
        GPX_DateStr.setText(formatterTime.format(gpx.DateBegin) + " - " + DateEndStr);

        return row;
    }

}
