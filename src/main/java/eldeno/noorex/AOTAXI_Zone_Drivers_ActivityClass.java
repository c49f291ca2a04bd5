/*
 * Lists the drivers in the account's current zone, one row per driver, built from the zone's
 * parallel arrays of call signs and keys. Call signs of the account's radio-group members appear
 * in gold, the others in white. When the account allows radio messages to drivers and a row's
 * driver key is non-zero, that row shows a record button that starts a radio message to that
 * driver. While in the foreground, the activity registers itself as
 * EldeNoSettings.currentOnTopActivity.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AOTAXI_Zone_Drivers_ActivityClass extends Activity {
	
	/**
	 * Static reference set in onCreate and cleared in onDestroy; the record-button listener passes
	 * it to CreateRadioMessage.
	 */
	private static Activity thisActivity = null;
   	private ListView ListViewA = null;	

	private int Account = 0;
	private DriverAccount Acc = null;
	
	private AdapterDriversList listAdapter = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	thisActivity = this;
    	
    	// The screen is locked to landscape unless screen rotation is enabled in the settings.
    	if (!EldeNoSettings.isScreenRotate) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	
    	Account = getIntent().getExtras().getInt("AccId");
    	if (Account == -1) {
    		finish();    		
    	} else {
    		Acc = EldeNoSettings.GetAccountByKey(Account);
    		if (Acc == null) {
    			finish();
    		} else {
    			setContentView(R.layout.simple_ratings_list_view);    		

    			ListViewA = (ListView)findViewById(R.id.ListViewA);
    			    			    			
    			listAdapter = new AdapterDriversList(this, R.layout.driver_list_item);
    			// Copies the first DriverCountInZone entries and pairs Drivers[i] with
    			// DriversKeys[i], so both arrays must hold at least that many elements.
    			for (int i=0; i<Acc.ZoneObject.DriverCountInZone; i++) {
    				TDriverSign DS = new TDriverSign();
    				DS.CallSign = Acc.ZoneObject.Drivers[i];
    				DS.DriverKey = Acc.ZoneObject.DriversKeys[i];
    				listAdapter.DriversList.add(DS);
    			}
    	    	ListViewA.setAdapter(listAdapter);
				Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
				ButtonListCancel.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});    	    	    	
    		}
    	}    	    	
    }
    
	@Override
	public void onBackPressed() {
		finish();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set again in onResume, so it points here only while this screen is
		// in the foreground.
		EldeNoSettings.currentOnTopActivity = null;
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause AOTAXI_Zone_Drivers_ActivityClass");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume AOTAXI_Zone_Drivers_ActivityClass");
	}    
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		thisActivity = null;
	}
    
	private class TDriverSign {
		String CallSign;
		int DriverKey;
	}
	
    /**
     * getCount and getItem read DriversList instead of ArrayAdapter's own storage, so rows must be
     * added to DriversList directly, as onCreate does.
     */
    public class AdapterDriversList extends ArrayAdapter<TDriverSign> {
    	private Context ctx;
    	private LayoutInflater mLayoutInflater = null;
    	private int mResourceId = 0;
    	private List<TDriverSign> DriversList = null; 
    	
    	public AdapterDriversList(Context context, int resource) {
    		super(context, resource);

    		ctx = context;
    		mResourceId = resource;
    		mLayoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		DriversList = new ArrayList<TDriverSign>();
    	}
    	
    	@Override
    	public int getCount() {
    		return DriversList.size();
    	}    	
    	
    	@Override
    	public TDriverSign getItem(int index) {
    		return DriversList.get(index);
    	}    	

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A new row view is inflated only when there is none to recycle; its child views are
    		// cached in a ViewHolder stored as the view's tag.
    		ViewHolder holder = null;
    		View view = convertView;
    		if (view == null) {
    			view = mLayoutInflater.inflate(mResourceId, parent, false);
    			holder = new ViewHolder();
    			holder.DRIVER_LIST_CALLSIGN = (TextView)view.findViewById(R.id.DRIVER_LIST_CALLSIGN);
    			holder.DRIVER_LIST_RECORD_BUTTON = (Button)view.findViewById(R.id.DRIVER_LIST_RECORD_BUTTON);
    			holder.DRIVER_LIST_ICON = (ImageView)view.findViewById(R.id.DRIVER_LIST_ICON);
    			view.setTag(holder);
    		} else {
    			holder = (ViewHolder)view.getTag();
    		}
    		
    		TDriverSign Driver = getItem(position);
    		
    		holder.DRIVER_LIST_CALLSIGN.setText(Driver.CallSign);
    		// Both colors are set explicitly because a recycled row keeps the color of the driver
    		// it showed before.
    		if (Acc.isExistsRadioGroupsmember(Driver.DriverKey)) {
    			holder.DRIVER_LIST_CALLSIGN.setTextColor((ctx.getResources().getColor(R.color.gold)));
    		} else {
    			holder.DRIVER_LIST_CALLSIGN.setTextColor((ctx.getResources().getColor(R.color.white)));
    		}
    		
    		if ( (Acc.isRadioMessageToDriver) && (Driver.DriverKey != 0) ) {
    			// a recycled row may have had the button hidden
    			holder.DRIVER_LIST_RECORD_BUTTON.setVisibility(View.VISIBLE);
    			// The row position is stored in the button's tag, and the listener reads that tag,
    			// so a click acts on the driver the row shows at that moment.
    			holder.DRIVER_LIST_RECORD_BUTTON.setTag(Integer.valueOf(position));
    			holder.DRIVER_LIST_RECORD_BUTTON.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ((Integer)v.getTag()).intValue();
						TDriverSign Driver = getItem(position);
						// Passes this screen's account and the driver's key and call sign,
						// together with the fixed values 3 and 0.
						EldeNoSettings.CreateRadioMessage(thisActivity, Account, 3, Driver.DriverKey, 0, Driver.CallSign);						
					}
    			});
    		} else {
    			// Hidden when radio messages to drivers are off or the driver key is 0.
    			holder.DRIVER_LIST_RECORD_BUTTON.setVisibility(View.GONE);
    		}
    		return view;
    	}    	
    	
    	private class ViewHolder {
    		private TextView DRIVER_LIST_CALLSIGN;
    		private Button DRIVER_LIST_RECORD_BUTTON;
    		private ImageView DRIVER_LIST_ICON;
    	}    	
    }    
}
