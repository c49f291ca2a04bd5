/*
 * Shows a read-only list of cached order states gathered from every enabled driver account, with a
 * Close button. onCreate takes a one-time snapshot: for each cached state it stores the state's
 * place name, date and price in a small item object. The adapter serves rows straight from that
 * snapshot list, and nothing updates it after creation. The resume and pause handlers record this
 * screen as the foreground activity in the shared settings and then clear it.
 */
package eldeno.noorex;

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

public class AOTAXI_OrderStateCache_Activity extends Activity implements View.OnClickListener {
    private AdapterOrderStateCacheClass listAdapter = null; 
    /**
     * Snapshot built once in onCreate. The adapter's getCount and getItem read this list, not
     * ArrayAdapter's own storage.
     */
    private List<AdapterOrderStateCacheItem> AdapterOrderStateCacheList = null;
    private ListView ListViewA;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EldeNoSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 
        setContentView(R.layout.order_state_cache_list_view);
        AdapterOrderStateCacheList = new ArrayList<AdapterOrderStateCacheItem>();
        // Collect cached order states of all enabled accounts
        for (int i=0; i<EldeNoSettings.Accounts.size();i++) {
            DriverAccount Acc = EldeNoSettings.Accounts.get(i);
            if (Acc.isEnabled) {
            
                // Each account's cache list is locked while it is read, which keeps its size and
                // items steady during the loop.
                synchronized (Acc.CacheOrderStateListObject) {
                    for (int j=0; j<Acc.CacheOrderStateListObject.size();j++) {
                        DriverAccount.TCacheOrderStateClass CS = Acc.CacheOrderStateListObject.get(j);
                        AdapterOrderStateCacheItem o = new AdapterOrderStateCacheItem();
                        // The displayed name is the one the account's place object returns for the
                        // cached order-state code.
                        o.OrderStateCache_NAME = Acc.ZakazPlaceObject.getZakazPlaceName(CS.OrderState);
                        o.OrderStateCache_DateStr = CS.Date;
                        o.OrderStateCache_PRICE = CS.PRICE;
                        AdapterOrderStateCacheList.add(o);
                    }  
                }  
            }
        }
        // Created after the snapshot is complete, so the first draw already shows every row.
        listAdapter=new AdapterOrderStateCacheClass(getApplicationContext(),R.layout.simple_order_state_cache_list_item);
        ListViewA = (ListView) findViewById(R.id.OrderStateCache_ListViewA);
        ListViewA.setClickable(true);
        ListViewA.setAdapter(listAdapter);        
        Button OrderStateCache_Close = (Button) findViewById(R.id.OrderStateCache_Close);
        OrderStateCache_Close.setOnClickListener(this);
    }
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.OrderStateCache_Close:
             finish();
        break;
        }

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
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_OrderStateCache_Activity");
		// Clears the shared foreground-activity pointer while paused; onResume sets it back to
		// this screen.
		EldeNoSettings.currentOnTopActivity = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_OrderStateCache_Activity");
    }    
    /**
     * Holds the three strings one row shows, copied out of the cache entry.
     */
    class AdapterOrderStateCacheItem 
    {
        String OrderStateCache_NAME;
        String OrderStateCache_PRICE;
        String OrderStateCache_DateStr;         
    }
    public class AdapterOrderStateCacheClass extends ArrayAdapter<AdapterOrderStateCacheItem>
    {
        /**
         * The resource id goes only to the base class; getView always inflates
         * simple_order_state_cache_list_item.
         */
        public AdapterOrderStateCacheClass(Context ctx_, int textViewResourceId) {
            super(ctx_, textViewResourceId);
        }

        @Override
        public int getCount() {
            return AdapterOrderStateCacheList.size();
        }

        @Override
        public AdapterOrderStateCacheItem getItem(int index) {
            return AdapterOrderStateCacheList.get(index);
        }
        /**
         * Scratch references that getView overwrites for each row; they keep no state between
         * rows.
         */
        private TextView OrderStateCache_NAME;
        private TextView OrderStateCache_PRICE;
        private TextView OrderStateCache_DateStr;

        /**
         * Reuses convertView when possible and looks up the three text views each time, because no
         * holder is kept in the row's tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=convertView;
            if(row==null){
                LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row=inflater.inflate(R.layout.simple_order_state_cache_list_item, parent, false);
            }
            AdapterOrderStateCacheItem CacheItem = getItem(position);
            // Fills the row only for a non-null item. Otherwise the view is returned as inflated
            // or recycled.
            if (CacheItem!=null) {
                OrderStateCache_NAME=(TextView)row.findViewById(R.id.OrderStateCache_NAME);
                OrderStateCache_NAME.setText(CacheItem.OrderStateCache_NAME);              
                OrderStateCache_PRICE=(TextView)row.findViewById(R.id.OrderStateCache_PRICE);
                OrderStateCache_PRICE.setText(CacheItem.OrderStateCache_PRICE);              
                OrderStateCache_DateStr=(TextView)row.findViewById(R.id.OrderStateCache_DateStr);
                OrderStateCache_DateStr.setText(CacheItem.OrderStateCache_DateStr);              
            }
            return row;
        }
     }    
 }
