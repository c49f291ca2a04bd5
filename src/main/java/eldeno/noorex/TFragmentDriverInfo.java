/*
 * Shows one driver account as a list of label and value rows. Init looks the account up by key and
 * must run before onResume, which calls SetDetail to rebuild the rows. onCreateView supplies the
 * empty list and the adapter that SetDetail fills. The inner adapter reads DriverInfoList directly
 * rather than ArrayAdapter's own storage, so notifyDataSetChanged after a list change is what
 * updates the screen. thisFragment, set in onResume and cleared in onPause, keeps SetDetail from
 * running while the fragment is paused.
 */
package eldeno.noorex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TFragmentDriverInfo extends TFragmentPage
{
	private int Account=-1;
	private DriverAccount Acc=null;
	private ListView ListViewA=null;
	private List<TDriverInfo> DriverInfoList = null;
	private AdapterDriverInfoListClass adapter=null;
	
	/**
	 * One row: an icon resource, the label text and the value text.
	 */
	class TDriverInfo
	{
		public TDriverInfo(int _icon_id, String _Info, String _Value)
		{
			icon_id=_icon_id;
			Info=_Info;
			Value=_Value;
		}//	public TDriverInfo(int _icon_id, String _Info, String _Value)
		int icon_id;
	    String Info;
	    String Value;
	}//class TDriverInfo
	
	public void Init(int _Account)
	{
  	   Account=_Account;
  	   // When the lookup gives null, SetDetail only logs and shows no rows.
  	   Acc=EldeNoSettings.GetAccountByKey(Account);
 	   if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Init TFragmentDriverInfo Account="+(Acc == null ? "null" : Acc.AccountName));
	}//public void Init(int _Account)
	
    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate(R.layout.frame_driver_info_list_view,container,false);
		// A new list is made each time the view is created; the adapter built next reads it
		// through getCount and getItem.
		DriverInfoList = new ArrayList<TDriverInfo>();			
		ListViewA = (ListView)rootView.findViewById(R.id.ListViewA);
		adapter = new AdapterDriverInfoListClass(getActivity().getApplicationContext(), R.layout.frame_driver_info_list_view);
		ListViewA.setAdapter(adapter);
		return rootView;
    }//public View onCreateView()

	@Override 
	public void onResume()
	{
		super.onResume();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentDriverInfo");
  		thisFragment=this;
  		SetDetail();
	}//onResume
	
	@Override 
	public void onPause()
	{
		super.onPause();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentDriverInfo");
  		thisFragment=null;
	}//onPause
	
	public void SetDetail()
	{
		// onResume sets thisFragment before calling this; a call made while paused only logs and
		// returns.
		if (thisFragment==null)
		{
		    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentDriverInfo SetDetail ERROR thisFragment==null");
		    return;
		}
		else
		{
			if (Acc==null)
			{
			    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentDriverInfo SetDetail ERROR Acc==null");
			}
			else
			{
				// Clearing first stops repeated resumes from duplicating rows.
				DriverInfoList.clear();
				// Each text row is added only for a non-empty field, so the number of rows varies
				// by account, while their order stays fixed.
				if (Acc.AccountName.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.TaxiName).toString(), Acc.AccountName));
				if (Acc.WhereDriverZoneName.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.Geo).toString(), Acc.WhereDriverZoneName));
				if (Acc.balance.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.balance).toString(), Acc.balance));
				if (Acc.rating.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.Rating).toString(), Acc.rating));
				if (Acc.QUEUE.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.Queue).toString(), Acc.QUEUE));
				if (Acc.GOV_NUMBER.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.CarDescription).toString(), Acc.GOV_NUMBER));
				if (Acc.CALLSIGN.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.CallSign).toString(), Acc.CALLSIGN));
				// Only FA is checked; the name row joins FA, IM and OT with single spaces.
				if (Acc.FA.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.FIO).toString(), Acc.FA+" "+Acc.IM+" "+Acc.OT));
				if (Acc.BanReason.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.BanReason).toString(), Acc.BanReason));
				if (Acc.v_date_end.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.DriverLicenseExpire).toString(), Acc.v_date_end));
				// A promo code of 0 adds no row.
				if (Acc.PROMOCODE!=0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.PromoCode).toString(), Integer.toString(Acc.PROMOCODE)));
				// The price-entry row is always present and shows Yes or No.
				if (Acc.JEnterPrice) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.PriceEnter).toString(), getResources().getText(R.string.Yes).toString()));
				else DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.PriceEnter).toString(), getResources().getText(R.string.No).toString()));
				if (Acc.ServerVersion.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.ServerVersion).toString(), Acc.ServerVersion));
				// The device id row comes from EldeNoSettings, not from the account.
				if (EldeNoSettings.android_id.length()>0) DriverInfoList.add(new TDriverInfo(R.id.account_icon, getResources().getText(R.string.android_id).toString(), EldeNoSettings.android_id));
				// Makes the ListView read getCount and getItem again, which now reflect the
				// rebuilt list.
				adapter.notifyDataSetChanged();
				
			    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentDriverInfo SetDetail Count="+Integer.toString(DriverInfoList.size()));
			}//else
		}//else
	}//public void SetDetail()
	
	public class AdapterDriverInfoListClass extends ArrayAdapter<TDriverInfo>
    {
        /**
         * These view fields are reassigned in every getView call, so they only hold the last row's
         * views.
         */
        private TextView driver_info_info, driver_info_value;
        private ImageView driver_info_icon; 
        public AdapterDriverInfoListClass(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }//public AdapterDriverInfoListClass(Context context, int textViewResourceId)
        
        /**
         * Count and items come from DriverInfoList, not from ArrayAdapter's internal list, which
         * stays empty because nothing is ever added to it.
         */
        @Override
        public int getCount()
        {
        	return DriverInfoList.size();
        }//public int getCount()

        @Override
        public TDriverInfo getItem(int index)
        {
            return DriverInfoList.get(index);
        }//public TDriverInfo getItem(int index)

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is reused when given; a new row is inflated from driver_info_list_item
            // only when it is null, whatever layout id the constructor received.
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.driver_info_list_item, parent, false);
            }//if (row == null)

            final TDriverInfo pDriverInfo = getItem(position);
            if (pDriverInfo!=null)
            {
            	driver_info_info = (TextView) row.findViewById(R.id.driver_info_info);
                // A colon is appended to each label.
                driver_info_info.setText(pDriverInfo.Info+":");
                driver_info_value = (TextView) row.findViewById(R.id.driver_info_value);
                driver_info_value.setText(pDriverInfo.Value);
                driver_info_icon = (ImageView) row.findViewById(R.id.driver_info_icon);
                // A zero icon_id falls back to ic_list_more.
                if (pDriverInfo.icon_id!=0) driver_info_icon.setImageResource(pDriverInfo.icon_id);
                else driver_info_icon.setImageResource(R.drawable.ic_list_more);
            }//if (pDriverInfo!=null)
            return row;
        }//public View getView(int position, View convertView, ViewGroup parent)
    }//public class AdapterDriverInfoListClass extends ArrayAdapter<TDriverInfo>	
}//public class TFragmentDriverInfo extends TFragmentPage
