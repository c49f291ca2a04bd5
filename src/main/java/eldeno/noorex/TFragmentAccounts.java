/*
 * Shows the driver accounts in a list through AdapterMainAccountsClass. Tapping an account that is
 * not local opens AOTAXI_Driver_Detail_ActivityClass, with the account's AccountInnerKey passed
 * under the extra AccId. thisFragment is set in onResume and cleared in onPause, and ReloadData,
 * RefreshElementData and RefreshAdapters only act while it is set.
 */
package eldeno.noorex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class TFragmentAccounts extends TFragmentPage
{
	private ListView MainAccountListView = null;
	private AdapterMainAccountsClass AdapterAccounts = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate(R.layout.frame_accounts,container,false);
		// The adapter outlives view recreation, so it is built once per fragment instance and only
		// rebound to each new ListView.
		if (AdapterAccounts == null)
		{
			AdapterAccounts = new AdapterMainAccountsClass(getActivity(), R.layout.simple_account_list_item);
		}//if (AdapterAccounts==null)
	        MainAccountListView = (ListView) rootView.findViewById(R.id.MainAccountListView);
	        MainAccountListView.setAdapter(AdapterAccounts);
	        
	        MainAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
			    @Override
			    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
			    {
			        final DriverAccount Acc = AdapterAccounts.getItem(position);
			        // Null and local accounts have no detail screen, so the tap is ignored.
			        if (Acc==null) return;
			        if (Acc.isLocal) return;
			        Bundle mBundleId = new Bundle(); 
			        {
				        mBundleId.putInt("AccId",Acc.AccountInnerKey); 
				        Intent i = new Intent(getActivity(), AOTAXI_Driver_Detail_ActivityClass.class);
				        i.putExtras(mBundleId); 
				        startActivity(i);
			        }
			    }//void onItemClick
			    
			});
        return rootView;
    }//public View onCreateView()

	@Override 
	public void onResume()
	{
		super.onResume();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentAccounts");
  		thisFragment=this;
  		// thisFragment must be set first, because ReloadData does nothing while it is null.
  		ReloadData();
	}//onResume
	
	@Override 
	public void onPause()
	{
		super.onPause();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentAccounts");
  		thisFragment=null;
	}//onPause
	
	public void ReloadData()
	{
  		if (thisFragment!=null)
  		{
  			ViewAccounts();
  		}//if (thisFragment!=null)
	}//public void ReloadData()
	
	public void RefreshElementData(String ElementInnerName)
	{
  		if (thisFragment!=null)
  		{
  			// An IndexOutOfBoundsException from the lookup is swallowed, so it never reaches the
  			// caller.
  			try
  			{
  				EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
  			}
  			catch (IndexOutOfBoundsException e)
  			{
  			}
  		}//if (thisFragment!=null)
	}//public void RefreshElementData(String ElementInnerName)
	    
	private void ViewAccounts()
    {
        if (AdapterAccounts!=null)
        {
        	AdapterAccounts.notifyDataSetChanged();
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentAccounts ViewAccounts()");
        }//if (AdapterAccounts!=null)
    }//private void ViewAccounts()
	
	/**
	 * No adapter null check is needed: this class sets thisFragment only in onResume, which runs
	 * after onCreateView has built the adapter.
	 */
	public void RefreshAdapters()
	{
  	    if (thisFragment!=null)
  	    {
        	AdapterAccounts.notifyDataSetChanged();
  	    }
	}//public void RefreshAdapters()
	
}//public class TFragmentAccounts extends TFragmentPage
