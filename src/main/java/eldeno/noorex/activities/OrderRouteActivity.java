/*
 * Lets the driver view and edit the ordered list of addresses for one account's order, then send
 * that route to the server. onCreate seeds the list with the account's from and to addresses.
 * Tapping a row or the add button opens AddressActivity for a result, passing the row index as
 * "parentItemKey", or -1 for a new address. onActivityResult then either appends the returned
 * address or copies its fields into the existing row. Save turns the list into JSON with
 * getAddressJSON and sends it through the account's TCP command before closing, and the adapter's
 * addressList is the one list that every step reads and writes.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.Address;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class OrderRouteActivity extends Activity implements View.OnClickListener {

    private ListView orderRouteListView = null;
    private AdapterAddress listAdapter = null;

    private Button orderRouteAdd = null;
    private Button orderRouteSave = null;
    private Button orderRouteCancel = null;

    /**
     * Account key read from the "AccId" extra, looked up in AccountsManager and handed back to
     * AddressActivity on every edit.
     */
    private int account = 0;

    private DriverAccount driverAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so only an explicit -1 stops here; an
        // unknown key is caught by the null lookup below.
        account = b.getInt("AccId");
        if (account == -1) {
            finish();
            return;
        }
        driverAccount =  AccountsManager.getAccountByKey(account);
        if (driverAccount == null) {
            finish();
            return;
        }

        // Landscape is forced unless the shared LocalSettings flag allows rotation.
        if (!LocalSettings.isScreenRotate)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.order_route_list_view);

        orderRouteListView = (ListView) findViewById(R.id.ORDER_ROUTE_LISTVIEW);
        orderRouteListView.setClickable(true);


        listAdapter = new  AdapterAddress(getApplicationContext(), R.layout.order_route_list_item);

        orderRouteListView.setAdapter(listAdapter);
        orderRouteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemKey, long id) {
                AddressEdit(itemKey);
            }
        });

        orderRouteAdd =  (Button)this.findViewById(R.id.ORDER_ROUTE_ADD);
        orderRouteAdd.setOnClickListener(this);

        orderRouteSave =  (Button)this.findViewById(R.id.ORDER_ROUTE_SAVE);
        orderRouteSave.setOnClickListener(this);

        orderRouteCancel =  (Button)this.findViewById(R.id.ORDER_ROUTE_CANCEL);
        orderRouteCancel.setOnClickListener(this);

        // New Address objects built from the account's start and end addresses become the first
        // two rows; edits change these objects, not the account's fields.
        Address a1 = new Address(driverAccount.addressFrom);
        Address a2 = new Address(driverAccount.addressTo);

        // Order matters: row 0 is shown with the start icon and the last row with the end icon,
        // and added addresses are appended after these two.
        listAdapter.addressList.add(a1);
        listAdapter.addressList.add(a2);
    }

    @Override
    protected void onActivityResult(int req, int resp, Intent data) {
        super.onActivityResult(req, resp, data);
        // A cancelled result returns early, so the list is neither changed nor refreshed.
        if (resp != RESULT_OK) {
            return;
        }
        else {
            Address myobj = null;
            int parentItemKey = -1;

            Bundle b =  data.getExtras();
            if (b != null) {
                myobj = (Address)b.getSerializable("ADDRESS");
                // A parentItemKey of -1 means a new address to append; any other value is the
                // index of the row being edited.
                parentItemKey = b.getInt("parentItemKey");

                if (myobj != null) {
                    if (parentItemKey == -1) {
                        listAdapter.addressList.add(new Address(myobj));
                        LogUtils.log("onActivityResult Address new");
                    }
                    else
                    {
                        Address adr = listAdapter.getItem(parentItemKey);
                        if (adr == null) return;

                        // Fields are copied into the existing row object, so the row keeps its
                        // place in the list; the early return above skips the refresh.
                        adr.street = myobj.street;
                        adr.city = myobj.city;
                        adr.house = myobj.house;
                        adr.entrance = myobj.entrance;
                        adr.latitude = myobj.latitude;
                        adr.lontitude = myobj.lontitude;

                        LogUtils.log("onActivityResult Address edit result");
                    }
                }
                else
                    LogUtils.log("onActivityResult Address error myobj==null");
            }
            else
                LogUtils.log("onActivityResult Address error b==null");

            // Refreshes after every OK result, including those whose bundle or address was missing
            // and changed nothing.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ORDER_ROUTE_ADD:
                // Adding only works while the list holds at least the two endpoints; onCreate
                // always leaves two rows, so the button works right after start.
                if (listAdapter.addressList.size() >= 2)
                    AddressEdit(-1);
                break;

            case R.id.ORDER_ROUTE_CANCEL:
                this.finish();
                break;

            case R.id.ORDER_ROUTE_SAVE:
                // ArrayAdapter.isEmpty checks getCount, which the adapter overrides to return
                // addressList.size().
                if (listAdapter.isEmpty())break;
                // Nothing is sent and the screen stays open unless the account has a positive
                // ZakazUniKey.
                if (driverAccount.ZakazUniKey > 0) {

                    String json = getAddressJSON();
                    // The JSON is wrapped in double quotes inside the command, so its own double
                    // quotes become single quotes, e.g. {"ADDRESS":[...]} is sent as
                    // {'ADDRESS':[...]}.
                    driverAccount.sendTCPCommand("ADDE OK=\""+Integer.toString(driverAccount.ZakazUniKey)+"\" JSON=\""+json.replaceAll("\"","'")+"\"");
                    LogUtils.log("ADDE "+json);

                    this.finish();
                }
                break;

            default:
                break;
        }
        return;
    }

    /**
     * Opens AddressActivity for one row, or for a blank Address when itemKey is -1. The result
     * comes back in onActivityResult, which does not look at request code 0.
     */
    private void AddressEdit(int itemKey) {
        Intent address = null;
        Bundle b = new Bundle();
        b.putInt("AccId", account);
        b.putInt("parentItemKey", itemKey);

        address = new Intent(this, AddressActivity.class);
        address.putExtras(b);
        if (itemKey != -1) {
            Address adr = listAdapter.getItem(itemKey);
            // A new Address built from the row is passed, so AddressActivity never works on the
            // row itself; changes are applied only in onActivityResult.
            address.putExtra("ADDRESS", new Address(adr));
        } else address.putExtra("ADDRESS", new Address());
        startActivityForResult(address, 0);
        return;

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause AccountActivity");
        // currentOnTopActivity is a shared static slot: it is set in onResume and cleared here, so
        // it points at this screen only while the screen is in front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume AccountActivity");
    }

    /**
     * Keeps its own addressList and overrides getCount and getItem to read it, so ArrayAdapter's
     * built-in storage stays empty.
     */
    public class AdapterAddress extends ArrayAdapter<Address> {
        private int mResourceId = 0;
        private LayoutInflater mLayoutInflater;

        public List<Address> addressList = null;

        public AdapterAddress(final Context context, final int resourceId) {
            super(context, resourceId);
            mResourceId = resourceId;
            // The inflater comes from the context given at construction, which is the application
            // context.
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addressList = new ArrayList<Address>();
        }


        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public Address getItem(final int position) {
            return addressList.get(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            // Проверяем, не предоставил ли нам ListView доступные View-компоненты
            if (convertView == null) {
                // Inflated with attachToRoot false, because ListView adds the row itself; the
                // ViewHolder stored as a tag saves later findViewById calls.
                view = mLayoutInflater.inflate(mResourceId, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.ORDER_ROUTE_ITEM_COMMENT = (TextView) view.findViewById(R.id.ORDER_ROUTE_ITEM_COMMENT);
                viewHolder.ORDER_ROUTE_ITEM_VALUE = (TextView) view.findViewById(R.id.ORDER_ROUTE_ITEM_VALUE);
                viewHolder.ORDER_ROUTE_ITEM_ICON =  (ImageView)view.findViewById(R.id.ORDER_ROUTE_ITEM_ICON);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final Address item = getItem(position);

            // The row text is whatever Address.toString returns.
            holder.ORDER_ROUTE_ITEM_VALUE.setText(item.toString());

            // The first row gets the start icon, and the last row gets the end icon only when it
            // is not also row 0. For three rows, 0 gets the start icon, 2 gets the end icon, and
            // no icon is set here for 1.
            if (position == 0)
                holder.ORDER_ROUTE_ITEM_ICON.setImageResource(R.drawable.mainscreen_from_icon);
            else if (position>0 && position == getCount()-1)
                holder.ORDER_ROUTE_ITEM_ICON.setImageResource(R.drawable.mainscreen_to_icon);

            return view;
        }

        private class ViewHolder {
            private TextView ORDER_ROUTE_ITEM_COMMENT;
            private TextView ORDER_ROUTE_ITEM_VALUE;
            private android.widget.ImageView ORDER_ROUTE_ITEM_ICON;
        }
    }


    /**
     * Builds the route JSON by joining strings in list order, e.g.
     * {"ADDRESS":[{"Address":"..","House":"..","ENTRANCE":"..","lat":"..","CITY":"..","lon":".."}]}.
     * An empty list gives {"ADDRESS":[]}. Double quotes are stripped from the text fields so they
     * cannot end a JSON string early.
     */
    private String getAddressJSON() {

        if (listAdapter == null) return "";

        String res = "{\"ADDRESS\":[";
        for (int i = 0; i < listAdapter.getCount(); i++) {

            // A comma goes before every item except the first, so there is never a trailing comma.
            if (i>0)
                res +=",";
            Address addr = listAdapter.getItem(i);

            String city = addr.city.replace("\"","");

            // Coordinates use "#.########" with US symbols: a dot separator, no grouping, and up
            // to eight fraction digits rounded half-even, so 37.123456789 becomes 37.12345679 and
            // 55.75 stays 55.75.
            res +="{\"Address\":\""+addr.street.replace("\"","")+
                    "\",\"House\":\""+ addr.house.replace("\"","")+
                    "\",\"ENTRANCE\":\""+addr.entrance.replace("\"","")+
                    "\",\"lat\":\""+ new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.US)).format(addr.latitude)+"\"" +
                    ",\"CITY\":\""+city+"\"" +
                    ",\"lon\":\""+ new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.US)).format(addr.lontitude)+"\"}";

        }

        res +="]}";

        return res;
    }
}
