/*
 * Shows the extra services of one driver account in a list, with OK and Cancel buttons. onCreate
 * looks up the account from the "AccId" extra and binds AdapterOtherServicesClass to it. OK calls
 * the account's SendUpdateOtherServices, and Cancel calls ClearNext on its other-services object;
 * both then close the screen. The static athis points at the live instance and is cleared on every
 * way out.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class AOTAXI_OtherServices_ActivityClass extends Activity {
    /**
     * Points at the open instance for other code; it is set in onCreate and set to null by Cancel,
     * OK, Back and onDestroy.
     */
    public  static AOTAXI_OtherServices_ActivityClass athis = null;
    private ListView ListViewA = null;  
    DriverAccount Acc = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	athis = this;
        int Account = this.getIntent().getExtras().getInt("AccId");
        // A key of -1 closes the screen at once with no layout.
        if (Account !=-1) {
            Acc = EldeNoSettings.GetAccountByKey(Account);
            if (!EldeNoSettings.isScreenRotate)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.otherservices_list_view);
            ListViewA = (ListView) findViewById(R.id.OtherServicesListView);
            // The adapter reads its rows from the account's data.
            adapter = new AdapterOtherServicesClass(getApplicationContext(), R.layout.otherservices_list_view, Acc);
            ListViewA.setAdapter(adapter);
            // ButtonListCancel
            Button ButtonListCancel = (Button) findViewById(R.id.OS_Cancel);
            ButtonListCancel.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        AOTAXI_OtherServices_ActivityClass.athis = null;
                        // finish() only schedules the close, so the ClearNext call that follows
                        // still runs.
                        AOTAXI_OtherServices_ActivityClass.this.finish();
                        Acc.OtherServicesObject.ClearNext();
                    }
            });
            // ButtonListOK
            Button ButtonListOK = (Button) findViewById(R.id.OS_OK);
            ButtonListOK.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    AOTAXI_OtherServices_ActivityClass.athis = null;
                    AOTAXI_OtherServices_ActivityClass.this.finish();
                    // Same order as Cancel: the screen is marked to finish, then the account sends
                    // its service update.
                    Acc.SendUpdateOtherServices();
                }
           });
        }
        else finish();
    }    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    	athis = null;
    }    
    @Override
    public void onBackPressed() {
    	athis = null;
    	finish();
    }    
    @Override
    protected void onPause() {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_OtherServices_ActivityClass");
		// Clears the shared foreground-activity pointer while paused; onResume sets it back to
		// this screen.
		EldeNoSettings.currentOnTopActivity = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_OtherServices_ActivityClass");
    }
    AdapterOtherServicesClass adapter;
}
