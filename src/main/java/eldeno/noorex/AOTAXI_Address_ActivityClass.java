/*
 * Lets the user edit one address (city, street, house and entrance) and returns it to the caller
 * as a TAddress. The intent must carry a serializable TAddress under "ADDRESS"; without one the
 * activity finishes at once. It may also carry "ParentItemKey", "AccId" and "city_string". While
 * the activity is resumed, a "TCPMsg" broadcast with "GetStreetList" copies the account's
 * StreetFastSelect into the adapter and shows or hides the suggestion list, and picking a
 * suggestion fills in the street. The coordinates lat and lon are taken from the incoming address
 * and reset to 0 when the street is edited or picked. They can also be set by a result with
 * request code 100, and OK returns them together with the entered text.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AOTAXI_Address_ActivityClass extends Activity implements View.OnClickListener 
{
	private Button negative_button = null;
	private Button positive_button = null;
	
	private EditText city_string = null;
	private EditText street = null;
	private EditText house = null;
	private EditText entrance = null;
	private EditText comment = null;
	private ImageView icon = null;
	private ImageView icon_set_map_point_street = null;
	private ListView address_streets_list_view = null;
	private TextView value_target = null;
	
	
	/**
	 * A value of 0 means there are no coordinates; SetCoordInfo tests only lat to decide this.
	 */
	private double lat = 0;
	private double lon = 0;
	
	private AdapterStreetListClass adapter = null;  
	private BroadcastReceiver BrReceiver = null;
	/**
	 * True only while onCreate fills the fields, so that setting the initial street text does not
	 * wipe the incoming coordinates.
	 */
	private boolean isUpdateActivityInfo = false;
	
	private int Account = 0;
	private DriverAccount Acc = null; 
	/**
	 * -1 when the caller sends none; it is echoed back unchanged in the OK result.
	 */
	private int ParentItemKey = -1;
	
	// =============================================================
	// OnCreate
	//==============================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		this.isUpdateActivityInfo = true;
		
		TAddress address = null;
		if (getIntent().hasExtra("ADDRESS"))
			address = (TAddress) getIntent().getExtras().getSerializable("ADDRESS");
		// Returning here skips the layout setup, so none of the view fields are assigned.
		if (address == null)
		{
			finish();
			return;
		}
		else
		{
			this.lat = address.lat;
			this.lon = address.lon;
		}
		
		if (getIntent().hasExtra("ParentItemKey"))
			ParentItemKey = getIntent().getExtras().getInt("ParentItemKey",-1);
		
		// The account whose street list the receiver shows
		Acc = EldeNoSettings.GetAccountByKey(getIntent().getIntExtra("AccId", -1));
		
		//LOCK ORIENTATION
        if (!EldeNoSettings.isScreenRotate)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
        if (EldeNoSettings.isFullScreen)
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.address_edit);
        
        negative_button = (Button) findViewById(R.id.negative_button);
        negative_button.setOnClickListener(this);
        positive_button = (Button) findViewById(R.id.positive_button);
        positive_button.setOnClickListener(this);
        
        city_string = (EditText) findViewById(R.id.city_string);
        if (getIntent().hasExtra("city_string"))
        {
        	String Sity = getIntent().getExtras().getString("city_string");
        	city_string.setText(Sity);
        }
        	
        
        street = (EditText) findViewById(R.id.street);          
        street.setText(address.Address);
        street.addTextChangedListener(new TextWatcher() 
        {
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				// if Is not Update activity info by first times
				if (!isUpdateActivityInfo)
				{
					// clear delta coordinate of street
					lat = 0;
					lon = 0; 
				}
				SetCoordInfo();
				// Input of two characters or fewer hides the suggestions. Longer input leaves
				// their visibility to the street-list broadcast.
				if (s.length() <= 2)
					address_streets_list_view.setVisibility(View.GONE);
			}
		});
        
        
        house = (EditText) findViewById(R.id.house);                    
        house.setText(address.House);
        entrance = (EditText) findViewById(R.id.entrance); 
        entrance.setText(address.Entrance);
        
        // comment
        comment = (EditText) findViewById(R.id.address_comment);
        // Hidden, and its text is never copied into the returned address.
        comment.setVisibility(View.GONE);
        
        
        icon = (ImageView) findViewById(R.id.icon_set_map_point);  
        icon.setOnClickListener(this);
        icon_set_map_point_street = (ImageView) findViewById(R.id.icon_set_map_point_street);
        icon_set_map_point_street.setOnClickListener(this);
        
        // Street Fast List view 
        address_streets_list_view = (ListView) findViewById(R.id.address_streets_list_view);
        
        adapter = new AdapterStreetListClass(getApplicationContext(),R.layout.simple_street_list_item);
        address_streets_list_view.setAdapter(adapter);      
        address_streets_list_view.setVisibility(View.GONE);
        // set listner for items
        address_streets_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) 
			{
				// street.setText triggers onTextChanged, which already zeroes lat and lon because
				// isUpdateActivityInfo is false by then; the zeroing below gives the same result.
				TStreet Obj = adapter.getItem(position);
				street.setText(Obj.StreetName);
				house.requestFocus();
				// Moves focus to the house field with the cursor after any existing text.
				house.setSelection(house.getText().length());
				// clear delta coordinate of street
				lat = 0;
				lon = 0; 
				
				SetCoordInfo();
			}
		});
        value_target = (TextView) findViewById(R.id.value_target);
        // Shows the coordinates of the incoming address before any edit, e.g. lat 55.7 and lon
        // 37.6 are displayed as the longitude, then the latitude.
        SetCoordInfo();
        
        // From here on, every change to the street text clears the coordinates.
        isUpdateActivityInfo = false;
	}    
    
	// ===============================================================================
	// OnClick
	// ===============================================================================
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.positive_button: 
			{ 
				// The trimmed street must not be empty; e.g. "  " shows the LabelNoStreet toast
				// and the screen stays open. City is trimmed too, but house and entrance are
				// returned as typed.
				String STREET = street.getText().toString();
				String CITY = city_string.getText().toString();
				STREET = STREET.trim();
				CITY  = CITY.trim();
				
				if (STREET.length() == 0)
				{
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.LabelNoStreet).toString(), Toast.LENGTH_SHORT);
					toast.show();					
					return;
				}
				
				TAddress address = new TAddress();
				address.Address = STREET;
				address.City = CITY;
				address.House = house.getText().toString();
				address.Entrance = entrance.getText().toString();
				address.lat = lat;
				address.lon = lon;
				
				Intent resultIntent = new Intent();
				// TAddress is sent as a Serializable extra under the same "ADDRESS" key this
				// activity reads on input.
				resultIntent.putExtra("ADDRESS",address);
				resultIntent.putExtra("ParentItemKey",ParentItemKey);
				
				setResult(Activity.RESULT_OK, resultIntent);
				
				AOTAXI_Address_ActivityClass.this.finish();
			}
			break;

		case R.id.negative_button:
			{
				// Cancel returns no data, so the caller gets RESULT_CANCELED with a null intent.
				setResult(Activity.RESULT_CANCELED);
				AOTAXI_Address_ActivityClass.this.finish();
			}
			break;

		default: 
		break;
		}
	}

	// =================================================================
	// onBackPressed
	//==================================================================
	public void onBackPressed()      
    {		 
		finish();
    };
    
    // =================================================================
  	// onPause
  	//==================================================================     
    protected void onPause() 
	{
		super.onPause();
		
		EldeNoSettings.PrintDebug("====>onPause COTAXI_Activity_Address_Class");
		EldeNoSettings.currentOnTopActivity = null;
		// The receiver exists only between onResume and onPause. It is set to null here so that
		// the next onResume registers a fresh one.
		unregisterReceiver(BrReceiver);
		BrReceiver = null;
		
	}
       
    // =================================================================
  	// onResume
  	//==================================================================     
    protected void onResume() 
	{
		super.onResume();		
		EldeNoSettings.currentOnTopActivity = this;
		EldeNoSettings.PrintDebug("====>onResume COTAXI_Activity_Address_Class");
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("TCPMsg");
	    
	    // The null check prevents a second registration if onResume runs while a receiver is still
	    // held.
	    if (BrReceiver == null)
	    { 
	    	BrReceiver = new BroadcastReceiver() 
			{
			      @Override
			      public void onReceive(Context arg0, Intent intent) 
			      {
			    	  if (intent.getAction().equals("TCPMsg")) 
				      {
			    		  // GET STREETS ADD TO LIST
			    		  if (intent.hasExtra("GetStreetList"))
			    		  {
			    			  UpdateStreetFastList();
			    			  adapter.notifyDataSetChanged();
			    			  // Acc comes from the "AccId" extra; the list is shown only when that
			    			  // account currently has street suggestions.
			    			  if (Acc.StreetFastSelect.size() > 0)
			    				  address_streets_list_view.setVisibility(View.VISIBLE);
			    			  else
			    				  address_streets_list_view.setVisibility(View.GONE);  
			    		  }
				      }
			      }
			};
			registerReceiver(BrReceiver, filter);
	    }
	}
    
	// ===============================================================================
	// onActivityResult
	// ===============================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			// Only request code 100 with RESULT_OK is handled, using the extras STREET, HOUSE,
			// CITY, LAT and LON, each of which may be absent.
			if (requestCode == 100)
			{
				if (data == null) return;
				
				String STREET = "";
				String CITY = "";
				if (data.hasExtra("STREET"))
					STREET = data.getStringExtra("STREET");
				
				if (data.hasExtra("HOUSE"))
					house.setText(data.getStringExtra("HOUSE"));
				
				if (data.hasExtra("CITY"))
					CITY = data.getStringExtra("CITY");
								
				// A missing STREET or CITY sets the field to an empty string, while a missing
				// HOUSE leaves the house field unchanged.
				street.setText(STREET);
				city_string.setText(CITY);
				// Read after street.setText, whose watcher has just zeroed lat and lon. Given
				// coordinates therefore survive, and missing ones stay 0.
				if (data.hasExtra("LAT"))
					lat = data.getDoubleExtra("LAT", 0);
				if (data.hasExtra("LON"))
					lon = data.getDoubleExtra("LON", 0);
				SetCoordInfo();
					
				
			}
		}
		EldeNoSettings.PrintDebug("====>onActivityResult");
	}
    
	// =========================================================================================
	// SetCoordInfo
	 //========================================================================================
	 private void SetCoordInfo()
	 {
		 // A point with a latitude of exactly 0 shows blank even if lon is set. Otherwise the text
		 // uses the localized labels, longitude first, e.g. "…: 37.6 …: 55.7".
		 if (lat != 0)
		 {
			 value_target.setText(getResources().getText(R.string.longitude).toString() + ": " + this.lon + " " + getResources().getText(R.string.latitude).toString() + ": " + this.lat);
		 }
		 else
		 {
			 value_target.setText("");
		 }
	 } 
	 // =========================================================================================
	 // UpdateStreetFastList
	 //=========================================================================================
	 private void UpdateStreetFastList()
	 {
		 int i;
		 if (adapter != null)
		 {
			 // Copies into the adapter's own list, wrapping each entry in a new TStreet, so the
			 // adapter never holds the account's list object.
			 adapter.StreetFastSelect.clear();
			 for (i=0;i<Acc.StreetFastSelect.size();i++)
			 {
				 adapter.StreetFastSelect.add(new TStreet(Acc.StreetFastSelect.get(i)));
			 }
		 }
	 }
	 
	 // ===============================================================================
	// AdapterStreetListClass
	// ===============================================================================
	public class AdapterStreetListClass extends ArrayAdapter<TStreet> 
	{
		/**
		 * Backing list for getCount and getItem. It is filled only by UpdateStreetFastList, and
		 * the ArrayAdapter's own storage stays empty.
		 */
		public List<TStreet> StreetFastSelect = null;
				
		public AdapterStreetListClass(Context context, int textViewResourceId) 
		{
			super(context, textViewResourceId);
			StreetFastSelect = new ArrayList<TStreet>();			
		}
		
		@Override
		public int getCount() 
		{
			return StreetFastSelect.size();
		}

		@Override
		public TStreet getItem(int index) 
		{
			return StreetFastSelect.get(index);
		}

		// =============================================================
		// getView
		// =============================================================
		 @Override
         public View getView(int position, View convertView, ViewGroup parent) 
         {        
           View row = convertView;
           if (row == null) 
           {
             LayoutInflater inflater = 	(LayoutInflater) this.getContext()
                     							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             row = inflater.inflate(R.layout.simple_street_list_item, parent, false);
           }          

           TStreet Obj = getItem(position);
           if (Obj != null) 
           {
             // The row's view is looked up again on every call, because recycled rows may come
             // from any position.
             SLI_STREET	= (TextView) row.findViewById(R.id.SLI_STREET);
             SLI_STREET.setText(Obj.StreetName);

           }
           return row;
         }
		//==============================================================				
		private TextView SLI_STREET;
		
	}
	 
	 
}
