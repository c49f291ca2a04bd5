/*
 * Shows the driver accounts in a list and routes each action to an editor screen. A tapped row
 * goes to EldeNoSettings.UpdateAccount. Add buttons and menu items start the network or local
 * editor for a result, and a RESULT_OK reply makes the adapter redraw. Adding is blocked while
 * EldeNoSettings.CheckUniAccExists returns an account. Local adding also needs
 * CheckLocalAccAccess. onResume and onPause keep EldeNoSettings.currentOnTopActivity pointing at
 * this screen only while it is in the foreground.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists driver accounts. Tapping a row passes that account to EldeNoSettings.UpdateAccount. The add
 * buttons and menu items open the network or local editor with AccId -1, which stands for a new
 * account.
 */
public class AOTAXIAccountActivity extends Activity implements View.OnClickListener
{
	/**
	 * Option menu item IDs; onOptionsItemSelected tells the items apart only by these values, so
	 * they must stay distinct.
	 */
	private static final int IDM_ADD = 100;
	private static final int IDM_EXIT = 101;
	private static final int IDM_ADD_LOCAL = 103;

	/**
	 * Supplies the rows; onActivityResult calls notifyDataSetChanged on it after an editor saves.
	 */
	private AdapterAccountsClass listAdapter = null;
	private Button ACC_Add = null;
	private Button ACC_Add_Local = null;
	private ListView ListViewA;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unless rotation is allowed in settings, the screen is locked to landscape before any
		// layout is set.
		if(!EldeNoSettings.isScreenRotate)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The adapter is built before the layout is inflated and is attached to the list only once
		// findViewById has found it.
		listAdapter = new AdapterAccountsClass(getApplicationContext(), R.layout.account_list_item, this);
		setContentView(R.layout.account_list_view);

		ListViewA = (ListView) findViewById(R.id.ListViewA);
		ListViewA.setClickable(true);

		ListViewA.setAdapter(listAdapter);

		ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// A null item is skipped, so a tap that maps to no account does nothing.
				DriverAccount Acc=listAdapter.getItem(position);

				if(Acc != null)
					EldeNoSettings.UpdateAccount(Acc, AOTAXIAccountActivity.this);
			}
		});

		ACC_Add = (Button)findViewById(R.id.ACC_Add);
		ACC_Add_Local = (Button)findViewById(R.id.ACC_Add_Local);
		Button ACC_Cancel=(Button)findViewById(R.id.ACC_Cancel);

		// A universal account excludes adding any other account
		DriverAccount JisUniAccExists=EldeNoSettings.CheckUniAccExists();
		// Only the add buttons are hidden; Cancel keeps its listener in both branches so the
		// screen can always be closed.
		if(JisUniAccExists!=null)
		{
			ACC_Add.setVisibility(View.GONE);
			ACC_Add_Local.setVisibility(View.GONE);
			ACC_Cancel.setOnClickListener(this);
		}
		else
		{
			ACC_Add.setOnClickListener(this);
			ACC_Cancel.setOnClickListener(this);
			ACC_Add_Local.setOnClickListener(this);
		}

		// This check runs after the branch above, so the local add button is hidden even when no
		// universal account exists.
		boolean isUniAccLocalAccess=EldeNoSettings.CheckLocalAccAccess();
		if(!isUniAccLocalAccess)
			ACC_Add_Local.setVisibility(View.GONE);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Menu items are added unconditionally; onOptionsItemSelected repeats the universal
		// account and local access checks when an item is picked.
		MenuItem menuAcc = menu.add(0, IDM_ADD, 0, getResources().getText(R.string.AccNewNet).toString());
		menuAcc.setIcon(R.drawable.vcard_add);

		MenuItem menuAcc_local = menu.add(0, IDM_ADD_LOCAL, 0, getResources().getText(R.string.AccNewLocal).toString());
		menuAcc_local.setIcon(R.drawable.vcard_add);

		menu.add(0, IDM_EXIT, 0, getResources().getText(R.string.Return).toString()).setIcon(R.drawable.exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The return value reports whether the item was handled; a blocked add falls through to
		// return false.
		switch(item.getItemId())
		{
		case IDM_ADD:

			DriverAccount JisUniAccExists=EldeNoSettings.CheckUniAccExists();
			// Unlike the add button, a blocked menu add shows no message and simply breaks out.
			if(JisUniAccExists==null)
			{
				Bundle mBundleId = new Bundle();
				mBundleId.putInt("AccId", -1);

				Intent i = new Intent(AOTAXIAccountActivity.this, AOTAXIAccountAddActivity.class);
				i.putExtras(mBundleId);
				// Both editors use request code 0; onActivityResult looks only at the result code,
				// so it does not matter which editor replied.
				startActivityForResult(i, 0);
				return true;
			}

			break;

		case IDM_ADD_LOCAL:

			DriverAccount JisUniAccExists_Local = EldeNoSettings.CheckUniAccExists();
			if(JisUniAccExists_Local == null && EldeNoSettings.CheckLocalAccAccess())
			{
				Bundle mBundleId = new Bundle();
				mBundleId.putInt("AccId", -1);

				Intent i = new Intent(AOTAXIAccountActivity.this, AOTAXIAccountLocalAddActivity.class);
				i.putExtras(mBundleId);
				startActivityForResult(i, 0);
				return true;
			}

			break;

		case IDM_EXIT:

			finish();
			return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back and Cancel in the editors leave the result as RESULT_CANCELED, so the list is not
		// redrawn for them.
		if(resultCode == RESULT_OK){
			// Both editors return RESULT_OK only after changing EldeNoSettings.Accounts and saving,
			// so the list is redrawn to show that change.
			listAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Repeats the universal account check at click time and explains the refusal with the
		// JisUniAcc message.
		case R.id.ACC_Add:

			DriverAccount JisUniAccExists=EldeNoSettings.CheckUniAccExists();
			if(JisUniAccExists==null)
			{
				Bundle mBundleId = new Bundle();
				mBundleId.putInt("AccId", -1);

				Intent i = new Intent(AOTAXIAccountActivity.this, AOTAXIAccountAddActivity.class);
				i.putExtras(mBundleId);
				startActivityForResult(i, 0);
			}
			else
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.JisUniAcc).toString(), this);
			}

			break;

		case R.id.ACC_Add_Local:

			DriverAccount JisUniAccExists_Local=EldeNoSettings.CheckUniAccExists();
			// Local access is not checked again here because onCreate hides this button when that
			// access is missing.
			if(JisUniAccExists_Local == null)
			{
				Bundle mBundleId = new Bundle();
				mBundleId.putInt("AccId", -1);

				Intent i = new Intent(AOTAXIAccountActivity.this, AOTAXIAccountLocalAddActivity.class);
				i.putExtras(mBundleId);
				startActivityForResult(i, 0);
			}
			else
			{
				EldeNoSettings.ShowMessage(getResources().getText(R.string.JisUniAcc).toString(), this);
			}

			break;

		case R.id.ACC_Cancel:

			finish();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Finishes without setting a result.
		finish();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXIAccountActivity");
		// Cleared on pause; the next activity's onResume runs after this, so the field ends up
		// pointing at whichever screen is now in front.
		EldeNoSettings.currentOnTopActivity=null;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Set on every resume, including the return from an editor.
		EldeNoSettings.currentOnTopActivity=this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXIAccountActivity");
	}

}
