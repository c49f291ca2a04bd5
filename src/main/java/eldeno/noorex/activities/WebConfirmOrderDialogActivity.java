/*
 * Shows a confirmation popup for an order offered through the web channel, on a transparent
 * activity, for the driver account named by the "AccId" extra. The address, rate, client rating,
 * countdown length and phone key all come from intent extras, and an empty or non-positive value
 * hides its widget. OK or Reject sends a PASC command carrying the key over the account's TCP
 * connection, then cancels the timer, dismisses the popup and finishes. If the countdown ends
 * first, no command is sent: the account's NewPublishOrder is cleared and the same teardown runs.
 * The popup sits in a static field shared by every instance, so onDestroy dismisses it only when
 * this instance created it.
 */
package eldeno.noorex.activities;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class WebConfirmOrderDialogActivity extends Activity
{	
	private String ADDRESS="",CR="",RATE="",LATF="",LONF="";
	private int TimeSecDialog=0, PhoneKeyDialog=0;
	private CountDownTimer CDT=null;
	private int Account=-1;
	public static PopupWindow ADNewOrder;
	private TextView POPUP_NEW_ORDER_TIMER=null;
	private LinearLayout TRANSPARENT_LAYOUT=null;
	private DriverAccount Acc=null;
	private BroadcastReceiver brReceiver=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // -1 means no account; both checks finish before setContentView, so nothing is shown for
	    // an unknown account.
	    Account=getIntent().getExtras().getInt("AccId");
	    if(Account==-1){finish();return;}
	    Acc=AccountsManager.getAccountByKey(Account);
	    if(Acc==null){finish();return;} 
	    setContentView(R.layout.transparent);
	    TRANSPARENT_LAYOUT =(LinearLayout)findViewById(R.id.TRANSPARENT_LAYOUT);
        
	    ADDRESS=getIntent().getExtras().getString("ADDRESS");
	    CR=getIntent().getExtras().getString("CR");
	    RATE=getIntent().getExtras().getString("RATE");
	    LATF=getIntent().getExtras().getString("LATF");
	    LONF=getIntent().getExtras().getString("LONF");
	    TimeSecDialog=getIntent().getExtras().getInt("WEBDCT");
	    PhoneKeyDialog=getIntent().getExtras().getInt("CPK");
	    LogUtils.log("onCreate WebConfirmOrderDialogActivity PhoneKeyDialog="+Integer.toString(PhoneKeyDialog));
	    LayoutInflater POPUP_LAYOUT_INFLATER = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    final View layout = POPUP_LAYOUT_INFLATER.inflate(R.layout.popup_window_web_confirm_order, (ViewGroup)findViewById(R.id.POPUP_ELEMENT_WEB_CONFIRM_ORDER));
	    try
	    {
 			// The 300x370 size is replaced at once by wrap-content; passing true makes the popup
 			// focusable, so it takes touch and key input.
 			ADNewOrder=new PopupWindow(layout, 300, 370,true);
 			ADNewOrder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
 			ADNewOrder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            
	            		((TextView)layout.findViewById(R.id.POPUP_LABEL_ACCOUNT)).setText(this.Acc.AccountName);
	            	
	            		TextView AD=(TextView)layout.findViewById(R.id.POPUP_LABEL_WEB_CONFIRM_ADDRESS);
	            		String adr=ADDRESS;
	            		if(adr.length()>0)AD.setText(getResources().getText(R.string.From).toString()+":"+adr);
	            		else AD.setVisibility(View.GONE);
	            		TextView r=(TextView)layout.findViewById(R.id.POPUP_NEW_WEB_CONFIRM_RATENAME);
	            		adr=RATE;
	            		if(adr.length()>0)
	            		 r.setText(getResources().getText(R.string.Rate).toString()+adr);
	            		else r.setVisibility(View.GONE);
	            		
	            		adr=CR;
	            		RatingBar ClientRatingfICON=(RatingBar)layout.findViewById(R.id.POPUP_NEW_WEB_CONFIRM_CLIENTRATING);
	            		// A value of 0 or less hides the rating bar; "4", for example, shows four
	            		// stars.
	            		int k=TypeUtils.strToInt(adr);
	            		if(k>0)
	            		ClientRatingfICON.setRating(k);
	            		else ClientRatingfICON.setVisibility(View.GONE);

	            		POPUP_NEW_ORDER_TIMER=(TextView)layout.findViewById(R.id.POPUP_NEW_ORDER_TIMER);
		            	POPUP_NEW_ORDER_TIMER.setText(LocalSettings.getStringRes(R.string.WaitLoss)+":  "+Integer.toString(TimeSecDialog)+LocalSettings.getStringRes(R.string.sec)); 
	            		
		            	Button P=(Button)layout.findViewById(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_OK);
		            	P.setOnClickListener(new View.OnClickListener() 
		        		{
		        			public void onClick(View v) 
		        			{
		        				// With PhoneKeyDialog 57 this sends PASC ret="OK" CPK="57"; the
		        				// key is then zeroed so later code no longer carries it.
		        				Acc.sendTCPCommand("PASC ret=\"OK\" CPK=\""+Integer.toString(PhoneKeyDialog)+"\"");
		        				
		        				PhoneKeyDialog=0;
		        				// The timer is cancelled before finish() so that a pending
		        				// onFinish cannot clear NewPublishOrder or call finish() a second
		        				// time.
		        				if(CDT!=null)
		        				{
		        					CDT.cancel();CDT=null;
		        				}
		        				if(ADNewOrder!=null)ADNewOrder.dismiss();
		        				ADNewOrder=null;
		        				if(brReceiver!=null)
		        				{
		        					LocalMessageService.unregisterReceiver(brReceiver);brReceiver=null;
		        				}
			            		finish();
		        			}
		        		});
		        		P=(Button)layout.findViewById(R.id.POPUP_BUTTON_WEB_CONFIRM_ORDER_REJECT);
		        		P.setOnClickListener(new View.OnClickListener() 
		        		{
		        			public void onClick(View v) 
		        			{
		        				Acc.sendTCPCommand("PASC ret=\"REJECT\" CPK=\""+Integer.toString(PhoneKeyDialog)+"\"");
		        				
			            		PhoneKeyDialog=0;
		        				if(CDT!=null)
	            				{
		        					CDT.cancel();CDT=null;
	            				}
	            				if(ADNewOrder!=null)ADNewOrder.dismiss();
	            				ADNewOrder=null;
	            				if(brReceiver!=null)
	            				{
	            					LocalMessageService.unregisterReceiver(brReceiver);brReceiver=null;
	            				}
			            		finish();
		        			}
		        		});
		            	

	
           // Showing is posted to the transparent layout's queue so it runs after the activity's
           // window is attached, because a PopupWindow shown without a window token throws
           // BadTokenException. The null check covers a popup that a button already closed before
           // the post ran.
           TRANSPARENT_LAYOUT.post(new Runnable() 
    	   {
			       	@Override
			        public void run() 
			       	{
			       		if(ADNewOrder!=null&&layout!=null)
			       		{
			       			try
			       			{
			       				ADNewOrder.showAtLocation(layout,Gravity.CENTER,0,0);
			       			}catch(WindowManager.BadTokenException e)
			       			{
			       				LogUtils.log("ADNewOrder.showAtLocation");
			       			}
			       		}
			       	}
		       });    
	            
        	
	    }catch (Exception e)
	    {
	        // Any failure while building the popup is only printed; the countdown below still
	        // starts.
	        e.printStackTrace();
	    }

	    // WEBDCT is in seconds and ticks come every second; for example 30 gives 30000 ms, and 0
	    // gives an immediate onFinish.
	    CDT= new CountDownTimer(TimeSecDialog*1000, 1000)
		{
	        public void onTick(long millisUntilFinished)
	        {
	        	// Once a button has cleared the popup, ticks stop updating the label.
	        	if(ADNewOrder==null)return;
	        	
	        	// Integer division rounds down, so 29400 ms remaining shows as 29.
	        	TimeSecDialog=(int)(millisUntilFinished/1000);
	        	if(POPUP_NEW_ORDER_TIMER!=null)
	        	{
	            	POPUP_NEW_ORDER_TIMER.setText(LocalSettings.getStringRes(R.string.WaitLoss)+":  "+Integer.toString(TimeSecDialog)+LocalSettings.getStringRes(R.string.sec)); 
	        	}
	        }
	        public void onFinish() 
	        {
	        	try
	        	{
	        		LogUtils.log("onFinish WebConfirmOrderDialogActivity");
	        		// On timeout the order flag is reset and no PASC reply is sent.
	        		Acc.NewPublishOrder=0;
	        		PhoneKeyDialog=0;
	        		CDT=null;
	        		// If the popup was already cleared elsewhere, the method returns here without
	        		// calling finish().
	        		if(ADNewOrder==null)return;
	        		try
	           		{
	        			ADNewOrder.dismiss();
	           		}catch(IllegalStateException e)
	           		{
	           			LogUtils.log("onFinish WebConfirmOrderDialogActivity IllegalStateException");
	           		}
	           		ADNewOrder=null;
	        		if(brReceiver!=null)
					{
						LocalMessageService.unregisterReceiver(brReceiver);brReceiver=null;
					}
            		finish();
	        	}catch (IllegalArgumentException e)
	        	{
	        		// IllegalArgumentException and NullPointerException during teardown are
	        		// logged, and the popup field is cleared so that no later path dismisses it
	        		// again.
	        		LogUtils.log("REJE WebConfirmOrderDialogActivity "+e.getMessage());
	        		ADNewOrder=null;
	        	}catch(NullPointerException e)
	        	{
	        		LogUtils.log("REJE WebConfirmOrderDialogActivity "+e.getMessage());
	        		ADNewOrder=null;
	        	}
	        	
	        }
      }.start();

	}
	@Override
    protected void onDestroy()
    {
    		// Cancelling stops ticks and onFinish from running against a destroyed activity.
    		if(CDT!=null)
    		{
    			CDT.cancel();CDT=null;
    		}
    		// A popup of a newer instance, opened while this one was finishing, stays.
    		if(ADNewOrder!=null&&ADNewOrder.getContentView().getContext()==this){ADNewOrder.dismiss();ADNewOrder=null;}
    		super.onDestroy() ;
    		LogUtils.log("onDestroy WebConfirmOrderDialogActivity");
    }
}
