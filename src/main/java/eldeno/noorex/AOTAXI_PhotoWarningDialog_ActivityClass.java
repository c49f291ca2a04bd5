/*
 * Shows a centred popup over a transparent activity that warns the driver about their photo for
 * one account. The account name is always shown; the message, last-accepted date and interval rows
 * each appear only when their extra is non-empty. OK closes the popup and finishes. The second
 * button opens AOTAXI_PhotoActivity for the same account and finishes. The popup is held in a
 * static field that every exit path dismisses and clears.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class AOTAXI_PhotoWarningDialog_ActivityClass extends Activity
{
	private String MSG = "";
	private String DATEPHOTOACCEPT = "";
	private String NPT = "";
	
	/**
	 * Static, so one popup reference is shared by all instances; both buttons and onDestroy
	 * dismiss it and set it to null.
	 */
	public static PopupWindow ADNewOrder = null;
	private int Account = -1;
	private DriverAccount Acc =null;
	private LinearLayout TRANSPARENT_LAYOUT = null;
	
   @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // If the key is -1 or has no account, Acc stays null and the check at the end of onCreate
        // finishes the activity.
        Account = getIntent().getExtras().getInt("AccId");
        if(Account != -1)
        {
        	Acc = EldeNoSettings.GetAccountByKey(Account);
        	if(Acc != null)
	    	{
        		setContentView (R.layout.transparent);
        		TRANSPARENT_LAYOUT = (LinearLayout)findViewById(R.id.TRANSPARENT_LAYOUT);
        		
        		// Each string drives one row below; an empty value hides that row instead of
        		// leaving a blank label.
        		MSG = getIntent().getExtras().getString("MSG");
	        	DATEPHOTOACCEPT = getIntent().getExtras().getString("DATEPHOTOACCEPT");
	        	NPT = getIntent().getExtras().getString("NPT");
				
				EldeNoSettings.PrintDebug("=====>onCreate AOTAXI_PhotoWarningDialog_ActivityClass PhoneKeyDialog");
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		    View layout = inflater.inflate(R.layout.popup_window_photo_warning,(ViewGroup) findViewById(R.id.POPUP_ELEMENT_WEB_CONFIRM_ORDER));
    		    // These sizes are replaced at once by WRAP_CONTENT, so the popup sizes to its
    		    // content.
    		    int w = 300;
    		    int h = 370;
    		    
    		    try 
    		    {	
    		    	final View v;
    		    	
    		    	v = layout;
					
    		    	// Focusable, so the popup takes touch and key input while shown.
    		    	ADNewOrder = new PopupWindow(layout, w,h, true);
    		    	ADNewOrder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    		    	ADNewOrder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    		    			
                	TextView POPUP_LABEL_ACCOUNT = (TextView) v.findViewById(R.id.POPUP_LABEL_ACCOUNT);
                	POPUP_LABEL_ACCOUNT.setText(Acc.AccountName);
    		    	
                	TextView POPUP_LABEL_PHOTO_WARNING_MSG = (TextView) v.findViewById(R.id.POPUP_LABEL_PHOTO_WARNING_MSG);
                	String tmp = this.MSG;
                	if(tmp.length() > 0)
                		POPUP_LABEL_PHOTO_WARNING_MSG.setText(tmp);
                	else
                		POPUP_LABEL_PHOTO_WARNING_MSG.setVisibility(View.GONE);
                	
                	TextView POPUP_NEW_PHOTO_WARNING_DATEACCEPT = (TextView) v.findViewById(R.id.POPUP_NEW_PHOTO_WARNING_DATEACCEPT);
                	tmp = this.DATEPHOTOACCEPT;
                	if(tmp.length() > 0)
                	{
                		// The row reads as the localized label, a colon, then the date string.
                		tmp = getResources().getText(R.string.PhotoLastAccept).toString() + ":" + tmp;
        	        	POPUP_NEW_PHOTO_WARNING_DATEACCEPT.setText(tmp);
                	}
                	else
                		POPUP_NEW_PHOTO_WARNING_DATEACCEPT.setVisibility(View.GONE);
                	
                	TextView POPUP_NEW_PHOTO_WARNING_INTEVAL = (TextView) v.findViewById(R.id.POPUP_NEW_PHOTO_WARNING_INTEVAL);
                	tmp = this.NPT;
                	if(tmp.length() > 0)
                	{
                		tmp = getResources().getText(R.string.Interval).toString() + ":" + tmp;
                		POPUP_NEW_PHOTO_WARNING_INTEVAL.setText(tmp);
                	}
                	else
                		POPUP_NEW_PHOTO_WARNING_INTEVAL.setVisibility(View.GONE);
                	
                	Button POPUP_BUTTON_PHOTO_WARNING_OK = (Button)v.findViewById(R.id.POPUP_BUTTON_PHOTO_WARNING_OK);
                	POPUP_BUTTON_PHOTO_WARNING_OK.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							if(ADNewOrder != null)
								ADNewOrder.dismiss();
							// Cleared before finish so onDestroy finds nothing left to dismiss.
							ADNewOrder = null;
							finish();
						}
					});
                	
                	Button POPUP_BUTTON_PHOTO_WARNING_MAKE = (Button)v.findViewById(R.id.POPUP_BUTTON_PHOTO_WARNING_MAKE);
                	POPUP_BUTTON_PHOTO_WARNING_MAKE.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							if(ADNewOrder != null)
                			{
                				ADNewOrder.dismiss();
                			}
                			ADNewOrder = null;
                			
							Bundle mBundleId = new Bundle();
							// The same account key is passed on; AOTAXI_PhotoActivity finishes at
							// once if it is -1.
							mBundleId.putInt("AccId", Account);
							Intent i = new Intent(AOTAXI_PhotoWarningDialog_ActivityClass.this, AOTAXI_PhotoActivity.class);
							i.putExtras(mBundleId);
							AOTAXI_PhotoWarningDialog_ActivityClass.this.startActivity(i);
							finish();
						}
					});
                	
                	// the popup is shown once the layout has a window token
                	TRANSPARENT_LAYOUT.post(new Runnable() 
            		{
            			// A BadTokenException while showing is only logged, leaving the activity
            			// open with no popup.
            			public void run() 
            			{
            	    		if(ADNewOrder != null && v != null)
            	    		{
            	    			try
            	    			{
            	    				ADNewOrder.showAtLocation(TRANSPARENT_LAYOUT, Gravity.CENTER, 0, 0);
            	    			}
            	    			catch (WindowManager.BadTokenException e2)
            	    			{
            	    				EldeNoSettings.PrintDebug("=====>ADNewOrder.showAtLocation");
            	    			}
            	    		}
            			}
            		});
				} 
    		    catch (Exception e3) 
				{
					e3.printStackTrace();
				}
	    	}
        }
        // Covers both a -1 key and a key with no matching account.
        if(Acc == null)
        	finish();
    }
    
   @Override
    protected void onDestroy() 
    {
    	// Dismissing here keeps the popup window from outliving its activity.
    	if(ADNewOrder != null)
    		ADNewOrder.dismiss();
    	ADNewOrder = null;
    	super.onDestroy();
    	EldeNoSettings.PrintDebug("=====>onDestroy AOTAXI_PhotoWarningDialog_ActivityClass");
    }
}
