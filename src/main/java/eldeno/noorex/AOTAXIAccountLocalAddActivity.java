/*
 * Edits one local account, or creates one when the AccId extra is -1. onCreate copies the
 * account's pricing, GPS limit and currency values into text fields, using FloatToStr for decimals
 * and Integer.toString for whole numbers. Save reads them back with StrToFloat and StrToInt and
 * marks the account local. It keeps the account disabled while an enabled network account has
 * isUniAccLocal set. It then appends a new account to EldeNoSettings.Accounts, saves settings and
 * returns RESULT_OK with the original AccId. Unlike the network editor, Save checks no field for
 * emptiness.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class AOTAXIAccountLocalAddActivity extends Activity implements View.OnClickListener
{
	/**
	 * Key of the account being edited; -1 means a new account, the value the list screen sends for
	 * both add paths.
	 */
	int Account=-1;

	CheckBox AccisAccountEnabled=null;
	EditText AccOneKmHourPrice=null;
	EditText AccHourPrice=null;
	EditText AccStopPrice=null;
	EditText AccPriceLanding=null;
	EditText AccGPSLimitSpeedTo=null;
	EditText AccGPSLimitTimeTo=null;
	EditText AccGPSLimitSpeedFrom=null;
	EditText AccGPSLimitTimeFrom=null;
	EditText AccGPSNoSatTime=null;
	EditText AccTaxiName=null;
	EditText AccNationalCurrency=null;
	EditText AccKmIncluded=null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!EldeNoSettings.isScreenRotate)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.account_local);

		Bundle extras = getIntent().getExtras();
		// As in the network editor, AccId must be present; a missing key reads as 0.
		Account=extras.getInt("AccId");

		AccisAccountEnabled=(CheckBox)findViewById(R.id.AccisAccountEnabled);
		AccTaxiName=(EditText)findViewById(R.id.AccTaxiName);
		AccNationalCurrency=(EditText)findViewById(R.id.AccNationalCurrency);

		AccOneKmHourPrice=(EditText)findViewById(R.id.AccOneKmHourPrice);
		AccHourPrice=(EditText)findViewById(R.id.AccHourPrice);
		AccStopPrice=(EditText)findViewById(R.id.AccStopPrice);
		AccPriceLanding=(EditText)findViewById(R.id.AccPriceLanding);
		AccGPSLimitSpeedTo=(EditText)findViewById(R.id.AccGPSLimitSpeedTo);
		AccGPSLimitTimeTo=(EditText)findViewById(R.id.AccGPSLimitTimeTo);
		AccGPSLimitSpeedFrom=(EditText)findViewById(R.id.AccGPSLimitSpeedFrom);
		AccGPSLimitTimeFrom=(EditText)findViewById(R.id.AccGPSLimitTimeFrom);
		AccGPSNoSatTime=(EditText)findViewById(R.id.AccGPSNoSatTime);
		AccKmIncluded=(EditText)findViewById(R.id.AccKmIncluded);

		// Every field is filled only for an existing account; a new account shows empty fields
		// apart from the enabled checkbox.
		if (Account>-1)
		{
			DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);

			AccisAccountEnabled.setChecked(Acc.isEnabled);

			AccTaxiName.setText(Acc.AccountName);
			// Decimal values go through FloatToStr so that StrToFloat can read them back on save.
			AccOneKmHourPrice.setText(EldeNoSettings.FloatToStr(Acc.OneKmHourPrice));
			AccHourPrice.setText(EldeNoSettings.FloatToStr(Acc.HourPrice));
			AccStopPrice.setText(EldeNoSettings.FloatToStr(Acc.StopPrice));
			AccPriceLanding.setText(EldeNoSettings.FloatToStr(Acc.PriceLanding));
			AccGPSLimitSpeedTo.setText(Integer.toString(Acc.GPSLimitSpeedTo));
			AccGPSLimitTimeTo.setText(Integer.toString(Acc.GPSLimitTimeTo));
			AccGPSLimitSpeedFrom.setText(Integer.toString(Acc.GPSLimitSpeedFrom));
			AccGPSLimitTimeFrom.setText(Integer.toString(Acc.GPSLimitTimeFrom));
			AccGPSNoSatTime.setText(Integer.toString(Acc.GPSNoSatTime));
			AccNationalCurrency.setText(Acc.NationalCurrency);
			AccKmIncluded.setText(EldeNoSettings.FloatToStr(Acc.KmIncluded));

		}
		else
		{
			// A new account starts enabled; Save may still store it disabled because of the
			// restriction check.
			AccisAccountEnabled.setChecked(true);

		}

		Button AccountButtonSave = (Button)findViewById(R.id.AccountButtonSave);
		AccountButtonSave.setOnClickListener(this);

		Button AccountButtonCancel = (Button)findViewById(R.id.AccountButtonCancel);
		AccountButtonCancel.setOnClickListener(this);

		AccisAccountEnabled.setFocusableInTouchMode(true);
		AccisAccountEnabled.requestFocus();

	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.AccountButtonSave:

			DriverAccount Acc = null;

			if(Account == -1)
			{

				// The inner key is one more than the current maximum, e.g. with keys 2 and 5
				// stored the new account gets key 6.
				Acc = new DriverAccount(EldeNoSettings.Accounts.size());
				Acc.AccountInnerKey=EldeNoSettings.GetAccountMaxKey()+1;
			}
			else
			{
				Acc=EldeNoSettings.GetAccountByKey(Account);
			}

			// An enabled network account with the local restriction keeps local accounts disabled
			boolean isAccLocalRestricted=false;
			// Only network accounts count (isLocal false), so local accounts, including the one
			// being edited, never trigger the restriction.
			for (int i=0; i < EldeNoSettings.Accounts.size(); i++)
			{
				DriverAccount Acc1=EldeNoSettings.Accounts.get(i);
				if((!Acc1.isLocal) && Acc1.isUniAccLocal && Acc1.isEnabled)
				{
					isAccLocalRestricted=true;
					break;
				}
			}

			// The checkbox is honoured only when no restricting account exists; otherwise the
			// account is stored disabled whatever the user ticked.
			if(!isAccLocalRestricted)
				Acc.isEnabled=AccisAccountEnabled.isChecked();
			else
				Acc.isEnabled=false;

			// Every field is copied without validation; whatever StrToFloat or StrToInt return for
			// empty or malformed text is stored as is.
			Acc.AccountName=AccTaxiName.getText().toString();
			Acc.NationalCurrency=AccNationalCurrency.getText().toString();
			Acc.OneKmHourPrice=EldeNoSettings.StrToFloat(AccOneKmHourPrice.getText().toString());
			Acc.HourPrice=EldeNoSettings.StrToFloat(AccHourPrice.getText().toString());
			Acc.StopPrice=EldeNoSettings.StrToFloat(AccStopPrice.getText().toString());
			Acc.PriceLanding=EldeNoSettings.StrToFloat(AccPriceLanding.getText().toString());
			Acc.GPSLimitSpeedTo=EldeNoSettings.StrToInt(AccGPSLimitSpeedTo.getText().toString());
			Acc.GPSLimitTimeTo=EldeNoSettings.StrToInt(AccGPSLimitTimeTo.getText().toString());
			Acc.GPSLimitSpeedFrom=EldeNoSettings.StrToInt(AccGPSLimitSpeedFrom.getText().toString());
			Acc.GPSLimitTimeFrom=EldeNoSettings.StrToInt(AccGPSLimitTimeFrom.getText().toString());
			Acc.GPSNoSatTime=EldeNoSettings.StrToInt(AccGPSNoSatTime.getText().toString());
			Acc.KmIncluded=EldeNoSettings.StrToFloat(AccKmIncluded.getText().toString());
			// Set on every save, so an account saved here always counts as local.
			Acc.isLocal=true;

			// Only a new account is appended; an edited one was changed through the object
			// GetAccountByKey returned, and settings are saved in both cases.
			if(Account == -1)
				EldeNoSettings.Accounts.add(Acc);
			EldeNoSettings.saveSettings(this);

			Intent resultIntent = new Intent();
			// Returns the key that was passed in, which is -1 for a new account.
			resultIntent.putExtra("AccId", Account);
			setResult(RESULT_OK, resultIntent);

			finish();
			break;

		case R.id.AccountButtonCancel:

			// Cancel changes nothing, so the caller's list is not refreshed.
			setResult(RESULT_CANCELED);
			finish();

			break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes without setting a result, which the caller receives as RESULT_CANCELED.
		finish();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXIAccountLocalAddActivity");
		// Cleared on pause; the screen that comes to the front sets it again in its own onResume.
		EldeNoSettings.currentOnTopActivity=null;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks this editor as the foreground screen.
		EldeNoSettings.currentOnTopActivity=this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXIAccountLocalAddActivity");
	}

}
