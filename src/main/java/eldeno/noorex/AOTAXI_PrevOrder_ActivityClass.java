/*
 * Shows the breakdown of a driver account's previous order. onCreate looks up the account from the
 * "AccId" extra and fills PrevOrderDetailList with rows built from the account's stored
 * order-detail JSON and from several labelled account fields. It then attaches an inner adapter
 * that reads that same list, and puts the trace and total price into their own text views.
 * onResume marks this activity as currentOnTopActivity in EldeNoSettings and calls
 * PlayOrderPattern with the previous price, and onPause clears that slot.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOTAXI_PrevOrder_ActivityClass extends Activity implements View.OnClickListener {
    /**
     * -1 means no account; the real key comes from the "AccId" intent extra.
     */
    private int Account = -1;
    private DriverAccount Acc = null;

    private ListView POD_DETAIL_LIST = null;
    public List<TPrevOrderDetail> PrevOrderDetailList = null;
    AdapterPrevOrderDetailClass adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EldeNoSettings.isScreenRotate) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.prev_order_detail);
        Account = getIntent().getExtras().getInt("AccId");
        // On any of these early returns the layout is already set but the list, texts and
        // return-button listener are not, so the screen stays open and empty.
        if (Account == -1) return;
        try {
            Acc = EldeNoSettings.GetAccountByKey(Account);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if (Acc == null) return;

        // The list must exist and be filled before the adapter is attached, because the adapter's
        // getCount and getItem read this field instead of ArrayAdapter's own storage.
        PrevOrderDetailList = new ArrayList<>();
        FillOrderDetailList();

        adapter = new AdapterPrevOrderDetailClass(getApplicationContext(), R.layout.simple_prev_order_detail_list_item);

        POD_DETAIL_LIST = (ListView) findViewById(R.id.POD_DETAIL_LIST);
        POD_DETAIL_LIST.setAdapter(adapter);

        TextView POD_FullTrace = (TextView) findViewById(R.id.POD_FullTrace);
        POD_FullTrace.setText(Acc.PrevFullTrace);
        TextView POD_Price = (TextView) findViewById(R.id.POD_Price);
        // The label and price are separated by a space, while the currency is appended directly: a
        // PrevPrice of "150" shows as the TOTAL text, a space, then "150" followed at once by
        // NationalCurrency.
        POD_Price.setText(getResources().getText(R.string.TOTAL).toString() +" "+ Acc.PrevPrice+Acc.NationalCurrency);

        Button POD_ButtonReturn = (Button) findViewById(R.id.POD_ButtonReturn);
        POD_ButtonReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.POD_ButtonReturn:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_PrevOrder_ActivityClass");
        EldeNoSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_PrevOrder_ActivityClass");
        try {
            // PrevPrice goes through StrToFloat and is then truncated by the int cast, so "149.90"
            // is passed as 149; any RuntimeException is swallowed, including the
            // NullPointerException thrown when onCreate returned before Acc was set.
            Acc.AudioFileListObject.PlayOrderPattern(0, 100, (int) EldeNoSettings.StrToFloat(Acc.PrevPrice));
        } catch (RuntimeException r) {

        }
    }

    /**
     * One displayed row; the no-argument constructor starts every field as an empty string so the
     * parser can fill them one by one.
     */
    class TPrevOrderDetail {
        String Comment;
        String Price;
        String Currency;

        TPrevOrderDetail(String NewComment, String NewPrice, String NewCurrency) {
            Comment = NewComment;
            Price = NewPrice;
            Currency = NewCurrency;
        }

        TPrevOrderDetail() {
            Comment = "";
            Price = "";
            Currency = "";
        }
    }

    /**
     * ArrayAdapter's own item store stays empty; count and items come from the outer
     * PrevOrderDetailList, so the list content is whatever FillOrderDetailList left there.
     */
    public class AdapterPrevOrderDetailClass extends ArrayAdapter<TPrevOrderDetail> {
        private TextView POD_LIST_COMMENT;
        private TextView POD_LIST_PRICE;
        private TextView POD_LIST_CURRENCY;

        public AdapterPrevOrderDetailClass(Context ctx_, int textViewResourceId) {
            super(ctx_, textViewResourceId);
        }

        @Override
        public int getCount() {
            return PrevOrderDetailList.size();
        }

        @Override
        public TPrevOrderDetail getItem(int index) {
            return PrevOrderDetailList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled through convertView and inflated only when none is offered; the
            // three views are looked up again on every call, so the fields hold only the last
            // bound row.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_prev_order_detail_list_item, parent, false);
            }
            TPrevOrderDetail OD = getItem(position);
            if (OD != null) {
                POD_LIST_COMMENT = (TextView) row.findViewById(R.id.POD_LIST_COMMENT);
                POD_LIST_COMMENT.setText(OD.Comment);
                POD_LIST_PRICE = (TextView) row.findViewById(R.id.POD_LIST_PRICE);
                POD_LIST_PRICE.setText(OD.Price);
                POD_LIST_CURRENCY = (TextView) row.findViewById(R.id.POD_LIST_CURRENCY);
                POD_LIST_CURRENCY.setText(OD.Currency);
            }
            return row;
        }
    }

    /**
     * Rebuilds the list from scratch: JSON DETAILS entries come first in array order, then the
     * labelled account fields in a fixed order, each added only when its text is non-empty.
     */
    private void FillOrderDetailList(){
        PrevOrderDetailList.clear();
        // An empty OrderDetailJSON skips parsing entirely, leaving only the labelled rows.
        if(Acc.OrderDetailJSON.length()>0) {
            // Only when the text does not parse as it is does every single quote become a double
            // quote, so single-quoted stored text is read as standard JSON.
            String JSONSTR =  Acc.OrderDetailJSON;
            try {
                new JSONObject(JSONSTR);
            } catch (JSONException e) {
                JSONSTR = JSONSTR.replaceAll("'", "\"");
            }
            try {
                // For {"DETAILS":[{"Name":"Wait","Price":"20"}]} one row is added, with Currency
                // "" because CUR is missing; a missing DETAILS array or bad element throws
                // JSONException, which is printed, keeping rows added so far, and the labelled
                // rows below are still appended.
                JSONObject jObject = new JSONObject(JSONSTR);
                JSONArray jsonOrders = jObject.getJSONArray("DETAILS");
                for (int i = 0; i < jsonOrders.length(); i++) {
                    JSONObject row = jsonOrders.getJSONObject(i);
                    TPrevOrderDetail OD = new TPrevOrderDetail();
                    OD.Comment = row.optString("Name", "");
                    OD.Price = row.optString("Price", "");
                    OD.Currency = row.optString("CUR", "");
                    PrevOrderDetailList.add(OD);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each labelled row puts a localized label in Comment and the account value in Price; only
        // the price-before-discount row carries NationalCurrency.
        if(Acc.AccountName.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.Taxi_).toString(), Acc.AccountName,""));
        if(Acc.PrevZakazRate.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.Rate).toString(), Acc.PrevZakazRate,""));
        if(Acc.DiscountString.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.Discount).toString(), Acc.DiscountString,""));
        if(Acc.PrevVIPFIO.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.CustomerName).toString(), Acc.PrevVIPFIO,""));
        if(Acc.PrevOrgName.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.Organization).toString(), Acc.PrevOrgName,""));
        if(Acc.PrevPREDV.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.Predv).toString(), Acc.PrevPREDV,""));
        if(Acc.PrevPriceFull.length()>0) PrevOrderDetailList.add(new TPrevOrderDetail(getResources().getText(R.string.PriceBeforeDiscount).toString(), Acc.PrevPriceFull,Acc.NationalCurrency));
    }
}
