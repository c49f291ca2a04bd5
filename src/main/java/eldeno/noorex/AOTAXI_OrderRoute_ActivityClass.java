/*
 * Lets the driver view and edit the start and destination points of one order, then send them to
 * the server as a single route command. onCreate finds the account by the "AccId" extra and fills
 * the list with the order's start address and, if it has one, its destination. Tapping an item or
 * pressing Add opens AOTAXI_Address_ActivityClass for a result, and onActivityResult writes the
 * returned address into the list. Save turns the list into JSON through GetAddressJSON and sends
 * it on the account's TCP link. The adapter's own AddressList is the single store of route points.
 */
package eldeno.noorex;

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

public class AOTAXI_OrderRoute_ActivityClass extends Activity implements View.OnClickListener {
    private ListView ORDER_ROUTE_LISTVIEW = null;
    /**
     * Holds the route points in its AddressList, which every step here reads and writes directly.
     */
    private AdapterAddress listAdapter = null;
    private Button ORDER_ROUTE_ADD = null;
    private Button ORDER_ROUTE_SAVE = null;
    private Button ORDER_ROUTE_CANCEL = null;
    /**
     * Account key from the "AccId" extra; it is passed on to the address editor and used to look
     * up Acc.
     */
    private int    Account = 0;
    private DriverAccount Acc = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A key of -1 closes the screen before any layout is set, so the field and button members
        // stay null.
        Account = this.getIntent().getExtras().getInt("AccId");
        if (Account==-1)
        	finish();
        else {
            Acc = EldeNoSettings.GetAccountByKey(Account);                
            if (Acc==null)
            	finish();
            else {
                // Unless the settings allow rotation, the screen is fixed to landscape.
                if (!EldeNoSettings.isScreenRotate)
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.order_route_list_view);
                ORDER_ROUTE_LISTVIEW = (ListView) findViewById(R.id.ORDER_ROUTE_LISTVIEW);
                ORDER_ROUTE_LISTVIEW.setClickable(true);
                // The adapter takes the application context and the row layout; rows are inflated
                // from that layout in getView.
                listAdapter=new AdapterAddress(getApplicationContext(),R.layout.order_route_list_item);
                ORDER_ROUTE_LISTVIEW.setAdapter(listAdapter);
                ORDER_ROUTE_LISTVIEW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
                        AddressEdit(position);
                    }
                });
                ORDER_ROUTE_ADD = (Button) findViewById(R.id.ORDER_ROUTE_ADD);
                ORDER_ROUTE_ADD.setOnClickListener(this);
                ORDER_ROUTE_SAVE = (Button) findViewById(R.id.ORDER_ROUTE_SAVE);
                ORDER_ROUTE_SAVE.setOnClickListener(this);
                ORDER_ROUTE_CANCEL = (Button) findViewById(R.id.ORDER_ROUTE_CANCEL);
                ORDER_ROUTE_CANCEL.setOnClickListener(this);
                // Start address of the order
                TAddress address = new TAddress();
                // The start point takes street, house and coordinates from the account's current
                // order; City is set to empty so GetAddressJSON can call replace on it.
                address.Address = Acc.StreetFrom;
                address.House   = Acc.HouseFrom;
                address.City    = "";
                address.lat     = Acc.LatFrom;
                address.lon     = Acc.LonFrom;
                listAdapter.AddressList.add(address);
                // Destination address, if any
                if (Acc.StreetTo.length()>0) {
                	// A second item is added only when the destination street is non-empty, so the
                	// list starts with one or two items.
                	address = new TAddress();
                    address.Address = Acc.StreetTo;
                    address.House   = "";
                    address.City    = "";
                    address.lat     = Acc.LatTo;
                    address.lon     = Acc.LonTo;
                    listAdapter.AddressList.add(address);
                }
            }
        }
    }                                                                          
    /**
     * Handles the address editor's result. Only RESULT_OK is acted on, and requestCode is not
     * checked. The extras carry the edited TAddress under "ADDRESS" and the position it came from
     * under "ParentItemKey".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            TAddress myobj;
             Bundle  b = data.getExtras();
             if (b != null) {
                  myobj = (TAddress) b.getSerializable("ADDRESS");
                  int ParentItemKey = b.getInt("ParentItemKey");
                     if (myobj != null) {
                        // -1 means the editor was opened from Add, so a new item is appended to
                        // the end of the list.
                        if (ParentItemKey == -1) {
                            listAdapter.AddressList.add(new TAddress(myobj));
                            if (EldeNoSettings.isPrintDebug)
                                EldeNoSettings.PrintDebug("====>onActivityResult TAddress new");
                        } else {
                            // For an edit, the fields are copied onto the existing list object
                            // instead of swapping in the returned one. For example, ParentItemKey
                            // 1 updates the destination item in place.
                            TAddress address = listAdapter.getItem(ParentItemKey);
                            if (address==null)
                                return;
                            address.Address    = myobj.Address;
                            address.City       = myobj.City;
                            address.House      = myobj.House;
                            address.Entrance   = myobj.Entrance;
                            address.lat        = myobj.lat;
                            address.lon        = myobj.lon;
                            if (EldeNoSettings.isPrintDebug)
                                EldeNoSettings.PrintDebug("====>onActivityResult TAddress edit result");
                        }
                    } else {
                        if (EldeNoSettings.isPrintDebug)
                            EldeNoSettings.PrintDebug("====>onActivityResult TAddress error myobj==null");
                    }                	
             } else {
                 if (EldeNoSettings.isPrintDebug)
                     EldeNoSettings.PrintDebug("====>onActivityResult TAddress error b==null");
             }   
             // Refreshes the list after every RESULT_OK, including the cases where only an error
             // was logged.
             listAdapter.notifyDataSetChanged();
        }
      }
    /**
     * Add, Save and Cancel all come to this method; each case is picked by the clicked view's id.
     */
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.ORDER_ROUTE_ADD:
		    // Add opens the editor only while the list holds fewer than two items. With start and
		    // destination both present, pressing it does nothing.
		    if (listAdapter.AddressList.size()<2)
		        AddressEdit(-1);
		break;
		case R.id.ORDER_ROUTE_SAVE:
		    if (listAdapter.isEmpty())
		        break;
		    // If the list is empty or the order key is not positive, Save does nothing and the
		    // screen stays open.
		    if (Acc.ZakazUniKey>0) {
		        String JSON = GetAddressJSON();
	            // Double quotes in the JSON become single quotes so it fits inside the quoted JSON
	            // attribute. For key 123 and an empty list the command is ADDE OK="123"
	            // JSON="{'ADDRESS':[]}".
	            String CMD = "ADDE OK=\""+Integer.toString(Acc.ZakazUniKey)+"\" JSON=\""+JSON.replaceAll("\"","'")+"\"";
	            Acc.SendTCPCommand(CMD);
	            if (EldeNoSettings.isPrintDebug)
	                EldeNoSettings.PrintDebug("====>ADDE "+JSON);
	            finish();
		    }
		break;
		case R.id.ORDER_ROUTE_CANCEL:
		    finish();
		break;
		}
    }
    /**
     * Opens the address editor with the account key and the item position, or -1 for a new
     * address. The same position comes back in onActivityResult to say where to apply the result.
     */
    private void AddressEdit (int ParentItemKey) {
        Bundle mBundleId = new Bundle();
        mBundleId.putInt("AccId", Account);
        mBundleId.putInt("ParentItemKey", ParentItemKey);
        Intent i = new Intent(this, AOTAXI_Address_ActivityClass.class);
        i.putExtras(mBundleId);
        // An existing item is sent under "ADDRESS" wrapped in new TAddress(...). A new item gets a
        // blank TAddress.
        if (ParentItemKey!=-1) {
            TAddress address = listAdapter.getItem(ParentItemKey);
            i.putExtra("ADDRESS", new TAddress(address));
        } else
            i.putExtra("ADDRESS", new TAddress());
        // Request code 0; onActivityResult does not tell results apart by code.
        startActivityForResult(i, 0);    	
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (EldeNoSettings.isPrintDebug)
            EldeNoSettings.PrintDebug("====>onPause AOTAXIAccountActivity");
		// Clears the shared pointer to the foreground activity while this screen is paused.
		EldeNoSettings.currentOnTopActivity = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
		// Marks this screen as the foreground activity in the shared settings until the next
		// onPause.
		EldeNoSettings.currentOnTopActivity = this;
        if (EldeNoSettings.isPrintDebug)
            EldeNoSettings.PrintDebug("====>onResume AOTAXIAccountActivity");
    }
    /**
     * Builds {"ADDRESS":[{...},...]} in list order. With no items the result is {"ADDRESS":[]};
     * with no adapter it is "". Double quotes are removed from Address, House, ENTRANCE and
     * CITY.
     */
    private String GetAddressJSON() {
        if (listAdapter==null)
        	return "";
       	String CMD = "{\"ADDRESS\":[";
       	for (int i=0;i<listAdapter.getCount();i++) {
       	    if (i>0)
                CMD=CMD+",";    
       		TAddress Obj = listAdapter.getItem(i);
       		String CITY = Obj.City.replace("\"","");
       		// Each item becomes one object with keys Address, House, ENTRANCE, LAT, CITY and LON,
       		// joined by commas. Coordinates use Locale.US symbols, so the separator is always a
       		// dot, and at most eight fraction digits with no trailing zeros. For example, 55.75
       		// gives "55.75" and 37.123456789 gives "37.12345679".
       		CMD = CMD + "{"+
                    "\"Address\":\""+Obj.Address.replace("\"","")+
                    "\",\"House\":\""+Obj.House.replace("\"","")+
                    "\",\"ENTRANCE\":\""+Obj.Entrance.replace("\"","")+                    
                    "\",\"LAT\":\""+new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.US)).format(Obj.lat)+
                    "\",\"CITY\":\""+CITY+                    
                    "\",\"LON\":\""+new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.US)).format(Obj.lon)+                                    
                    "\"}";
       	}
        // Closes the array and the object. With two items the result looks like
        // {"ADDRESS":[{...},{...}]}.
        CMD = CMD + "]}";
       	return CMD;
    }
    /**
     * ArrayAdapter whose getCount and getItem read AddressList instead of the base class storage.
     * Callers change AddressList and then call notifyDataSetChanged to redraw.
     */
    public class AdapterAddress extends ArrayAdapter<TAddress>
    {
        private Context ctx;
        private int mResourceId=0;
        private LayoutInflater mLayoutInflater;
        /**
         * Public so the activity can add items directly; it is created empty in the constructor.
         */
        public List<TAddress> AddressList=null;        

        public AdapterAddress(Context context, int resource)
        {
            super(context,resource);
            ctx=context;
            mResourceId=resource;
            mLayoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AddressList = new ArrayList<TAddress>();
        }

        @Override
        public int getCount()
        {
            // Read from AddressList, so isEmpty, which the Save button relies on, follows the same
            // list.
            return AddressList.size();
        }

        @Override
        public TAddress getItem(int index)
        {
            return AddressList.get(index);
        }

        /**
         * Reuses convertView when one is given and finds its child views through the ViewHolder
         * kept in the tag. Otherwise it inflates a new row and stores a fresh holder in it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ViewHolder holder=null;
            View view = convertView;
            if (view==null)
            {
                view = mLayoutInflater.inflate(mResourceId, parent, false);
                holder=new ViewHolder();
                holder.ORDER_ROUTE_ITEM_COMMENT=(TextView)view.findViewById(R.id.ORDER_ROUTE_ITEM_COMMENT);
                holder.ORDER_ROUTE_ITEM_VALUE=(TextView)view.findViewById(R.id.ORDER_ROUTE_ITEM_VALUE);
                holder.ORDER_ROUTE_ITEM_ICON=(ImageView)view.findViewById(R.id.ORDER_ROUTE_ITEM_ICON);
                view.setTag(holder);
            }
            else
                holder=(ViewHolder)view.getTag();
            TAddress Address = getItem(position);
            // The row text is the address's toString.
            holder.ORDER_ROUTE_ITEM_VALUE.setText(Address.toString());

            // First item is the start point, last item is the destination
            if (position==0)
            	holder.ORDER_ROUTE_ITEM_ICON.setImageResource(R.drawable.mainscreen_from_icon);
            else
                if (position>0 && position==(getCount()-1))
                	holder.ORDER_ROUTE_ITEM_ICON.setImageResource(R.drawable.mainscreen_to_icon);
            return(view);
        }
        
        void SetDefaultText(View row)
        {
           TextView SLO_TraceStr=(TextView)row.findViewById(R.id.SLO_TraceStr);
           SLO_TraceStr.setText("Restart program. Internal error.");
        }

        private class ViewHolder
        {
        	private TextView ORDER_ROUTE_ITEM_COMMENT;
        	private TextView ORDER_ROUTE_ITEM_VALUE;
        	private ImageView ORDER_ROUTE_ITEM_ICON;
        }  
        /**
         * Replaces AddressList with copies of NewAddressList's items and returns how many were
         * copied. For a null list it returns 0 and leaves the current items as they are.
         */
        public int FillAddressList(List<TAddress> NewAddressList) {
            int Res=0;
            if (NewAddressList!=null) {
            	AddressList.clear();
            	// The source list is locked while it is read, so any other code that locks the
            	// same list cannot change it mid-copy.
            	synchronized (NewAddressList) {
            	    for (int j=0;j<NewAddressList.size();j++) {
                        AddressList.add(new TAddress(NewAddressList.get(j)));            
                        Res++;
                    }
				}
                notifyDataSetChanged();
            } 
            return Res;           
        }
    }
}
