/*
 * Lists the free orders for one geo area of one account and lets the driver claim one. onCreate
 * reads the account key and the "Geo" extra, binds AdapterFreeOrdersByGeoClass to the list, and
 * registers a broadcast receiver that refills the adapter when a "DDMsg" broadcast with a "FREE"
 * extra arrives. Tapping an order opens a yes/no dialog. Yes sends a FREZ command for that order
 * on its account's TCP link and closes with RESULT_OK. Cancel closes with RESULT_CANCELED. The
 * receiver is unregistered in onDestroy.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class AOTAXI_OrdersByGeo_ActivityClass extends Activity {
    private ListView ListViewA = null;
    private int Account = -1;
    private int Geo     = -1;
    /**
     * The tapped order's account key and order key are stored here because the dialog's Yes
     * handler runs later and reads them from these fields.
     */
    private int TmtAccount = -1;
    private int TmpOrderUnikey = -1;
    private BroadcastReceiver BrReceiver = null;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EldeNoSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Account = this.getIntent().getExtras().getInt("AccId");
        // The layout, list and receiver are set up only when an account key other than -1 is
        // passed.
        if (Account != -1) {
            Geo = this.getIntent().getExtras().getInt("Geo");
            setContentView(R.layout.simple_list_view);
            ListViewA = (ListView) findViewById(R.id.ListViewA);
            // The adapter gets the geo area and account key, and the list reads its rows from it.
            adapter = new AdapterFreeOrdersByGeoClass(getApplicationContext(), R.layout.simple_list_view, Geo, Account);
            ListViewA.setAdapter(adapter);
            ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                   // The account used on Yes is the one stored on the order itself, not the
                   // screen's Account field.
                   TOrder Order = adapter.getItem(position);
                     if (Order!=null) {
                         TmtAccount = Order.Account;
                         TmpOrderUnikey = Order.UniKey;
                         AlertDialog ADFreeOrder = new AlertDialog.Builder(AOTAXI_OrdersByGeo_ActivityClass.this)
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setTitle(getResources().getText(R.string.Warning).toString())
                         .setMessage(getResources().getText(R.string.QuestionTakeAnOrder).toString()+": " + Order.Trace + "?")
                         .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 DriverAccount Acc = EldeNoSettings.GetAccountByKey(TmtAccount);
                                 // For order key 42 the command is FREZ ZakazUniKey="42".
                                 String TCommand = "FREZ ZakazUniKey=\""+Integer.toString(TmpOrderUnikey)+"\"";
                                 Acc.SendTCPCommand(TCommand);
                                 dialog.dismiss();                    
                                 // RESULT_OK tells the calling screen that an order was requested
                                 // before this screen closes.
                                 AOTAXI_OrdersByGeo_ActivityClass.this.setResult(Activity.RESULT_OK);     
                                 AOTAXI_OrdersByGeo_ActivityClass.this.finish();
                             }})
                         .setNegativeButton(getResources().getText(R.string.No).toString(), null).create();                             
                         ADFreeOrder.show();
                     }
                }
            });
            Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
            ButtonListCancel.setOnClickListener(new Button.OnClickListener() {
                 public void onClick(View v) {
                     // Cancel reports RESULT_CANCELED so the caller can tell it apart from a
                     // claimed order.
                     AOTAXI_OrdersByGeo_ActivityClass.this.setResult(Activity.RESULT_CANCELED);                     
                     AOTAXI_OrdersByGeo_ActivityClass.this.finish();
                 }
            });
            // Refresh the list when free orders change
            if (BrReceiver==null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("DDMsg");
                BrReceiver = new BroadcastReceiver() {
                     @Override
                     public void onReceive(Context arg0,Intent intent) {
                       // Only "DDMsg" broadcasts that carry a "FREE" extra rebuild the list. The
                       // adapter refills its data and then redraws.
                       if  (intent.getAction().equals("DDMsg"))
                         if  (intent.hasExtra("FREE"))
                         if (adapter!=null){
                             adapter.FillOrderList();  
                             adapter.notifyDataSetChanged();
                         }   
                     }
               }; 
               // Registered in onCreate and unregistered in onDestroy, so updates keep arriving
               // while the screen sits in the background.
               registerReceiver(BrReceiver,filter);
            }              
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if onCreate got an account key, hence the null check before
        // unregistering.
        if (BrReceiver!=null)
            unregisterReceiver(BrReceiver);
        BrReceiver = null;
    }    
    @Override
    public void onBackPressed() {
    	finish();
    }    
    @Override
    protected void onPause() {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_OrdersByGeo_ActivityClass");
		// Clears the shared foreground-activity pointer while paused; onResume sets it back.
		EldeNoSettings.currentOnTopActivity = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_OrdersByGeo_ActivityClass");
    }
    /**
     * Shared by the item click handler and the broadcast receiver; assigned in onCreate.
     */
    AdapterFreeOrdersByGeoClass adapter;
}
