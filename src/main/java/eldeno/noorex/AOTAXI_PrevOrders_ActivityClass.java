/*
 * Requests, receives and lists previous orders for the driver's accounts. onCreate wires the list,
 * a cancel button and three count buttons, registers a receiver for "ELDENO_PREV" and asks for 10
 * orders. Each broadcast with an ACC extra is handed to ParceJSON, which appends parsed orders to
 * the adapter's PrevOrderList before the adapter is notified. The count buttons clear that list
 * and send a new request, so a fresh reply fills an empty list. The static athis points at the
 * latest created instance and is cleared when the screen closes.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the driver's previous orders. The request goes out through SendAccountPrevOrders, and
 * replies arrive as "ELDENO_PREV" broadcasts carrying ACC and JSON.
 */
public class AOTAXI_PrevOrders_ActivityClass extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate and nulled by back, cancel and onDestroy.
     */
    public static AOTAXI_PrevOrders_ActivityClass athis = null;
    private BroadcastReceiver BrReceiver = null;
    private ListView ListViewPrevOrders = null;
    AdapterPrevOrdersClass adapter;
    private Button PREV_ORDERS_10 = null;
    private Button PREV_ORDERS_20 = null;
    private Button PREV_ORDERS_50 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        athis = this;
        if (!EldeNoSettings.isScreenRotate) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.simple_prev_orders_list_view);
        ListViewPrevOrders = (ListView) findViewById(R.id.ListViewPrevOrders);
        adapter = new AdapterPrevOrdersClass(getApplicationContext(), R.layout.simple_prev_order_list_item);
        ListViewPrevOrders.setAdapter(adapter);
        Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
        ButtonListCancel.setOnClickListener(this);
        PREV_ORDERS_10 = (Button) findViewById(R.id.PREV_ORDERS_10);
        PREV_ORDERS_10.setOnClickListener(this);
        PREV_ORDERS_20 = (Button) findViewById(R.id.PREV_ORDERS_20);
        PREV_ORDERS_20.setOnClickListener(this);
        PREV_ORDERS_50 = (Button) findViewById(R.id.PREV_ORDERS_50);
        PREV_ORDERS_50.setOnClickListener(this);


        IntentFilter filter = new IntentFilter();
        filter.addAction("ELDENO_PREV");
        BrReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                if (intent.getAction().equals("ELDENO_PREV")) {
                    if (intent.hasExtra("ACC")) {
                        int Acc = intent.getIntExtra("ACC", 0);
                        String JSON = intent.getStringExtra("JSON");
                        // Replies are appended, not swapped in, so two replies that both arrive
                        // after one clear show together.
                        ParceJSON(Acc, JSON);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Registration happens before the first request below so its reply can be received.
        registerReceiver(BrReceiver, filter);

        EldeNoSettings.SendAccountPrevOrders(10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        athis = null;
        // Pairs with the registerReceiver call in onCreate; back and cancel lead here through
        // finish.
        unregisterReceiver(BrReceiver);
    }

    @Override
    public void onBackPressed() {
        // athis is cleared at once rather than waiting for onDestroy.
        athis = null;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_PrevOrders_ActivityClass");
        EldeNoSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_PrevOrders_ActivityClass");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonListCancel:
                athis = null;
                finish();
                break;
            case R.id.PREV_ORDERS_10:
                // Clearing and notifying empties the list right away; the reply for the new count
                // fills it later through the receiver.
                adapter.PrevOrderList.clear();
                EldeNoSettings.SendAccountPrevOrders(10);
                adapter.notifyDataSetChanged();
                break;
            case R.id.PREV_ORDERS_20:
                adapter.PrevOrderList.clear();
                EldeNoSettings.SendAccountPrevOrders(20);
                adapter.notifyDataSetChanged();
                break;
            case R.id.PREV_ORDERS_50:
                adapter.PrevOrderList.clear();
                EldeNoSettings.SendAccountPrevOrders(50);
                adapter.notifyDataSetChanged();
                break;
        }
    }


    /**
     * One order from a reply; when a key is absent Debt and Price stay "0" and the flags stay
     * false.
     */
    public class PrevOrder {
        int Account = -1;
        int UniKey = 0;
        String DateBegin = "";
        String Trace = "";
        String TaxiName = "";
        String RateName = "";
        String Debt = "0";
        String Price = "0";
        boolean isPredv = false;
        boolean isError = false;
        boolean isClearing = false;
    }

    /**
     * Keeps its own PrevOrderList and overrides getCount and getItem to read it, so ArrayAdapter's
     * internal store is never used.
     */
    public class AdapterPrevOrdersClass extends ArrayAdapter<PrevOrder> {
        private TextView SPLO_DateBeginStr;
        private TextView SPLO_TraceStr;
        private TextView SPLO_TaxiName;
        private TextView SPLO_DEBT;
        private TextView SPLO_PRICE;
        private TextView SPLO_ADD;
        private TextView SPLO_RateName;

        public List<PrevOrder> PrevOrderList = null;

        public AdapterPrevOrdersClass(Context context, int _textViewResourceId) {
            super(context, _textViewResourceId);
            if (PrevOrderList == null) {
                PrevOrderList = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return PrevOrderList.size();
        }

        @Override
        public PrevOrder getItem(int index) {
            return PrevOrderList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_prev_order_list_item, parent, false);
            }
            PrevOrder Order = getItem(position);
            if (Order != null) {
                SPLO_TraceStr = (TextView) row.findViewById(R.id.SPLO_TraceStr);
                SPLO_TraceStr.setText(Order.Trace);

                SPLO_ADD = (TextView) row.findViewById(R.id.SPLO_ADD);
                // Builds one tag line from the flags, e.g. cashless plus preliminary gives the
                // CashLess text, a space, then the Predv text.
                String Add = "";
                if (Order.isClearing) {
                    Add += getResources().getText(R.string.CashLess).toString() + " ";
                }
                if (Order.isError) Add += getResources().getText(R.string.Bad).toString() + " ";
                if (Order.isPredv) Add += getResources().getText(R.string.Predv).toString();
                // Both branches set visibility because recycled rows may carry a previous order's
                // state; GONE keeps an empty tag from taking space.
                if (Add.length() > 0) {
                    SPLO_ADD.setText(Add);
                    SPLO_ADD.setVisibility(View.VISIBLE);
                } else {
                    SPLO_ADD.setVisibility(View.GONE);
                }
                SPLO_RateName = (TextView) row.findViewById(R.id.SPLO_RateName);
                if (Order.RateName.length() > 0) {
                    // The Rate label and the name are joined with no separator.
                    SPLO_RateName.setText(getResources().getText(R.string.Rate).toString() + Order.RateName);
                    SPLO_RateName.setVisibility(View.VISIBLE);
                } else {
                    SPLO_RateName.setVisibility(View.GONE);
                }
                SPLO_DateBeginStr = (TextView) row.findViewById(R.id.SPLO_DateBeginStr);
                SPLO_DateBeginStr.setText(Order.DateBegin);
                SPLO_TaxiName = (TextView) row.findViewById(R.id.SPLO_TaxiName);
                if (Order.TaxiName.length() > 0) {
                    SPLO_TaxiName.setText(Order.TaxiName);
                    SPLO_TaxiName.setVisibility(View.VISIBLE);
                } else {
                    SPLO_TaxiName.setVisibility(View.GONE);
                }
                SPLO_PRICE = (TextView) row.findViewById(R.id.SPLO_PRICE);
                // Price and commission always show, as the label, a colon and the raw string, e.g.
                // ":150" after the Price text.
                SPLO_PRICE.setText(getResources().getText(R.string.Price).toString() + ":" + Order.Price);
                SPLO_DEBT = (TextView) row.findViewById(R.id.SPLO_DEBT);
                SPLO_DEBT.setText(getResources().getText(R.string.Commession).toString() + ":" + Order.Debt);
            }
            return row;
        }
    }

    /**
     * Expects {"PREV":[...]} and appends one PrevOrder per element to the adapter's list without
     * clearing it; the caller must notify the adapter. A JSONException stops at the failing
     * element and keeps those already added.
     */
    public void ParceJSON(int Account, String inValue) {
        try {
            JSONObject jObject = new JSONObject(inValue);
            JSONArray jsonOrders = jObject.getJSONArray("PREV");
            for (int i = 0; i < jsonOrders.length(); i++) {
                JSONObject row = jsonOrders.getJSONObject(i);
                PrevOrder Order = new PrevOrder();
                Order.Account = Account;
                Order.DateBegin = row.optString("DB", "");
                // KEY arrives as a string and is converted by StrToInt; CL, ER and PD likewise go
                // through StrToBool with "0" as the default.
                Order.UniKey = EldeNoSettings.StrToInt(row.optString("KEY", "0"));
                Order.Debt = row.optString("DEBT", "0");
                Order.Price = row.optString("PR", "0");
                Order.RateName = row.optString("RN", "");
                Order.TaxiName = row.optString("TN", "");
                Order.Trace = row.optString("TR", "");
                Order.isClearing = EldeNoSettings.StrToBool(row.optString("CL", "0"));
                Order.isError = EldeNoSettings.StrToBool(row.optString("ER", "0"));
                Order.isPredv = EldeNoSettings.StrToBool(row.optString("PD", "0"));
                adapter.PrevOrderList.add(Order);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
