/*
 * Lets the user type a free-text message and send it through one chosen driver account. onCreate
 * fills the spinner with accounts that are enabled, not local, started and allowed to send
 * messages, and preselects the one passed in as "AccId". Save hands the text to that account's
 * AddMsg, then sends it as a TCP command and closes. The pattern button opens a picker whose
 * returned "MSG" text replaces the edit box. AccountKeys matches the spinner list position by
 * position, and Account holds the most recently chosen key.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class AOTAXIMessageActivity extends Activity implements Button.OnClickListener{

	private Spinner spinner = null;
	private Button ButtonMessagesPattern = null;
	// AccountInnerKey of each spinner entry, by position
	private List<Integer> AccountKeys = new ArrayList<Integer>();
	/**
	 * Starts as the "AccId" extra; -1 means no account, and it is overwritten by the spinner
	 * choice on Save or pattern.
	 */
	int Account = -1; 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{   super.onCreate(savedInstanceState);  
	    if(!EldeNoSettings.isScreenRotate){this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
	    setContentView(R.layout.message); 
        
        Bundle extras = getIntent().getExtras(); 
	    // getInt yields 0 when the key is absent, so a missing extra selects key 0 rather than -1.
	    Account = extras.getInt("AccId");
	    
        EditText MsgStr = (EditText)findViewById(R.id.MsgStr);
		MsgStr.setText("");

		spinner = (Spinner) findViewById(R.id.AccountSpinner);
	      
	      List<String> list = new ArrayList<String>();
	      
	      // Stays -1 when the passed account was filtered out, leaving the spinner on its default
	      // first entry.
	      int pos = -1;
	      
	      for (int i=0; i < EldeNoSettings.Accounts.size(); i++)
	      {
	    	  DriverAccount Acc = EldeNoSettings.Accounts.get(i);
	    	  if(Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart)
	    	  {
	    		  if(Acc.JSendMsg){
	    	      list.add(Acc.AccountName);
	    	      AccountKeys.add(Acc.AccountInnerKey);
	    	      // The entry was just appended, so its index is size minus one; e.g. the third
	    	      // accepted account gets pos 2.
	    	      if(Acc.AccountInnerKey == Account){pos = list.size() - 1;}
	    		  } 
	    	  }
	      }
	
	      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	                 android.R.layout.simple_spinner_item, list);
	
	      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      spinner.setAdapter(dataAdapter);
           
           if(Account > -1 && pos > -1) {spinner.setSelection(pos);} 
		
        Button MsgButtonSave = (Button)findViewById(R.id.MsgButtonSave);
        MsgButtonSave.setOnClickListener(this);
        
        Button MsgButtonCancel = (Button)findViewById(R.id.MsgButtonCancel);
        MsgButtonCancel.setOnClickListener(this);
        
        ButtonMessagesPattern = (Button)findViewById(R.id.ButtonMessagesPattern);
        ButtonMessagesPattern.setOnClickListener(this);
	}
	
	   // Maps the spinner position back to the account key listed there when onCreate built the list
	   private int getSelectedAccount() {
	    	
	        int res = -1;
	        
	    	// With an empty list the position is -1, so Save does nothing and the pattern picker
	    	// receives -1.
	    	int pos = spinner.getSelectedItemPosition();
	    	
	    	if(pos != -1) { 
	    		res = AccountKeys.get(pos);
	    	}	
	        return res;
	    }
	
	    public void onClick(View v) 
	    {
	        switch (v.getId()) 
	        {	        	
	        case R.id.MsgButtonSave:
	        	
	        	Account = getSelectedAccount();  
	        	
	        	if(Account != -1) {

	        	EditText MsgStr = (EditText)findViewById(R.id.MsgStr);
	        
	        	EldeNoSettings.GetAccountByKey(Account).AddMsg(0,Account,MsgStr.getText().toString(),"",true,false,true,0,0,0,1);
	        	
	        	// Double quotes become '*' so the text cannot end the quoted Message field early;
	        	// e.g. say "hi" is sent as say *hi*.
	        	String Msg = "MSGS Message=\"" + MsgStr.getText().toString().replace('"', '*') + "\"";
	    		EldeNoSettings.GetAccountByKey(Account).SendTCPCommand(Msg);
		    	
	        	  setResult(RESULT_OK);  
	        	  
	        	  finish();
	        		
	        	}	
	        	break;
	            
	        case R.id.MsgButtonCancel:
                	
	              setResult(RESULT_CANCELED);  
          	  
	              finish();
                	
	              break;  
	          
	        case R.id.ButtonMessagesPattern:

                // Read again so the picker works on the account currently shown, not the one
                // passed in.
                Account = getSelectedAccount();

	        	Bundle mBundleId = new Bundle();
			    mBundleId.putInt("AccId", Account);
				Intent i = new Intent(this, AOTAXI_Msg_Pattern_ActivityClass.class); 
				i.putExtras(mBundleId);
				startActivityForResult(i,0); 
				
				break;
	        }
        }
	    
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
	    	 
	    	 super.onActivityResult(requestCode, resultCode, data);
			
	    	 // Only an OK result carrying data changes the text; a cancelled picker leaves the
	    	 // typed message as it was.
	    	 if (resultCode == RESULT_OK && data != null) 
			{
		        String Pat = data.getStringExtra("MSG");
		        if (Pat != null) {
		    	EditText MsgStr = (EditText)findViewById(R.id.MsgStr);
			    MsgStr.setText(Pat); }	
			}
		}
		
	    @Override
		public void onBackPressed() {
			// No setResult here, so the caller receives the default RESULT_CANCELED.
			finish();
		}	    
	    
		@Override
		protected void onPause() 
		{
			super.onPause();
			EldeNoSettings.PrintDebug("====>onPause AOTAXIMessageActivity"); 
			// Cleared on pause and set again in onResume, so it refers to this activity only while
			// it is in the foreground.
			EldeNoSettings.currentOnTopActivity = null;
		}

		@Override
		protected void onResume() {
			super.onResume();
			EldeNoSettings.currentOnTopActivity = AOTAXIMessageActivity.this;
			EldeNoSettings.PrintDebug("====>onResume AOTAXIMessageActivity");
		}
		  
}
