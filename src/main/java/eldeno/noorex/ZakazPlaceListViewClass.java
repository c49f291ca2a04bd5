/*
 * Offers the driver the order states that may follow the account's current ZakazState and applies
 * the chosen one. onCreate builds the list from the OrderStateNext transitions and records in ZMap
 * which state code each row stands for. A tap checks the connection, then opens price entry, sends
 * SOET, refuses the change because of distance, or calls ChangeOrderState and may ask to send the
 * current GPS position as the pickup point. While resumed, the activity registers itself as
 * EldeNoSettings.currentOnTopActivity, which the address dialog uses.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ZakazPlaceListViewClass extends Activity {

  /**
   * Maps a list row position to the ZakazPlaceNext code shown in that row. It is filled with the
   * same counter as the list, so the key equals the position.
   */
  private Map<Integer, Integer> ZMap;
  private ArrayAdapter<String> listAdapter ; 
  private ListView ListViewA;
  /**
   * Account key taken from the "AccId" extra; -1 means no account.
   */
  private int Account = -1;
  private DriverAccount Acc = null;

  //===============================================================
  // Запускается при первом создании активити
  //===============================================================  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Landscape is forced unless rotation is allowed. The no-title feature must be requested
    // before setContentView, which is why it is set here.
    if ( ! EldeNoSettings.isScreenRotate )
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    if ( EldeNoSettings.isFullScreen ) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }    	    

    // The launching intent must carry extras. Bundle.getInt returns 0, not -1, when "AccId" is
    // absent.
    Account = getIntent().getExtras().getInt("AccId");		
		
    // With an account key of -1, no layout is set and the activity stays empty.
    if ( Account != -1 )
    {    	
        setContentView(R.layout.simple_list_view);

          ZMap = new HashMap<Integer, Integer>();

          ListViewA = (ListView) findViewById(R.id.ListViewA);
          ArrayList<String> list = new ArrayList<String>();
          int Count = 0 ;

          // When the lookup throws, onCreate returns early, leaving an empty list and an unwired
          // cancel button.
          try {
	    	Acc = EldeNoSettings.GetAccountByKey(Account);
        } catch (IndexOutOfBoundsException e) {
	    	return;
        }         
          
          if ( Acc != null )
          {
        	  // Only transitions that start from the current ZakazState become rows. For example,
        	  // with state 3 and the transitions 3→4, 2→5 and 3→100, row 0 maps to 4 and row 1
        	  // maps to 100.
        	  for(int i=0; i<Acc.ZakazPlaceObject.OrderStateNext.size(); i++)
        	  {
        		  TOrderStateClass.TOrderStateNext TSN = Acc.ZakazPlaceObject.OrderStateNext.get(i);
        		  if ( Acc.ZakazState == TSN.ZakazPlace )
        		  {
        			  list.add(Acc.ZakazPlaceObject.getZakazPlaceName(TSN.ZakazPlaceNext));
      				  ZMap.put(Count,TSN.ZakazPlaceNext);
      				  Count++;
                  }
              }

              listAdapter = new ArrayAdapter<String>(ZakazPlaceListViewClass.this,android.R.layout.simple_list_item_1, list);
              ListViewA.setAdapter(listAdapter);
              ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                      // The account is looked up again when the row is tapped, and the row's state
                      // code is read from ZMap.
                      DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
                      int res = ZMap.get(position);

                      boolean isOfflineEnabled = Acc.ZakazPlaceObject.getisOfflineEnabled(res);	      
                      // Without authentication, only states marked offline-enabled may proceed.
                      // Otherwise a message is shown and the list stays open.
                      if  ( ( ! Acc.isAuth ) && ( ! isOfflineEnabled ) )
                      {
                          EldeNoSettings.ShowMessage(getResources().getText(R.string.NoServerConnection).toString(),ZakazPlaceListViewClass.this);
                      } else {
                          boolean isFinish = false;

                          // Order of checks: code 100 with price entry, km or hourly pay enabled
                          // opens the price entry screen first. Next, the km start state with km
                          // enabled opens the same screen. Both branches close this list.
                          if  ( 
                                  ( ( Acc.JEnterPrice ) 
                                          || ( Acc.isKmEnabled )
                                          || ( Acc.IsKmHourPay && Acc.hourpay )
                                  )
                                          && ( res == 100 )                    	    	  
                          )
                          {
                              Bundle mBundleId = new Bundle();
                              mBundleId.putInt("AccId", Account);
                              mBundleId.putInt("ZakazPlace", res );
                              Intent i = new Intent(ZakazPlaceListViewClass.this, AOTAXI_EnterPrice_ActivityClass.class);      					
                              i.putExtras(mBundleId);      			  
                              startActivity(i);			    			
                              isFinish = true;			    	  
                          } else if ( ( res == Acc.OrderPlaceEnterKmBegin ) && Acc.isKmEnabled )
                          {
                              Bundle mBundleId = new Bundle();
                              mBundleId.putInt("AccId", Account);
                              mBundleId.putInt("ZakazPlace", res );
                              Intent i = new Intent(ZakazPlaceListViewClass.this, AOTAXI_EnterPrice_ActivityClass.class);  					
					
                              i.putExtras(mBundleId);      			  
                              startActivity(i);			    			
                              isFinish = true;
                          } else {	    	        		  
                              // Code 4, when exit types exist, only sends SOET and closes the list
                              // without calling ChangeOrderState here.
                              if ( ( res == 4 ) && ( Acc.OrderExitTypeCount > 0 ) ) {
                                  Acc.SendTCPCommand("SOET");
                                  isFinish = true;			    			  
                              } else {
			    		
                                  // The radius check runs only when a radius is set, the chosen
                                  // state starts the taximeter, and automatic GPS start and the
                                  // taximeter are both on. An unknown device position (lat or lon
                                  // 0) fails the check. Unknown pickup coordinates skip it, so the
                                  // change is allowed.
                                  boolean isInClientRadius = true;
                                  double KmToClient = 0; 	        					  
                                  if    (
                                          ( Acc.ClientRadiusTaximeterStart > 0 ) 
                                          && ( res == Acc.TaximeterStartZakazPlaceBegin )
                                          && ( Acc.isAutoStartGPS ) 
                                          && ( Acc.isTaximeter ) 
                                  ) {        								

                                      if ( ( EldeNoSettings.LastLat == 0 ) || ( EldeNoSettings.LastLon == 0 ) ) {
                                          isInClientRadius = false;
                                      } else {
                                          If2: {
                                              if  (
                                                      ( Acc.LatFrom == 0 ) || ( Acc.LonFrom == 0 )
                                              ) {		    										   
                                                  break If2;
                                              }
	        							    	   
                                              // For example, with a radius of 300 and a gps2m
                                              // result of 450.7, the change is refused and the
                                              // message shows 450/300.
                                              KmToClient = EldeNoSettings.gps2m(Acc.LatFrom,Acc.LonFrom,EldeNoSettings.LastLat, EldeNoSettings.LastLon);	        										
                                              if ( KmToClient > Acc.ClientRadiusTaximeterStart ) {
                                                  isInClientRadius = false;	        										   
                                              }
                                          }
                                      }
                                  }		        		

                                  If110: {
                                      if  ( ! isInClientRadius ) {
                                          String msg = getResources().getText(R.string.MsgOrderStateChangingRestrict).toString();
                                          // The distance is cut to an integer for the message, and
                                          // the text ends with the R.string.m unit string.
                                          msg = msg + " - " + getResources().getText(R.string.MsgTooBigDistance).toString() + " "+Integer.toString((int)KmToClient)+"/"+Integer.toString(Acc.ClientRadiusTaximeterStart)+getResources().getText(R.string.m).toString();
                                          If2: {
                                              If3: {
                                                  // When the device position is unknown, the distance
                                                  // text is replaced by the unknown-location message.
                                                  // Otherwise the distance message is kept.
                                                  if ( ( EldeNoSettings.LastLat != 0 ) && ( EldeNoSettings.LastLon != 0 ) ) {
                                                      break If3;
                                                  }
                                                  msg = getResources().getText(R.string.MsgOrderStateChangingRestrict).toString();
                                                  msg = msg + " - " + getResources().getText(R.string.MsgErrorUnknownLocation).toString();
                                              }		        								  
                                          }   
                                          // The dialog cannot be cancelled and its OK button
                                          // closes the activity. The return skips the isFinish
                                          // step, so the list closes only through the dialog.
                                          AlertDialog ad = new AlertDialog.Builder(ZakazPlaceListViewClass.this).create();
                                          ad.setCancelable(false);
                                          ad.setMessage(msg);
                                          ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  dialog.dismiss();
                                                  finish();
                                              }
                                          }) ;		     
                                          ad.show();
                                          return;
                                      } else {

                                          String PriceStr = "";
                                          String PriceFullStr = "";
				    	  
                                          // Only code 100 runs this block. It stops a running
                                          // taximeter before reading Price, so the price reflects
                                          // the stopped meter. DecimalFormat here uses the device
                                          // locale, so the decimal separator can differ from the
                                          // GPSO message.
                                          If2: {
                                              if ( res != 100 ) {
                                                  break If2;
                                              }	    	
                                              if (Acc.isTaximeterProcess) {
                                                  Acc.GPXStopTaximeter();
                                              }
	    					  
                                              If3: {
                                                  if ( !Acc.isTaximeter ) {
                                                      break If3;
                                                  }
                                                  PriceStr = new DecimalFormat("#.##").format(Acc.Price);
				  							
                                                  If4: {
                                                      if (  !Acc.isDiscount ) {
                                                          break If4;
                                                      }
                                                      // A full price of 0 falls back to Price, and only a
                                                      // positive sum is written. For example, a Price of
                                                      // 12.5 with GetFullPrice 0 gives "12.5".
                                                      double sum = Acc.GetFullPrice();
                                                      if ( sum == 0 ) {
                                                          sum = Acc.Price;
                                                      }
                                                      if ( sum > 0 ) {
                                                          PriceFullStr = PriceFullStr + new DecimalFormat("#.##").format(sum);
                                                      }
                                                  }        		  
			    						   
                                              }
				  
                                              If3: {
                                                  // The order pattern is played with the price cut to
                                                  // an integer, unless JShowPrevZakaz is set.
                                                  if ( Acc.JShowPrevZakaz ) {
                                                      break If3;
                                                  }
                                                  Acc.AudioFileListObject.PlayOrderPattern(100, (int)Acc.Price);
                                              }
	    					  
                                          }

                                          // Every path that reaches here sends SETS with the
                                          // chosen code. The price strings are empty unless the
                                          // code is 100 and the taximeter is on.
                                          Acc.ChangeOrderState("SETS", Acc.ZakazUniKey, res, PriceStr, PriceFullStr, "","","");

                                          // The offer to use the current GPS position as the
                                          // pickup point is made only when the order has no pickup
                                          // coordinates but has a house. A current location must
                                          // also exist, the state must not be 100, and the state
                                          // must be flagged to fetch the address.
                                          if (
                                                  ( Acc.LatFrom == 0 ) 
                                                          && ( Acc.LonFrom == 0 )
                                                          && ( EldeNoSettings.LocationCur != null )
                                                          && ( Acc.HouseFrom.length() > 0 )
                                                          && ( res != 100 )
                                          ) {
                                              if ( Acc.ZakazPlaceObject.getZakazPlaceisGetGPSAddressFrom(res)) {
                                                  // A "ServiceAction" broadcast carries the account's
                                                  // inner key under ShowOrderGetGPSAddressFrom.
                                                  Intent startIntent = new Intent("ServiceAction");
                                                  startIntent.putExtra("ShowOrderGetGPSAddressFrom",Acc.AccountInnerKey);
                                                  EldeNoSettings.SendBroadCast(startIntent);	
	    		
                                                  // The dialog is built on currentOnTopActivity, which
                                                  // onResume sets to this activity. Yes sends GPSO
                                                  // with up to eight decimals in Locale.US, so the
                                                  // separator is always a dot, then closes the list.
                                                  // No leaves the list open.
                                                  AlertDialog ad = new AlertDialog.Builder(EldeNoSettings.currentOnTopActivity)
                                                          .setIcon(android.R.drawable.ic_dialog_alert)
                                                          .setTitle(getResources().getText(R.string.AlertShowOrderGetGPSAddressFrom1).toString())
                                                          .setMessage(getResources().getText(R.string.AlertShowOrderGetGPSAddressFrom2).toString()+Acc.StreetFrom+Acc.HouseFrom+"?")
                                                          .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() 
                                                          {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int id) 
                                                              {
                                                                  if ( EldeNoSettings.LocationCur != null )
                                                                  {
                                                                      String msg = "GPSO lat=\""+(new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(EldeNoSettings.LocationCur.getLatitude()))+"\" lon=\""+(new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US)).format(EldeNoSettings.LocationCur.getLongitude()))+"\"";
                                                                      Acc.SendTCPCommand(msg);
                                                                  }	    					 	    								 
                                                                  dialog.dismiss();
                                                                  finish();
                                                              }
                                                          })
                                                          .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                                                          .create();
                                                  ad.show();		
                                              } else {
                                                  isFinish = true;
                                              }
                                          } else {
                                              isFinish = true;	        									
                                          }
                                      }		        								
                                  }		        		  
                              }
                          }
                          // Only the branches that set isFinish close the list here. The dialog
                          // branches close it from their own buttons.
                          if  ( isFinish ) {				    	      		       
                              finish();  					    	      
                          }
                      }
                  }
              });

              // Cancel closes the list without changing the order state.
              Button ButtonListCancel = (Button)findViewById(R.id.ButtonListCancel);
              ButtonListCancel.setOnClickListener(new View.OnClickListener() 
              { 
                  public void onClick(View v) { finish(); } 
              }); 
          }
    }
  }

	//===============================================================
	  // При нажатии на кнопку Back
	  //===============================================================
	  @Override
	  public void onBackPressed()
	  {
	    // Back closes the list in the same way as the cancel button.
	    finish();
	  }

	//===============================================================
	  // При закрытии или просто невидимости активити
	  //===============================================================
	  @Override
	  protected void onPause()
	  {
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause ZakazPlaceListViewClass");
		EldeNoSettings.currentOnTopActivity = null; // Обнуляем активити, т.к. данная форма невидима
	  }	
	
  @Override
  protected void onResume()
  {
    super.onResume();
    EldeNoSettings.currentOnTopActivity = this; // Делаем данную активити главной
    EldeNoSettings.PrintDebug("====>onResume ZakazPlaceListViewClass");
  }
  
}
