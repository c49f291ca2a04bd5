/*
 * Lets the user pick a message text from a list and returns it to the calling activity. onCreate
 * takes the texts from the account's driver message patterns when that list is non-empty, and
 * otherwise from eight built-in string resources. A tap returns the chosen text under the "MSG"
 * extra with RESULT_OK, and the cancel button returns RESULT_CANCELED. onResume and onPause
 * publish and clear the activity as EldeNoSettings.currentOnTopActivity.
 */
package eldeno.noorex;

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

public class AOTAXI_Msg_Pattern_ActivityClass extends Activity {

	private ListView ListViewA = null;
	private ArrayAdapter<String> listAdapter = null;
	
	private int Account=-1;
	private DriverAccount Acc=null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account=getIntent().getExtras().getInt("AccId");
		if (EldeNoSettings.isScreenRotate==false)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		//Вкл Полноэкранный режим
		if (EldeNoSettings.isFullScreen==true) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}	
		setContentView(R.layout.simple_list_view);
		
        ListViewA=(ListView)findViewById(R.id.ListViewA);
        List <String> Value=new ArrayList <String>();
        
        // With an id of -1, or one that matches no account, Acc stays null and the default texts
        // are used.
        if (Account!=-1)
        {
        	Acc=EldeNoSettings.GetAccountByKey(Account);
        }
        // Account patterns if present, otherwise the built-in defaults
        if (Acc!=null && Acc.DriverMessagePatternsObject.DriverMessagePatternList.size()!=0)
        {
        	for (int i=0;i<Acc.DriverMessagePatternsObject.DriverMessagePatternList.size();i++)
        	{
        		TDriverMessagePatterns.TDriverMessagePattern pDriverMessagePattern=Acc.DriverMessagePatternsObject.DriverMessagePatternList.get(i);
        		Value.add(pDriverMessagePattern.MessageText);
        	}
        }else
        {
            Value.add(getResources().getText(R.string.PatternMsg1).toString());
            Value.add(getResources().getText(R.string.PatternMsg2).toString());
            Value.add(getResources().getText(R.string.PatternMsg3).toString());
            Value.add(getResources().getText(R.string.PatternMsg4).toString());
            Value.add(getResources().getText(R.string.PatternMsg5).toString());
            Value.add(getResources().getText(R.string.PatternMsg6).toString());
            Value.add(getResources().getText(R.string.PatternMsg7).toString());
            Value.add(getResources().getText(R.string.PatternMsg8).toString());
        }
        listAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,Value);
        ListViewA.setAdapter(listAdapter);
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
              
            	  View v, int position, long id){
            	
                  // Reads the text from the adapter, whose order matches Value, so the returned
                  // string is exactly the row shown.
                  String Pat=listAdapter.getItem(position);
                  Intent resultIntent = new Intent();
                  resultIntent.putExtra("MSG",Pat);
                  setResult(Activity.RESULT_OK,resultIntent);
                  finish();
            	} //onItemClick
            }); //setOnItemClickListener
		//Отмена
		Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
		ButtonListCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
		        setResult(Activity.RESULT_CANCELED);
		        finish();
			}
		});
	} //OnCreate
	
	@Override
	public void onBackPressed()
	{
        // Closing without setResult means the caller receives RESULT_CANCELED, the same as with
        // the cancel button.
        finish();
	}
	@Override
	protected void onPause(){
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_Msg_Pattern_ActivityClass");
		EldeNoSettings.currentOnTopActivity=null;
	}
	@Override
	protected void onResume(){
		super.onResume();
		// currentOnTopActivity names this activity while it is in the foreground and is cleared
		// again in onPause.
		EldeNoSettings.currentOnTopActivity=this;
		EldeNoSettings.PrintDebug("====>onResume AOTAXI_Msg_Pattern_ActivityClass");
		
	}
}
