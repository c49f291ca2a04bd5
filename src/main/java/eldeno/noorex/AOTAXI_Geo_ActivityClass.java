/*
 * Shows the parking zones of one driver account as a list. When the account allows manual
 * location, or the activity was opened in create mode, a tap sends a server command and closes the
 * screen. onCreate resolves the account from the "AccId" extra, copies its parking zones into
 * Value, and hands the list to AdapterZonesClass. The adapter reads Value directly rather than the
 * ArrayAdapter's own storage. The tap handler and each row's button also look zones up by position
 * in Value, so list positions and Value indices stay aligned. onResume and onPause publish and
 * clear this activity as EldeNoSettings.currentOnTopActivity.
 */
package eldeno.noorex;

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

public class AOTAXI_Geo_ActivityClass extends Activity {

	private ListView ListViewA = null;
	private AdapterZonesClass listAdapter = null;
	
	private int Account=-1;
	
	/**
	 * Selects what a tap does: GeoMode sends a zone change and CreateMode creates an order. It is
	 * taken from the "MODE" extra and defaults to GeoMode.
	 */
	private int MODE=GeoMode;
	
	private DriverAccount Acc=null;

	static final int GeoMode=0;
	static final int CreateMode=1;
	
	private List <TGeo> Value=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (EldeNoSettings.isScreenRotate==false)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		Account=getIntent().getExtras().getInt("AccId",-1);
		// A missing account id, an unknown account or one without zone data closes the activity at
		// once; every later step sits in the else branches, so nothing runs after finish().
		if (Account==-1)
		{
			finish();
		}else{ //AccId
			MODE=getIntent().getExtras().getInt("MODE",GeoMode);
			Acc=EldeNoSettings.GetAccountByKey(Account);
			if (Acc==null)	
			{finish();}else
			{ //1
			
			if (Acc.ZoneObject==null)	
			{finish();}else{ //2

			setContentView(R.layout.simple_list_view);
			// Only zones shown as parking go into the list
			Value=new ArrayList <TGeo>();
			// Example: with ZoneCount 5 and only indices 1 and 3 marked as parking, Value gets two
			// entries, so list position 0 maps to ZoneNumber[1] and position 1 to ZoneNumber[3].
			for (int i=0;i<Acc.ZoneObject.ZoneCount;i++)
			{
				if (Acc.ZoneObject.isShowAsParking[i]==true)
				{
					TGeo pGeo=new TGeo();
					pGeo.Key=Acc.ZoneObject.ZoneNumber[i];
					pGeo.ZoneName=Acc.ZoneObject.ZoneName[i];
					pGeo.DriverCount=Acc.ZoneObject.DriverCount[i];
					pGeo.isShowAsParking=Acc.ZoneObject.isShowAsParking[i];
					Value.add(pGeo);
				}
			}
	        ListViewA=(ListView)findViewById(R.id.ListViewA);
	        // The adapter is built with no items of its own; its getCount and getItem overrides
	        // serve Value instead.
	        listAdapter=new AdapterZonesClass(getApplicationContext(),R.layout.simple_zone_list_item,EldeNoSettings.GetAccountByKey(Account));
	        ListViewA.setAdapter(listAdapter);
	        // Without manual GPS setting and outside create mode the list is view-only, because no
	        // click listener is attached.
	        if (Acc.JisGPSManualSet || MODE==CreateMode)
	        {
		        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent,
		              
		            	  View v, int position, long id){
		            		
		            	  TGeo pGeo=Value.get(position);
		            	  int GeoKey=pGeo.Key;
		            	  if (EldeNoSettings.isPrintDebug==true) EldeNoSettings.PrintDebug("====>AOTAXI_Geo_ActivityClass onItemClick Key="+Integer.toString(GeoKey));
		                  // For Key 12 in GeoMode the command is SETZ Zone="12". Any other MODE
		                  // value sends nothing, but the activity still closes.
		                  switch (MODE){
		                  case GeoMode:
		                	  Acc.SendTCPCommand("SETZ Zone=\""+Integer.toString(GeoKey)+"\"");
		                	  break;
		                  case CreateMode:
		                	  Acc.SendCreateOrder(GeoKey);
		                	  break;
		                  } //switch

		                  finish();
		                  
		            	} //onItemClick
		            }); //setOnItemClickListener
	        }//if1
	        
	        //Отмена
			Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
			ButtonListCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {  
			        finish();
				}
			});
			} //2
			} //1
		} //AccId
	} //OnCreate
	
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	@Override
	protected void onPause(){
		super.onPause();
		if (EldeNoSettings.isPrintDebug==true) EldeNoSettings.PrintDebug("====>onPause AOTAXI_Geo_ActivityClass");
		// Clearing here and setting in onResume means currentOnTopActivity names this activity
		// only while it is in the foreground.
		EldeNoSettings.currentOnTopActivity=null;
	}
	@Override
	protected void onResume(){
		super.onResume();
		EldeNoSettings.currentOnTopActivity=this;
		if (EldeNoSettings.isPrintDebug==true) EldeNoSettings.PrintDebug("====>onResume AOTAXI_Geo_ActivityClass");
	}

	///////////////////////////////////////////
	
	
	public class AdapterZonesClass extends ArrayAdapter<TGeo> {
		
		private Button AZC_ButDriver;
		
		private TextView AZC_zone;
		
		
		DriverAccount Acc=null;
		
		public AdapterZonesClass (Context context,int textViewResourceId,DriverAccount _Acc)
		{
			super(context,textViewResourceId);
			Acc=_Acc;
		}
		
		/**
		 * Count and items come from the outer activity's Value, which keeps them aligned with the
		 * positions the tap handler reads.
		 */
		@Override
		public int getCount()
		{
			return Value.size();
		}
		 
		@Override
		public TGeo getItem (int index)
		{
			return Value.get(index);
		}
		  
		@Override
		public View getView(final int position,View convertView,ViewGroup parent)
		{
			//Заполним данными
			View row=convertView;
			// Reuses a recycled row when the list offers one and inflates the item layout only
			// otherwise.
			if (row==null)
			{
				LayoutInflater inflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row=inflater.inflate(R.layout.simple_zone_list_item,parent,false);
			}
			TGeo pGeo=getItem(position);
			//Объект
			AZC_zone=(TextView) row.findViewById(R.id.AZC_zone);
			AZC_zone.setText(pGeo.ZoneName);
			//Кнопка - показать дргивера доступных авто
			AZC_ButDriver=(Button) row.findViewById(R.id.AZC_ButDriver);
			// The position is stored on the button so the click handler can find which zone's row
			// was pressed. Recycled rows get their tag refreshed each time getView runs.
			AZC_ButDriver.setTag (position);
			if (Acc.JShowCar==true)
			{
				AZC_ButDriver.setVisibility(View.VISIBLE);
				AZC_ButDriver.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int myButtonID=(Integer)v.getTag();
						TGeo pGeo=getItem(myButtonID);
						// Asks the server for the drivers in this zone, for example ZONP Zone="12"
						// for Key 12; the activity stays open.
						String a="ZONP Zone=\""+Integer.toString(pGeo.Key)+"\"";
						Acc.SendTCPCommand(a);
					}
				});
			}
			else
			{
				AZC_ButDriver.setVisibility(View.GONE);
			}
			return row;
		} //getView
	
	} //AdapterZonesClass
	
}
