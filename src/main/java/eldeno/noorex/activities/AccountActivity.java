/*
 * Edits the list of driver accounts. The list is filled by AdapterAccountsClass. Tapping a row
 * hands that account to AccountsManager.updateAccount. The add buttons and menu items open
 * AccountItemActivity for a network account or AccountLocalItemActivity for a local one, always
 * passing AccId -1 so the editor creates a new account. Adding is hidden or refused while
 * AccountsManager.checkUniAccExists() returns non-null. A local add also needs
 * checkLocalAccAccess(), and a network add is blocked by FlavorUtils.isLocalOnlyTaximeter(). When
 * an editor returns RESULT_OK, the adapter is told its data changed, so the list redraws with the
 * saved account.
 */
package eldeno.noorex.activities;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterAccountsClass;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;

public class AccountActivity extends Activity implements View.OnClickListener  {
    /**
     * Menu item ids, shared by onCreateOptionsMenu and onOptionsItemSelected; they only have to
     * differ from each other within this menu.
     */
    private static final int IDM_ADD           	= 100;
    private static final int IDM_EXIT           = 101;
    private static final int IDM_ADD_LOCAL      = 103;

	private ListView ListViewA;
	private AdapterAccountsClass listAdapter = null;
	private Button ACC_Add=null;
    private Button ACC_Add_Local=null;
    
    
    
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The screen is locked to landscape unless LocalSettings.isScreenRotate allows rotation.
		if(!LocalSettings.isScreenRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		//allocate special Adapter to show JIS list in ListView control
		listAdapter = new AdapterAccountsClass( getApplicationContext(), R.layout.account_list_item, this);

		setContentView(R.layout.account_list_view);
		this.ListViewA = (ListView) findViewById(R.id.ListViewA);

		ListViewA.setClickable(true);
        ListViewA.setAdapter(listAdapter);
        
        // onClick
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        		DriverAccount acc = listAdapter.getItem(position);

                // A position with no account behind it is ignored instead of passing null to
                // AccountsManager.
                if( acc==null )
                    return;

                // The activity is passed as the context; what happens next for the tapped account
                // is decided inside AccountsManager.updateAccount.
                AccountsManager.updateAccount(acc, AccountActivity.this);
            }
        });

        ACC_Add = (Button) findViewById(R.id.ACC_Add);
        Button ACC_Cancel = (Button) findViewById(R.id.ACC_Cancel);
        ACC_Add_Local = (Button) findViewById(R.id.ACC_Add_Local);

        ACC_Cancel.setOnClickListener(this);
        // With a unique account present, both add buttons are hidden and get no click listener at
        // all.
        if( AccountsManager.checkUniAccExists() != null) {
            ACC_Add.setVisibility(android.view.View.GONE);
            ACC_Add_Local.setVisibility(android.view.View.GONE);
        }
        else {
            ACC_Add.setOnClickListener(this);
            ACC_Add_Local.setOnClickListener(this);
        }
        // This check runs independently of the one above, so the local add button can be hidden
        // even when no unique account exists.
        if( !AccountsManager.checkLocalAccAccess() )
            ACC_Add_Local.setVisibility(android.view.View.GONE);

        // In the local-only flavor the network add button is hidden even if it already received a
        // listener above.
        if( FlavorUtils.isLocalOnlyTaximeter() ) {
            ACC_Add.setVisibility(android.view.View.GONE);
        }
    }
    
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //create account menu items
        menu.add(0, IDM_ADD, 0, getResources().getText(R.string.AccNewNet).toString()).setIcon(R.drawable.vcard_add);
        // Menu items are added regardless of account state; onOptionsItemSelected repeats the same
        // checks as onCreate before acting on them.
        menu.add(0, IDM_ADD_LOCAL, 0, getResources().getText(R.string.AccNewLocal).toString()).setIcon(R.drawable.vcard_add);
        menu.add(0, IDM_EXIT,  0, getResources().getText(R.string.Return).toString()).setIcon(R.drawable.exit);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle extras;

        switch (item.getItemId()) {
            case IDM_ADD:
                // Returning false leaves the selection unhandled, so no editor opens while a
                // unique account exists or in the local-only flavor.
                if( AccountsManager.checkUniAccExists() != null || FlavorUtils.isLocalOnlyTaximeter() )
                    return false;

                extras = new Bundle();
                // AccId -1 tells the editor to build a new account rather than load one by key.
                extras.putInt("AccId", -1);
                Intent i = new Intent(this, AccountItemActivity.class);
                i.putExtras(extras);
                startActivityForResult(i, 0);
                return true;

            case IDM_ADD_LOCAL:
                // Same gate as the local add button in onCreate: refused when a unique account
                // exists or local access is denied.
                if( AccountsManager.checkUniAccExists() != null || !AccountsManager.checkLocalAccAccess() )
                    return false;

                extras = new Bundle();
                extras.putInt("AccId", -1);
                Intent li = new Intent(this, AccountLocalItemActivity.class);
                li.putExtras(extras);
                startActivityForResult(li, 0);
                return true;

			case IDM_EXIT:
                finish();
                return true;
	    }
	    return false;
	}

    // act when Activity , adding new JIS record, has returned results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only RESULT_OK triggers a redraw; cancel or back in the editor leaves the list as it
    	// was.
    	switch(resultCode){
            case RESULT_OK:
                listAdapter.notifyDataSetChanged();
                break;
    	}
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

	    	case R.id.ACC_Add:
                // The click re-checks for a unique account and shows the JisUniAcc message instead
                // of opening the editor if one appeared.
                if ( AccountsManager.checkUniAccExists() == null ) {
	                Bundle extras = new Bundle();
	                extras.putInt("AccId", -1);
	                Intent i = new Intent(this, AccountItemActivity.class);
	                i.putExtras(extras);
	                startActivityForResult(i, 0);
                }
                else
                    LocalSettings.showMessage( getResources().getText(R.string.JisUniAcc).toString(), this );
	            break;
	         
	        case R.id.ACC_Add_Local:
                // The local button repeats only the unique-account check; local access was already
                // enforced by hiding this button in onCreate.
                if ( AccountsManager.checkUniAccExists() == null ) {
                    Bundle extras = new Bundle();
                    extras.putInt("AccId", -1);
                    Intent i = new Intent(this, AccountLocalItemActivity.class);
                    i.putExtras(extras);
                    startActivityForResult(i, 0);
                }
                else
                    LocalSettings.showMessage( getResources().getText(R.string.JisUniAcc).toString(), this );
	            break;

	        case R.id.ACC_Cancel:
	            finish();
	            break;	            
        }
    }
    
    
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause AccountActivity");
        // Cleared on pause and set again on resume, so LocalSettings.currentOnTopActivity points
        // here only while this screen is in the foreground.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalSettings.currentOnTopActivity = AccountActivity.this;

        LogUtils.log("onResume AccountActivity");
    }
}
