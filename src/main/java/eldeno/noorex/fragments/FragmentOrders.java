/*
 * Shows a driver's orders in one list view that switches among three adapters: free orders, the
 * driver's own orders, and Predv orders. Each of the three buttons sends a request through
 * AccountsManager and then calls setMainViewOrderList, which swaps the adapter, disables the
 * active button and sets the count caption. The own and Predv lists are rebuilt from every
 * enabled, non-local account, while the free adapter is only notified. thisFragment is set in
 * onResume and cleared in onPause, so reloadData, refreshElementData and RefreshAdapters do
 * nothing while paused. Tapping a row asks for confirmation and then sends a TCP command carrying
 * the order's key.
 */
package eldeno.noorex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdapterFreeOrders;
import eldeno.noorex.adapters.AdapterListOrders;
import eldeno.noorex.models.Order;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentOrders extends FragmentPage {

	/**
	 * View-type ids passed to setMainViewOrderList and kept in mainViewOrdersIndex to pick the
	 * adapter, the disabled button and the caption.
	 */
	public static final int IDM_PREDVORDERS=103;
	public static final int IDM_FREE_ORDERS=107;
	public static final int IDM_MY_ORDERS=106;

    public static final String FIELD_TYPE_FREE_ORDERS="FREE_ORDERS";
    public static final String FIELD_TYPE_MY_ORDERS="MY_ORDERS";
    public static final String FIELD_TYPE_PREDV_ORDERS="PREDV_ORDERS";

	/**
	 * Static, so the chosen list outlives a single fragment view; onCreateView restores it, and it
	 * starts on free orders.
	 */
	public static int mainViewOrdersIndex=IDM_FREE_ORDERS;
	
	/**
	 * Set from the tapped order before a dialog is shown and read again in its Yes handler, so a
	 * second tap before the answer changes what the first dialog sends.
	 */
	public int tmpOrderUnikey=-1;
	public int tmtAccount=-1;
		
	private Button mainButtonViewFreeOrders = null;
	private Button mainButtonViewMyOrders = null;
	private Button mainButtonViewPredvOrders = null;
	private Button buttonMyOrderClear = null;
	private ListView mainOrdersListView = null;
	
	private AdapterListOrders adapterPredvOrders = null;
	private AdapterListOrders adapterMyOrders = null;
	private AdapterFreeOrders adapterFreeOrders = null;
	
	// ------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.log("onCreateView FragmentOrders");
		
		rootView = inflater.inflate(R.layout.frame_orders, container, false);

		buttonMyOrderClear = (Button) rootView.findViewById(R.id.ButtonMyOrderClear);
		buttonMyOrderClear.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means there is no current order account, and then nothing happens.
				if (LocalSettings.CurrentAccountZakaz == -1) return;
				// With more than one own order, postponing is allowed only while the account's
				// ZakazState is 11; otherwise an error message is shown. With one order or none
				// this check is skipped.
				if ((adapterMyOrders!=null) && (adapterMyOrders.getCount() > 1) )
				{
				  DriverAccount acc;
				  // A lookup that throws IndexOutOfBoundsException is treated like a missing
				  // account and ends the click.
				  try{ acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz); }
				  catch( java.lang.IndexOutOfBoundsException e){ return;}
				  if (acc==null) return;
				  if (acc.ZakazState!=11)
				  {
					LocalSettings.showMessage(getResources().getText(R.string.MsgErrorPostponeTheCurrentOrder).toString(),getActivity());
					return;
				  }
				}
				
				DriverAccount acc;
				try{	
				acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
				if (acc==null) return;
				}
				catch( java.lang.IndexOutOfBoundsException e){ return;}
				
				// A non-authenticated account cannot send the command, so the user gets a
				// no-connection message instead of the dialog.
				if (!acc.isAuth)
				{
				LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), getActivity());
				return;
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(
						getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getResources().getText(R.string.Warning).toString())
						.setMessage(getResources().getText(R.string.QuestionPostponeTheCurrentOrder).toString())
						.setPositiveButton(getResources().getText(R.string.Yes).toString(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										// The answer can come later, so the current account is
										// checked and fetched again rather than reusing the one
										// found before the dialog.
										if (LocalSettings.CurrentAccountZakaz!= -1) 
										{
											DriverAccount acc;
											try{	
											acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
											}catch( java.lang.IndexOutOfBoundsException e){ dialog.dismiss(); return;}
											
											// Sends ZakazUniKey "0" for the current order account;
											// this is the request the dialog confirms as
											// postponing the current order.
											if (acc!=null) acc.sendTCPCommand("ZAAZ ZakazUniKey=\"0\"");
										}
										dialog.dismiss();
									}
								}).setNegativeButton(getResources().getText(R.string.No).toString(),	null).create();

						alertDialog.show();
				
				
			}				
		});
		
		
		mainButtonViewFreeOrders = (Button) rootView.findViewById(R.id.MainButtonViewFreeOrders);
		mainButtonViewFreeOrders.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request goes out before the switch, so the list first shows whatever the
				// free adapter already holds.
				AccountsManager.sendRequestFreeOrders();
				setMainViewOrderList(IDM_FREE_ORDERS);
			}				
		});
		
		mainButtonViewMyOrders = (Button) rootView.findViewById(R.id.MainButtonViewMyOrders);
		mainButtonViewMyOrders.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AccountsManager.sendRequestMyOrders();
				setMainViewOrderList(IDM_MY_ORDERS);
			}				
		});
		
		mainButtonViewPredvOrders = (Button) rootView.findViewById(R.id.MainButtonViewPredvOrders);
		mainButtonViewPredvOrders.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When checkIsPredvList is false, no request is sent and the shown list stays as
				// it is.
				if (AccountsManager.checkIsPredvList())
				{
					AccountsManager.sendRequestPredvOrders();
					setMainViewOrderList(IDM_PREDVORDERS);
				}
				else LocalSettings.showMessage(getResources().getText(R.string.AlertShowPredvDisabled).toString(), getActivity());						
			}				
		});
		
		// Adapters are created only once per fragment instance and survive a new view. The own
		// list is filled at once so its count is ready when setMainViewOrderList builds a caption.
		if (adapterMyOrders == null) {adapterMyOrders = new AdapterListOrders(getActivity(), R.layout.simple_order_list_item); FillOrderListMy();}
			
		mainOrdersListView = (ListView) rootView.findViewById(R.id.MainOrdersListView);
		mainOrdersListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClickMainViewOrderList(position);
			}
		});
		
		// The free adapter is only created here; this class never fills it and only notifies it.
		if (adapterFreeOrders == null) adapterFreeOrders = new AdapterFreeOrders(getActivity(), R.layout.simple_order_list_item);
		if (adapterPredvOrders == null) {adapterPredvOrders = new AdapterListOrders(getActivity(), R.layout.simple_order_list_item); fillOrderListPredv();}
					
		// Must come after all three buttons and adapters exist, since every branch reads a button
		// and an adapter count.
		setMainViewOrderList(mainViewOrdersIndex);
		
		return rootView;
	}
	// ------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.log("onResume FragmentOrders");
		
		// Marks the fragment as active, which the reload methods check before touching views.
		thisFragment=this;
		reloadData();
		mainOrdersListView.setVisibility(View.VISIBLE);
		
	}	
	// ------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		LogUtils.log("onPause FragmentOrders");
		// The list is hidden while paused and shown again in onResume after reloadData.
		mainOrdersListView.setVisibility(View.INVISIBLE);
		thisFragment=null;
		
	}
	
	public void reloadData(){
		// Returns early when the fragment is not resumed, so no views or resources are used then.
		if (thisFragment==null) return;
		viewMyOrders();
		viewFreeOrders();
		viewPredvOrders();
	}
	
	/**
	 * Calls equals on fieldType, so a null value throws; an unknown value refreshes nothing.
	 */
	public void refreshElementData(String fieldType){
		if (thisFragment==null) return;
		if (fieldType.equals(FIELD_TYPE_MY_ORDERS)) viewMyOrders();
		if (fieldType.equals(FIELD_TYPE_PREDV_ORDERS)) viewPredvOrders();
		if (fieldType.equals(FIELD_TYPE_FREE_ORDERS)) viewFreeOrders();
	}
	
	private void viewMyOrders(){
		if (adapterMyOrders==null) return;
		FillOrderListMy();
    	// For example, with 3 own orders the text is the my_orders string followed by " (3)".
    	String mainButtonViewMyOrdersText = getResources().getText(R.string.my_orders).toString()+" ("+ Integer.toString(adapterMyOrders.getCount())+ ")";
    	// The caption follows only the list on display, so refreshing a hidden list changes its
    	// button text but not the caption.
    	if (mainViewOrdersIndex==IDM_MY_ORDERS) 
    		caption=mainButtonViewMyOrdersText;
    	mainButtonViewMyOrders.setText(mainButtonViewMyOrdersText);
    	tabsUpdate();
	}
	
	private void viewPredvOrders(){
		if (adapterPredvOrders==null) return;
		// When Predv lists are off, the button is hidden and the list is not refilled.
		if (AccountsManager.checkIsPredvList())
		{
			mainButtonViewPredvOrders.setVisibility(View.VISIBLE);
			fillOrderListPredv();
			String mainButtonViewPredvOrdersText = getResources().getText(R.string.Predv).toString()+" ("+ Integer.toString(adapterPredvOrders.getCount())+ ")";
			if (mainViewOrdersIndex==IDM_PREDVORDERS) 
				caption=mainButtonViewPredvOrdersText;
			mainButtonViewPredvOrders.setText(mainButtonViewPredvOrdersText);
			tabsUpdate();
		}
		else mainButtonViewPredvOrders.setVisibility(View.GONE);
	}
	
	private void viewFreeOrders(){
		if (adapterFreeOrders==null) return;
		// Only notifies; the count reflects whatever the adapter already holds.
		adapterFreeOrders.notifyDataSetChanged();
    	int count = adapterFreeOrders.getCount();
    	String mainButtonViewFreeOrders = getResources().getText(R.string.free_orders).toString()+" ("+ Integer.toString(count) + ")";
    	if (mainViewOrdersIndex==IDM_FREE_ORDERS) caption=mainButtonViewFreeOrders;
    	this.mainButtonViewFreeOrders.setText(mainButtonViewFreeOrders);
    	tabsUpdate();
	}
	
	// ------------------------------------------------------------------------
	void setMainViewOrderList(int viewType) {
		
		// An unknown viewType matches no branch, yet it is still stored below and leaves the
		// adapter unchanged.
		if (viewType == IDM_FREE_ORDERS) {
			mainOrdersListView.setAdapter(adapterFreeOrders);			
			mainButtonViewFreeOrders.setEnabled(false);
			mainButtonViewMyOrders.setEnabled(true);
			mainButtonViewPredvOrders.setEnabled(true);
			String mainButtonViewFreeOrdersText = getResources().getText(R.string.free_orders).toString()+" ("+ Integer.toString(adapterFreeOrders.getCount())+ ")";
			mainButtonViewFreeOrders.setText(mainButtonViewFreeOrdersText);
			caption= mainButtonViewFreeOrdersText;
		}
		if (viewType == IDM_PREDVORDERS) {
			mainOrdersListView.setAdapter(adapterPredvOrders);	
			mainButtonViewFreeOrders.setEnabled(true);
			mainButtonViewMyOrders.setEnabled(true);
			mainButtonViewPredvOrders.setEnabled(false);
			// The chained assignment also sets caption to the same text.
			String mainButtonViewPredvOrdersText = caption = getResources().getText(R.string.Predv).toString()+" ("+ Integer.toString(adapterPredvOrders.getCount())+ ")";
			mainButtonViewPredvOrders.setText(mainButtonViewPredvOrdersText);
			
			// Refills the Predv list and recomputes the text just set from the old count, or hides
			// the button if Predv lists are off.
			viewPredvOrders();
		}
		if (viewType == IDM_MY_ORDERS) {
			mainOrdersListView.setAdapter(adapterMyOrders);	
			mainButtonViewFreeOrders.setEnabled(true);
			mainButtonViewMyOrders.setEnabled(false);
			mainButtonViewPredvOrders.setEnabled(true);
			String mainButtonViewMyOrdersText = caption = getResources().getText(R.string.my_orders).toString()+" ("+ Integer.toString(adapterMyOrders.getCount())+ ")";
			mainButtonViewMyOrders.setText(mainButtonViewMyOrdersText);
		}
		
		// Stored after the switch, so later view* calls put the caption on the new list.
		mainViewOrdersIndex = viewType;
		tabsUpdate();
	}
	// ------------------------------------------------------------------------
	void ClickMainViewOrderList(int position) {
		// position indexes the adapter currently shown, which mainViewOrdersIndex selects.
		if (mainViewOrdersIndex==IDM_FREE_ORDERS)
		{
			Order order = adapterFreeOrders.getItem(position);
			if (order == null) return;
			DriverAccount acc=AccountsManager.getAccountByKey(order.account);
			if (acc==null) return;
			
			// no more orders once the account's limit is reached
			if (acc.LimitOrders<=acc.MyOrdersObject.getOrderCountNoPredv()) return;
			
			tmtAccount=order.account;
			tmpOrderUnikey=order.uniKey;
			
			// The account and key are passed directly; the free-order confirmation is handled by
			// AccountsManager.
			AccountsManager.confirmFreeOrder(getActivity(),tmtAccount, tmpOrderUnikey,order.trace);
		}
		
		if (mainViewOrdersIndex==IDM_MY_ORDERS)
		{
			Order order = adapterMyOrders.getItem(position);
			if (order == null) return;
			if (LocalSettings.CurrentAccountZakaz!= -1)
			{
				
				DriverAccount acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
				// Tapping the order that is already active for the current account does nothing.
				if (acc != null && acc.ZakazUniKey == order.uniKey) return;
			}	
			tmtAccount = order.account;
			tmpOrderUnikey=order.uniKey;
			
			android.app.AlertDialog alertDialog = new AlertDialog.Builder(
					getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getResources().getText(R.string.Warning).toString())
							.setMessage(getResources().getText(R.string.SelectActiveOrder).toString() + ": " + order.trace)
							.setPositiveButton(
									getResources().getText(R.string.Yes).toString(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
												DriverAccount acc = AccountsManager.getAccountByKey(tmtAccount);												
												// For example, key 57 gives ZAAZ ZakazUniKey="57";
												// it makes the order active, while the clear button
												// sends key 0.
												if (acc != null) acc.sendTCPCommand("ZAAZ ZakazUniKey=\""+ Integer.toString(tmpOrderUnikey) + "\"");
					
												// An IllegalArgumentException thrown by dismiss is
												// caught and ignored.
												try{dialog.dismiss();}catch(java.lang.IllegalArgumentException ex){return;};
												
						
									}
					}).setNegativeButton(getResources().getText(R.string.No).toString(),	null).create();

			alertDialog.show();
		}
		
		if (mainViewOrdersIndex==IDM_PREDVORDERS)
		{
			Order order = adapterPredvOrders.getItem(position);
			if (order == null) return;
			tmtAccount=order.account;
			tmpOrderUnikey=order.uniKey;
			
			android.app.AlertDialog alertDialog = new AlertDialog.Builder(
					getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getResources().getText(R.string.Warning).toString())
							.setMessage(getResources().getText(R.string.QuestionAdoptReservation).toString() + ": " + order.trace + "?")
							.setPositiveButton(
									getResources().getText(R.string.Yes).toString(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											
											DriverAccount acc = AccountsManager.getAccountByKey(tmtAccount);												
											// Predv orders use the ZPPZ command with the same key
											// format as ZAAZ.
											if (acc != null) acc.sendTCPCommand("ZPPZ ZakazUniKey=\""+ Integer.toString(tmpOrderUnikey) + "\"");
												
											try{dialog.dismiss();}catch(java.lang.IllegalArgumentException e){return;};
										}
					}).setNegativeButton(getResources().getText(R.string.No).toString(), null).create();

			alertDialog.show();
		}
		
	}
	
	
	//---------------------------------------
	public void RefreshAdapters()
	{
    	// thisFragment is non-null only after onResume, by which time onCreateView has created all
    	// three adapters used below.
    	if (thisFragment==null) return;
		fillOrderListPredv();
		FillOrderListMy();
		adapterFreeOrders.notifyDataSetChanged();
	}
	// ------------------------------------------------------------------------
	private void fillOrderListPredv() {
		// The list is cleared and rebuilt, with orders grouped by account in account-list order;
		// disabled or local accounts add nothing.
		adapterPredvOrders.OrderList.clear();
		
		for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
			DriverAccount acc = AccountsManager.driverAccountList.get(i);
			if (acc.isEnabled && !acc.isLocal) {
				for (int k = 0; k < acc.PredvOrderObject.orderList.size(); k++) {						
						adapterPredvOrders.OrderList.add(new Order(acc.PredvOrderObject.orderList.get(k)));
				}
			}
		}

		adapterPredvOrders.notifyDataSetChanged();
	}
	
	// ------------------------------------------------------------------------
	private void FillOrderListMy() {

		// Same rebuild as the Predv list, but from each account's MyOrdersObject; its size gives
		// the count shown on the own-orders button.
		adapterMyOrders.OrderList.clear();
		for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {
			DriverAccount acc = AccountsManager.driverAccountList.get(i);
			if (acc.isEnabled && !acc.isLocal) {
				for (int k = 0; k < acc.MyOrdersObject.orderList.size(); k++) {
						adapterMyOrders.OrderList.add(new Order(acc.MyOrdersObject.orderList.get(k)));
				}
			}
		}		

		adapterMyOrders.notifyDataSetChanged();
	}
		
}
