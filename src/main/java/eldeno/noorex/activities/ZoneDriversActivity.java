/*
 * Lists the drivers in the account's current zone by call sign, read from the parallel arrays of
 * Acc.ZoneObject. Each row is tinted gold when the driver belongs to the account's radio groups
 * and white otherwise. It gets a record button only when the account allows radio messages to
 * drivers and the driver key is non-zero. The button starts a radio message through
 * AccountsManager. While resumed, the activity registers itself as
 * LocalSettings.currentOnTopActivity, and it keeps a static self reference for the click handlers.
 */
package eldeno.noorex.activities;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class ZoneDriversActivity extends Activity
{
	
	/**
	 * Set in onCreate and cleared in onDestroy; the record-button handlers pass it to
	 * createRadioMessage as the context.
	 */
	private static Activity thisActivity=null;
	private ListView ListViewA=null;
	private int Account=0;
	private DriverAccount Acc=null;
	private AdapterDriversList listAdapter=null;
	
	/**
	 * Rows come from its own DriversList rather than ArrayAdapter's storage, so getCount and
	 * getItem are overridden, and onCreate fills the list directly before setAdapter.
	 */
	public class AdapterDriversList extends ArrayAdapter<TDriverSign>
	{
		private int mResourceId=0;
        private LayoutInflater mLayoutInflater;
        private List<TDriverSign> DriversList=null;
        private Context ctx;
        
        public AdapterDriversList(Context context,int resource)
        {
            super(context, resource);
           
            this.ctx=context;
            this.mResourceId = resource;
            this.mLayoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.DriversList=new ArrayList<TDriverSign>();
        }
        @Override
        public int getCount() 
        {
            return DriversList.size();
        }
        
        @Override
        public TDriverSign getItem(int position) 
        {
            return DriversList.get(position);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	ViewHolder holder = null;
        	// New rows cache their child views in a ViewHolder tag; recycled rows reuse them
        	// without another findViewById.
        	if(convertView == null)
        	{
        		convertView=mLayoutInflater.inflate(mResourceId, parent, false);
        		holder = new ViewHolder();
        		holder.DRIVER_LIST_CALLSIGN=(TextView)convertView.findViewById(R.id.DRIVER_LIST_CALLSIGN);
        		holder.DRIVER_LIST_RECORD_BUTTON=(Button)convertView.findViewById(R.id.DRIVER_LIST_RECORD_BUTTON);
        		holder.DRIVER_LIST_ICON=(ImageView)convertView.findViewById(R.id.DRIVER_LIST_ICON);
	        	convertView.setTag(holder);
        	}else
	        holder = (ViewHolder) convertView.getTag();
        	final TDriverSign P=this.getItem(position);
        	holder.DRIVER_LIST_CALLSIGN.setText(P.CallSign);
        	
        	// The colour is set in both branches because a recycled row keeps the colour of the
        	// driver it last showed.
        	if(Acc.isExistsRadioGroupsmember(P.DriverKey))
        	{
        		holder.DRIVER_LIST_CALLSIGN.setTextColor(ctx.getResources().getColor(R.color.gold));
        	}else holder.DRIVER_LIST_CALLSIGN.setTextColor(ctx.getResources().getColor(R.color.white));
        	
        	if(Acc.isRadioMessageToDriver&&P.DriverKey!=0)
        	{
        		// a recycled row may have had the button hidden
        		holder.DRIVER_LIST_RECORD_BUTTON.setVisibility(View.VISIBLE);
        		// The position goes into the tag and is read back at click time, so a rebound row
        		// messages its current driver. 3 and 0 are passed through to createRadioMessage
        		// unchanged.
        		holder.DRIVER_LIST_RECORD_BUTTON.setTag(position);
	        	holder.DRIVER_LIST_RECORD_BUTTON.setOnClickListener(new View.OnClickListener()
	        	{
					@Override
					public void onClick(View v)
					{
							final int i=(Integer)v.getTag();
							TDriverSign P=getItem(i);
							AccountsManager.createRadioMessage(thisActivity,Account,3,P.DriverKey,0,P.CallSign);
					}
	        	});
        	}else
	        holder.DRIVER_LIST_RECORD_BUTTON.setVisibility(View.GONE); 
        	
            return convertView;
        }
        
        private class ViewHolder 
        {
        	private TextView DRIVER_LIST_CALLSIGN;
        	private Button DRIVER_LIST_RECORD_BUTTON;
        	private ImageView DRIVER_LIST_ICON;
        }

	}
	
	private class TDriverSign
	{
		String CallSign;
		int DriverKey;
	}
	
    @Override
  	public void onCreate(Bundle savedInstanceState) 
  	{
      super.onCreate(savedInstanceState);
     	thisActivity=this;
     	// The screen is locked to landscape unless rotation is enabled in the local settings.
     	if(!LocalSettings.isScreenRotate)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
     	Account=getIntent().getExtras().getInt("AccId");
     	if(Account==-1)
     	{
     		finish();
     		return;
     	}
     	Acc=AccountsManager.getAccountByKey(Account);
     	if(Acc==null)
     	{
     		finish();
     		return;
     	}
  		    	
  		setContentView(R.layout.simple_ratings_list_view); 
  		ListViewA=(ListView)findViewById(R.id.ListViewA);
  		listAdapter=new AdapterDriversList(this,R.layout.driver_list_item);
  		TDriverSign P;
  		// Index i pairs a call sign with its key from the two arrays; only the first
  		// DriverCountInZone entries are used, and a count of 0 gives an empty list.
  		for(int i=0;i<Acc.ZoneObject.DriverCountInZone;i++)
  		{
  			P=new TDriverSign();
  			P.CallSign=Acc.ZoneObject.Drivers[i];
  			P.DriverKey=Acc.ZoneObject.DriversKeys[i];
  			listAdapter.DriversList.add(P);
  		}
   		ListViewA.setAdapter(listAdapter);
  		((Button)findViewById(R.id.ButtonListCancel)).setOnClickListener(new View.OnClickListener() 
	  		{
	  				public void onClick(final View v) 
	  				{
	  					finish();
	  				}
	  		});
  	}
    
    @Override
    public void onBackPressed()
    {
    	finish();
    	
    }

      
    @Override
	protected void onPause()
	{
		super.onPause();
	    // Cleared on pause and set again on resume, so it names this activity only while it is in
	    // the foreground.
	    LocalSettings.currentOnTopActivity=null;
	    LogUtils.log("onPause ZoneDriversActivity");
	}
    @Override
	protected void onResume()
	{
		super.onResume();
		LocalSettings.currentOnTopActivity=this;
		LogUtils.log("onResume ZoneDriversActivity");
	}  
	
    @Override
    protected void onDestroy()
    {
    		super.onDestroy() ;
    		thisActivity=null;
    }
}
