/*
 * Lists the ads of every enabled driver account in one list view and opens a detail screen for the
 * ad the user taps. FillAdsList copies each enabled account's ads into AdsList, and the adapter
 * reads AdsList directly for its count, items and rows. A "TCPMsg" broadcast with the extra
 * "ShowAds" rebuilds AdsList and refreshes the adapter. One with "WAVE_LOAD_PROGRESS" updates a
 * progress dialog, which onPause dismisses. The static athis holds the live instance from onCreate
 * until cancel, back or onDestroy clears it.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class AOTAXI_ADS_ActivityClass extends Activity 
{
	
	/**
	 * Passed as the activity to the ad popup and progress helpers; set in onCreate and set to null
	 * before each finish and in onDestroy.
	 */
	public static AOTAXI_ADS_ActivityClass athis = null;
	/**
	 * Replaced by whatever ShowWindowProgress returns on each progress broadcast, with the
	 * previous value passed in; null when no dialog is held.
	 */
	private ProgressDialog ProgressBarWAV =null;
	
	/**
	 * Backing data for the adapter, rebuilt by FillAdsList; the ArrayAdapter's own storage stays
	 * empty.
	 */
	public TAdsList AdsList 		= null;
	private BroadcastReceiver BrReceiver = null;
	private ListView ListViewA = null;
    
	AdapterAdsClass adapter;
	private PopupWindow PopupWindowAds = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		athis = this;		
		//LOCK ORIENTATION
		if (!EldeNoSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		if (EldeNoSettings.isFullScreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.simple_list_view);
		
		ListViewA = (ListView) findViewById(R.id.ListViewA);
		AdsList = new TAdsList();
		// Must run before the adapter is attached, because the adapter's getCount reads AdsList.
		FillAdsList();
		
		// getCount and getItem are overridden to read AdsList, so after AdsList changes,
		// notifyDataSetChanged is what makes the list redraw.
		adapter = new AdapterAdsClass(getApplicationContext(),R.layout.simple_list_view);
		ListViewA.setAdapter(adapter);
		
		ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id)
			{
				DriverAccount Drv = null;
				TAds Ads = adapter.getItem(position);
				if (Ads != null)
				{
					// The ad keeps only the account key; if no account matches, the tap does
					// nothing.
					Drv = EldeNoSettings.GetAccountByKey(Ads.Account); 
					if (Drv != null)
					{
						ShowPopupWindowAds(athis,Drv.AccountName,Ads.AT);
					}
				}
			}
		});
		
		Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
		ButtonListCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				athis = null;
				AOTAXI_ADS_ActivityClass.this.finish();
			}
		});
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("TCPMsg");
		
	    BrReceiver = new BroadcastReceiver() 
		{
		      @Override
		      public void onReceive(Context arg0, Intent intent) 
		      {
		    	  if (intent.getAction().equals("TCPMsg")) 
			      {
		    		  if (intent.hasExtra("ShowAds"))
		    		  {
		    			// FillAdsList clears before refilling, so ads that were removed from an
		    			// account also disappear from the screen.
		    			FillAdsList();
		    			adapter.notifyDataSetChanged();
		    		  }
		    		  
		    		  else if (intent.hasExtra("WAVE_LOAD_PROGRESS"))
		    		  {
		    			ProgressBarWAV = EldeNoSettings.ShowWindowProgress(ProgressBarWAV, intent, athis);
		    		  }
			      }
		      }
		};
		// Registered in onCreate and unregistered in onDestroy, so broadcasts still reach this
		// list while the activity is paused.
		registerReceiver(BrReceiver, filter);
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		athis = null;
		
		unregisterReceiver(BrReceiver);
	}
	
	@Override
	public void onBackPressed()    
	{		 
		athis = null;
		finish();
	};
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_ADS_ActivityClass");
		
		EldeNoSettings.currentOnTopActivity = null;
		
		// The dialog is dropped on pause; the next progress broadcast passes null to
		// ShowWindowProgress.
		if (ProgressBarWAV != null) ProgressBarWAV.dismiss();
		ProgressBarWAV = null;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();		
		EldeNoSettings.currentOnTopActivity = this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXI_ADS_ActivityClass");
	}
	
	// ===============================================================================
	// ShowPopupWindowAds
	// ===============================================================================
	void ShowPopupWindowAds(Activity act,String AccName,String AdsText)
	{
		try
		{
			// Opens AOTAXI_ADS_VIEW_ActivityClass instead of a PopupWindow; the keys "AccName" and
			// "AdsText" must match what that activity reads. Exceptions from startActivity are
			// printed and ignored.
			Bundle mBundleId = new Bundle();
			mBundleId.putString("AccName",AccName);
			mBundleId.putString("AdsText",AdsText);
			Intent i = new Intent(this, AOTAXI_ADS_VIEW_ActivityClass.class);
			i.putExtras(mBundleId);	
			startActivity(i);			
		}			
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
	}
	
	// ===============================================================================
	// FillAdsList
	// ===============================================================================
	private void FillAdsList()
	{
		// Clears the list first so that each call replaces the contents instead of appending
		// duplicates.
		AdsList.Value.clear();
		int i,j;
		DriverAccount Acc = null;
		for (i=0;i<EldeNoSettings.Accounts.size();i++)
		{
			Acc = EldeNoSettings.Accounts.get(i);
			if (Acc.isEnabled)
			{
				// Holds the account's list lock while copying, and wraps each entry in a new TAds,
				// so AdsList does not hold the account's own list object.
				synchronized (Acc.AdsListObject.Value) 
				{
					for (j=0;j<Acc.AdsListObject.Value.size();j++)
						AdsList.Value.add(new TAds(Acc.AdsListObject.Value.get(j)));
				}
			}		
		}
	}
	
	// ===============================================================================
	// AdapterAdsClass
	// ===============================================================================
	public class AdapterAdsClass extends ArrayAdapter<TAds> 
	{
		public AdapterAdsClass(Context ctx_, int textViewResourceId) 
		{
			super(ctx_, textViewResourceId);
		}

		@Override
		public int getCount() 
		{
			return AdsList.Value.size();
		}

		@Override
		public TAds getItem(int index) 
		{
			return AdsList.Value.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			DriverAccount Acc;
			View row = convertView;
			if (row == null) 
			{
				LayoutInflater inflater = 	(LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.simple_ads_list_item, parent, false);
			}
			
			
			// Row views are looked up again on every call, because recycled rows may come from any
			// position.
			TAds Ads = getItem(position);
			if (Ads != null) 
			{				
				ADS_ShortName = (TextView) row.findViewById(R.id.ADS_ShortName);
				ADS_ShortName.setText(Ads.SN);
				
				ADS_AccountNameStr = (TextView) row.findViewById(R.id.ADS_AccountNameStr);
				ADS_AccountNameStr.setText("");
				try 
				{
					// If the account lookup fails or finds nothing, the row is returned with
					// its short name and an empty account name.
					Acc = EldeNoSettings.GetAccountByKey(Ads.Account);
				} 
				catch (IndexOutOfBoundsException e) 
				{
					return row;
				}
				
				if (Acc == null) return row;
				ADS_AccountNameStr.setText(Acc.AccountName);
			}
			return row;
		}

		private TextView ADS_ShortName;
		private TextView ADS_AccountNameStr;
	}
		
	// ==========================================================================
	// MovementCheck
	// ==========================================================================
	private class MovementCheck extends LinkMovementMethod 
	{

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) 
		{
			// If the link handler throws, a long toast is shown and the touch still counts as
			// handled, because retval keeps its value of true.
			boolean retval = true;
			try 
			{
				retval = super.onTouchEvent(widget, buffer, event);
			}
			catch (Exception exc) 
			{
				Toast.makeText(athis, "Could not load link", Toast.LENGTH_LONG).show();
			}
			return retval;
		}
	}
	
}
