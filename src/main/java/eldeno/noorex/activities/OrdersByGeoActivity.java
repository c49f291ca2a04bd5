/*
 * Lists the free orders of one geo zone and lets the driver confirm taking one. The account and
 * geo come from intent extras and go to AdapterFreeOrdersByGeoClass, which supplies the Order
 * rows. Confirming sends a FREZ command for the chosen order through that order's own account and
 * finishes with RESULT_OK. While the screen is resumed, a receiver on
 * MessageServiceAction.ACTIVITY refills the adapter whenever a broadcast carries a "FREE" extra.
 * The receiver is unregistered in onPause.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterFreeOrdersByGeoClass;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

public class OrdersByGeoActivity extends Activity {
    private int accountId = -1;
    private int geo = -1;

    private ListView listViewA  = null;

    AdapterFreeOrdersByGeoClass adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Bundle b =  this.getIntent().getExtras();
        accountId = b.getInt("AccId");
        if (accountId==-1){finish();return;}

        // A missing "geo" extra yields 0, not -1.
        geo = this.getIntent().getExtras().getInt("geo");

        setContentView(R.layout.simple_list_view);

        listViewA = (ListView) findViewById(R.id.ListViewA);
        adapter = new AdapterFreeOrdersByGeoClass(getApplicationContext(), R.layout.simple_list_view, geo, accountId);
        listViewA.setAdapter(adapter);
        listViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order item = adapter.getItem(position);
                if (item == null) return;

                // Kept in fields because the dialog's Yes callback runs later; the account comes
                // from the tapped Order, not from accountId.
                tmtAccount = item.account;
                tmpOrderUnikey = item.uniKey;

                new AlertDialog.Builder(OrdersByGeoActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.QuestionTakeAnOrder).toString() + ": " + item.trace + "?")
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For uniKey 1234 the command is FREZ ZakazUniKey="1234".
                                String otvet = "FREZ ZakazUniKey=\"" + Integer.toString(tmpOrderUnikey) + "\"";
                                DriverAccount da = AccountsManager.getAccountByKey(tmtAccount);
                                da.sendTCPCommand(otvet);

                                dialog.dismiss();
                                // RESULT_OK tells the caller that a take request was sent; the
                                // cancel button returns RESULT_CANCELED instead.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setNegativeButton(getResources().getText(R.string.No).toString(), null).create().show();
            }
        });

        Button ButtonListCancel =  (Button)this.findViewById(R.id.ButtonListCancel);
        ButtonListCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause OrdersByGeoActivity");
        LocalSettings.currentOnTopActivity = null;

        // Unregistering and nulling the field pairs each registration with one removal, and lets
        // onResume register a fresh receiver next time.
        if (brReceiver != null)
            LocalMessageService.unregisterReceiver(brReceiver);
        brReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;

        if (brReceiver == null)
            LocalMessageService.registerReceiver(brReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Only broadcasts that carry a "FREE" extra trigger a refill; others are
                    // ignored.
                    if (intent.hasExtra("FREE")) {
                        if (adapter != null) {
                            adapter.FillOrderList();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }, MessageServiceAction.ACTIVITY);

        LogUtils.log("onResume OrdersByGeoActivity");
    }

    /**
     * Set by the row click before the dialog opens and read by its Yes handler.
     */
    private int tmtAccount = -1;
    private int tmpOrderUnikey = -1;
    private BroadcastReceiver brReceiver = null;
}
