/*
 * Creates or edits one local taximeter account: its name, currency, prices and GPS speed and time
 * limits. An AccId of -1 builds a new account; any other value loads the stored one by key.
 * onCreate copies prices into the form through TypeUtils.floatToStr and whole-number limits
 * through Integer.toString. Save parses them back with TypeUtils.strToFloat and strToInt, with no
 * empty-field check. It then marks the account as local, appends a new account to
 * AccountsManager.driverAccountList, saves through LocalSettings.saveSettings and returns
 * RESULT_OK. Enabling is refused while an enabled non-local account has isUniAccLocal set.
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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class AccountLocalItemActivity extends Activity implements View.OnClickListener {

	/**
	 * Account key being edited; -1 means new. Set from the intent in onCreate and read again on
	 * Save.
	 */
	int account = -1;
	
	CheckBox accisAccountEnabled = null;
	
	/**
	 * Form fields are looked up once in onCreate and reused on Save, so both directions use the
	 * same views.
	 */
	EditText AccOneKmHourPrice 	= null;
	EditText AccHourPrice 		= null;
	EditText AccStopPrice 		= null;

	EditText AccPriceLanding 	= null;

	EditText AccGPSLimitSpeedTo 	= null;
	EditText AccGPSLimitTimeTo 		= null;
	EditText AccGPSLimitSpeedFrom 	= null;
	EditText AccGPSLimitTimeFrom 	= null;
	EditText AccGPSNoSatTime 		= null;	
	
	EditText AccTaxiName 		= null;	
	EditText AccNationalCurrency 	= null;
	EditText AccKmIncluded 			= null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	  
		if(!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.account_local);

		Bundle extras = getIntent().getExtras();
		
		//will be -1 if creating new account. Will be other if user is editing existing account
		account = extras.getInt("AccId");
		
		accisAccountEnabled = (CheckBox) findViewById(R.id.AccisAccountEnabled);
		AccTaxiName = (EditText) findViewById(R.id.AccTaxiName);
		AccNationalCurrency = (EditText) findViewById(R.id.AccNationalCurrency);
		AccOneKmHourPrice = (EditText) findViewById(R.id.AccOneKmHourPrice);
		AccHourPrice = (EditText) findViewById(R.id.AccHourPrice);
		AccStopPrice = (EditText) findViewById(R.id.AccStopPrice);
		AccPriceLanding = (EditText) findViewById(R.id.AccPriceLanding);
		AccGPSLimitSpeedTo = (EditText) findViewById(R.id.AccGPSLimitSpeedTo);
		AccGPSLimitTimeTo = (EditText) findViewById(R.id.AccGPSLimitTimeTo);
		AccGPSLimitSpeedFrom = (EditText) findViewById(R.id.AccGPSLimitSpeedFrom);
		AccGPSLimitTimeFrom = (EditText) findViewById(R.id.AccGPSLimitTimeFrom);
		AccGPSNoSatTime = (EditText) findViewById(R.id.AccGPSNoSatTime);
		AccKmIncluded = (EditText) findViewById(R.id.AccKmIncluded);

		// Each field is shown in the text form that Save later parses back: floats through
		// floatToStr, integers through Integer.toString.
		if (account > -1)
		{
			DriverAccount da = AccountsManager.getAccountByKey(account);

			accisAccountEnabled.setChecked(da.isEnabled);
			AccTaxiName.setText(da.AccountName);
			AccOneKmHourPrice.setText(TypeUtils.floatToStr(da.OneKmHourPrice));
            AccHourPrice.setText(TypeUtils.floatToStr(da.HourPrice));
            AccStopPrice.setText(TypeUtils.floatToStr(da.StopPrice));
			AccPriceLanding.setText(TypeUtils.floatToStr(da.PriceLanding));
			AccGPSLimitSpeedTo.setText(Integer.toString(da.GPSLimitSpeedTo));
			AccGPSLimitTimeTo.setText(Integer.toString(da.GPSLimitTimeTo));
			AccGPSLimitSpeedFrom.setText(Integer.toString(da.GPSLimitSpeedFrom));
			AccGPSLimitTimeFrom.setText(Integer.toString(da.GPSLimitTimeFrom));
			AccGPSNoSatTime.setText(Integer.toString(da.GPSNoSatTime));
			AccNationalCurrency.setText(da.NationalCurrency);
			AccKmIncluded.setText(TypeUtils.floatToStr(da.KmIncluded));
		}
		else 
		{
			// A new account starts enabled; every text field stays empty until the user fills it.
			accisAccountEnabled.setChecked(true);
		}
		
		
		Button AccountButtonSave = (Button) findViewById(R.id.AccountButtonSave);
        AccountButtonSave.setOnClickListener(this);

        Button AccountButtonCancel = (Button) findViewById(R.id.AccountButtonCancel);
        AccountButtonCancel.setOnClickListener(this);

        accisAccountEnabled.setFocusableInTouchMode(true);
        accisAccountEnabled.requestFocus();
    }
     
     public void onClick(View v){
        switch (v.getId()) {
        	case R.id.AccountButtonCancel:
                setResult(RESULT_CANCELED);
        		finish();
        		break;
        	
	    	case R.id.AccountButtonSave:

                //alloc or use existing account into accounts list
                DriverAccount da = null;
                // The key is computed before the account is added to the list, so both calls
                // return the same maximum.
                if(account==-1) {
                    da = new DriverAccount(AccountsManager.getAccountMaxKey() + 1);
                    // Same keying as the network editor: one above getAccountMaxKey().
                    da.accountInnerKey = AccountsManager.getAccountMaxKey() + 1;
                } else {
                    da = AccountsManager.getAccountByKey(account);
                }

                //if there is an enabled local UniAcc from the net list -> do not allow to enable this account
                boolean uniAccLocalExists = false;
                // Only accounts that are not local, have isUniAccLocal and are enabled block
                // enabling here, unlike the network editor, which checks JisUniAcc.
                for (int pageIdx=0; pageIdx<AccountsManager.driverAccountList.size(); pageIdx++) {
                    DriverAccount da_temp = AccountsManager.driverAccountList.get(pageIdx);
                    if( (!da_temp.isLocal) && (da_temp.isUniAccLocal) && da_temp.isEnabled ) {
                        uniAccLocalExists = true;
                        break;
                    }
                }

                // Example: with an enabled network account flagged isUniAccLocal in the list, this
                // account is saved disabled even if its checkbox is ticked.
                if (  !uniAccLocalExists  ) {
                    da.isEnabled = accisAccountEnabled.isChecked();
                } else {
                    da.isEnabled = false;
                }

                //tune simple account parameters with values after user input
                da.AccountName =  AccTaxiName.getText().toString();
                da.NationalCurrency =  AccNationalCurrency.getText().toString();
                // Every numeric field is parsed whatever its content; how empty or malformed text
                // is turned into a number is up to TypeUtils.
                da.OneKmHourPrice = TypeUtils.strToFloat(AccOneKmHourPrice.getText().toString());
                da.HourPrice = TypeUtils.strToFloat(AccHourPrice.getText().toString());
                da.StopPrice = TypeUtils.strToFloat(AccStopPrice.getText().toString());

                da.PriceLanding = TypeUtils.strToFloat(AccPriceLanding.getText().toString());

                da.GPSLimitSpeedTo = TypeUtils.strToInt(AccGPSLimitSpeedTo.getText().toString());
                da.GPSLimitTimeTo = TypeUtils.strToInt(AccGPSLimitTimeTo.getText().toString());
                da.GPSLimitSpeedFrom = TypeUtils.strToInt(AccGPSLimitSpeedFrom.getText().toString());
                da.GPSLimitTimeFrom = TypeUtils.strToInt(AccGPSLimitTimeFrom.getText().toString());
                da.GPSNoSatTime = TypeUtils.strToInt(AccGPSNoSatTime.getText().toString());

                da.KmIncluded = TypeUtils.strToFloat(AccKmIncluded.getText().toString());

                // Set on every save, so an account edited here is always stored as local
                // afterwards.
                da.isLocal = true;

                //add account to list
                if(this.account == -1) {
                    // Existing accounts were changed in place, so only a new one is appended.
                    AccountsManager.driverAccountList.add(da);
                }

                // Settings are persisted before the result returns, so the list screen redraws
                // from saved data.
                LocalSettings.saveSettings(AccountLocalItemActivity.this);
                
                //construct Intent with result: return Account ID    	    		
                Intent retData = new Intent();
                // For a new account the returned AccId is -1, not the key just assigned.
                retData.putExtra("AccId", this.account);

                setResult(RESULT_OK, retData);
                finish();
		    	 
    			break;
          }
    }
    
    // act when Activity , adding new JIS record, has returned results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
     
    @Override
    public void onBackPressed() {
        // Back finishes without setResult, so the list screen sees no RESULT_OK and does not
        // refresh.
        finish();
    }
    
    @Override
    protected void onPause() {

        super.onPause();
        LogUtils.log("onPause AccountLocalItemActivity");

        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Set while in front and cleared in onPause, so LocalSettings.currentOnTopActivity names
        // this editor only while it is visible.
        LocalSettings.currentOnTopActivity = AccountLocalItemActivity.this;

        LogUtils.log("onResume AccountLocalItemActivity");
    }
}
