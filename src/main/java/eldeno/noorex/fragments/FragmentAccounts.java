/*
 * Shows the driver accounts in a list and opens DriverDetailActivity for a tapped account, passing
 * its inner key as "AccId". thisFragment is set in onResume and cleared in onPause. ReloadData,
 * RefreshElementData and RefreshAdapters return at once while it is null, so refresh calls only
 * take effect while the fragment is resumed. Refreshing the list means calling
 * notifyDataSetChanged on the adapter.
 */
package eldeno.noorex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.adapters.AdapterMainAccountsClass;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentAccounts extends FragmentPage {
    private ListView mainAccountListView = null;
    private AdapterMainAccountsClass adapterAccounts = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_accounts, container, false);

        // The adapter is created only on the first view creation for this instance; the list
        // and its listener are wired on every view creation.
        if (adapterAccounts == null) {
            adapterAccounts = new AdapterMainAccountsClass(getActivity(), R.layout.simple_account_list_item);
        }
        {

            mainAccountListView = (ListView) rootView.findViewById(R.id.MainAccountListView);
            mainAccountListView.setAdapter(adapterAccounts);
            mainAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, android.view.View v, int Pos, long id) {
                    int ZakazInnerKey;

                    DriverAccount driver = adapterAccounts.getItem(Pos);

                    // Empty positions and local accounts open nothing.
                    if(driver==null) return;

                    if(driver.isLocal) return;

                    ZakazInnerKey = driver.accountInnerKey;

                    Bundle b = new Bundle();
                    b.putInt("AccId", ZakazInnerKey); // set Account ID

                    Intent intent = new Intent(getActivity(), DriverDetailActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);

                }
            });
        }
        return rootView;
    }

    public void onResume(){
        super.onResume();

        LogUtils.log("onResume FragmentAccounts");

        // Set before ReloadData, which returns at once while thisFragment is null.
        thisFragment = this;

        ReloadData();
    }

    public void onPause(){
        super.onPause();

        LogUtils.log("onPause FragmentAccounts");

        // Cleared so that refresh calls made while the fragment is paused are ignored.
        thisFragment = null;
    }


    public void ReloadData() {
        if(thisFragment==null) return;

        ViewAccounts();
    }

    public void RefreshElementData(String Key) {
        if(thisFragment==null) return;

        int AccInnerKey = LocalSettings.CurrentAccountZakaz;
        try{
            AccountsManager.getAccountByKey(AccInnerKey);
        } catch(java.lang.IndexOutOfBoundsException e) {
            return;
        }
    }


    /**
     * Refreshes the list by notifying the adapter; nothing happens before onCreateView has created
     * it.
     */
    private void ViewAccounts() {
        if(adapterAccounts ==null) return;

        adapterAccounts.notifyDataSetChanged();
        LogUtils.log("FragmentAccounts ViewAccounts()");
    }

    public void RefreshAdapters() {
        if(thisFragment==null) return;

        // Unlike ViewAccounts, this does not check the adapter for null and relies on onCreateView
        // having run.
        adapterAccounts.notifyDataSetChanged();
    }


}
