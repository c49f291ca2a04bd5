/*
 * Shows a popup that offers one published order to one driver account, with a seconds countdown,
 * and sends the driver's answer over that account's TCP command channel. onCreate reads the
 * account key and order details from the intent extras, and onResume builds the popup and timer
 * and registers a local receiver for rejection broadcasts. Accepting, rejecting, expiry and a
 * matching rejection broadcast clear the account's NewPublishOrder and zero orderKeyDialog, then
 * close the popup, drop the receiver and finish. The popup lives in a static field shared by every
 * instance, so only the instance that created it dismisses it in releasePopup.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

public class NewOrderDialogActivity extends Activity{

    private String streetFrom = "";
    private String streetTo = "";
    private String price = "";
    private String zoneName = "";
    private String hourpay = "";
    private boolean isShowDiscount=false;
    private boolean isShowDistance=false;
    private boolean isSpecial=false;
    private double customerLatitude =0.0;
    private double customerLontitude =0.0;
    /**
     * Seconds left on the offer; onTick keeps it current, so a popup rebuilt on resume restarts
     * from the remaining time: a 30 s offer paused with 18 s left gets a new 18 s timer.
     */
    private int timeSecDialog = 0;
    /**
     * Key sent with the OK and REJECT replies and matched against rejection broadcasts; set to 0
     * once the dialog has ended.
     */
    private int orderKeyDialog = 0;
    /**
     * Static, so it can still hold a popup created by another instance; releasePopup compares the
     * content view's context before dismissing it.
     */
    public static PopupWindow alertDialogNewOrder;
    private CountDownTimer countDownTimer=null;
    private int accountId=-1;
    private DriverAccount driverAccount=null;
    private BroadcastReceiver brReceiver = null;
    private TextView POPUP_NEW_ORDER_TIMER = null;
    private TextView POPUP_NEW_ORDER_DIST = null;
    private ImageView POPUP_NEW_ORDER_ISSPECIAL = null;
    /**
     * True after the first tap on accept when the account requires a confirmation tap; a second
     * tap then sends the acceptance.
     */
    private boolean isCheckAcceptZakaz=false;
    private LinearLayout TRANSPARENT_LAYOUT = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId=getIntent().getExtras().getInt("AccId");
        // -1 means no account, and the activity closes before any layout is set or extras are
        // read.
        if(accountId==-1){
            finish();
            return;
        }
        driverAccount=AccountsManager.getAccountByKey(accountId);
        // An account key that AccountsManager does not know also closes the activity at once.
        if(driverAccount==null){
            finish();
            return;
        }
        setContentView(R.layout.transparent);
        TRANSPARENT_LAYOUT=(LinearLayout)findViewById(R.id.TRANSPARENT_LAYOUT);
        streetFrom  = getIntent().getExtras().getString("StreetFrom");
        zoneName    = getIntent().getExtras().getString("ZoneName");
        streetTo    = getIntent().getExtras().getString("StreetTo");
        hourpay     = getIntent().getExtras().getString("hourpay");
        price       = getIntent().getExtras().getString("Price");
        isShowDiscount = getIntent().getExtras().getBoolean("DISC",false);
        isShowDistance = getIntent().getExtras().getBoolean("DIST",false);
        // Coordinates arrive as floats and are widened to double; a missing value gives 0, which
        // later hides the distance line.
        customerLatitude = getIntent().getExtras().getFloat("lat",0);
        customerLontitude = getIntent().getExtras().getFloat("lon",0);
        isSpecial = getIntent().getExtras().getBoolean("ISSPECIAL",false);
        // Length of the countdown in seconds; the timer below multiplies it by 1000.
        timeSecDialog = getIntent().getExtras().getInt("TimeSec");
        orderKeyDialog = getIntent().getExtras().getInt("OrderKeyDialog");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.log("NewOrderDialogActivity onDestroy");
        // Cancelling the timer here stops onFinish from running against a destroyed activity.
        releasePopup();
    }

    // Cancels this activity's timer and dismisses its popup; a popup of another instance stays.
    private void releasePopup() {
        if(countDownTimer!=null){countDownTimer.cancel();countDownTimer=null;}
        if(alertDialogNewOrder!=null && alertDialogNewOrder.getContentView().getContext()==this) {
            try {
                alertDialogNewOrder.dismiss();
            }catch(IllegalArgumentException e){LogUtils.log(e.getMessage());
            }catch(IllegalStateException e){LogUtils.log(e.getMessage());}
            alertDialogNewOrder=null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("AOTAXI_NewOrderDialog_ActivityClasson Pause");
        // The receiver exists only while resumed, so a rejection broadcast sent while paused is
        // not seen; the popup itself is left until the next rebuild or destroy.
        if(brReceiver!=null){
            LocalMessageService.unregisterReceiver(brReceiver);
            brReceiver=null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        LogUtils.log("NewOrderDialogActivity onResume");
        // Every resume rebuilds the popup and restarts the timer from timeSecDialog.
        showPopupWindow();

        // Guarded so that a single receiver is registered at a time.
        if(brReceiver==null){
            brReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if(intent.hasExtra("REJE")){
                        // REJE carries the account id and ORDER the order key; both must match
                        // this dialog before anything closes.
                        int AccId = intent.getIntExtra("REJE",-1);
                        if(AccId!=-1 && accountId==AccId){
                            int OrderKey = intent.getIntExtra("ORDER",0);
                            LogUtils.log("REJE NewOrderDialogActivity "+Integer.toString(OrderKey)+"/OrderKeyDialog"+Integer.toString(orderKeyDialog));
                            if(orderKeyDialog==OrderKey){
                                // After the dialog ends orderKeyDialog is 0, so a late broadcast
                                // with ORDER 0 matches the key but stops at this check.
                                if(OrderKey>0){
                                    driverAccount.NewPublishOrder=0;
                                    orderKeyDialog=0;
                                    if(countDownTimer!=null){countDownTimer.cancel();countDownTimer=null;}
                                    if(alertDialogNewOrder!=null) {
                                        try {
                                            alertDialogNewOrder.dismiss();
                                        }catch(IllegalArgumentException e){LogUtils.log(e.getMessage());
                                        }catch(IllegalStateException e){LogUtils.log(e.getMessage());
                                        }catch(NullPointerException e){LogUtils.log(e.getMessage());}
                                        alertDialogNewOrder=null;
                                    }

                                    // The receiver unregisters itself from inside its own
                                    // onReceive before the activity finishes.
                                    if(brReceiver!=null){
                                        LocalMessageService.unregisterReceiver(brReceiver);
                                        brReceiver=null;
                                    }
                                    finish();
                                    LogUtils.log("REJE NewOrderDialogActivity!!!!!!!!");
                                }
                            }
                        }
                    }
                }
            };
            LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);
        }
    }

    /**
     * Rebuilds the popup for any message it receives, on the thread that created the activity.
     */
    Handler hand=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showPopupWindow();
        }
    };

    /**
     * Builds the order popup from the fields read in onCreate, wires accept and reject, shows it
     * once the transparent layout can host it, then starts the countdown.
     */
    protected void showPopupWindow() {

        LogUtils.log("NewOrderDialogActivity showPopupWindow OrderKeyDialog="+Integer.toString(orderKeyDialog));
        // A resume rebuilds both, so the previous popup and timer go first.
        releasePopup();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_window_new_order, (ViewGroup) findViewById(R.id.POPUP_ELEMENT_NEW_ORDER));

        // create the popup window
        final int width = 300;

        int height = 370;

        try {

            // Created focusable at 300 by 370, then switched to wrap its content, so the fixed
            // size only matters at construction.
            alertDialogNewOrder = new PopupWindow(layout, width, height, true);
            alertDialogNewOrder.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialogNewOrder.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            ((TextView) layout.findViewById(R.id.POPUP_LABEL_ACCOUNT)).setText(driverAccount.AccountName);

            TextView tvStreetFrom = (TextView) layout.findViewById(R.id.POPUP_LABEL_STREET_FROM);
            String strStreetFrom = streetFrom;
            // The zone follows the street after a space; with both empty the whole line is hidden,
            // with only a zone it reads the From text plus ":" plus a space and the zone.
            if (zoneName.length() > 0) strStreetFrom = strStreetFrom + " " + zoneName;
            if (strStreetFrom.length() > 0) {
                tvStreetFrom.setText(getResources().getText(R.string.From).toString() + ":" + strStreetFrom);
                tvStreetFrom.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontAddress);
            } else tvStreetFrom.setVisibility(View.GONE);

            TextView tvStreetTo = (TextView) layout.findViewById(R.id.POPUP_LABEL_STREET_TO);
            if (streetTo.length() > 0) {
                tvStreetTo.setText(getResources().getText(R.string.Where).toString() + ":" + streetTo);
                tvStreetTo.setTextSize(TypedValue.COMPLEX_UNIT_MM, LocalSettings.PropFontAddress);
            } else tvStreetTo.setVisibility(View.GONE);

            TextView tvPrice = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_PRICE);
            String strPrice = "";
            // Only the exact value "1", in any case, adds the hourly-pay text; the price then
            // follows after a space with the account's currency, so price "150" without hourly pay
            // reads ": 150" plus the currency.
            if (hourpay.length() > 0 && hourpay.equalsIgnoreCase("1")) {
                strPrice = strPrice + getResources().getText(R.string.hourpay).toString();
            }
            if (price.length() > 0) {
                strPrice = strPrice + " " + price + driverAccount.NationalCurrency;
            }
            if (strPrice.length() > 0) {
                tvPrice.setText(getResources().getText(R.string.Price).toString() + ":" + strPrice);
            } else tvPrice.setVisibility(View.GONE);

            POPUP_NEW_ORDER_TIMER = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_TIMER);
            POPUP_NEW_ORDER_TIMER.setText(LocalSettings.getStringRes(R.string.WaitLoss) + ":  " + timeSecDialog + LocalSettings.getStringRes(R.string.sec));

            POPUP_NEW_ORDER_DIST = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_DIST);
            // A latitude of 0 on either side is treated as no position, so the distance line
            // appears only with the option on and both positions known.
            if (isShowDistance && LocalSettings.LastLat != 0 && customerLatitude != 0) {
                POPUP_NEW_ORDER_DIST.setVisibility(View.VISIBLE);
                double d = LocalSettings.gps2m(LocalSettings.LastLat, LocalSettings.LastLon, customerLatitude, customerLontitude);
                String dstf;
                // From 1000 m the distance is shown in km with one decimal, e.g. 2345 m gives
                // "2.3" km; below it is truncated to whole metres, e.g. 850.7 gives "850" m.
                if (d >= 1000) {
                    DecimalFormat df = new DecimalFormat("#.#");
                    dstf = df.format(d / 1000) + getResources().getText(R.string.km).toString();
                } else {
                    dstf = Integer.toString((int) d) + getResources().getText(R.string.m).toString();
                }
                POPUP_NEW_ORDER_DIST.setText(getResources().getText(R.string.DistanceToPassenger).toString() + " ~" + dstf);
            } else POPUP_NEW_ORDER_DIST.setVisibility(View.GONE);


            ImageView disc = (ImageView) layout.findViewById(R.id.POPUP_IMAGE_DISCOUNT);
            if (isShowDiscount) disc.setVisibility(View.VISIBLE);
            else disc.setVisibility(View.GONE);

            POPUP_NEW_ORDER_ISSPECIAL = (ImageView) layout.findViewById(R.id.POPUP_NEW_ORDER_ISSPECIAL);
            if (isSpecial) POPUP_NEW_ORDER_ISSPECIAL.setVisibility(View.VISIBLE);
            else POPUP_NEW_ORDER_ISSPECIAL.setVisibility(View.GONE);

            Button ButtonNewOrderOK = (Button) layout.findViewById(R.id.POPUP_BUTTON_NEW_ORDER_OK);
            ButtonNewOrderOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // with accept confirmation on, the first tap only highlights the button
                    if (driverAccount.JCheckAcceptZakaz && !isCheckAcceptZakaz) {
                        // The red multiply tint marks the armed state; the flag is cleared only
                        // after the second tap sends the acceptance.
                        view.getBackground().setColorFilter(0xFFFF8080, PorterDuff.Mode.MULTIPLY);
                        isCheckAcceptZakaz = true;
                    } else {
                        // Sends NEWZ ret="OK" with the key, e.g. KEY="1234", then tears the dialog
                        // down the same way reject does.
                        driverAccount.sendTCPCommand("NEWZ ret=\"OK\" KEY=\"" + Integer.toString(orderKeyDialog) + "\"");
                        driverAccount.NewPublishOrder = 0;
                        orderKeyDialog = 0;
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        if (alertDialogNewOrder != null) alertDialogNewOrder.dismiss();
                        alertDialogNewOrder = null;
                        if (brReceiver != null) {
                            LocalMessageService.unregisterReceiver(brReceiver);
                            brReceiver = null;
                        }

                        isCheckAcceptZakaz = false;
                        try {
                            finish();
                        } catch (NullPointerException e) {
                        }
                    }

                }
            });

            Button ButtonNewOrderReject = (Button) layout.findViewById(R.id.POPUP_BUTTON_NEW_ORDER_REJECT);
            ButtonNewOrderReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends NEWZ ret="REJECT" with the current key, then clears the account's
                    // pending order and closes everything before finishing.
                    if (driverAccount == null) return;
                    driverAccount.sendTCPCommand("NEWZ ret=\"REJECT\" KEY=\"" + Integer.toString(orderKeyDialog) + "\"");
                    driverAccount.NewPublishOrder = 0;
                    orderKeyDialog = 0;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (alertDialogNewOrder != null) alertDialogNewOrder.dismiss();
                    alertDialogNewOrder = null;

                    if (brReceiver != null) {
                        LocalMessageService.unregisterReceiver(brReceiver);
                        brReceiver = null;
                    }
                    isCheckAcceptZakaz = false;
                    try {
                        finish();
                    } catch (NullPointerException e) {
                    }
                }
            });

            LogUtils.log("ADNewOrder before layout.post(new Runnable");
            // Posting defers showAtLocation until the activity's view can be used as the anchor; a
            // window token that is still unusable raises BadTokenException, which is caught and
            // logged.
            TRANSPARENT_LAYOUT.post(new Runnable() {
                @Override
                public void run() {
                    if (alertDialogNewOrder == null) LogUtils.log("ADNewOrder.showAtLocation error ADNewOrder=null");
                    if (layout == null) LogUtils.log("ADNewOrder.showAtLocation error layout=null");
                    if (alertDialogNewOrder != null && layout != null) {
                        try {
                            alertDialogNewOrder.showAtLocation(layout, Gravity.CENTER, 0, 0);
                        } catch (WindowManager.BadTokenException z) {
                            LogUtils.log("ADNewOrder.showAtLocation error BadTokenException");
                        }
                        LogUtils.log("ADNewOrder.showAtLocation success");
                    }
                }
            });

        } catch (Exception qwe) {
            LogUtils.log("ADNewOrder.showAtLocation error Exception: " + qwe.getLocalizedMessage());
            qwe.printStackTrace();
        }

        // Ticks once a second for timeSecDialog seconds; with 0, start() calls onFinish at once
        // and the dialog closes before the posted show runs.
        countDownTimer = new CountDownTimer(timeSecDialog * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Ticks after the popup has been cleared change neither the remaining seconds nor
                // the label.
                if (alertDialogNewOrder == null) return;
                // Integer division truncates, so 29,980 ms left shows 29 seconds.
                timeSecDialog = (int) (millisUntilFinished / 1000);
                if (POPUP_NEW_ORDER_TIMER != null)
                    POPUP_NEW_ORDER_TIMER.setText(LocalSettings.getStringRes(R.string.WaitLoss) + ":  " + timeSecDialog + LocalSettings.getStringRes(R.string.sec));
            }
            public void onFinish() {
                try {
                    LogUtils.log("onFinish NewOrderDialogActivity");

                    // Expiry sends no reply over TCP; it only clears the local pending order and
                    // key.
                    driverAccount. NewPublishOrder = 0;
                    orderKeyDialog = 0;
                    countDownTimer = null;
                    // If the popup was already cleared elsewhere, the receiver and activity are
                    // left as they are.
                    if (alertDialogNewOrder == null) return;
                    try {
                        alertDialogNewOrder.dismiss();
                    }catch(IllegalStateException e){LogUtils.log("onFinish NewOrderDialogActivity IllegalStateException");
                    }
                    alertDialogNewOrder = null;
                    if(brReceiver!=null){
                        LocalMessageService.unregisterReceiver(brReceiver);
                        brReceiver=null;
                    }
                    finish();
                }catch(IllegalArgumentException e){
                    LogUtils.log("REJE NewOrderDialogActivity "+e.getMessage());
                    alertDialogNewOrder = null;
                }catch(NullPointerException e){
                    LogUtils.log("REJE NewOrderDialogActivity "+e.getMessage());
                    alertDialogNewOrder = null;
                }
            }
        }.start();
    }
}
