/*
 * Shows as list rows the GPX calculation entries of the account's current order, meaning entries
 * whose orderKey equals the account's ZakazUniKey. getCount and getItem each scan the account's
 * gpxCalcList while locked on it, so a position is an index among matching entries only, not in
 * the whole list. getView gets an entry through getItem and fills in the row's type name, an icon
 * and info text chosen by calculation type, and a start-to-end time line. With no account the list
 * reports no rows.
 */
package eldeno.noorex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.models.GpxCalc;

public class AdapterGPXClass extends ArrayAdapter<GpxCalc> {

	
	private DriverAccount Acc = null;
	
	public AdapterGPXClass(Context context, int textViewResourceId, DriverAccount Account) {
		super(context, textViewResourceId);
		ctx = context;
		Acc = Account;
	}	

	

	
	
	@Override
	public int getCount() {

		// Matching entries are counted again on each call. The lock is held only during this scan,
		// so the list can change between this call and later getItem calls.
		if(Acc==null) return 0;
		int cnt = 0;
		synchronized (Acc.gpxCalcList) {
			for(int i=0; i< Acc.gpxCalcList.size(); i++)
				if(Acc.gpxCalcList.get(i).orderKey == Acc.ZakazUniKey) {
					cnt++;
				} 
		}
		return cnt;
	}	

	
	
	@Override
	public GpxCalc getItem(int position) {
		if(Acc== null) return null;
		synchronized (Acc.gpxCalcList) {
			
			// Example: if matches sit at indexes 1, 4 and 6, position 0 returns index 1 and
			// position 2 returns index 6. A position past the last match returns null.
			int currentIdx = -1;
			
			for(int i=0; i<Acc.gpxCalcList.size(); i++) {
				
				if(Acc.gpxCalcList.get(i).orderKey == Acc.ZakazUniKey) {
					currentIdx++;
					
					if(position == currentIdx) return Acc.gpxCalcList.get(i);	
					
				}
			} 
			
			return null;
		}
	}	

	
	@Override
	public View getView(int position, View SourceView, ViewGroup parent) {
		View v = SourceView;
	    
	     
        // A row view is inflated only when none is passed in for reuse; a reused row is filled
        // again below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.simple_gpx_list_item, parent,false);
        } 
        
        GpxCalc order = getItem(position);
        if (order == null) {
            return v;
        }
        
		if(Acc==null) return v;
		
		// название вида операции
		GPX_CalcType = (TextView) v.findViewById(R.id.GPX_CalcType);
		GPX_CalcType.setText(order.gpxCalcType.getName());
        
        // инфо
		GPX_info = (TextView) v.findViewById(R.id.GPX_info);
        GPX_icon = (ImageView) v.findViewById(R.id.GPX_icon);
        
        
        switch (order.gpxCalcType) {
    	case START:
    		GPX_info.setText("");
			GPX_icon.setImageResource(R.drawable.cog_add);
    		break;

    	case STOP:
    		GPX_info.setText("");
			GPX_icon.setImageResource(R.drawable.cog_delete);
    		break;
    		
    	case IDLE:
    		GPX_info.setText(new DecimalFormat("#.#").format(order.countElement)+ ctx.getResources().getText(R.string.min).toString() +". " + new DecimalFormat("#.##").format(order.totalSum)+Acc.NationalCurrency);
			GPX_icon.setImageResource(R.drawable.clock_pause);
			break;

    	case WAIT:
    		GPX_info.setText(new DecimalFormat("#.#").format(order.countElement)+ ctx.getResources().getText(R.string.min).toString()+". " + new DecimalFormat("#.##").format(order.totalSum)+Acc.NationalCurrency);
			GPX_icon.setImageResource(R.drawable.clock_play);
			break;
			
    	case HOUR_PAY:
    		double min = 0;
    		// Here countElement holds hours as a fraction: 2.5 gives floor 2 hours and 0.5 * 60 =
    		// 30 minutes, shown as 2, the h label, 30, the min label, then the sum.
    		min = (order.countElement % 1) * 60;
    		GPX_info.setText(new DecimalFormat("#").format(Math.floor(order.countElement))+ ctx.getResources().getText(R.string.h).toString()+ new DecimalFormat("#").format(min)+ ctx.getResources().getText(R.string.min).toString() +". " + new DecimalFormat("#.##").format(order.totalSum)+Acc.NationalCurrency);
			GPX_icon.setImageResource(R.drawable.clock_play);
    		break;

    	case KM_LANDING:
    		GPX_info.setText(new DecimalFormat("#.#").format(order.countElement)+ ctx.getResources().getText(R.string.km).toString() +".");
			GPX_icon.setImageResource(R.drawable.car);
    		break;

    	case KM_CITY:
			GPX_info.setText(new DecimalFormat("#.#").format(order.countElement)+ ctx.getResources().getText(R.string.km).toString() +". " + new DecimalFormat("#.##").format(order.totalSum)+Acc.NationalCurrency);
			GPX_icon.setImageResource(R.drawable.car);
    		break;

    	case KM_INTERCITY:
			GPX_info.setText(new DecimalFormat("#.#").format(order.countElement)+ ctx.getResources().getText(R.string.km).toString() +". " + new DecimalFormat("#.##").format(order.totalSum)+Acc.NationalCurrency);
			GPX_icon.setImageResource(R.drawable.car);
    		break;
    	case OTHER:
    		GPX_info.setText("");
    		GPX_icon.setImageResource(R.drawable.clock_pause);
    		break;
    	}
        
        
        // Дата  время
        GPX_DateStr = (TextView) v.findViewById(R.id.GPX_DateStr);
        SimpleDateFormat smf = new SimpleDateFormat("H:mm:ss");
		String timeEnd = "";
		
		// An end time of 0 or less leaves the part after the dash empty, as in "9:05:00 - ".
		if(order.dateEnd>0) {
			timeEnd = smf.format(order.dateEnd);
		}
		
        GPX_DateStr.setText(smf.format(order.dateBegin)+" - " + timeEnd);
	    
       return v;
	}
	
	
	
	/**
	 * These views are cached in fields and reassigned on every getView call, so they refer only to
	 * the row drawn last.
	 */
	private ImageView GPX_icon;
	private TextView GPX_DateStr;
	private TextView GPX_CalcType;
	private TextView GPX_info;
	private Context ctx;
	
}
