/*
 * Lists the cars available to one driver account, asks for confirmation on a tap and sends the
 * chosen car's key as an SCAR command over that account's TCP connection before closing. While
 * resumed, the activity registers itself as EldeNoSettings.currentOnTopActivity and clears that on
 * pause.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class AOTAXI_Cars_ActivityClass extends Activity
{
	private int TmpCar=-1;
	AdapterCarsClass adapter;
	private AOTAXI_Cars_ActivityClass athis;
	private ListView ListViewA=null;
	private int Account=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        athis=this;
        
        // With AccId -1 no layout or listeners are set up, leaving an empty activity that only
        // Back closes.
        Account=getIntent().getExtras().getInt("AccId");
        if (Account!=-1)
        {
        	// Forced to landscape unless the screen-rotation setting is on.
        	if (!EldeNoSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	setContentView(R.layout.simple_list_view);
            ListViewA=(ListView)findViewById(R.id.ListViewA);
            // The adapter is built for this account, so the list shows only that account's cars.
            adapter=new AdapterCarsClass(getApplicationContext(), R.layout.simple_list_view, Account);
    		ListViewA.setAdapter(adapter);
    		ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	    {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
    			{
    				// The final Car is captured by the dialog's Yes handler, which sends this
    				// exact car even if another item is tapped later.
    				final TCarsClass.TCar Car = adapter.getItem(position);
    				if (Car!=null)
    				{
    				    // The key of the most recently tapped car is kept in a field; the dialog's
    				    // Yes handler sends the car named in its own dialog.
    				    TmpCar=Car.KEY;
    				    AlertDialog ad=new AlertDialog.Builder(athis)
   	    			        .setIcon(android.R.drawable.ic_dialog_alert)
   	    			        .setTitle(getResources().getText(R.string.Warning).toString())
   	    			        .setMessage(getResources().getText(R.string.ChangeCarTo).toString()+" "+Car.GOV_NUMBER+"?")
   	    			        .setPositiveButton(getResources().getText(R.string.Yes).toString(),
   	    				        new DialogInterface.OnClickListener() 
   	    				        {    
    	                            public void onClick(DialogInterface dialog, int which) 
    	                            {
    	                            	// The account is looked up again when Yes is pressed
    	                            	// rather than kept from onCreate.
    	                            	DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);
    	                            	Acc.SendTCPCommand("SCAR CAR=\""+Integer.toString(Car.KEY)+"\"");
    	         				        dialog.dismiss();
    	         				        finish();
    	                            }
   	    				        })
    	                        .setNegativeButton(getResources().getText(R.string.No).toString(), null)
   	    			            .create();
    				    ad.show();
    				}
    			}
    	    });
    		Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
    		ButtonListCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
        }
    }
    /**
     * Back simply closes the list without sending anything.
     */
    public void onBackPressed() 
    {
    	finish();
    }	
    @Override
	protected void onPause()
	{
    	super.onPause();
    	EldeNoSettings.PrintDebug("====>onPause AOTAXI_Cars_ActivityClass");
    	// Cleared on pause so other code does not treat this list as the top activity while it is
    	// hidden.
    	EldeNoSettings.currentOnTopActivity=null;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		EldeNoSettings.currentOnTopActivity=this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXI_Cars_ActivityClass");
	} 
}
