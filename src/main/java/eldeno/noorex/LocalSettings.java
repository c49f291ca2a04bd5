package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.models.LoginType;
import eldeno.noorex.models.MapType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.services.SoundService;
import eldeno.noorex.utils.GpxFile;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.SimpleList;
import eldeno.noorex.utils.TypeUtils;

public final class LocalSettings extends SoundService{
	
	static final String DIR_DEF="/o-taxi/";		 
	static final boolean IS_DEBUG_FAKE_LOCATION 		= false;
	static final boolean IS_LOCAL_ONLY_TAXIMETER		= false;
	static final int IDM_MAP_POINT 	= 100;
	static final int E_TEXT_MESSAGE = 1;
	static final int E_TEXT_MESSAGE_WITH_ANSWER = 2;
	static final int E_TEXT_MESSAGE_DRIVER_TAKSA = 3;
	
	public static void loadDefault(Context ctx){
		isScreenRotate 						= true;
		isVibro								= false;
		isFullScreen						= false;
		isGPSEnabled						= true;
		
		country = ctx.getResources().getText(R.string.CountryValue).toString();
		GPXCalcTypeName = new String[10];
		// Index 0 stays empty so the names line up with calculation types 1 to 9.
		GPXCalcTypeName[0] = "";
		GPXCalcTypeName[1] = ctx.getResources().getText(R.string.TaximeterGPXTypeName1).toString();
		GPXCalcTypeName[2] = ctx.getResources().getText(R.string.TaximeterGPXTypeName2).toString();
		GPXCalcTypeName[3] = ctx.getResources().getText(R.string.TaximeterGPXTypeName3).toString();
		GPXCalcTypeName[4] = ctx.getResources().getText(R.string.TaximeterGPXTypeName4).toString();
		GPXCalcTypeName[5] = ctx.getResources().getText(R.string.TaximeterGPXTypeName5).toString();
		GPXCalcTypeName[6] = ctx.getResources().getText(R.string.TaximeterGPXTypeName6).toString();
		GPXCalcTypeName[7] = ctx.getResources().getText(R.string.TaximeterGPXTypeName7).toString();
		GPXCalcTypeName[8] = ctx.getResources().getText(R.string.TaximeterGPXTypeName8).toString();
		GPXCalcTypeName[9] = ctx.getResources().getText(R.string.TaximeterGPXTypeName9).toString();
		sndLoadDefault(ctx);
		
		// Only the ids put here resolve through getStringRes; others return null. loadDefault must
		// run before any lookup, or the map is still null.
		StringResourceMap = new HashMap<Integer, String>();
		StringResourceMap.put(R.string.AlertErrorServerPort, ctx.getResources().getText(R.string.AlertErrorServerPort).toString());
		StringResourceMap.put(R.string.AlertErrorServerAddress, ctx.getResources().getText(R.string.AlertErrorServerAddress).toString());
		StringResourceMap.put(R.string.MsgPassNewOrder, ctx.getResources().getText(R.string.MsgPassNewOrder).toString());
		StringResourceMap.put(R.string.Attack, ctx.getResources().getText(R.string.Attack).toString());
		StringResourceMap.put(R.string.WaitLoss, ctx.getResources().getText(R.string.WaitLoss).toString());
		StringResourceMap.put(R.string.sec, ctx.getResources().getText(R.string.sec).toString());
		StringResourceMap.put(R.string.Taximeter, ctx.getResources().getText(R.string.Taximeter).toString());
		StringResourceMap.put(R.string.PayByTaximeter, ctx.getResources().getText(R.string.PayByTaximeter).toString());
   		
		LastTimeByTimer 		= System.currentTimeMillis();
		// Baseline for the clock-change check in MainTimerTask; must be set before the timer
		// starts.
		ElapsedTimeDelta	= LastTimeByTimer - SystemClock.elapsedRealtime();
	}
	
    
	public static void loadSettings(Context ctx){
		if(AccountsManager.driverAccountList==null)return;
		// Running threads must be stopped before the list is cleared. Once the old DriverAccount
		// objects drop out of the account list, nothing here can reach their threads any more.
		AccountsManager.stopTCPThreads();
		AccountsManager.driverAccountList.clear();
		SharedPreferences mySharedPreferences;
		mySharedPreferences = ctx.getSharedPreferences(ELDENO_PREFS, Context.MODE_PRIVATE);
		isScreenRotate 						= mySharedPreferences.getBoolean("isScreenRotate", isScreenRotate);
		isVibro								= mySharedPreferences.getBoolean("isVibro", isVibro);
		isSoundEnabledConnect				= mySharedPreferences.getBoolean("isSoundEnabledConnect", isSoundEnabledConnect);
		isGPSEnabled						= mySharedPreferences.getBoolean("isGPSEnabled", isGPSEnabled);
		isFullScreen						= mySharedPreferences.getBoolean("isFullScreen", isFullScreen);
		int MapTypeCode							= mySharedPreferences.getInt("MapType", -1);
		// Stored as the old int code (0 no map, 1 OpenStreetMap, 2 Yandex); a missing key keeps the current type.
		if(MapTypeCode==0)mapType=MapType.NOMAP;else if(MapTypeCode==1)mapType=MapType.OPENSTREETMAP;else if(MapTypeCode==2)mapType=MapType.YANDEX;
		isSaveGPXFiles						= mySharedPreferences.getBoolean("isSaveGPXFiles", isSaveGPXFiles);
		// Accounts are stored by list position i, not by inner key. The loop below rebuilds them
		// in saved order, and every per-account key uses the same suffix i.
		int AccountsCount					= mySharedPreferences.getInt("AccountsCount", AccountsManager.driverAccountList.size());
		AccountsManager.loginToServerType	= mySharedPreferences.getInt("LoginToServerType", 0)==1?LoginType.QR:LoginType.PASSWORD;
		PropFontGeo	        = mySharedPreferences.getInt("PropFontGeo", PropFontGeo);
		PropFontPrice	    = mySharedPreferences.getInt("PropFontPrice", PropFontPrice);
		PropFontListView	= mySharedPreferences.getInt("PropFontListView", PropFontListView);
		PropFontAddress	    = mySharedPreferences.getInt("PropFontAddress", PropFontAddress);
		
		LastLat								= mySharedPreferences.getFloat("LastLat", 0);
		LastLon								= mySharedPreferences.getFloat("LastLon", 0);
		country 							= mySharedPreferences.getString("Country", country);
		MapProviderName 					= mySharedPreferences.getString("MapProviderName", MapProviderName);
		isFrontCamera						= mySharedPreferences.getBoolean("isFrontCamera", isFrontCamera);
		LogUtils.setIsLogToFile(mySharedPreferences.getBoolean("isLogDebug", LogUtils.isIsLogToFile()));
		isSOSButtonOnMainActivity			= mySharedPreferences.getBoolean("isSOSButtonOnMainActivity", isSOSButtonOnMainActivity);
		isShowOverlayTaximeter				= mySharedPreferences.getBoolean("isShowOverlayTaximeter", isShowOverlayTaximeter);

		for(int i=0;i<AccountsCount;i++){
			int AccountInnerKey;
			AccountInnerKey=mySharedPreferences.getInt("AccInnerKey"+Integer.toString(i), -1);
			// Entries saved without AccInnerKey fall back to their position, so old preferences
			// keep a usable key.
			if(AccountInnerKey==-1)AccountInnerKey=i;/*backward compatibility*/
			DriverAccount Acc=new DriverAccount(AccountInnerKey);
			Acc.isEnabled						= mySharedPreferences.getBoolean("isEnabled"+Integer.toString(i), false);
			Acc.AccountName						= mySharedPreferences.getString("AccountName"+Integer.toString(i), "=====");
			Acc.isLocal							= mySharedPreferences.getBoolean("isLocal"+Integer.toString(i), false);
			if(Acc.isLocal)
			{
	  			Acc.OneKmHourPrice				= mySharedPreferences.getFloat("OneKmHourPrice"+Integer.toString(i), 10);
	  			Acc.HourPrice				    = mySharedPreferences.getFloat("HourPrice"+Integer.toString(i), 0);
	  			Acc.StopPrice					= mySharedPreferences.getFloat("StopPrice"+Integer.toString(i), 0);
	  			Acc.PriceLanding					= mySharedPreferences.getFloat("PriceLanding"+Integer.toString(i), 0);
	  			Acc.KmIncluded					= mySharedPreferences.getFloat("KmIncluded"+Integer.toString(i), 0);
	  			Acc.GPSLimitSpeedTo				= mySharedPreferences.getInt("GPSLimitSpeedTo"+Integer.toString(i), 10);
	  			Acc.GPSLimitTimeTo				= mySharedPreferences.getInt("GPSLimitTimeTo"+Integer.toString(i), 60);
	  			Acc.GPSLimitSpeedFrom				= mySharedPreferences.getInt("GPSLimitSpeedFrom"+Integer.toString(i), 11);
	  			Acc.GPSLimitTimeFrom				= mySharedPreferences.getInt("GPSLimitTimeFrom"+Integer.toString(i), 60);
	  			Acc.GPSNoSatTime				= mySharedPreferences.getInt("GPSNoSatTime"+Integer.toString(i), 5);
	  			Acc.NationalCurrency	        = mySharedPreferences.getString("NationalCurrency"+Integer.toString(i), ctx.getResources().getText(R.string.NationalCurrencyValue).toString());
			}
			else
			{
				String JServerAddressMain= mySharedPreferences.getString("JServerAddressMain"+Integer.toString(i), "");
				String JServerAddressRes= mySharedPreferences.getString("JServerAddressRes"+Integer.toString(i), "");
				int ServerPort						= mySharedPreferences.getInt("ServerPort"+Integer.toString(i), 4999);
				if(JServerAddressMain.length()>0)Acc.ServerList.addServer(JServerAddressMain,ServerPort,true);
				if(JServerAddressRes.length()>0)Acc.ServerList.addServer(JServerAddressRes,ServerPort,false);
	  			Acc.Login							= mySharedPreferences.getString("Login"+Integer.toString(i), "");
	  			Acc.Password						= mySharedPreferences.getString("Password"+Integer.toString(i), "");
	  			Acc.JPwdProp						= mySharedPreferences.getString("JPwdProp"+Integer.toString(i), "");
	  			Acc.JUsePwdProp  = mySharedPreferences.getBoolean("JUsePwdProp"+Integer.toString(i), false);
	  			Acc.JServerURLStr					= mySharedPreferences.getString("JServerURLStr"+Integer.toString(i), "");
				Acc.JisUniAcc						= mySharedPreferences.getBoolean("JisUniAcc"+Integer.toString(i), false);
				Acc.isUniAccLocal					= mySharedPreferences.getBoolean("isUniAccLocal"+Integer.toString(i), false);
				Acc.ServerList.parceJSON(mySharedPreferences.getString("ServerList"+Integer.toString(i), ""),false);
				Acc.SERVER_LAST_ACTIVE				= mySharedPreferences.getString("SERVER_LAST_ACTIVE"+Integer.toString(i), "");
				Acc.AccLLShowZones	= mySharedPreferences.getBoolean("AccLLShowZones"+Integer.toString(i), false);
			}
			AccountsManager.driverAccountList.add(Acc);
			if(Acc.isEnabled&&Acc.isLocal==false)
			{
       			// The socket-state broadcast carries the inner key, as MainActivity's receiver reads it.
       			Intent i3=new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateSocketState", Acc.accountInnerKey);
       			i3.putExtra("SocketState", LocalSettings.State_Socket_Connecting);
       			LocalMessageService.sendBroadCast(i3);
       			Acc.SocketState=LocalSettings.State_Socket_Connecting;
			}
		}
		//Sounds
		sndSetIdByName("SndMsgIn",mySharedPreferences.getInt("SndMsgIn", 0));
		sndSetIdByName("SndAuth",mySharedPreferences.getInt("SndAuth", 2));
		sndSetIdByName("SndMsgOut",mySharedPreferences.getInt("SndMsgOut", 1));
		sndSetIdByName("SndOrderUpdate",mySharedPreferences.getInt("SndOrderUpdate", 3));
		sndSetIdByName("SndOrderNew",mySharedPreferences.getInt("SndOrderNew", 4));
		sndSetIdByName("SndOrderNewFree",mySharedPreferences.getInt("SndOrderNewFree", 5));
		sndSetIdByName("SndError",mySharedPreferences.getInt("SndError", 6));
		sndSetIdByName("SndStatus",mySharedPreferences.getInt("SndStatus", 7));
		sndSetIdByName("SndIncomingOrder",mySharedPreferences.getInt("SndIncomingOrder", 13));
		// Counted before server.cfg is merged, so any account added from the config makes the
		// sizes differ and triggers the save below.
		int AccCount=AccountsManager.driverAccountList.size();
		ParceResourceConfigFile(ctx);
		AccountsManager.gpxLoadUnSync();
		CacheOrderStateLoadUnSync();
		CacheGPXRateListLoadUnSync();
		
		//Если появились новые учетные записи то сразу сохраним их
        if(AccountsManager.driverAccountList.size()!=AccCount)LocalSettings.saveSettings(ctx);
		
		DefaultOrderScreenOrderPatterns=LoadAsset(ctx,DefaultOrderScreenOrderPatternsFileName);
		DefaultOrderScreenOrderPatternsLocal=LoadAsset(ctx,DefaultOrderScreenOrderPatternsFileNameLocal);
       
		isLoadSettings=true;
	}
	
	public static void saveSettings(Context ctx){
		if(ctx==null)return;
		SharedPreferences mySharedPreferences;
		mySharedPreferences = ctx.getSharedPreferences(ELDENO_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("AccountsCount", AccountsManager.driverAccountList.size());
	    editor.putBoolean("isScreenRotate",isScreenRotate);
	    editor.putBoolean("isVibro",isVibro);
	    editor.putBoolean("isSoundEnabledConnect",isSoundEnabledConnect);
	    editor.putBoolean("isGPSEnabled",isGPSEnabled);
	    editor.putBoolean("isFullScreen",isFullScreen);
	    editor.putBoolean("isFrontCamera",isFrontCamera);
	    editor.putBoolean("isLogDebug",LogUtils.isIsLogToFile());
	    editor.putBoolean("isSOSButtonOnMainActivity",isSOSButtonOnMainActivity);
	    editor.putBoolean("isShowOverlayTaximeter",isShowOverlayTaximeter);
	    editor.putInt("MapType",mapType==MapType.NOMAP?0:mapType==MapType.YANDEX?2:1);
	    editor.putBoolean("isSaveGPXFiles",isSaveGPXFiles);
	    editor.putInt("LoginToServerType",AccountsManager.loginToServerType==LoginType.QR?1:0);
	    editor.putInt("PropFontGeo",PropFontGeo);
	    editor.putInt("PropFontPrice",PropFontPrice);
	    editor.putInt("PropFontListView",PropFontListView);
	    editor.putInt("PropFontAddress",PropFontAddress);
		editor.putInt("SndMsgIn",sndGetIdByName("SndMsgIn"));
		editor.putInt("SndMsgOut",sndGetIdByName("SndMsgOut"));
		editor.putInt("SndAuth",sndGetIdByName("SndAuth"));
		editor.putInt("SndOrderUpdate",sndGetIdByName("SndOrderUpdate"));
		editor.putInt("SndOrderNew",sndGetIdByName("SndOrderNew"));
		editor.putInt("SndOrderNewFree",sndGetIdByName("SndOrderNewFree"));
		editor.putInt("SndError",sndGetIdByName("SndError"));
		editor.putInt("SndStatus",sndGetIdByName("SndStatus"));
		editor.putInt("SndIncomingOrder",sndGetIdByName("SndIncomingOrder"));
		editor.putString("Country", country);
		editor.putString("MapProviderName", MapProviderName);
		
		for(int i=0;i<AccountsManager.driverAccountList.size();i++)
		{
			DriverAccount Acc=AccountsManager.driverAccountList.get(i);
			editor.putInt("AccInnerKey"+Integer.toString(i), Acc.accountInnerKey);
		    editor.putBoolean("isEnabled"+Integer.toString(i), Acc.isEnabled);
		    editor.putString("AccountName"+Integer.toString(i), Acc.AccountName);
		    editor.putBoolean("isLocal"+Integer.toString(i), Acc.isLocal);
			if(Acc.isLocal)
			{
				editor.putString("NationalCurrency"+Integer.toString(i), Acc.NationalCurrency);
			    editor.putFloat("OneKmHourPrice"+Integer.toString(i), Acc.OneKmHourPrice);
			    editor.putFloat("HourPrice"+Integer.toString(i), Acc.HourPrice);
			    editor.putFloat("StopPrice"+Integer.toString(i), Acc.StopPrice);
			    editor.putFloat("PriceLanding"+Integer.toString(i), Acc.PriceLanding);
			    editor.putFloat("KmIncluded"+Integer.toString(i), Acc.KmIncluded);
			    editor.putInt("GPSLimitSpeedTo"+Integer.toString(i), Acc.GPSLimitSpeedTo);
			    editor.putInt("GPSLimitTimeTo"+Integer.toString(i), Acc.GPSLimitTimeTo);
			    editor.putInt("GPSLimitSpeedFrom"+Integer.toString(i), Acc.GPSLimitSpeedFrom);
			    editor.putInt("GPSLimitTimeFrom"+Integer.toString(i), Acc.GPSLimitTimeFrom);
			    editor.putInt("GPSNoSatTime"+Integer.toString(i), Acc.GPSNoSatTime);
			}else
			{
			    editor.putString("Login"+Integer.toString(i), Acc.Login);
			    // With login type QR the password is never persisted. After the next load
			    // such accounts have an empty password, and refreshTCPThreads will not start them.
			    if(AccountsManager.loginToServerType==LoginType.QR)editor.putString("Password"+Integer.toString(i), "");else editor.putString("Password"+Integer.toString(i), Acc.Password);
			    editor.putString("JServerURLStr"+Integer.toString(i), Acc.JServerURLStr);
			    editor.putString("JPwdProp"+Integer.toString(i), Acc.JPwdProp);
			    editor.putBoolean("JUsePwdProp"+Integer.toString(i), Acc.JUsePwdProp);
			    editor.putBoolean("JisUniAcc"+Integer.toString(i), Acc.JisUniAcc);  
			    editor.putBoolean("isUniAccLocal"+Integer.toString(i), Acc.isUniAccLocal);
			    editor.putBoolean("AccLLShowZones"+Integer.toString(i), Acc.AccLLShowZones);
			    editor.putString("ServerList"+Integer.toString(i), Acc.ServerList.getServerList());
			    editor.putString("SERVER_LAST_ACTIVE"+Integer.toString(i), Acc.SERVER_LAST_ACTIVE);
			}
		}
		
		
		editor.commit();
		// Saving is not passive: it starts or stops network threads to match the new isEnabled
		// flags.
		AccountsManager.refreshTCPThreads();
	}
	
	public static void saveSettingsGPS(Context ctx){
		if(ctx==null)return;
		SharedPreferences mySharedPreferences;
		mySharedPreferences = ctx.getSharedPreferences(ELDENO_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
	    // Coordinates are stored as float, which keeps only about seven significant digits, so
	    // stored positions are coarser than the double fields.
	    editor.putFloat("LastLat",(float)LastLat);
	    editor.putFloat("LastLon",(float)LastLon);
		
		editor.commit();
	}
	
	

    public static void showMessage(String Msg, Context pActivity)
    {
     AlertDialog ad;
     ad = new AlertDialog.Builder(pActivity).create();
     ad.setCancelable(false);
     ad.setMessage(Msg);
     ad.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();				
		}
     });

     ad.show();
    } 

	private static boolean ParceResourceConfigFile(Context ctx) {
	    InputStream in_s = null;
	    byte[] b = null;
	    String ConfigFile;
	    
	    try{
	    	AssetManager am=ctx.getAssets();
			// Reads the whole asset in one read, relying on available() giving the full asset
			// length. An empty or missing server.cfg returns false and adds nothing.
			in_s = am.open("server.cfg");
            int len = in_s.available();
            if (len>0){
                b = new byte[len];
                in_s.read(b);
                ConfigFile=new String(b);
            }else return false;
		}catch (Exception e){
		   e.printStackTrace();
		   return false;
		}finally{
		   if(in_s!=null)try{in_s.close();}catch(Exception e){}
		}
	    
	    try {
			JSONObject jsonObject=new JSONObject(ConfigFile);
			boolean _JisUniAcc=TypeUtils.strToBool(jsonObject.optString("UNIACC", "0"));
			boolean _isUniAccLocal=TypeUtils.strToBool(jsonObject.optString("UNIACCLOCAL", "0"));
			JSONArray jsonAccounts=jsonObject.getJSONArray("ACCOUNTS");
			for(int i=0;i<jsonAccounts.length();i++)
			{
				JSONObject jsonAcc=jsonAccounts.getJSONObject(i);
				String ACCNAME=jsonAcc.optString("ACCNAME", "");
				String LOGIN=jsonAcc.optString("LOGIN", "");
				String SERVERS_UPDATE_URL=jsonAcc.optString("SERVERS_UPDATE_URL", "");
                DriverAccount Acc=AccountsManager.getAccountByName(ACCNAME,LOGIN);
                if(Acc==null)
                {
                  // A new config account takes the current list size as its inner key and starts
                  // with an empty password, so it cannot connect until a password is entered.
                  Acc=new DriverAccount(AccountsManager.driverAccountList.size());
                  Acc.isLocal=false;
	    		  Acc.TCPKeepAlive=true;
	    		  Acc.JisUniAcc=_JisUniAcc;
	    		  Acc.isUniAccLocal=_isUniAccLocal;
	    		  Acc.SERVERS_UPDATE_URL=SERVERS_UPDATE_URL;
	    		  Acc.Password="";
                  AccountsManager.driverAccountList.add(Acc);
                }
                Acc.isLoadFromResource=true;
                Acc.AccountName=ACCNAME;
                if(LOGIN.length()>0)
                {
                	Acc.isLoadFromResourceLogin=true;
                    Acc.Login=LOGIN;
                }
                // Every account listed in server.cfg is forced enabled on each load, whatever the
                // user saved.
                Acc.isEnabled=true;
                
    			JSONArray jsonServers=jsonAcc.getJSONArray("SERVERS");
    			for(int j=0;j<jsonServers.length();j++)
    			{
    				JSONObject row=jsonServers.getJSONObject(j);
					String Address=row.optString("SERVER", "");
					int Port=row.optInt("PORT", 4990);
					// Each configured server is added as a main server. A missing PORT defaults to
					// 4990, unlike the 4999 default used for saved accounts.
					Acc.ServerList.addServer(Address, Port, true);
					LogUtils.log("load server:"+Address);
    			}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
        // Returns true once the file was read, even if the JSON was malformed and nothing was
        // applied.
        return true;
	}
	
	public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b)
	{
		// An exact zero in any coordinate is treated as "no position" and gives distance 0.
		// Identical points return early, which keeps rounding from pushing the acos argument above
		// 1.
		if(lat_a==0)return 0;
		if(lat_b==0)return 0;
		if(lng_a==0)return 0;
		if(lng_b==0)return 0;
		if(lat_a==lat_b&&lng_a==lng_b)return 0;
		
		double pk = (180/Math.PI);
		
		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;
		
		double t1 = Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2);
		double t2 = Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2);
		double t3 = Math.sin(a1)*Math.sin(b1);
		// t1+t2+t3 equals cos(a1)cos(b1)cos(a2-b2)+sin(a1)sin(b1), the cosine of the central
		// angle. Multiplied by 6366000 m, two equator points 1 degree apart give about 111 km.
		double tt = Math.acos(t1 + t2 + t3);
	
		return 6366000*tt;
	}
	
	public static void syncDataWithServer()
	{
		LogUtils.log("SyncData "+CurrentAccountZakaz);
		if(CurrentAccountZakaz!=-1)
		{
			DriverAccount Acc=AccountsManager.getAccountByKey(CurrentAccountZakaz);
			if(Acc!=null&&Acc.isTaximeterProcess) {
				Acc.stopTaximeter();
			}
		}
	}
	public static String getStringRes(int res){
		// Returns null for any id not cached in loadDefault.
		return StringResourceMap.get(res);
	}

		public static boolean isMainActivityExists()
		{
			if(MainActivity.thisActivity==null)return false;
			return true;
		}
	    static void SendBroadCast(Intent send_intent)
	    {
	    	// Does nothing when the service instance is absent; the intent is dropped.
	    	if(NotifyService.thisActivity!=null)
	    	{
	    	 try {  
	    	  LocalMessageService.sendBroadCast(send_intent);
		     } catch (NullPointerException e) {}  
	        }
	    }
	
	private static void CacheOrderStateLoadUnSync()
	{
		for(int i=0;i < AccountsManager.driverAccountList.size(); i++)
		{
			DriverAccount Acc=AccountsManager.driverAccountList.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){Acc.cacheOrderStateLoadUnSync();}
		}
	}
	
	private static void CacheGPXRateListLoadUnSync()
	{
		for(int i=0;i < AccountsManager.driverAccountList.size(); i++)
		{
			DriverAccount Acc=AccountsManager.driverAccountList.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){Acc.GPXRateListObject.cacheGPXRateListLoadUnSync(Acc.accountInnerKey);}
		}
	}
	
	public static int getCountOrderCache()
	{
		int res=0;
		for(int i=0;i < AccountsManager.driverAccountList.size(); i++)
		{
			DriverAccount Acc=AccountsManager.driverAccountList.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){res+=Acc.cacheOrderStateList.size();}
		}
		return res;
	}

	public static void clearFreeOrdersList(int AccountInnerKey) {
		String IntentName=MessageServiceAction.SERVICE.name();
		// Goes to the activity's receiver when the main activity exists, otherwise to the service.
		// Empty fields with isClear tell the receiver to drop the account's free orders.
		if(isMainActivityExists())IntentName=MessageServiceAction.ACTIVITY.name();
       	Intent in=new Intent(IntentName).putExtra("UpdateFreeOrders",AccountInnerKey);
       	in.putExtra("ZakazUniKey","");
       	in.putExtra("StreetFrom","");
       	in.putExtra("Geo","");
       	in.putExtra("TaxiName","");
       	in.putExtra("DateIn","");
		in.putExtra("isOne",true);
		in.putExtra("isClear",true);
		in.putExtra("ISSPECIAL",false);
		SendBroadCast(in);
	}
	/**
	 * Compares dot-separated numeric versions segment by segment. Examples: "2.0" vs "1.9" gives
	 * 1; "1.2" vs "1.2.0" gives 0; "1.2" vs "1.2.1" gives -1. Any non-digit, non-dot character
	 * throws NumberFormatException.
	 */
	public static int compareVersions(String v1, String v2) 
	{
		int num1=0,num2=0;
		int p1=0,p2=0;
		while(p1<v1.length()&&p2<v2.length())
		{
			num1=Integer.parseInt(""+v1.charAt(p1));
			num2=Integer.parseInt(""+v2.charAt(p2));
			p1++;
			p2++;
			while(p1<v1.length()&&v1.charAt(p1)!='.')
			{
				num1=num1*10+Integer.parseInt(""+v1.charAt(p1));
				p1++;
			}
			while(p2<v2.length()&&v2.charAt(p2)!='.')
			{
				num2=num2*10+Integer.parseInt(""+v2.charAt(p2));
				p2++;
			}
			if(p1<v1.length()&&p2<v2.length()&&v1.charAt(p1)=='.'&&v2.charAt(p2)=='.')
			{
				if(num1==num2){p1++;p2++;}
				else
				{
					return num1>num2?1:-1;
				}
			}
			else if(p1<v1.length()&&p2<v2.length()&&v1.charAt(p1)=='.'){return -1;}
			else if(p1<v1.length()&&p2<v2.length()&&v2.charAt(p2)=='.'){return 1;}
		}
		if(p1==v1.length()&&p2==v2.length())
		{
			if(num1==num2)return 0;
			else return num1>num2?1:-1;
		}
		else if(p1==v1.length())
		{
			// When one version runs out with the last segments equal, the longer one counts as
			// greater only if its remaining part contains a digit other than 0.
			if(num1==num2)
			{
				while(p2<v2.length())
				{
					if(v2.charAt(p2)!='.'&&v2.charAt(p2)!='0'){return -1;}
					p2++;
				}
				return 0;
			}
			else return num1>num2?1:-1;
		}
		else
		{
			if(num1==num2)
			{
				while(p1<v1.length())
				{
					if(v1.charAt(p1)!='.'&&v1.charAt(p1)!='0'){return 1;}
					p1++;
				}
				return 0;
			}
			else return num1>num2?1:-1;
		}
	}

	static int GetEnabledAccounts()
	{
		int Count=0;
		for(int i=0;i < AccountsManager.driverAccountList.size(); i++)
		{
			DriverAccount Acc=AccountsManager.driverAccountList.get(i);
			if(Acc.isEnabled)Count++;
	    }
		return Count;
	}
	
	public static ProgressDialog showWindowProgress(ProgressDialog ProgressBarWAV,Intent intent,Context ctx)
	{
      if(ctx==null)return null;
      int UnloadCount=intent.getIntExtra("WAVE_LOAD_PROGRESS", 0);
      int FILE_LOADED=intent.getIntExtra("FILE_LOADED", 0);
      int FILE_ERROR=intent.getIntExtra("FILE_ERROR", 0);
      if(ProgressBarWAV==null)
      {
     	 ProgressBarWAV=new ProgressDialog(ctx);

       	 ProgressBarWAV.setCancelable(true);
         ProgressBarWAV.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   		 // The maximum is set only when the dialog is created; later intents with a different
   		 // WAVE_LOAD_PROGRESS do not change it.
   		 ProgressBarWAV.setMax(UnloadCount);
         ProgressBarWAV.setTitle(ctx.getText(R.string.FilesDownloading).toString()+"...");
      }
     ProgressBarWAV.setMessage(ctx.getText(R.string.FilesDownloading).toString()+ " "+ Integer.toString(FILE_LOADED) + " " +
     ctx.getText(R.string.ErrorsCount).toString()+" "+Integer.toString(FILE_ERROR));
     ProgressBarWAV.setProgress(FILE_LOADED+FILE_ERROR);
     // Example: 5 files, 3 loaded, 1 error gives progress 4 and the dialog stays shown. When all
     // are done with no errors it is dismissed and null is returned. With errors it stays open, so
     // callers must keep the returned reference.
     if(UnloadCount>FILE_LOADED+FILE_ERROR)
     {if(ProgressBarWAV.isShowing()==false)ProgressBarWAV.show();}
     else
     {if(FILE_ERROR==0) {ProgressBarWAV.dismiss();ProgressBarWAV=null;}}
   	 LogUtils.log("====>WAVE_LOAD_PROGRESS FILE_LOADED="+Integer.toString(FILE_LOADED)+" FILE_ERROR="+Integer.toString(FILE_ERROR));
     return ProgressBarWAV;
	}
	
	public static volatile boolean isSoundEnabledConnect=true;
	public static volatile boolean isGPSEnabled=true;
	public static volatile boolean isFullScreen=false;
	public static volatile boolean isSOSButtonOnMainActivity=true;
	static volatile String[] GPXCalcTypeName;
	public static volatile MapType mapType=MapType.OPENSTREETMAP;
	public static volatile int mapZoom=16;
	public static volatile boolean isFrontCamera=false;
	
	//Настройки интерфейса
	public static volatile int PropFontGeo=15;
	public static volatile int PropFontPrice=11;
	public static volatile int PropFontListView=4;
	public static volatile int PropFontAddress=5;

	public static volatile String DefaultOrderScreenOrderPatterns="";
	public static volatile String DefaultOrderScreenOrderPatternsLocal="";
	static volatile String DefaultOrderScreenOrderPatternsFileName="order_pattern.json";
	static volatile String DefaultOrderScreenOrderPatternsFileNameLocal="order_pattern_local.json";
	
	public static volatile String MapProviderName="";
	public static volatile String country="";
	private static HashMap <Integer, String> StringResourceMap=null;
	public static volatile int CurrentAccountZakaz = -1;
	
	public static volatile boolean isLoadSettings=false;
	
	public static volatile long INTERVAL_CheckDriverClientDisabledApp=0;
	
	
	//GPS
	public static volatile Location LocationCur=null;
	
	public static volatile Location LocationPrev=null;
	public static volatile double LastLat = 0,LastLon=0;
	public static volatile double DisplayClientLat=0,DisplayClientLon=0;
	public static volatile double AlertLAT = 0,AlertLON=0,RouteLatFrom=0,RouteLonFrom=0,RouteLatTo=0,RouteLonTo=0;
	public static volatile int gpsSatsAvailable=0;
	public static volatile int gpsSatsOld=0;
	public static volatile boolean gpsAvailable=false;
	public static volatile float AllDistance = 0;	
	public static volatile long GPSLastUpdate=0;
	public static volatile int GPSMinSendInterval=10;
	public static volatile long Order_INTERVAL=11;
	public static volatile long Order_INTERVAL_SEC=0;
	public static volatile Activity currentOnTopActivity			= null;	

	
	//Переменные UI
	//Показать таб
	public static volatile FragmentType initTab 	= FragmentType.F_TYPE_UNKNOWN;
	public static volatile FragmentType initTabDriver 	= FragmentType.IDTAB_ZONE_BOXES;
	public static volatile boolean ReInitMainActivity=false;
	public static volatile float current_order_price_layout_x 	= 0f;
	public static volatile float current_order_price_layout_y 	= 0f;
	public static volatile int State_Socket_Disabled=0;
	public static volatile int State_Socket_Connecting=1;
	public static volatile int State_Socket_Error=2;
	public static volatile int State_Socket_Connect=3;
	static volatile String ELDENO_PREFS="ELDENO_PREFS";
	public static volatile boolean isExitState=false;
	public static volatile long ElapsedTimeDelta=0;
	public static volatile long LastTimeByTimer=0;
	public static volatile String VersionClientDisplay="";
	public static volatile String VersionClientProtocol="1.7.2";
	public static volatile String android_id="";
	public static volatile String DefaultUpdateURL="http://updates.example/files/android/app.apk";
	public static boolean isScreenRotate=false;
	public static volatile boolean isVibro=false;
	public static volatile GpxFile pGPXFile=new GpxFile();
	public static volatile boolean isSaveGPXFiles=false;
	public static volatile boolean isShowOverlayTaximeter=false;
	public static volatile SimpleList FilesCacheToDeleteList=new SimpleList();
	
	static String LoadAsset(Context ctx,String FileName)
	{
	    InputStream in_s = null;
	    byte[] b = null;
	    String StrLoad;
	    
	    try{
	    	AssetManager am=ctx.getAssets();
			in_s = am.open(FileName);
            int len = in_s.available();
            // An empty or missing asset gives "".
            if (len>0){
                b = new byte[len];
                in_s.read(b);
                StrLoad=new String(b);
            }else return "";
		}catch (Exception e){
		   e.printStackTrace();
		   LogUtils.log("====>LoadDefaultOrderScreenOrderPatterns FAILED");
		   return "";
		}finally{
		   if(in_s!=null)try{in_s.close();}catch(Exception e){}
		}
	    return StrLoad;
	}

    public static void clearFilesCacheToDeleteList()
    {
    	// Files are deleted and the list is emptied while holding the list's lock.
    	synchronized(FilesCacheToDeleteList.Value){
        for(int i=0;i<FilesCacheToDeleteList.Value.size();i++)
        {
        	String FileName=FilesCacheToDeleteList.Value.get(i);
        	File file = new File(FileName);
        	boolean deleted = file.delete();
  	    	   if (deleted) {LogUtils.log("=====>clearFilesCacheToDeleteList delete file " + FileName);}
  	    	   else {LogUtils.log("=====>clearFilesCacheToDeleteList error while deleting file " + FileName);}
        }
	    FilesCacheToDeleteList.clear();
    	}
    }
    
	public static boolean downloadJpeg(String URL,int KEY,String CacheDir,String FileName,boolean isTHUMBNAIL,String Login,String Password) {

		    try {
					HttpClient httpclient = new DefaultHttpClient();
			        HttpPost httppost = new HttpPost(URL);
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					// NO_WRAP keeps the encoded credentials on one line, as an HTTP header value
					// needs.
					String encoded= Base64.encodeToString(new String(Login+":"+Password).getBytes(),Base64.DEFAULT | Base64.NO_WRAP);
					httppost.addHeader("Authorization", "Basic " + encoded);
											
		           LogUtils.log("=========>>"+URL);
		           reqEntity.addPart("KEY", new StringBody(Integer.toString(KEY)));
		           if(isTHUMBNAIL)reqEntity.addPart("THUMBNAIL", new StringBody(Integer.toString(1)));
					httppost.setEntity(reqEntity);
					
					HttpResponse response = null;
					
					response = httpclient.execute(httppost);			
					int StatusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200 counts as failure and nothing is written.
					if(StatusCode!=200)
					{
						LogUtils.log("=========>>downloadBitmap fail "+ StatusCode);	
						return false;
					}
					else
					{
						LogUtils.log("=========>>200");						
					}
					HttpEntity entity = response.getEntity();
					if (entity == null) {
						return false;
					}
					InputStream inputStream = null;
	                try {
	                    // get inputstream from connection
	                    inputStream = entity.getContent();
	                    // open output stream to write file using input stream
	                    File f = new File(CacheDir, FileName);
	              	    // An existing cached copy is deleted first, so the file below is always a
	              	    // fresh download.
	              	    if(f.exists())
	              	    {
	              	    	boolean deleted = f.delete();
	              	          if (deleted) {LogUtils.log("=========>>download DELETE FILE " + FileName);}
	              	          else {LogUtils.log("=========>>download ERROR DELETE FILE " + FileName);}
	              	    }
	                    OutputStream output = new FileOutputStream(f);
	                    try {
	                        try {
	                            byte[] buffer = new byte[1024];
	                            int len = 0;
	                            while ((len = inputStream.read(buffer)) != -1) {
	                            	output.write(buffer, 0, len);
	                            }
	                            output.flush();
	                        } finally {
	                            output.close();
	                        }
	                    } catch (final Exception e) {  
	                    	e.printStackTrace();
	                    	LogUtils.log("=========>>download ERROR " + FileName);
	                    	inputStream.close();
	                    	return false;
	                    }
	                    inputStream.close();
	                    // The path is built by plain concatenation, while the file was created
	                    // with File(CacheDir, FileName). CacheDir needs a trailing separator for
	                    // the later delete to hit the same file.
	                    FilesCacheToDeleteList.add(CacheDir+FileName);
	                    LogUtils.log("=========>>download add to delete list "+CacheDir+FileName);
	                    return true;
	                } finally {
	                    if (inputStream != null) {
	                            inputStream.close();
	                    }
	                    entity.consumeContent();
	                }    
		    
		    }
		    catch (final Exception e) {
		    	LogUtils.log("=========>>downloadBitmap fail "+ e.getLocalizedMessage());
		    }

		  // Reached only after an exception; every path that completes returns earlier.
		  return false;
		}
	
}
