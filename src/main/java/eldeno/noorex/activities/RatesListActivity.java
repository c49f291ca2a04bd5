/*
 * Shows the tariffs of one driver account that match its module type, and sends the chosen
 * tariff's id to the server as a TCP command before closing. The account comes from the "AccId"
 * extra; a value of -1, or a key for which no account is found, closes the screen at once.
 * AdapterRatesList keeps its own RateList, which onCreate fills with the matching entries before
 * the adapter is attached, and each row shows the tariff name in a recycled view.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.entities.RateList;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

/**
 *        Список тарифов для изменения информации о тарифе для заказа
 */
public class RatesListActivity  extends Activity{
	
	
    private static Activity thisActivity = null ;
	
	private ListView listView = null;
    private int account = 0 ;
    private DriverAccount driverAccount = null ;
    private AdapterRatesList listAdapter = null ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		thisActivity = this ;
	
		if( false == LocalSettings.isScreenRotate ) { 
			setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
		
		 
	    // Bundle.getInt returns 0 for a missing key, which passes the -1 check below.
	    account = getIntent().getExtras().getInt("AccId") ;
	    
	    if(account == -1 ) {
	    	finish();
	    	return  ;
	    }
	    
	  
	    driverAccount = AccountsManager.getAccountByKey(account );
	    
	    if(driverAccount == null ) {
	    	finish();
	    	return  ;
	    }
	    
	    
	     setContentView(R.layout.simple_list_view );
	    
	    listView =(ListView)findViewById(R.id.ListViewA);
        // Создаем адаптер для ListView
	    listAdapter   = new AdapterRatesList(this , R.layout.simple_list_item_big );
	    
	      for(int i=0; i<driverAccount.RateListObject.items.size() ; i++  ) {
	    	 
	    	  RateList.TRate   rate =   driverAccount.RateListObject.items.get(i);
	    
	    	  // Only rates whose moduleTypeKey equals the account's are listed, so list positions
	    	  // index the adapter's own list and not the account's full list.
	    	  if( rate.moduleTypeKey == driverAccount.ModuleTypeKey ){
	    		  listAdapter.rateList.items.add( rate );
	    	  }
	      }
	    
	      
	    // Устанавливаем адаптер
        listView.setAdapter(listAdapter);
        
      // Устанавливаем слушатель выбора в списке
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {
             // выбранный элемент
        	 RateList.TRate  rate = listAdapter.getItem( position );
        	  
             // For a rate with id 12, the command sent is RAJS RATE="12". The screen closes right
             // after sending.
             driverAccount.sendTCPCommand( "RAJS RATE=" + "\"" + Integer.toString( rate.id )    + "\""  );
             finish();
        }
        });
        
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
		  // Clears the foreground-activity marker that onResume sets.
		  LocalSettings.currentOnTopActivity = null ;
		  LogUtils. log("onPause RatesListActivity");
		  }

		  @Override
		  protected void onResume() {
		  super.onResume();
		  LocalSettings.currentOnTopActivity = this ;
		  LogUtils. log("onResume RatesListActivity");
		  }
		  
		  
		  
		  @Override
		    protected void onDestroy() {

		    	super.onDestroy();
		    	thisActivity = null ;
		    	return ;
		    }
		
/**
 * getCount and getItem read the private rateList and not ArrayAdapter's own storage. Rows must
 * therefore be added to rateList.items, and they are added in onCreate before setAdapter.
 */
public class AdapterRatesList extends ArrayAdapter<RateList.TRate> {
		

		private Context ctx ;
		private int mResourceId = 0;
		private LayoutInflater mLayoutInflater = null ;
			
		private RateList rateList = null ; 
		
		public AdapterRatesList(Context context, int resourceId) {
			super(context, resourceId);
			
			ctx = context ;
			mResourceId = resourceId; 
			
			
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rateList      = new RateList();
		
			return ;
		}

		@Override
		public int getCount() {
			
			  return  this.rateList.items.size() ;
		}
		
		@Override
		public RateList.TRate getItem(int position) {
			
			 RateList.TRate   rate =   this.rateList.items.get(position)  ; 
					
			return rate;
		}
		
		 private class ViewHolder {
			 	
		        private TextView SIMPLE_TEXT_VALUE;
		        
		 }

		 /**
		  * A layout is inflated only when no recycled view is passed in. The ViewHolder stored as
		  * the view's tag saves repeating findViewById, and each row shows the rate's rateName.
		  */
		 @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
			  
			 ViewHolder viewHolder;
			   // only inflate the view if it's null
			
		         if(convertView == null) {
		         	
		        	 convertView = mLayoutInflater.inflate(mResourceId, parent, false);
		        	 
	                 viewHolder = new ViewHolder();

	                 
	                 viewHolder.SIMPLE_TEXT_VALUE = (TextView) convertView.findViewById(R.id.SIMPLE_TEXT_VALUE );
	                 
	                 convertView.setTag(viewHolder);
		         }
		         else {
		         	viewHolder = (ViewHolder) convertView.getTag(); 
		         }
		         
		   
		         RateList.TRate   rate = getItem(position);
		        
		         viewHolder.SIMPLE_TEXT_VALUE.setText(rate.rateName    );
		     
		   
		          return convertView;
		  }
		
	
		}


	
	
}
