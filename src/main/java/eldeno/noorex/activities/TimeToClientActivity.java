/*
 * Lets the driver choose a time to client for order KEY and send it to the server. Options come
 * from the account's TimeToClientObject strings, or from TimeToClientList when that is empty. A
 * tap stores the choice in driverAccount.TimeToClient, sends a SETT command, sets
 * LocalSettings.initTab and finishes. Back does not close the screen, so the driver must pick a
 * time or, where the order state allows it, reject the order through a confirmation dialog that
 * sends RESZ.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.OrderStateList;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class TimeToClientActivity extends Activity implements View.OnClickListener {

	private ListView listViewA;
	private AdapterTTList listAdapter = null;
	private int accountId = -1;
	/**
	 * Key of the order the time applies to, read from the intent and put into every command sent.
	 */
	private int KEY = 0;
	/**
	 * Order state passed by the caller; -1 means none was given, and the reject rule then falls
	 * back to the account-wide flag.
	 */
	private int ORDERSTATE = -1;
	private String ADDRESS = "";
	private DriverAccount driverAccount = null;
	private TextView TTL_FullTrace = null;
	private Button TTL_ORDER_REJECT = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (LocalSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The -1 default means a missing "AccId" extra also closes the screen.
		accountId = getIntent().getExtras().getInt("AccId", -1);
		if (accountId == -1) {
			finish();
			return;
		}
		// An IndexOutOfBoundsException from the lookup is treated as an unknown account and closes
		// the screen.
		try {
			driverAccount = AccountsManager.getAccountByKey(accountId);
		} catch (IndexOutOfBoundsException e) {
			finish();
			return;
		}
		// A null option list closes the screen; an empty one falls back to TimeToClientList below.
		if (driverAccount.TimeToClientObject == null) {
			finish();
			return;
		}

		KEY = getIntent().getExtras().getInt("KEY", 0);
		ADDRESS = getIntent().getExtras().getString("ADDRESS");
		ORDERSTATE = getIntent().getExtras().getInt("ORDERSTATE", -1);
		setContentView(R.layout.simple_timetoclient_list);

		listViewA = (ListView) findViewById(R.id.ListViewA);
		listAdapter = new AdapterTTList(this, R.layout.simple_time_to_client_list_item);
		List<Integer> TTList = new ArrayList<Integer>();
		if (driverAccount.TimeToClientObject.size() == 0) {
			for (int i = 0; i < driverAccount.TimeToClientList.size(); i++) {
				String s = driverAccount.TimeToClientList.get(i).toString();
				listAdapter.TTList.add(s);
			}
		} else {

			// If the account's current TimeToClient is positive and not among the options, it is
			// inserted at index 0 of both the adapter list and TimeToClientObject. This keeps
			// adapter positions equal to TimeToClientObject indexes, which the click handler
			// relies on. For example, options "5","10","15" with TimeToClient 7 become
			// "7","5","10","15".
			boolean contains = false;
			for (String obj : driverAccount.TimeToClientObject) {
				listAdapter.TTList.add(obj);
				int k = TypeUtils.strToInt(obj);
				if (driverAccount.TimeToClient == k) {
					contains = true;
				}
			}

			if (driverAccount.TimeToClient > 0 && !contains) {
				listAdapter.TTList.add(0, Integer.toString(driverAccount.TimeToClient));
				driverAccount.TimeToClientObject.add(0, Integer.toString(driverAccount.TimeToClient));
			}

		}
		listViewA.setAdapter(listAdapter);

		listViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String time;
				// Picks the source by the same emptiness test used when filling the adapter, so
				// the position maps to the list that produced the row.
				if (driverAccount.TimeToClientObject.size() == 0) {
					time = driverAccount.TimeToClientList.get(position).toString();
					driverAccount.TimeToClient = driverAccount.TimeToClientList.get(position);
				} else {
					time = driverAccount.TimeToClientObject.get(position);
					driverAccount.TimeToClient = TypeUtils.strToInt(time);
				}
				// For time "10" and KEY 123 the command is SETT TIME="10" KEY="123".
				String command = "SETT TIME=\"" + time + "\" KEY=\"" + Integer.toString(KEY) + "\"";
				driverAccount.sendTCPCommand(command);
				// initTab is set to F_TYPE_CURRENT_ORDER before finishing.
				LocalSettings.initTab = FragmentType.F_TYPE_CURRENT_ORDER;
				finish();
			}
		});

		TTL_FullTrace = (TextView) findViewById(R.id.TTL_FullTrace);
		TTL_FullTrace.setText(ADDRESS);
		// Address text size is given in millimetres from PropFontAddress.
		TTL_FullTrace.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontAddress);
		TTL_ORDER_REJECT = (Button) findViewById(R.id.TTL_ORDER_REJECT);
		boolean showOrderReject = false;
		// The first ZakazPlaceObject entry whose ZPLACE matches the account's ZakazState decides
		// the flag; with no match the reject button stays hidden.
		if (driverAccount.ZakazUniKey == KEY) { // это текущий заказ
			for (int i = 0; i < driverAccount.ZakazPlaceObject.Value.size(); i++) {
				OrderStateList.TOrderState state = driverAccount.ZakazPlaceObject.Value.get(i);
				if (state.ZPLACE == driverAccount.ZakazState) {
					showOrderReject = state.isTimeToClientRejectOrder;
					break;
				}
			}
		} else if (ORDERSTATE != -1) {
			for (int i = 0; i < driverAccount.ZakazPlaceObject.Value.size(); i++) {
				OrderStateList.TOrderState state = driverAccount.ZakazPlaceObject.Value.get(i);
				if (state.ZPLACE == ORDERSTATE) {
					showOrderReject = state.isTimeToClientRejectOrder;
					break;
				}
			}
		} else {
			// With no known order state, the account-wide JOtkazOtZakaza flag decides.
			showOrderReject = driverAccount.JOtkazOtZakaza;
		}
		if (showOrderReject)
			TTL_ORDER_REJECT.setOnClickListener(this);
		else
			TTL_ORDER_REJECT.setVisibility(View.GONE);

	}

	/**
	 * Back does not finish; it only shows the AlertNoTimeToClient message.
	 */
	@Override
	public void onBackPressed() {
		LocalSettings.showMessage(getResources().getText(R.string.AlertNoTimeToClient).toString(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.log("onPause TimeToClientActivity");
		LocalSettings.currentOnTopActivity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalSettings.currentOnTopActivity = this;
		LogUtils.log("onResume TimeToClientActivity");
	}

	/**
	 * Holds the option strings in its own TTList, which onCreate fills directly; each row shows
	 * the value followed by the localized "min" text, so "10" is shown as "10 " plus that text.
	 */
	public class AdapterTTList extends ArrayAdapter<String> {

		private Context ctx;
		private int mResourceId = 0;

		private LayoutInflater mLayoutInflater;

		private List<String> TTList = null;

		public AdapterTTList(final Context ctx, final int resourceId) {
			super(ctx, resourceId);
			this.ctx = ctx;
			mResourceId = resourceId;
			mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TTList = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return TTList.size();
		}

		@Override
		public String getItem(int id) {
			return TTList.get(id);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused through the cached ViewHolder in the view's tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mResourceId, parent, false);
				holder = new ViewHolder();
				holder.TIME_TO_CLIENT_TEXT = (TextView) convertView.findViewById(R.id.TIME_TO_CLIENT_TEXT);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String row = getItem(position);
			holder.TIME_TO_CLIENT_TEXT.setText(row + " " + getResources().getText(R.string.min).toString());
			return convertView;
		}

		private class ViewHolder {
			private TextView TIME_TO_CLIENT_TEXT;
		}
	}
	
	/**
	 * Only the reject button is handled. "Yes" sends RESZ with the order key, for example RESZ
	 * KEY="123", and closes the screen; "No" has no listener and only dismisses the dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TTL_ORDER_REJECT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getText(R.string.Warning).toString())
					.setMessage(getResources().getText(R.string.QuestionRejectCurrentOrder).toString())
					.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							driverAccount.sendTCPCommand("RESZ KEY=\"" + Integer.toString(KEY) + "\"");
							dialog.dismiss();
							finish();
						}
					})
					.setNegativeButton(getResources().getText(R.string.No).toString(), null);
			AlertDialog alert = builder.create();
			alert.show();
			break;

		}

	}
}
