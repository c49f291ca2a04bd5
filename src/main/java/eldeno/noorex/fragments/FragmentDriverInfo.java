/*
 * Shows a driver account's details as rows, each with an icon, a label and a value.
 * setDriverAccount looks up the account. On every resume, SetDetail clears driverInfoList and
 * rebuilds it from the account's fields, then notifies the adapter. The adapter reads count and
 * items straight from that list. The list is created in onCreateView, so SetDetail depends on the
 * view having been created first.
 */
package eldeno.noorex.fragments;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentDriverInfo extends FragmentPage implements FragmentDriverBase{


    /**
     * The key stays -1 until setDriverAccount is called.
     */
    private int account = -1;
    private DriverAccount driverAccount = null;
    private ListView listView = null;
    private List<TDriverInfo> driverInfoList = null;
    private AdapterDriverInfoListClass adapter = null;

    @Override
    public void setDriverAccount(int accountKey) {
        account = accountKey;
        driverAccount = AccountsManager.getAccountByKey(account);
        LogUtils.log("init FragmentDriverInfo account=" + (driverAccount == null ? "null" : driverAccount.AccountName));
    }


    /**
     * One displayed row: a drawable resource id (0 means use the fallback icon), a label and a
     * value.
     */
    class TDriverInfo {

        int icon_id;
        String Info;
        String Value;

        public TDriverInfo(int icon_id, String Info, String Value) {
            this.icon_id = icon_id;
            this.Info = Info;
            this.Value = Value;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_driver_info_list_view, container, false);

        driverInfoList = new ArrayList<>();

        listView = (ListView) rootView.findViewById(R.id.ListViewA);

        // getView inflates driver_info_list_item itself, so rows are not built from the resource
        // id passed here.
        adapter = new AdapterDriverInfoListClass(getActivity().getApplicationContext(), R.layout.frame_driver_info_list_view);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.log("onResume FragmentDriverInfo");

        thisFragment = this;

        // Rebuilding on each resume makes the rows reflect the account's current field values.
        SetDetail();

    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.log("onPause FragmentDriverInfo");

        thisFragment = null;
    }


    public void  SetDetail()
    {
        // thisFragment is set only between onResume and onPause, so calls made while paused return
        // without changing the list.
        if (thisFragment == null) { LogUtils.log("FragmentDriverInfo SetDetail ERROR thisFragment==null"); return;}
        if (driverAccount == null) { LogUtils.log("FragmentDriverInfo SetDetail ERROR driverAccount==null"); return;}

        driverInfoList.clear();

        // Text fields give a row only when they are non-empty; for example, an empty BanReason
        // adds no row. The name row joins FA, IM and OT with spaces and depends only on FA being
        // non-empty.
        if (driverAccount.AccountName.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.TaxiName).toString(), driverAccount.AccountName));}
        if (driverAccount.WhereDriverZoneName.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.Geo).toString(), driverAccount.WhereDriverZoneName));}
        if (driverAccount.balance.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.balance).toString(), driverAccount.balance));}
        if (driverAccount.rating.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.Rating).toString(), driverAccount.rating));}
        if (driverAccount.QUEUE.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.Queue).toString(), driverAccount.QUEUE));}
        if (driverAccount.GOV_NUMBER.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.CarDescription).toString(), driverAccount.GOV_NUMBER));}
        if (driverAccount.CALLSIGN.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.CallSign).toString(), driverAccount.CALLSIGN));}
        if (driverAccount.FA.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.FIO).toString(), driverAccount.FA + " " + driverAccount.IM + " " + driverAccount.OT)); }
        if (driverAccount.BanReason.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.BanReason).toString(), driverAccount.BanReason));}
        if (driverAccount.v_date_end.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.DriverLicenseExpire).toString(), driverAccount.v_date_end)); }
        // The promo code is shown when it is non-zero. The price-entry row is added every time, as
        // Yes or No, so a successful rebuild has at least one row.
        if (driverAccount.PROMOCODE != 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.PromoCode).toString(), Integer.toString(driverAccount.PROMOCODE)));}
        if (driverAccount.JEnterPrice) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.PriceEnter).toString(), getResources().getText(R.string.Yes).toString()));} else {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.PriceEnter).toString(), getResources().getText(R.string.No).toString()));}
        if (driverAccount.ServerVersion.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.ServerVersion).toString(), driverAccount.ServerVersion));}
        if (LocalSettings.android_id.length() > 0) {driverInfoList.add(new TDriverInfo(R.drawable.account_info, getResources().getText(R.string.android_id).toString(), LocalSettings.android_id));}

        // The adapter reads driverInfoList directly, so this notification is what makes the
        // ListView show the rebuilt rows.
        adapter.notifyDataSetChanged();

        LogUtils.log("FragmentDriverInfo SetDetail Count="+Integer.toString(driverInfoList.size()));
    }



    /**
     * getCount and getItem are overridden to read the fragment's driverInfoList, so the
     * ArrayAdapter's own item storage stays empty and unused.
     */
    public class AdapterDriverInfoListClass extends ArrayAdapter<TDriverInfo> {

        private TextView driver_info_info;
        private TextView driver_info_value;
        private ImageView driver_info_icon;


        public AdapterDriverInfoListClass(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return driverInfoList.size();
        }

        @Override
        public TDriverInfo getItem(int position) {
            return driverInfoList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // A recycled row view is reused, and only its texts and icon are overwritten.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.driver_info_list_item, parent,false);
            }

            TDriverInfo driverInfo = this.getItem(position);
            // A null entry leaves the row as it was inflated or recycled.
            if (driverInfo == null)
            {
                return v;
            }


            driver_info_info = (TextView) v.findViewById(R.id.driver_info_info);
            driver_info_info.setText(driverInfo.Info+":");

            driver_info_value = (TextView) v.findViewById(R.id.driver_info_value);
            driver_info_value.setText(driverInfo.Value);

            driver_info_icon = (ImageView) v.findViewById(R.id.driver_info_icon);

            // An icon id of 0 falls back to the generic list icon.
            if (driverInfo.icon_id != 0) {
                driver_info_icon.setImageResource(driverInfo.icon_id);
            }
            else
            {
                driver_info_icon.setImageResource(R.drawable.ic_list_more);
            }



            return  v;
        }
    }
}
