/*
 * Lists an account's previous orders, requested through AccountsManager.sendAccountPrevOrders and
 * delivered back to a receiver registered with LocalMessageService. onCreate registers that
 * receiver for MessageServiceAction.ACTIVITY and asks for the last 10 orders. Each reply carrying
 * "ACC" is parsed by ParceJSON into PrevOrder objects appended to the adapter's PrevOrderList,
 * after which the list view is refreshed. The 10, 20 and 50 buttons clear that list and request
 * again with the new count. The static athis refers to the open instance and is set to null on
 * each way out, and onDestroy unregisters the receiver.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class PrevOrdersActivity extends Activity implements View.OnClickListener {

    /**
     * Public static handle to the open instance. It is set in onCreate and cleared in onDestroy,
     * onBackPressed and the cancel button.
     */
    public static PrevOrdersActivity athis;

    private BroadcastReceiver brReceiver = null;
    private ListView listViewPrevOrders = null;
    private Button PREV_ORDERS_10 = null;
    private Button PREV_ORDERS_20 = null;
    private Button PREV_ORDERS_50 = null;

    AdapterPrevOrdersClass adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        athis = this;

        if (!LocalSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.simple_prev_orders_list_view);

        listViewPrevOrders = (ListView)findViewById(R.id.ListViewPrevOrders);

        adapter = new AdapterPrevOrdersClass(getApplicationContext(), R.layout.simple_prev_order_list_item);

        listViewPrevOrders.setAdapter(adapter);

        Button ButtonListCancel = (Button)findViewById(R.id.ButtonListCancel);
        ButtonListCancel.setOnClickListener(this);

        PREV_ORDERS_10 = (Button)findViewById(R.id.PREV_ORDERS_10);
        PREV_ORDERS_10.setOnClickListener(this);

        PREV_ORDERS_20 = (Button)findViewById(R.id.PREV_ORDERS_20);
        PREV_ORDERS_20.setOnClickListener(this);

        PREV_ORDERS_50 = (Button)findViewById(R.id.PREV_ORDERS_50);
        PREV_ORDERS_50.setOnClickListener(this);

        // Replies are recognised only by the presence of "ACC", and getIntExtra falls back to 0 as
        // the account. Every matching reply is appended, so replies for several accounts
        // accumulate in one list.
        brReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("ACC")) {
                    ParceJSON( intent.getIntExtra("ACC", 0), intent.getStringExtra("JSON") );
                    adapter.notifyDataSetChanged();
                }

            }
        };

        // Registering before the first request puts the receiver in place for the reply to the
        // request below.
        LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY );

        AccountsManager.sendAccountPrevOrders(10);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        athis = null;
        // Pairs with the registration in onCreate; without it, later replies would still reach
        // this finished activity's adapter.
        LocalMessageService.unregisterReceiver(brReceiver);


    }


    @Override
    public void onBackPressed() {
        athis = null;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause PrevOrdersActivity");
        // currentOnTopActivity is cleared on pause and set on resume, so it refers to this screen
        // only while it is in front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume PrevOrdersActivity");

    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.ButtonListCancel:
                athis = null;
                finish();
                break;

            case R.id.PREV_ORDERS_10:

                // Clearing before the request makes the list show only the new batch.
                // notifyDataSetChanged then redraws with whatever the list holds now, which is
                // empty unless a reply has already been added.
                adapter.PrevOrderList.clear();
                AccountsManager.sendAccountPrevOrders(10);
                adapter.notifyDataSetChanged();
                break;

            case R.id.PREV_ORDERS_20:

                adapter.PrevOrderList.clear();
                AccountsManager.sendAccountPrevOrders(20);
                adapter.notifyDataSetChanged();
                break;

            case R.id.PREV_ORDERS_50:

                adapter.PrevOrderList.clear();
                AccountsManager.sendAccountPrevOrders(50);
                adapter.notifyDataSetChanged();
                break;

        }
    }

//PrevOrder

    public class PrevOrder
    {
        /**
         * Account stays -1 until ParceJSON sets it from the reply's account. Price and Debt start
         * as "0", so a row shows 0 rather than a blank.
         */
        int Account;
        int UniKey;
        String Trace;
        String TaxiName;
        String Debt;
        String Price;
        String RateName;
        String DateBegin;
        boolean isPredv;
        boolean isError;
        boolean isClearing;

        public PrevOrder()
        {
            Account=-1;
            UniKey=0;
            DateBegin="";
            Trace="";
            TaxiName="";
            RateName="";
            Debt="0";
            Price="0";
            isPredv=false;
            isError=false;
            isClearing=false;
        }
    }

//end PrevOrder

    public void ParceJSON(int acc, String JSONStr) {

        JSONArray jArray;

        // Each element of the "PREV" array becomes one PrevOrder. Missing keys fall back to "" for
        // text, to "0" for price, debt and key, and to "0" passed to strToBool for the three
        // flags. Entries are appended, never replaced, and a JSONException keeps those added
        // before it.
        try {
            JSONObject jsonObject = new JSONObject(JSONStr);
            jArray = jsonObject.getJSONArray("PREV");

            for (int i=0 ; i<jArray.length() ; i++)
            {
                jsonObject = jArray.getJSONObject(i);
                PrevOrder prevOrder = new PrevOrder();
                prevOrder.Account = acc;
                prevOrder.DateBegin = jsonObject.optString("DB" , "");
                prevOrder.UniKey = TypeUtils.strToInt(jsonObject.optString("KEY" , "0"));
                prevOrder.Debt = jsonObject.optString("DEBT" , "0");
                prevOrder.Price = jsonObject.optString("PR" , "0");
                prevOrder.RateName = jsonObject.optString("RN" , "");
                prevOrder.TaxiName = jsonObject.optString("TN" , "");
                prevOrder.Trace = jsonObject.optString("TR" , "");
                prevOrder.isClearing = TypeUtils.strToBool(jsonObject.optString("CL" , "0"));
                prevOrder.isError = TypeUtils.strToBool(jsonObject.optString("ER" , "0"));
                prevOrder.isPredv = TypeUtils.strToBool(jsonObject.optString("PD" , "0"));

                adapter.PrevOrderList.add(prevOrder);
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

//AdapterPrevOrdersClass

    public class AdapterPrevOrdersClass extends ArrayAdapter<PrevOrder> {

        /**
         * Rows live in this public list rather than in ArrayAdapter's storage. The activity and
         * ParceJSON change it directly and must call notifyDataSetChanged afterwards.
         */
        public List<PrevOrder> PrevOrderList = null;

        public AdapterPrevOrdersClass(Context context, int resource) {
            super(context, resource);

            // The field's null initializer has already run when this body runs, so the test always
            // holds and each adapter starts with its own empty list.
            if (PrevOrderList == null)  PrevOrderList = new ArrayList<PrevOrder>();
        }


        @Override
        public int getCount() {
            return PrevOrderList.size();
        }

        @Override
        public PrevOrder getItem(int position) {
            return PrevOrderList.get(position);
        }


        /**
         * Scratch view references, reassigned on each getView call.
         */
        private TextView SPLO_TraceStr;
        private TextView SPLO_ADD;
        private TextView SPLO_RateName;
        private TextView SPLO_DateBeginStr;
        private TextView SPLO_TaxiName;
        private TextView SPLO_PRICE;
        private TextView SPLO_DEBT;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater layoutInflater;
                layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.simple_prev_order_list_item, parent, false);
            }

            final PrevOrder contact = getItem(position);

            if (contact == null) return v;

            SPLO_TraceStr = (TextView) v.findViewById(R.id.SPLO_TraceStr);
            SPLO_TraceStr.setText(contact.Trace);


            SPLO_ADD = (TextView) v.findViewById(R.id.SPLO_ADD);

            // The flags build one text in fixed order, each word but the Predv one followed by a
            // space. isClearing with isPredv gives the CashLess text, a space, then the Predv
            // text; with no flag the string stays empty and the view is hidden.
            String BadAndParking="";

            if (contact.isClearing) BadAndParking = getResources().getText(R.string.CashLess).toString() + " ";

            if (contact.isError) BadAndParking = BadAndParking + getResources().getText(R.string.Bad).toString() + " ";

            if (contact.isPredv) BadAndParking = BadAndParking + getResources().getText(R.string.Predv).toString();

            // Both branches set visibility because rows are recycled: a view last used for a
            // flagged order must be hidden again for an unflagged one.
            if (BadAndParking.length() > 0)
            {
                SPLO_ADD.setText(BadAndParking);
                SPLO_ADD.setVisibility(View.VISIBLE);
            }
            else
            {
                SPLO_ADD.setVisibility(View.GONE);
            }

            SPLO_RateName = (TextView) v.findViewById(R.id.SPLO_RateName);

            if (contact.RateName.length() > 0)
            {
                // Label and rate name are joined with no separator, and the row is hidden when the
                // rate name is empty.
                SPLO_RateName.setText(getResources().getText(R.string.Rate).toString() + contact.RateName);
                SPLO_RateName.setVisibility(View.VISIBLE);
            }
            else
            {
                SPLO_RateName.setVisibility(View.GONE);
            }


            SPLO_DateBeginStr = (TextView) v.findViewById(R.id.SPLO_DateBeginStr);
            SPLO_DateBeginStr.setText(contact.DateBegin);


            SPLO_TaxiName = (TextView) v.findViewById(R.id.SPLO_TaxiName);

            if (contact.TaxiName.length() > 0)
            {
                SPLO_TaxiName.setText(contact.TaxiName);
                SPLO_TaxiName.setVisibility(View.VISIBLE);
            }
            else
            {
                SPLO_TaxiName.setVisibility(View.GONE);
            }


            SPLO_PRICE = (TextView) v.findViewById(R.id.SPLO_PRICE);

            // Price and commission always show, with a colon after the label; a missing value
            // shows as 0 from the parse defaults.
            SPLO_PRICE.setText(getResources().getText(R.string.Price).toString() + ":" + contact.Price);

            SPLO_DEBT = (TextView) v.findViewById(R.id.SPLO_DEBT);

            SPLO_DEBT.setText(getResources().getText(R.string.Commession).toString() + ":" + contact.Debt);

            return v;

        }

//getView

    }

//end AdapterPrevOrdersClass

}
