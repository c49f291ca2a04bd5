/*
 * Lets the driver choose how the account's current order ends, from the exit types held on the
 * account, and reports the choice as an order state change. onCreate builds the list from the
 * account's entries, skipping nulls, and a tap sends the chosen entry's key and closes the screen.
 * Cancel and Back only close it. While resumed, the activity is recorded as the top activity in
 * the shared settings.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class AOTAXI_OrderExitTypesListViewClass extends Activity
{
	private int Account=-1;
	private ListView ListViewA;
	private ArrayAdapter<String> listAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
        // Screen is locked to landscape unless rotation is enabled in the settings.
        if(EldeNoSettings.isScreenRotate==false)
        {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	    	
        }
	    
	    Account=getIntent().getExtras().getInt("AccId");
	    if(Account!=-1)
	    {
	    	setContentView(R.layout.simple_list_view);
	    	ListViewA=(ListView)findViewById(R.id.ListViewA);
	    	
	    	ArrayList<String> itemsA = new ArrayList<String>();		    	
	    	final ArrayList<TDoubleListClass.TDoubleList> entriesA = new ArrayList<TDoubleListClass.TDoubleList>();
	    	DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);
	    	// Null entries are skipped in both lists together, so a list position indexes entriesA
	    	// directly.
	    	for(int i=0;i<Acc.OrderExitTypesObject.Value.size(); i++)
	    	{
    			TDoubleListClass.TDoubleList TSN=Acc.OrderExitTypesObject.Value.get(i);
    			if(TSN!=null)
    			{
    				itemsA.add(TSN.Value);
    				entriesA.add(TSN);
    			}
	    	} 
	    		
	    	listAdapter = new ArrayAdapter<String>(AOTAXI_OrderExitTypesListViewClass.this, android.R.layout.simple_list_item_1, itemsA);	    	
	    	ListViewA.setAdapter(listAdapter);
	    	
	    	ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{										
					DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);
            		// The clicked position indexes the displayed (non-null) entries.
            		TDoubleListClass.TDoubleList TSN=entriesA.get(position);
            		int res=TSN.Key;	            		
            		// Reports the order identified by Acc.ZakazUniKey with the fixed code 4 and
            		// the chosen exit type's key as text; other text arguments are left empty.
            		Acc.ChangeOrderState("SETS",Acc.ZakazUniKey,4,"","","","",Integer.toString(res),"");
            		AOTAXI_OrderExitTypesListViewClass.this.finish();
				}
			});
	    	
	    	
	    	Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
	    	ButtonListCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AOTAXI_OrderExitTypesListViewClass.this.finish();
				}
			});
	    }
	    else finish();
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
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_OrderExitTypesListViewClass");
		// Cleared on pause and set again on resume, so it names this screen only while it is in
		// front.
		EldeNoSettings.currentOnTopActivity=null;
	}

   	@Override
	protected void onResume() 
   	{
		super.onResume();
		EldeNoSettings.currentOnTopActivity=this;	    	
		EldeNoSettings.PrintDebug("====>onResume AOTAXI_OrderExitTypesListViewClass");
	} 	
}
