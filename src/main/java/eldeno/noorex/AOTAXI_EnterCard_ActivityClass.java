/*
 * Shows the client card bound to a driver account and lets the driver look up, attach or detach a
 * card through text commands. onCreate reads the account id from the intent extra "AccId" and
 * fills the status fields from the account's stored card. It also registers a receiver for
 * "DDCard" broadcasts that rewrites those fields from lookup results. onClick sends commands
 * through Acc.SendTCPCommand: attaching needs a KEY that only a successful lookup sets, while
 * removal uses the key of the stored card. The static thisActivity and
 * EldeNoSettings.currentOnTopActivity expose the live instance to other code.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AOTAXI_EnterCard_ActivityClass extends Activity implements View.OnClickListener
{
    /**
     * Points at the instance created last; onDestroy clears it only while it still refers to that
     * same instance.
     */
    public static AOTAXI_EnterCard_ActivityClass thisActivity = null;
    private int Account = -1;
    private DriverAccount Acc = null;

    ///// controls
    private TextView CE_CardState = null;
    private TextView CE_ActiveBalance = null;
    private TextView CE_Discount = null;
    private TextView CE_HasCash = null;
    private EditText СE_CardNumber = null;

    private boolean isCardExists = false; // Такая карта уже есть у данного водителя
    private BroadcastReceiver BrReceiver = null;
    /**
     * Card key used by the attach and remove commands. It holds the stored card number as text
     * when the account already has a card; otherwise it stays empty until a lookup broadcast with
     * status 2 fills it.
     */
    private String KEY ="";

    private Button CE_ButtonOK = null;
    private Button CE_Find = null;
    private Button CE_Remove = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        if (!EldeNoSettings.isScreenRotate)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.card_enter);

        // getExtras() and "AccId" are read directly, so the starting intent must carry that extra.
        Account = getIntent().getExtras().getInt("AccId");

        if (Account == -1)
        {
            return;
        }

        Acc = EldeNoSettings.GetAccountByKey(Account);

        if (Acc == null)
        {
            return;
        }

        // A positive Acc.Card marks an existing card. Zero or a negative value leaves the screen
        // in lookup mode, with "---" placeholders in every status field.
        if (Acc.Card > 0)
        {
            isCardExists = true;
            KEY = Integer.toString(Acc.Card);
        }

        CE_CardState = (TextView)findViewById(R.id.CE_CardState);
        if (isCardExists)
        {
            CE_CardState.setText(this.getResources().getText(R.string.CardAdd).toString());
        }
        else
        {
            CE_CardState.setText("---");
        }


        CE_HasCash = (TextView)findViewById(R.id.CE_HasCash);
        if (isCardExists)
        {
            if (Acc.CardisHasCash)
            {
                CE_HasCash.setText(this.getResources().getText(R.string.Yes).toString());
            }
            else
            {
                CE_HasCash.setText(this.getResources().getText(R.string.No).toString());
            }
        }
        else
        {
            CE_HasCash.setText("---");
        }

        CE_ActiveBalance = (TextView)findViewById(R.id.CE_ActiveBalance);
        if (isCardExists)
        {
            // The pattern drops trailing zeros and keeps at most two decimals: 12.5 shows as
            // "12.5" and 3.0 as "3".
            DecimalFormat df = new DecimalFormat("#.##");
            CE_ActiveBalance.setText(df.format(Acc.CardActiveBalance));
        }
        else
        {
            CE_ActiveBalance.setText("---");
        }

        CE_Discount = (TextView)findViewById(R.id.CE_Discount);
        if (isCardExists)
        {
            CE_Discount.setText(Acc.DiscountsObject.GetDiscountDescription(2));
        }
        else
        {
            CE_Discount.setText("---");
        }

        СE_CardNumber = (EditText)findViewById(R.id.CE_CardNumberX);
        if (isCardExists)
        {
            СE_CardNumber.setText(Acc.CardNumber);
        }

        CE_ButtonOK = (Button)findViewById(R.id.CE_ButtonOK);
        CE_ButtonOK.setOnClickListener(this);
        // OK and Find are usable only without a card, and Remove only with one. All three stay
        // disabled unless the account allows entering client cards; Cancel is always enabled.
        CE_ButtonOK.setEnabled(!isCardExists && Acc.isEnterClientCard);

        CE_Remove = (Button)findViewById(R.id.CE_Remove);
        CE_Remove.setOnClickListener(this);
        CE_Remove.setEnabled(isCardExists && Acc.isEnterClientCard);

        CE_Find = (Button)findViewById(R.id.CE_Find);
        CE_Find.setOnClickListener(this);
        CE_Find.setEnabled(!isCardExists && Acc.isEnterClientCard);

        Button CE_ButtonCancel = (Button)findViewById(R.id.CE_ButtonCancel);
        CE_ButtonCancel.setOnClickListener(this);

        if (BrReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("DDCard");
            BrReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive (Context context, Intent intent)
                {

                    if (intent.getAction().equals("DDCard") && intent.hasExtra("DDCardInfo"))
                    {
                        // Every matching broadcast first resets the key and fields, so a new
                        // lookup result never mixes with the previous one. A status other than 0,
                        // 1 or 2 leaves only these resets and keeps the current state text.
                        KEY = "";
                        CE_ActiveBalance.setText("---");
                        CE_Discount.setText("---");
                        CE_HasCash.setText("---");

                        int CS = intent.getIntExtra("CS", 0);
                        if (CS == 0)
                        {
                            CE_CardState.setText(getResources().getText(R.string.NumberNotExists).toString());
                        }
                        else
                        if (CS == 1)
                        {
                            CE_CardState.setText(getResources().getText(R.string.CardIsDisabled).toString());
                        }
                        else
                        if (CS == 2)
                        {
                            KEY = intent.getStringExtra("KEY");
                            CE_ActiveBalance.setText(intent.getStringExtra("AB"));
                            // AB is shown as received text but also parsed, since the balance is
                            // compared with the minimum limit below.
                            float ActiveBalance = EldeNoSettings.StrToFloat(intent.getStringExtra("AB"));

                            CE_Discount.setText(intent.getStringExtra("DI"));
                            int CardisHasCash = EldeNoSettings.StrToInt(intent.getStringExtra("HC"));
                            float CardLimitMin = EldeNoSettings.StrToFloat(intent.getStringExtra("CL"));

                            CE_CardState.setText(getResources().getText(R.string.CardFound).toString());

                            // The limit check runs only for cards with HC equal to 1. For example,
                            // AB "40" and CL "50" give 40 < 50, so the state becomes
                            // CardBalanceLessLimit; HC "0" keeps CardFound whatever the balance.
                            if (CardisHasCash == 1)
                            {
                                CE_HasCash.setText(getResources().getText(R.string.Yes).toString());
                                if (ActiveBalance < CardLimitMin)
                                {
                                    CE_CardState.setText(getResources().getText(R.string.CardBalanceLessLimit).toString());
                                }
                                else
                                {
                                    CE_CardState.setText(getResources().getText(R.string.CardFound).toString());
                                }
                            }
                            else
                            {
                                CE_HasCash.setText(getResources().getText(R.string.No).toString());
                            }
                        }
                    }
                }
            };

            // From Android 13 (API 33) the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // broadcasts from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(BrReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(BrReceiver, filter);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.CE_Find:
                String CardNumber = СE_CardNumber.getText().toString();
                // An empty field sends nothing. Otherwise old results are cleared, and the state
                // shows WaitServer until a "DDCard" broadcast replaces it.
                if (CardNumber.length() != 0)
                {
                    KEY = "";
                    CE_ActiveBalance.setText("---");
                    CE_Discount.setText("---");
                    CE_HasCash.setText("---");
                    // The typed text goes inside quotes unchanged, e.g. 1234 becomes CARD
                    // NUM="1234".
                    Acc.SendTCPCommand("CARD NUM=\"" + CardNumber +"\"");
                    CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                }
                break;
            case R.id.CE_ButtonOK:
                // Attaching needs a key from a successful lookup, so pressing OK before one
                // arrives does nothing. The screen closes right after sending, without waiting for
                // a reply.
                if (!isCardExists && KEY.length() > 0)
                {
                    Acc.SendTCPCommand("CAIN KEY=\"" + KEY + "\"");
                    CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                    finish();
                }
                break;
            case R.id.CE_Remove:
                // For a stored card the key is Acc.Card as text, e.g. card 512 sends CADE
                // KEY="512".
                if (isCardExists && KEY.length() > 0)
                {
                    Acc.SendTCPCommand("CADE KEY=\"" + KEY + "\"");
                    CE_CardState.setText(getResources().getText(R.string.WaitServer).toString());
                    finish();
                }
                break;

            case R.id.CE_ButtonCancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is registered only after the account checks in onCreate pass, so the null
        // check covers early exits where nothing was registered.
        if (BrReceiver != null)
        {
            unregisterReceiver(BrReceiver);
        }
        BrReceiver = null;
        // Comparing with this keeps a newer instance that already set thisActivity from being
        // cleared when an older one is destroyed.
        if (thisActivity == this)
            thisActivity = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_EnterCard_ActivityClass");
        // Cleared on pause and set again in onResume, so currentOnTopActivity refers to this
        // screen only while it is in the foreground.
        EldeNoSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_EnterCard_ActivityClass");
    }
}
