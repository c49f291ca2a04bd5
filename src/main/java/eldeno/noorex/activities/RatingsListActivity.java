/*
 * Shows the rating names and values of one driver account as "name - value" lines, built once in
 * onCreate, and closes on the cancel button or the back key. An "AccId" extra of -1 closes the
 * screen before the layout is set.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

/**
 *         Новое окно с результатами рейтингов ( оцениваемыч водитель )
 */
public class RatingsListActivity  extends Activity   {


	
	private ListView listView = null;
    private ArrayAdapter<String> adapter = null ;
	
	private int account = -1 ;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
	
		if( false == LocalSettings.isScreenRotate ) { 
			setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
		
		 
	    account = getIntent().getExtras().getInt("AccId") ;
	    
	    if(account == -1 ) {
	    	finish();
	    	return  ;
	    }
	    
	    setContentView(R.layout.simple_ratings_list_view );
	    
	    listView =(ListView)findViewById(R.id.ListViewA);
        // Создаем адаптер для ListView
         
         ArrayList<String> arrayList  = new ArrayList<String>(); 

         // RatingObject.count bounds the loop over the parallel arrays ratingName and ratingValue,
         // so both must hold at least count entries. The account is looked up again for each
         // access. A name "A" with value 5 gives the line "A - 5".
         for(int i=0; i<AccountsManager.getAccountByKey( account ).RatingObject.count ; i++ ){
                 arrayList.add( AccountsManager.getAccountByKey( account ).RatingObject.ratingName[i] + " - "
                         +  AccountsManager.getAccountByKey( account ).RatingObject.ratingValue[i]       );
          }

         adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,arrayList);
 		 listView.setAdapter(adapter);
 		
 		 ((Button)findViewById(R.id.ButtonListCancel)).setOnClickListener(new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					finish(); 
 				}
 			});
 		 
   }
	


	    @Override
		public void onBackPressed() {
			finish();
		}


		  @Override
		  protected void onPause() {
		  super.onPause();
		  LogUtils.log( "onPause RatingsListActivity");
		  LocalSettings.currentOnTopActivity = null ;
		  }

		  @Override
		  protected void onResume() {
		  super.onResume();
		  // LocalSettings.currentOnTopActivity points at this screen while it is resumed; onPause
		  // sets it back to null.
		  LocalSettings.currentOnTopActivity = this ;
		
		  LogUtils.log( "onResume RatingsListActivity");
		  }
		  
	
 }
