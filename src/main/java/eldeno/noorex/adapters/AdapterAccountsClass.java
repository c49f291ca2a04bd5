/*
 * Shows each driver account from the shared AccountsManager.driverAccountList as a list row and
 * lets the user delete it. Every count and item call reads that static list directly, so the
 * adapter keeps no copy and shows whatever the list holds when the view asks. getView binds the
 * row's name, status icons and balance text, then wires a delete button. Its click handler finds
 * the account, asks for a confirmation or a password, and passes the account to DelAcc. DelAcc
 * clears the account's files on external storage, stops its connection thread, removes it from the
 * shared list, refreshes the view and saves settings.
 */
package eldeno.noorex.adapters;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.ExternalStorage;

public class AdapterAccountsClass extends ArrayAdapter<DriverAccount> {

    /**
     * These row view fields are overwritten on every getView call, so they only point at the views
     * of the row bound most recently.
     */
    private TextView TaxiName;
    private TextView BalanceText;
    private ImageView EnabledIcon;
    private ImageView ACC_user_free;

    /**
     * Used for resource strings; thisActivity is kept separately because the dialogs are built on
     * it.
     */
    private Context ctx;

    private Activity thisActivity = null;

    public AdapterAccountsClass(Context context, int textViewResourceId, Activity thisAct) {
        super(context, textViewResourceId);
        thisActivity = thisAct;
        ctx = context;
    }

    @Override
    public int getCount() {
        // A null shared list counts as empty instead of failing.
        if (AccountsManager.driverAccountList == null) return 0;
        return AccountsManager.driverAccountList.size();
    }

    @Override
    public DriverAccount getItem(int index) {
        // Unlike getCount, this has no null or bounds check, so callers must pass a position below
        // the current count.
        return AccountsManager.driverAccountList.get(index);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        // A recycled row is reused when one is given; every view in it is rebound below, so
        // nothing from the previous account stays visible.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.account_list_item, parent, false);
        } else {
            row = convertView;
        }

        DriverAccount data = getItem(position);


        EnabledIcon = (ImageView) row.findViewById(R.id.ACC_icon);

        TaxiName = (TextView) row.findViewById(R.id.ACC_taxi_name);
        BalanceText = (TextView) row.findViewById(R.id.ACC_balance);

        TaxiName.setText(data.AccountName);

        if (data.isEnabled) {
            EnabledIcon.setImageResource(R.drawable.vcard);
        } else {
            EnabledIcon.setImageResource(R.drawable.vcard_delete);
        }


        ACC_user_free = (ImageView) row.findViewById(R.id.ACC_user_free);

        // The icon has three states: free with at least one order in MyOrdersObject shows orange,
        // free with none shows green, and not free shows red.
        if (data.isFree) {
            if (data.MyOrdersObject.orderList.size() > 0) {
                ACC_user_free.setImageResource(R.drawable.user_orange);
            } else {
                ACC_user_free.setImageResource(R.drawable.user_green);
            }
        } else
            ACC_user_free.setImageResource(R.drawable.user_red);


        if (data.isLocal) {
            BalanceText.setText(ctx.getResources().getText(R.string.Local).toString());
        } else {
            // An empty balance string is replaced by the no-connection text, so the row never
            // shows a blank value after the balance label.
            String balanceTaxi = (data.balance.length() > 0) ? data.balance : ctx.getResources().getText(R.string.NoConnection).toString();
            BalanceText.setText(ctx.getResources().getText(R.string.balance).toString() + ": " + balanceTaxi);
        }

        Button b = (Button) row.findViewById(R.id.ACC_Del);
        // The position is stored on the button and read back at click time, because the same
        // button is reused when the row is recycled for another position.
        b.setTag(Integer.valueOf(position));

        // Accounts loaded from resources get no delete button; the listener is only attached when
        // the button is visible.
        if (data.isLoadFromResource) {
            b.setVisibility(Button.GONE);
        } else {
            b.setVisibility(Button.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int pos = ((Integer) arg0.getTag()).intValue();
                    final DriverAccount Acc = getItem(pos);
                    if (Acc == null)
                        return;

                    // Only a yes/no confirmation is needed when the account is local, has an empty
                    // password, or does not use its password.
                    if (Acc.isLocal || Acc.JPwdProp.length() == 0 || !Acc.JUsePwdProp) {
                        new AlertDialog.Builder(thisActivity)
                                .setIcon(android.R.drawable.ic_delete)
                                .setTitle(ctx.getText(R.string.Warning).toString())
                                .setMessage(ctx.getText(R.string.Delete).toString() + "?")
                                .setPositiveButton(ctx.getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DelAcc(Acc);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(ctx.getText(R.string.No).toString(), null)
                                .create().show();

                        return;
                    }

                    //аккаунт защищён паролем - запрашиваем его перед удалением
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

                    builder.setTitle(ctx.getResources().getText(R.string.AccountPasswordRemove).toString());
                    builder.setMessage(ctx.getResources().getText(R.string.EnterPassword).toString());

                    final EditText input = new EditText(thisActivity);
                    builder.setView(input);

                    builder.setPositiveButton(ctx.getResources().getText(R.string.OK).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String jPwdTmp = input.getText().toString();

                            // A wrong password closes the dialog without deleting and without any
                            // message.
                            if (jPwdTmp.equals(Acc.JPwdProp)) {
                                DelAcc(Acc);
                            }

                        }
                    });

                    builder.setNegativeButton(ctx.getResources().getText(R.string.Cancel).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    });

                    builder.show();

                }
            });
        }

        return row;
    }


    /**
     * Removes one account and its files on the device; it is called only from the confirm handlers
     * of the dialogs in getView.
     */
    void DelAcc(DriverAccount Acc) {
        //удаляем файлы аккаунта
        DelCache d = new DelCache();
        // Without external storage the file cleanup is skipped, but the account is still removed
        // from the list below.
        if (d.isExternalStoragePresent()) {

            //удаляем директорию с кэшем
            String strPath = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/audiocache/" + Integer.toString(Acc.accountInnerKey) + "/";
            d.deleteDir(strPath);

            //удаляем файлы gpxSend
            String strPathGpx = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            d.deleteFilesByMask(strPathGpx, "gpxitem" + Integer.toString(Acc.accountInnerKey) + ".*\\.tmp");
            //удаляем файлы оценки заказов
            String strPathOrderRate = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            d.deleteFilesByMask(strPathOrderRate, "rateitem" + Integer.toString(Acc.accountInnerKey) + ".*\\.tmp");
        }

        // The removal happens after the file paths are built, since they need Acc.accountInnerKey.
        // Its connection ends with it: refreshTCPThreads only reaches accounts still in the list.
        Acc.stopTCPThread();
        AccountsManager.driverAccountList.remove(Acc);
        notifyDataSetChanged();

        // Settings are saved with ctx once driverAccountList no longer holds the account.
        LocalSettings.saveSettings(ctx);
    }

    /**
     * Adds nothing to ExternalStorage; DelAcc creates it only to call the inherited storage check
     * and delete helpers.
     */
    private class DelCache extends ExternalStorage {
    }

}
