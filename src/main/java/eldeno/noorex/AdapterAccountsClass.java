/*
 * Renders each account in the shared EldeNoSettings.Accounts list as a row with an enabled icon, a
 * free/busy icon, a name, a balance line and a delete button. The superclass is built without
 * items; getCount and getItem read the shared list instead. A delete click opens a dialog: a
 * password prompt when the account has a password in use, otherwise a yes/no question. Confirming
 * calls DelAcc, which clears the account's cache files, removes it from the shared list, refreshes
 * the list and saves the settings.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the accounts held in EldeNoSettings.Accounts rather than its own array, so count and items
 * always reflect that shared list.
 */
public class AdapterAccountsClass extends
		ArrayAdapter<DriverAccount> {
	/**
	 * These view fields are reassigned on every getView call, so they only hold the views of the
	 * row bound most recently.
	 */
	private ImageView EnabledIcon = null;
	private ImageView ACC_user_free = null;
	private TextView TaxiName = null;
	private TextView BalanceText = null;
	private Context ctx;
	/**
	 * Owner of the delete dialogs; ctx only supplies their strings.
	 */
	private Activity thisActivity = null;
	
	public AdapterAccountsClass(Context ctx_,int textViewResourceId,Activity _thisActivity) {
		super(ctx_,textViewResourceId);
		this.thisActivity = _thisActivity;
		ctx = ctx_;
	}
	
	/**
	 * A null shared list counts as zero rows instead of failing.
	 */
	public int getCount() {
		int Count = 0;
		
		if (EldeNoSettings.Accounts == null) {
			Count = 0;
		} else {
			Count = EldeNoSettings.Accounts.size();
		}
		return Count; 
	}
	
	 /**
	  * The index must be below getCount(); the account is read from the shared list each time, not
	  * from the adapter's own array.
	  */
	 public DriverAccount getItem(int index) {
	    return (DriverAccount) EldeNoSettings.Accounts.get(index);
	  }
	
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a layout is inflated only when none is given.
		View row = convertView;
	    if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.account_list_item, parent, false);
	    }
	    DriverAccount Account;
	    	    
		Account = getItem(position);
		EnabledIcon = (ImageView) row.findViewById(R.id.ACC_icon);
		TaxiName = (TextView) row.findViewById(R.id.ACC_taxi_name);
		BalanceText = (TextView) row.findViewById(R.id.ACC_balance);
		
	    TaxiName.setText(Account.AccountName);
	    if (Account.isEnabled) {
	    	EnabledIcon.setImageResource(R.drawable.vcard);
	    } else {
	    	EnabledIcon.setImageResource(R.drawable.vcard_delete);
	    }

	    ACC_user_free = (ImageView) row.findViewById(R.id.ACC_user_free);
	    // A free account shows orange while its MyOrdersObject holds at least one order and green
	    // when it holds none; a busy account shows red.
	    if (Account.isFree) {
	    	if (Account.MyOrdersObject.OrderList.size()>0) {
		    	ACC_user_free.setImageResource(R.drawable.user_orange);
	    	} else {
		    	ACC_user_free.setImageResource(R.drawable.user_green);
	    	}
	    } else {
	    	ACC_user_free.setImageResource(R.drawable.user_red);
	    }

	    String tmp = "";
	    // Local accounts show a fixed label; other accounts show "balance: " followed by the
	    // balance, or by the no-connection text when the balance string is empty.
	    if (Account.isLocal) {
	    	BalanceText.setText(ctx.getResources().getText(R.string.Local).toString());
	    } else {
			if (Account.balance.length()>0){
				tmp = Account.balance;
			} else {
				tmp = ctx.getResources().getText(R.string.NoConnection).toString();
			}
			BalanceText.setText(ctx.getResources().getText(R.string.balance).toString()+": "+tmp);
	    }
	    Button ACC_Del = (Button) row.findViewById(R.id.ACC_Del);
		// The position is stored on the button and read back in onClick, so the account is looked
		// up at click time.
		ACC_Del.setTag(position);

		// Accounts loaded from resources cannot be deleted, so their button is hidden.
		if (Account.isLoadFromResource) {
			ACC_Del.setVisibility(View.GONE);
		} else {
			// a recycled row may have the button hidden
			ACC_Del.setVisibility(View.VISIBLE);
			ACC_Del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int myButtonID = (Integer) v.getTag();
					final DriverAccount Acc = getItem(myButtonID);

					if (Acc != null) {
						// The password prompt appears only when the account is not local, has a
						// non-empty password and its use-password flag is set.
						if (!Acc.isLocal && (Acc.JPwdProp.length() > 0) && Acc.JUsePwdProp) {
							AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);

							alert.setTitle(ctx.getResources().getText(R.string.AccountPasswordRemove).toString());
							alert.setMessage(ctx.getResources().getText(R.string.EnterPassword).toString());

							// Set an EditText view to get user input
							final EditText input = new EditText(thisActivity);
							alert.setView(input);

							alert.setPositiveButton(ctx.getResources().getText(R.string.OK).toString(), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = input.getText().toString();
									// A wrong password closes the dialog without deleting anything
									// and without a message.
									if (value.equals(Acc.JPwdProp)) {
										DelAcc(Acc);
									}
								}
							});

							alert.setNegativeButton(ctx.getResources().getText(R.string.Cancel).toString(), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Canceled.
								}
							});

							alert.show();

						} else {
							AlertDialog ADToHour =
									new AlertDialog.Builder(thisActivity).setIcon(android.R.drawable.ic_delete)
											.setTitle(ctx.getText(R.string.Warning).toString())
											.setMessage(ctx.getText(R.string.Delete).toString() + "?")
											.setPositiveButton(ctx.getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													DelAcc(Acc);
													dialog.dismiss();
												}
											}).setNegativeButton(ctx.getText(R.string.No).toString(), null).create();

							ADToHour.show();
						}
					}
				}
			});
		}

	    return row;
	  }
	
	/**
	 * For key 7, this deletes the directory .../o-taxi/audiocache/7/ and files in .../o-taxi/
	 * matching gpxitem7.*\.tmp and rateitem7.*\.tmp. The file cleanup runs only when external
	 * storage is present, but the account is removed and the settings saved either way.
	 */
	void DelAcc(DriverAccount Acc) {
		TDelCache DelCache = new TDelCache();
		if(DelCache.isExternalStoragePresent())
		{
			DelCache.deleteDir(Environment.getExternalStorageDirectory().getPath()+"/o-taxi/audiocache/"+Integer.toString(Acc.AccountInnerKey)+"/");
			DelCache.deleteFilesByMask(Environment.getExternalStorageDirectory().getPath()+"/o-taxi/","gpxitem"+Integer.toString(Acc.AccountInnerKey)+".*\\.tmp");
			DelCache.deleteFilesByMask(Environment.getExternalStorageDirectory().getPath()+"/o-taxi/","rateitem"+Integer.toString(Acc.AccountInnerKey)+".*\\.tmp");
		}
		// The list is refreshed after the removal so the next getCount sees the shorter list, and
		// the settings are saved last so the stored list no longer holds the account.
		EldeNoSettings.Accounts.remove(Acc);
		AdapterAccountsClass.this.notifyDataSetChanged();
		EldeNoSettings.saveSettings(ctx);
	}

		/**
		 * An empty subclass that gives DelAcc an instance of the TExternalStorage helpers.
		 */
		private class TDelCache extends TExternalStorage {
		}

	}
