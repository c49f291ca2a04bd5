/*
 * Lets the driver pick a new rate for one account. onCreate finds the account from the "AccId"
 * extra and finishes at once if it is -1 or not found. Otherwise it copies into the adapter only
 * the account's rates whose ModuleTypeKey matches the account's. Tapping a row sends that rate's
 * key through the account's SendTCPCommand and closes the screen, while cancel and back close it
 * without sending anything.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class AOTAXI_RATES_CHANGE_ActivityClass extends Activity {
    private ListView ListViewA = null;
    private int Account = 0;
    private DriverAccount Acc = null;
    private static Activity thisActivity = null;

    private AdapterRatesList listAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        if (!EldeNoSettings.isScreenRotate) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Account = getIntent().getExtras().getInt("AccId");
        // Finishing before setContentView means nothing is shown when the account is missing.
        if (Account == -1) {
            finish();
            return;
        }
        Acc = EldeNoSettings.GetAccountByKey(Account);
        if (Acc == null) {
            finish();
            return;
        }
        setContentView(R.layout.simple_list_view);
        ListViewA = (ListView) findViewById(R.id.ListViewA);
        // The adapter gets its own TRateList, so the account's full list is read here and never
        // changed.
        listAdapter = new AdapterRatesList(this, R.layout.simple_list_item_big);
        // only the rates of the account's module type are listed
        for (int i = 0; i < Acc.RateListObject.Value.size(); i++) {
            TRateList.TRate rate = Acc.RateListObject.Value.get(i);
            if (rate.ModuleTypeKey == Acc.ModuleTypeKey) listAdapter.RateList.Value.add(rate);
        }

        ListViewA.setAdapter(listAdapter);
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The position indexes the filtered adapter list, not Acc.RateListObject, so the
                // tapped row maps to the rate that was shown.
                TRateList.TRate rate = listAdapter.getItem(position);
                // For RateKey 7 the command is RAJS RATE="7"; the screen then finishes, so each
                // opening sends at most one choice.
                Acc.SendTCPCommand("RAJS RATE=\"" + Integer.toString(rate.RateKey) + "\"");
                finish();
            }
        });

        Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
        ButtonListCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EldeNoSettings.currentOnTopActivity = null;
        if (EldeNoSettings.isPrintDebug)
            EldeNoSettings.PrintDebug("====>onPause AOTAXI_RATES_CHANGE_ActivityClass");
    }

    @Override
    protected void onResume() {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        if (EldeNoSettings.isPrintDebug)
            EldeNoSettings.PrintDebug("====>onResume AOTAXI_RATES_CHANGE_ActivityClass");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thisActivity = null;
    }

    /**
     * Keeps its own TRateList and overrides getCount and getItem to read its Value list instead of
     * ArrayAdapter's store.
     */
    public class AdapterRatesList extends ArrayAdapter<TRateList.TRate> {
        private int mResourceId = 0;
        private LayoutInflater mLayoutInflater;
        private Context ctx;
        private TRateList RateList = null;

        public AdapterRatesList(Context context, int resource) {
            super(context, resource);
            ctx = context;
            mResourceId = resource;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RateList = new TRateList();
        }

        @Override
        public int getCount() {
            return RateList.Value.size();
        }

        @Override
        public TRateList.TRate getItem(int index) {
            return RateList.Value.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            // A new row stores a ViewHolder in its tag, and a recycled row takes the holder back,
            // skipping findViewById; only the rate name is bound.
            if (view == null) {
                view = mLayoutInflater.inflate(mResourceId, parent, false);
                holder = new ViewHolder();
                holder.SIMPLE_TEXT_VALUE = (TextView) view.findViewById(R.id.SIMPLE_TEXT_VALUE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            TRateList.TRate rate = getItem(position);
            holder.SIMPLE_TEXT_VALUE.setText(rate.RateName);
            return view;
        }

        private class ViewHolder {
            private TextView SIMPLE_TEXT_VALUE;
        }
    }
}
