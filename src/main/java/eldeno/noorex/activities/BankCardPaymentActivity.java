/*
 * Runs a card payment as two round trips to an external app: onCreate checks the account and its
 * order, builds the confirmation popup and sends a parameters request, and onActivityResult stores
 * the returned parameters and only then shows the popup. The popup's OK button reads the secure
 * code and calls MakePayment to start the payment request. The second onActivityResult branch
 * turns the reply into a cached "BANK" action sent through the account, or into an error report,
 * then finishes. The static popupWindow is shared by onCreate, both click handlers, the posted
 * show task and onDestroy.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

import ru.drarelor.api.APIErrorResult;
import ru.drarelor.api.APIPaymentResult;
import ru.drarelor.api.APIResult;
import ru.drarelor.api.ems.demo.utils.RequestCode;
import ru.drarelor.api.ems.demo.utils.Settings;
import ru.drarelor.api.ems.demo.utils.Utils;
import ru.drarelor.merchant.business.domain.ParcelableObject;

/**
 * Confirms and takes a bank card payment for the current order of one driver account through the
 * external "ru.drarelor" reader app. The confirmation popup is built in onCreate but shown only
 * after the reader app returns its parameters.
 */
public class BankCardPaymentActivity extends Activity {

    /**
     * Order key copied from the account in onCreate; zero means there is no order and ends the
     * activity, otherwise it is the order id written into the cached payment action.
     */
    private int orderKeyDialog=0;
    private int Account = -1;
    /**
     * Price read once in onCreate; both the amount sent for payment and the amount recorded
     * afterwards are formatted from this copy, so a later change to the account's price is not
     * seen.
     */
    private double amount=0;
    private String phone="";
    private DriverAccount driverAccount = null;
    private EditText POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE=null;
    /**
     * Static, so a single popup reference is shared by every instance of this activity and
     * outlives any one of them until onDestroy clears it.
     */
    public static PopupWindow popupWindow=null;
    private View layout=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when "AccId" is absent, so only an explicit -1 is stopped here;
        // 0 falls through to the account lookup.
        Account = getIntent().getExtras().getInt("AccId");

        if(Account == -1) {
            finish();
            return;
        }
        driverAccount = AccountsManager.getAccountByKey(Account);

        if(driverAccount==null){
            finish();
            return;
        }

        orderKeyDialog = driverAccount.ZakazUniKey;
        if(orderKeyDialog==0){
            finish();
            return;
        }

        amount = driverAccount.Price;
        phone = driverAccount.Phone;

        LogUtils.log("onCreate BankCardPaymentActivity OrderKeyDialog="+Integer.toString(orderKeyDialog));

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // No content view is ever set, so findViewById returns null and the popup layout is
        // inflated without a parent; the popup is the only UI this activity shows.
        layout = inflater.inflate(R.layout.popup_window_confirm_bank_card_payment,
                (ViewGroup)findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT));
        try {
            int height = 370;
            int width = 300;

            // The 370 by 300 size is replaced right after by WRAP_CONTENT; the true flag makes the
            // popup focusable so the secure-code field can take keyboard input.
            popupWindow = new PopupWindow(layout, width, height, true);

            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView textViewTmp = (TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ACCOUNT);
            textViewTmp.setText(driverAccount.AccountName);

            POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE = (EditText)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE);
            // Pre-filled with the code last confirmed in any instance, since the OK handler stores
            // each accepted code back in AccountsManager.
            POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE.setText(AccountsManager.bankCardSecureCode);

            textViewTmp = (TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ADDRESS);
            textViewTmp.setText(this.getResources().getText(R.string.From).toString()+":" + driverAccount.addressFrom.street);

            textViewTmp = (TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_PRICE);
            textViewTmp.setText(this.getResources().getText(R.string.Price).toString()+":" + driverAccount.getPriceAsString());

            Button button = (Button)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(driverAccount==null) {
                        popupWindow.dismiss();
                        try{
                        finish();
                        }catch(NullPointerException ne){}
                        return;
                    }

                    String secureCode = POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE.getText().toString();
                    if(secureCode==null){
                        Toast.makeText(BankCardPaymentActivity.this,"SecureCode==null",Toast.LENGTH_LONG);
                        return;
                    }

                    // An empty code shows a toast and leaves the popup open so the user can enter
                    // it and press OK again.
                    if(secureCode.length()==0){
                        Toast.makeText(BankCardPaymentActivity.this,BankCardPaymentActivity.this.getResources().getText(R.string.AlertErrorNoSecureCode).toString(),Toast.LENGTH_LONG).show();
                        return;
                    }

                    AccountsManager.bankCardSecureCode = secureCode;

                    // MakePayment only starts the payment request and returns true, so the
                    // activity stays open to receive the reply in onActivityResult; the finish
                    // below runs only on a false return.
                    Boolean pay = MakePayment(amount, driverAccount.BankCardPaymentDescription,secureCode,driverAccount.Phone,driverAccount.isBankCardPaymentFiscalization);


                    popupWindow.dismiss();
                    if(pay==false){
                        try{
                        finish();
                        }catch(NullPointerException ne){}
                        }

                    return;
                } // END onClick
            });

            button = (Button)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_CANCEL);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(popupWindow==null)return;
                    popupWindow.dismiss();
                    try{
                    finish();
                    }catch(NullPointerException ne){}
                } // END onClick
            });


        }catch(Exception e){
            // Any failure while wiring the popup is only logged, and the parameters request below
            // is still sent.
            LogUtils.log(e.getMessage());
        }

        // First round trip: the external app answers this action with a parameter table, and the
        // popup appears only after that reply. The new Intent carries no extras, so getExtras
        // returns null for the dump.
        Intent in = new Intent();
        in.setAction("ru.drarelor.GET_PARAMETERS");
        Bundle bundle = in.getExtras();
        Utils.dumpBundle(bundle);
        try{
		    startActivityForResult(in, RequestCode.GET_PARAMETERS.ordinal());
        }catch(ActivityNotFoundException ex){
            // When no installed app handles the action, the user is told and the activity ends
            // without showing the popup.
            Toast.makeText(BankCardPaymentActivity.this,BankCardPaymentActivity.this.getResources().getText(R.string.BankCardReaderNotFound).toString(),Toast.LENGTH_LONG).show();
            finish();
        }

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Comparing the content view with this instance's layout keeps a popup built by a newer
        // instance from being dismissed and cleared here.
        if (popupWindow != null && popupWindow.getContentView() == layout) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        LogUtils.log("onDestroy BankCardPaymentActivity");
    }


    protected Boolean MakePayment(double amount0,String Description,String secureCode,String PhoneNumber,Boolean isFiscalization) {
        // The amount is rounded to at most two decimals, e.g. 150.5 gives "150.5" and 99.999 gives
        // "100"; DecimalFormat uses the default locale, so the decimal separator follows it before
        // Utils.parseSum reads the text.
        String amount = new DecimalFormat("#.##").format(amount0);
        Intent in = new Intent();
        in.setAction("ru.drarelor.PAYMENT");

        Intent paymentInt = Utils.getDefaultParameters(in);
        paymentInt.putExtra("Amount", Utils.parseSum(amount));
        paymentInt.putExtra("SecureCode", secureCode);
        paymentInt.putExtra("Description", Description);
        paymentInt.putExtra("FullDescription", Description);

        // Phone is added only when the number is non-empty.
        if(PhoneNumber.length()>0) paymentInt.putExtra("Phone", PhoneNumber);

        paymentInt.putExtra("GetPayInfo", 1);

        // The Boolean is sent as the integer flag 1 or 0.
        if(!isFiscalization){
            paymentInt.putExtra("FiscalizationFlag", 0); // не фискализировать

        }else {
            paymentInt.putExtra("FiscalizationFlag", 1); // фискализировать чек
        }
        Utils.dumpBundle(paymentInt.getExtras());
        // Second round trip; the reply returns to onActivityResult under the CARD_PAYMENT ordinal.
        startActivityForResult(paymentInt, RequestCode.CARD_PAYMENT.ordinal());
        LogUtils.log("MakePayment 2can desc="+Description);

        return  true;
    }



    @SuppressWarnings("unused")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.log("onActivityResult 2can got result " + resultCode);
        String message = "";
        // Request codes are enum ordinals, so the two requests are told apart by their position in
        // RequestCode.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.GET_PARAMETERS.ordinal()) {
                if (data != null && data.hasExtra("TableParameters")) {
                    LogUtils.log("onActivityResult tableParameters");
                    // Parameters are saved in Settings before the popup is shown, so they are in
                    // place before the user can confirm a payment.
                    Settings.setParameters(data.getStringExtra("TableParameters"));

                    // Showing is posted to the activity window's queue rather than done inline. If the
                    // activity window has no valid token by then, BadTokenException is caught and
                    // only logged.
                    BankCardPaymentActivity.this.getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if(popupWindow !=null){
                                if(layout!=null){
                                    try {
                                        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                                    }catch(WindowManager.BadTokenException e){
                                        LogUtils.log("ADConfirm.showAtLocation");
                                    }
                                }
                            }
                        }
                    });

                } else {
                    // A successful reply without the table ends the activity without showing the
                    // popup.
                    finish();
                }
            } else if (requestCode == RequestCode.CARD_PAYMENT.ordinal()) {

                // Three reply shapes are handled: a "result" object, an "errorResult" object, or
                // plain extras led by "RRNCode"; anything else has every extra logged and ends the
                // activity.
                if (data != null && data.hasExtra("result")) {
                    LogUtils.log("onActivityResult result");
                    ParcelableObject resultObj = (ParcelableObject) data.getParcelableExtra("result");
                    if (resultObj instanceof APIPaymentResult) {

                        // The timestamp is shifted by the account's ServerTimeDiff to follow the
                        // server clock, e.g. local 10:00:05 with a difference of 5000 ms is
                        // recorded as 10:00:00.
                        String CreateDateTime = new SimpleDateFormat("dd.MM.yyyy H:mm:ss").format(System.currentTimeMillis() - driverAccount.ServerTimeDiff);

                        APIPaymentResult paymentResult = (APIPaymentResult)resultObj;

                        String CardNumber = paymentResult.CardNumber;
                        String Amount = new DecimalFormat("#.##").format(amount);
                        // The payment is queued as a "BANK" action carrying order key, time, card
                        // number, authorization code, RRN and amount, and sendCacheActions then
                        // pushes the queue.
                        driverAccount.CacheActionsObject.add("BANK", orderKeyDialog, CreateDateTime, CardNumber, paymentResult.AuthorizationCode, paymentResult.PaymentInfo.RRNCode,  Amount);
                        driverAccount.sendCacheActions();

                        Toast.makeText(BankCardPaymentActivity.this, BankCardPaymentActivity.this.getString(R.string.PaidWithCreditCard)+" №"+CardNumber, Toast.LENGTH_SHORT).show();
                        driverAccount.BankCardAmount=Amount;
                        driverAccount.BankCardRRN = paymentResult.PaymentInfo.RRNCode;
                    }
                    // The reply goes back to the caller with the request and result codes added;
                    // this is the only branch that sets a result.
                    data.putExtra("requestCode", requestCode);
                    data.putExtra("resultCode", resultCode);
                    setResult(resultCode, data);
                    finish();
                } else if (data != null && data.hasExtra("errorResult")) {
                    LogUtils.log("onActivityResult errorResult");
                    ParcelableObject errorResult = (ParcelableObject) data.getParcelableExtra("errorResult");
                    if (errorResult instanceof APIErrorResult) {
                        message = BankCardPaymentActivity.this.getString(R.string.MsgErrorBankCardMakePayment)+" "+((APIErrorResult) errorResult).ErrorText;
                        Toast.makeText(BankCardPaymentActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else if (data != null && data.hasExtra("RRNCode")) {
                    // short payment result: the fields come as plain extras
                    LogUtils.log("onActivityResult payment SHORT");
                    String CreateDateTime = new SimpleDateFormat("dd.MM.yyyy H:mm:ss").format(System.currentTimeMillis()-driverAccount.ServerTimeDiff);

                    // Same record as the full result, but a missing card number or authorization
                    // code is stored as an empty string.
                    String cardNumber="";
                    if(data.hasExtra("CardNumber")){
                        cardNumber=data.getStringExtra("CardNumber");
                    }
                    String authCode="";
                    if(data.hasExtra("AuthorizationCode")){
                        authCode=data.getStringExtra("AuthorizationCode");
                    }
                    String rrn = data.getStringExtra("RRNCode");
                    String Amount = new DecimalFormat("#.##").format(amount);

                    driverAccount.CacheActionsObject.add("BANK", orderKeyDialog, CreateDateTime, cardNumber, authCode, rrn, Amount);
                    driverAccount.sendCacheActions();

                    Toast.makeText(BankCardPaymentActivity.this, BankCardPaymentActivity.this.getString(R.string.PaidWithCreditCard)+" №"+cardNumber, Toast.LENGTH_SHORT).show();
                    driverAccount.BankCardAmount=Amount;
                    driverAccount.BankCardRRN = rrn;

                    finish();
                } else {
                    String result1 = "";
                     if (data != null && data.getExtras() != null)
                        for (String key : data.getExtras().keySet()) {
                            Object value = data.getExtras().get(key);
                            String newString = String.format("%s %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName()) + "|";
                            result1 += newString;
                        }
                    LogUtils.log("onActivityResult 2can unknoun result="+result1);
                    Toast.makeText(BankCardPaymentActivity.this, "2can unknoun result", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        } else {
            // On a non-OK result, the error text (or, failing that, the text for "ErrorCode") is
            // reported to the server as an MSGH command and shown as a toast.
            if (data != null && data.hasExtra("ErrorText")) {

                String ErrorText = data.getStringExtra("ErrorText");

                if (ErrorText == null || ErrorText.length() == 0) {
                    if (data.hasExtra("ErrorCode")) {
                        // ErrorCode is consulted only when ErrorText is empty, and the code's text
                        // replaces it; without a code the empty text stays.
                        APIResult errorResult = APIResult.getResult(data.getIntExtra("ErrorCode", 0));
                        ErrorText = errorResult.text;
                    }
                }

                String text2can = BankCardPaymentActivity.this.getString(R.string.MsgErrorBankCardMakePayment)+" "+ErrorText;

                // Double quotes are removed from the message so it cannot close the quoted Reason
                // value early.
                driverAccount.sendTCPCommand("MSGH Reason=\""+text2can.replace("\"", "")+"\"");

                Toast.makeText(BankCardPaymentActivity.this, text2can, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                finish();
            }
        }
        if (data == null) {
            LogUtils.log("onActivityResult 2can result data=null");
            finish();
        }
    }




}
