/*
 * Shows the account's Taksa entries with its balance and lets the driver ask the server to switch
 * to or subscribe to one of them. onCreate copies driverAccount.TaksaListObject.Value into
 * AdapterTaksaClass. In that adapter, the account's current TAKSA_GROUP gets a check icon and its
 * subscription end time, shifted by ServerTimeDiff. A tap opens a single popup, but only while the
 * account is authenticated. The popup's buttons send a JTSB or JTGS command with the entry's KEY,
 * then finish with RESULT_OK. onResume and onPause publish this activity as
 * LocalSettings.currentOnTopActivity only while it is in the foreground.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.TaksaList;
import eldeno.noorex.models.Taksa;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class TaksaListActivity extends Activity {

	private ListView listView = null;
	private TextView taksaBlanceValue = null;
	private AdapterTaksaClass listAdapter = null;
	/**
	 * Id of the driver account taken from the "AccId" extra; -1 makes onCreate finish at once.
	 */
	private int account = -1;
	private DriverAccount driverAccount = null;
	private PopupWindow popupWindow = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is locked to landscape unless LocalSettings.isScreenRotate allows rotation.
		if (!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Only an extra explicitly set to -1 reaches the finish below, because Bundle.getInt
		// without a default yields 0 for a missing key.
		account = getIntent().getExtras().getInt("AccId");
		if (account == -1) {
			finish();
			return;
		}
		// requestWindowFeature must run before setContentView, which is why the full-screen setup
		// comes before the layout is set.
		if (LocalSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		driverAccount = AccountsManager.getAccountByKey(account);
		setContentView(R.layout.simple_taksa_list_view);
		taksaBlanceValue = (TextView) findViewById(R.id.TAKSA_BLANCE_VALUE);
		taksaBlanceValue.setText(driverAccount.balance);

		listView = (ListView) findViewById(R.id.TAKSA_LIST_VIEW);

		listAdapter = new AdapterTaksaClass(getApplicationContext(),
				R.layout.simple_taksa_list_item);
		// The adapter gets its own copies of the account's entries, so the list shown stays fixed
		// while the popup is open.
		listAdapter.FillTaksaList(driverAccount.TaksaListObject.Value);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes the adapter's private copy, not the account's list.
				final Taksa Taksa = listAdapter.getItem(position);

				if (Taksa == null)
					return;

				// Without an authenticated server session no popup opens, since every popup action
				// sends a TCP command; a toast explains instead.
				if (!driverAccount.isAuth) {
					Toast.makeText(TaksaListActivity.this,
							getResources().getText(R.string.NoServerConnection)
									.toString(), Toast.LENGTH_LONG).show();
					return;
				}

				ShowPopupWindowTaksaChange(Taksa);
			}
		});

		Button btnClose = (Button) findViewById(R.id.ButtonListCancel);
		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Back finishes without calling setResult, so the caller sees the default RESULT_CANCELED
	 * rather than RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.log("onPause TaksaListActivity");
		// Cleared here and set again in onResume, so currentOnTopActivity points at this activity
		// only while it is visible.
		LocalSettings.currentOnTopActivity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalSettings.currentOnTopActivity = this;
		LogUtils.log("onResume TaksaListActivity");
	}

	/**
	 * Only one popup at a time: popupWindow is non-null while one is open, and any dismissal resets
	 * it to null.
	 */
	void ShowPopupWindowTaksaChange(final Taksa Taksa) {
		if (popupWindow != null)
			return;

		try {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.popup_window_taksa_change, null);
			// The 300x370 size is replaced by WRAP_CONTENT just below; the last argument makes the
			// popup focusable.
			popupWindow = new PopupWindow(popupView, 300, 370, true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					popupWindow = null;
				}
			});
			Button btnTaksaSubscription = (Button) popupView.findViewById(R.id.POPUP_BUTTON_TAKSA_SUBSCRIPTION);
			Button btnTaksaChangeOK = (Button) popupView.findViewById(R.id.POPUP_BUTTON_TAKSA_CHANGE_OK);
			Button btnTaksaChangeCancel = (Button) popupView.findViewById(R.id.POPUP_BUTTON_TAKSA_CHANGE_CANCEL);

			TextView TAKSAName = (TextView) popupView.findViewById(R.id.POPUP_LABEL_TAKSA_NAME);
			TAKSAName.setText(Taksa.NAME);
			TextView TAKSASubscriptionDescription = (TextView) popupView.findViewById(R.id.POPUP_LABEL_TAKSA_SUBSCRIPTION);
			// A subscription description appears only for entries with a nonzero duration whose
			// description differs from the name (ignoring case), so the same text is never shown
			// twice.
			if (Taksa.SubscriptionDuration != 0 && !Taksa.NAME.equalsIgnoreCase(Taksa.SubscriptionDescription))
				TAKSASubscriptionDescription.setText(Taksa.SubscriptionDescription);
			else
				TAKSASubscriptionDescription.setVisibility(View.GONE);
			TextView TAKSATime = (TextView) popupView.findViewById(R.id.POPUP_LABEL_TAKSA_TIME);
			// The first else pairs with the inner if. For non-subscription entries, an empty TIME
			// hides the row and otherwise shows TimeSwitching plus TIME. Subscription entries show
			// a projected end time instead.
			if (Taksa.SubscriptionDuration == 0)
				if (Taksa.TIME.length() == 0)
					TAKSATime.setVisibility(View.GONE);
				else
					TAKSATime.setText(getResources().getText(R.string.TimeSwitching).toString() + " " + Taksa.TIME);
			else {
				Date today = new Date();
				// End time is now plus SubscriptionDuration hours; the long literal keeps the
				// product in long arithmetic. For example, 24 gives 24 * 3600000 = 86,400,000 ms
				// ahead.
				today.setTime(System.currentTimeMillis() + Taksa.SubscriptionDuration * 3600000L);
				TAKSATime.setText(getResources().getText(R.string.EndTime).toString() + ": " + TypeUtils.datetimeToString(today.getTime()));
			}

			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

			// The subscription button exists only for entries with a nonzero duration; others hide
			// it.
			if (Taksa.SubscriptionDuration != 0) {
				btnTaksaSubscription.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// dismiss already fires the listener that nulls popupWindow; the explicit
						// assignment keeps the guard open for the next popup either way.
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						popupWindow = null;
						// Sends the entry's key in quotes; KEY 5 gives JTSB KEY="5". Nothing in
						// this activity changes locally, only the request is sent.
						driverAccount.sendTCPCommand("JTSB KEY=\"" + Integer.toString(Taksa.KEY) + "\"");
						Toast.makeText(TaksaListActivity.this, getResources().getText(R.string.WaitForTheServerChange).toString(), Toast.LENGTH_LONG).show();

						// RESULT_OK tells the caller a change was requested before this screen
						// closes.
						setResult(RESULT_OK);
						finish();
					}
				});
			} else {
				btnTaksaSubscription.setVisibility(View.GONE);
			}

			// Switching is offered only for entries that are not already the account's TAKSA_GROUP
			// and have no subscription duration, so the two action buttons never both show.
			if (Taksa.KEY != driverAccount.TAKSA_GROUP && Taksa.SubscriptionDuration == 0) {
				btnTaksaChangeOK.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						popupWindow = null;
						// Same flow as the subscription button but with the JTGS command; KEY 5
						// gives JTGS KEY="5".
						driverAccount.sendTCPCommand("JTGS KEY=\"" + Integer.toString(Taksa.KEY) + "\"");
						Toast.makeText(TaksaListActivity.this, getResources().getText(R.string.WaitForTheServerChange).toString(), Toast.LENGTH_LONG).show();

						setResult(RESULT_OK);
						finish();
					}
				});
			} else {
				btnTaksaChangeOK.setVisibility(View.GONE);
			}

			/* For CANCEL Button */
			btnTaksaChangeCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					popupWindow = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps its entries in its own TaksaList and overrides getCount and getItem to read from it,
	 * so ArrayAdapter's built-in storage stays empty.
	 */
	public class AdapterTaksaClass extends ArrayAdapter<Taksa> {

		public TaksaList taksaList = null;
		private int mResourceId = 0;
		private LayoutInflater mLayoutInflater;

		public AdapterTaksaClass(final Context ctx, final int resourceId) {
			super(ctx, resourceId);
			mResourceId = resourceId;
			mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			taksaList = new TaksaList();
		}

		@Override
		public int getCount() {
			return taksaList.Value.size();
		}

		@Override
		public Taksa getItem(final int id) {
			return taksaList.Value.get(id);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// ViewHolder pattern: a row is inflated once and its child views are cached in the
			// tag, so recycled rows skip findViewById.
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mResourceId, parent, false);
				holder = new ViewHolder();
				holder.TAKSA_NAME = (TextView) convertView.findViewById(R.id.TAKSA_NAME);
				holder.TAKSA_TIME = (TextView) convertView.findViewById(R.id.TAKSA_TIME);
				holder.TAKSA_SUBSCRIPTION_DESCRIPTION = (TextView) convertView.findViewById(R.id.TAKSA_SUBSCRIPTION_DESCRIPTION);
				holder.TAKSA_STATE = (TextView) convertView.findViewById(R.id.TAKSA_STATE);
				holder.TAKSA_TIME_LABEL = (TextView) convertView.findViewById(R.id.TAKSA_TIME_LABEL);
				holder.SLT_order_icon = (ImageView) convertView.findViewById(R.id.SLT_order_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Taksa Taksa = getItem(position);
			holder.TAKSA_NAME.setText(Taksa.NAME);

			// The switching time shows only for non-subscription entries with a non-empty TIME.
			// The label and the value are hidden together so a recycled row keeps no stale text.
			if (Taksa.TIME.length() > 0 && Taksa.SubscriptionDuration == 0) {
				holder.TAKSA_TIME.setText(Taksa.TIME);
				holder.TAKSA_TIME.setVisibility(View.VISIBLE);
				holder.TAKSA_TIME_LABEL.setVisibility(View.VISIBLE);
			} else {
				holder.TAKSA_TIME.setVisibility(View.GONE);
				holder.TAKSA_TIME_LABEL.setVisibility(View.GONE);
			}

			if (Taksa.SubscriptionDuration > 0) {
				holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setVisibility(View.VISIBLE);
				holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setText(Taksa.SubscriptionDescription);
			} else {
				holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setVisibility(View.GONE);
			}

			// Only the entry whose KEY equals the account's TAKSA_GROUP is marked current; every
			// other entry gets the cart icon and a hidden state view.
			if (driverAccount.TAKSA_GROUP == Taksa.KEY) {
				holder.SLT_order_icon.setImageResource(R.drawable.check_green);
				if (driverAccount.SUBSCRIPTION_DATE_END.length() > 0) {
					long nowTime = System.currentTimeMillis();
					// The server end time is parsed and shifted by ServerTimeDiff before comparing
					// it with the local clock. For example, a parsed time T with a diff of 60000
					// is treated as ending at T + 60000.
					long subscriptionEndTime = TypeUtils.dateTimeStringToLong(driverAccount.SUBSCRIPTION_DATE_END) + driverAccount.ServerTimeDiff;
					if (nowTime > subscriptionEndTime) {
						holder.TAKSA_STATE.setVisibility(View.GONE);
						holder.TAKSA_TIME.setText(getResources().getText(R.string.SubscriptionEnded).toString());
					} else {
						holder.TAKSA_STATE.setVisibility(View.VISIBLE);
						holder.TAKSA_TIME.setText(getResources().getText(R.string.EndTime).toString() + ": "
								+ TypeUtils.datetimeToString(subscriptionEndTime));
					}
					// Forces the time row visible even for subscription entries, which the earlier
					// branch hid.
					holder.TAKSA_TIME.setVisibility(View.VISIBLE);
				} else {
					holder.TAKSA_STATE.setVisibility(View.GONE);
				}
			} else {
				holder.SLT_order_icon.setImageResource(R.drawable.cart);
				holder.TAKSA_STATE.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Replaces the adapter's contents with copies of listTaksa and returns how many were
		 * copied. It returns 0 and leaves the list untouched when taksaList.Value is null.
		 */
		public int FillTaksaList(final List<Taksa> listTaksa) {
			if (taksaList.Value == null)
				return 0;
			int n = 0;

			taksaList.Value.clear();
			// Locks the source list for the whole copy, so other code synchronizing on the same
			// list cannot change it mid-loop.
			synchronized (listTaksa) {
				for (int i = 0; i < listTaksa.size(); i++) {
					Taksa item = listTaksa.get(i);
					taksaList.Value.add(new Taksa(item));
					n++;
				}
			}
			// Tells the ListView to re-query getCount and getView for the new contents.
			notifyDataSetChanged();
			return n;
		}

		private class ViewHolder {

			private TextView TAKSA_NAME;
			private TextView TAKSA_TIME;
			private TextView TAKSA_SUBSCRIPTION_DESCRIPTION;
			private TextView TAKSA_STATE;
			private TextView TAKSA_TIME_LABEL;
			private ImageView SLT_order_icon;
		}
	}
}
