/*
 * Lists the account's zones flagged isShowAsParking so the driver can pick one, either to set the
 * current zone (MODE 0) or to create an order in it (MODE 1). onCreate copies the matching zones
 * from ZoneObject into Value. The inner adapter reads its rows from that same list, so row
 * positions and Value indexes line up for both the item click and the per-row driver button. The
 * screen finishes at once when AccId is missing, the account is unknown or it has no zone object.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.GeoItem;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class GeoListActivity extends Activity {

    private ListView ListViewA = null;
    private AdapterZonesClass listAdapter = null;
    private int Account = -1;
    /**
     * With a MODE other than 0 or 1, an item click matches no case and only finishes the screen.
     */
    private int MODE = 0;
	private DriverAccount Acc = null;
	/**
	 * A snapshot taken in onCreate; it is not rebuilt while the screen is open.
	 */
	private List<GeoItem> Value = null;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
        // The default of -1 makes a missing extra take the same early exit as an explicit -1.
        Account = this.getIntent().getExtras().getInt("AccId", -1);
        
        if(Account==-1){
         finish();
         return;
        }

        MODE = this.getIntent().getExtras().getInt("MODE", 0); // 0 - set zone, 1 - create order

        Acc = AccountsManager.getAccountByKey(Account);
        
        if(Acc == null)
        {
        	finish();
        	return;
        }
        
        if(Acc.ZoneObject==null)
        {
        	finish();
        	return;
        }
        
        setContentView(R.layout.simple_list_view);

        Value = new ArrayList<GeoItem>();
        	
        // For example, with ZoneCount 3 and isShowAsParking true, false, true, Value holds indexes
        // 0 and 2, so list row 1 maps to ZoneNumber[2].
        for(int i=0; i<Acc.ZoneObject.ZoneCount; i++)
    	{
            if (Acc.ZoneObject.isShowAsParking[i]) {

                GeoItem obj = new GeoItem();
                obj.key = Acc.ZoneObject.ZoneNumber[i];
                obj.zoneName = Acc.ZoneObject.ZoneName[i];
                obj.driverCount = Acc.ZoneObject.DriverCount[i];
                obj.isShowAsParking = Acc.ZoneObject.isShowAsParking[i];

                Value.add(obj);
            }
    	}
        
        ListViewA = (ListView) findViewById(R.id.ListViewA);
		
		listAdapter = new AdapterZonesClass(getApplicationContext(),
				R.layout.simple_zone_list_item, AccountsManager.getAccountByKey(Account));
	    
        ListViewA.setAdapter(listAdapter);
 
        // Item clicks are wired only when JisGPSManualSet is set or MODE is 1; otherwise rows
        // cannot be picked and only Cancel or Back leave.
        if(Acc.JisGPSManualSet || MODE==1) 
        {
	        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view,
	                                    int position, long id) {
	            	
	            	// The position indexes Value directly because the adapter's rows come from it.
	            	int zoneId = Value.get(position).key;
	            	
	            	LogUtils.log("GeoListActivity onItemClick Key="+Integer.toString(zoneId));

	            	switch(MODE){
	            	case 0:
                        // The zone key is sent as a quoted value in the command text.
                        Acc.sendTCPCommand("SETZ Zone=\"" + Integer.toString(zoneId) + "\"");
	            		break;
	            	case 1:
	            		Acc.sendCreateOrder( zoneId);
	            	}
	            	
	            	// The screen closes after either command.
	            	finish();
	            }
	    	});
        }

		Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
		
		ButtonListCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
		});			
    }

    /**
     * It is built without a backing list; getCount and getItem are overridden to read the outer
     * Value, so rows always reflect that list.
     */
    public class AdapterZonesClass extends ArrayAdapter<GeoItem> {
        
    	private TextView AZC_zone;
    	private Button AZC_ButDriver;
    	DriverAccount Acc = null;

        public AdapterZonesClass(Context context, int resource, DriverAccount pAcc) 
        {
            super(context, resource);
            Acc=pAcc;
        }

        @Override
        public int getCount() { 
            return Value.size();
        }

        @Override
        public GeoItem getItem(int i)
        {
            return Value.get(i);
        }

 		@Override
 		 public View getView(final int position, View convertView, ViewGroup parent) {

 		     View row = convertView;
 		     if(row == null)
 		     {
 		         LayoutInflater inflater=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
 		         row=inflater.inflate(R.layout.simple_zone_list_item, parent, false);
 		     }

 		     GeoItem item = getItem(position);

 		     
 		     AZC_zone = (TextView)row.findViewById(R.id.AZC_zone);
 		     AZC_zone.setText(item.zoneName);

 		     AZC_ButDriver = (Button)row.findViewById(R.id.AZC_ButDriver);
 		    // Each getView rewrites the tag, so a recycled row's button always carries its current
 		    // position when clicked.
 		    AZC_ButDriver.setTag(position); // в tag записываем индекс строки
 		    
 		     
 		     // The driver button shows only with JShowCar and sends ZONP with the row's zone key;
 		     // otherwise it is removed from the layout.
 		     if(Acc.JShowCar)
 		     {
	 		     AZC_ButDriver.setVisibility(View.VISIBLE);
	 		     
			     AZC_ButDriver.setOnClickListener(new View.OnClickListener(){
	 		    	 
	 	 	        @Override
	 	 	        public void onClick(View v) 
	 	 	        {
	 	 	        	int pos = (Integer)v.getTag(); // получаем индекс строки из tag
	 	 	        	Integer zoneId = AdapterZonesClass.this.getItem(pos).key; // вытаскиваем объект по индексу из массива

	 	 	        	Acc.sendTCPCommand("ZONP Zone=\""+zoneId.toString()+"\""); // запросить автомобили			        	
	 	 	        }
			     }); 				 
			}
 		    else AZC_ButDriver.setVisibility(View.GONE);
 		     
 		    return row;
 		}
    }
   
    @Override
    public void onBackPressed() {
    	finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.log("onPause GeoListActivity");
        // Cleared on pause and set on resume, so currentOnTopActivity points here only while this
        // list is in front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume GeoListActivity");
    }
    

}
