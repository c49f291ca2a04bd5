/*
 * Shows a centred popup over a transparent screen warning that the account's photo is due. It
 * offers either to close it or to go on to take the photo. onCreate reads the account key and the
 * texts MSG, DATEPHOTOACCEPT and NPT from the intent, hides any label whose text is empty, and
 * wires both buttons. Making a photo starts PhotoActivity with the same AccId before this screen
 * finishes. The popup lives in a static field shared by the button handlers and onDestroy, and
 * each of them dismisses it and clears it.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class PhotoWarningDialogActivity extends Activity {
	
	private String msg         = "";
	private String datephotoaccept         = "";
	private String npt         = "";
	private int account                    = -1;
    private DriverAccount driverAccount    = null;
	private LinearLayout transparentLayout = null;
   
	/**
	 * Static, so it refers to the popup of the most recent instance; every dismissal sets it back
	 * to null so that it is not dismissed twice.
	 */
	public static PopupWindow popupWindow=null;
          
	 @Override
     public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = getIntent().getExtras().getInt("AccId");
		// Bundle.getInt returns 0 for a missing key, so only an explicit -1 finishes the screen
		// here; an unknown account is caught by the null check below.
		if (account==-1) { 
			finish();
			return;
		}
		driverAccount = AccountsManager.getAccountByKey(account);
		if (driverAccount==null) {
			finish();
			return;
		}
		setContentView(R.layout.transparent);
	    transparentLayout = (LinearLayout) findViewById (R.id.TRANSPARENT_LAYOUT);
		                
		msg  = this.getIntent().getExtras().getString("MSG");
		datephotoaccept  = this.getIntent().getExtras().getString("DATEPHOTOACCEPT");
		npt  = this.getIntent().getExtras().getString("NPT");
        LogUtils.log("onCreate PhotoWarningDialogActivity PhoneKeyDialog");
        LayoutInflater layoutInflater    = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	// The popup layout is inflated with the view found by that id as its parent, which can be
    	// null if the current layout has no such view.
    	final View layout = layoutInflater.inflate(R.layout.popup_window_photo_warning, (ViewGroup) findViewById(R.id.POPUP_ELEMENT_WEB_CONFIRM_ORDER));
    	try  {
    		    // The 300x370 size given at creation is replaced at once by wrap-content, so the
    		    // popup takes its content's size. The true flag makes the popup focusable.
    		    popupWindow = new PopupWindow(layout, 300, 370, true);
    		   	popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    		   	popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    		
    		   	TextView POPUP_LABEL_ORDER_TIME = (TextView)layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
    		   	POPUP_LABEL_ORDER_TIME.setText(driverAccount.AccountName);
    		   	TextView POPUP_LABEL_PHOTO_WARNING_MSG = (TextView)layout.findViewById(R.id.POPUP_LABEL_PHOTO_WARNING_MSG);
    		   	String m = msg;
    		   	// An empty message hides its label instead of showing a blank line; the date and
    		   	// interval below follow the same rule.
    		   	if (m.length()>0) {
    		   	     POPUP_LABEL_PHOTO_WARNING_MSG.setText(m);
    		   	} else {
    		   		POPUP_LABEL_PHOTO_WARNING_MSG.setVisibility(View.GONE);
    		   	}
    		   	TextView POPUP_NEW_PHOTO_WARNING_DATEACCEPT = (TextView)layout.findViewById(R.id.POPUP_NEW_PHOTO_WARNING_DATEACCEPT);
    		   	if (datephotoaccept.length()>0) {
    		   		// The label is shown as the PhotoLastAccept resource text, a colon and the
    		   		// value passed in, with no space between them.
    		   		POPUP_NEW_PHOTO_WARNING_DATEACCEPT.setText(getResources().getText(R.string.PhotoLastAccept).toString()+":"+datephotoaccept);
    		   	} else {
    		   		POPUP_NEW_PHOTO_WARNING_DATEACCEPT.setVisibility(View.GONE);
    		   	}
        	   	TextView POPUP_NEW_PHOTO_WARNING_INTEVAL = (TextView)layout.findViewById(R.id.POPUP_NEW_PHOTO_WARNING_INTEVAL);
        	   	if (npt.length()>0) {
        	   		POPUP_NEW_PHOTO_WARNING_INTEVAL.setText(getResources().getText(R.string.Interval).toString()+":"+npt);
        	   	} else {
        	   		POPUP_NEW_PHOTO_WARNING_INTEVAL.setVisibility(View.GONE);
        	   	}
    		   	
    		   	Button POPUP_BUTTON_PHOTO_WARNING_OK = (Button)layout.findViewById(R.id.POPUP_BUTTON_PHOTO_WARNING_OK);
    		   	POPUP_BUTTON_PHOTO_WARNING_OK.setOnClickListener(new View.OnClickListener() {
    		   	@Override
    		   	public void onClick(View v) {
    		   		if(popupWindow!=null) popupWindow.dismiss();
    		   		popupWindow = null;
    		   		PhotoWarningDialogActivity.this.finish();
    		   	}});
    		    
    		   	Button POPUP_BUTTON_PHOTO_WARNING_MAKE = (Button)layout.findViewById(R.id.POPUP_BUTTON_PHOTO_WARNING_MAKE);
    		   	POPUP_BUTTON_PHOTO_WARNING_MAKE.setOnClickListener(new View.OnClickListener() {
    		   	@Override
    		   	public void onClick(View v) {
    		   		if(popupWindow!=null) popupWindow.dismiss();
    		   		popupWindow = null;
    		   		Bundle bundle = new Bundle();
	                bundle.putInt("AccId"    , account);
			        // AccId is passed on unchanged, so PhotoActivity uploads for the account this
			        // warning was shown for.
			        Intent phIntent = new Intent(PhotoWarningDialogActivity.this, PhotoActivity.class);
					phIntent.putExtras(bundle);
					PhotoWarningDialogActivity.this.startActivity(phIntent);
					PhotoWarningDialogActivity.this.finish();
    		   	}});
    		   	// Showing the popup is deferred until the layout is attached, since showAtLocation
    		   	// needs a window token; if the window is already gone, the BadTokenException is
    		   	// only logged.
    		   	transparentLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                	if(popupWindow!=null && layout!=null)
	                    	try {
	                        popupWindow.showAtLocation(transparentLayout, Gravity.CENTER,0, 0);
	                    	} catch (BadTokenException e) {
	                    		LogUtils.log("ADNewOrder.showAtLocation");
	                    	}
	                 }
	            });
    	} catch (Exception e) { e.printStackTrace(); }
	}
    
	 @Override
	protected void onDestroy() {
	    	// Dismissing here keeps the popup from outliving its activity's window when the screen
	    	// closes by any route other than the two buttons.
	    	if (popupWindow!=null) popupWindow.dismiss();
	    	popupWindow = null;
	    	super.onDestroy();
	       	LogUtils.log("onDestroy PhotoWarningDialogActivity");
	 }
}
