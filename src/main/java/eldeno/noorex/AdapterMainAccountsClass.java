/*
 * Builds one row per enabled driver account and picks which controls a row shows from whether the
 * account is local and from its per-account flags. Each clickable control stores its row position
 * in its tag. Its click handler reads that tag and calls getItem again, so it acts on whatever
 * account holds that position at click time, not on the account captured when the row was drawn.
 * Clicks start activities with an "AccId" extra holding AccountInnerKey, send a broadcast, or call
 * methods on DriverAccount. The global EldeNoSettings.CurrentAccountZakaz, which is -1 when no
 * order is active, gates starting local orders, opening the geo screen and enabling the free/busy
 * toggle.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Lists only the enabled entries of EldeNoSettings.Accounts, in their order there. The adapter
 * keeps no list of its own, so every position is mapped back to the shared list on each call.
 */
public class AdapterMainAccountsClass extends ArrayAdapter<DriverAccount> {
    /**
     * The view fields below are overwritten on every getView call with the views of the row being
     * bound, so they only refer to that row within the same call.
     */
    private Button SAL_ButtonOrderCreate=null;
    private Button SAL_Account=null;
    private Context ctx;
    private ToggleButton SAL_IsFree;

    private Button SAL_button_geo;
    private Button SAL_button_rating;

    private Button SAL_CallDisp;
    private ImageView account_user_free;
    private ImageView EnabledIcon;
    private TextView TaxiName;
    private TextView SAL_GeoStr;
    private TextView SAL_rating;
    private TextView SAL_balance;
    private TextView SAL_PING;
    private TextView SAL_LABEL_PING;



    /**
     * ArrayAdapter gets textViewResourceId, but getView is overridden and inflates its own layout.
     * ctx is kept for resources, dialogs and starting activities.
     */
    public AdapterMainAccountsClass(Context ctx_, int textViewResourceId) {
        super(ctx_, textViewResourceId );
        this.ctx=ctx_;
    }






    @Override
    public int getCount(){
        int Count=0;
        // A null shared list is shown as an empty list rather than failing.
        if (EldeNoSettings.Accounts==null){
            Count=0;
        }else{
            Count=0;
            // Only entries with isEnabled set are counted; for example, flags [true, false, true]
            // give a count of 2.
            for (int i=0;i<EldeNoSettings.Accounts.size();i++){
                 if (EldeNoSettings.Accounts.get(i).isEnabled==true){
                     Count++;
                 }
            }
        }
        return Count;
    }




    @Override
    public DriverAccount getItem(int index) {
        int Count=0;
        // Walks the shared list and counts only enabled entries, returning the entry whose rank
        // among them equals index. Example: flags [false, true, true] with index 1 skips entry 0,
        // raises Count to 1 at entry 1, and returns entry 2.
        for (int i=0;i<EldeNoSettings.Accounts.size();i++){
            if (EldeNoSettings.Accounts.get(i).isEnabled==true){
                if (index==Count){
                    return EldeNoSettings.Accounts.get(i);
                }
                Count++;
            }
        }

        // Reached when index is at or past the number of enabled entries, for example after an
        // account was disabled between drawing a row and clicking it; every click handler checks
        // for this null.
        return null;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused as they are, so every view's visibility, text and listener must
        // be set again below or the previous account's state will show through.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_account_list_item, parent, false);
        }

        // getView relies on position being below getCount, so Account is taken as non-null here.
        DriverAccount Account = getItem(position);




        this.TaxiName = (TextView) row.findViewById(R.id.taxi_name);
        this.SAL_PING = (TextView) row.findViewById(R.id.SAL_PING);
        this.SAL_LABEL_PING = (TextView) row.findViewById(R.id.SAL_LABEL_PING);
        this.TaxiName.setText(Account.AccountName);


        this.SAL_Account = (Button) row.findViewById(R.id.SAL_Account);



        // The order button appears only when isOrderCreate is set. It is enabled and given a
        // listener only when the account is free. A recycled row keeps its old listener, but the
        // button is disabled then, so that listener cannot fire.
        SAL_ButtonOrderCreate = (Button) row.findViewById(R.id.SAL_ButtonOrderCreate);
        if (Account.isOrderCreate){
            SAL_ButtonOrderCreate.setVisibility(View.VISIBLE);
            SAL_ButtonOrderCreate.setEnabled(Account.isFree);
            SAL_ButtonOrderCreate.setTag(position);
            if (Account.isFree) {
                SAL_ButtonOrderCreate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final int myButtonID = (int) v.getTag();
                        final DriverAccount Acc = getItem(myButtonID);
                        if (Acc == null) {
                            return;
                        }

                        // The confirmation dialog is only built while the main activity exists,
                        // since it is created on ctx.
                        if (EldeNoSettings.isMainActivityExists() == true) {
                            // Создание формы подтверждения заказа
                            AlertDialog ADConfirmCreateOrder = new AlertDialog.Builder(ctx)
                                    .setIcon(android.R.drawable.ic_dialog_alert)

                                    .setTitle(ctx.getResources().getText(R.string.Warning).toString())
                                    .setMessage(ctx.getResources().getText(R.string.question_create_order).toString())
                                    .setPositiveButton(ctx.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {



                                            // Without OrderCreateGetTo, the order request is sent
                                            // at once with argument 0. Otherwise the geo screen
                                            // opens in MODE 1 for this account, and only when
                                            // currentOnTopActivity is non-null, because that
                                            // activity is the intent's source context.
                                            if (Acc.OrderCreateGetTo == false){
                                                Acc.SendCreateOrder(0);
                                            } else {

                                                if (EldeNoSettings.currentOnTopActivity != null) {
                                                    Bundle mBundleId = new Bundle();
                                                    mBundleId.putInt("AccId", Acc.AccountInnerKey);
                                                    mBundleId.putInt("MODE", 1);

                                                    Intent i = new Intent(EldeNoSettings.currentOnTopActivity, AOTAXI_Geo_ActivityClass.class);
                                                    i.putExtras(mBundleId);

                                                    ctx.startActivity(i);
                                                }

                                            }

                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(ctx.getResources().getText(R.string.No).toString(), null).create();

                            ADConfirmCreateOrder.show();
                        }


                    }
                });
            }
        }else{
            SAL_ButtonOrderCreate.setVisibility(View.GONE);
        }


        this.SAL_GeoStr = (TextView) row.findViewById(R.id.SAL_GeoStr);
        this.SAL_rating = (TextView) row.findViewById(R.id.SAL_rating);
        this.SAL_balance = (TextView) row.findViewById(R.id.SAL_balance);

        this.EnabledIcon = (ImageView) row.findViewById(R.id.account_icon);
        this.account_user_free = (ImageView) row.findViewById(R.id.account_user_free);
        Button account_StartOrder = (Button) row.findViewById(R.id.account_StartOrder);




        this.SAL_CallDisp= (Button) row.findViewById(R.id.SAL_CallDisp);

        // User icon: green when free with an empty OrderList, orange when free with at least one
        // order in it, red when not free.
        if (Account.isFree){
            if (Account.MyOrdersObject.OrderList.size()>0){
                this.account_user_free.setImageResource(R.drawable.user_orange);
            }else{
                this.account_user_free.setImageResource(R.drawable.user_green);
            }
        }else{
            this.account_user_free.setImageResource(R.drawable.user_red);
        }


        this.SAL_button_rating=(Button) row.findViewById(R.id.SAL_button_rating);
        this.SAL_button_geo=(Button) row.findViewById(R.id.SAL_button_geo);


        this.SAL_IsFree = (ToggleButton) row.findViewById(R.id.SAL_IsFree);


        // Local accounts hide the ping, geo, rating, dispatcher and free/busy controls. They show
        // the "Local" string in the balance field, and a start-order button replaces the account
        // button.
        if (Account.isLocal == true){
            SAL_PING.setVisibility(View.GONE);
            SAL_LABEL_PING.setVisibility(View.GONE);

            SAL_balance.setVisibility(View.VISIBLE);
            SAL_balance.setText(ctx.getResources().getText(R.string.Local).toString());
            this.SAL_GeoStr.setVisibility(View.GONE);
            this.SAL_button_geo.setVisibility(View.GONE);
            this.SAL_rating.setVisibility(View.GONE);
            this.SAL_button_rating.setVisibility(View.GONE);
            this.SAL_CallDisp.setVisibility(View.GONE);
            this.SAL_IsFree.setVisibility(View.GONE);
            account_StartOrder.setVisibility(View.VISIBLE);

            account_StartOrder.setTag(position);
            account_StartOrder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int myButtonID = (int) v.getTag();
                    final DriverAccount Acc = getItem(myButtonID);
                    if (Acc == null) {
                        return;
                    }

                    if (EldeNoSettings.isMainActivityExists()==true){

                        // A local order is started by broadcasting "TCPMsg" with the account key
                        // in "StartLocalOrder", but only when no order is active. Otherwise a
                        // dialog that cannot be cancelled reports the active order.
                        if (EldeNoSettings.CurrentAccountZakaz== -1){
                            Intent i = new Intent("TCPMsg").putExtra("StartLocalOrder", Acc.AccountInnerKey);
                            ctx.sendBroadcast(i);
                        }else{

                            AlertDialog ad = new AlertDialog.Builder(ctx).create();
                            ad.setCancelable(false); // This blocks the 'BACK' button
                            ad.setMessage(ctx.getResources().getText(R.string.ErrorYouHaveActiveOrder).toString());
                            ad.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();                        }
                    }
                }
            });
            this.SAL_Account.setVisibility(View.GONE);

        }else{
            SAL_PING.setVisibility(View.VISIBLE);
            SAL_LABEL_PING.setVisibility(View.VISIBLE);

            // Ping is shown only for an authenticated account with a positive value. Up to 100 is
            // white, 101 to 200 gold, and above 200 red; for example, 150 is drawn gold. Otherwise
            // the field shows "-".
            if (Account.isAuth==true && Account.NOOP_LAST_PING>0){
                SAL_PING.setText(Integer.toString(Account.NOOP_LAST_PING));
                if (Account.NOOP_LAST_PING<=100)
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.white));
                if (Account.NOOP_LAST_PING>100 && Account.NOOP_LAST_PING<=200)
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.gold));
                if (Account.NOOP_LAST_PING>200)
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.red));
            }else{
                SAL_PING.setText("-");
            }



            this.SAL_Account.setVisibility(View.VISIBLE);

            this.SAL_Account.setTag(position);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity context.
            this.SAL_Account.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int myButtonID = (int) v.getTag();
                    final DriverAccount Acc = getItem(myButtonID);
                    if (Acc == null) {
                        return;
                    }

                    Bundle mBundleId = new Bundle();
                    mBundleId.putInt("AccId", Acc.AccountInnerKey);
                    Intent i = new Intent(ctx, AOTAXI_Driver_Detail_ActivityClass.class);
                    i.putExtras(mBundleId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            });


            // The free/busy toggle exists only for accounts with JSetFree. Its labels are set only
            // while the main activity exists.
            if (Account.JSetFree){
                this.SAL_IsFree.setVisibility(View.VISIBLE);

                if (EldeNoSettings.isMainActivityExists()==true) {
                    SAL_IsFree.setTextOn(ctx.getResources().getText(R.string.Free).toString());
                    SAL_IsFree.setTextOff(ctx.getResources().getText(R.string.Busy).toString());
                }



                // The toggle mirrors Account.isFree, so it changes only when the row is redrawn
                // after the account's state changes.
                this.SAL_IsFree.setChecked(Account.isFree);
                this.SAL_IsFree.setTag(position);
                // The account that owns the current order cannot switch free/busy until that order
                // ends, because its toggle is disabled.
                if (Account.AccountInnerKey == EldeNoSettings.CurrentAccountZakaz){
                    this.SAL_IsFree.setEnabled(false);
                }else{
                    this.SAL_IsFree.setEnabled(true);
                }


                this.SAL_IsFree.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final int myButtonID = (int) v.getTag();
                        final DriverAccount Acc = getItem(myButtonID);
                        if (Acc == null) {
                            return;
                        }

                        // A ToggleButton has already flipped itself when onClick runs, so
                        // isChecked is the requested state. That state goes to setDriverState, and
                        // the toggle is then flipped back.
                        final boolean on;
                        on = ((ToggleButton) v).isChecked();
                        Acc.setDriverState(ctx, on);
                        // Keep the previous state until the new one is applied
                        ((ToggleButton) v).setChecked(!on);
                    }
                });
            }else{
                this.SAL_IsFree.setVisibility(View.GONE);
            }



            this.SAL_GeoStr.setVisibility(View.VISIBLE);

            this.SAL_rating.setVisibility(View.VISIBLE);

            this.SAL_button_rating.setVisibility(View.VISIBLE);
            account_StartOrder.setVisibility(View.GONE);

            // The dispatcher call button appears only when the account has a non-empty dispatcher
            // phone.
            if (Account.JDispPhone.length()>0){
                this.SAL_CallDisp.setVisibility(View.VISIBLE);
                this.SAL_CallDisp.setTag(position);

                this.SAL_CallDisp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final int myButtonID = (int) v.getTag();
                        final DriverAccount Acc = getItem(myButtonID);
                        if (Acc == null) {
                            return;
                        }
                        Acc.CallDisp(ctx);
                    }
                });
            }else{
                this.SAL_CallDisp.setVisibility(View.GONE);
            }





            // The zone name comes from the driver's zone number. With JShowQueueNum set, the queue
            // is appended in parentheses; for example, zone "Center" with QUEUE 3 gives
            // "Center(3)".
            String Geo=Account.ZoneObject.GetGeoName(Account.WhereDriverZoneNumber);
            if (Account.JShowQueueNum==true) {
                Geo+="("+Account.QUEUE+")";
            }
            this.SAL_GeoStr.setText(Geo);


            // Balance is shown as received only when JShowBalance is set.
            if (Account.JShowBalance){
                this.SAL_balance.setVisibility(View.VISIBLE);
                this.SAL_balance.setText(Account.balance);
            }else{
                this.SAL_balance.setVisibility(View.GONE);
            }







            // SocketState 0 and 2 both show the error icon, 1 the lightning icon, and 3 the
            // connected icon. Any other value leaves the icon unchanged, including an icon left
            // from a recycled row.
            switch (Account.SocketState){
                case 0:
                    EnabledIcon.setImageResource(R.drawable.server_error);
                    break;
                case 1:
                    EnabledIcon.setImageResource(R.drawable.server_lightning);
                    break;
                case 2:
                    EnabledIcon.setImageResource(R.drawable.server_error);
                    break;
                case 3:
                    EnabledIcon.setImageResource(R.drawable.server_connect);
                    break;
            }




            this.SAL_button_geo.setTag(position);
            this.SAL_button_geo.setVisibility(View.VISIBLE);
            this.SAL_button_geo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int myButtonID = (int) v.getTag();
                    final DriverAccount Acc = getItem(myButtonID);
                    if (Acc == null)                     {
                        return;
                    }

                    // The geo screen opens when no order is active, or when this account owns the
                    // active order and has JSetPlace. For example, with CurrentAccountZakaz 5,
                    // account key 5 with JSetPlace opens it, while key 7 returns without action.
                    if (Acc.JSetPlace && EldeNoSettings.CurrentAccountZakaz== Acc.AccountInnerKey){
                        //OK
                    }else{
                        if (EldeNoSettings.CurrentAccountZakaz== -1){
                            //OK
                        }else{
                            return;
                        }
                    }

                    Bundle mBundleId = new Bundle();
                    mBundleId.putInt("AccId", Acc.AccountInnerKey);
                    Intent i = new Intent(ctx, AOTAXI_Geo_ActivityClass.class);
                    i.putExtras(mBundleId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);

                }
            });


            // The rating line reads "<Rating>: value". Its button is shown and wired only when
            // JShowRating is set.
            if (Account.JShowRating==true){
                this.SAL_rating.setVisibility(View.VISIBLE);
                this.SAL_rating.setText(ctx.getResources().getText(R.string.Rating).toString()+": "+Account.rating);
                this.SAL_button_rating.setTag(position);
                this.SAL_button_rating.setVisibility(View.VISIBLE);
                this.SAL_button_rating.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final int myButtonID = (int) v.getTag();
                        final DriverAccount Acc = getItem(myButtonID);
                        if (Acc == null) {
                            return;
                        }

                        // The account is fetched again by its key and sent the "RATS" command.
                        final DriverAccount DA=EldeNoSettings.GetAccountByKey(Acc.AccountInnerKey);
                        DA.SendTCPCommand("RATS");
                    }
                });

            }else{
                this.SAL_rating.setVisibility(View.GONE);
                this.SAL_button_rating.setVisibility(View.GONE);
            }

        }


        return row;
    }
}
