/*
 * Shows the phone numbers held by one driver account and lets the driver mark one as the main
 * number or submit a new one. onCreate resolves the account from the "AccId" extra and copies its
 * phone list into the adapter through FillList. Each row's button and the popup's OK button turn
 * user choices into text commands sent through the account's SendTCPCommand. The popup lives in a
 * field that is non-null only while it is open, which keeps a second popup from stacking on the
 * first.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class AOTAXI_DriverPhones_ActivityClass extends Activity {

	private ListView ListViewDriverPhones = null;
	AdapterPhoneListClass adapter;
	private int Account = -1;
	private DriverAccount Acc = null;
	private PopupWindow PopupWindowPhone = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// A value of -1 closes the screen at once, because every later step reads fields of the
		// resolved account.
		Account =  getIntent().getExtras().getInt("AccId");
		if (Account == -1) {
			finish(); return;
		}
		
		if(!EldeNoSettings.isScreenRotate) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.simple_driver_phones_list);

		Acc = EldeNoSettings.GetAccountByKey(Account);	
		
		ListViewDriverPhones = (ListView) findViewById(R.id.ListViewDriverPhones);
		adapter = new AdapterPhoneListClass(getApplicationContext(), R.layout.simple_driver_phones_list_item);
		
		FillList();
		
		ListViewDriverPhones.setAdapter(adapter);
		
		Button ButtonDriverPhonesBack = (Button)findViewById(R.id.ButtonDriverPhonesBack);
		ButtonDriverPhonesBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Without this flag the New button gets no click listener, so the driver cannot add
		// numbers.
		if(Acc.isChangePhoneNumber) {
			Button ButtonDriverPhonesNew = (Button)findViewById(R.id.ButtonDriverPhonesNew);
			ButtonDriverPhonesNew.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowPopupWindowPhone(AOTAXI_DriverPhones_ActivityClass.this);
				}
			});	
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_DriverPhones_ActivityClass");
		// The shared field names the foreground screen, so it is cleared here and set again in
		// onResume.
		EldeNoSettings.currentOnTopActivity = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXI_DriverPhones_ActivityClass");
	}
	//--> SET_MAIN PHONE
	private void SendSetMainPhone(String Phone) {
		Acc.SendTCPCommand("MPHO PHONE=\""+Phone+"\"");
	}
	
	//--> NEW PHONE
	private void SendNewMainPhone(String Phone) {
		Acc.SendTCPCommand("NPHO PHONE=\""+Phone+"\"");
	}
	
	/**
	 * Rows come from PhoneList rather than the ArrayAdapter's own storage, so getCount and getItem
	 * are overridden to read that list.
	 */
	public class AdapterPhoneListClass extends ArrayAdapter<TPhoneList.TPhone>  {	
		
		public AdapterPhoneListClass(Context ctx, int textViewResourceId) {
			super(ctx, textViewResourceId);	
		}
		
		public TPhoneList PhoneList = new TPhoneList();
		
		@Override
		public int getCount() {
			return PhoneList.Value.size();
		} 

		@Override
		public TPhoneList.TPhone getItem(int index) {
			return PhoneList.Value.get(index);
		}
		
		private TextView DriverPhoneNumber;
		private Button   DriverPhoneButtonSetMain;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused, so every field below is set again for each position,
			// including visibility.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.simple_driver_phones_list_item, parent, false);
			}
			TPhoneList.TPhone pPhone = getItem(position);
			if (pPhone != null) {
				DriverPhoneNumber = (TextView) row.findViewById(R.id.DriverPhoneNumber);
				DriverPhoneNumber.setText(pPhone.NUMTEL);	
				
				DriverPhoneButtonSetMain = (Button) row.findViewById(R.id.DriverPhoneButtonSetMain);
				// The click handler reads the position back from the tag, because a recycled
				// button may now belong to a different row.
				DriverPhoneButtonSetMain.setTag(position);
				 
				ImageView DriverPhoneIsMain = (ImageView) row.findViewById(R.id.DriverPhoneIsMain);
				
				// The main number shows the marker image and hides its button, so only the other
				// rows can be made main.
				if(pPhone.isMain) {
					DriverPhoneIsMain.setVisibility(ImageView.VISIBLE);
					DriverPhoneButtonSetMain.setVisibility(Button.INVISIBLE);
				}
				else {
					DriverPhoneIsMain.setVisibility(ImageView.INVISIBLE);
					DriverPhoneButtonSetMain.setVisibility(Button.VISIBLE);
				
					DriverPhoneButtonSetMain.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						int myButtonID = (Integer) v.getTag();
						TPhoneList.TPhone pPhone = getItem(myButtonID);
						SendSetMainPhone(pPhone.NUMTEL);
						
						// All flags are cleared first so exactly one entry stays marked. The list
						// is refreshed locally right after the command is sent, without waiting
						// for any answer.
						for(int j=0;j<PhoneList.Value.size();j++) PhoneList.Value.get(j).isMain = false;
						pPhone.isMain = true;
						adapter.notifyDataSetChanged();
					}});
				}
			}
			return row;
		}
	}
	
	/**
	 * Copies entries while holding the account list's lock, so the copy is not taken in the middle
	 * of a change from another thread.
	 */
	private void FillList() {
		adapter.PhoneList.Value.clear();
		synchronized (Acc.PhoneListObject.Value) {	
			for(int j=0;j<Acc.PhoneListObject.Value.size();j++) 
				adapter.PhoneList.add(Acc.PhoneListObject.Value.get(j));						
		}
	}
	
	void ShowPopupWindowPhone(final Activity act) {
		
		// A new popup is built only when none is open; any dismissal of the popup resets the field
		// to null.
		if (PopupWindowPhone == null) {
			try {
				LayoutInflater inflater = (LayoutInflater) act.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.popup_window_phone_number, null);
				// The focusable flag lets the EditText take keyboard input. The fixed 300 by 370
				// size is replaced by WRAP_CONTENT just below.
				PopupWindowPhone = new PopupWindow(layout, 300, 370, true);				
				PopupWindowPhone.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						PopupWindowPhone = null;
					}
				});

				PopupWindowPhone.setWidth(LayoutParams.WRAP_CONTENT);
				PopupWindowPhone.setHeight(LayoutParams.WRAP_CONTENT);
				
				final EditText POPUP_PHONE_NUMBER_EDIT = (EditText) layout.findViewById(R.id.POPUP_PHONE_NUMBER_EDIT);	
				
				// The popup is shown before its buttons are wired. Any exception in this block
				// resets the field so a later tap can try again.
				PopupWindowPhone.showAtLocation(act.getWindow().getDecorView(),Gravity.CENTER, 0, 0);
				
				Button POPUP_PHONE_NUMBER_CANCEL = (Button) layout.findViewById(R.id.POPUP_PHONE_NUMBER_CANCEL);
				POPUP_PHONE_NUMBER_CANCEL.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PopupWindowPhone != null)
							PopupWindowPhone.dismiss();
						PopupWindowPhone = null;
					}
				});
				
				Button POPUP_PHONE_NUMBER_OK = (Button) layout.findViewById(R.id.POPUP_PHONE_NUMBER_OK);
				POPUP_PHONE_NUMBER_OK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						boolean isOk = false;
						
						String Phone = POPUP_PHONE_NUMBER_EDIT.getText().toString();
						// An empty entry gets its own message before the length rule is checked.
						if(Phone.length()==0) {
							EldeNoSettings.ShowMessage(getResources().getText(R.string.LabelNoPhone).toString(), AOTAXI_DriverPhones_ActivityClass.this);
						}
						else if( (Phone.length()!=Acc.PHONEID) && (Phone.length()!=Acc.PHONEFD)) {
							EldeNoSettings.ShowMessage(getResources().getText(R.string.LabelNoPhoneNumber).toString()+
									"("+Integer.toString(Acc.PHONEID)+" "+getResources().getText(R.string.or).toString()+
									" "+Integer.toString(Acc.PHONEFD)+")", AOTAXI_DriverPhones_ActivityClass.this);
						}
						else {
							String Prefix;
							
							if(Acc.PHONEIP.length()>0) {
								Prefix = Phone.substring(0, Acc.PHONEIP.length());
								if(Prefix.equals(Acc.PHONEIP)) isOk = true;
							}
							if(Acc.PHONEFP.length()>0) {
								Prefix = Phone.substring(0, Acc.PHONEFP.length());
								if(Prefix.equals(Acc.PHONEFP)) isOk = true;
							} else isOk = true;
							
							if(!isOk) {
								EldeNoSettings.ShowMessage(getResources().getText(R.string.LabelNoPhonePrefix).toString()+
										"("+Acc.PHONEIP+" "+getResources().getText(R.string.or).toString()+
										" "+Acc.PHONEFP+")", AOTAXI_DriverPhones_ActivityClass.this);
							}
							else {
								// The popup closes only after the command is sent. Every error
								// path above leaves it open so the driver can correct the number.
								SendNewMainPhone(Phone);
								if (PopupWindowPhone != null)
									PopupWindowPhone.dismiss();
								PopupWindowPhone = null;
							}
						}
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				PopupWindowPhone = null;
			}
		}
	}
}
