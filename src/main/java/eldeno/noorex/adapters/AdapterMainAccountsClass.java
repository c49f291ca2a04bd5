/*
 * Shows one row for each enabled driver account in AccountsManager.driverAccountList, mapping
 * adapter positions onto the enabled accounts only, so getCount and getItem agree on the count and
 * order. getView reuses or inflates a row and fills it in one of two modes. Remote accounts get
 * ping, zone, balance, rating, a connection icon and buttons for details, zone choice, free/busy
 * and calling the dispatcher. Local accounts get only a start-order button. Each row button's
 * handler reads the position stored in its tag and resolves the account again through getItem at
 * click time. Several actions depend on LocalSettings state such as isMainActivityExists and
 * CurrentAccountZakaz.
 */
package eldeno.noorex.adapters;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.GeoListActivity;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;

public class AdapterMainAccountsClass extends ArrayAdapter<DriverAccount> {

	/**
	 * Context used for resource strings and colours, for building dialogs and for starting
	 * activities from the click handlers.
	 */
	private Context ctx;

	/**
	 * The view fields below are reassigned on every getView call, so they point at the widgets of
	 * the row bound most recently. No click handler reads them; handlers work from the clicked
	 * view and its tag.
	 */
	private TextView TaxiName;

	private TextView SAL_PING;
	private TextView SAL_LABEL_PING;
	
	private TextView SAL_GeoStr;
	private TextView SAL_rating;
	private TextView SAL_balance;
	private ImageView EnabledIcon;
	private ImageView account_user_free;
	private Button SAL_button_rating;
	private Button SAL_button_geo;
	private ToggleButton SAL_IsFree;
	
	private Button SAL_ButtonOrderCreate = null;
	private Button SAL_Account = null;

    private Button SAL_CallDisp;

	
	public AdapterMainAccountsClass(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		ctx = context;
	}

	 @Override
	public int getCount() {
		if(AccountsManager.driverAccountList==null)
			return 0;
		int cntr = 0;
		for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
			if(AccountsManager.driverAccountList.get(i).isEnabled == true){
				cntr++;
			}
		}
		
		return cntr;
	}

	@Override
	public DriverAccount getItem(final int position) {
		int cntr = 0;
		
		for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
			if(AccountsManager.driverAccountList.get(i).isEnabled == true){
				if(position == cntr){
					return AccountsManager.driverAccountList.get(i);
				}else{
					cntr++;				
				}
			}
		}
		
		return null;
		

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		DriverAccount AccountItem = null;
		
		

		// A recycled row keeps the visibility, text, colour and listeners of the account it showed
		// before. For that reason the code below sets visibility explicitly in both branches of
		// each choice.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.simple_account_list_item, parent, false);
		}

		// заполняем блок

		AccountItem = getItem(position);


		TaxiName = (TextView) v.findViewById(R.id.taxi_name);
        SAL_PING = (TextView) v.findViewById(R.id.SAL_PING);
        SAL_LABEL_PING = (TextView) v.findViewById(R.id.SAL_LABEL_PING);


       

        TaxiName.setText(AccountItem.AccountName);

        SAL_Account = (Button) v.findViewById(R.id.SAL_Account);

        SAL_ButtonOrderCreate = (Button) v.findViewById(R.id.SAL_ButtonOrderCreate);
        // The create-order button appears only for accounts with isOrderCreate and is enabled only
        // while the account is free. The listener is attached only in the free case, when the
        // button is enabled.
        if( AccountItem.isOrderCreate == true){
            SAL_ButtonOrderCreate.setVisibility(View.VISIBLE);
            SAL_ButtonOrderCreate.setEnabled(AccountItem.isFree);
            SAL_ButtonOrderCreate.setTag(position);
            if( AccountItem.isFree == true){
                SAL_ButtonOrderCreate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The position comes from the tag set when the row was bound. The account
                        // is looked up again here, so the click acts on whichever enabled account
                        // holds that position now.
                        Integer pos = ((Integer) view.getTag()).intValue();
                        final DriverAccount Acc = getItem(pos.intValue());
                        if (Acc == null) return;

                        // The confirmation dialog is shown only while the main activity exists;
                        // otherwise the click does nothing.
                        if( LocalSettings.isMainActivityExists() == true) {
                            new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(ctx.getResources().getText(R.string.Warning).toString())
                                    .setMessage(ctx.getResources().getText(R.string.question_create_order).toString())
                                    .setPositiveButton(
                                            ctx.getResources().getText(R.string.Yes).toString(),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {

                                                    // Without OrderCreateGetTo, the order request goes
                                                    // out at once with argument 0. With it,
                                                    // GeoListActivity opens in MODE 1 for this account
                                                    // instead, and only if
                                                    // LocalSettings.currentOnTopActivity is not null.
                                                    if(Acc.OrderCreateGetTo == false){
                                                        Acc.sendCreateOrder(0);
                                                    }else{
                                                       // запускаем окно выбора города

                                                        if(LocalSettings.currentOnTopActivity != null ) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("AccId", Acc.accountInnerKey);
                                                            bundle.putInt("MODE", 1);
                                                            Intent i = new Intent(LocalSettings.currentOnTopActivity,GeoListActivity.class);
                                                            i.putExtras(bundle);
                                                            // on below line starting the activity.
                                                            ctx.startActivity(i);
                                                        }
                                                    }


                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton(
                                            ctx.getResources().getText(R.string.No).toString(), null)
                                    .create().show();
                        }
                    }
                });
            }
        }else{
            SAL_ButtonOrderCreate.setVisibility(View.GONE);
        }


        SAL_GeoStr = (TextView) v.findViewById(R.id.SAL_GeoStr);
        SAL_rating = (TextView) v.findViewById(R.id.SAL_rating);

        SAL_balance = (TextView)v.findViewById(R.id.SAL_balance);
        EnabledIcon = (ImageView) v.findViewById(R.id.account_icon);
        account_user_free =  (ImageView) v.findViewById(R.id.account_user_free);
        Button account_StartOrder = (Button) v.findViewById(R.id.account_StartOrder);
        SAL_CallDisp = (Button) v.findViewById(R.id.SAL_CallDisp);

        // Status icon: a free account with at least one entry in MyOrdersObject.orderList gets
        // orange, a free account with none gets green, and a busy account gets red.
        if(AccountItem.isFree == true) {
            if (AccountItem.MyOrdersObject.orderList.size() > 0) {
                account_user_free.setImageResource(R.drawable.user_orange);
            }else{
                account_user_free.setImageResource(R.drawable.user_green);
            }
        }
        else {
            account_user_free.setImageResource(R.drawable.user_red);
        }

        SAL_button_rating = (Button) v.findViewById(R.id.SAL_button_rating);
        SAL_button_geo = (Button) v.findViewById(R.id.SAL_button_geo);

        SAL_IsFree = (ToggleButton) v.findViewById(R.id.SAL_IsFree);

        if( AccountItem.isLocal == false) {

            SAL_PING.setVisibility(View.VISIBLE);
            SAL_LABEL_PING.setVisibility(View.VISIBLE);

            // A ping is shown only for an authenticated account with a positive NOOP_LAST_PING,
            // coloured by range. For example, 100 is white, 150 is gold and 201 is red. Otherwise
            // the text is "-" and the colour is left as it was.
            if( AccountItem.isAuth == true && AccountItem.NOOP_LAST_PING > 0 ) {
                SAL_PING.setText(Integer.toString(AccountItem.NOOP_LAST_PING));
                if (AccountItem.NOOP_LAST_PING <= 100) {
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.white));
                }
                if (AccountItem.NOOP_LAST_PING > 100 && AccountItem.NOOP_LAST_PING <= 200) {
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.gold));
                }
                if (AccountItem.NOOP_LAST_PING > 200) {
                    SAL_PING.setTextColor(ctx.getResources().getColor(R.color.red));
                }
            }else{
                SAL_PING.setText("-");
            }


            SAL_Account.setVisibility(View.VISIBLE);
            SAL_Account.setTag(position);

            SAL_Account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = ((Integer) view.getTag()).intValue();
                    DriverAccount Acc = getItem(pos.intValue());
                    if (Acc == null) return;

                    Bundle bundle = new Bundle();
                    bundle.putInt("AccId", Acc.accountInnerKey);
                    Intent i = new Intent(ctx, DriverDetailActivity.class);
                    i.putExtras(bundle);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an
                    // Activity context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            });

            // The free/busy toggle appears only when JSetFree is set. Its on and off labels are
            // set only while the main activity exists.
            if (AccountItem.JSetFree) {
                SAL_IsFree.setVisibility(View.VISIBLE);
                if (LocalSettings.isMainActivityExists() == true) {
                    SAL_IsFree.setTextOn(ctx.getResources().getText(R.string.Free).toString());
                    SAL_IsFree.setTextOff(ctx.getResources().getText(R.string.Busy).toString());
                }
                SAL_IsFree.setChecked(AccountItem.isFree);
                SAL_IsFree.setTag(position);


                // The toggle is disabled for the account whose accountInnerKey equals
                // LocalSettings.CurrentAccountZakaz, so that account's state cannot be switched
                // from this row.
                if( AccountItem.accountInnerKey == LocalSettings.CurrentAccountZakaz )
                    SAL_IsFree.setEnabled(false);
                else
                    SAL_IsFree.setEnabled(true);


                SAL_IsFree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer pos = ((Integer) view.getTag()).intValue();
                        DriverAccount Acc = getItem(pos.intValue());
                        if (Acc == null) return;
                        // By the time onClick runs, the ToggleButton has already flipped, so
                        // isChecked holds the state the user asked for, and that state is what
                        // setDriverState receives.
                        boolean state = ((ToggleButton) view).isChecked();
                        Acc.setDriverState(ctx, state);
                        // the toggle follows the server's answer, so revert the clicked one for now
                        ((ToggleButton) view).setChecked(state ^ true);
                    }
                });
            } else {
                SAL_IsFree.setVisibility(View.GONE);
            }


            SAL_GeoStr.setVisibility(View.VISIBLE);
            SAL_rating.setVisibility(View.VISIBLE);
            SAL_button_rating.setVisibility(View.VISIBLE);
            account_StartOrder.setVisibility(View.GONE);

            // The call-dispatcher button is shown only when JDispPhone is not empty.
            if(AccountItem.JDispPhone.length() > 0 ) {
                SAL_CallDisp.setVisibility(View.VISIBLE);
                SAL_CallDisp.setTag(position);
                SAL_CallDisp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer pos = ((Integer) view.getTag()).intValue();
                        DriverAccount Acc = getItem(pos.intValue());
                        if (Acc == null) return;
                        Acc.CallDisp(ctx);
                    }
                });
            }else {
                SAL_CallDisp.setVisibility(View.GONE);
            }

            // The zone label is the name GetGeoName returns for WhereDriverZoneNumber. With
            // JShowQueueNum the queue value is appended in parentheses; a name "Center" with QUEUE
            // 3 becomes "Center(3)".
            String GeoStr = AccountItem.ZoneObject.GetGeoName(AccountItem.WhereDriverZoneNumber);
            if(AccountItem.JShowQueueNum == true)
                GeoStr = GeoStr+"("+AccountItem.QUEUE+")";

            SAL_GeoStr.setText(GeoStr);


            if(AccountItem.JShowBalance == true){
                SAL_balance.setVisibility(View.VISIBLE);
                SAL_balance.setText(AccountItem.balance);
            }else{
                SAL_balance.setVisibility(View.GONE);
            }

            // SocketState 0 and 2 show the same icon. Any value other than 0 to 3 leaves the icon
            // unchanged.
            switch (AccountItem.SocketState) {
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

            SAL_button_geo.setTag(position);
            SAL_button_geo.setVisibility(View.VISIBLE);
            SAL_button_geo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    Integer pos = ((Integer) view.getTag()).intValue();
                    DriverAccount Acc = getItem(pos.intValue());
                    if (Acc == null) return;

                    // The zone list opens only when CurrentAccountZakaz is -1, or when this
                    // account is the one CurrentAccountZakaz names and JSetPlace is true. In every
                    // other case the click is ignored.
                    if( (Acc.JSetPlace== true &&LocalSettings.CurrentAccountZakaz == Acc.accountInnerKey) || LocalSettings.CurrentAccountZakaz == -1){
                    Bundle bundle = new Bundle();
                    bundle.putInt("AccId", Acc.accountInnerKey);
                    Intent i = new Intent(ctx,GeoListActivity.class);
                    i.putExtras(bundle);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                   }

                }
            });

            // The rating text and button appear only when JShowRating is set. The text is the
            // Rating string, ": " and the account's rating value.
            if (AccountItem.JShowRating == true) {
                SAL_button_rating.setTag(position);
                SAL_button_rating.setVisibility(View.VISIBLE);
                SAL_rating.setVisibility(View.VISIBLE);
                SAL_rating.setText(ctx.getResources().getText(R.string.Rating).toString() + ": " + AccountItem.rating);
                SAL_button_rating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer pos = ((Integer) view.getTag()).intValue();
                        DriverAccount Acc = getItem(pos.intValue());
                        if (Acc == null) return;

                        // The account is fetched again by accountInnerKey, and the "RATS" command
                        // is sent over its TCP connection.
                        DriverAccount account = AccountsManager.getAccountByKey(Acc.accountInnerKey);
                        account.sendTCPCommand("RATS");
                    }
                });
            } else {
                SAL_rating.setVisibility(View.GONE);
                SAL_button_rating.setVisibility(View.GONE);
            }


        }else{
        	//local
            SAL_PING.setVisibility(View.GONE);
            // Local accounts hide ping, zone, rating, dispatcher, free/busy and details widgets.
            // The balance field is reused to show the Local label.
            SAL_LABEL_PING.setVisibility(View.GONE);
            
        	SAL_balance.setVisibility(View.VISIBLE);
        	SAL_balance.setText(ctx.getResources().getText(R.string.Local).toString());
        	
        	
        	SAL_GeoStr.setVisibility(View.GONE);
            SAL_button_geo.setVisibility(View.GONE);

            SAL_rating.setVisibility(View.GONE);
            SAL_button_rating.setVisibility(View.GONE);
            SAL_CallDisp.setVisibility(View.GONE);

            SAL_IsFree.setVisibility(View.GONE);
            account_StartOrder.setVisibility(View.VISIBLE);

            account_StartOrder.setTag(position);
            account_StartOrder.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    Integer pos = ((Integer) view.getTag()).intValue();
                    DriverAccount Acc = getItem(pos.intValue());
                    if (Acc == null) return;

                    // A local order starts only while the main activity exists.
                    if( LocalSettings.isMainActivityExists() == false ) {
                        return;
                    }

                    // When CurrentAccountZakaz is -1, an ACTIVITY-action broadcast carrying
                    // StartLocalOrder with this account's key goes out through
                    // LocalMessageService. Otherwise the user gets the active-order error instead.
                    if(LocalSettings.CurrentAccountZakaz == -1) {
                        Intent getOrderIntent = new Intent(MessageServiceAction.ACTIVITY.name());
                        getOrderIntent.putExtra("StartLocalOrder", Acc.accountInnerKey);
                        LocalMessageService.sendBroadCast(getOrderIntent);
                    }else{
                        // The dialog cannot be cancelled with back or an outside touch, so only
                        // its OK button closes it.
                        final AlertDialog dlg = new AlertDialog.Builder(ctx).create();
                        dlg.setCancelable(false);
                        String dlgstr = ctx.getResources().getText(R.string.ErrorYouHaveActiveOrder).toString();
                        dlg.setMessage(dlgstr);
                        dlg.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();
                    }

                }
            });


        	SAL_Account.setVisibility(View.GONE);
        }
		return v;
	}

}
