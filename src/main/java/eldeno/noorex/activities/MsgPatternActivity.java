/*
 * Shows ready-made message texts and returns the tapped one to the caller as the MSG extra with
 * RESULT_OK, or RESULT_CANCELED on Cancel. The texts come from the account's
 * DriverMessagePatternList when AccId names a known account with at least one pattern; otherwise
 * eight built-in string resources are listed. MessageItemActivity starts it for a result and
 * copies the returned text into its message field.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class MsgPatternActivity extends Activity {

	private ListView ListViewA = null;
	private ArrayAdapter<String> listAdapter = null;
	private int Account = -1;
	private DriverAccount Acc = null; 
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Account = this.getIntent().getExtras().getInt("AccId");

        if (!LocalSettings.isScreenRotate)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
    	// requestWindowFeature must run before setContentView or Android throws, which is why this
    	// block comes before the layout is set.
    	if(LocalSettings.isFullScreen)
    	{
    	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}			         
        
        this.setContentView(R.layout.simple_list_view);

        ListViewA = (ListView) findViewById(R.id.ListViewA);

        List<String> values = new ArrayList<String>();
        
        // An AccId of -1 skips the lookup, leaving Acc null so the built-in texts are used.
        if(Account != -1)
        	Acc = AccountsManager.getAccountByKey(Account);   
        
        // The built-in texts are used both for an unknown account and for one with an empty
        // pattern list.
        if(Acc==null || Acc.DriverMessagePatternsObject.DriverMessagePatternList.size()==0)
        {
        	values.add(this.getResources().getText(R.string.PatternMsg1).toString());
            values.add(this.getResources().getText(R.string.PatternMsg2).toString());
            values.add(this.getResources().getText(R.string.PatternMsg3).toString());
            values.add(this.getResources().getText(R.string.PatternMsg4).toString());
            values.add(this.getResources().getText(R.string.PatternMsg5).toString());
            values.add(this.getResources().getText(R.string.PatternMsg6).toString());
            values.add(this.getResources().getText(R.string.PatternMsg7).toString());
            values.add(this.getResources().getText(R.string.PatternMsg8).toString());
        }
        else
        { 
        	// Patterns are listed in the order of DriverMessagePatternList.
        	for (int i = 0; i < Acc.DriverMessagePatternsObject.DriverMessagePatternList.size(); i++)
        		values.add(Acc.DriverMessagePatternsObject.DriverMessagePatternList.get(i).messageText);
        }

        listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, values);
        ListViewA.setAdapter(listAdapter);

        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,long id) {
            	// The adapter holds the texts themselves, so the tapped row's text is returned
            	// unchanged.
            	String listItemString = listAdapter.getItem(position);
            	
            	Intent returnIntent = new Intent();
	      		returnIntent.putExtra("MSG", listItemString);
	      		setResult(RESULT_OK,returnIntent);     
	      		
	      		finish();            	
            }

        });
        
        Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
        
        ButtonListCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  // вернуть код отмены
		      setResult(RESULT_CANCELED);
			  finish();
			}
		  });			

	}
	
    @Override
    public void onBackPressed() {
    	// No result is set, so the caller sees the default RESULT_CANCELED, just as with the
    	// Cancel button.
    	finish();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.log("onPause MsgPatternActivity");
        // Cleared on pause and set on resume, so currentOnTopActivity refers to this picker only
        // while it is shown.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume MsgPatternActivity");
    }

}
