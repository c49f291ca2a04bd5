/*
 * Builds and maintains the ordered list of pages that a support-library view pager shows on the
 * main screen. InitAdapter fills the list based on the app flavor, the number of enabled accounts
 * and the map setting. AddFragment can insert a missing page later and then re-sorts the list by
 * type value. The pager reads pages through getItem, getCount, getPageTitle and getItemPosition.
 * The reload and refresh methods find a page by its type and forward the call to the matching
 * fragment class, using the shared isOneAccount flag to decide whether an accounts request goes to
 * the single-account page.
 */
package eldeno.noorex.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.MapType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;

public class MainActivityPagerAdapter extends FragmentPagerAdapter  {

    /**
     * Pages in display order; a page's pager index is its index in this list, so every position
     * and type lookup goes through it.
     */
    private final List<FragmentPage> fragmentPageList = new ArrayList<>();
    final Context mContext;
    /**
     * True when the last check found exactly one enabled account, in which case the one-account
     * page replaces the accounts list; set by InitAdapter and recomputed by RefreshElementData and
     * RefreshAdapters.
     */
    private boolean isOneAccount=false;

    public MainActivityPagerAdapter(FragmentManager fm,Context c) {
        super(fm);
        mContext = c;
    }

    /**
     * Counts enabled accounts in the shared AccountsManager list and how many of them are local.
     * One enabled remote account gives 1, one enabled local account gives 1000, and one local plus
     * one remote gives 2. Callers only compare the result with 1, so the 1000 case makes them use
     * the accounts list page.
     */
    private int GetEnabledAccounts(){

        int accountsEnabled = 0;
        int localCount=0;

        for (int f = 0; f < AccountsManager.driverAccountList.size(); f++) {

            DriverAccount da = AccountsManager.driverAccountList.get(f);
            if (da.isEnabled) {
                accountsEnabled++;
                if(da.isLocal)localCount++;
            }
        }

        // a single local account is not treated as "one account"
        if(accountsEnabled==1&&localCount==1)accountsEnabled=1000;

        return accountsEnabled;
    }

    /**
     * Rebuilds the page list from scratch, so calling it again drops every page added earlier. The
     * order is current order, then orders and messages unless the flavor is the local-only
     * taximeter, then the one-account or accounts page, then the OSM map when that map type is
     * set. For example, the full flavor with two enabled accounts and OSM gives five pages, with
     * the map at index 4.
     */
    public void InitAdapter()
    {
        LogUtils.log("MainActivityPagerAdapter.InitAdapter");

        fragmentPageList.clear();
        FragmentPage f;

        f = new FragmentCurrentOrder();
        f.type=FragmentType.F_TYPE_CURRENT_ORDER;
        f.caption=GetDefaultCaption(FragmentType.F_TYPE_CURRENT_ORDER);
        fragmentPageList.add(f);

        if(!FlavorUtils.isLocalOnlyTaximeter()) {
            f = new FragmentOrders();
            f.type = FragmentType.F_TYPE_ORDERS;
            f.caption = GetDefaultCaption(FragmentType.F_TYPE_ORDERS);
            fragmentPageList.add(f);

            f = new FragmentMessages();
            f.type = FragmentType.F_TYPE_MESSAGES;
            f.caption = GetDefaultCaption(FragmentType.F_TYPE_MESSAGES);
            fragmentPageList.add(f);
        }

        if(GetEnabledAccounts()==1){
            f = new FragmentOneAccount();
            f.type=FragmentType.F_TYPE_ONE_ACCOUNT;
            f.caption=GetDefaultCaption(FragmentType.F_TYPE_ONE_ACCOUNT);
            fragmentPageList.add(f);
            isOneAccount = true;
        }
        else {
            f = new FragmentAccounts();
            f.type = FragmentType.F_TYPE_ACCOUNTS;
            f.caption = GetDefaultCaption(FragmentType.F_TYPE_ACCOUNTS);
            fragmentPageList.add(f);
            isOneAccount = false;
        }

        if(LocalSettings.mapType.equals(MapType.OPENSTREETMAP)) {
            f = new FragmentMapOSM();
            f.type = FragmentType.F_TYPE_MAP_OSM;
            f.caption = GetDefaultCaption(FragmentType.F_TYPE_MAP_OSM);
            fragmentPageList.add(f);
        }
    }

    /**
     * Reads the title from string resources through the stored context; any type not listed, such
     * as the unknown type, gets an empty caption.
     */
    private String GetDefaultCaption(FragmentType type){

        switch (type){
            case F_TYPE_MAP_OSM:                return mContext.getResources().getText(R.string.map).toString();
            case F_TYPE_CURRENT_ORDER:          return mContext.getResources().getText(R.string.CurrentOrder).toString();
            case F_TYPE_ORDERS:                 return mContext.getResources().getText(R.string.OrdersList).toString();
            case F_TYPE_MESSAGES:               return mContext.getResources().getText(R.string.Messages).toString();
            case F_TYPE_ACCOUNTS:               return mContext.getResources().getText(R.string.Accounts).toString();
            case F_TYPE_ONE_ACCOUNT:            return mContext.getResources().getText(R.string.Account).toString();
            default:                            return "";
        }
    }

    /**
     * Returning POSITION_NONE for a fragment that is no longer in the list lets the pager drop it
     * after a data-set change; otherwise the fragment keeps its current list index.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragmentPageList.indexOf (object);

        if (index == -1){
            return POSITION_NONE;
        }
        else{
            return index;
        }
    }

    @Override
    public Fragment getItem(int position) {

        return fragmentPageList.get(position);
    }

    @Override
    public int getCount() {

        return fragmentPageList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentPageList.get(position).caption ;
    }

    /**
     * Linear search by type; when no page has the type the result is 0, the first page, so callers
     * cannot tell a miss from a match on the first page.
     */
    public int getItemPositionByType(FragmentType type){

        for(int i=0; i < fragmentPageList.size(); i++) {
            if(fragmentPageList.get(i).type.equals(type))return i;
        }

        return 0;
    }

    /**
     * Returns the unknown type for an empty list, an out-of-range position (including a negative
     * one) or a null entry, instead of throwing.
     */
    public FragmentType getItemTypeByPosition(int position){

        if(fragmentPageList.size()==0)return FragmentType.F_TYPE_UNKNOWN;

        FragmentPage page;
        try {
            page = fragmentPageList.get(position);
        } catch (IndexOutOfBoundsException e) {
            return FragmentType.F_TYPE_UNKNOWN;
        }

        if(page==null)return FragmentType.F_TYPE_UNKNOWN;

        FragmentType fragmentType = page.type;

        return fragmentType;
    }

    /**
     * Uses the isOneAccount value from the last build or refresh without recounting accounts. Each
     * page's type is set together with its class, so the cast in each case matches the page; a
     * page whose type and class disagreed would throw ClassCastException here.
     */
    public void ReloadData(FragmentType type)
    {
        if(isOneAccount&&type== FragmentType.F_TYPE_ACCOUNTS)type= FragmentType.F_TYPE_ONE_ACCOUNT;

        for(FragmentPage fragment : fragmentPageList)
        {
            if (fragment.type.equals(type))
            {
                switch (type) {
                    case F_TYPE_MAP_OSM: ((FragmentMapOSM)fragment).ReloadData(); break;
                    case F_TYPE_CURRENT_ORDER: ((FragmentCurrentOrder)fragment).reloadData(); break;
                    case F_TYPE_ORDERS: ((FragmentOrders)fragment).reloadData(); break;
                    case F_TYPE_MESSAGES: ((FragmentMessages)fragment).ReloadData(); break;
                    case F_TYPE_ACCOUNTS: ((FragmentAccounts)fragment).ReloadData(); break;
                    case F_TYPE_ONE_ACCOUNT: ((FragmentOneAccount)fragment).ReloadData(); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Recounts enabled accounts before routing, so isOneAccount reflects the current account list.
     * The account-and-index string is passed unchanged to the matching fragment.
     */
    public void RefreshElementData(FragmentType type,final String AccountAndIndex)
    {
        int accountsEnabled = GetEnabledAccounts();
        if (accountsEnabled == 1) isOneAccount = true;
        else isOneAccount = false;

        if(isOneAccount&&type.equals(FragmentType.F_TYPE_ACCOUNTS)) type=FragmentType.F_TYPE_ONE_ACCOUNT;

        for(int pos=0;pos<fragmentPageList.size();pos++) {
            for (FragmentPage fragment : fragmentPageList) {
                if (fragment.type.equals(type))
                {
                    switch (type) {
                        case F_TYPE_MAP_OSM:  ((FragmentMapOSM)fragment).RefreshElementData(AccountAndIndex); break;
                        case F_TYPE_CURRENT_ORDER: ((FragmentCurrentOrder)fragment).RefreshElementData(AccountAndIndex); break;
                        case F_TYPE_ORDERS: ((FragmentOrders)fragment).refreshElementData(AccountAndIndex); break;
                        case F_TYPE_MESSAGES: ((FragmentMessages)fragment).RefreshElementData(AccountAndIndex); break;
                        case F_TYPE_ACCOUNTS: ((FragmentAccounts)fragment).RefreshElementData(AccountAndIndex); break;
                        case F_TYPE_ONE_ACCOUNT: ((FragmentOneAccount)fragment).RefreshElementData(AccountAndIndex); break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Routes the same way as RefreshElementData but asks the fragment to refresh its adapters;
     * comparing with == gives the same result as equals because the types are enum constants.
     */
    public void RefreshAdapters(FragmentType type){

        int accountsEnabled = GetEnabledAccounts();
        if (accountsEnabled == 1) isOneAccount = true;
        else isOneAccount = false;

        if(isOneAccount&&type.equals(FragmentType.F_TYPE_ACCOUNTS))type=FragmentType.F_TYPE_ONE_ACCOUNT;

        for(FragmentPage fragment : fragmentPageList)
        {
            if(fragment.type==type) {
                switch (type) {
                    case F_TYPE_MAP_OSM: ((FragmentMapOSM) fragment).RefreshAdapters(); break;
                    case F_TYPE_CURRENT_ORDER: ((FragmentCurrentOrder) fragment).RefreshAdapters(); break;
                    case F_TYPE_ORDERS: ((FragmentOrders) fragment).RefreshAdapters(); break;
                    case F_TYPE_MESSAGES: ((FragmentMessages) fragment).RefreshAdapters(); break;
                    case F_TYPE_ACCOUNTS: ((FragmentAccounts) fragment).RefreshAdapters(); break;
                    case F_TYPE_ONE_ACCOUNT: ((FragmentOneAccount) fragment).RefreshAdapters(); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Registers a fragment by its class. Returns true when a page of that type already exists, and
     * nothing changes. Returns false both when the fragment is added and when its class is none of
     * the six known ones.
     */
    public boolean AddFragment(Fragment fragment) {

        FragmentType type=FragmentType.F_TYPE_UNKNOWN;

        if(fragment instanceof FragmentCurrentOrder)type=FragmentType.F_TYPE_CURRENT_ORDER;
        else if(fragment instanceof FragmentMapOSM)type=FragmentType.F_TYPE_MAP_OSM;
        else if(fragment instanceof FragmentAccounts)type=FragmentType.F_TYPE_ACCOUNTS;
        else if(fragment instanceof FragmentMessages)type=FragmentType.F_TYPE_MESSAGES;
        else if(fragment instanceof FragmentOrders)type=FragmentType.F_TYPE_ORDERS;
        else if(fragment instanceof FragmentOneAccount)type=FragmentType.F_TYPE_ONE_ACCOUNT;

        boolean isExists = false;

        for (FragmentPage f : fragmentPageList) {
            if (f.type.equals(type)) {
                isExists=true;
                LogUtils.log("MainActivityPagerAdapter Fragment exists="+Integer.toString(type.get()));
                break;
            }
        }

        if(!isExists&&!type.equals(FragmentType.F_TYPE_UNKNOWN)){

            // The cast relies on every known fragment class being a FragmentPage.
            FragmentPage f=(FragmentPage) fragment;
            f.type=type;
            f.caption=GetDefaultCaption(type);
            fragmentPageList.add(f);
            LogUtils.log("MainActivityPagerAdapter.AddFragment T="+Integer.toString(f.type.get()));

            // keep pages ordered by type value
            Collections.sort(fragmentPageList, new Comparator<FragmentPage>() {

                // Sorts ascending by type value; for example, pages with values 1, 3 and 5 plus a
                // new page of value 2 put the new page at index 1. Equal values cannot occur
                // because duplicate types are rejected above.
                public int compare(FragmentPage obj1, FragmentPage obj2) {

                    if(obj1.type.get()<obj2.type.get())return -1;
                    else if(obj1.type.get()>obj2.type.get())return 1;
                    else return 0;
                }
            });
        }
        return isExists;
    }
}
