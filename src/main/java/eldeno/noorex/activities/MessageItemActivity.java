/*
 * Composes a free-text message and sends it to the server through one of the driver accounts
 * allowed to send messages. onCreate fills the spinner with qualifying accounts, records their
 * keys in accountKeys in the same order, and preselects the account passed as AccId. The pattern
 * button opens MsgPatternActivity for a result, and its MSG text replaces the field. Save records
 * the message on the account and sends it as an MSGS command before closing with RESULT_OK.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class MessageItemActivity extends Activity implements View.OnClickListener {

    private Spinner spinner = null;
    private Button buttonMessagesPattern = null;
    // accountInnerKey of each spinner entry, by position
    private List<Integer> accountKeys = new ArrayList<Integer>();

    /**
     * Starts as the AccId extra and is replaced by the spinner's choice when the pattern button or
     * Save is pressed.
     */
    int account=-1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
        setContentView(R.layout.message);
        
        Intent intent = getIntent();
        Bundle b = intent.getExtras ();
        account = b.getInt ("AccId");
        
        EditText MsgStr=(EditText)findViewById(R.id.MsgStr);
        MsgStr.setText("");

        spinner = (Spinner) findViewById(R.id.AccountSpinner);
        List<String> list = new ArrayList<String>();
        int  selection = -1;
        DriverAccount driverAccount = null;
        // An account is listed only if it is enabled, not local, has its thread started and has
        // JSendMsg set. Spinner index n and accountKeys index n always name the same account.
        for(int n=0; n<AccountsManager.driverAccountList.size(); ++n){
            driverAccount = AccountsManager.driverAccountList.get(n);
            if(driverAccount.isEnabled
                    && !driverAccount.isLocal
                    && driverAccount.isThreadStart
                    && driverAccount.JSendMsg){
                list.add(driverAccount.AccountName);
                accountKeys.add(driverAccount.accountInnerKey);
                // For example, if accounts with keys 4 and 7 qualify and AccId is 7, selection
                // becomes 1. If AccId matches none, the spinner keeps its default first entry.
                if(driverAccount.accountInnerKey==account)selection = list.size() - 1;
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if(account>-1) {
            if(selection>-1)spinner.setSelection(selection);
        }

        Button MsgButtonSave=(Button)findViewById(R.id.MsgButtonSave);
        Button MsgButtonCancel=(Button)findViewById(R.id.MsgButtonCancel);

        MsgButtonSave.setOnClickListener(this);
        MsgButtonCancel.setOnClickListener(this);

        buttonMessagesPattern = (Button) findViewById(R.id.ButtonMessagesPattern);
        buttonMessagesPattern.setOnClickListener(this);
    }

    /**
     * Maps the spinner position back to the accountInnerKey listed there when onCreate built the
     * spinner, so the account shown is the one used even if another one stopped matching since.
     */
    private int getSelectedAccount() 
    {

        int selection = spinner.getSelectedItemPosition();
        if(selection == -1) return -1;

        return accountKeys.get(selection);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonMessagesPattern:
                // This is -1 when no account qualifies; it is passed on as is, and
                // MsgPatternActivity then shows its built-in patterns.
                account = getSelectedAccount(); 

                Intent intent = new Intent(this, MsgPatternActivity.class);

                Bundle b = new Bundle();
                b.putInt("AccId", account);
                intent.putExtras(b);
                // The result arrives in onActivityResult, which does not check the request code
                // because this is the only request started.
                startActivityForResult(intent, 0);
                break;

            case R.id.MsgButtonSave:

                account = getSelectedAccount(); 

                // With nothing selected, Save does nothing and the screen stays open.
                if(account==-1)
                    return;

                EditText MsgStr=(EditText)findViewById(R.id.MsgStr);

                DriverAccount driverAccount = AccountsManager.getAccountByKey(account);

                // addMsg gets the text unchanged; only the sent command has its quotes replaced.
                driverAccount.addMsg(0, account, MsgStr.getText().toString(), "", true, false, true, 0, 0, 0, 1);// 1 - сообщения
                // Double quotes become '*' so the text cannot end the quoted Message value early;
                // typing "hi" with quotes sends Message="*hi*".
                String cmnd = "MSGS Message=\"" + MsgStr.getText().toString().replace('\"', '*') + "\"";
                AccountsManager.getAccountByKey(account).sendTCPCommand(cmnd);
                setResult(RESULT_OK);
                finish();

                break;
            case R.id.MsgButtonCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an OK result with a non-null MSG replaces the text, so cancelling the picker keeps
        // what was typed.
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String str = intent.getStringExtra("MSG");
                if (str != null) ((EditText) findViewById(R.id.MsgStr)).setText(str);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so a caller waiting for one gets the default RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.log("onPause MessageItemActivity");
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume MessageItemActivity");
    }

}
