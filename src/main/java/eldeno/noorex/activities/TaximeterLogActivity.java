/*
 * Lists the account's GPX records through AdapterGPXClass and refreshes the list whenever a local
 * message carrying a "NEWGPX" extra arrives. The broadcast receiver is registered with
 * LocalMessageService in onCreate on the ACTIVITY channel and unregistered in onDestroy. The Close
 * button and the back key both just finish the activity.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterGPXClass;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

public class TaximeterLogActivity extends Activity implements View.OnClickListener {

	private ListView listViewA;
	private AdapterGPXClass listAdapter = null;
	private int accountId = -1;
	private DriverAccount driverAccount = null;
	private BroadcastReceiver brReceiver = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		accountId = getIntent().getExtras().getInt("AccId");
		if (accountId == -1) {
			finish();
			return;
		}

		driverAccount = AccountsManager.getAccountByKey(accountId);

		setContentView(R.layout.gpx_list_view);

		// The adapter receives the driver account and supplies its own data; this activity never
		// fills it.
		listAdapter = new AdapterGPXClass(getApplicationContext(), R.layout.simple_gpx_list_item, driverAccount);

		listViewA = (ListView) findViewById(R.id.GPX_ListViewA);
		listViewA.setClickable(true);
		listViewA.setAdapter(listAdapter);

		Button btnClose = (Button) findViewById(R.id.GPX_Close);
		btnClose.setOnClickListener(this);

		// The null check keeps a second receiver from being registered for the same activity
		// instance.
		if (brReceiver == null) {
			brReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Messages without the "NEWGPX" extra are ignored; notifyDataSetChanged makes
					// the list re-read the adapter.
					if (intent.hasExtra("NEWGPX"))
						listAdapter.notifyDataSetChanged();
				}
			};
			LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.GPX_Close) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; nulling the field prevents unregistering twice.
		if (brReceiver != null) {
			LocalMessageService.unregisterReceiver(brReceiver);
			brReceiver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.log("onPause TaximeterLogActivity");
		LocalSettings.currentOnTopActivity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalSettings.currentOnTopActivity = this;
		LogUtils.log("onResume TaximeterLogActivity");
	}

}
