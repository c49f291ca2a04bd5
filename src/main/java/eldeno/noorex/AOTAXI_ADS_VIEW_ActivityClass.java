/*
 * Shows one ad: the account name and the ad text arrive as the extras "AccName" and "AdsText", and
 * the text is rendered from HTML. Link taps go through MovementCheck, which turns an exception
 * from the link handler into a toast. The close button and back both finish the activity. onResume
 * and onPause set and clear EldeNoSettings.currentOnTopActivity.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AOTAXI_ADS_VIEW_ActivityClass extends Activity 
{
	/**
	 * Used as the toast context inside MovementCheck; set in onCreate.
	 */
	public static AOTAXI_ADS_VIEW_ActivityClass thisActivity = null;
	private String AccName = "";
	private String AdsText = "";
	private TextView POPUP_LABEL_ACCNAME = null;
	private TextView POPUP_LABEL_ADSTEXT = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        //LOCK ORIENTATION
        if (!EldeNoSettings.isScreenRotate)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   
        setContentView(R.layout.popup_window_ads);
        
        // Requires an intent with extras; the ad list screen always supplies both keys.
        AccName = getIntent().getExtras().getString("AccName");
        AdsText = getIntent().getExtras().getString("AdsText");
        
        POPUP_LABEL_ACCNAME = (TextView) findViewById(R.id.POPUP_LABEL_ACCNAME);
        POPUP_LABEL_ACCNAME.setText(AccName);
        
        // === POPUP_TEXT_ADS ===
        POPUP_LABEL_ADSTEXT = (TextView) findViewById(R.id.POPUP_LABEL_ADSTEXT); 
        // Html.fromHtml turns markup into styled spans, including link spans, which the movement
        // method below makes respond to taps.
        POPUP_LABEL_ADSTEXT.setText(Html.fromHtml(AdsText));
        POPUP_LABEL_ADSTEXT.setMovementMethod(new MovementCheck());
        POPUP_LABEL_ADSTEXT.setLinksClickable(true);
        // Asks for auto-linking of e-mail addresses, web URLs, map addresses and phone numbers in
        // the view.
        POPUP_LABEL_ADSTEXT.setAutoLinkMask(
        	      Linkify.EMAIL_ADDRESSES |Linkify.WEB_URLS |Linkify.MAP_ADDRESSES |Linkify.PHONE_NUMBERS
        	    );
        
        Button POPUP_BUTTON_ADS_CLOSE = (Button) findViewById(R.id.POPUP_BUTTON_ADS_CLOSE);
        POPUP_BUTTON_ADS_CLOSE.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				try 
				{
					// Only finishes the activity; no result is returned to the list screen.
					finish();
				}
				catch (NullPointerException e) {}
			}
		});
        
    }
    
    // ===============================================================================
	// onPause
	// ===============================================================================
	protected void onPause() 
	{
		super.onPause();
		
		if (EldeNoSettings.isPrintDebug) 		
			EldeNoSettings.PrintDebug("====>onPause AOTAXI_ADS_VIEW_ActivityClass");
		
		// Cleared on pause and set again in onResume, so it points to this screen only while it is
		// in the foreground.
		EldeNoSettings.currentOnTopActivity = null;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
		
		if (EldeNoSettings.isPrintDebug) 
			EldeNoSettings.PrintDebug("====>onResume AOTAXI_ADS_VIEW_ActivityClass");
	}
	
	// ===============================================================================
	// onBackPressed                                                        
	// ===============================================================================
	public void onBackPressed()    {finish();};
	
	// ==========================================================================
	// MovementCheck
	// ==========================================================================
	private class MovementCheck extends LinkMovementMethod 
	{

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) 
		{
			// Stays true if the superclass throws, so a failed link tap is still reported as
			// handled after the toast.
			boolean retval = true;
			try 
			{
				retval = super.onTouchEvent(widget, buffer, event);
			}
			catch (Exception exc) 
			{
				Toast.makeText(thisActivity, "Could not load link", Toast.LENGTH_LONG).show();
			}
			return retval;
		}
	}
}
