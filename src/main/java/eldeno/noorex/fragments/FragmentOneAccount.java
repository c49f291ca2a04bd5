/*
 * Shows a dashboard for one driver account: its status, ping, zone, balance and rating, plus
 * buttons that open screens or send commands to the server. onCreateView picks the first enabled
 * account from AccountsManager.driverAccountList as driverAccount and wires every button. Each
 * handler returns early when there is no account. onResume marks the fragment active and posts
 * CreatePunto and ReloadData onto DD_IMAGE_BUTTONS. When the account has JShowCarsCount set,
 * onResume also starts a self-restarting timer that sends "ZOND"; onPause cancels that timer and
 * clears thisFragment. ReloadData chooses which widgets to show from whether an account exists,
 * whether it is local and its J-prefixed flags, and then redraws through DrawPunto.
 */
package eldeno.noorex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import eldeno.noorex.utils.LogUtils;

public class FragmentOneAccount extends AbstractZoneRectViewFragment {
	

	
	/**
	 * RefreshElementData calls DrawPunto only when it receives this type. Every other type is
	 * ignored.
	 */
	public static final String FIELD_TYPE_BOXES = "BOXES";
	
	
	
	private TextView SAL_LABEL_PING;
	
	private Button frame_one_account_Account;
	private Button frame_one_account_ButtonOrderCreate;
	private TextView SAL_GeoStr;
	private Button frame_one_account_button_geo;
	private TextView SAL_rating;
	private Button frame_one_account_button_rating;
	private Button frame_one_account_taksa_list;
	private Button frame_one_account_ButtonChangeCar;
	private Button frame_one_account_CallDisp;
	private ToggleButton frame_one_account_IsFree;
	private Button frame_one_account_StartOrder;
	private TextView SAL_balance;

	/**
	 * The timer is created in onResume and cancelled and set to null in onPause, so it stops
	 * sending commands while the fragment is paused.
	 */
	private CountDownTimer CDT =null;

	/**
	 * Holds the value returned by CreatePunto. Zero means nothing has been created yet, and
	 * ReloadData then tries CreatePunto again.
	 */
	int ButtonRectCount=0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		
		rootView = inflater.inflate(R.layout.frame_one_account, container, false);
		


		InitInterfaceVariables();
		
		SAL_LABEL_PING = ((TextView) rootView.findViewById(R.id.SAL_LABEL_PING));
		
		frame_one_account_Account = (Button) rootView.findViewById(R.id.frame_one_account_Account);

		frame_one_account_ButtonOrderCreate = (Button) rootView.findViewById(R.id.frame_one_account_ButtonOrderCreate);
		frame_one_account_ButtonOrderCreate.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // Both guards must pass before the confirmation dialog appears. Otherwise the tap
                // does nothing.
                if (driverAccount==null) { return; }
				if (!LocalSettings.isMainActivityExists()){
					return;
				}

				new AlertDialog.Builder(getActivity())
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getResources().getText(R.string.Warning).toString())
	            .setMessage(getResources().getText(R.string.question_create_order).toString())
	            .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// When OrderCreateGetTo is false the order is sent at once with
						// sendCreateOrder(0). When it is true, GeoListActivity opens with MODE 1
						// and the account key so a destination can be chosen. That happens only if
						// some activity is on top; otherwise the dialog just closes.
						if (driverAccount.OrderCreateGetTo==false){
							driverAccount.sendCreateOrder(0);						
						}
						else{
							//вызываем выбор адреса в зависимости от режима геоадресов создания заказа
					    	if (LocalSettings.currentOnTopActivity != null) {
					            Bundle b = new Bundle();
					            b.putInt("AccId", driverAccount.accountInnerKey);
					            b.putInt("MODE", 1);
					            Intent intent = new Intent(LocalSettings.currentOnTopActivity, GeoListActivity.class);
					            intent.putExtras(b);
								startActivity(intent);
					    	}
						}
						
	                    dialog.dismiss();   
	                }

	            }).setNegativeButton(getResources().getText(R.string.No).toString(), null).create().show();
				
			}
		});
		
		
		
		SAL_GeoStr = ((TextView) rootView.findViewById(R.id.SAL_GeoStr));
		SAL_rating = ((TextView) rootView.findViewById(R.id.SAL_rating));
		SAL_balance = ((TextView) rootView.findViewById(R.id.SAL_balance));
		
		frame_one_account_StartOrder = (Button) rootView.findViewById(R.id.frame_one_account_StartOrder);
		frame_one_account_CallDisp = (Button) rootView.findViewById(R.id.frame_one_account_ButtonCallDisp);
		frame_one_account_button_rating = (Button) rootView.findViewById(R.id.frame_one_account_button_rating);
		frame_one_account_button_geo = (Button) rootView.findViewById(R.id.frame_one_account_button_geo);		
		frame_one_account_IsFree = (ToggleButton) rootView.findViewById(R.id.frame_one_account_IsFree);
		frame_one_account_ButtonChangeCar = (Button) rootView.findViewById(R.id.frame_one_account_ButtonChangeCar);

		frame_one_account_taksa_list = (Button) rootView.findViewById(R.id.frame_one_account_taksa_list);
		




		frame_one_account_StartOrder.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				if (driverAccount == null) { return; }
				if (LocalSettings.isMainActivityExists() == true) {
					// A value of -1 means no account has an active order, so a broadcast asks the
					// activity to start a local order for this account. Any other value shows the
					// active-order error instead.
					if (LocalSettings.CurrentAccountZakaz == -1) {
						LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
								.putExtra("StartLocalOrder", driverAccount.accountInnerKey));
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setCancelable(false);
						alertDialog.setMessage(getResources().getText(R.string.ErrorYouHaveActiveOrder).toString());

						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			}
		});
				
		
		frame_one_account_Account.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
		    	Bundle b = new Bundle();
				b.putInt("AccId", driverAccount.accountInnerKey);
				Intent intent = new Intent(getActivity(), DriverDetailActivity.class); 
				intent.putExtras(b);
                // NEW_TASK lets the detail screen start from the activity context with the same
                // flags as the geo list button.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);		
			}
		});
		
		frame_one_account_IsFree.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
				boolean setFree=((ToggleButton) v).isChecked();
				driverAccount.setDriverState(getActivity(),setFree);
				// The toggle's real state is applied later by ReloadData through
				// setChecked(driverAccount.isFree), once the account's state changes.
				frame_one_account_IsFree.setChecked(!setFree); //принудительно ставим обратное значений, пока нам не придет решение от диспетчера
			}
		});
		
		frame_one_account_CallDisp.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
				driverAccount.CallDisp(getActivity());
			}
		});
		
		frame_one_account_button_geo.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
                // Because && binds tighter than ||, this reads as (JSetPlace and this account
                // holds the current order) or no order at all. For example, with
                // CurrentAccountZakaz at -1 the list opens even if JSetPlace is false. If another
                // account holds the order, nothing happens.
                if ((driverAccount.JSetPlace==true)&&(LocalSettings.CurrentAccountZakaz==driverAccount.accountInnerKey) || (LocalSettings.CurrentAccountZakaz==-1)) {
					Bundle b = new Bundle();
					b.putInt("AccId", driverAccount.accountInnerKey);
                    Intent intent = new Intent(getActivity(), GeoListActivity.class);
                    intent.putExtras(b);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
				
			}
		});
		
		frame_one_account_button_rating.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
                // The account is fetched again from AccountsManager by its key before the command
                // is sent, rather than using driverAccount directly.
                DriverAccount account = AccountsManager.getAccountByKey(driverAccount.accountInnerKey);
                account.sendTCPCommand("RATS");
			}
		});
		
		frame_one_account_ButtonChangeCar.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
                // Sends the fixed command string over this account's TCP connection, and the
                // server's reply is handled elsewhere.
                driverAccount.sendTCPCommand("CARS");
			}
		});
		
		
		frame_one_account_taksa_list.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (driverAccount==null) { return; }
                driverAccount.sendTCPCommand("JTGO");						
			}
		});
				
		
		
		//выставляем первую включённую учетную запись для отображения
		for (int i=0; i<AccountsManager.driverAccountList.size();i++){
			DriverAccount da = AccountsManager.driverAccountList.get(i); 
			if (da.isEnabled){
				driverAccount = da;
				break;
			}
		}
		// If no account is enabled, the loop leaves driverAccount unchanged, and with null
		// ReloadData hides every widget.
		String name = driverAccount !=null ? driverAccount.AccountName : "Unknown";
		LogUtils.log("init FragmentOneAccount account="+name);

		return rootView;
	}
	
	
	


	@Override
	public void onResume() {
		super.onResume();
		LogUtils.log("onResume FragmentOneAccount");
		thisFragment=this;
		
		
		// Posting onto the view's queue delays the work until after onResume returns. Since
		// thisFragment is already set by then, ReloadData is not skipped.
		DD_IMAGE_BUTTONS.post(new Runnable() {
	        @Override
			public void run() {
	        	ButtonRectCount=CreatePunto();	        	
	        	ReloadData();	        	
	        }
	    });	    
		

		// Without an account no timer is started, although the posted reload above still runs.
		if (driverAccount==null){ return; }//если нет учетной записи, то таймеры выставлять не надо
		if (driverAccount.JShowCarsCount == true){
			// The interval is given in seconds and turned into milliseconds, so 30 gives 30000 ms.
			// onFinish restarts the timer, which makes "ZOND" repeat at roughly that period until
			// onPause cancels it.
			CDT = new CountDownTimer(driverAccount.JFreeOrdersListUpdateInterval*1000, driverAccount.JFreeOrdersListUpdateInterval*1000) {
			    public void onTick(long millisUntilFinished) {
			    	driverAccount.sendTCPCommand("ZOND");
				}
				public void onFinish() {
					CDT.start();	     
			    }
			}.start();
		}



	}
	
	

    @Override
	public void onPause() {
		super.onPause();
		LogUtils.log("onPause FragmentOneAccount");				
		// Setting CDT to null after cancel keeps a later onPause from cancelling a stale timer.
		if (CDT!=null){ CDT.cancel(); } CDT=null;
		thisFragment=null;

	}




	public void RefreshElementData(String type) {


		if (thisFragment==null){ return; }

		
		// type must not be null, because equals is called on it.
		if (type.equals(FIELD_TYPE_BOXES)){
			LogUtils.log("FragmentOneAccount refreshElementData BOXES");
			this.DrawPunto();
		}
						
	}


	public void RefreshAdapters() {
		
		if (thisFragment==null){ return; }
		
		// Redraws the whole dashboard, not just one adapter.
		this.ReloadData();
	}



	public void ReloadData(){
		
		
		if (thisFragment==null){ return; }
		
		
		// With no account every widget is hidden, and the return skips CreatePunto and DrawPunto.
		if (driverAccount==null){
			frame_one_account_ButtonOrderCreate.setVisibility(View.GONE);
			SAL_LABEL_PING.setVisibility(View.GONE);
			SAL_GeoStr.setVisibility(View.GONE);
			frame_one_account_button_geo.setVisibility(View.GONE);
			SAL_rating.setVisibility(View.GONE);
			frame_one_account_button_rating.setVisibility(View.GONE);
			frame_one_account_CallDisp.setVisibility(View.GONE);
			frame_one_account_IsFree.setVisibility(View.GONE);
			frame_one_account_StartOrder.setVisibility(View.GONE);
			frame_one_account_Account.setVisibility(View.GONE);
			frame_one_account_taksa_list.setVisibility(View.GONE);
			frame_one_account_ButtonChangeCar.setVisibility(View.GONE);
			SAL_balance.setVisibility(View.GONE);
			return;
		}
		else{
			// Retries zone creation when the posted CreatePunto in onResume returned 0 or has not
			// run yet.
			if (ButtonRectCount == 0) {
				ButtonRectCount = CreatePunto();
			}
		}
		
		
		// The create-order button is visible whenever the account allows order creation, but it
		// can be tapped only while the account is free.
		if (this.driverAccount.isOrderCreate){
			frame_one_account_ButtonOrderCreate.setVisibility(View.VISIBLE);
			frame_one_account_ButtonOrderCreate.setEnabled(this.driverAccount.isFree);
		}
		else {
			frame_one_account_ButtonOrderCreate.setVisibility(View.GONE);
		}
		
		
		//вид для локальной учетки
		if (driverAccount.isLocal) {			
			// A local account has no server status, so the ping, zone, rating, dispatcher, free
			// toggle, tariff and account buttons are hidden. StartOrder is shown, and the balance
			// reads the Local label.
			SAL_LABEL_PING.setVisibility(View.GONE);
			SAL_balance.setText(getResources().getText(R.string.balance).toString() + ": " + getResources().getText(R.string.Local).toString());
			SAL_GeoStr.setVisibility(View.GONE);
			frame_one_account_button_geo.setVisibility(View.GONE);
			SAL_rating.setVisibility(View.GONE);
			frame_one_account_button_rating.setVisibility(View.GONE);
			frame_one_account_CallDisp.setVisibility(View.GONE);
			frame_one_account_IsFree.setVisibility(View.GONE);
			frame_one_account_StartOrder.setVisibility(View.VISIBLE);
			frame_one_account_taksa_list.setVisibility(View.GONE);
			frame_one_account_ButtonChangeCar.setVisibility(View.GONE);
			frame_one_account_Account.setVisibility(View.GONE);
			
			
		}
		else{


			// The balance text is always written here, but its visibility is decided later by
			// JShowBalance.
			SAL_balance.setText(getResources().getText(R.string.balance).toString() + ": " + driverAccount.balance);
						
			//инфа наверху
			if ((driverAccount.isAuth==true) && (driverAccount.NOOP_LAST_PING>0)){
				SAL_LABEL_PING.setText(getResources().getText(R.string.Ping).toString()+": "+Integer.toString(driverAccount.NOOP_LAST_PING));
				// The ping colour follows thresholds: up to 100 is white, 101 to 200 is gold and
				// above 200 is red. For example, 150 turns gold.
				if ((driverAccount.NOOP_LAST_PING<=100)){
					SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.white));	
				}
				if ((driverAccount.NOOP_LAST_PING>100)&&(driverAccount.NOOP_LAST_PING<=200) ){
					SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.gold));
				}
				if ((driverAccount.NOOP_LAST_PING>200)){
					SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.red));	
				}				
			}
			else{
				// Only the text is reset here. The colour stays as it was set on the last reload
				// with a valid ping.
				SAL_LABEL_PING.setText("-");
			}
			
					
			frame_one_account_Account.setVisibility(View.VISIBLE);
						
			if (driverAccount.JSetFree==true){
				frame_one_account_IsFree.setVisibility(View.VISIBLE);
				// The on and off labels are set only while the main activity exists. Otherwise the
				// toggle keeps its previous labels.
				if (LocalSettings.isMainActivityExists()){
					frame_one_account_IsFree.setTextOn(getResources().getText(R.string.Free).toString());
					frame_one_account_IsFree.setTextOff(getResources().getText(R.string.Busy).toString());
				}				
				// This replaces the reversed state forced by the toggle's click handler with the
				// account's current isFree.
				frame_one_account_IsFree.setChecked(driverAccount.isFree);
				
				//если у нас заказ выбран, то дальнейшие настройки заблочены
				if(driverAccount.accountInnerKey==LocalSettings.CurrentAccountZakaz){
					frame_one_account_IsFree.setEnabled(false);
				}
				else{
					frame_one_account_IsFree.setEnabled(true);
				}				
				
			}
			else{
				frame_one_account_IsFree.setVisibility(View.GONE);
			}
						
			SAL_GeoStr.setVisibility(View.VISIBLE);			
			SAL_rating.setVisibility(View.VISIBLE);
			frame_one_account_StartOrder.setVisibility(View.GONE);
			
			// The call button appears only when a dispatcher phone number is set, meaning the
			// string is non-empty.
			if (driverAccount.JDispPhone.length()>0){ 
				frame_one_account_CallDisp.setVisibility(View.VISIBLE); 
			}
			else{ 
				frame_one_account_CallDisp.setVisibility(View.GONE);
			}
			
			
			
			// The zone name comes from the account's zone object, and the queue is appended when
			// JShowQueueNum is set. For example, zone "Center" with QUEUE 4 shows "Center(4)".
			String geo = driverAccount.ZoneObject.GetGeoName(driverAccount.WhereDriverZoneNumber);
			if (driverAccount.JShowQueueNum) {
				geo=geo + "("+driverAccount.QUEUE+")";
			}
				
			
			SAL_GeoStr.setText(getResources().getText(R.string.Geo).toString() + ": " +geo);
			
			if (driverAccount.JShowBalance==true){
				SAL_balance.setVisibility(View.VISIBLE);
				SAL_balance.setText(getResources().getText(R.string.balance).toString() + ": " + driverAccount.balance);
			}
			else{				
				SAL_balance.setVisibility(View.GONE);
			}
			
			frame_one_account_button_geo.setVisibility(View.VISIBLE);
			
			// When rating is hidden, the rating label is reused to show the queue if JShowQueueNum
			// is set. It stays visible from the earlier setVisibility in that case; otherwise it
			// is hidden. The rating button is shown only together with the rating.
			if (driverAccount.JShowRating==true){ 				
				SAL_rating.setVisibility(View.VISIBLE); 
				SAL_rating.setText(getResources().getText(R.string.Rating).toString() + ": " + driverAccount.rating);			
				frame_one_account_button_rating.setVisibility(View.VISIBLE);
			}
			else{
				if (driverAccount.JShowQueueNum){ 
					SAL_rating.setText(getResources().getText(R.string.Queue).toString() + ": " + driverAccount.QUEUE);
				}
				else{
					SAL_rating.setVisibility(View.GONE);					
				}
				frame_one_account_button_rating.setVisibility(View.GONE);
			}
						
			// The tariff list button is shown only when the account has at least one tariff group.
			if (driverAccount.TaksaGroupCount==0){
				frame_one_account_taksa_list.setVisibility(View.GONE);
			}
			else{
				frame_one_account_taksa_list.setVisibility(View.VISIBLE);
			}
			
		}
		
		// Zone rectangles are redrawn after every reload that has an account, whether local or
		// not.
		DrawPunto();
		
		
	}
	



}
