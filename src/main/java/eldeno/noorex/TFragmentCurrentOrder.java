/*
 * Shows the driver's current order as two configurable lists of labelled values, a draggable price
 * block and action buttons, all drawn from the DriverAccount that
 * EldeNoSettings.CurrentAccountZakaz selects. ReloadData picks the type-1 screen-pattern elements
 * that fit the device's density and orientation, renders each through SetDataElement, filters them
 * with CheckVisibleElement and puts them in the first or second adapter by column; RefreshAdapters
 * and UpdateFragmentInterface then redraw the lists, buttons and labels. RefreshElementData
 * re-renders elements already listed, and rendering a taximeter row also rewrites the price text.
 * The thisFragment field, set in onResume and cleared in onPause, gates the public refresh methods
 * so they do nothing while the page is paused. The order-state button opens a popup of allowed
 * next states, whose click handler checks connection, distance and manual-entry rules before
 * asking the account to change state and broadcasting an update.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import eldeno.noorex.TMobileScreenPatternsClass.TMobileScreenPattern;
import eldeno.noorex.TMobileScreenPatternsClass.TMobileScreenPatternElement;
import eldeno.noorex.TMobileScreenPatternsClass.TMobileScreenPatternsItemsCondition;
import eldeno.noorex.TOrderStateClass.TOrderState;
import eldeno.noorex.TOrderStateClass.TOrderStateNext;

/**
 * Implements OnTouchListener so the fragment itself drags the price block; dX and dY carry the
 * finger-to-view offset from the down event to the move events of one gesture.
 */
public class TFragmentCurrentOrder extends TFragmentPage implements View.OnTouchListener {
	/**
	 * Same literal that SetDataElement matches for an element whose only effect is to refresh the
	 * buttons and labels through UpdateFragmentInterface.
	 */
	public static final String FIELD_TYPE_UPDATE_INTERFACE = "UPDATE_INTERFACE";
	
	/**
	 * The first list takes pattern elements with POS_COLUMN 1 and the second takes all others;
	 * each list has its own adapter whose ELEMENTS list ReloadData rebuilds.
	 */
	private ListView current_order_list1 = null;
	private TAdapterListOrderInfo adapter1;
	private ListView current_order_list2 = null;
	private TAdapterListOrderInfo adapter2;
	
	/**
	 * UpdateFragmentInterface shows the order-state button or the local-close button, chosen by
	 * Acc.isLocal, and sets the taximeter button's label, color and enabled state from whether the
	 * taximeter is running.
	 */
	private Button current_order_MainButtonZakazPlace = null;
	private Button current_order_MainButtonLocalOrderClose = null;
	private Button current_order_MainButtonTaximeter = null;
	/**
	 * Draggable block holding the price text; its position is kept inside current_order_info_view,
	 * the container it moves within.
	 */
	private LinearLayout MainLayoutPrice = null;
	private RelativeLayout current_order_info_view = null;
	
	private TextView current_order_price_str = null;
	private TextView current_order_full_trace_label = null;
	private LinearLayout current_order_bank_card_layout = null;
	private TextView current_order_bank_card_info = null;
	
	/**
	 * Offset from the finger's raw screen position to the view's position, taken at ACTION_DOWN
	 * and added to each later raw position so the view keeps the same spot under the finger.
	 */
	private float dX;
	private float dY;
	
	/**
	 * Display copy of one screen-pattern element: FIELD_VALUE is a template with %VALUE, %PRICE
	 * and %CURR placeholders, FIELD_VALUE_FINAL is the text actually shown, and BackGroundColor is
	 * applied to the whole row.
	 */
	private class TMSPElement {
    	String FIELD_EMPTY_VALUE;
    	String FIELD_EMPTY_TEXT;
    	String FIELD_INNER_NAME;
    	String FIELD_NAME;
    	/**
    	 * A font color or size of zero means none was given, and the row falls back to its layout
    	 * defaults.
    	 */
    	int FIELD_NAME_FONT_COLOR;
    	int FIELD_NAME_FONT_SIZE;
    	String FIELD_VALUE;
    	int FIELD_VALUE_FONT_COLOR;
    	int FIELD_VALUE_FONT_SIZE;
    	int POS;
    	
    	/**
    	 * SetDataElement resets this to an empty string before rendering, so a branch that fills
    	 * nothing leaves the value blank.
    	 */
    	String FIELD_VALUE_FINAL;
    	/**
    	 * Row color used when the taximeter's current calculation type matches the counter the
    	 * element shows.
    	 */
    	int FIELD_BACKGROUND_HIGHLIGHT_COLOR = 0xff737319;
    	/**
    	 * Zero is a fully transparent color, so an unhighlighted row shows what lies behind it.
    	 */
    	int BackGroundColor = 0;
    }
	
	/**
	 * Adapter over a private list of state names for the popup; getCount and getItem read ELEMENTS
	 * in place of the ArrayAdapter's own storage, so items are added to ELEMENTS directly.
	 */
	public class TAdapterSelectOrderState extends ArrayAdapter<String> {
		private List<String> ELEMENTS = null;
		
		public TAdapterSelectOrderState(Context context, int resource) {
			super(context, resource);
			ELEMENTS = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return ELEMENTS.size();
		}

		@Override
		public String getItem(int index) {
			return ELEMENTS.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new one only
			// otherwise.
			View row = convertView;
			if (row == null) {
				Context mContext = getContext();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.simple_list_item_big, parent, false);
			} 
			String pElement = getItem(position);
			if (pElement != null) {
				TextView SIMPLE_TEXT_VALUE = (TextView) row.findViewById(R.id.SIMPLE_TEXT_VALUE);
				SIMPLE_TEXT_VALUE.setText(pElement);
			} 
			return row;
		}
	}
	
	/**
	 * Adapter for the two info lists; it also serves items from its own ELEMENTS list, so changes
	 * there appear only after notifyDataSetChanged, which RefreshAdapters calls.
	 */
	public class TAdapterListOrderInfo extends ArrayAdapter<TMSPElement> {
		private List<TMSPElement> ELEMENTS = null;
		
		public TAdapterListOrderInfo(Context context, int resource) {
			super(context, resource);
			ELEMENTS = new ArrayList<TMSPElement>();
		}

		@Override
		public int getCount() {
			return ELEMENTS.size();
		}

		@Override
		public TMSPElement getItem(int index) {
			return ELEMENTS.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				Context mContext = getContext();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.simple_current_order_list_item, parent, false);
				TextView l = (TextView) row.findViewById(R.id.current_order_list_item_label);
				TextView t = (TextView) row.findViewById(R.id.current_order_list_item_value);
				// Stores the layout's default label and value colors and sizes on the row when it
				// is first inflated, so a recycled row that showed a custom-styled element can be
				// put back to the defaults for an element without its own style.
				row.setTag(new Object[] {l.getTextColors(), l.getTextSize(), t.getTextColors(), t.getTextSize()});
			} 
			TMSPElement pElement = getItem(position);
			if (pElement != null) {
				Object[] d = (Object[]) row.getTag();
				TextView current_order_list_item_label = (TextView) row.findViewById(R.id.current_order_list_item_label);
				current_order_list_item_label.setText(pElement.FIELD_NAME);
				if (pElement.FIELD_NAME_FONT_COLOR != 0) {
					// Font colors are read with red in the low byte, green in the next and blue in
					// the third, and alpha is dropped. For example, 0x0000FF gives red (255,0,0)
					// and 0xFF0000 gives blue. Zero means no color was given and gives the
					// layout's color.
					int r = ((pElement.FIELD_NAME_FONT_COLOR) & 0xFF);
			        int g = ((pElement.FIELD_NAME_FONT_COLOR >> 8) & 0xFF);
			        int b = ((pElement.FIELD_NAME_FONT_COLOR >> 16) & 0xFF);
					current_order_list_item_label.setTextColor(Color.rgb(r, g, b));
				} else {
					current_order_list_item_label.setTextColor((ColorStateList) d[0]);
				}
				// Pattern sizes are in dp, while the saved default came from getTextSize in
				// pixels, so each branch names its own unit.
				if (pElement.FIELD_NAME_FONT_SIZE != 0)
					current_order_list_item_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pElement.FIELD_NAME_FONT_SIZE);
				else
					current_order_list_item_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) d[1]);
				
				TextView current_order_list_item_value = (TextView) row.findViewById(R.id.current_order_list_item_value);
				current_order_list_item_value.setText(pElement.FIELD_VALUE_FINAL);
				// The value color uses the same byte order as the label color above.
				if (pElement.FIELD_VALUE_FONT_COLOR != 0) {
					int r = ((pElement.FIELD_VALUE_FONT_COLOR) & 0xFF);
			        int g = ((pElement.FIELD_VALUE_FONT_COLOR >> 8) & 0xFF);
			        int b = ((pElement.FIELD_VALUE_FONT_COLOR >> 16) & 0xFF);
					current_order_list_item_value.setTextColor(Color.rgb(r, g, b));
				} else {
					current_order_list_item_value.setTextColor((ColorStateList) d[2]);
				}
				if (pElement.FIELD_VALUE_FONT_SIZE != 0)
					current_order_list_item_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pElement.FIELD_VALUE_FONT_SIZE);
				else
					current_order_list_item_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) d[3]);
				// Set on every bind so a recycled row never keeps the previous element's
				// highlight.
				row.setBackgroundColor(pElement.BackGroundColor);
			} 
			return row;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onCreateView TFragmentCurrentOrder");

		// Only builds the views and wires the handlers; the lists are filled later by ReloadData,
		// which onResume calls.
		rootView = inflater.inflate(R.layout.frame_current_order, container, false);
		
		current_order_list1 = (ListView) rootView.findViewById(R.id.current_order_list1);
		adapter1 = new TAdapterListOrderInfo(getActivity().getApplicationContext(), R.layout.simple_current_order_list_item);
		current_order_list1.setAdapter(adapter1);
		// A tap passes the element's FIELD_INNER_NAME to OnClickListView, which opens a detail
		// screen for a few names and ignores the rest.
		current_order_list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            	TMSPElement Pat = adapter1.getItem(position);
            	OnClickListView(Pat.FIELD_INNER_NAME);
            }
        });
		
		current_order_list2 = (ListView) rootView.findViewById(R.id.current_order_list2);
		adapter2 = new TAdapterListOrderInfo(getActivity().getApplicationContext(), R.layout.simple_current_order_list_item);
		current_order_list2.setAdapter(adapter2);
		current_order_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            	TMSPElement Pat = adapter2.getItem(position);
            	OnClickListView(Pat.FIELD_INNER_NAME);
            }
        });
		
		current_order_MainButtonZakazPlace = (Button)rootView.findViewById(R.id.current_order_MainButtonZakazPlace);
		current_order_MainButtonZakazPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The popup opens only while an order account is selected; -1 marks that there is
            	// no current order.
            	if (EldeNoSettings.CurrentAccountZakaz != -1)
            		SelectOrderState();
            }
        });
		current_order_MainButtonLocalOrderClose = (Button)rootView.findViewById(R.id.current_order_MainButtonLocalOrderClose);
		current_order_MainButtonLocalOrderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Closing a local order resets its key and state, clears the current-order
            	// selection, settles a running taximeter and saves the order as the previous local
            	// one. UpdateFragmentInterface gets the account passed in directly, so it still
            	// redraws from it even though CurrentAccountZakaz is already -1.
            	if (EldeNoSettings.CurrentAccountZakaz != -1) {
            		DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
            		if (Acc != null) {
            			Acc.ZakazUniKey = 0;//локальный заказ завершен
            			Acc.ZakazState = 100;
            			EldeNoSettings.CurrentAccountZakaz = -1;
            			// GPXStopTaximeter runs before GetFinalPrice, so the stored price is read
            			// after the counting has stopped.
            			if (Acc.isTaximeterProcess) {
                    		Acc.GPXStopTaximeter();
                    		Acc.Price = (float) Acc.GetFinalPrice(false);
        				}
        				Acc.SetLocalPrevOrder();
        				Bundle mBundleId = new Bundle();
        				mBundleId.putInt("AccId", Acc.AccountInnerKey);
        				Intent i = new Intent(getActivity(), AOTAXI_GPX_Activity.class);
        				i.putExtras(mBundleId);
        		        startActivity(i);
        		        UpdateFragmentInterface(Acc);
            		}
            	}
            }
        });
		current_order_MainButtonTaximeter = (Button)rootView.findViewById(R.id.current_order_MainButtonTaximeter);
		current_order_MainButtonTaximeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (EldeNoSettings.CurrentAccountZakaz != -1) {
            		DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
            		if (Acc != null) {
            			// Toggles the taximeter; stopping stores GetFinalPrice(true) as the price,
            			// while the local-close button stores GetFinalPrice(false).
            			if (Acc.isTaximeterProcess) {
                    		Acc.GPXStopTaximeter();
                    		Acc.Price = (float) Acc.GetFinalPrice(true);
        				} else {
        					// An account with included kilometres starts in calculation type 7;
        					// otherwise the type comes from GetGPXCalcTypeKm.
        					if (Acc.KmIncluded > 0)
        						Acc.GPXStartTaximeter(7);
        					else
        						Acc.GPXStartTaximeter(Acc.GetGPXCalcTypeKm().GPXCalcType);
            				if (Acc.isLocal) Acc.ZakazState = 8;
            				// Only the first start sets TimerStartTaxiGo, so after a stop and
            				// restart the TIME_FROM_TAXI_GO row still counts from the first start.
            				if (Acc.TimerStartTaxiGo == 0) Acc.TimerStartTaxiGo = System.nanoTime();
        				}
        				UpdateFragmentInterface(Acc);
        				// The "TCPMsg" broadcast carries UpdateZakazState=true to the receivers
        				// registered for that action after each toggle.
        				Intent i = new Intent("TCPMsg").putExtra("UpdateZakazState", true);
        				EldeNoSettings.SendBroadCast(i);
            		}
            	}
            }
        });
		
		MainLayoutPrice = (LinearLayout)rootView.findViewById(R.id.MainLayoutPrice);
		// The fragment's own onTouch handles dragging of the price block.
		MainLayoutPrice.setOnTouchListener(this);

		current_order_price_str = (TextView)rootView.findViewById(R.id.current_order_price_str);
		
		current_order_full_trace_label = (TextView)rootView.findViewById(R.id.current_order_full_trace_label);
		
		current_order_bank_card_layout = (LinearLayout)rootView.findViewById(R.id.current_order_bank_card_layout);
		current_order_bank_card_info = (TextView)rootView.findViewById(R.id.current_order_bank_card_info);
		
		current_order_info_view = (RelativeLayout) rootView.findViewById(R.id.current_order_info_view);
		
		return rootView;
    }
	
	/**
	 * Drags the view and keeps it wholly inside current_order_info_view: a move that would put any
	 * edge outside is dropped and the view stays where it was. Example: with the view at x=50 and
	 * a down at raw x=300, dX is -250; a move to raw 420 puts the view at x=170, and a move to raw
	 * 200 would give -50 and is ignored.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean ret_flag = false;
		// Below API level 14 no gesture is handled and false is returned.
		if (Build.VERSION.SDK_INT >= 14) {
			switch (event.getAction()) {
				// Returning true on ACTION_DOWN claims the gesture, so the view receives the move
				// and up events that follow; the block gets one background while pressed and
				// another on release.
				case MotionEvent.ACTION_DOWN: {
					dX = view.getX() - event.getRawX();
					dY = view.getY() - event.getRawY();
					view.setBackgroundColor(Color.parseColor("#70A00000"));
					ret_flag = true;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					ret_flag = true;
					if ((event.getRawX() + dX < 0) || (event.getRawY() + dY < 0)) break;// ушли за левую или верхнюю границу
					
					int h = current_order_info_view.getHeight();
					int w = current_order_info_view.getWidth();
					
					// The right and bottom edges are checked against the container size, so the
					// block cannot be pushed past the far sides either.
					if ((event.getRawX() + dX + view.getWidth() > w) || (event.getRawY() + dY + view.getHeight() > h)) break;
					
					// The position is kept in EldeNoSettings so onResume can put the block back.
					EldeNoSettings.current_order_price_layout_x = event.getRawX() + dX;
					EldeNoSettings.current_order_price_layout_y = event.getRawY() + dY;
					// A zero-length animation moves the view at once.
					view.animate().x(EldeNoSettings.current_order_price_layout_x).y(EldeNoSettings.current_order_price_layout_y).setDuration(0).start();
					break;
				}
				case MotionEvent.ACTION_UP: {
					view.setBackgroundColor(Color.parseColor("#70000000"));
					ret_flag = true;
					break;
				}
				default:
					break;
			}
		}
		return ret_flag;
	}
	
	/**
	 * Sets thisFragment before ReloadData, because ReloadData returns early while it is null, then
	 * applies the price font size in millimetres from EldeNoSettings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentCurrentOrder");
		thisFragment = this;
		ReloadData();
		current_order_price_str.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontPrice);
		
		// A saved position of (0,0) counts as none, and the layout position is kept.
		if ((EldeNoSettings.current_order_price_layout_x != 0) || (EldeNoSettings.current_order_price_layout_y != 0)) {
			if (Build.VERSION.SDK_INT > 11)
			MainLayoutPrice.post(new Runnable() {
		    @Override
		    	public void run() {
		    		int h = current_order_info_view.getHeight();
		    		int w = current_order_info_view.getWidth();
		    		if ((EldeNoSettings.current_order_price_layout_y + MainLayoutPrice.getHeight() <= h) && 
		    				(EldeNoSettings.current_order_price_layout_x + MainLayoutPrice.getWidth() <= w))
		    		MainLayoutPrice.animate().x(EldeNoSettings.current_order_price_layout_x).y(EldeNoSettings.current_order_price_layout_y).setDuration(0).start();
		    	}
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentCurrentOrder");
		// Clearing thisFragment makes ReloadData, RefreshAdapters, RefreshElementData and list
		// clicks do nothing until the next onResume.
		thisFragment = null;
	}
	
	/**
	 * Rebuilds both lists from the current account's screen patterns; it needs onResume to have
	 * set thisFragment and onCreateView to have created the adapters.
	 */
	public void ReloadData() {
		if (thisFragment == null) return;
		if (adapter1 == null) return;
		adapter1.ELEMENTS.clear();
		if (adapter2 == null) return;
		adapter2.ELEMENTS.clear();
		DriverAccount Acc;
		try {
			// A lookup that throws IndexOutOfBoundsException ends the reload at once.
			Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		// With no account, the emptied lists are redrawn and UpdateFragmentInterface shows the
		// no-order state.
		if (Acc == null) {
			RefreshAdapters();
			UpdateFragmentInterface(Acc);
			return;
		}
		int orientation = getResources().getConfiguration().orientation;
		String orientationStr = "land";
		if (orientation == Configuration.ORIENTATION_PORTRAIT) orientationStr = "port";
		
		// Maps screen density to the bucket name that DENSITIES is matched against: 2.625 gives
		// xhdpi, 3.0 gives xxhdpi, 1.33 gives mdpi, and anything below 1.0 keeps ldpi.
		String DensityStr = "ldpi";
		double density = getResources().getDisplayMetrics().density;
		if (density >= 4.0) DensityStr = "xxxhdpi";
		else if (density >= 3.0 && density < 4.0) DensityStr = "xxhdpi";
		else if (density >= 2.0) DensityStr = "xhdpi";
		else if (density >= 1.5 && density < 2.0) DensityStr = "hdpi";
		else if (density >= 1.0 && density < 1.5) DensityStr = "mdpi";
		
		boolean isDensityExists = false;
		boolean isDensityAllExists = false;
		boolean isOrientationExists = false;
		boolean isOrientationAllExists = false;
		// An account without patterns gets the built-in defaults, one set for local orders and
		// another for all other orders.
		if (Acc.MobileScreenPatternsObject.PATTERNS.size() == 0) {
			if (Acc.isLocal)
				Acc.MobileScreenPatternsObject.ParceJSON(EldeNoSettings.DefaultOrderScreenOrderPatternsLocal);
			else
				Acc.MobileScreenPatternsObject.ParceJSON(EldeNoSettings.DefaultOrderScreenOrderPatterns);
		}
		// First pass: across all type-1 patterns together, notes whether any element names this
		// exact orientation or density, and whether any leaves one blank to mean every value.
		for (int i = 0; i < Acc.MobileScreenPatternsObject.PATTERNS.size(); i++) {
			TMobileScreenPattern pMobileScreenPattern = Acc.MobileScreenPatternsObject.PATTERNS.get(i);
			if (pMobileScreenPattern.MobileScreenPatternType != 1) continue;
			for (int j = 0; j < pMobileScreenPattern.ELEMENTS.size(); j++) {
				TMobileScreenPatternElement pMobileScreenPatternElement = pMobileScreenPattern.ELEMENTS.get(j);
				if (pMobileScreenPatternElement.ORIENTATION.equalsIgnoreCase(orientationStr)) isOrientationExists = true;
				if (pMobileScreenPatternElement.ORIENTATION.length() == 0) isOrientationAllExists = true;
				if (pMobileScreenPatternElement.DENSITIES.equalsIgnoreCase(DensityStr)) isDensityExists = true;
				if (pMobileScreenPatternElement.DENSITIES.equals("")) isDensityAllExists = true;
			}
		}
		
		if (!isDensityExists && !isDensityAllExists && !isOrientationExists && !isOrientationAllExists) {
			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentCurrentOrder NO patterns Density=" + DensityStr + " orientation=" + orientationStr);
			return;
		}
		
		// An exact match beats a blank entry: once a specific density or orientation exists,
		// elements that leave that axis blank are no longer taken.
		if (isDensityExists) {
			isDensityAllExists = false; //Если есть для данного типа, то другие брать не будем
		}
		if (isOrientationExists) {
			isOrientationAllExists = false; //Если есть для данного типа, то другие брать не будем
		}
		
		// Second pass keeps the elements that match on both axes. Example for an xhdpi portrait
		// device with elements A(xhdpi, port), B(blank, port) and C(xhdpi, blank): exact matches
		// exist on both axes, both blank flags are cleared, and only A is added.
		for (int i = 0; i < Acc.MobileScreenPatternsObject.PATTERNS.size(); i++) {
			TMobileScreenPattern pMobileScreenPattern = Acc.MobileScreenPatternsObject.PATTERNS.get(i);
			if (pMobileScreenPattern.MobileScreenPatternType != 1) continue;
			for (int j = 0; j < pMobileScreenPattern.ELEMENTS.size(); j++) {
				TMobileScreenPatternElement pMobileScreenPatternElement = pMobileScreenPattern.ELEMENTS.get(j);
				boolean isSuccess = false;
				if (isDensityExists && pMobileScreenPatternElement.DENSITIES.equalsIgnoreCase(DensityStr)) {
					if (isOrientationExists && pMobileScreenPatternElement.ORIENTATION.equalsIgnoreCase(orientationStr)) 
						isSuccess = true;
					else if (isOrientationAllExists && pMobileScreenPatternElement.ORIENTATION.length() == 0) 
						isSuccess = true;
				} else if (isDensityAllExists && pMobileScreenPatternElement.DENSITIES.equals("")){
					if (isOrientationExists && pMobileScreenPatternElement.ORIENTATION.equalsIgnoreCase(orientationStr)) 
						isSuccess = true;
					else if (isOrientationAllExists && pMobileScreenPatternElement.ORIENTATION.length() == 0) 
						isSuccess = true;
				}
				// AddDataElement can still drop the element for an empty value or a failed
				// condition.
				if (isSuccess) {
					AddDataElement(Acc, pMobileScreenPatternElement);
				}
			}
		}
		
		RefreshAdapters();
		UpdateFragmentInterface(Acc);
	}
	
	
	/**
	 * Copies the pattern fields, renders the value, then adds the element to the list for its
	 * column. An element whose raw value equals FIELD_EMPTY_VALUE, ignoring case, is dropped
	 * unless FIELD_EMPTY_VISIBLE is set, and in that case FIELD_EMPTY_TEXT is shown in its place.
	 */
	private void AddDataElement(DriverAccount Acc, TMobileScreenPatternElement pMobileScreenPatternElement) {
		TMSPElement pMSPElement = new TMSPElement();
		pMSPElement.FIELD_EMPTY_TEXT = pMobileScreenPatternElement.FIELD_EMPTY_TEXT;
		pMSPElement.FIELD_EMPTY_VALUE = pMobileScreenPatternElement.FIELD_EMPTY_VALUE;
		pMSPElement.FIELD_INNER_NAME = pMobileScreenPatternElement.FIELD_INNER_NAME;
		pMSPElement.FIELD_NAME = pMobileScreenPatternElement.FIELD_NAME;
		pMSPElement.FIELD_NAME_FONT_COLOR = pMobileScreenPatternElement.FIELD_NAME_FONT_COLOR;
		pMSPElement.FIELD_NAME_FONT_SIZE = pMobileScreenPatternElement.FIELD_NAME_FONT_SIZE;
		pMSPElement.FIELD_VALUE = pMobileScreenPatternElement.FIELD_VALUE;
		pMSPElement.FIELD_VALUE_FONT_COLOR = pMobileScreenPatternElement.FIELD_VALUE_FONT_COLOR;
		pMSPElement.FIELD_VALUE_FONT_SIZE = pMobileScreenPatternElement.FIELD_VALUE_FONT_SIZE;
		pMSPElement.POS = pMobileScreenPatternElement.POS;
		
		// Пoлучить данные Value или ordervalue для элемента с FIELD_INNER_NAME
		String RealValue = SetDataElement(Acc, pMSPElement);
		if (pMSPElement.FIELD_EMPTY_VALUE.equalsIgnoreCase(RealValue)) {
			if (!pMobileScreenPatternElement.FIELD_EMPTY_VISIBLE) return; 
			// Элемент с пустым значением показывается, если FIELD_EMPTY_VISIBLE
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_EMPTY_TEXT;
		}
		
		// An element is placed only when every condition holds; POS_COLUMN 1 goes to the first
		// list and any other value to the second, in pattern order.
		if (CheckVisibleElement(Acc, pMobileScreenPatternElement)) {
			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentCurrentOrder patterns POS_COLUMN=" + Integer.toString(pMobileScreenPatternElement.POS_COLUMN) + " NAME=" + pMSPElement.FIELD_NAME);
			
			if (pMobileScreenPatternElement.POS_COLUMN == 1)
				adapter1.ELEMENTS.add(pMSPElement);
			else
				adapter2.ELEMENTS.add(pMSPElement);
		}
		
	}
	
	/**
	 * Renders FIELD_VALUE_FINAL for the element's FIELD_INNER_NAME and returns the raw value that
	 * callers compare with FIELD_EMPTY_VALUE. The two can differ: for counters the return is the
	 * bare number, for most others the whole rendered line. An unmatched name returns an empty
	 * string and shows nothing.
	 */
	private String SetDataElement(DriverAccount Acc, TMSPElement pMSPElement) {
		// Пoлучить данные в объект Value или ordervalue для элемента с FIELD_INNER_NAME
		String Value = "";
		int GPXCalcType = 0;
		pMSPElement.FIELD_VALUE_FINAL = Value;
		// The calculation type is read only for taximeter accounts and stays 0 otherwise, so no
		// counter row is highlighted.
		if (Acc.isTaximeter) GPXCalcType = Acc.GPXGetCalcType();
		
		
		// This name shows no text; each time it is rendered, from ReloadData or
		// RefreshElementData, the buttons and labels are refreshed.
		if (pMSPElement.FIELD_INNER_NAME.equals("UPDATE_INTERFACE")) {
			UpdateFragmentInterface(Acc);
			Value = "";
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TIME_FROM_TAXI_GO")) {
			// Elapsed time since the taximeter first started: the nanoTime difference divided by
			// 1,000,000 gives milliseconds, formatted in GMT so no zone offset is added. Example:
			// 3,725,000 ms shows as 1:02:05; before any start the text is ---.
			String ZFullTimeStr = "---";
			if (Acc.TimerStartTaxiGo != 0) {
				SimpleDateFormat formatterTime = new SimpleDateFormat("H:mm:ss");
				formatterTime.setTimeZone(TimeZone.getTimeZone("GMT"));
				ZFullTimeStr = formatterTime.format((long)((System.nanoTime() - Acc.TimerStartTaxiGo) / 1000000));
			}
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", ZFullTimeStr);
			Value = pMSPElement.FIELD_VALUE_FINAL;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("ACCOUNT_NAME")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Acc.AccountName);
			Value = pMSPElement.FIELD_VALUE_FINAL;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("RATE_NAME")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Acc.ZakazRate);
			Value = pMSPElement.FIELD_VALUE_FINAL;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("WAIT_TIME")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Acc.DateTaxiWait);
			Value = pMSPElement.FIELD_VALUE_FINAL;
	
		} else if (pMSPElement.FIELD_INNER_NAME.equals("OTHER_SERVICES")) {//Платные доп услуги
			Value = Acc.OtherServicesObject.GetAsString();
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", Acc.OtherServicesObject.vSumFixedStr);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			
			if (Acc.OtherServicesObject.Value.size() == 0)
				pMSPElement.BackGroundColor = 0;
			else
				pMSPElement.BackGroundColor = 0xff0000ff;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_STOP_TIME")) {//счетчик Стоим мин
			// Splits the fractional count into whole units and seconds: 2.5 gives 2 and |2-2.5|*60
			// = 30, shown as 2 with the min string, a space, then 30 with the sec string. A count
			// of 0 leaves the text empty and returns "0", the count formatted with one decimal.
			double StopTime = Acc.GPXGetCountElement(6);
			int StopTimeInt = (int)StopTime;
			Value = new DecimalFormat("#.#").format(StopTime);
			if (StopTime > 0) {
				float StopTimeSum = (float) Acc.GPXGetCountElementSum(6);
				String StopTimeStr = Integer.toString(StopTimeInt) + getText(R.string.min).toString();
				
				int StopTimeSec = (int) Math.abs((StopTimeInt - StopTime) * 60.0);
				if (StopTimeSec > 0)
					StopTimeStr += " " + Integer.toString(StopTimeSec) + getText(R.string.sec).toString();
				
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", StopTimeStr);
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#.##").format(StopTimeSum));
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			}
			
			// Highlighted while the current calculation type is 6, the counter this row reads.
			if (GPXCalcType == 6)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			// Each render of a taximeter row also refreshes the big price text from Acc.Price.
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_KM_ALL")) {
			// The distance sums counters 3, 7 and 9, but the price adds only the sums of 3 and 9;
			// the price is formatted without decimals, so 12.6 shows as 13.
			float Km = 
					(float) Acc.GPXGetCountElement(3) + 
					(float) Acc.GPXGetCountElement(7) + 
					(float) Acc.GPXGetCountElement(9);
			Value = new DecimalFormat("#.##").format(Km);
			float KmPrice = 0;
			if (Km > 0) KmPrice = (float) Acc.GPXGetCountElementSum(3) + (float) Acc.GPXGetCountElementSum(9);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#").format(KmPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			
			// Highlighted while the current calculation type is any of the three counters summed
			// here.
			if (GPXCalcType == 3 || GPXCalcType == 7 || GPXCalcType == 9)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_KM_CITY")) {//счетчик Км в городе
			// The city and intercity rows follow the same pattern with the single counters 3 and
			// 9.
			float Km = (float) Acc.GPXGetCountElement(3);
			Value = new DecimalFormat("#.##").format(Km);
			float KmPrice = 0;
			if (Km > 0) KmPrice = (float) Acc.GPXGetCountElementSum(3);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#").format(KmPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			
			if (GPXCalcType == 3)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_KM_INTERCITY")) {//счетчик Км за городом
			float Km = (float) Acc.GPXGetCountElement(9);
			Value = new DecimalFormat("#.##").format(Km);
			float KmPrice = 0;
			if (Km > 0) KmPrice = (float) Acc.GPXGetCountElementSum(9);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#").format(KmPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			
			if (GPXCalcType == 9)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_WAIT_TIME")) {	//счетчик Ожидание
			// Formats the count as its whole part and the two-digit seconds of its fraction: 3.25
			// gives 3:15. The returned value is the whole part, except below 1, where it becomes
			// the padded seconds, so 0.05 returns "03" rather than "0".
			double WaitTime = (double) Acc.GPXGetCountElement(8);
			Value = Integer.toString((int) WaitTime);
			int sec = (int)(WaitTime % 1 * 60);
			String SecStr = Integer.toString(sec);
			if (SecStr.length() == 1) SecStr = "0" + SecStr;
			if (WaitTime > 0) {
				// The wait price goes through GetRoundPrice before it is shown without decimals.
				float WaitTimeSum = (float) Acc.GetRoundPrice(Acc.GPXGetCountElementSum(8));
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value + ":" + SecStr);
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#").format(WaitTimeSum));
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			}
			if (GPXCalcType == 8)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
			if (WaitTime < 1) Value = SecStr;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_HOUR")) {//	почасовой счетчик
			// Shown only when the hourly sum is non-zero. The count is split into hours, minutes
			// and seconds, with minutes and seconds padded to two digits: 1.5 gives floor 1,
			// 0.5*60 = 30 minutes and (90 % 1)*60 = 0 seconds, so %VALUE becomes 1:30:00.
			float HourPrice = (float) Acc.GPXGetCountElementSum(2);
			Value = "";
			if (HourPrice != 0) {
				float Hour = (float) Acc.GPXGetCountElement(2);
				String Value1 = new DecimalFormat("#").format(Math.floor(Hour));
				float zzz;
				zzz = Hour % 1 * 60;
				int sec = (int)(Hour * 60 % 1 * 60);
				String SecStr = Integer.toString(sec);
				if (SecStr.length() == 1) SecStr = "0" + SecStr;
				Value = new DecimalFormat("#").format(Math.floor(zzz));
				if (Value.length() == 1) Value = "0" + Value;
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value1 + ":" + Value + ":" + SecStr);
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%PRICE", new DecimalFormat("#").format(HourPrice));
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
				// When both the hours and the minutes are below 1, the returned value is the
				// unpadded seconds count.
				if (Hour < 1 && zzz < 1) Value = Integer.toString(sec);
			}
			if (GPXCalcType == 2)
				pMSPElement.BackGroundColor = pMSPElement.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
			else
				pMSPElement.BackGroundColor = 0;
			
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("MIN_PRICE")) {
			float MinPrice = Acc.MinHourPrice;
			if (Acc.isTaximeter)
				MinPrice = Acc.TaximeterMinPrice;
			else
				if ((MinPrice == 0) && (Acc.JEnterPrice || Acc.isManualEnterPriceDriver))
					MinPrice = Acc.JMinPrice;
			
			Value = new DecimalFormat("#.##").format(MinPrice);
			if (MinPrice != 0) {
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			}
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("FULL_TRACE")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Acc.FullTrace);
			Value = Acc.FullTrace;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("DISCOUNT_DESC")) {//номер и % скидки
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Acc.DiscountString);
			Value = Acc.DiscountString;
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PREDV_TIME")) {
			Value = Acc.PREDV;
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("VIP")) {
			Value = Acc.VIPFIO;
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("ORG_NAME")) {
			Value = Acc.OrgName;
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("ADDRESS_FROM")) {
			// Appends the house after a comma only when there is one: street "Main" and house "5"
			// give "Main, 5".
			Value = Acc.StreetFrom;
			if (Acc.HouseFrom.length() > 0)
				Value += ", " + Acc.HouseFrom;
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Value);
			
			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PRICE_ONE_KM")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", new DecimalFormat("#.##").format(Acc.OneKmHourPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			Value = pMSPElement.FIELD_VALUE_FINAL;
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PRICE_ONE_HOUR")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", new DecimalFormat("#.##").format(Acc.HourPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			Value = pMSPElement.FIELD_VALUE_FINAL;
		} else if (pMSPElement.FIELD_INNER_NAME.equals("TAXIMETER_PRICE_PER_UNIT")) {
			// The current rate is shown only while a taximeter account is counting; otherwise both
			// the text and the value are the literal 0.
			if (Acc.isTaximeter && Acc.isTaximeterProcess) {
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", new DecimalFormat("#.##").format(Acc.GPXGetCurrentPrice()));
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
				Value = pMSPElement.FIELD_VALUE_FINAL;
			} else {
				pMSPElement.FIELD_VALUE_FINAL = "0";
				Value = "0";
			}
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PRE_CALC_PRICE")) {
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", new DecimalFormat("#.##").format(Acc.PreCalculatedPrice));
			pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE_FINAL.replace("%CURR", Acc.NationalCurrency);
			Value = pMSPElement.FIELD_VALUE_FINAL;
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PIRAMIDE_POINTS")) {// Пирамида бонусные баллы
			// Without points the text is the literal 0 and the template is not used.
			if (Acc.DiscountsObject.vPointsExists)
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", Integer.toString(Acc.DiscountsObject.GetDiscountValuePoints()));
			else
				pMSPElement.FIELD_VALUE_FINAL = "0";
			Value = pMSPElement.FIELD_VALUE_FINAL;			
		} else if (pMSPElement.FIELD_INNER_NAME.equals("PREDV_TIME_COUNTER")) {
			// Counts down to PredvBeginTime in milliseconds. A time already past is formatted as
			// its absolute value with a leading minus, so 90 seconds late shows -0:01:30; with no
			// begin time the text is empty.
			if (Acc.PredvBeginTime != 0) {
				long TimerDelta = Acc.PredvBeginTime - System.currentTimeMillis();
				SimpleDateFormat formatterTime = new SimpleDateFormat("H:mm:ss");
				formatterTime.setTimeZone(TimeZone.getTimeZone("GMT"));
				String TimerValue = formatterTime.format((long)(TimerDelta));
				if (TimerDelta < 0) {
					TimerValue = "-" + formatterTime.format((long)(-TimerDelta));
				}
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_VALUE.replace("%VALUE", TimerValue);
			} else {
				pMSPElement.FIELD_VALUE_FINAL = "";
			}
			Value = pMSPElement.FIELD_VALUE_FINAL;
		}
		
		return Value;
	}
	
	/**
	 * All conditions must pass; the first one that fails hides the element, and unknown condition
	 * types are skipped. ConditionValue 0 means the flag must be false and any other value means
	 * true, except type 4, which compares the order's car type with ConditionValue itself.
	 * Example: conditions {type 1, value 1} and {type 4, value 2} show the element only for an
	 * intercity order with car type 2.
	 */
	private boolean CheckVisibleElement(DriverAccount Acc, TMobileScreenPatternElement pMobileScreenPatternElement) {
		if (pMobileScreenPatternElement.CONDITIONS.size() == 0) return true;
		for (int i = 0; i < pMobileScreenPatternElement.CONDITIONS.size(); i++) {
			TMobileScreenPatternsItemsCondition pMobileScreenPatternsItemsCondition = pMobileScreenPatternElement.CONDITIONS.get(i);
			boolean bvalue = true;
			if (pMobileScreenPatternsItemsCondition.ConditionValue == 0) bvalue = false;
			switch (pMobileScreenPatternsItemsCondition.MobileScreenPatternsItemsConditionTypeKey) {
				case 1: {//МеждуГород
					//ConditionValue 0-ложь, иначе истина
					if (Acc.isInterCity != bvalue) return false;
					break;
				}
				case 2: {//ПредВремя
					// Type 2 counts a non-empty PREDV as true.
					if ((Acc.PREDV.length() > 0) != bvalue) return false;
					break;
				}
				case 3: {//ТаксометерРаботаетЗаказ
					if (Acc.isTaximeter != bvalue) return false;
					break;
				}
				case 4: {//ТипТСЗаказа
					if (Acc.OrderCarType != pMobileScreenPatternsItemsCondition.ConditionValue) return false;
					break;
				}
				case 5: {//ОсобыеУсловия
					if (Acc.isSpecial != bvalue) return false;
					break;
				}
				default:
					break;
			}
		}
		return true;
	}
	
	/**
	 * Re-renders every element already in both lists without rerunning pattern or condition
	 * selection, so an element left out at load time stays out. Here an empty raw value also
	 * counts as empty and shows FIELD_EMPTY_TEXT. Only the element objects change; the lists show
	 * the new text once their adapters are notified, as RefreshAdapters does.
	 */
	public void RefreshElementData(String ElementInnerName) {
		if (thisFragment == null) return;
		DriverAccount Acc;
		try {
			Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
			if (Acc == null) return;
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		// Пересчитать все значения
		for (int i = 0; i < adapter1.ELEMENTS.size(); i++) {
			TMSPElement pMSPElement = adapter1.ELEMENTS.get(i);
			String RealValue = SetDataElement(Acc, pMSPElement);
			if (pMSPElement.FIELD_EMPTY_VALUE.equalsIgnoreCase(RealValue) || RealValue.length() == 0)
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_EMPTY_TEXT;// Если пусто, выводим FIELD_EMPTY_TEXT
		}
		for (int i = 0; i < adapter2.ELEMENTS.size(); i++) {
			TMSPElement pMSPElement = adapter2.ELEMENTS.get(i);
			String RealValue = SetDataElement(Acc, pMSPElement);
			if (pMSPElement.FIELD_EMPTY_VALUE.equalsIgnoreCase(RealValue) || RealValue.length() == 0)
				pMSPElement.FIELD_VALUE_FINAL = pMSPElement.FIELD_EMPTY_TEXT;// Если пусто, выводим FIELD_EMPTY_TEXT
		}
	}
	
	/**
	 * Sets the buttons, price, route label and card info from the account; a null account gives
	 * the no-order state, with a disabled state button, a price of 0, and the taximeter, close and
	 * card views hidden.
	 */
	private void UpdateFragmentInterface(DriverAccount Acc) {
		if (Acc == null) {
			current_order_MainButtonZakazPlace.setText(getResources().getText(R.string.No_Order).toString());
			current_order_MainButtonZakazPlace.setEnabled(false);
			current_order_MainButtonLocalOrderClose.setVisibility(View.GONE);
			current_order_MainButtonTaximeter.setVisibility(View.GONE);
			current_order_price_str.setText("0");
			current_order_full_trace_label.setText("");
			current_order_bank_card_layout.setVisibility(View.GONE);
			
		} else {
			current_order_price_str.setText(new DecimalFormat("#.##").format(Acc.Price));
			// The price block's visibility follows the current order state's setting.
			if (Acc.ZakazPlaceObject.getZakazPlaceShowPrice(Acc.ZakazState))
				MainLayoutPrice.setVisibility(View.VISIBLE);
			else
				MainLayoutPrice.setVisibility(View.GONE);
			
			current_order_full_trace_label.setText(Acc.FullTrace);
			current_order_full_trace_label.setTextSize(TypedValue.COMPLEX_UNIT_MM, EldeNoSettings.PropFontAddress);
			if (Acc.isTaximeter) {
				// The taximeter button is hidden when neither start nor stop is allowed. Otherwise
				// it is shown and enabled only if the order state allows the taximeter and the
				// action it would take is allowed: JShowTaximeterStop while running,
				// JShowTaximeterStart while stopped. Example: a running taximeter with stop not
				// allowed gives a visible but disabled red stop button.
				if (!Acc.JShowTaximeterStart && !Acc.JShowTaximeterStop) {
					current_order_MainButtonTaximeter.setVisibility(View.GONE);
				} else {
					boolean isTaximeterEnabled = Acc.ZakazPlaceObject.getZakazPlaceisTaximeterEnabled(Acc.ZakazState);
					current_order_MainButtonTaximeter.setVisibility(View.VISIBLE);
					if (Acc.isTaximeterProcess) {// Taximeter TURN_ON
						isTaximeterEnabled &= Acc.JShowTaximeterStop;
						current_order_MainButtonTaximeter.setText(getResources().getText(R.string.StopTaximeter).toString());
						current_order_MainButtonTaximeter.setBackgroundResource(R.drawable.button_red);
					} else {
						isTaximeterEnabled &= Acc.JShowTaximeterStart;
						current_order_MainButtonTaximeter.setText(getResources().getText(R.string.StartTaximeter).toString());
						current_order_MainButtonTaximeter.setBackgroundResource(R.drawable.button_green);
					}
					current_order_MainButtonTaximeter.setEnabled(isTaximeterEnabled);
				}
			} else 
				current_order_MainButtonTaximeter.setVisibility(View.GONE);
			
			// Local orders show the close button in place of the order-state button and never show
			// card info.
			if (Acc.isLocal) {
				current_order_MainButtonZakazPlace.setText(getResources().getText(R.string.No_Order).toString());
				current_order_MainButtonZakazPlace.setVisibility(View.GONE);
				current_order_MainButtonLocalOrderClose.setVisibility(View.VISIBLE);
				current_order_MainButtonLocalOrderClose.setText(getResources().getText(R.string.FinishOrder).toString());
				current_order_bank_card_layout.setVisibility(View.GONE);
			} else {
				// Server orders show the current state's name on the state button; card info
				// appears only when a card RRN is present.
				String status = Acc.ZakazPlaceObject.getZakazPlaceName(Acc.ZakazState);
				current_order_MainButtonZakazPlace.setText(status);
				current_order_MainButtonZakazPlace.setVisibility(View.VISIBLE);
				current_order_MainButtonZakazPlace.setEnabled(true);
				current_order_MainButtonLocalOrderClose.setVisibility(View.GONE);
				current_order_bank_card_layout.setVisibility(View.VISIBLE);
				if (Acc.BankCardRRN.length() > 0) {
					current_order_bank_card_layout.setVisibility(View.VISIBLE);
					current_order_bank_card_info.setText(getResources().getText(R.string.PaidWithCreditCard).toString() + " " + Acc.BankCardAmount + " RRN=" + Acc.BankCardRRN);
					
				} else {
					current_order_bank_card_layout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Needs thisFragment to be set. The second list is hidden and left unnotified when it has no
	 * elements; the first list is always notified.
	 */
	public void RefreshAdapters() {
		if (thisFragment == null) return;
		adapter1.notifyDataSetChanged();
		if (adapter2.ELEMENTS.size() == 0) {
			current_order_list2.setVisibility(View.GONE);
		} else {
			current_order_list2.setVisibility(View.VISIBLE);
			adapter2.notifyDataSetChanged();
		}
	}
		
	/**
	 * Opens the other-services screen for OTHER_SERVICES, and the GPX screen for the wait, city-km
	 * and hourly counters when the account has GPX data; any other name does nothing.
	 */
	private void OnClickListView(String FIELD_INNER_NAME) {
		if (thisFragment == null) return;
		if (FIELD_INNER_NAME.equals("OTHER_SERVICES")) {
			
			if (EldeNoSettings.CurrentAccountZakaz == -1) return;
			Bundle mBundleId = new Bundle();
			// Both screens get the account key under "AccId"; here it is CurrentAccountZakaz, and
			// for the GPX screen it is AccountInnerKey.
			mBundleId.putInt("AccId", EldeNoSettings.CurrentAccountZakaz);
			Intent i = new Intent(getActivity(), AOTAXI_OtherServices_ActivityClass.class);
			i.putExtras(mBundleId);
	        startActivity(i);
		}
		if (FIELD_INNER_NAME.equals("TAXIMETER_WAIT_TIME") || FIELD_INNER_NAME.equals("TAXIMETER_KM_CITY") || FIELD_INNER_NAME.equals("TAXIMETER_HOUR")) {
			
			if (EldeNoSettings.CurrentAccountZakaz == -1) return;
			DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
			if (Acc == null) return;
			if (Acc.GPXValue.size() == 0) return;
			Bundle mBundleId = new Bundle();
			mBundleId.putInt("AccId", Acc.AccountInnerKey);
			Intent i = new Intent(getActivity(), AOTAXI_GPX_Activity.class);
			i.putExtras(mBundleId);
	        startActivity(i);
		}
	}
	
	/**
	 * Builds a popup listing the states allowed next from the current ZakazState and handles a
	 * pick. The click handler looks the account up again, so it acts on whatever order is current
	 * when the pick is made.
	 */
	private void SelectOrderState() {
		if (EldeNoSettings.CurrentAccountZakaz == -1) {
			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState no order");
			Toast.makeText(getActivity(), getResources().getText(R.string.No_Order).toString(), Toast.LENGTH_LONG).show();
			return;
		}
		final DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
		if (Acc == null) {
			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState no account");
			Toast.makeText(getActivity(), getResources().getText(R.string.AccountEnable).toString(), Toast.LENGTH_LONG).show();
			return;
		}
		
		// ZMap ties each list position to its target state, because the list shows only state
		// names.
		final Map<Integer, Integer> ZMap = new HashMap<Integer, Integer>();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.popup_window_select_order_state, (ViewGroup) getActivity().findViewById(R.id.POPUP_ELEMENT_NEW_ORDER));

		try {
			// Created focusable with a fixed size that is then replaced by wrap-content on both
			// axes.
			final PopupWindow PWSelectOrderState = new PopupWindow(layout, 300, 370, true);// Creation of popup
			PWSelectOrderState.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			PWSelectOrderState.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			
			ListView POPUP_SELECT_ORDER_STATE_VIEW = (ListView) layout.findViewById(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
			TAdapterSelectOrderState listAdapter = new TAdapterSelectOrderState(getActivity(), R.layout.simple_list_item_big);
			int Count = 0;
			// Keeps only transitions whose source is the current state, in list order. Example:
			// transitions 2→3, 3→4 and 3→100 with current state 3 list the names of 4 and 100 at
			// positions 0 and 1.
			for (int i = 0; i < Acc.ZakazPlaceObject.OrderStateNext.size(); i++) {
				TOrderStateNext TSN = Acc.ZakazPlaceObject.OrderStateNext.get(i);
				if (Acc.ZakazState == TSN.ZakazPlace) {
					listAdapter.ELEMENTS.add(Acc.ZakazPlaceObject.getZakazPlaceName(TSN.ZakazPlaceNext));
					ZMap.put(Count, TSN.ZakazPlaceNext);
					Count++;
				}
			}

			POPUP_SELECT_ORDER_STATE_VIEW.setAdapter(listAdapter);
			POPUP_SELECT_ORDER_STATE_VIEW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					if (EldeNoSettings.CurrentAccountZakaz == -1) {
						Toast.makeText(getActivity(), getResources().getText(R.string.No_Order).toString(), Toast.LENGTH_LONG).show();
						return;
					}
					DriverAccount Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
					if (Acc == null) {
						if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick no account");
						Toast.makeText(getActivity(), getResources().getText(R.string.AccountEnable).toString(), Toast.LENGTH_LONG).show();
						return;
					}
					
					boolean isFinish = false;
					boolean isInClientRadius = true;
					// Выбрать новый стaтyс заказа
					int res = ZMap.get(position);
					TOrderState pOrderState = Acc.ZakazPlaceObject.getByKey(res);
					if (pOrderState == null) {
						if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick order state not found");
						Toast.makeText(getActivity(), getResources().getText(R.string.MsgOrderStateChangingRestrict).toString(), Toast.LENGTH_LONG).show();
						return;
					}
					// Without authorization, only states marked isOfflineEnabled can be chosen.
					if (!Acc.isAuth && !pOrderState.isOfflineEnabled) {
						if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick NoServerConnection");
						Toast.makeText(getActivity(), getResources().getText(R.string.NoServerConnection).toString(), Toast.LENGTH_LONG).show();
						return;
					}
					// Manual entry applies when price or km entry is enabled, or hourly km pay
					// with hourpay, and the target is state 100 or the km-entry start state with
					// km enabled. The entry screen then gets the account and the target state, and
					// no state change is sent from here.
					if ((Acc.JEnterPrice || Acc.isManualEnterPriceDriver || Acc.isKmEnabled || (Acc.IsKmHourPay && Acc.hourpay)) && 
							((res == 100) || 
							(res == Acc.OrderPlaceEnterKmBegin && Acc.isKmEnabled))) {
						// ручной ввод цены или км водителем
						Bundle mBundleId = new Bundle();
						mBundleId.putInt("AccId", EldeNoSettings.CurrentAccountZakaz);
						mBundleId.putInt("ZakazPlace", res);
						Intent i = new Intent(getActivity(), AOTAXI_EnterPrice_ActivityClass.class);
						i.putExtras(mBundleId);
				        startActivity(i);
				        isFinish = true;
					} else {
						// Target state 4 with exit types defined sends the SOET command in place
						// of a direct state change.
						if (res == 4 && Acc.OrderExitTypeCount > 0) {
							Acc.SendTCPCommand("SOET");
							isFinish = true;
						} else {
							double KmToClient = 0;

							// Per-state radii for the departure point (0) and the destination (1);
							// zero means that check is off.
							int RadiusDepature = Acc.RateOrderStateObject.getRadiusByOrderState(pOrderState.ZPLACE, 0);
							int Radiusdestination = Acc.RateOrderStateObject.getRadiusByOrderState(pOrderState.ZPLACE, 1);
							int RadiusShowValue = 0;// для отображения в сообщении
							// With a radius set but no last known position, the change is refused.
							// If both radii apply, the destination check runs second and its
							// result replaces the departure result. Example: a gps2m distance of
							// 350 against a departure radius of 200 refuses the change, and the
							// message shows 350/200.
							if (RadiusDepature != 0 || Radiusdestination != 0) {
								if ((EldeNoSettings.LastLat != 0) && (EldeNoSettings.LastLon != 0)) {
									if ((Acc.LatFrom != 0) && (Acc.LonFrom != 0) && (RadiusDepature != 0)) {
										KmToClient = EldeNoSettings.gps2m(Acc.LatFrom, Acc.LonFrom, EldeNoSettings.LastLat, EldeNoSettings.LastLon);
										if (KmToClient > RadiusDepature) {
											isInClientRadius = false;
										} else {
											isInClientRadius = true;
										}
										RadiusShowValue = RadiusDepature;
									}
									if ((Acc.LatTo != 0) && (Acc.LonTo != 0) && (Radiusdestination != 0)) {
										KmToClient = EldeNoSettings.gps2m(Acc.LatTo, Acc.LonTo, EldeNoSettings.LastLat, EldeNoSettings.LastLon);
										if (KmToClient > Radiusdestination) {
											isInClientRadius = false;
										} else {
											isInClientRadius = true;
										}
										RadiusShowValue = Radiusdestination;
									}
								} else {
									isInClientRadius = false;
								}
							}            					
							// Проверка расстояния до клиента для статуса старта таксометра
							if ((RadiusDepature == 0) && (Radiusdestination == 0) && (Acc.ClientRadiusTaximeterStart > 0) && (res == Acc.TaximeterStartZakazPlaceBegin) && Acc.isAutoStartGPS && Acc.isTaximeter) {
								if ((EldeNoSettings.LastLat != 0) && (EldeNoSettings.LastLon != 0)) {
									if ((Acc.LatFrom != 0) && (Acc.LonFrom != 0)) {
										KmToClient = EldeNoSettings.gps2m(Acc.LatFrom, Acc.LonFrom, EldeNoSettings.LastLat, EldeNoSettings.LastLon);
										if (KmToClient > Acc.ClientRadiusTaximeterStart) isInClientRadius = false;
									}
								} else {
									isInClientRadius = false;
								}
								RadiusShowValue = Acc.ClientRadiusTaximeterStart;
							}
							// A refused change shows a modal dialog with the distance and the
							// limit, or a location-unknown text when there is no last position,
							// and leaves the popup open.
							if (!isInClientRadius) {//not в зоне поездки
								String msg = getResources().getText(R.string.MsgOrderStateChangingRestrict).toString()
										+ " - " + getResources().getText(R.string.MsgTooBigDistance).toString() + " " + 
										Integer.toString((int)KmToClient) + "/" + Integer.toString(RadiusShowValue) + getResources().getText(R.string.m).toString();
								if ((EldeNoSettings.LastLat == 0) || (EldeNoSettings.LastLon == 0)) {
									msg = getResources().getText(R.string.MsgOrderStateChangingRestrict).toString()
											+ " - " + getResources().getText(R.string.MsgErrorUnknownLocation).toString();
								}
								
								AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
								ad.setCancelable(false);// This blocks the 'BACK' button
								ad.setMessage(msg);
								ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								ad.show();
								if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick driver not in radius");
								return;//not в зоне поездки
							}
							String PriceStr = "";
							String PriceFullStr = "";
							String PricePointsStr = "";// Использовано баллов
							// For target state 100 a running taximeter is stopped first. For
							// taximeter accounts the final price is then sent, plus the full price
							// and the points used when a discount applies; the full price falls
							// back to Price when GetFullPrice gives 0 and stays empty unless
							// positive.
							if (res == 100) {
								if (Acc.isTaximeterProcess) Acc.GPXStopTaximeter();// Выкл счетчик
								if (Acc.isTaximeter) {
									if (Acc.isDiscount) {
										double sum = Acc.GetFullPrice(false);
										if (sum == 0.0) sum = Acc.Price;
										if (sum > 0.0) PriceFullStr += new DecimalFormat("#.##").format(sum);
										PricePointsStr = Integer.toString(Acc.DiscountsObject.vPointsDiscount);// Использовано баллов
									}
									PriceStr = new DecimalFormat("#.##").format(Acc.GetFinalPrice(false));// Заказ выполнен
								}
								// The audio pattern plays with the price cut to an int, and only
								// when JShowPrevZakaz is off.
								if (!Acc.JShowPrevZakaz) Acc.AudioFileListObject.PlayOrderPattern(Acc.ZakazUniKey, 100, (int)Acc.Price);
							}
							// Послать сообщение серверу
							Acc.ChangeOrderState("SETS", Acc.ZakazUniKey, res, PriceStr, PriceFullStr, "", "", "", PricePointsStr);
							
							// Distance between the pickup coordinates and the current location,
							// used by the validation checks below.
							double GPSValidateDiff = 0.0;
							if (EldeNoSettings.LocationCur != null)
								GPSValidateDiff = EldeNoSettings.gps2m(Acc.LatFrom, Acc.LonFrom, EldeNoSettings.LocationCur.getLatitude(), EldeNoSettings.LocationCur.getLongitude());
							// Offers to save the current position as the pickup when the order has
							// no coordinates but has a house and the state asks for it, or when
							// validation is needed and the driver is at least GPSValidateDiff
							// away; never for state 100. Example: with GPSValidateDiff 100, a
							// distance of 150 prompts, while 40 takes the next branch and sends a
							// checked position.
							if ((((Acc.LatFrom == 0 && Acc.LonFrom == 0) && pOrderState.isGetGPSAddressFrom && Acc.HouseFrom.length() > 0) || 
									(Acc.isNeedValidate && pOrderState.GPSValidateDiff > 0 && pOrderState.GPSValidateDiff <= GPSValidateDiff))
									&& EldeNoSettings.LocationCur != null && res != 100) {
								// предложить сохранить текущие координаты
								EldeNoSettings.SendBroadCast(new Intent("ServiceAction").putExtra("ShowOrderGetGPSAddressFrom", Acc.AccountInnerKey));
								// Captured now, so Yes sends the position seen at the time of the
								// pick even if the location updates before the answer.
								final double LatFinal = EldeNoSettings.LocationCur.getLatitude();
								final double LonFinal = EldeNoSettings.LocationCur.getLongitude();
								if (EldeNoSettings.currentOnTopActivity != null) {
									// The dialog is built on the current top activity and skipped
									// when there is none.
									new AlertDialog.Builder(EldeNoSettings.currentOnTopActivity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(getResources().getText(R.string.AlertShowOrderGetGPSAddressFrom1).toString())
											.setMessage(getResources().getText(R.string.AlertShowOrderGetGPSAddressFrom2).toString() + " " + Acc.StreetFrom + " " + Acc.HouseFrom + "?")
											.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Locale.US symbols keep a dot as the decimal
													// separator whatever the device locale, with up to
													// eight fractional digits.
													Acc.SendTCPCommand("GPSO OK=\"" + Integer.toString(Acc.ZakazUniKey) + 
															"\" lat=\"" + new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(LatFinal) +
															"\" lon=\"" + new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(LonFinal) +
															"\"");
													dialog.dismiss();
													if (PWSelectOrderState != null) PWSelectOrderState.dismiss();
												}
											})
											.setNegativeButton(getResources().getText(R.string.No).toString(), null)
											.create()
											.show();
								}
							} else if (Acc.isNeedValidate && EldeNoSettings.LocationCur != null && res != 100 && pOrderState.GPSValidateDiff > 0 && pOrderState.GPSValidateDiff >= GPSValidateDiff) {
								// если статус с проверкой не передвигаемся по адресу, посылаем ОК
								Acc.SendTCPCommand("GPSO CHECKED=\"1\" OK=\"" + Integer.toString(Acc.ZakazUniKey) + 
										"\" lat=\"" + new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(EldeNoSettings.LocationCur.getLatitude()) +
										"\" lon=\"" + new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(EldeNoSettings.LocationCur.getLongitude()) +
										"\"");
								if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPSO CHECKED=1");
							} else {
								if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPSO CHECKED=0");
							}

							// Reached once the state change has been sent, so the popup is closed
							// below and an update is broadcast.
							isFinish = true;
						}
					}
					// An IllegalArgumentException from dismiss is only logged, and the update
					// broadcast still goes out.
					if (isFinish) {
						if (PWSelectOrderState != null) {
							try {
								PWSelectOrderState.dismiss();
							} catch (IllegalArgumentException e) {
								if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick PWSelectOrderState IllegalArgumentException");
							}
						}

						// Обновить инфo по текущему заказу
						EldeNoSettings.SendBroadCast(new Intent("TCPMsg").putExtra("UpdateZakazState", true));

						if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onItemClick isFinish==true");
					}
				}//onItemClick
			});//setOnItemClickListener ListView

			final Button POPUP_BUTTON_SELECT_ORDER_STATE_REJECT = (Button) layout.findViewById(R.id.POPUP_BUTTON_SELECT_ORDER_STATE_REJECT);
			POPUP_BUTTON_SELECT_ORDER_STATE_REJECT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PWSelectOrderState != null) {
						PWSelectOrderState.dismiss();
					}
					if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SelectOrderState onClick REJECT");
				}
			});
			
			// Showing is posted to the first list's UI queue, and a BadTokenException, raised when
			// the window cannot take the popup, is logged instead of propagating.
			current_order_list1.post(new Runnable() { 
		        @Override
		        public void run() { 
		          if (PWSelectOrderState != null) {
		        	  if (layout != null) {
		        		  try {
		        			  PWSelectOrderState.showAtLocation(layout, Gravity.CENTER, 0, 0);
		        		  } catch (WindowManager.BadTokenException e) {
		        			  EldeNoSettings.PrintDebug("=====>PWSelectOrderState.showAtLocation BadTokenException");
		        		  }
		        	  }
		          }
		        }
		    });
		} catch (Exception e) {
			// A failure while building the popup is logged, and the popup is not shown.
			String str;
			e.printStackTrace();
			str = e.getLocalizedMessage();
			if (str == null) str = "";
			EldeNoSettings.PrintDebug("=====>SelectOrderState Exception " + str);
		}


		
	}
}
