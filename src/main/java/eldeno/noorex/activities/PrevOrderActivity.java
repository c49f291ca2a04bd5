/*
 * Shows the details of an account's previous order as a list of line items, plus the full route
 * text and the total. onCreate looks up the account from the "AccId" extra and fills
 * PrevOrderDetailList once through FillOrderDetailList. Only then does it attach the adapter,
 * which reads that list directly rather than ArrayAdapter's own storage, so no change notification
 * is needed. onResume passes the previous price to the account's AudioFileListObject. onPause and
 * onResume keep LocalSettings.currentOnTopActivity pointing at this screen only while it is in
 * front.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class PrevOrderActivity extends Activity implements View.OnClickListener {

    /**
     * -1 marks "no account"; the value is replaced when onCreate reads the extra.
     */
    private int accountId = -1;
    private DriverAccount driverAccount = null;
    private ListView POD_DETAIL_LIST = null;

    /**
     * Shared row store: FillOrderDetailList fills it and the adapter's getCount and getItem read
     * it. It stays null when onCreate returns before creating it.
     */
    public List<PrevOrderDetail> PrevOrderDetailList = null;

    AdapterPrevOrderDetailClass adapter;

//PrevOrderDetail

    class PrevOrderDetail {
        /**
         * One display row: comment is the left label, Price the value text, and currency a suffix
         * that may be empty.
         */
        String comment;
        String Price;
        String currency;

        PrevOrderDetail (String comment1, String Price1, String currency1)
        {
            comment=comment1;
            Price=Price1;
            currency=currency1;
        }

        PrevOrderDetail ()
        {
            comment="";
            Price="";
            currency="";
        }

    }

//end PrevOrderDetail

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.prev_order_detail);

        Bundle extras = getIntent().getExtras();

        // Bundle.getInt returns 0, not -1, when "AccId" is missing, so the -1 test below stops
        // only a caller that passed -1 explicitly.
        accountId = extras.getInt("AccId");

        if (accountId == -1) {
            return;
        }

        // A key outside AccountsManager's range surfaces as IndexOutOfBoundsException. Like a null
        // result, it ends onCreate with driverAccount still null, and the RuntimeException catch
        // in onResume then absorbs the null access there.
        try {
            driverAccount = AccountsManager.getAccountByKey(accountId);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        if (driverAccount == null) return;


        PrevOrderDetailList = new ArrayList<PrevOrderDetail>();

        // Must run before setAdapter, because the adapter counts PrevOrderDetailList directly and
        // nothing calls notifyDataSetChanged afterwards.
        FillOrderDetailList();

        // The resource id given here does not draw the rows; the overridden getView inflates its
        // own item layout.
        adapter = new AdapterPrevOrderDetailClass(getApplicationContext(), R.layout.simple_prev_order_detail_list_item);

        POD_DETAIL_LIST = (ListView)findViewById(R.id.POD_DETAIL_LIST);
        POD_DETAIL_LIST.setAdapter(adapter);

        TextView POD_FullTrace = (TextView) findViewById(R.id.POD_FullTrace);

        POD_FullTrace.setText(driverAccount.PrevFullTrace);

        TextView POD_Price = (TextView) findViewById(R.id.POD_Price);

        // Price and currency are joined without a space: a PrevPrice of "150" yields the TOTAL
        // text, a space, then "150" directly followed by NationalCurrency.
        POD_Price.setText(getResources().getText(R.string.TOTAL).toString() + " " + driverAccount.PrevPrice + driverAccount.NationalCurrency);

        Button POD_ButtonReturn = (Button) findViewById(R.id.POD_ButtonReturn);
        POD_ButtonReturn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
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
        LogUtils.log("onPause PrevOrderActivity");
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume PrevOrderActivity");
        try {

            // The int cast truncates toward zero, so a price converted to 150.75 passes 150. Any
            // RuntimeException from the conversion, a null account or the audio call is swallowed,
            // so a failure here does not end onResume.
            driverAccount.AudioFileListObject.PlayOrderPattern(0, 100, (int)TypeUtils.strToFloat(driverAccount.PrevPrice));
        }
        catch (RuntimeException e)
        {

        }

    }

//FillOrderDetailList

    private void FillOrderDetailList()
    {
        // Clearing first makes a repeated call rebuild the rows instead of appending duplicates.
        PrevOrderDetailList.clear();
        if(driverAccount.OrderDetailJSON.length()>0)
        {
            JSONObject jsonObject;
            JSONArray jArray;

            String JSON = driverAccount.OrderDetailJSON;

            // Only when the text does not parse as it is does every single quote become a double
            // quote, so single-quoted JSON is accepted; this also applies to quotes inside values.
            try {
                new JSONObject(JSON);
            } catch (JSONException e) {
                JSON = JSON.replaceAll("'", "\"");
            }

            try {
                jsonObject = new JSONObject(JSON);
                // Each DETAILS entry maps Name, Price and CUR to one row, with "" for a missing
                // key. A JSONException stops the loop but keeps the rows already added, and the
                // fixed rows below are still appended.
                jArray = jsonObject.getJSONArray("DETAILS");
                for (int i=0 ; i < jArray.length() ; i++)
                {

                    jsonObject = jArray.getJSONObject(i);

                    PrevOrderDetail prevOrderDetail = new PrevOrderDetail();

                    prevOrderDetail.comment = jsonObject.optString("Name" , "");
                    prevOrderDetail.Price = jsonObject.optString("Price" , "");
                    prevOrderDetail.currency =  jsonObject.optString("CUR" , "");
                    PrevOrderDetailList.add(prevOrderDetail);
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }

        // Fixed account rows follow the parsed ones in this order, each added only when its text
        // is non-empty. Only the price-before-discount row carries NationalCurrency; the rest
        // leave currency empty.
        if (driverAccount.AccountName.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.Taxi_).toString(), driverAccount.AccountName, ""));
        if (driverAccount.PrevZakazRate.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.Rate).toString(), driverAccount.PrevZakazRate, ""));
        if (driverAccount.PrevDiscountString.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.Discount).toString(), driverAccount.PrevDiscountString, ""));
        if (driverAccount.PrevVIPFIO.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.CustomerName).toString(), driverAccount.PrevVIPFIO, ""));
        if (driverAccount.PrevOrgName.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.Organization).toString(), driverAccount.PrevOrgName, ""));
        if (driverAccount.PrevPREDV.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.Predv).toString(), driverAccount.PrevPREDV, ""));
        if (driverAccount.PrevPriceFull.length() > 0) PrevOrderDetailList.add(new PrevOrderDetail(getResources().getText(R.string.PriceBeforeDiscount).toString(), driverAccount.PrevPriceFull, driverAccount.NationalCurrency));

    }

//end FillOrderDetailList


//AdapterPrevOrderDetailClass

    public class AdapterPrevOrderDetailClass extends ArrayAdapter<PrevOrderDetail> {

        public AdapterPrevOrderDetailClass(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // Count and items come from the outer PrevOrderDetailList, not ArrayAdapter's internal
            // list, so adding to that list is how rows are supplied.
            return PrevOrderDetailList.size();
        }

        @Override
        public PrevOrderDetail getItem(int position) {
            return PrevOrderDetailList.get(position);
        }


        /**
         * Scratch references reassigned on every getView call; they hold no per-row state.
         */
        private TextView POD_LIST_COMMENT;
        private TextView POD_LIST_PRICE;
        private TextView POD_LIST_CURRENCY;



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row view is reused as is. All three texts are overwritten below on each
            // call, so no value from an earlier row remains.
            if (v == null) {
                LayoutInflater layoutInflater;
                layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.simple_prev_order_detail_list_item, parent, false);
            }

            final PrevOrderDetail contact = getItem(position);

            if (contact == null) return v;

            POD_LIST_COMMENT = (TextView) v.findViewById(R.id.POD_LIST_COMMENT);
            POD_LIST_COMMENT.setText(contact.comment);

            POD_LIST_PRICE = (TextView) v.findViewById(R.id.POD_LIST_PRICE);
            POD_LIST_PRICE.setText(contact.Price);

            POD_LIST_CURRENCY = (TextView) v.findViewById(R.id.POD_LIST_CURRENCY);
            POD_LIST_CURRENCY.setText(contact.currency);


            return v;

        }

//getView

    }

//end AdapterPrevOrderDetailClass

}
