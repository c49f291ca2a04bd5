/*
 * Shows one of three order lists (free, my and predv) in a single ListView and switches between
 * them by swapping adapters behind three buttons. Each button's text carries its list's count, and
 * the button of the active list is disabled. Caption mirrors the active list, and TabsUpdate
 * broadcasts each change. The my and predv lists are rebuilt from every enabled, non-local
 * account, while the free adapter is only notified. Tapping an order confirms and then sends a
 * ZAAZ or ZPPZ command to its account, or hands it to ConfirmFreeOrder. thisFragment is set in
 * onResume and cleared in onPause, so outside refresh calls do nothing while paused.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class TFragmentOrders extends TFragmentPage {
	/**
	 * The account key and UniKey of the last tapped order; the dialogs' Yes handlers read these
	 * fields when pressed, not when the dialog was built.
	 */
	public int TmtAccount = -1;
	public int TmpOrderUnikey = -1;

	public static final int IDM_MY_ORDERS 			= 106;
	public static final int IDM_PREDVORDERS 		= 103;
	public static final int IDM_PREV_ORDERS 		= 105;
	public static final int IDM_FREE_ORDERS			= 107;
	
	/**
	 * Static, so the chosen list survives fragment recreation; onCreateView restores it and
	 * SetMainViewOrderList writes it.
	 */
	public static int MainViewOrdersIndex = IDM_FREE_ORDERS;

	/**
	 * Keys accepted by RefreshElementData; any other string refreshes nothing.
	 */
	public static final String FIELD_TYPE_FREE_ORDERS = "FREE_ORDERS";
	public static final String FIELD_TYPE_MY_ORDERS = "MY_ORDERS";
	public static final String FIELD_TYPE_PREDV_ORDERS = "PREDV_ORDERS";

	private Button 									MainButtonViewFreeOrders = null;
	private Button 									MainButtonViewMyOrders = null;
	private Button 									MainButtonViewPredvOrders = null;
	
	private Button 									ButtonMyOrderClear = null;
	private ListView 								MainOrdersListView = null;	
	
	/**
	 * Each adapter is created only while null, so a second onCreateView on the same instance
	 * reuses the adapters and their contents.
	 */
	private AdapterListOrders 						AdapterPredvOrders = null;
	private AdapterListOrders 						AdapterMyOrders = null;
	private AdapterFreeOrdersClass 					AdapterFreeOrders = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EldeNoSettings.PrintDebug("====>onCreateView TFragmentOrders");
		rootView = inflater.inflate(R.layout.frame_orders, container, false);
		
		ButtonMyOrderClear = (Button) rootView.findViewById(R.id.ButtonMyOrderClear);
		ButtonMyOrderClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1 means no account holds a current order, so there is nothing to postpone.
				if (EldeNoSettings.CurrentAccountZakaz == -1){
					return;
				}
				// the current order can only be postponed when it is the only one or its state is 11
				if (AdapterMyOrders==null || AdapterMyOrders.getCount()<=1 || EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz)==null || EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz).ZakazState==11){
					DriverAccount Acc;
					try {
						// Catching IndexOutOfBoundsException ends the click silently when the key
						// is out of range; a null result also ends it below.
						Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
					} catch (IndexOutOfBoundsException E) {
						return;
					}
					if (Acc == null) return;
					// Without authentication no command can be sent, so the user gets the
					// no-connection message instead of the dialog.
					if (!Acc.isAuth) {
						EldeNoSettings.ShowMessage(getResources().getText(R.string.NoServerConnection).toString(), getActivity());
						return;
					}
					AlertDialog ADMyOrderClear=new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)  
					.setTitle(getResources().getText(R.string.Warning).toString())  
					.setMessage(getResources().getText(R.string.QuestionPostponeTheCurrentOrder).toString())
					.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// CurrentAccountZakaz is read again at press time because it may
							// change while the dialog is open; -1 then sends nothing.
							if (EldeNoSettings.CurrentAccountZakaz != -1){
								DriverAccount Acc;
								try {
									Acc = EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
								} catch (IndexOutOfBoundsException E) {
									dialog.dismiss();
									return;
								}

								if (Acc!=null) {
									// UniKey "0" goes to the account that holds the current order.
									Acc.SendTCPCommand("ZAAZ ZakazUniKey=\"0\"");
								}
							}
							dialog.dismiss();
						}  
					})
					.setNegativeButton(getResources().getText(R.string.No).toString(), null)
					.create();
					ADMyOrderClear.show();
				} else {
					EldeNoSettings.ShowMessage(getResources().getText(R.string.MsgErrorPostponeTheCurrentOrder).toString(), getActivity());
				}
			}
		});
		
		MainButtonViewFreeOrders = (Button) rootView.findViewById(R.id.MainButtonViewFreeOrders);
		MainButtonViewFreeOrders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request goes out first, then the view switches at once and shows the
				// adapter's current contents.
				EldeNoSettings.SendRequestFreeOrders();
				SetMainViewOrderList(IDM_FREE_ORDERS);
			}
		});

		MainButtonViewMyOrders = (Button) rootView.findViewById(R.id.MainButtonViewMyOrders);
		MainButtonViewMyOrders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EldeNoSettings.SendRequestMyOrders();
				SetMainViewOrderList(IDM_MY_ORDERS);
			}
		});

		MainButtonViewPredvOrders = (Button) rootView.findViewById(R.id.MainButtonViewPredvOrders);
		MainButtonViewPredvOrders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the predv list is disabled, neither the request nor the switch happens.
				if (EldeNoSettings.CheckIsPredvList()){
					EldeNoSettings.SendRequestPredvOrders();
					SetMainViewOrderList(IDM_PREDVORDERS);
				} else {
					EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertShowPredvDisabled).toString(), getActivity());
				}
			}
		});
		
		if (AdapterMyOrders==null){
			AdapterMyOrders = new AdapterListOrders(getActivity(), R.layout.simple_order_list_item);
			// The list is filled at creation, so the first SetMainViewOrderList shows a real
			// count.
			FillOrderListMy();
		}
		
		MainOrdersListView = (ListView) rootView.findViewById(R.id.MainOrdersListView);
		MainOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				ClickMainViewOrderList(position);
			}
		});
		
		if (AdapterFreeOrders==null){
			// The free adapter is never filled here; this class only notifies and counts it.
			AdapterFreeOrders = new AdapterFreeOrdersClass(getActivity(), R.layout.simple_order_list_item);
		}
		
		if (AdapterPredvOrders==null){
			AdapterPredvOrders = new AdapterListOrders(getActivity(), R.layout.simple_order_list_item);
			FillOrderListPredv();
		}
		// This must run after every adapter and MainOrdersListView exist, because
		// SetMainViewOrderList dereferences all of them.
		SetMainViewOrderList(MainViewOrdersIndex);		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EldeNoSettings.PrintDebug("====>onResume TFragmentOrders");
		// A non-null thisFragment marks the page as active for ReloadData, RefreshElementData and
		// RefreshAdapters.
		thisFragment = this;
		ReloadData();
		MainOrdersListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause TFragmentOrders");
		// The list is hidden while paused and shown again in onResume.
		MainOrdersListView.setVisibility(View.INVISIBLE);
		thisFragment = null;
	}

	/**
	 * Each View* call ends in TabsUpdate, so one reload sends up to three broadcasts.
	 */
	public void ReloadData(){
		if (thisFragment == null) return;
		ViewMyOrders();
		ViewFreeOrders();
		ViewPredvOrders();
	}
	
	public void RefreshElementData(String ElementInnerName){
		if (thisFragment == null) return;
		if (ElementInnerName.equals(FIELD_TYPE_MY_ORDERS))
			ViewMyOrders();
		if (ElementInnerName.equals(FIELD_TYPE_PREDV_ORDERS))
			ViewPredvOrders();
		if (ElementInnerName.equals(FIELD_TYPE_FREE_ORDERS))
			ViewFreeOrders();
	}
	
	/**
	 * Rebuilds the list, then builds "label (count)", e.g. three orders give "my_orders (3)"; the
	 * button text is always updated, Caption only when this list is active.
	 */
	private void ViewMyOrders(){
		if (AdapterMyOrders == null) return;
		FillOrderListMy();
		String CaptionNew = getResources().getText(R.string.my_orders).toString()+" ("+Integer.toString(AdapterMyOrders.getCount())+")";
		if (MainViewOrdersIndex == IDM_MY_ORDERS){
			Caption = CaptionNew;
		}
		MainButtonViewMyOrders.setText(CaptionNew);
		TabsUpdate();
	}

	private void ViewPredvOrders(){
		if (AdapterPredvOrders == null) return;
		// When predv is disabled the button is hidden and the list and caption stay as they were.
		if (EldeNoSettings.CheckIsPredvList()){
			MainButtonViewPredvOrders.setVisibility(View.VISIBLE);
			FillOrderListPredv();
			String CaptionNew = getResources().getText(R.string.Predv).toString()+" ("+Integer.toString(AdapterPredvOrders.getCount())+")";
			if (MainViewOrdersIndex == IDM_PREDVORDERS){
				Caption = CaptionNew;
			}
			MainButtonViewPredvOrders.setText(CaptionNew);
			TabsUpdate();
		} else {
			MainButtonViewPredvOrders.setVisibility(View.GONE);
		}
	}

	private void ViewFreeOrders(){
		if (AdapterFreeOrders == null) return;
		// Only notifies the adapter, then counts what it already holds.
		AdapterFreeOrders.notifyDataSetChanged();

		int FreeOrderCount = AdapterFreeOrders.getCount();

		String CaptionNew = getResources().getText(R.string.free_orders).toString()+" ("+Integer.toString(FreeOrderCount)+")";
		if (MainViewOrdersIndex == IDM_FREE_ORDERS){
			Caption = CaptionNew;
		}
		MainButtonViewFreeOrders.setText(CaptionNew);
		TabsUpdate();
	}

	/**
	 * An Index matching none of the three constants changes no adapter or button, but it is still
	 * stored in MainViewOrdersIndex.
	 */
	void SetMainViewOrderList(int Index){
		if (Index == IDM_FREE_ORDERS){
			MainOrdersListView.setAdapter(AdapterFreeOrders);
			MainButtonViewFreeOrders.setEnabled(false);
			MainButtonViewMyOrders.setEnabled(true);
			MainButtonViewPredvOrders.setEnabled(true);
			String CaptionNew = getResources().getText(R.string.free_orders).toString()+" ("+Integer.toString(AdapterFreeOrders.getCount())+")";
			MainButtonViewFreeOrders.setText(CaptionNew);
			Caption = CaptionNew;
		}
		if (Index == IDM_PREDVORDERS){
			MainOrdersListView.setAdapter(AdapterPredvOrders);
			MainButtonViewFreeOrders.setEnabled(true);
			MainButtonViewMyOrders.setEnabled(true);
			MainButtonViewPredvOrders.setEnabled(false);
			String CaptionNew = getResources().getText(R.string.Predv).toString()+" ("+Integer.toString(AdapterPredvOrders.getCount())+")";
			Caption = CaptionNew;
			MainButtonViewPredvOrders.setText(CaptionNew);
			// Rebuilds the predv list and its count, since the caption just set used the count
			// from before the rebuild; it also hides the button if predv has been disabled.
			ViewPredvOrders();
		}
		if (Index == IDM_MY_ORDERS){
			MainOrdersListView.setAdapter(AdapterMyOrders);
			MainButtonViewFreeOrders.setEnabled(true);
			MainButtonViewMyOrders.setEnabled(false);
			MainButtonViewPredvOrders.setEnabled(true);
			String CaptionNew = getResources().getText(R.string.my_orders).toString()+" ("+Integer.toString(AdapterMyOrders.getCount())+")";
			Caption = CaptionNew;
			MainButtonViewMyOrders.setText(CaptionNew);
		}
		MainViewOrdersIndex = Index;
		TabsUpdate();
	}
	/**
	 * position indexes the adapter of the active list; only one branch runs because the index
	 * holds a single value.
	 */
	void ClickMainViewOrderList(int position){
		if (MainViewOrdersIndex == IDM_FREE_ORDERS){
			TOrder Order = AdapterFreeOrders.getItem(position);
			if (Order==null) return;
			DriverAccount Acc = EldeNoSettings.GetAccountByKey(Order.Account);
			if (Acc==null) return;
			
			// the account's order limit is already reached
			if (Acc.LimitOrders<=Acc.MyOrdersObject.GetOrderCountNoPredv()) {
				// e.g. LimitOrders 2 with two non-predv orders gives 2<=2, so the tap is ignored
				// without a message.
				return;
			}
			TmtAccount = Order.Account;
			TmpOrderUnikey = Order.UniKey;
			// TmtAccount and TmpOrderUnikey are set before the call, so they still hold this order
			// afterwards.
			EldeNoSettings.ConfirmFreeOrder(getActivity(), TmtAccount, TmpOrderUnikey, Order.Trace);
		}
		if (MainViewOrdersIndex == IDM_MY_ORDERS){
			TOrder Order = AdapterMyOrders.getItem(position);
			if (Order==null) return;
			// Tapping the order that is already current for the current account does nothing.
			if ((EldeNoSettings.CurrentAccountZakaz != -1) && (EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz) != null) && (EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz).ZakazUniKey == Order.UniKey)) return;
			/*
	    				ZAAZ ZakazUniKey="0"      		ОТМЕНА ВЫБОРА
	    				ZAAZ ZakazUniKey="1001003"      ВЫБОР ЗАКАЗА
			 */
			TmtAccount = Order.Account;
			TmpOrderUnikey = Order.UniKey;

			// Yes sends the tapped UniKey, e.g. 42 becomes ZAAZ ZakazUniKey="42", to the account
			// that owns the order.
			AlertDialog ADMyOrder=new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)  
			.setTitle(getResources().getText(R.string.Warning).toString())  
			.setMessage(getResources().getText(R.string.SelectActiveOrder).toString() + ": "+Order.Trace)
			.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					DriverAccount Acc = EldeNoSettings.GetAccountByKey(TmtAccount);
					if (Acc != null) Acc.SendTCPCommand("ZAAZ ZakazUniKey=\""+Integer.toString(TmpOrderUnikey)+"\"");
					// An IllegalArgumentException from dismiss is swallowed; the command has
					// already been sent.
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException ex) {}
				}  
			})
			.setNegativeButton(getResources().getText(R.string.No).toString(), null)
			.create();

			ADMyOrder.show();

		}
		if (MainViewOrdersIndex == IDM_PREDVORDERS){ // Принять предвариловку на исполнение
			TOrder Order = AdapterPredvOrders.getItem(position);
			if (Order==null) return;

			TmtAccount = Order.Account;
			TmpOrderUnikey = Order.UniKey;

			AlertDialog adPredv=new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)  
			.setTitle(getResources().getText(R.string.Warning).toString())
			.setMessage(getResources().getText(R.string.QuestionAdoptReservation).toString() + ": " + Order.Trace + "?")
			.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					DriverAccount Acc = EldeNoSettings.GetAccountByKey(TmtAccount);
					// ZPPZ carries the predv order's UniKey to its own account.
					if (Acc != null) Acc.SendTCPCommand("ZPPZ ZakazUniKey=\""+Integer.toString(TmpOrderUnikey)+"\"");
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException ex) {}
				}  
			})
			.setNegativeButton(getResources().getText(R.string.No).toString(), null)
			.create();
			adPredv.show();
		}
	}

	/**
	 * Refreshes the adapters only, leaving the captions and the tabs untouched.
	 */
	public void RefreshAdapters() {
		if (thisFragment == null) return;
		FillOrderListPredv();
		FillOrderListMy();
		AdapterFreeOrders.notifyDataSetChanged();
	}
	
	/**
	 * Clears the list, then appends a new TOrder for each predv order of each enabled, non-local
	 * account, keeping account order and then list order.
	 */
	private void FillOrderListPredv(){
		AdapterPredvOrders.OrderList.clear();
		for (int i = 0; i<EldeNoSettings.Accounts.size(); i++){
			DriverAccount Acc = EldeNoSettings.Accounts.get(i);
			if ((Acc.isEnabled) && !Acc.isLocal) {
				for (int j = 0; j<Acc.PredvOrderObject.OrderList.size(); j++){
					AdapterPredvOrders.OrderList.add(new TOrder(Acc.PredvOrderObject.OrderList.get(j)));
				}
			}
		}
		AdapterPredvOrders.notifyDataSetChanged();
	}

	/**
	 * The same rebuild as FillOrderListPredv, built from each account's MyOrdersObject.
	 */
	private void FillOrderListMy(){
		AdapterMyOrders.OrderList.clear();
		for (int i = 0; i<EldeNoSettings.Accounts.size(); i++){
			DriverAccount Acc = EldeNoSettings.Accounts.get(i);
			if ((Acc.isEnabled) && !Acc.isLocal) {
				for (int j = 0; j<Acc.MyOrdersObject.OrderList.size(); j++){
					AdapterMyOrders.OrderList.add(new TOrder(Acc.MyOrdersObject.OrderList.get(j)));
				}
			}
		}
		AdapterMyOrders.notifyDataSetChanged();
	}	
}
