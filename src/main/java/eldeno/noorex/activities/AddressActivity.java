/*
 * Lets the user edit an address (city, street, house, entrance) that arrives as a serialized
 * Address in the "ADDRESS" extra, and returns the edited copy with RESULT_OK. The activity keeps
 * the object's coordinates in lat and lon and shows them in value_target. Typing the street by
 * hand or picking a street from the list clears them. A street-picker result for request 100 can
 * set them again. While the activity is resumed, a receiver refills the street suggestion list
 * from the driver account's StreetFastSelect whenever a "GetStreetList" broadcast arrives.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.Address;
import eldeno.noorex.models.Street;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

/**
 * 
 * 
 * Активити для формирования строки адреса
 * 
 * returns Address - объект адреса
 * При выборе улицы в списке редактируется исходная строка
 */
@SuppressWarnings("unused")
public class AddressActivity extends Activity implements View.OnClickListener {

    private Button negative_button = null;
    private Button positive_button = null;
    private EditText city_string = null;
    private EditText street = null;
    private EditText house = null;
    private EditText entrance = null;
    private EditText comment = null;
    private ImageView icon = null, icon_set_map_point_street = null;
    private ListView address_streets_list_view = null;
    private TextView value_target = null;

    /**
     * Coordinates carried into the result; a latitude of 0 is treated as "no coordinates" when
     * they are displayed.
     */
    private double lat = 0, lon = 0;
    private AdapterStreetListClass adapter = null;

    private BroadcastReceiver brReceiver = null;

    /**
     * Stays true only while onCreate fills the fields, so that the initial street.setText does not
     * make the TextWatcher wipe the coordinates loaded from the incoming Address.
     */
    private boolean isUpdateActivityInfo = false;
    private DriverAccount driverAccount = null;
    /**
     * Read from the intent and passed back unchanged with the result, defaulting to -1 when the
     * caller does not send one.
     */
    private int parentItemKey = -1;

    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);    	

	isUpdateActivityInfo = true;

	Address addres = null;

	// Without an ADDRESS extra, or with a null one, the activity finishes before any layout is
	// set, and returning early keeps the view code below from running.
	if (getIntent().hasExtra("ADDRESS")) {
	    Bundle args;
	    args = getIntent().getExtras();
	    addres = (Address)args.getSerializable("ADDRESS");
	} else {
	    finish();
	    return;
	}

	if (addres == null) {
	    finish();
	    return;
	} else {
	    lat = addres.latitude;
	    lon = addres.lontitude;
	}

	if (getIntent().hasExtra("parentItemKey"))
	    parentItemKey = getIntent().getExtras().getInt("parentItemKey", -1);	

	// The account whose street list the receiver shows
	driverAccount = AccountsManager.getAccountByKey(getIntent().getIntExtra("AccId", -1));

	// When screen rotation is disabled in settings, the screen is locked to landscape.
	if (LocalSettings.isScreenRotate == false) {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	} // if

	// Если фулл скрин то
	if (LocalSettings.isFullScreen) {
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	setContentView(R.layout.address_edit);


	negative_button = (Button) findViewById(R.id.negative_button);
	negative_button.setOnClickListener(this);

	positive_button = (Button) findViewById(R.id.positive_button);
	positive_button.setOnClickListener(this);

	city_string = (EditText) findViewById(R.id.city_string);
	city_string.setText(addres.city);

	street = (EditText) findViewById(R.id.street);
	street.setText(addres.street);
	street.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Ручное изменение улицы сбрасывает координаты
		if (isUpdateActivityInfo == false) {
		    lat = 0;
		    lon = 0;
		}

		setCoordInfo();

		// At two characters or fewer the suggestion list is hidden; for example "Le" hides it,
		// while "Len" leaves its visibility unchanged, because only the broadcast receiver makes
		// it visible.
		if (s.length() <= 2)
		    address_streets_list_view.setVisibility(View.GONE);

	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});


	house = (EditText) findViewById(R.id.house);
	house.setText(addres.house);

	entrance = (EditText) findViewById(R.id.entrance);
	entrance.setText(addres.entrance);

	comment = (EditText) findViewById(R.id.address_comment);
	comment.setVisibility(View.GONE);

	icon = (ImageView) findViewById(R.id.icon_set_map_point);
	icon.setOnClickListener(this);

	icon_set_map_point_street = (ImageView) findViewById(R.id.icon_set_map_point_street);
	icon_set_map_point_street.setOnClickListener(this);

	address_streets_list_view = (ListView) findViewById(R.id.address_streets_list_view);

	adapter = this.new AdapterStreetListClass( getApplicationContext(), R.layout.simple_street_list_item);

	address_streets_list_view.setAdapter(adapter);
	address_streets_list_view.setVisibility(View.GONE);
	address_streets_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {		

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Street element = adapter.getItem(position);

		street.setText(element.StreetName);

		house.requestFocus();
		house.setSelection(house.getText().length());

		// Picking a street clears the coordinates explicitly as well, because the chosen name
		// replaces the point that was set before.
		lat = 0;
		lon = 0;
		setCoordInfo();

	    }               

	});      

	value_target = (TextView) findViewById(R.id.value_target);

	// Проставить координаты объекта если он был 
	setCoordInfo();

	// From here on, street text changes are treated as user edits by the watcher.
	isUpdateActivityInfo = false;
    };

    /**
     * 
     * 
     * Обработчик нажатий
     */
    public void onClick(View view) {

	switch (view.getId())
	{
	case R.id.negative_button:
	    setResult(Activity.RESULT_CANCELED);
	    finish();
	    break;
	case R.id.positive_button:
	    // Street and city are trimmed before the check and before saving, so a street of only
	    // spaces counts as empty.
	    String street_string = street.getText().toString();
	    String city_string1 = city_string.getText().toString();

	    street_string = street_string.trim();
	    city_string1 = city_string1.trim();

	    if (street_string.length() == 0) {
		Toast.makeText(getApplicationContext(), getResources().getText(R.string.LabelNoStreet).toString(), Toast.LENGTH_SHORT).show();
		// Leaving the switch without finish keeps the form open so the user can enter a street.
		break;
	    }

	    Address addres = new Address();

	    addres.street = street_string;
	    addres.city = city_string1;
	    // House and entrance are stored exactly as typed, without trimming.
	    addres.house = house.getText().toString();
	    addres.entrance = entrance.getText().toString();

	    addres.latitude = lat;
	    addres.lontitude = lon;

	    Intent data = new Intent();
	    data.putExtra("ADDRESS", addres);
	    data.putExtra("parentItemKey", parentItemKey);
	    setResult(Activity.RESULT_OK, data);
	    finish();
	    break;   

	}
    }

    /**
     * 
     * 
     * Обработчик кнопки Назад
     */
    public void onBackPressed() {
	// Finishes without setResult, so the caller receives RESULT_CANCELED, the same as with the
	// negative button.
	finish();
    }

    /**
     * 
     * Приостанавливаем активити
     */
    protected void onPause(){
	super.onPause();
	LogUtils.log("onPause COTAXI_Activity_Address_Class");

	LocalSettings.currentOnTopActivity = null;


	// The receiver is dropped on pause and set to null, so that onResume builds and registers a
	// fresh one.
	LocalMessageService.unregisterReceiver(brReceiver);
	brReceiver = null;
    }

    /**
     * 
     * Создаем BroadcastReceiver для обработки событий
     * 
     * 
     */
    protected void onResume() {
	super.onResume();
	LocalSettings.currentOnTopActivity = this;
	LogUtils.log("onResume COTAXI_Activity_Address_Class");
	
	if (brReceiver == null) {
	    brReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

		    // Broadcasts registered under ACTIVITY may carry other extras; only those with
		    // "GetStreetList" refill the list.
		    if (!intent.getAction().equals(MessageServiceAction.ACTIVITY.name())) return;

		    // Если данные многоразового списка загруженны...
		    if (intent.hasExtra("GetStreetList")) {		

			// The adapter's list is rebuilt from the account first and then notified; the list is
			// shown only if the account holds at least one street.
			updateStreetFastList();

			adapter.notifyDataSetChanged();

			if (driverAccount.StreetFastSelect.size() > 0) 
			    address_streets_list_view.setVisibility(View.VISIBLE);
			else
			    address_streets_list_view.setVisibility(View.GONE);
		    }		

		} // OnResive
	    }; // new BroadcastReceiver
	    
	    LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);
	}
    }

    /**
     * 
     * Обработка результата выбора адреса
     * 
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
	super.onActivityResult(requestCode, resultCode, data);

	if (resultCode == RESULT_OK) {
	switch (requestCode) {
	// Result of a street/map picker: street and city become "" when their extras are missing,
	// while house changes only when "HOUSE" is present.
	case 100:

	    if(data == null) return;

	    String street_string = "", city_string1 = "";

	    if(data.hasExtra("STREET")) street_string = data.getStringExtra("STREET");			 
	    if(data.hasExtra("HOUSE")) house.setText(data.getStringExtra("HOUSE"));    			 
	    if(data.hasExtra("CITY")) city_string1 = data.getStringExtra("CITY");

	    // This setText fires the TextWatcher with isUpdateActivityInfo false, so lat and lon are
	    // zeroed here. They are then restored only from "lat" and "lon" extras, so a result
	    // without them leaves no coordinates.
	    street.setText(street_string);
	    city_string.setText(city_string1);

	    if(data.hasExtra("lat")) lat = data.getDoubleExtra("lat",0D);
	    if(data.hasExtra("lon")) lon = data.getDoubleExtra("lon",0D);
	    setCoordInfo();

	    break;   
	}
	}

	LogUtils.log("onActivityResult");
    }

    /**
     * 
     * Установить координаты объекта
     * 
     */
    private void setCoordInfo(){

	// For lat 55.7 and lon 37.6 the text reads "<longitude label>: 37.6 <latitude label>: 55.7".
	// Any latitude of exactly 0 shows an empty line, even if the longitude is set.
	if (lat != 0)
	    value_target.setText(
		    getResources().getText(R.string.longitude).toString() 
		    + ": " + lon 
		    + " "  
		    + getResources().getText(R.string.latitude).toString()
		    + ": " + lat
		    ); 
	else
	    value_target.setText("");
    }

    /**
     * Array adapter backed by its own StreetFastSelect list rather than the base class storage;
     * items must be added through that list, followed by notifyDataSetChanged.
     */
    public class AdapterStreetListClass extends ArrayAdapter<Street> {

	private TextView SLI_STREET;
	public List<Street> StreetFastSelect;

	public AdapterStreetListClass(Context context, int textViewResourceId) {
	    super(context, textViewResourceId);
	    StreetFastSelect = new ArrayList<Street>();
	}

	@Override
	public int getCount() {
	    // getCount and getItem both read StreetFastSelect, so anything added through
	    // ArrayAdapter.add would not be shown.
	    return StreetFastSelect.size();
	}

	@Override
	public Street getItem(int index) {
	    return StreetFastSelect.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;

	    // A recycled row is reused, and a new one is inflated only when none is given.
	    if (row == null) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.simple_street_list_item, parent, false);
	    }

	    Street element = getItem(position);
	    if (element == null) return row;

	    SLI_STREET = (TextView) row.findViewById(R.id.SLI_STREET);		
	    SLI_STREET.setText(element.StreetName);		

	    return row;
	}
    }

    /**
     * 
     * Заполнить список
     * 
     */
    private void updateStreetFastList() {

	if (adapter == null) return;

	// The list is cleared first, so each broadcast replaces its contents instead of appending;
	// each entry is a new Street built from the account's entry.
	adapter.StreetFastSelect.clear();

	for (int i = 0; i < driverAccount.StreetFastSelect.size(); i++) {
	    adapter.StreetFastSelect.add(new Street(driverAccount.StreetFastSelect.get(i)));
	}
    }
}
