/*
 * Shows the phone numbers of one driver account in a list and lets the user choose the main number
 * or submit a new one. onCreate reads the account key from the "AccId" extra, looks the account up
 * through AccountsManager, copies its phone list into the adapter while holding a lock on that
 * list, and binds the adapter. Choosing a phone sends an MPHO command over the account's TCP link
 * and moves the isMain flag locally at once. The popup checks a typed number and sends NPHO.
 * onResume and onPause keep LocalSettings.currentOnTopActivity set to this activity only while it
 * is in front.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.PhoneList;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class DriverPhonesActivity extends Activity {
    private ListView listViewDriverPhones = null;


    private int accountId = -1;

    private DriverAccount acc = null;

    /**
     * getCount and getItem are overridden to read PhoneList.Value, so the rows come from this
     * adapter's own PhoneList and not from ArrayAdapter's internal storage; the list changes only
     * when FillList runs or a set-main button flips the flags.
     */
    public class AdapterPhoneListClass extends ArrayAdapter<PhoneList.Phone>{

        public PhoneList PhoneList = new PhoneList();

        /**
         * These two fields are reassigned on every getView call, so they only ever hold the views
         * of the row bound last.
         */
        private TextView DriverPhoneNumber;
        private Button DriverPhoneButtonSetMain;


        public AdapterPhoneListClass(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public int getCount() {
            return PhoneList.Value.size();
        }

        public PhoneList.Phone getItem(int index) {
            return PhoneList.Value.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused when the ListView offers one; otherwise one is inflated
            // with attachToRoot false, because the ListView attaches the returned row itself.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_driver_phones_list_item, parent, false);
            }
            PhoneList.Phone phone = getItem(position);
            if (phone == null) {
                return row;
            }

            DriverPhoneNumber = (TextView) row.findViewById(R.id.DriverPhoneNumber);
            DriverPhoneNumber.setText(phone.NUMTEL);
            DriverPhoneButtonSetMain = (Button) row.findViewById(R.id.DriverPhoneButtonSetMain);
            // The position is stored on the button because the listener reads it back from the
            // tag; rebinding a recycled row sets the tag again, so a tap always resolves to the
            // item now shown in that row.
            DriverPhoneButtonSetMain.setTag(position);
            ImageView DriverPhoneIsMain = (ImageView) row.findViewById(R.id.DriverPhoneIsMain);
            // Exactly one of the main marker and the set-main button is visible, so the current
            // main phone offers no button.
            if(phone.isMain) {
                DriverPhoneIsMain.setVisibility(View.VISIBLE);
                DriverPhoneButtonSetMain.setVisibility(View.INVISIBLE);
            } else {
                DriverPhoneIsMain.setVisibility(View.INVISIBLE);
                DriverPhoneButtonSetMain.setVisibility(View.VISIBLE);
                DriverPhoneButtonSetMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (Integer) v.getTag();
                        PhoneList.Phone phone = getItem(tag);

                        SendSetMainPhone(phone.NUMTEL);
                        // Every flag is cleared before the tapped phone is marked, so at most one
                        // phone is main locally, without waiting for a server reply. Example:
                        // three phones with the second as main; tapping the third row's button
                        // sends MPHO for the third, clears all three flags, sets the third, and
                        // the redraw moves the marker.
                        for (int i = 0; i < PhoneList.Value.size(); i++) {
                            PhoneList.Value.get(i).isMain = false;
                        }
                        phone.isMain = true;
                        // notifyDataSetChanged makes the ListView call getView again for the
                        // visible rows, which swaps marker and button visibility.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            return row;
        }
    }

    private AdapterPhoneListClass adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when the key is absent, so the finish below runs only when the
        // caller put -1 into the extra.
        accountId = getIntent().getExtras().getInt("AccId");
        if(accountId == -1) {
            finish();
            return;
        }

        // Locks the screen to landscape unless LocalSettings.isScreenRotate is set.
        if(LocalSettings.isScreenRotate == false)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.simple_driver_phones_list);

        acc =  AccountsManager.getAccountByKey(accountId);

        listViewDriverPhones = (ListView) findViewById(R.id.ListViewDriverPhones);
        adapter = new AdapterPhoneListClass(getApplicationContext(), R.layout.simple_driver_phones_list_item);

        // The list is filled before setAdapter, so the first layout already has rows.
        FillList();

        listViewDriverPhones.setAdapter(adapter);

        Button ButtonDriverPhonesBack = (Button) findViewById(R.id.ButtonDriverPhonesBack);
        ButtonDriverPhonesBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The New button gets a listener only when the account allows changing numbers; otherwise
        // tapping it does nothing.
        if(acc.isChangePhoneNumber) {
            Button ButtonDriverPhonesNew = (Button) findViewById(R.id.ButtonDriverPhonesNew);
            ButtonDriverPhonesNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPopupWindowPhone(DriverPhonesActivity.this);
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
        LogUtils.log("onPause DriverPhonesActivity");
        LocalSettings.currentOnTopActivity = null;


    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalSettings.currentOnTopActivity = DriverPhonesActivity.this;
        LogUtils.log("onResume DriverPhonesActivity");

    }

    private void SendSetMainPhone(String phone) {
        // The number goes between double quotes in the command string exactly as given.
        acc.sendTCPCommand("MPHO PHONE=\"" + phone + "\"");
    }

    private void SendNewMainPhone(String phone) {
        acc.sendTCPCommand("NPHO PHONE=\"" + phone + "\"");
    }



    private void FillList() {
        adapter.PhoneList.Value.clear();

        // The account's list is read while holding its own lock, so other code that locks the same
        // list cannot change it during the copy.
        synchronized (acc.PhoneListObject.Value) {
            for(int i = 0;i < acc.PhoneListObject.Value.size(); i++) {
                adapter.PhoneList.add(acc.PhoneListObject.Value.get(i));
            }
        }
    }

    /**
     * Non-null while a popup is showing; ShowPopupWindowPhone returns early in that state.
     */
    private PopupWindow popupWindowPhone = null;

    void ShowPopupWindowPhone(final Activity context) {
        // Only one popup at a time. The field goes back to null whenever the popup is dismissed.
        if(popupWindowPhone != null) {
            return;
        }

        try {
            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_window_phone_number, null);
            // create the popup window
            popupWindowPhone = new PopupWindow(popupView, 300, 370, true);

            popupWindowPhone.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowPhone.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Runs on every dismissal, including back and touches outside, which frees the field
            // for the next popup.
            popupWindowPhone.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindowPhone = null;
                }
            });

            final EditText POPUP_PHONE_NUMBER_EDIT = (EditText)popupView.findViewById(R.id.POPUP_PHONE_NUMBER_EDIT);

            // show the popup window
            popupWindowPhone.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            Button POPUP_PHONE_NUMBER_CANCEL = (Button)popupView.findViewById(R.id.POPUP_PHONE_NUMBER_CANCEL);
            POPUP_PHONE_NUMBER_CANCEL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(popupWindowPhone != null)
                        popupWindowPhone.dismiss();
                    popupWindowPhone = null;
                }
            });
            Button POPUP_PHONE_NUMBER_OK = (Button)popupView.findViewById(R.id.POPUP_PHONE_NUMBER_OK);
            POPUP_PHONE_NUMBER_OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumber = POPUP_PHONE_NUMBER_EDIT.getText().toString();
                    // Checks run in order (empty, length, prefix); each failure shows a message
                    // and keeps the popup open.
                    if(phoneNumber.length() == 0) {
                        LocalSettings.showMessage(getResources().getText(R.string.LabelNoPhone).toString(), DriverPhonesActivity.this);
                        return;
                    }

                    // The length must equal acc.PHONEID or acc.PHONEFD. Example: with 9 and 12, a
                    // five-digit entry is rejected and the message ends with "(9 or 12)", using
                    // the localized word for "or".
                    if(phoneNumber.length() != acc.PHONEID && phoneNumber.length() != acc.PHONEFD) {
                        LocalSettings.showMessage(getResources().getText(R.string.LabelNoPhoneNumber).toString() + "("+ Integer.toString(acc.PHONEID) + " " + getResources().getText(R.string.or).toString() + " " + Integer.toString(acc.PHONEFD) + ")", DriverPhonesActivity.this);
                        return;
                    }

                    // The prefix passes if the number starts with a non-empty acc.PHONEIP, or if
                    // acc.PHONEFP is empty, or if the number starts with acc.PHONEFP. Example:
                    // PHONEIP "07", PHONEFP "+9" and input "0712345678" pass on the first test. An
                    // empty PHONEFP lets every number through.
                    boolean phoneContains = false;
                    if(acc.PHONEIP.length() > 0)
                        if(phoneNumber.substring(0, acc.PHONEIP.length()).equals(acc.PHONEIP))
                            phoneContains = true;
                    if(acc.PHONEFP.length() == 0 || phoneNumber.substring(0, acc.PHONEFP.length()).equals(acc.PHONEFP))
                        phoneContains = true;
                    if(!phoneContains) {
                        LocalSettings.showMessage(getResources().getText(R.string.LabelNoPhonePrefix).toString() + "("+ acc.PHONEIP + " " + getResources().getText(R.string.or).toString() + " " + acc.PHONEFP + ")", DriverPhonesActivity.this);
                        return;
                    }

                    // Sent only after all checks pass. This activity does not add the number to
                    // its own list.
                    SendNewMainPhone(phoneNumber);

                    if(popupWindowPhone != null)
                        popupWindowPhone.dismiss();
                    popupWindowPhone = null;
                }
            });

        } catch (Exception e) {
            // Any exception while building the popup clears the field, so a later tap can try
            // again.
            e.printStackTrace();
            popupWindowPhone = null;
        }
    }

}
