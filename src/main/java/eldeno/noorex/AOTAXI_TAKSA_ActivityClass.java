/*
 * Shows one driver account's balance and tariff list, and lets the user ask the server to switch
 * to a tariff or subscribe to one. onCreate resolves the account from the "AccId" intent extra
 * through EldeNoSettings.GetAccountByKey and copies that account's tariff list into
 * AdapterTaksaClass. A tap on a row opens ShowPopupWindowTaksaChange, but only while the account
 * is authorised. Its buttons send a JTSB or JTGS command through the account's SendTCPCommand, set
 * RESULT_OK and close the activity without waiting for the server's answer. onResume and onPause
 * keep EldeNoSettings.currentOnTopActivity pointing at this activity only while it is in the
 * foreground.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

public class AOTAXI_TAKSA_ActivityClass extends Activity
{
    private ListView ListViewA = null;
    // ==== Variables ====
    private TextView TAKSA_BLANCE_VALUE    = null;
    /**
     * Holds copies of the account's tariffs; its getView also reads Acc to mark the current tariff
     * and its subscription end.
     */
    private AdapterTaksaClass listAdapter = null;
    /**
     * Bundle.getInt without a default returns 0 for a missing key, so only an explicit -1 from the
     * caller makes onCreate finish early.
     */
    private int Account = -1;
    /**
     * Resolved once in onCreate; the adapter and the popup handlers read TAKSA_GROUP, isAuth, the
     * subscription fields and the TCP sender from it.
     */
    private DriverAccount Acc = null;
    /**
     * Non-null while a popup exists; ShowPopupWindowTaksaChange uses it to refuse a second popup.
     */
    private PopupWindow PopupWindowTaksaChange = null;   // Окно информации

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Locks the screen to landscape unless the shared settings allow rotation.
        if (!EldeNoSettings.isScreenRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // --------------------------------------------------

        Account = getIntent().getExtras().getInt("AccId");
        // finish() does not stop onCreate, so the else branch is what keeps the rest of the setup
        // from running.
        if (Account == -1)
            finish();
        else {
            // Hide window panel
            if (EldeNoSettings.isFullScreen) {
                // requestWindowFeature must come before setContentView, which is why the
                // full-screen setup sits above the layout inflation.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            Acc = EldeNoSettings.GetAccountByKey(Account);
            //------ START -------------
            this.setContentView(R.layout.simple_taksa_list_view);
            TAKSA_BLANCE_VALUE = (TextView) this.findViewById(R.id.TAKSA_BLANCE_VALUE);
            TAKSA_BLANCE_VALUE.setText(Acc.balance);
            // ----------------------------------------------
            this.ListViewA = (ListView) findViewById(R.id.TAKSA_LIST_VIEW);
            listAdapter = new AdapterTaksaClass(getApplicationContext(), R.layout.simple_taksa_list_item);
            // The adapter copies each tariff, so later changes to the account's list show up here
            // only after another FillTaksaList call.
            listAdapter.FillTaksaList(Acc.TaksaListObject.Value);
            ListViewA.setAdapter(listAdapter);
            // ---- Обработка нажатия на пункт списка --------
            ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    TTaksa Taksa = listAdapter.getItem(position);
                    if (Taksa != null) {
                        // Tariff commands travel over the server link, so without authorisation
                        // the tap only shows a "no connection" toast.
                        if (!Acc.isAuth)
                            Toast.makeText(AOTAXI_TAKSA_ActivityClass.this, AOTAXI_TAKSA_ActivityClass.this.getResources().getText(R.string.NoServerConnection).toString(), Toast.LENGTH_LONG).show();
                        else
                            ShowPopupWindowTaksaChange(Taksa);
                    }
                }
            });
            //------ BUTTONS -----------
            Button ButtonListCancel = (Button) this.findViewById(R.id.ButtonListCancel);
            ButtonListCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            // -----------------------------------------------------
        }
    }

    /**
     * Back only finishes, leaving the result unset, so the caller sees the default
     * RESULT_CANCELED.
     */
    public void onBackPressed()
    {
        finish();
    }
    // ============== onPause ==============================================================
    @Override
    protected void onPause()
    {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_TAKSA_ActivityClass");
        // Cleared on pause and set again on resume, so other code finds this activity there only
        // while it is visible.
        EldeNoSettings.currentOnTopActivity = null;
    }
    // ============== onResume =============================================================
    @Override
    protected void onResume()
    {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_TAKSA_ActivityClass");
    }
    //-----------------------------------------------------------------------------------------
    // ********************* Окно смены тарифа ***********************************************
    //-----------------------------------------------------------------------------------------
    void ShowPopupWindowTaksaChange(TTaksa Taksa)
    {
        // Only one popup at a time: a tap is ignored while the field is non-null. Every button
        // handler and the dismiss listener reset it to null so the next tap can build a new popup.
        if (PopupWindowTaksaChange == null)
        {
            try {
                // Inflated with no parent because the view becomes the popup's own content.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_window_taksa_change,null);
                // Задаем размеры и влючаем возможность нажатия
                PopupWindowTaksaChange = new PopupWindow(layout, 300, 370, true);
                // Resets the field when the popup closes by any route, including a tap outside or
                // the back key, so the next row tap can open a new popup.
                PopupWindowTaksaChange.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        PopupWindowTaksaChange = null;
                    }
                });
                // The 300 by 370 size given to the constructor is replaced here by wrap-content,
                // so the layout decides the final size.
                PopupWindowTaksaChange.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                PopupWindowTaksaChange.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                Button POPUP_BUTTON_TAKSA_SUBSCRIPTION = (Button) layout.findViewById(R.id.POPUP_BUTTON_TAKSA_SUBSCRIPTION);   // Кнопка "Подписаться"
                Button POPUP_BUTTON_TAKSA_CHANGE_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_TAKSA_CHANGE_OK);   // Кнопка "Сменить тариф"
                Button POPUP_BUTTON_TAKSA_CHANGE_CANCEL = (Button) layout.findViewById(R.id.POPUP_BUTTON_TAKSA_CHANGE_CANCEL);   // Кнопка "Отмена"

                TextView POPUP_LABEL_TAKSA_NAME = (TextView) layout.findViewById(R.id.POPUP_LABEL_TAKSA_NAME);
                POPUP_LABEL_TAKSA_NAME.setText(Taksa.NAME);
                TextView POPUP_LABEL_TAKSA_SUBSCRIPTION = (TextView) layout.findViewById(R.id.POPUP_LABEL_TAKSA_SUBSCRIPTION);
                // The subscription text is shown only for subscription tariffs whose description
                // differs from the name, ignoring case; a name "Day" with the description "day"
                // hides it.
                if ( (Taksa.SubscriptionDuration != 0) && (!Taksa.NAME.equalsIgnoreCase(Taksa.SubscriptionDescription)) )
                   POPUP_LABEL_TAKSA_SUBSCRIPTION.setText(Taksa.SubscriptionDescription);
                else
                   POPUP_LABEL_TAKSA_SUBSCRIPTION.setVisibility(View.GONE);

                TextView POPUP_LABEL_TAKSA_TIME = (TextView) layout.findViewById(R.id.POPUP_LABEL_TAKSA_TIME);

                // Regular tariffs show their switching time, and the label is hidden when TIME is
                // empty.
                if (Taksa.SubscriptionDuration == 0)
                {
                    if (Taksa.TIME.length() == 0)
                        POPUP_LABEL_TAKSA_TIME.setVisibility(View.GONE);
                    else
                        POPUP_LABEL_TAKSA_TIME.setText(getResources().getText(R.string.TimeSwitching).toString() + " " + Taksa.TIME);
                }
                else {
                   // For subscriptions the end time is estimated on the device as now plus
                   // SubscriptionDuration hours; 24 hours adds 24*60*60*1000 = 86,400,000 ms. This
                   // is a local estimate, not the server's end date.
                   Date a = new Date();
                   a.setTime(System.currentTimeMillis() + (Taksa.SubscriptionDuration * 60 * 60 * 1000));
                   POPUP_LABEL_TAKSA_TIME.setText(getResources().getText(R.string.EndTime).toString() +": "+ EldeNoSettings.datetimeToString(a.getTime()));
                }
                PopupWindowTaksaChange.showAtLocation(layout, Gravity.CENTER, 0,0);

                // The subscribe button works only for subscription tariffs; for tariff key 5 it
                // sends JTSB KEY="5".
                if (Taksa.SubscriptionDuration != 0) {
                    POPUP_BUTTON_TAKSA_SUBSCRIPTION.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (PopupWindowTaksaChange != null)
                                PopupWindowTaksaChange.dismiss();
                            // The field is cleared here as well as in the dismiss listener, so the
                            // guard at the top of the method reopens even if dismiss was skipped.
                            PopupWindowTaksaChange = null;
                            Acc.SendTCPCommand("JTSB KEY=\"" + Integer.toString(Taksa.KEY) + "\"");
                            Toast.makeText(AOTAXI_TAKSA_ActivityClass.this, AOTAXI_TAKSA_ActivityClass.this.getResources().getText(R.string.WaitForTheServerChange).toString(), Toast.LENGTH_LONG).show();
                            // RESULT_OK only tells the caller that a request was sent. The toast
                            // asks the user to wait because the server applies the change later.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
                else
                    POPUP_BUTTON_TAKSA_SUBSCRIPTION.setVisibility(View.GONE);

                // The change button is hidden for the tariff the account already uses and for
                // subscription tariffs, which use the subscribe button instead. Otherwise it sends
                // JTGS with the tariff key.
                if ( (Taksa.KEY == Acc.TAKSA_GROUP) || (Taksa.SubscriptionDuration != 0) )
                    POPUP_BUTTON_TAKSA_CHANGE_OK.setVisibility(View.GONE);
                else
                {
                    POPUP_BUTTON_TAKSA_CHANGE_OK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (PopupWindowTaksaChange != null)
                                PopupWindowTaksaChange.dismiss();
                            PopupWindowTaksaChange = null;
                            Acc.SendTCPCommand("JTGS KEY=\"" + Integer.toString(Taksa.KEY) + "\"");   //JTGS
                            Toast.makeText(AOTAXI_TAKSA_ActivityClass.this, AOTAXI_TAKSA_ActivityClass.this.getResources().getText(R.string.WaitForTheServerChange).toString(), Toast.LENGTH_LONG).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }

                // Cancel only closes the popup and leaves the tariff list open for another choice.
                POPUP_BUTTON_TAKSA_CHANGE_CANCEL.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (PopupWindowTaksaChange != null)
                            PopupWindowTaksaChange.dismiss();
                        PopupWindowTaksaChange = null;
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // ---------------------------------------------------------------------------------------------
    // =  АДАПТЕР форматирования для списка тарифов
    // ---------------------------------------------------------------------------------------------
    public class AdapterTaksaClass extends ArrayAdapter<TTaksa>
    {
        /**
         * Cached in each row's tag, so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            private TextView TAKSA_NAME;
            private TextView TAKSA_TIME;
            private TextView TAKSA_SUBSCRIPTION_DESCRIPTION;

            private TextView TAKSA_STATE;
            private TextView TAKSA_TIME_LABEL;
            private ImageView SLT_order_icon;
        }
        private int mResourceId = 0;
        private LayoutInflater mLayoutInflater;
        /**
         * Filled only through FillTaksaList; getCount and getItem index straight into its Value
         * list.
         */
        public TTaksaList TaksaList = null;

        // ----------------------------------------------------------------------------------------------
        // == Конструктор
        // ----------------------------------------------------------------------------------------------
        public AdapterTaksaClass(Context context, int resource)
        {
            super(context, resource);
            mResourceId = resource;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TaksaList = new TTaksaList();
        }
        // ----------------------------------------------------------------------------------------------
        // ----------------------------------------------------------------------------------------------
        public int getCount()
        {
            return TaksaList.Value.size();
        }
        // ----------------------------------------------------------------------------------------------
        // ----------------------------------------------------------------------------------------------
        public TTaksa getItem(int index)
        {
            return TaksaList.Value.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ViewHolder holder;
            // Rows are inflated only when the ListView has no recycled view to reuse.
            if (view == null) {
                view = mLayoutInflater.inflate(mResourceId, parent, false);
                holder = new ViewHolder();
                holder.TAKSA_NAME = (TextView) view.findViewById(R.id.TAKSA_NAME);
                holder.TAKSA_TIME = (TextView) view.findViewById(R.id.TAKSA_TIME);
                holder.TAKSA_SUBSCRIPTION_DESCRIPTION = (TextView) view.findViewById(R.id.TAKSA_SUBSCRIPTION_DESCRIPTION);
                holder.TAKSA_STATE = (TextView) view.findViewById(R.id.TAKSA_STATE);
                holder.TAKSA_TIME_LABEL = (TextView) view.findViewById(R.id.TAKSA_TIME_LABEL);
                holder.SLT_order_icon = (ImageView) view.findViewById(R.id.SLT_order_icon);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TTaksa Taksa = getItem(position);

            holder.TAKSA_NAME.setText(Taksa.NAME);
            // Every branch below sets visibility explicitly, because a recycled row still carries
            // the state of the tariff it showed before. Time is shown only for regular tariffs
            // with a non-empty TIME.
            if ( (Taksa.TIME.length() > 0) && (Taksa.SubscriptionDuration == 0) ) {
                holder.TAKSA_TIME.setText(Taksa.TIME);
                holder.TAKSA_TIME.setVisibility(View.VISIBLE);
                holder.TAKSA_TIME_LABEL.setVisibility(View.VISIBLE);
            }
            else {
                holder.TAKSA_TIME.setVisibility(View.GONE);
                holder.TAKSA_TIME_LABEL.setVisibility(View.GONE);
            }

            // This needs a strictly positive duration, while the popup tests for non-zero, so a
            // negative duration shows the popup's subscription parts but not this description.
            if (Taksa.SubscriptionDuration > 0) {
                holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setVisibility(View.VISIBLE);
                holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setText(Taksa.SubscriptionDescription);
            }
            else {
                holder.TAKSA_SUBSCRIPTION_DESCRIPTION.setVisibility(View.GONE);
            }

            // The account's current tariff gets a check icon. If the account has a subscription
            // end date, the row compares it with the device clock.
            if (Acc.TAKSA_GROUP == Taksa.KEY)
            {
                holder.SLT_order_icon.setImageResource(R.drawable.check_green);
                if (Acc.SUBSCRIPTION_DATE_END.length() > 0)
                {
                    long curDate = System.currentTimeMillis();
                    // The server's end time is parsed and shifted by ServerTimeDiff into device
                    // time before the comparison and before it is displayed.
                    long SUBSCRIPTION_DATE_END = EldeNoSettings.DateTimeStringToLong(Acc.SUBSCRIPTION_DATE_END) + Acc.ServerTimeDiff;
                    // A past end date hides the state label and puts a "subscription ended" text
                    // in the time field; otherwise the label is shown with the end time.
                    if (curDate > SUBSCRIPTION_DATE_END)
                    {
                        holder.TAKSA_STATE.setVisibility(View.GONE);
                        holder.TAKSA_TIME.setText(AOTAXI_TAKSA_ActivityClass.this.getResources().getText(R.string.SubscriptionEnded).toString());
                    }
                    else
                    {
                        holder.TAKSA_STATE.setVisibility(View.VISIBLE);

                        holder.TAKSA_TIME.setText(AOTAXI_TAKSA_ActivityClass.this.getResources().getText(R.string.EndTime).toString() + ": " + EldeNoSettings.datetimeToString(SUBSCRIPTION_DATE_END));
                    }
                    // Made visible here even if the branch at the top hid it, because the end-date
                    // text must show on subscription tariffs too.
                    holder.TAKSA_TIME.setVisibility(View.VISIBLE);
                }
                else
                    holder.TAKSA_STATE.setVisibility(View.GONE);
            }
            else {
                // Every other tariff gets a cart icon and no state label.
                holder.SLT_order_icon.setImageResource(R.drawable.cart);
                holder.TAKSA_STATE.setVisibility(View.GONE);
            }

            return view;
        }
        // ----------------------------------------------------------------------------------------------
        // ----------------------------------------------------------------------------------------------
        public int FillTaksaList(List<TTaksa> NewList)
        {
            int Res = 0;
            if (TaksaList.Value == null) return Res;
            TaksaList.Value.clear();
            // Locking the source list stops other code that synchronises on the same list from
            // changing it while its size and elements are read.
            synchronized (NewList) {
                for (int j = 0; j < NewList.size(); j++) {
                    TaksaList.Value.add(new TTaksa(NewList.get(j)));
                    Res++;
                }
            }
            // Redraws the ListView after the swap, since the internal storage that ArrayAdapter
            // tracks is never touched.
            notifyDataSetChanged();

            return Res;
        }
        //-----------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------------------------------------
    } // end class AdapterTaksaClass
}
