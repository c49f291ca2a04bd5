/*
 * Creates or edits one network driver account. The AccId extra is -1 for a new account; any other
 * value is a key looked up with AccountsManager.getAccountByKey. onCreate fills the form from the
 * account and its first server entry, and locks fields for accounts loaded from resources. Save
 * checks the server address, name, login and password in that order. It then writes the form onto
 * the DriverAccount, appends a new account to AccountsManager.driverAccountList, persists
 * everything with LocalSettings.saveSettings and returns RESULT_OK with the AccId. The
 * clear-servers button rewrites the server list from the form without saving settings or closing.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.ServerList;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class AccountItemActivity extends Activity implements View.OnClickListener {

	/**
	 * Account key being edited; -1 means a new account. It is read from the intent in onCreate and
	 * decides, in onClick, whether Save appends a new account or updates the stored one.
	 */
	int account = -1;
	
	CheckBox isAccountEnabled = null;
	CheckBox accountKeepAlive = null;
    CheckBox accLLShowZones = null;

    Button propButtonClearServers = null;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	  
		if(!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.account);
		

		
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a caller that omits AccId would open
		// account key 0 rather than a new one.
		account = extras.getInt("AccId");
		
		isAccountEnabled = (CheckBox) findViewById(R.id.isAccountEnabled);
		accountKeepAlive = (CheckBox) findViewById(R.id.AccountKeepAlive);
        accLLShowZones   = (CheckBox) findViewById(R.id.AccLLShowZones);

        propButtonClearServers = (Button) findViewById(R.id.PROP_BUTTON_CLEAR_SERVERS);

		// Any value above -1 is treated as the key of a stored account and loaded into the form.
		if (account > -1)
		{
			DriverAccount da = AccountsManager.getAccountByKey(account);

            ServerList.TServer serverFromList = null;
            // With an empty server list, the server fields stay blank.
            try {
                // Only the first server of the list is shown and edited here; further entries are
                // left untouched.
                serverFromList = da.ServerList.Value.get(0);
            }
            catch (IndexOutOfBoundsException e){
                serverFromList = null;
            }

			isAccountEnabled.setChecked(da.isEnabled);
			accLLShowZones.setChecked(da.AccLLShowZones);
			if (serverFromList != null)
				((EditText) findViewById(R.id.ServerPort)).setText(Integer.toString(serverFromList.Port));
			EditText taxiName = (EditText) findViewById(R.id.TaxiName);
			taxiName.setText(da.AccountName);
			if (serverFromList != null)
				((EditText) findViewById(R.id.JServerAddressMain)).setText(serverFromList.Address);
			EditText login = (EditText) findViewById(R.id.Login);
			login.setText(da.Login);
			((EditText) findViewById(R.id.Password)).setText(da.Password);
			accountKeepAlive.setChecked(da.TCPKeepAlive);
			
			// A resource-loaded account is forced enabled, keeps its name and hides the address
			// block. Its login is then locked if isLoadFromResourceLogin is set; otherwise a
			// JisUniAcc account is forced enabled again.
			if( da.isLoadFromResource ) {
				isAccountEnabled.setChecked(true);
				isAccountEnabled.setEnabled(false);
				taxiName.setEnabled(false);
				LinearLayout LLAddress = (LinearLayout) findViewById(R.id.AccLLAddress);
				LLAddress.setVisibility(View.GONE);
				if( da.isLoadFromResourceLogin )
					login.setEnabled(false);
				else
					if( da.JisUniAcc ) {
						isAccountEnabled.setChecked(true);
						isAccountEnabled.setEnabled(false);
					}
			}			
		}
		else 
		{
			// Defaults for a new account: enabled and TCP keep-alive on; all text fields start
			// empty.
			isAccountEnabled.setChecked(true);
			accountKeepAlive.setChecked(true);
		}
		
		
		Button AccountButtonSave = (Button) findViewById(R.id.AccountButtonSave);
        AccountButtonSave.setOnClickListener(this);

        Button AccountButtonCancel = (Button) findViewById(R.id.AccountButtonCancel);
        AccountButtonCancel.setOnClickListener(this);

        propButtonClearServers = (Button) findViewById(R.id.PROP_BUTTON_CLEAR_SERVERS);
        // A new account has no stored server list to clear yet, so the button is hidden and never
        // wired.
        if(account == -1)
            propButtonClearServers.setVisibility(View.GONE);
        else
            propButtonClearServers.setOnClickListener(this);

        // Moving focus to the checkbox keeps it off the text fields when the form opens.
        isAccountEnabled.setFocusableInTouchMode(true);
        isAccountEnabled.requestFocus();
     }
    
     public void onClick(View v){

        switch (v.getId()) {

        	case R.id.AccountButtonCancel:
                setResult(RESULT_CANCELED);
        		finish();
        		break;

            case R.id.PROP_BUTTON_CLEAR_SERVERS: {
                DriverAccount da = AccountsManager.getAccountByKey(account);

                // All servers are removed, then the address and port currently in the form are
                // added. This changes the in-memory account only; nothing is saved until Save is
                // pressed.
                da.ServerList.Value.clear();

                int serverPort 	= TypeUtils.strToInt(((EditText) findViewById(R.id.ServerPort)).getText().toString());
                String serverAddr	= ((EditText) findViewById(R.id.JServerAddressMain)).getText().toString();
                da.ServerList.addServer(serverAddr, serverPort, true);
                break;
            }
        	
	    	case R.id.AccountButtonSave: {
	
	    			int serverPort 	= TypeUtils.strToInt(((EditText) findViewById(R.id.ServerPort)).getText().toString());
	    			String serverAddr	= ((EditText) findViewById(R.id.JServerAddressMain)).getText().toString();
	    			
	    			// The checks run in order: address, name, login, password. Only the first
	    			// failure is reported and the activity stays open. The port is not checked, so
	    			// an unparsable port goes through TypeUtils.strToInt as entered.
	    			if(serverAddr.length()==0)
	    			{
	    				LocalSettings.showMessage(getResources().getText(R.string.AlertNoServer).toString(),this);
	    			}
	    			else
	    			{
		    			EditText et_taxiName 	= (EditText) findViewById(R.id.TaxiName);
		    			EditText et_login 		= (EditText) findViewById(R.id.Login);
		    			EditText et_password 	= (EditText) findViewById(R.id.Password);
		    			
		    			String taxiName 	= et_taxiName.getText().toString();
		    			String login 		= et_login.getText().toString();
		    			String password 	= et_password.getText().toString();
		    									
		    	    	if (taxiName.length() == 0 ) 
		    	    	{
		    	    		LocalSettings.showMessage(getResources().getText(R.string.AlertNoAccountName).toString(),this);
		    	    	}
		    			else
		    			if (login.length() == 0 ) 
		    	    	{
		    	    		LocalSettings.showMessage(getResources().getText(R.string.AlertNoAccountLogin).toString(),this);
		    	    	}
		    	    	else
		    	    	if (password.length() == 0 ) 
		    	    	{
		    	    		LocalSettings.showMessage(getResources().getText(R.string.AlertNoAccountPassword).toString(),this);
		    	    	}		
		    	    	else
		    	    	{
		    	    		//check if page with account exist
		    	    		DriverAccount da = null;
		    	    		if(this.account==-1)
		    	    		{
		    	    			// The key is one above getAccountMaxKey(); its order lists carry
		    	    			// the same key.
		    	    			da = new DriverAccount(AccountsManager.getAccountMaxKey() + 1);		

                                // getAccountMaxKey() is called twice before the new account is
                                // added to the list, so both calls agree. For example, a maximum
                                // key of 4 gives 5 for both the constructor key and
                                // accountInnerKey.
                                da.accountInnerKey = AccountsManager.getAccountMaxKey() + 1;

		    	    			da.ServerList.addServer( serverAddr, serverPort, true);
		    	    		} else {
		    	    			da = AccountsManager.getAccountByKey(this.account);
                                // An existing account with no servers gets the form's server
                                // added. Otherwise its first server is changed in place and the
                                // others keep their values.
                                if ( (da.ServerList.Value.size() == 0) ) {
                                    da.ServerList.addServer(serverAddr,serverPort,true);
                                }
                                else {
                                    ServerList.TServer selectedServer = da.ServerList.Value.get(0);
                                    selectedServer.Address = serverAddr;
                                    selectedServer.Port = serverPort;
                                }
		    	    			}
                            da.AccountName = taxiName;
                            da.Login = login;
                            da.Password = password;
                            da.TCPKeepAlive = accountKeepAlive.isChecked();
                            da.AccLLShowZones = accLLShowZones.isChecked();

                            //if there is a UniAcc in the list -> do not allow to enable other accounts
                            boolean uniAccLocalExists = false;
                            // The scan covers the whole list, including this account when it is
                            // being edited, so an existing JisUniAcc account finds itself.
                            for (int pageIdx=0; pageIdx<AccountsManager.driverAccountList.size(); pageIdx++) {
                                DriverAccount da_temp = AccountsManager.driverAccountList.get(pageIdx);
                                if( da_temp.JisUniAcc ) {
                                    uniAccLocalExists = true;
                                    break;
                                }
                            }


		    	    		//take the checkbox state unless another UniAcc blocks this account
		    	    		if (  !uniAccLocalExists  || da.JisUniAcc  ) {
                                da.isEnabled = ((CheckBox) findViewById(R.id.isAccountEnabled)).isChecked();
                            } else {
                                da.isEnabled = false;
                            }

                            // Applied after the rule above, so the local-only flavor disables
                            // network accounts in every case.
                            if( FlavorUtils.isLocalOnlyTaximeter() )
                                da.isEnabled = false;

		    	    		//add account to list
		    	    		if(this.account == -1) {
                                // Only new accounts are appended; an edited account is already the
                                // object held in the list and was changed in place.
                                AccountsManager.driverAccountList.add(da);
                            }
		    	    			
		    	    		// Settings are written before the result is set, so the list screen
		    	    		// redraws from saved data.
		    	    		LocalSettings.saveSettings(AccountItemActivity.this);
		    	    		
		    	    		//construct Intent with result: return Account ID    	    		
		    	        	Intent retData = new Intent();
		    	        	// For a new account this returns -1, not the key just assigned.
		    	        	retData.putExtra("AccId", this.account);
		    	        	//mark that we are exit using "Save" button
		    	        	setResult(RESULT_OK, retData);		    	    		
		    	        	finish();
		    	    	}    				    			

	    			}
    			break;
	    	}
          }
    }
    
    // act when Activity , adding new JIS record, has returned results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // Back finishes without setResult, so the caller receives no RESULT_OK and does not
        // refresh its list.
        finish();
    }  
    
    @Override
    protected void onPause() {

        super.onPause();
        LogUtils.log("onPause AccountItemActivity");

        // Cleared on pause and set again in onResume, so currentOnTopActivity points here only
        // while this editor is in front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {

        super.onResume();

        LocalSettings.currentOnTopActivity = AccountItemActivity.this;

        LogUtils.log("onResume AccountItemActivity");
    }
}
