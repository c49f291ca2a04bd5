/*
 * Shows the other services of one account and, on leaving, either sends the selection or calls
 * OtherServicesObject.clearNext. The static athis points at the open instance and is cleared on
 * each exit path and in onDestroy. OK calls SendUpdateOtherServices, Cancel calls clearNext, and
 * Back finishes without calling either.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterOtherServicesClass;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class OtherServicesListActivity extends Activity {
    /**
     * Static handle to the instance on screen, set in onCreate and null once it closes.
     */
    public static OtherServicesListActivity athis = null;
    private ListView listView = null;
    AdapterOtherServicesClass adapter;

    DriverAccount driverAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        athis = this;

        Bundle b =  this.getIntent().getExtras();
        int  account = b.getInt("AccId");
        if (account==-1){ finish(); return; }
        driverAccount = AccountsManager.getAccountByKey(account);

        if (!LocalSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.otherservices_list_view);

        listView = (ListView) findViewById(R.id.OtherServicesListView);
        // The adapter gets the account and builds its rows from it.
        adapter = new AdapterOtherServicesClass(getApplicationContext(), R.layout.otherservices_list_view, driverAccount);
        listView.setAdapter(adapter);

        Button CancelButton = (Button) this.findViewById(R.id.OS_Cancel);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                athis = null;
                // finish only schedules the close, so the account call below still runs in this
                // click.
                OtherServicesListActivity.this.finish();

                driverAccount.OtherServicesObject.clearNext();
            }
        });

        Button OKButton = (Button) this.findViewById(R.id.OS_OK);
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                athis = null;
                OtherServicesListActivity.this.finish();

                // The update is sent only from OK; Back and Cancel never call it.
                driverAccount.SendUpdateOtherServices();
            }
        });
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
        LogUtils.log("onPause OtherServicesListActivity");
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume OtherServicesListActivity");
    }

}
