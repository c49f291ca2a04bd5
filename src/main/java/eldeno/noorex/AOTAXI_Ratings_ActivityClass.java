/*
 * Shows the rating names and values of one account as a list, one row per rating, with a cancel
 * button that closes the screen. The account key comes from the AccId extra, and -1 closes the
 * activity before any layout is set. onPause and onResume keep the shared currentOnTopActivity
 * field up to date.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class AOTAXI_Ratings_ActivityClass extends Activity {
	
	private ListView ListViewA = null;
	private ArrayAdapter<String> listAdapter = null;
	private int Account=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!EldeNoSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Account=this.getIntent().getExtras().getInt("AccId");
		if (Account==-1) { finish(); return; }
		
		setContentView(R.layout.simple_ratings_list_view);
			
	    ListViewA = (ListView) findViewById(R.id.ListViewA);
	    
	    ArrayList<String> list = new ArrayList<String>();
    	// RatingObject.Count bounds the loop, and RatingName and RatingValue are read at the same
    	// index, so name "A" with value 5 gives the row "A - 5".
    	for (int i=0;i<EldeNoSettings.GetAccountByKey(Account).RatingObject.Count;i++){    		   
	      String Tm=EldeNoSettings.GetAccountByKey(Account).RatingObject.RatingName[i]+" - "+EldeNoSettings.GetAccountByKey(Account).RatingObject.RatingValue[i];
	      list.add(Tm);
        }
    	
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
	    ListViewA.setAdapter(listAdapter);
	    
	    Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
	    ButtonListCancel.setOnClickListener(new View.OnClickListener(){
	    	@Override
	        public void onClick(View v) {
	    		finish();
	    	}	
	      });    	
	    
	}
	
	@Override
    public void onBackPressed(){
		finish();
	}	
	
	@Override
	protected void onPause(){
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_Ratings_ActivityClass");
		// Cleared here on pause and set again in onResume.
		EldeNoSettings.currentOnTopActivity=null;
	}

	@Override
	protected void onResume(){
		super.onResume();
		EldeNoSettings.currentOnTopActivity=this;
  		EldeNoSettings.PrintDebug("====>onResume AOTAXI_Ratings_ActivityClass");
	}

}
