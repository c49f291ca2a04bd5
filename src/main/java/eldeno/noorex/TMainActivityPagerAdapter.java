/*
 * Keeps the ordered list of pages shown by a fragment pager and routes refresh calls to the page
 * of a given FragmentType. InitAdapter rebuilds the list from scratch: current order, orders and
 * messages pages, then either a single-account or an accounts page chosen by GetEnabledAccounts,
 * then a map page when EldeNoSettings.MapType is 1. ReloadData, RefreshElementData and
 * RefreshAdapters find the page whose type matches and cast it to its concrete class, first
 * swapping the accounts type for the single-account type when isOneAccount is set. AddFragment
 * inserts a fragment whose type is not yet listed and re-sorts the list by type code. The list
 * starts empty and only InitAdapter and AddFragment fill it, so one of them must run before the
 * lookups return anything.
 */
package eldeno.noorex;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TMainActivityPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used only to load caption strings from resources, so GetDefaultCaption needs it non-null.
     */
    final Context mContext;
    /**
     * List order is the pager order: position i shows fragmentPageList.get(i), and the pages are
     * kept as live fragment instances rather than built on demand.
     */
    private final List<TFragmentPage> fragmentPageList = new ArrayList<>();
    /**
     * Set by InitAdapter, RefreshElementData and RefreshAdapters; ReloadData reads it without
     * recomputing, so it reflects whichever of those ran last.
     */
    private boolean isOneAccount=false;
    public TMainActivityPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        mContext = context;
    }

    /**
     * Counts enabled entries in EldeNoSettings.Accounts, but returns 1000 when the only enabled
     * account is local, so callers testing for exactly 1 pick the multi-account page in that case.
     * Examples: one enabled non-local account gives 1 and the single-account page; one enabled
     * local account gives 1000; none enabled gives 0; two enabled give 2.
     */
    private int GetEnabledAccounts(){
        int Count=0;
        int CountLocal=0;
        for (int i = 0; i < EldeNoSettings.Accounts.size(); i++) {
            DriverAccount Acc=EldeNoSettings.Accounts.get(i);
            if (Acc.isEnabled){
                Count++;
                if (Acc.isLocal){
                    CountLocal++;
                }
            }
        }

        // Count 1 with CountLocal 1 means the single enabled account is the local one; 1000 only
        // needs to differ from 1.
        if (Count==1 && CountLocal==1){
            Count=1000;
        }
        return Count;
    }
    public void InitAdapter(){
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TMainActivityPagerAdapter.InitAdapter");
        // Clearing first lets InitAdapter run again without duplicating pages; the previous
        // fragment instances are dropped from the list.
        fragmentPageList.clear();
        TFragmentPage FP;


        // The add order below fixes the positions: current order 0, orders 1, messages 2, the
        // account page 3 and the map 4 when present.
        FP=new TFragmentCurrentOrder();
        FP.type=FragmentType.F_TYPE_CURRENT_ORDER;
        FP.Caption=GetDefaultCaption(FragmentType.F_TYPE_CURRENT_ORDER);
        fragmentPageList.add(FP);

        FP=new TFragmentOrders();
        FP.type=FragmentType.F_TYPE_ORDERS;
        FP.Caption=GetDefaultCaption(FragmentType.F_TYPE_ORDERS);
        fragmentPageList.add(FP);

        FP=new TFragmentMessages();
        FP.type=FragmentType.F_TYPE_MESSAGES;
        FP.Caption=GetDefaultCaption(FragmentType.F_TYPE_MESSAGES);
        fragmentPageList.add(FP);

        // The single-account page replaces the accounts page and never appears alongside it;
        // isOneAccount records which one exists so type lookups can remap F_TYPE_ACCOUNTS.
        if (GetEnabledAccounts()==1) {
            FP=new TFragmentOneAccount();
            FP.type=FragmentType.F_TYPE_ONE_ACCOUNT;
            FP.Caption=GetDefaultCaption(FragmentType.F_TYPE_ONE_ACCOUNT);
            fragmentPageList.add(FP);
            isOneAccount=true;
        } else {
            FP=new TFragmentAccounts();
            FP.type=FragmentType.F_TYPE_ACCOUNTS;
            FP.Caption=GetDefaultCaption(FragmentType.F_TYPE_ACCOUNTS);
            fragmentPageList.add(FP);
            isOneAccount=false;
        }

        // With any other MapType no map page is added, so calls for F_TYPE_MAP_OSM match nothing
        // and getItemPositionByType returns 0 for it.
        if (EldeNoSettings.MapType==1) {
             FP = new TFragmentMapOSM();
            FP.type = FragmentType.F_TYPE_MAP_OSM;
            FP.Caption = GetDefaultCaption(FragmentType.F_TYPE_MAP_OSM);
            fragmentPageList.add(FP);
        }



    }

    /**
     * Types without a case, such as F_TYPE_UNKNOWN, get an empty caption.
     */
    private String GetDefaultCaption(FragmentType type){
        String s="";
        switch (type){
            case F_TYPE_CURRENT_ORDER:
                s=mContext.getResources().getText(R.string.CurrentOrder).toString();
                break;
            case F_TYPE_ORDERS:
                s=mContext.getResources().getText(R.string.OrdersList).toString();
                break;
            case F_TYPE_MESSAGES:
                s=mContext.getResources().getText(R.string.Messages).toString();
                break;
            case F_TYPE_ACCOUNTS:
                s=mContext.getResources().getText(R.string.Accounts).toString();
                break;
            case F_TYPE_ONE_ACCOUNT:
                s=mContext.getResources().getText(R.string.Account).toString();
                break;
            case F_TYPE_MAP_OSM:
                s=mContext.getResources().getText(R.string.map).toString();
                break;
        }
        return s;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for a fragment no longer in the list makes the pager remove it
        // on the next notifyDataSetChanged; listed pages report their current index, so rebuilding
        // or re-sorting moves them.
        int index = fragmentPageList.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating one; a position outside 0..getCount()-1
        // throws IndexOutOfBoundsException.
        return fragmentPageList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentPageList.size();
    }

    /**
     * The caption was set when the page was listed; an out-of-range position throws here too.
     */
    @Override public CharSequence getPageTitle(int position) {
        TFragmentPage FP=fragmentPageList.get(position);
        return FP.Caption;
    }
    /**
     * Returns the first matching index, or 0 when no page has the type, which looks the same as a
     * real match at position 0.
     */
    public int getItemPositionByType(FragmentType FType){
        for (int i = 0; i < fragmentPageList.size(); i++) {
            if (fragmentPageList.get(i).type.equals(FType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Unlike getItem this never throws for a bad position: an empty list, a negative or too large
     * Pos, or a null entry all give F_TYPE_UNKNOWN.
     */
    public FragmentType getItemTypeByPosition(int Pos){
        TFragmentPage pFragmentPage;


        if (fragmentPageList.size()==0){
            return FragmentType.F_TYPE_UNKNOWN;
        }

        try {
            pFragmentPage=fragmentPageList.get(Pos);
        } catch (IndexOutOfBoundsException e) {
            return FragmentType.F_TYPE_UNKNOWN;
        }

        if (pFragmentPage==null){
            return FragmentType.F_TYPE_UNKNOWN;
        }

        return pFragmentPage.type;

    }

    /**
     * Types with no listed page are ignored. The casts rely on each listed page having been
     * created as, or matched by instanceof to, the class of its type in InitAdapter or
     * AddFragment.
     */
    public void ReloadData(FragmentType type){
        FragmentType CheckedType=type;

        // Lets callers ask for F_TYPE_ACCOUNTS without knowing which account page exists, using
        // the stored flag.
        if (isOneAccount && CheckedType==FragmentType.F_TYPE_ACCOUNTS){
            CheckedType=FragmentType.F_TYPE_ONE_ACCOUNT;
        }

        for (TFragmentPage pFragmentPage:fragmentPageList){
            if (pFragmentPage.type.equals(CheckedType)) {
                switch (CheckedType) {
                    case F_TYPE_CURRENT_ORDER:


                        ((TFragmentCurrentOrder) pFragmentPage).ReloadData();


                        break;
                    case F_TYPE_ORDERS:

                        ((TFragmentOrders) pFragmentPage).ReloadData();


                        break;
                    case F_TYPE_MESSAGES:

                        ((TFragmentMessages) pFragmentPage).ReloadData();


                        break;
                    case F_TYPE_ACCOUNTS:

                        ((TFragmentAccounts) pFragmentPage).ReloadData();


                        break;
                    case F_TYPE_ONE_ACCOUNT:

                        ((TFragmentOneAccount) pFragmentPage).ReloadData();

                        break;
                    case F_TYPE_MAP_OSM:

                        ((TFragmentMapOSM) pFragmentPage).ReloadData();


                        break;
                }

            }
        }

    }

    public void RefreshElementData(FragmentType type,String ElementInnerName){

        // Only the flag is recomputed; the list keeps the account page InitAdapter chose, so if
        // the account count changed since then, the remapped type can match no page and nothing is
        // refreshed.
        if (GetEnabledAccounts()==1) {
            isOneAccount=true;
        } else {
            isOneAccount=false;
        }

        FragmentType CheckedType=type;
        if (isOneAccount && CheckedType.equals(FragmentType.F_TYPE_ACCOUNTS)) {
            CheckedType=FragmentType.F_TYPE_ONE_ACCOUNT;
        }

        // The outer loop repeats the whole inner scan once per listed page, so with five pages the
        // matching page's RefreshElementData runs five times.
        for (int i = 0; i < fragmentPageList.size(); i++) {
            for (TFragmentPage pFragmentPage : fragmentPageList) {
                if (pFragmentPage.type.equals(CheckedType)) {
                    switch (CheckedType) {
                        case F_TYPE_CURRENT_ORDER:

                            ((TFragmentCurrentOrder) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;
                        case F_TYPE_ORDERS:

                            ((TFragmentOrders) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;
                        case F_TYPE_MESSAGES:

                            ((TFragmentMessages) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;
                        case F_TYPE_MAP_OSM:

                            ((TFragmentMapOSM) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;
                        case F_TYPE_ACCOUNTS:

                            ((TFragmentAccounts) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;

                        case F_TYPE_ONE_ACCOUNT:

                            ((TFragmentOneAccount) pFragmentPage).RefreshElementData(ElementInnerName);

                            break;
                    }
                }

            }
        }

    }
    public void RefreshAdapters(FragmentType fType){

        // Same flag recompute and remap as in RefreshElementData, with one scan of the list.
        if (GetEnabledAccounts()==1) {
            isOneAccount=true;
        } else {
            isOneAccount=false;
        }

        FragmentType CheckedType=fType;
        if (isOneAccount && CheckedType.equals(FragmentType.F_TYPE_ACCOUNTS)){
            CheckedType=FragmentType.F_TYPE_ONE_ACCOUNT;
        }



        for (TFragmentPage pFragmentPage:fragmentPageList){
            // == on enum constants has the same effect as the equals used in the other dispatch
            // methods.
            if (pFragmentPage.type==CheckedType){
                switch (CheckedType){
                    case F_TYPE_CURRENT_ORDER:

                            ((TFragmentCurrentOrder)pFragmentPage).RefreshAdapters();

                        break;
                    case F_TYPE_ORDERS:

                            ((TFragmentOrders)pFragmentPage).RefreshAdapters();

                        break;
                    case F_TYPE_MESSAGES:

                            ((TFragmentMessages)pFragmentPage).RefreshAdapters();

                        break;

                    case F_TYPE_MAP_OSM:
                        ((TFragmentMapOSM)pFragmentPage).RefreshAdapters();

                        break;
                    case F_TYPE_ACCOUNTS:
                        ((TFragmentAccounts)pFragmentPage).RefreshAdapters();
                        break;
                    case F_TYPE_ONE_ACCOUNT:
                        ((TFragmentOneAccount)pFragmentPage).RefreshAdapters();
                        break;
                }
            }
        }

    }

    /**
     * Returns true when a page of F's type is already listed, and then F is not added; returns
     * false both when F is added and when its class maps to no type. Known types are cast to
     * TFragmentPage, so those fragment classes must extend it.
     */
    public boolean AddFragment(Fragment F){

        boolean isExists=false;

        FragmentType type=FragmentType.F_TYPE_UNKNOWN;
        if (F instanceof TFragmentCurrentOrder){
            type=FragmentType.F_TYPE_CURRENT_ORDER;
        } else if (F instanceof TFragmentMapOSM){
            type=FragmentType.F_TYPE_MAP_OSM;
        } else if (F instanceof TFragmentAccounts){
            type=FragmentType.F_TYPE_ACCOUNTS;
        } else if (F instanceof TFragmentMessages){
            type=FragmentType.F_TYPE_MESSAGES;
        } else if (F instanceof TFragmentOrders){
            type=FragmentType.F_TYPE_ORDERS;
        } else if (F instanceof TFragmentOneAccount){
            type=FragmentType.F_TYPE_ONE_ACCOUNT;
        }

        // The duplicate check is by type, not by instance: a second fragment of a listed type is
        // ignored even when it is a different object.
        for (TFragmentPage pFragmentPage : fragmentPageList) {
            if (pFragmentPage.type.equals(type)) {
                isExists=true;
                if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TMainActivityPagerAdapter Fragment exists="+Integer.toString(type.get()));
                break;
            }
        }

        if (!isExists) {
            if (!type.equals(FragmentType.F_TYPE_UNKNOWN)) {
                ((TFragmentPage)F).type=type;
                ((TFragmentPage)F).Caption=GetDefaultCaption(type);
                fragmentPageList.add((TFragmentPage) F);

                if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TMainActivityPagerAdapter.AddFragment T="+Integer.toString(((TFragmentPage)F).type.get()));
                // Sorting by type code restores a fixed order after the append, so positions
                // returned before this call may shift. Collections.sort is stable, so equal codes
                // keep their insertion order.
                Collections.sort(fragmentPageList, new Comparator<TFragmentPage>() {
                    @Override
                    public int compare(TFragmentPage lhs, TFragmentPage rhs) {
                        // Example: codes 3 and 1 give 1, placing the page with code 1 first; equal
                        // codes give 0.
                        int res = 0;
                        if (lhs.type.get() < rhs.type.get()) {
                            res = -1;
                        } else if (lhs.type.get() > rhs.type.get()) {
                            res = 1;
                        }
                        return res;
                    }
                });
            }
        }
        return isExists;
    }

}
