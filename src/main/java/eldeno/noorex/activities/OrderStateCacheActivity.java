/*
 * Shows a read-only list of the order states cached by every enabled driver account. onCreate
 * walks AccountsManager.driverAccountList and copies each cached OrderStateDto into a display
 * item. Each item holds the place name that the account's ZakazPlaceObject gives for the state,
 * plus the date and price. The adapter reads that snapshot list directly, and the list is never
 * rebuilt while the screen is open. Close and Back only finish the activity.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.dto.OrderStateDto;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class OrderStateCacheActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.order_state_cache_list_view);
        // The snapshot is built once here, and must exist before the adapter is created because
        // the adapter's getCount reads it.
        AdapterOrderStateCacheList = new ArrayList<AdapterOrderStateCacheItem>();

        for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
            DriverAccount da = AccountsManager.driverAccountList.get(i);

            // Disabled accounts add no rows, even if their cache holds entries.
            if (!da.isEnabled) continue;

            // Holds the cache list's monitor while copying, so code that synchronizes on the same
            // list cannot change it during the loop.
            synchronized (da.cacheOrderStateList) {
                for (int j = 0; j < da.cacheOrderStateList.size(); j++) {
                    OrderStateDto orderstate = da.cacheOrderStateList.get(j);

                    AdapterOrderStateCacheItem newitem = new AdapterOrderStateCacheItem();
                    // The numeric order state is shown as the place name given by that account's
                    // own ZakazPlaceObject.
                    newitem.OrderStateCache_NAME = da.ZakazPlaceObject.getZakazPlaceName(orderstate.orderState);
                    newitem.OrderStateCache_DateStr = orderstate.Date;
                    newitem.OrderStateCache_PRICE = orderstate.price;

                    AdapterOrderStateCacheList.add(newitem);
                }
            }
        }

        listAdapter = new AdapterOrderStateCacheClass(getApplicationContext(), R.layout.simple_order_state_cache_list_item);
        ListViewA = (ListView) findViewById(R.id.OrderStateCache_ListViewA);
        ListViewA.setClickable(true);
        ListViewA.setAdapter(listAdapter);

        Button btnClose = (Button) this.findViewById(R.id.OrderStateCache_Close);
        btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.OrderStateCache_Close:
                this.finish();
                break;

            default:
                break;
        }
        return;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause OrderStateCacheActivity");
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume OrderStateCacheActivity");
    }

    /**
     * Display rows in account order, then cache order; filled only in onCreate.
     */
    private List<AdapterOrderStateCacheItem> AdapterOrderStateCacheList = null;

    class AdapterOrderStateCacheItem {
        String OrderStateCache_NAME;
        String OrderStateCache_DateStr;
        String OrderStateCache_PRICE;
    }

    private ListView ListViewA;
    private AdapterOrderStateCacheClass listAdapter = null;

    /**
     * Overrides getCount and getItem to read the outer AdapterOrderStateCacheList, so the resource
     * id passed to super is not used for rows.
     */
    public class AdapterOrderStateCacheClass extends ArrayAdapter<AdapterOrderStateCacheItem> {
        /**
         * These fields are reassigned on each getView call, so they only ever hold the views of
         * the row bound last.
         */
        private TextView OrderStateCache_NAME;
        private TextView OrderStateCache_PRICE;
        private TextView OrderStateCache_DateStr;

        public AdapterOrderStateCacheClass(final Context context, final int resourceId) {
            super(context, resourceId);
        }

        @Override
        public int getCount() {
            return AdapterOrderStateCacheList.size();
        }

        @Override
        public AdapterOrderStateCacheItem getItem(final int position) {
            return AdapterOrderStateCacheList.get(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            // A row layout is inflated only when ListView offers no recycled view; the TextViews
            // are looked up again on each call.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_order_state_cache_list_item, parent,
                        false);
            }
            AdapterOrderStateCacheItem item = this.getItem(position);

            // A null item leaves the row unbound, with whatever text it already had.
            if (item == null)
                return v;

            OrderStateCache_NAME = (TextView) v.findViewById(R.id.OrderStateCache_NAME);
            OrderStateCache_NAME.setText(item.OrderStateCache_NAME);

            OrderStateCache_PRICE = (TextView) v.findViewById(R.id.OrderStateCache_PRICE);
            OrderStateCache_PRICE.setText(item.OrderStateCache_PRICE);

            OrderStateCache_DateStr = (TextView) v.findViewById(R.id.OrderStateCache_DateStr);
            OrderStateCache_DateStr.setText(item.OrderStateCache_DateStr);

            return v;
        }
    }
}
