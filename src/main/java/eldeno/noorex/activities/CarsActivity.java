/*
 * Lists the cars of one driver account and, after a yes/no dialog, sends a SCAR command that
 * switches the account to the tapped car, then closes. The account key from the "AccId" extra is
 * given to the adapter and used again to look up the account on confirmation. onResume and onPause
 * publish and clear this activity as LocalSettings.currentOnTopActivity.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterCarsClass;
import eldeno.noorex.entities.CarsList;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class CarsActivity extends Activity {

    AdapterCarsClass adapter;

    /**
     * Holds the activity so the listeners can build dialogs, since inside an anonymous listener
     * this refers to the listener.
     */
    private CarsActivity athis = null;
    private int TmpCar = -1;
    private ListView ListViewA = null;
    private int Account=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        athis=this;

        Account = getIntent().getExtras().getInt("AccId");

        // With a key of -1 nothing is set up and the activity returns without a content view.
        if(Account==-1){
            return;
        }

        // Landscape is forced unless LocalSettings.isScreenRotate allows rotation.
        if(!LocalSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.simple_list_view);
        ListViewA = (ListView) findViewById(R.id.ListViewA);
        adapter = new AdapterCarsClass(getApplicationContext(), R.layout.simple_list_view,Account);
        ListViewA.setAdapter(adapter);
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int iPos,long id) {
                final CarsList.Car car = adapter.getItem(iPos);
                if(car == null) return;
                // Kept in a field as the id of the most recently tapped car; the confirm handler
                // uses the car shown in its own dialog.
                TmpCar = car.id;

                AlertDialog.Builder adbuilder = new AlertDialog.Builder(athis);
                adbuilder.setIcon(android.R.drawable.ic_dialog_alert);
                adbuilder.setTitle(CarsActivity.this.getResources().getText(R.string.Warning).toString());
                adbuilder.setMessage(CarsActivity.this.getResources().getText(R.string.ChangeCarTo).toString()+" "+car.govNumber+"?");

                adbuilder.setPositiveButton(CarsActivity.this.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The account is looked up again at confirm time, using the key read in
                        // onCreate.
                        DriverAccount driverAccount = AccountsManager.getAccountByKey(Account);
                        // The car id is sent quoted, e.g. car 42 gives SCAR CAR="42"; the activity
                        // closes right after sending, without waiting for a reply.
                        driverAccount.sendTCPCommand("SCAR CAR=\""+Integer.toString(car.id)+"\"");
                        dialog.dismiss();
                        finish();
                    }
                });
                // A null listener on No only closes the dialog and leaves the list open.
                adbuilder.setNegativeButton(CarsActivity.this.getResources().getText(R.string.No).toString(), null);
                adbuilder.create().show();
            }
        });

        Button buttonClose = (Button) findViewById(R.id.ButtonListCancel);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause CarsActivity");
        // Cleared on pause so the shared reference names only an activity that is currently
        // resumed.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume CarsActivity");
    }


}
