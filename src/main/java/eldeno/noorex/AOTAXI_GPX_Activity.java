/*
 * Shows a list of GPX entries for one driver account and keeps it current while open. onCreate
 * reads "AccId", builds an AdapterGPXClass over the account, attaches it to the list, and
 * registers a receiver for "TCPMsg" broadcasts. A broadcast carrying the "NEWGPX" extra makes the
 * adapter report that its data changed, so the list redraws; onDestroy unregisters the receiver.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class AOTAXI_GPX_Activity extends Activity implements View.OnClickListener
{
    private ListView ListViewA;
    private AdapterGPXClass listAdapter = null;
    private int Account = -1;
    private DriverAccount Acc = null;
    private BroadcastReceiver BrReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!EldeNoSettings.isScreenRotate)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Account = this.getIntent().getExtras().getInt("AccId");

        // Only the -1 id finishes early; the account lookup result is passed to the adapter as
        // returned.
        if (Account == -1)
        {
            finish();
            return;
        }

        Acc = EldeNoSettings.GetAccountByKey(Account);
        setContentView(R.layout.gpx_list_view);
        listAdapter = new AdapterGPXClass(getApplicationContext(), R.layout.simple_gpx_list_item, Acc);

        ListViewA=(ListView) findViewById(R.id.GPX_ListViewA);
        ListViewA.setClickable(true);
        ListViewA.setAdapter(listAdapter);

        Button GPX_Close = (Button)findViewById(R.id.GPX_Close);
        GPX_Close.setOnClickListener(this);

        if (BrReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("TCPMsg");
            BrReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive (Context context, Intent intent)
                {
                    // Other TCPMsg broadcasts are ignored. Only those with NEWGPX trigger a
                    // redraw, and no data is taken from the intent itself.
                    if (intent.getAction().equals("TCPMsg") && intent.hasExtra("NEWGPX"))
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            };

            // Android 13 (API 33) and later take the not-exported flag, which keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(BrReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(BrReceiver, filter);
            }
        }
    }

    @Override
    public void onClick(View v) 
    {
        switch (v.getId())
        {
            case R.id.GPX_Close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // When onCreate finished early on the -1 id, no receiver was registered, so the null check
        // skips unregistering.
        if (BrReceiver != null)
        {
            unregisterReceiver(BrReceiver);
        }
        BrReceiver = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_GPX_Activity");
        // Set in onResume and cleared here, so the shared reference marks this screen only while
        // it is in front.
        EldeNoSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_GPX_Activity");
    }
}
