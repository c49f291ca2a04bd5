/*
 * Shows a popup where the driver confirms or rejects a web order for one account. The address,
 * rate and client rating come from the launching intent, and a countdown shows the seconds left to
 * answer. OK and Reject each send a TCP reply carrying the order's phone key, then cancel the
 * timer, dismiss the popup and finish. If the countdown runs out, no reply is sent; the account's
 * NewPublishOrder is cleared and the screen closes. The popup is kept in a static field shared by
 * all instances, so onDestroy dismisses it only when it belongs to this activity.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

public class AOTAXI_WEBConfirmOrderDialog_ActivityClass extends Activity {

	/**
	 * Static, so the OK, Reject and timer handlers of any instance see the popup currently shown;
	 * each of them sets it back to null after dismissing it.
	 */
	public static PopupWindow ADNewOrder = null;
	private String ADDRESS = "";
	private String CR = "";
	private String RATE = "";
	private String LATF = "";
	private String LONF = "";
	/**
	 * Starts as the WEBDCT extra and is overwritten with the whole seconds left on each timer
	 * tick.
	 */
	private int TimeSecDialog = 0;
	/**
	 * Echoed back in the CPK attribute of the reply, and set to 0 once the order is answered or
	 * has timed out.
	 */
	private int PhoneKeyDialog = 0;
	
	private CountDownTimer CDT = null;
	
	private int Account = -1;
	private DriverAccount Acc = null;

	private BroadcastReceiver BrReceiver = null;
	
	private TextView POPUP_NEW_ORDER_TIMER = null;
	private LinearLayout TRANSPARENT_LAYOUT = null;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Account = getIntent().getExtras().getInt("AccId");
        // An AccId of -1, or a key with no matching account, finishes the activity without
        // building any of the popup.
        if (Account == -1) {
        	finish();
        }
        if (Account != -1) {
        	Acc = EldeNoSettings.GetAccountByKey(Account);
        	if (Acc == null) {
        		finish();
        	}
        	if (Acc != null) {
        		
        		setContentView(R.layout.transparent);
             	TRANSPARENT_LAYOUT = (LinearLayout)findViewById(R.id.TRANSPARENT_LAYOUT);
        		
				ADDRESS = getIntent().getExtras().getString("ADDRESS");
				CR = getIntent().getExtras().getString("CR");      				
				RATE = getIntent().getExtras().getString("RATE");
				LATF = getIntent().getExtras().getString("LATF");
				LONF = getIntent().getExtras().getString("LONF");
				
				TimeSecDialog = getIntent().getExtras().getInt("WEBDCT");
				PhoneKeyDialog = getIntent().getExtras().getInt("CPK");
				
        		EldeNoSettings.PrintDebug("=====>onCreate AOTAXI_WEBConfirmOrderDialog_ActivityClass PhoneKeyDialog="+Integer.toString(PhoneKeyDialog));

        		
        		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        		final View layout = layoutInflater.inflate(R.layout.popup_window_web_confirm_order, (ViewGroup)findViewById(R.id.POPUP_ELEMENT_WEB_CONFIRM_ORDER));
        		try {
        			
        			// The 300x370 size is replaced at once by wrap-content, so the popup takes the
        			// size of its inflated layout; the true argument makes it focusable.
        			ADNewOrder = new PopupWindow(layout, 300, 370, true);
        			ADNewOrder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        			ADNewOrder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        			
            		TextView POPUP_LABEL_ACCOUNT = (TextView)layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
            		POPUP_LABEL_ACCOUNT.setText(Acc.AccountName);
            			
            		TextView POPUP_LABEL_WEB_CONFIRM_ADDRESS = (TextView)layout.findViewById(R.id.POPUP_LABEL_WEB_CONFIRM_ADDRESS);
            		String tmp = ADDRESS;
            		// An empty address hides the label. Otherwise the text is the From string, a
            		// colon, then the address, e.g. "Main St 5" shown after that prefix.
            		if (tmp.length() > 0) {
            			tmp = getResources().getText(R.string.From).toString() + ":" + tmp;
            			POPUP_LABEL_WEB_CONFIRM_ADDRESS.setText(tmp);
            		} else {
            			POPUP_LABEL_WEB_CONFIRM_ADDRESS.setVisibility(View.GONE);
            		}
            		
            		TextView POPUP_NEW_WEB_CONFIRM_RATENAME = (TextView)layout.findViewById(R.id.POPUP_NEW_WEB_CONFIRM_RATENAME);
            		tmp = RATE;
            		if (tmp.length() > 0) {
            			tmp = getResources().getText(R.string.Rate).toString() + tmp;
            			POPUP_NEW_WEB_CONFIRM_RATENAME.setText(tmp);
            		} else {
            			POPUP_NEW_WEB_CONFIRM_RATENAME.setVisibility(View.GONE);
            		}
            			
            		RatingBar POPUP_NEW_WEB_CONFIRM_CLIENTRATING = (RatingBar)layout.findViewById(R.id.POPUP_NEW_WEB_CONFIRM_CLIENTRATING);
            		// CR is parsed with StrToInt; a value of zero or less hides the rating bar,
            		// and a CR of "4" shows four stars.
            		int Rating = EldeNoSettings.StrToInt(CR);
            		if (Rating > 0) {
            			POPUP_NEW_WEB_CONFIRM_CLIENTRATING.setRating(Rating);
            		} else {
            			POPUP_NEW_WEB_CONFIRM_CLIENTRATING.setVisibility(View.GONE);
            		}        
            			
            		POPUP_NEW_ORDER_TIMER = (TextView)layout.findViewById(R.id.POPUP_NEW_ORDER_TIMER);
            		// With TimeSecDialog 30, this shows the WaitLoss text, ": ", a space, "30" and
            		// the sec text; onTick rewrites it in the same format.
            		POPUP_NEW_ORDER_TIMER.setText(EldeNoSettings.GetStringRes(R.string.WaitLoss)+": "+" "+TimeSecDialog+EldeNoSettings.GetStringRes(R.string.sec));

    	        	Button POPUP_BUTTON_WEB_CONFIRM_ORDER_OK = (Button)layout.findViewById(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_OK);
    	        	POPUP_BUTTON_WEB_CONFIRM_ORDER_OK.setOnClickListener(new View.OnClickListener(){
    	        		public void onClick(View viewParam){
							// With a phone key of 57, the reply is PASC ret="OK" CPK="57".
							Acc.SendTCPCommand("PASC ret=\"OK\" CPK=\""+Integer.toString(PhoneKeyDialog)+"\"");
							PhoneKeyDialog = 0;

							// The timer is cancelled before closing so its onFinish cannot run
							// later for an order that has already been answered.
							if (CDT != null) {
								CDT.cancel();				
								CDT = null;
							}
							if (ADNewOrder != null) {
								ADNewOrder.dismiss();
							}
							ADNewOrder = null;
							if (BrReceiver != null) {
			        	 		unregisterReceiver(BrReceiver);
			        	 		BrReceiver = null;
			        	 	}
							finish();        		
    	        		}
    	        	});
    	        				
    	        	Button POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT = (Button)layout.findViewById(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT);
    	        	POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT.setOnClickListener(new View.OnClickListener(){
    	        		public void onClick(View viewParam){
							// Same cleanup as OK, but the reply carries ret="REJECT".
							Acc.SendTCPCommand("PASC ret=\"REJECT\" CPK=\""+Integer.toString(PhoneKeyDialog)+"\"");
							PhoneKeyDialog = 0;

							if (CDT != null) {
								CDT.cancel();
								CDT = null;
							}
							if (ADNewOrder != null) {
								ADNewOrder.dismiss();
							}
							ADNewOrder = null;
							if (BrReceiver != null) {
			        	 		unregisterReceiver(BrReceiver);
			        	 		BrReceiver = null;
			        	 	}
							finish();        		
    	        		}
    	        	});    	        				 
    	        	// Showing the popup is deferred until the layout is attached, because
    	        	// showAtLocation needs a window token; a BadTokenException is only logged, and
    	        	// the popup is then not shown.
    	        	TRANSPARENT_LAYOUT.post(new Runnable(){
    	        		@Override
						public void run() {
    	        			if ((ADNewOrder != null) && (layout != null)) {
    	            			try {
    	            				ADNewOrder.showAtLocation(layout, Gravity.CENTER, 0, 0);
    	            			} catch (WindowManager.BadTokenException te) {
    	            				EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation");
    	            			}
							}
						}
    	        	});    	        					    	
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }	
				
				// Runs TimeSecDialog*1000 ms with one tick per second; 30 gives 30000 ms.
				// millisUntilFinished/1000 truncates, so 29950 ms displays as 29. A value of 0
				// finishes at once.
				CDT = new CountDownTimer(TimeSecDialog*1000, 1000) {
					@Override			
					public void onTick(long millisUntilFinished) {
						// Once a button or the timeout has cleared the popup, later ticks stop
						// updating the label.
						if (ADNewOrder != null) {
							TimeSecDialog = (int)(millisUntilFinished/1000);
							if (POPUP_NEW_ORDER_TIMER != null) {
								POPUP_NEW_ORDER_TIMER.setText(EldeNoSettings.GetStringRes(R.string.WaitLoss)+": "+" "+TimeSecDialog+EldeNoSettings.GetStringRes(R.string.sec));
							}
						}
					}
					@Override
					public void onFinish() {
						try {
							EldeNoSettings.PrintDebug("=====>onFinish AOTAXI_WEBConfirmOrderDialog_ActivityClass");
							// A timeout sends no reply to the server; it only resets the account's
							// NewPublishOrder and the phone key.
							Acc.NewPublishOrder = 0;
							PhoneKeyDialog = 0;
							CDT = null;
							if (ADNewOrder != null) {
								try {
									ADNewOrder.dismiss();
								} catch (java.lang.IllegalStateException ise) {
									EldeNoSettings.PrintDebug("=====>onFinish AOTAXI_WEBConfirmOrderDialog_ActivityClass IllegalStateException");
								}
								ADNewOrder = null;
								if (BrReceiver != null) {
				        	 		unregisterReceiver(BrReceiver);
				        	 		BrReceiver = null;
				        	 	}
								finish();
							}
						} catch (IllegalArgumentException e) {
							// Exceptions thrown during the cleanup are logged, and the static
							// popup is still dropped.
							EldeNoSettings.PrintDebug("=====>REJE AOTAXI_WEBConfirmOrderDialog_ActivityClass "+e.getMessage());
							ADNewOrder = null;
						} catch (NullPointerException e) {
							EldeNoSettings.PrintDebug("=====>REJE AOTAXI_WEBConfirmOrderDialog_ActivityClass "+e.getMessage());
							ADNewOrder = null;
						}
					}
				}.start();				        		
			}
        }	     
    }
    
	@Override
	protected void onDestroy() {
		// Cancelling here keeps onFinish from touching the account or the popup after the activity
		// is gone.
		if (CDT != null) {
			CDT.cancel();
			CDT = null;
		}
		// A popup of a newer instance, opened while this one was finishing, stays.
		if (ADNewOrder != null && ADNewOrder.getContentView().getContext() == this) {
			ADNewOrder.dismiss();
			ADNewOrder = null;
		}
		super.onDestroy();
		EldeNoSettings.PrintDebug("=====>onDestroy AOTAXI_WEBConfirmOrderDialog_ActivityClass");
	}
}
