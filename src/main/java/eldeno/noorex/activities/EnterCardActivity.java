/*
 * Lets the user look up a client card by number and attach it to or detach it from a driver
 * account. When acc.Card is positive, onCreate fills the state, balance, discount and cash fields
 * from the account's stored card. It enables OK and Find only without a stored card and Remove
 * only with one, all three also depending on acc.isEnterClientCard. Find sends a CARD command; the
 * reply arrives as a broadcast through LocalMessageService, and the receiver fills the fields and
 * stores the card KEY. OK sends CAIN and Remove sends CADE with that KEY, then the screen closes.
 * onDestroy unregisters the receiver and clears the static reference.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class EnterCardActivity extends Activity implements View.OnClickListener {

    private int accountId = -1;
    private DriverAccount acc = null;

    private TextView CE_CardState = null;
    private TextView CE_ActiveBalance = null;
    private TextView CE_Discount = null;
    private TextView CE_HasCash = null;
    private EditText CE_CardNumber = null;

    /**
     * Set once in onCreate from acc.Card and never changed, so button states chosen there stay
     * fixed while the screen is open.
     */
    private boolean cardExists = false;

    private BroadcastReceiver brReceiver = null;
    /**
     * An empty KEY means there is no card to act on; OK and Remove do nothing then. It starts from
     * acc.Card, is cleared by Find and by every reply, and is filled only by a reply with CS 2.
     */
    private String KEY = "";

    private Button CE_ButtonOK = null;
    private Button CE_Find= null;
    private Button CE_Remove = null;


    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer instance's value is not wiped.
     */
    public static EnterCardActivity thisActivity;

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = EnterCardActivity.this;

        if (!LocalSettings.isScreenRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.card_enter);

        accountId = getIntent().getExtras().getInt("AccId");

        // These early returns leave the layout shown with no button listeners and no receiver.
        if (accountId == -1)
            return;

        acc = AccountsManager.getAccountByKey(accountId);
        if (acc == null)
            return;

        // Example: acc.Card 4521 gives cardExists true and KEY "4521".
        if (acc.Card > 0) {
            cardExists = true;
            KEY = Integer.toString(acc.Card);
        }

        CE_CardState = (TextView) findViewById(R.id.CE_CardState);
        if (cardExists) {
            CE_CardState.setText(getResources().getText(R.string.CardAdd).toString());
        } else CE_CardState.setText("---");

        CE_HasCash = (TextView) findViewById(R.id.CE_HasCash);
        if (cardExists) {
            if (acc.CardisHasCash) {
                CE_HasCash.setText(getResources().getText(R.string.Yes).toString());
            } else {
                CE_HasCash.setText(getResources().getText(R.string.No).toString());
            }
        } else {
            CE_HasCash.setText("---");
        }

        CE_ActiveBalance = (TextView) findViewById(R.id.CE_ActiveBalance);
        if (cardExists) {
            // "#.##" prints at most two decimals and drops trailing zeros: 12.50 shows as "12.5",
            // 3.456 as "3.46".
            CE_ActiveBalance.setText(new DecimalFormat("#.##").format(acc.CardActiveBalance));
        } else CE_ActiveBalance.setText("---");

        CE_Discount = (TextView) findViewById(R.id.CE_Discount);
        if (cardExists) {
            CE_Discount.setText(acc.DiscountsObject.GetDiscountDescription(2));
        } else CE_Discount.setText("---");

        CE_CardNumber = (EditText) findViewById(R.id.CE_CardNumberX);
        if (cardExists) {
            CE_CardNumber.setText(acc.CardNumber);
        }

        CE_ButtonOK = (Button) findViewById(R.id.CE_ButtonOK);
        CE_ButtonOK.setOnClickListener(this);
        CE_ButtonOK.setEnabled(!cardExists && acc.isEnterClientCard);

        CE_Remove = (Button) findViewById(R.id.CE_Remove);
        CE_Remove.setOnClickListener(this);
        CE_Remove.setEnabled(cardExists && acc.isEnterClientCard);

        CE_Find = (Button) findViewById(R.id.CE_Find);
        CE_Find.setOnClickListener(this);
        CE_Find.setEnabled(!cardExists && acc.isEnterClientCard);

        Button CE_ButtonCancel =(Button) findViewById(R.id.CE_ButtonCancel);
        CE_ButtonCancel.setOnClickListener(this);

        // Registered once per instance; it handles only intents that carry the "DDCardInfo" extra.
        if (brReceiver == null) {
            brReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("DDCardInfo")) {
                        KEY = "";
                        CE_ActiveBalance.setText("---");
                        CE_Discount.setText("---");
                        CE_HasCash.setText("---");
                        // A missing CS reads as 0, which shows the not-exists text. Only CS 2 sets
                        // KEY and the detail fields; 1 shows the disabled text.
                        int CS = intent.getIntExtra("CS", 0);
                        if (CS == 0) {
                            CE_CardState.setText(getResources().getText(R.string.NumberNotExists).toString());
                        } else if (CS == 1) {
                            CE_CardState.setText(getResources().getText(R.string.CardIsDisabled).toString());
                        } else if (CS == 2) {
                            KEY = intent.getStringExtra("KEY");
                            CE_ActiveBalance.setText(intent.getStringExtra("AB"));
                            float cardActiveBalance = TypeUtils.strToFloat(intent.getStringExtra("AB"));
                            CE_Discount.setText(intent.getStringExtra("DI"));
                            int hasCash = TypeUtils.strToInt(intent.getStringExtra("HC"));
                            float cardLimit = TypeUtils.strToFloat(intent.getStringExtra("CL"));
                            CE_CardState.setText(getResources().getText(R.string.CardFound).toString());
                            if (hasCash == 1) {
                                CE_HasCash.setText(getResources().getText(R.string.Yes).toString());
                                // With cash enabled, the balance is compared to the limit.
                                // Example: AB "50" and CL "100" show the less-than-limit text, yet
                                // KEY is still set from this reply.
                                if (cardActiveBalance < cardLimit) {
                                    CE_CardState.setText(getResources().getText(R.string.CardBalanceLessLimit).toString());
                                } else {
                                    CE_CardState.setText(getResources().getText(R.string.CardFound).toString());
                                }
                            } else {
                                CE_HasCash.setText(getResources().getText(R.string.No).toString());
                            }
                        }
                    }
                }
            };

            LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CE_ButtonCancel:
                finish(); break;
            case R.id.CE_ButtonOK:
                if (!cardExists) {
                    // OK acts only without a stored card and after a lookup has set KEY; otherwise
                    // it does nothing.
                    if (KEY.length() > 0) {
                        acc.sendTCPCommand("CAIN KEY=\"" + KEY + "\"");
                        CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                        finish();
                        break;
                    }
                }
                break;
            case R.id.CE_Find:
                String cardNumber = CE_CardNumber.getText().toString();
                if (cardNumber.length() == 0) {
                    break;
                }
                // KEY and the detail fields are cleared before sending, so OK stays inactive until
                // a reply with CS 2 arrives.
                KEY = "";
                CE_ActiveBalance.setText("---");
                CE_Discount.setText("---");
                CE_HasCash.setText("---");
                acc.sendTCPCommand("CARD NUM=\"" + cardNumber + "\"");
                CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                break;
            case R.id.CE_Remove:
                if (cardExists) {
                    // Remove uses the KEY taken from acc.Card, unless a reply has cleared it.
                    if (KEY.length() > 0) {
                        acc.sendTCPCommand("CADE KEY=\"" + KEY + "\"");
                        CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                        finish();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered here and not in onPause, so replies still update the fields while the
        // activity is in the background.
        if (brReceiver != null)
            LocalMessageService.unregisterReceiver(brReceiver);
        brReceiver = null;

        if (thisActivity == this)
            thisActivity = null;
    }

    @Override
    protected void onPause()  {
        super.onPause();
        LogUtils.log("onPause EnterCardActivity");
        // Cleared on pause and set again on resume, so it names this activity only while it is in
        // front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()  {
        super.onResume();

        LocalSettings.currentOnTopActivity = EnterCardActivity.this;
        LogUtils.log("onResume EnterCardActivity");
    }
}
