/*
 * Edits one network account, or creates one when the AccId extra is -1. onCreate fills the form
 * from the account with that key and locks fields for accounts loaded from resources. Save checks
 * that server address, name, login and password are not empty. It then writes the form into the
 * account, forces the account disabled while any stored account is universal, appends a new
 * account to EldeNoSettings.Accounts, saves settings and returns RESULT_OK with the original
 * AccId. The clear servers button replaces the account's whole server list with the one address
 * and port typed in the form.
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
import android.widget.LinearLayout;

public class AOTAXIAccountAddActivity extends Activity implements View.OnClickListener
{
	/**
	 * Key of the account being edited; -1 means a new account and also selects the new-account
	 * defaults and the hidden clear button.
	 */
	int Account=-1;
	CheckBox isAccountEnabled=null;
	CheckBox AccountKeepAlive=null;
	CheckBox AccLLShowZones=null;
	Button PROP_BUTTON_CLEAR_SERVERS=null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!EldeNoSettings.isScreenRotate)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.account);

		Bundle extras = getIntent().getExtras();
		// Callers must put AccId in the extras; Bundle.getInt returns 0 for a missing key, which
		// would open the account with key 0 for editing.
		Account=extras.getInt("AccId");
		isAccountEnabled=(CheckBox)findViewById(R.id.isAccountEnabled);
		AccountKeepAlive=(CheckBox)findViewById(R.id.AccountKeepAlive);
		AccLLShowZones=(CheckBox)findViewById(R.id.AccLLShowZones);

		PROP_BUTTON_CLEAR_SERVERS=(Button)findViewById(R.id.PROP_BUTTON_CLEAR_SERVERS);

		if (Account>-1)
		{
			DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);

			// Null means the port and address fields are left empty below.
			TServerList.TServer Obj=null;
			try
			{
				// Only the first server is shown and edited. With an empty server list, get(0)
				// throws and the server fields stay blank.
				Obj=Acc.ServerList.Value.get(0);
			}
			catch(IndexOutOfBoundsException e)
			{
				Obj=null;
			}

			// The checkbox is set from the stored flag first; the resource branch below may
			// override it to checked.
			isAccountEnabled.setChecked(Acc.isEnabled);
			AccLLShowZones.setChecked(Acc.AccLLShowZones);

			EditText ServerPort = (EditText)findViewById(R.id.ServerPort);
			if(Obj!=null)
				ServerPort.setText(Integer.toString(Obj.Port));

			EditText TaxiName = (EditText)findViewById(R.id.TaxiName);
			TaxiName.setText(Acc.AccountName);

			EditText JServerAddressMain = (EditText)findViewById(R.id.JServerAddressMain);
			if(Obj!=null)
				JServerAddressMain.setText(Obj.Address);

			EditText Login = (EditText)findViewById(R.id.Login);
			Login.setText(Acc.Login);

			EditText Password = (EditText)findViewById(R.id.Password);
			Password.setText(Acc.Password);

			AccountKeepAlive.setChecked(Acc.TCPKeepAlive);

			// Accounts loaded from resources may not be renamed, readdressed or disabled
			if(Acc.isLoadFromResource)
			{
				isAccountEnabled.setChecked(true);
				isAccountEnabled.setEnabled(false);
				TaxiName.setEnabled(false);

				LinearLayout AccLLAddress=(LinearLayout)findViewById(R.id.AccLLAddress);
				AccLLAddress.setVisibility(View.GONE);

				// A resource account with a fixed login also has its login field locked; otherwise
				// only the checkbox lock is repeated for a universal account.
				if(Acc.isLoadFromResourceLogin)
				{
					Login.setEnabled(false);
				}
				else if(Acc.JisUniAcc)
				{
					isAccountEnabled.setChecked(true);
					isAccountEnabled.setEnabled(false);
				}

			}
		}
		else
		{
			// A new account starts enabled and with keep-alive on; every other field starts empty.
			isAccountEnabled.setChecked(true);
			AccountKeepAlive.setChecked(true);
		}

		Button AccountButtonSave = (Button)findViewById(R.id.AccountButtonSave);
		AccountButtonSave.setOnClickListener(this);

		Button AccountButtonCancel = (Button)findViewById(R.id.AccountButtonCancel);
		AccountButtonCancel.setOnClickListener(this);

		// Looks up the same view already stored in onCreate, so the field still refers to the same
		// button.
		PROP_BUTTON_CLEAR_SERVERS=(Button)findViewById(R.id.PROP_BUTTON_CLEAR_SERVERS);

		// A new account has no stored server list to clear, so the button is hidden.
		if(Account==-1)
		{
			PROP_BUTTON_CLEAR_SERVERS.setVisibility(View.GONE);
		}
		else
		{
			PROP_BUTTON_CLEAR_SERVERS.setOnClickListener(this);
		}

		isAccountEnabled.setFocusableInTouchMode(true);
		// Gives initial focus to the checkbox rather than to the first text field.
		isAccountEnabled.requestFocus();

	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Drops every stored server and adds back only the typed address and port. This branch
		// neither validates the fields nor saves settings or finishes, so the change is held in
		// memory until Save runs.
		case R.id.PROP_BUTTON_CLEAR_SERVERS:

			DriverAccount Acc=EldeNoSettings.GetAccountByKey(Account);
			Acc.ServerList.Value.clear();

			EditText ServerPort = (EditText)findViewById(R.id.ServerPort);
			int iServerPort=EldeNoSettings.StrToInt(ServerPort.getText().toString());

			EditText JServerAddressMain = (EditText)findViewById(R.id.JServerAddressMain);
			String sJServerAddressMain=JServerAddressMain.getText().toString();

			Acc.ServerList.AddServer(sJServerAddressMain, iServerPort, true);

			break;

		case R.id.AccountButtonSave:

			// Checks run in the order address, name, login, password; the first empty one shows
			// its message and breaks, leaving the screen open with nothing changed.
			ServerPort = (EditText)findViewById(R.id.ServerPort);
			iServerPort=EldeNoSettings.StrToInt(ServerPort.getText().toString());

			JServerAddressMain = (EditText)findViewById(R.id.JServerAddressMain);
			sJServerAddressMain=JServerAddressMain.getText().toString();

			if (sJServerAddressMain.length() == 0)
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertNoServer).toString(), this);
				break;
			}

			EditText TaxiName = (EditText)findViewById(R.id.TaxiName);
			EditText Login = (EditText)findViewById(R.id.Login);
			EditText Password = (EditText)findViewById(R.id.Password);

			String sTaxiName=TaxiName.getText().toString();
			String sLogin=Login.getText().toString();
			String sPassword=Password.getText().toString();

			if (sTaxiName.length() == 0)
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertNoAccountName).toString(), this);
				break;
			}

			if (sLogin.length() == 0)
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertNoAccountLogin).toString(), this);
				break;
			}


			if (sPassword.length() == 0)
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertNoAccountPassword).toString(), this);
				break;
			}

			if(Account == -1)
			{

				// The inner key is one more than the current maximum, e.g. with keys 0 and 3
				// stored the new account gets key 4.
				Acc = new DriverAccount(EldeNoSettings.Accounts.size());
				Acc.AccountInnerKey=EldeNoSettings.GetAccountMaxKey()+1;

				Acc.ServerList.AddServer(sJServerAddressMain, iServerPort, true);
			}
			else
			{
				Acc=EldeNoSettings.GetAccountByKey(Account);
				// An account with no servers gets one; otherwise only the first server is edited
				// in place and any later servers are kept.
				if(Acc.ServerList.Value.size()==0)
				{
					Acc.ServerList.AddServer(sJServerAddressMain, iServerPort, true);
				}
				else
				{
					TServerList.TServer Obj=Acc.ServerList.Value.get(0);
					Obj.Address=sJServerAddressMain;
					Obj.Port=iServerPort;
				}
			}

			Acc.AccountName=sTaxiName;
			Acc.Login=sLogin;
			Acc.Password=sPassword;
			Acc.TCPKeepAlive=AccountKeepAlive.isChecked();
			Acc.AccLLShowZones=AccLLShowZones.isChecked();

			// While a universal account exists, every other account stays disabled
			boolean JisUniAccExists=false;
			// A new account is not in Accounts yet, so this scan sees only accounts that are
			// already stored.
			for (int i=0; i < EldeNoSettings.Accounts.size(); i++)
			{
				DriverAccount Acc1=EldeNoSettings.Accounts.get(i);
				if(Acc1.JisUniAcc)
				{
					JisUniAccExists=true;
					break;
				}
			}

			if(JisUniAccExists && (!Acc.JisUniAcc))
			{
				Acc.isEnabled=false;
			}
			else
			{
				CheckBox isAccountEnabled=(CheckBox)findViewById(R.id.isAccountEnabled);
				Acc.isEnabled=isAccountEnabled.isChecked();
			}

			// Only a new account is appended; an edited account was changed through the object
			// GetAccountByKey returned, then everything is saved.
			if(Account == -1)
				EldeNoSettings.Accounts.add(Acc);
			EldeNoSettings.saveSettings(this);

			Intent resultIntent = new Intent();
			// Sends back the key that was passed in, so a new account still replies with -1.
			resultIntent.putExtra("AccId", Account);
			setResult(RESULT_OK, resultIntent);

			finish();
			break;

		case R.id.AccountButtonCancel:

			// Nothing was changed, so the caller skips its refresh.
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
		// Back closes without setting a result, so the caller sees RESULT_CANCELED as with Cancel.
		finish();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXIAccountAddActivity");
		// Cleared on pause; the screen shown next sets the field in its own onResume.
		EldeNoSettings.currentOnTopActivity=null;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks this editor as the foreground screen while it is shown.
		EldeNoSettings.currentOnTopActivity=this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXIAccountAddActivity");
	}

}
