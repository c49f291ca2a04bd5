/*
 * Presents an incoming order offer to a driver as a focusable popup over a transparent activity,
 * with a countdown after which the offer lapses. onCreate reads the account and the order details
 * from the launching intent. Each onResume rebuilds the popup through showPopupWindow and
 * registers a receiver for "TCPMsg" broadcasts that carry a server withdrawal. Accepting,
 * rejecting, a withdrawal for this account and order, and a timeout that finds the popup still set
 * each clear Acc.NewPublishOrder and OrderKeyDialog, cancel the timer, dismiss the popup,
 * unregister the receiver and finish. The popup sits in a static field shared by every instance,
 * so cleanup checks that it belongs to this activity before dismissing it.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AOTAXI_NewOrderDialog_ActivityClass extends Activity{
	/**
	 * Shared across all instances of this activity; null whenever no offer popup is held.
	 */
	public static PopupWindow ADNewOrder=null;	
	private String StreetFrom="";
	private String StreetTo="";
	private String Price="";
	private String ZoneName="";
	private String hourpay="";
	private boolean DISC=false;
	private boolean DIST=false;
	private boolean isSpecial=false;
	private double LAT=0;
	private double LON=0;
	/**
	 * Seconds left to answer; onTick overwrites it, so a rebuild after a pause restarts the
	 * countdown from the last ticked value rather than from the full time.
	 */
	private int TimeSecDialog=0; 	
	/**
	 * Key of the offered order; it is set to 0 once the offer is resolved, and a withdrawal only
	 * matches a key above 0.
	 */
	private int OrderKeyDialog=0;
	private CountDownTimer CDT=null;
	private int Account=-1;
	private DriverAccount Acc=null;
	private BroadcastReceiver BrReceiver=null;
	private TextView POPUP_NEW_ORDER_TIMER=null;
	private TextView POPUP_NEW_ORDER_DIST=null;
	private ImageView POPUP_NEW_ORDER_ISSPECIAL=null;
	/**
	 * Armed by the first tap on OK when the account requires a confirming second tap.
	 */
	private boolean isCheckAcceptZakaz=false;
	private LinearLayout TRANSPARENT_LAYOUT=null;
	
	/**
	 * Rebuilds the popup for any message posted to this handler.
	 */
	Handler hand =new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			showPopupWindow();
		}
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Bundle.getInt without a default yields 0 for an absent extra, so only an explicit -1
		// takes the finish branch.
		Account=getIntent().getExtras().getInt("AccId");
	    if(Account==-1)
	    {
	    	finish();
	    }
	    else
	    {
	    	Acc=EldeNoSettings.GetAccountByKey(Account);
	    	if(Acc != null)
	    	{
	    		// The transparent layout gives the popup a window to attach to; TRANSPARENT_LAYOUT
	    		// is kept so the show call can be posted onto it.
	    		setContentView(R.layout.transparent);
	    		
	    		TRANSPARENT_LAYOUT=(LinearLayout)findViewById(R.id.TRANSPARENT_LAYOUT);
	    		
	    		StreetFrom=this.getIntent().getExtras().getString("StreetFrom");
	    		ZoneName=this.getIntent().getExtras().getString("ZoneName");
	    		StreetTo=this.getIntent().getExtras().getString("StreetTo");
	    		hourpay=this.getIntent().getExtras().getString("hourpay");
	    		Price=this.getIntent().getExtras().getString("Price");
	    		DISC=this.getIntent().getExtras().getBoolean("DISC", false);
	    		DIST=this.getIntent().getExtras().getBoolean("DIST", false);
	    		// Coordinates arrive as floats and widen to double; the 0 default later counts as
	    		// having no position and hides the distance line.
	    		LAT=this.getIntent().getExtras().getFloat("LAT", 0);
	    		LON=this.getIntent().getExtras().getFloat("LON", 0);
	    		isSpecial=this.getIntent().getExtras().getBoolean("ISSPECIAL", false);
	    		// Length of the answer window in seconds, which seeds both the timer label and the
	    		// CountDownTimer.
	    		TimeSecDialog=this.getIntent().getExtras().getInt("TimeSec");
	    		OrderKeyDialog=this.getIntent().getExtras().getInt("OrderKeyDialog");
	    	}	    		    	
	    	else
	    	{
	    		finish();
	    	}
	    }
    }
	
	
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>AOTAXI_NewOrderDialog_ActivityClass onDestroy");
		// Cancels the timer and dismisses the popup if this instance still owns it.
		releasePopup();
	}

	/**
	 * Cancels the countdown, then dismisses the shared popup only when its content view was
	 * inflated with this activity as context, so a popup held by another instance is left alone.
	 * IllegalArgumentException from dismiss is logged, and the field is nulled in either case.
	 */
	private void releasePopup() {
		if(CDT!=null)
		{
			CDT.cancel();
			CDT=null;
		}
		if(ADNewOrder!=null && ADNewOrder.getContentView()!=null && ADNewOrder.getContentView().getContext()==this)
		{
			try
			{
				ADNewOrder.dismiss();
			}
			catch(IllegalArgumentException e)
			{
				EldeNoSettings.PrintDebug(e.getMessage());
			}
			ADNewOrder=null;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>AOTAXI_NewOrderDialog_ActivityClasson Pause");
		// Withdrawals are only heard between onResume and onPause; onResume registers a new
		// receiver.
		if(BrReceiver != null) 
		{			
			this.unregisterReceiver(BrReceiver);					
			BrReceiver=null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>AOTAXI_NewOrderDialog_ActivityClass onResume");
		// Called on every resume, so the popup and timer are rebuilt each time the activity
		// returns to the front.
		showPopupWindow();
		//listen for the server withdrawing this order
		if(BrReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("TCPMsg");
			BrReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) 
				{					
					// A withdrawal arrives as action "TCPMsg" with the account key in extra "REJE"
					// and the order key in "ORDER".
					if(intent.getAction().equals("TCPMsg") && intent.hasExtra("REJE"))    									
					{						
						int Account=intent.getIntExtra("REJE", -1);
						if(Account != -1 && AOTAXI_NewOrderDialog_ActivityClass.this.Account==Account)
						{
							int Key=intent.getIntExtra("ORDER", 0);
							if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass "+Integer.toString(Key)+"/OrderKeyDialog"+Integer.toString(OrderKeyDialog));									
							// The Key>0 test stops a missing ORDER extra (default 0) from matching
							// an offer already resolved and reset to 0.
							if(OrderKeyDialog==Key && Key>0)
							{
								// Clears the account's pending-offer marker, as every other exit
								// path does.
								Acc.NewPublishOrder=0;
								OrderKeyDialog=0;
								if(CDT!=null)
								{
									CDT.cancel();
									CDT=null;
								}
								if(ADNewOrder!=null)
								{
									try
									{
										ADNewOrder.dismiss();
									}
									catch(IllegalArgumentException e)
									{
										EldeNoSettings.PrintDebug(e.getMessage());																			
									}
									catch(IllegalStateException e)
									{
										EldeNoSettings.PrintDebug(e.getMessage());
									}
									catch(NullPointerException e)
									{
										EldeNoSettings.PrintDebug(e.getMessage());
									}
									ADNewOrder=null;
								}
								if(BrReceiver != null) 
								{			
									try{
										// Runs inside this receiver's own onReceive; an
										// IllegalArgumentException from a receiver that is no
										// longer registered is ignored.
										unregisterReceiver(BrReceiver);
									}
									catch (IllegalArgumentException e) 
									{
									}
									BrReceiver=null;
								}
								// Finishing triggers onPause and onDestroy, which find BrReceiver
								// and ADNewOrder already null and skip them.
								AOTAXI_NewOrderDialog_ActivityClass.this.finish();
								if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass!!!!!!!!");
							}							
						}							
					}
				}
			};	
			registerReceiver(BrReceiver, filter);		
		}
	}
	
	/**
	 * Discards any earlier popup and timer, inflates the offer layout, fills each field from the
	 * stored extras, hiding lines that have no data, wires the OK and Reject buttons, defers the
	 * show until the activity window can take it, and starts a countdown of TimeSecDialog seconds.
	 */
	protected void showPopupWindow()
	{
        //inflate the dialog layout of our view
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>AOTAXI_NewOrderDialog_ActivityClass "+"showPopupWindow OrderKeyDialog="+Integer.toString(OrderKeyDialog));
		// A resume rebuilds both, so the previous popup and countdown go first.
		releasePopup();
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_window_new_order,(ViewGroup)findViewById(R.id.POPUP_ELEMENT_NEW_ORDER));
       
        try
        {  
        	// The 300x370 size passed here is replaced by WRAP_CONTENT just below; the last
        	// argument makes the popup focusable so it takes touch and key input.
        	ADNewOrder = new PopupWindow(
        			layout, 
      			  	300, 
      			  	370, true);
        	
        	ADNewOrder.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        	ADNewOrder.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        	
        	
            //get a reference to our different fields in our layout
            TextView POPUP_LABEL_ACCOUNT = (TextView) layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
            POPUP_LABEL_ACCOUNT.setText(Acc.AccountName);
            
            TextView POPUP_LABEL_STREET_FROM = (TextView) layout.findViewById(R.id.POPUP_LABEL_STREET_FROM);
            // The pickup line joins street and zone, e.g. "Main St" and "North" give "<From>:Main
            // St North"; when both are empty the line is hidden.
            String tmp=StreetFrom;
            if(ZoneName.length()>0) tmp=tmp+" "+ZoneName;
            if(tmp.length()>0)
            {
                tmp=getResources().getText(R.string.From).toString()+":"+tmp;
            	POPUP_LABEL_STREET_FROM.setText(tmp);
            	POPUP_LABEL_STREET_FROM.setTextSize(TypedValue.COMPLEX_UNIT_MM,EldeNoSettings.PropFontAddress);
            }
            else
            POPUP_LABEL_STREET_FROM.setVisibility(View.GONE);
            
            TextView POPUP_LABEL_STREET_TO = (TextView) layout.findViewById(R.id.POPUP_LABEL_STREET_TO);
            if(StreetTo.length()>0)
            {
            	POPUP_LABEL_STREET_TO.setText(getResources().getText(R.string.Where).toString()+":"+StreetTo);
            	POPUP_LABEL_STREET_TO.setTextSize(TypedValue.COMPLEX_UNIT_MM,EldeNoSettings.PropFontAddress);
            }
            else
            POPUP_LABEL_STREET_TO.setVisibility(View.GONE);
            
            
            TextView POPUP_NEW_ORDER_PRICE = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_PRICE);
            String PriceStr="";
            // Only an hourpay value of "1" adds the hourly label; the price follows with a leading
            // space and the account currency, e.g. Price "50" alone gives " 50" plus currency.
            // With neither present the price line is hidden.
            if(hourpay.length()>0 && hourpay.equalsIgnoreCase("1"))             
            	PriceStr=PriceStr+getResources().getText(R.string.hourpay).toString();              
            if(Price.length()>0)        	
            	PriceStr=PriceStr+" "+Price+Acc.NationalCurrency;
            
            if(PriceStr.length()>0)        	
            	POPUP_NEW_ORDER_PRICE.setText(getResources().getText(R.string.Price).toString()+":"+PriceStr);
            else
            POPUP_NEW_ORDER_PRICE.setVisibility(View.GONE);
            
            
            POPUP_NEW_ORDER_TIMER = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_TIMER);
            // Starts from the current TimeSecDialog, which is the full time on first show and the
            // last ticked value after a rebuild.
            POPUP_NEW_ORDER_TIMER.setText(EldeNoSettings.GetStringRes(R.string.WaitLoss)+":  "+(TimeSecDialog)+EldeNoSettings.GetStringRes(R.string.sec));
            
            POPUP_NEW_ORDER_DIST = (TextView) layout.findViewById(R.id.POPUP_NEW_ORDER_DIST);
            // Distance is shown only when the offer asks for it and both the last known driver
            // latitude and the order latitude are non-zero, zero being read as no fix.
            if(DIST && EldeNoSettings.LastLat != 0 && LAT != 0)
            {
            	POPUP_NEW_ORDER_DIST.setVisibility(View.VISIBLE);
            	double dist=EldeNoSettings.gps2m(EldeNoSettings.LastLat, EldeNoSettings.LastLon, LAT, LON);
            	String DistStr;
            	// From 1000 m on, kilometres are shown with at most one decimal, e.g. 2340 m gives
            	// "2.3"; below that whole metres are truncated, e.g. 850.7 gives "850".
            	if(dist>=1000)
            	{            		            		            		
            		DistStr=new DecimalFormat("#.#").format(dist/1000) +getResources().getText(R.string.km).toString()	;	            		
            	}
            	else
            		DistStr=Integer.toString((int)dist)+getResources().getText(R.string.m).toString();
            		
            	POPUP_NEW_ORDER_DIST.setText(getResources().getText(R.string.DistanceToPassenger).toString()+" ~"+DistStr);	
            }
            else
    		POPUP_NEW_ORDER_DIST.setVisibility(View.GONE);
            
            
            
            ImageView POPUP_IMAGE_DISCOUNT=(ImageView) layout.findViewById(R.id.POPUP_IMAGE_DISCOUNT);
            if(DISC)
            {
            	POPUP_IMAGE_DISCOUNT.setVisibility(View.VISIBLE);
            }
            else
            {
            	POPUP_IMAGE_DISCOUNT.setVisibility(View.GONE);
            }
            
            POPUP_NEW_ORDER_ISSPECIAL=(ImageView) layout.findViewById(R.id.POPUP_NEW_ORDER_ISSPECIAL);
            if(isSpecial)
            {
            	POPUP_NEW_ORDER_ISSPECIAL.setVisibility(View.VISIBLE);
            }
            else
            {
            	POPUP_NEW_ORDER_ISSPECIAL.setVisibility(View.GONE);
            }
            
            Button POPUP_BUTTON_NEW_ORDER_OK=(Button) layout.findViewById(R.id.POPUP_BUTTON_NEW_ORDER_OK);
            POPUP_BUTTON_NEW_ORDER_OK.setOnClickListener(new View.OnClickListener() 
            {
            	public void onClick(View v) 
            	{	            		            		            		            		
            		// With confirmation required, the first tap only tints the button and arms
            		// isCheckAcceptZakaz; the next tap sends. Without it, one tap sends.
            		if(Acc.JCheckAcceptZakaz == true && isCheckAcceptZakaz == false)
            		{	            			
            			//first tap only highlights the button; a second tap confirms
            			v.getBackground().setColorFilter(0xFFFF8080, PorterDuff.Mode.MULTIPLY);
                		isCheckAcceptZakaz=true;
                		
            		}
            		else
            		{
            			// The command is built before OrderKeyDialog is reset, since the reset
            			// value 0 would otherwise be sent as the key.
            			Acc.SendTCPCommand("NEWZ ret=\"OK\" KEY=\""+Integer.toString(OrderKeyDialog)+"\"");
    	           	    Acc.NewPublishOrder=0;
    	           	    OrderKeyDialog=0;
    	           	    if(CDT!=null)
    	           	    {
    	           	    	CDT.cancel();
    	           	    	CDT=null;
    	           	    }
    	           	    if(ADNewOrder!=null)	
    	           	    	ADNewOrder.dismiss();				
    					ADNewOrder=null;
    	            	if(BrReceiver != null) 
    	    			{			
    	            		unregisterReceiver(BrReceiver);					
    	    				BrReceiver=null;
    	    			}
    	            	isCheckAcceptZakaz=false;
    	            	try
    	            	{
    	            		AOTAXI_NewOrderDialog_ActivityClass.this.finish(); 
    	            	}
    	            	catch (NullPointerException e){}
            		}
            	}
            });
    	
                
            Button POPUP_BUTTON_NEW_ORDER_REJECT=(Button) layout.findViewById(R.id.POPUP_BUTTON_NEW_ORDER_REJECT);
            POPUP_BUTTON_NEW_ORDER_REJECT.setOnClickListener(new View.OnClickListener() 
            {
            	public void onClick(View v) 
            	{
            		if(Acc != null)
            		{
            			// Same teardown as accepting, but reporting REJECT for the order key.
            			Acc.SendTCPCommand("NEWZ ret=\"REJECT\" KEY=\""+Integer.toString(OrderKeyDialog)+"\"");
	           	        Acc.NewPublishOrder=0;
	           	        OrderKeyDialog=0;
	           	        if(CDT!=null)
	           	        {
	           	        	CDT.cancel();
	           	        	CDT=null;
	           	        }
	           	        if(ADNewOrder!=null)	
	           	        	ADNewOrder.dismiss();				
	        		    ADNewOrder=null;	        		    
	        		    if(BrReceiver != null) 
	        			{			
	        		    	unregisterReceiver(BrReceiver);					
	        		    	BrReceiver=null;
	        		    }
	        		    isCheckAcceptZakaz=false;
	        		    try
	        		    {
	        		    	AOTAXI_NewOrderDialog_ActivityClass.this.finish();
	        		    }
	            		catch (NullPointerException e){}
            		}
            	}
            });
            
            
            
          if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>ADNewOrder before layout.post(new Runnable");
            // Posting onto the activity's layout defers the show until the activity window is
            // attached; showing earlier has no window token and raises BadTokenException.
            TRANSPARENT_LAYOUT.post(new Runnable() { 
        	    public void run() 
        	    {  
        	    	if(ADNewOrder==null)
        	    		EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation error ADNewOrder=null");
        	    	if(layout==null)
        	    		EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation error layout=null");
        	    	if(ADNewOrder !=null && layout != null)
        	    	{
        	    		try
        	    		{
        	    			ADNewOrder.showAtLocation(layout, Gravity.CENTER, 0, 0);	
        	    		}
        	    		catch(WindowManager.BadTokenException  e)
        	    		{
        	    			if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation error BadTokenException");
        	    		}								
        	    		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation success");
    	    		}       
        	    }
            });	                
        }
        catch (Exception e)
        {
        	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation error Exception: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        // The timer is created after the popup setup, ticking once a second over TimeSecDialog
        // seconds, e.g. 15 gives a 15000 ms run.
        CDT=new CountDownTimer(TimeSecDialog*1000,1000) 
        {
        	public void onTick(long millisUntilFinished) 
        	{
        		if(ADNewOrder!=null)
        		{
        			// Whole seconds left, truncated, e.g. 7400 ms gives 7.
        			TimeSecDialog=(int) (millisUntilFinished / 1000);
        			if(POPUP_NEW_ORDER_TIMER!=null)
                        POPUP_NEW_ORDER_TIMER.setText(EldeNoSettings.GetStringRes(R.string.WaitLoss)+":  "+(TimeSecDialog)+EldeNoSettings.GetStringRes(R.string.sec));                
        		}
            }
        	// On timeout no command goes to the server; the marker and key are cleared, and only
        	// if the popup is still set is it dismissed, the receiver unregistered and the
        	// activity finished.
        	public void onFinish() 
            {
        		try
        		{
   	           	    if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>onFinish AOTAXI_NewOrderDialog_ActivityClass");	           	    
   	           	    Acc.NewPublishOrder=0;
	   	            OrderKeyDialog=0;
	   	            CDT=null;
		           	try
           	        {
	   	                if(ADNewOrder!=null)
	   	                {
	   	                	try
	   	                	{
	   	                        ADNewOrder.dismiss();
	   	                    }
		           	            catch (IllegalStateException e){
		           	            	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>onFinish AOTAXI_NewOrderDialog_ActivityClass IllegalStateException");
		           	            }
				   	    
		           	        ADNewOrder=null;
					           	        
						    if(BrReceiver != null) 
							{			
						    	unregisterReceiver(BrReceiver);					
						    	BrReceiver=null;
							}
						    AOTAXI_NewOrderDialog_ActivityClass.this.finish();
		   	            }
           	        }catch (IllegalArgumentException e){
           	        	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass "+e.getMessage());
           	        	ADNewOrder=null;
           	        }
           	        catch (NullPointerException e){
           	        	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass "+e.getMessage());
           	        	ADNewOrder=null;
           	        }
        		}
        		catch(IllegalArgumentException e)
        		{
        			if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass "+e.getMessage());
        			ADNewOrder=null;
        		}
        		catch(NullPointerException e)
        		{
        			if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>REJE AOTAXI_NewOrderDialog_ActivityClass "+e.getMessage());
        			ADNewOrder=null;
        		}
            }
        }.start();
	}
}
