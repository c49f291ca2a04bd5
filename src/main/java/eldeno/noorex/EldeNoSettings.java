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
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public final class EldeNoSettings extends TSound{
	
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
		
		Country = ctx.getResources().getText(R.string.CountryValue).toString();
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
		SndLoadDefault(ctx);
		
		// Only the ids put here resolve through GetStringRes; others return null. loadDefault must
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
		if(Accounts==null)return;
		// Running threads must be stopped before the list is cleared. Once the old DriverAccount
		// objects drop out of Accounts, nothing here can reach their threads any more.
		StopTCPThreads();
		Accounts.clear();
		SharedPreferences mySharedPreferences;
		mySharedPreferences = ctx.getSharedPreferences(ELDENO_PREFS, Context.MODE_PRIVATE);
		isScreenRotate 						= mySharedPreferences.getBoolean("isScreenRotate", isScreenRotate);
		isVibro								= mySharedPreferences.getBoolean("isVibro", isVibro);
		isSoundEnabledConnect				= mySharedPreferences.getBoolean("isSoundEnabledConnect", isSoundEnabledConnect);
		isGPSEnabled						= mySharedPreferences.getBoolean("isGPSEnabled", isGPSEnabled);
		isFullScreen						= mySharedPreferences.getBoolean("isFullScreen", isFullScreen);
		MapType								= mySharedPreferences.getInt("MapType", MapType);
		isSaveGPXFiles						= mySharedPreferences.getBoolean("isSaveGPXFiles", isSaveGPXFiles);
		// Accounts are stored by list position i, not by inner key. The loop below rebuilds them
		// in saved order, and every per-account key uses the same suffix i.
		int AccountsCount					= mySharedPreferences.getInt("AccountsCount", Accounts.size());
		LoginToServerType					= mySharedPreferences.getInt("LoginToServerType", 0);
		PropFontGeo	        = mySharedPreferences.getInt("PropFontGeo", PropFontGeo);
		PropFontPrice	    = mySharedPreferences.getInt("PropFontPrice", PropFontPrice);
		PropFontListView	= mySharedPreferences.getInt("PropFontListView", PropFontListView);
		PropFontAddress	    = mySharedPreferences.getInt("PropFontAddress", PropFontAddress);
		
		LastLat								= mySharedPreferences.getFloat("LastLat", 0);
		LastLon								= mySharedPreferences.getFloat("LastLon", 0);
		Country 							= mySharedPreferences.getString("Country", Country);
		MapProviderName 					= mySharedPreferences.getString("MapProviderName", MapProviderName);
		isFrontCamera						= mySharedPreferences.getBoolean("isFrontCamera", isFrontCamera);
		isLogDebug							= mySharedPreferences.getBoolean("isLogDebug", isLogDebug);
		isSOSButtonOnMainActivity			= mySharedPreferences.getBoolean("isSOSButtonOnMainActivity", isSOSButtonOnMainActivity);
		if(isLogDebug)isPrintDebug=true;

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
				if(JServerAddressMain.length()>0)Acc.ServerList.AddServer(JServerAddressMain,ServerPort,true);
				if(JServerAddressRes.length()>0)Acc.ServerList.AddServer(JServerAddressRes,ServerPort,false);
	  			Acc.Login							= mySharedPreferences.getString("Login"+Integer.toString(i), "");
	  			Acc.Password						= mySharedPreferences.getString("Password"+Integer.toString(i), "");
	  			Acc.JPwdProp						= mySharedPreferences.getString("JPwdProp"+Integer.toString(i), "");
	  			Acc.JUsePwdProp  = mySharedPreferences.getBoolean("JUsePwdProp"+Integer.toString(i), false);
	  			Acc.JServerURLStr					= mySharedPreferences.getString("JServerURLStr"+Integer.toString(i), "");
				Acc.JisUniAcc						= mySharedPreferences.getBoolean("JisUniAcc"+Integer.toString(i), false);
				Acc.isUniAccLocal					= mySharedPreferences.getBoolean("isUniAccLocal"+Integer.toString(i), false);
				Acc.ServerList.ParceJSON(mySharedPreferences.getString("ServerList"+Integer.toString(i), ""),false);
				Acc.SERVER_LAST_ACTIVE				= mySharedPreferences.getString("SERVER_LAST_ACTIVE"+Integer.toString(i), "");
				Acc.AccLLShowZones	= mySharedPreferences.getBoolean("AccLLShowZones"+Integer.toString(i), false);
			}
			Accounts.add(Acc);
			if(Acc.isEnabled&&Acc.isLocal==false)
			{
       			// The socket-state broadcast carries the list position i, not AccountInnerKey.
       			Intent i3=new Intent("TCPMsg").putExtra("UpdateSocketState", i);
       			i3.putExtra("SocketState", EldeNoSettings.State_Socket_Connecting);
       			ctx.sendBroadcast(i3);
       			Acc.SocketState=EldeNoSettings.State_Socket_Connecting;
			}
		}
		//Sounds
		SndSetIdByName("SndMsgIn",mySharedPreferences.getInt("SndMsgIn", 0));
		SndSetIdByName("SndAuth",mySharedPreferences.getInt("SndAuth", 2));
		SndSetIdByName("SndMsgOut",mySharedPreferences.getInt("SndMsgOut", 1));
		SndSetIdByName("SndOrderUpdate",mySharedPreferences.getInt("SndOrderUpdate", 3));
		SndSetIdByName("SndOrderNew",mySharedPreferences.getInt("SndOrderNew", 4));
		SndSetIdByName("SndOrderNewFree",mySharedPreferences.getInt("SndOrderNewFree", 5));
		SndSetIdByName("SndError",mySharedPreferences.getInt("SndError", 6));
		SndSetIdByName("SndStatus",mySharedPreferences.getInt("SndStatus", 7));
		SndSetIdByName("SndIncomingOrder",mySharedPreferences.getInt("SndIncomingOrder", 13));
		// Counted before server.cfg is merged, so any account added from the config makes the
		// sizes differ and triggers the save below.
		int AccCount=Accounts.size();
		ParceResourceConfigFile(ctx);
		GPXLoadUnSync();
		CacheOrderStateLoadUnSync();
		CacheGPXRateListLoadUnSync();
		
		//Если появились новые учетные записи то сразу сохраним их
        if(Accounts.size()!=AccCount)EldeNoSettings.saveSettings(ctx);
		
		DefaultOrderScreenOrderPatterns=LoadAsset(ctx,DefaultOrderScreenOrderPatternsFileName);
		DefaultOrderScreenOrderPatternsLocal=LoadAsset(ctx,DefaultOrderScreenOrderPatternsFileNameLocal);
       
		isLoadSettings=true;
	}
	
	public static void RefreshTCPThreads()
	{
		boolean JisUniAccExists=false;
		boolean isUniAccLocalExists=false;
		//Если существует универсальная учетная запись, то остальные учетные записи принудительно отключаются
		for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false)
			{
				if(Acc.JisUniAcc)JisUniAccExists=true;
				if(Acc.isUniAccLocal)isUniAccLocalExists=true;
			}
		}
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			
			//Enable/Disable all accounts
			if(JisUniAccExists&&Acc.JisUniAcc==false&&Acc.isLocal==false)Acc.isEnabled=false;
			if(isUniAccLocalExists&&Acc.isLocal)Acc.isEnabled=false;
			
	            // A network thread starts only when there is a non-empty password. Disabled
	            // accounts have their running thread stopped.
	            if(Acc.isEnabled&&Acc.isThreadStart==false&&Acc.isLocal==false
	            		&&Acc.Password.length()>0)Acc.StartTCPThread();
	            else if(Acc.isEnabled==false&&Acc.isThreadStart&&Acc.isLocal==false)Acc.StopTCPThread();
		}
	}
	public static void StopTCPThreads()
	{
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isThreadStart)Acc.StopTCPThread();
	    }
	}
	public static void saveSettings(Context ctx){
		if(ctx==null)return;
		SharedPreferences mySharedPreferences;
		mySharedPreferences = ctx.getSharedPreferences(ELDENO_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("AccountsCount", Accounts.size());
	    editor.putBoolean("isScreenRotate",isScreenRotate);
	    editor.putBoolean("isVibro",isVibro);
	    editor.putBoolean("isSoundEnabledConnect",isSoundEnabledConnect);
	    editor.putBoolean("isGPSEnabled",isGPSEnabled);
	    editor.putBoolean("isFullScreen",isFullScreen);
	    editor.putBoolean("isFrontCamera",isFrontCamera);
	    editor.putBoolean("isLogDebug",isLogDebug);
	    editor.putBoolean("isSOSButtonOnMainActivity",isSOSButtonOnMainActivity);
	    editor.putInt("MapType",MapType);
	    editor.putBoolean("isSaveGPXFiles",isSaveGPXFiles);
	    editor.putInt("LoginToServerType",LoginToServerType);
	    editor.putInt("PropFontGeo",PropFontGeo);
	    editor.putInt("PropFontPrice",PropFontPrice);
	    editor.putInt("PropFontListView",PropFontListView);
	    editor.putInt("PropFontAddress",PropFontAddress);
		editor.putInt("SndMsgIn",SndGetIdByName("SndMsgIn"));
		editor.putInt("SndMsgOut",SndGetIdByName("SndMsgOut"));
		editor.putInt("SndAuth",SndGetIdByName("SndAuth"));
		editor.putInt("SndOrderUpdate",SndGetIdByName("SndOrderUpdate"));
		editor.putInt("SndOrderNew",SndGetIdByName("SndOrderNew"));
		editor.putInt("SndOrderNewFree",SndGetIdByName("SndOrderNewFree"));
		editor.putInt("SndError",SndGetIdByName("SndError"));
		editor.putInt("SndStatus",SndGetIdByName("SndStatus"));
		editor.putInt("SndIncomingOrder",SndGetIdByName("SndIncomingOrder"));
		editor.putString("Country", Country);
		editor.putString("MapProviderName", MapProviderName);
		
		for(int i=0;i<Accounts.size();i++)
		{
			DriverAccount Acc=Accounts.get(i);
			editor.putInt("AccInnerKey"+Integer.toString(i), Acc.AccountInnerKey);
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
			    // With LoginToServerType 1 the password is never persisted. After the next load
			    // such accounts have an empty password, and RefreshTCPThreads will not start them.
			    if(EldeNoSettings.LoginToServerType==1)editor.putString("Password"+Integer.toString(i), "");else editor.putString("Password"+Integer.toString(i), Acc.Password);
			    editor.putString("JServerURLStr"+Integer.toString(i), Acc.JServerURLStr);
			    editor.putString("JPwdProp"+Integer.toString(i), Acc.JPwdProp);
			    editor.putBoolean("JUsePwdProp"+Integer.toString(i), Acc.JUsePwdProp);
			    editor.putBoolean("JisUniAcc"+Integer.toString(i), Acc.JisUniAcc);  
			    editor.putBoolean("isUniAccLocal"+Integer.toString(i), Acc.isUniAccLocal);
			    editor.putBoolean("AccLLShowZones"+Integer.toString(i), Acc.AccLLShowZones);
			    editor.putString("ServerList"+Integer.toString(i), Acc.ServerList.GetServerList());
			    editor.putString("SERVER_LAST_ACTIVE"+Integer.toString(i), Acc.SERVER_LAST_ACTIVE);
			}
		}
		
		
		editor.commit();
		// Saving is not passive: it starts or stops network threads to match the new isEnabled
		// flags.
		RefreshTCPThreads();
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
	
	
	/**
	 * Returns how many enabled network accounts come before the account with this key. The account
	 * itself is not counted. Example: [enabled net, local, enabled net key 7] gives 1 for key 7;
	 * an unknown key gives -1.
	 */
	public static int GetEnabledNetAccountPos(int Account)
	{
		int Count=0;
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
            if(Acc.AccountInnerKey==Account)return Count;
            if(Acc.isEnabled&&Acc.isLocal==false)Count++;
	    }
		return -1;
	}

	
	public static void SendTCPNOOPs() {
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart) Acc.SendNoop();
	    }
	}
	
	public static void SendRequestFreeOrders() {
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			//если есть текущий заказ и лимит заказов учетной записи исчерпан,
			//то очистим её список свободных заказов и не будем её опрашивать
			if(EldeNoSettings.CurrentAccountZakaz!=-1
					&&Acc.LimitOrders<=Acc.MyOrdersObject.OrderList.size()){
				int bb=Acc.FreeOrderObject.OrderList.size();
				if(bb>0)ClearFreeOrdersList(Acc.AccountInnerKey);
			}
			else if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart) Acc.SendRequestFreeOrders();
	    }
	}
	
	public static void SendRequestPredvOrders() {
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart) Acc.SendRequestPredvOrders();
	    }
	}
	
	public static void SendRequestMyOrders() {
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart) Acc.SendRequestMyOrders();
	    }
	}
	
	public static void SendGPS(Location location) {
		
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart) Acc.SendGPS(location);
	    }
	}
	
	public static void MessagesClear() {
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			Acc.DrvMessagesListObject.clear();
	    }
	    if(isMainActivityExists())
	    {
       	     Intent i=new Intent("TCPMsg").putExtra("UpdateMessages",0);
       	     i.putExtra("isClear", true);
       	     SendBroadCast(i);
	    }
	}
	public static String GetUpdateURL() {
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
		    if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart
		    		&&Acc.JServerURLStr.length()>0
		    		&&DefaultUpdateURL.equals(Acc.JServerURLStr)==false) 
		    {
		    	return Acc.JServerURLStr;
		    }
	    }
	    return "";
	}
	
	/**
	 * Unparsable or null text gives 0.
	 */
	public static int StrToInt(String sValue){
		int iValue=0;
		try{
			iValue=Integer.parseInt(sValue);
		}catch (NumberFormatException e) {
		}	
		return iValue;
	}
	public static boolean StrToBool(String sValue){
		boolean z=false;
		try{
			// Any non-zero integer is true: "2" gives true, "abc" gives false.
			z=!(Integer.parseInt(sValue)==0);
		}catch (NumberFormatException e) {
		}	
		return z;
	}
	public static float StrToFloat(String sValue){
		float floatValue=0;
		try{
		floatValue=Float.parseFloat(sValue);
		
		}
		catch (NumberFormatException e)
		{
		}
		return floatValue;
	}
	
	
		public static String timeToString(long date){
		    // H prints hours without a leading zero, so 09:05:07 becomes "9:05:07".
		    SimpleDateFormat formatterTime=new SimpleDateFormat("H:mm:ss");
		    return formatterTime.format(new java.util.Date(date));
		}
	
	
	
	
	
	static class MainTimerTask extends TimerTask {
		Context myContext=null;
		@Override
		public final void run() {
			//Если координаты GPS давно не обновлялись, обнулим скорость
			if(GPSLastUpdate!=0&&isGPSEnabled)
			{
				// GPSLastUpdate must be on the System.nanoTime scale for this difference to mean
				// anything. Integer division truncates, so with GPSMinSendInterval 10 the speed is
				// zeroed only once 11 full seconds have passed.
				long difference=(System.nanoTime()-GPSLastUpdate);
				long SecInterval=difference/1000000000;
				if(SecInterval>GPSMinSendInterval)
				{
			        EldeNoSettings.GPSLastUpdate=0;
				    if(EldeNoSettings.LocationCur!=null)
				    {
				      try {  
					    EldeNoSettings.LocationCur.setSpeed(0);
				      } catch (NullPointerException e) {
					      if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>LocationCur=null error");
				      }
				    }
			        if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>run() LocationCur setSpeed(0)");
			        if(myContext!=null&&isMainActivityExists()&&AOTAXIActivity.thisActivity.ActivityHasFocus)
			        {
       			       Intent i=new Intent("TCPMsg").putExtra("UpdateGPSState", true);
       			       myContext.sendBroadcast(i);
			        }
				}
			}
			
            SendTCPNOOPs();
            // Same counting scheme as the order poll: with a threshold of 30 the check and the
            // fake-location broadcast run every 31st tick.
            if(EldeNoSettings.INTERVAL_CheckDriverClientDisabledApp>=30)
            {
            	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>CheckDriverClientDisabledApp by Timer");
            	CheckDriverClientDisabledApp();
            	Intent intent = new Intent("ServiceAction").putExtra("CHECK_FAKE_LOCATIONS", true);
            	EldeNoSettings.SendBroadCast(intent);
                EldeNoSettings.INTERVAL_CheckDriverClientDisabledApp=0;
            }
            else EldeNoSettings.INTERVAL_CheckDriverClientDisabledApp++;
            
          //При ведении счетчика такси если изменилось системное время
          
			 long LastTimeByTimer1 		= System.currentTimeMillis();
			 long ElapsedTimeDelta1		= LastTimeByTimer1 - SystemClock.elapsedRealtime();
		 	 // ElapsedTimeDelta is wall-clock minus uptime, so it stays constant while both clocks
		 	 // run together. Only a forward jump of the system clock by at least 2000 ms is caught
		 	 // here; backward jumps and smaller shifts leave the stored delta unchanged.
		 	 if(ElapsedTimeDelta1>=ElapsedTimeDelta+2000)
		 	 {
		 		 if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>run System clock time changed");
		 		 if(CurrentAccountZakaz!=-1)
		  			{
		  				DriverAccount Acc=GetAccountByKey(CurrentAccountZakaz);
		  				// LastTimeByTimer still holds the previous tick's wall time at this point,
		  				// because it is updated only after this block. The taximeter therefore
		  				// restarts from the last time read before the clock jumped.
		  				if(Acc!=null&&Acc.isTaximeterProcess)Acc.GPXRestart(LastTimeByTimer);
		  			}
		 		 ElapsedTimeDelta=ElapsedTimeDelta1;
		 	 }
				 LastTimeByTimer=LastTimeByTimer1;
           	// With the main activity focused, all three order lists are polled and the clock
           	// display is refreshed. Otherwise only free and preliminary orders are polled, and the
           	// service is asked to update the taximeter.
           	if(isMainActivityExists()&&AOTAXIActivity.thisActivity.ActivityHasFocus)
           	{
                Intent i3=new Intent("TCPMsg").putExtra("UpdateCurrentTime", true);
                if(myContext != null) myContext.sendBroadcast(i3);
                // The counter resets only after the request fires. With Order_INTERVAL 11, SEC
                // counts 0..10 on the ticks in between and fires at 11, so the order lists are
                // polled every 12 ticks, about every 12 seconds.
                if(EldeNoSettings.Order_INTERVAL<=EldeNoSettings.Order_INTERVAL_SEC)
                {
			        SendRequestFreeOrders();
			        SendRequestPredvOrders();
			        SendRequestMyOrders();
    	            EldeNoSettings.Order_INTERVAL_SEC=0;
                }
                else EldeNoSettings.Order_INTERVAL_SEC++; 
           	}
           	else{
    			if(EldeNoSettings.Order_INTERVAL<=EldeNoSettings.Order_INTERVAL_SEC)
    			{
			        SendRequestFreeOrders();
			        SendRequestPredvOrders();
	                EldeNoSettings.Order_INTERVAL_SEC=0;
    			}
    			else EldeNoSettings.Order_INTERVAL_SEC++;
    			
		        Intent i2=new Intent("ServiceAction").putExtra("UpdateTaximeter", true);
		        if(myContext != null) myContext.sendBroadcast(i2);
           	}
	        if(EldeNoSettings.LocationCur!=null)SendGPS(EldeNoSettings.LocationCur);
		}

}
	
	static void stopTimer(){
		// Cancels both the Timer and the task, and clears the fields so startTimer builds fresh
		// ones.
		if(Maintm!=null){
			if(Maintm!=null)Maintm.cancel();
				Maintt.cancel();
				Maintt = null;
				Maintm = null;
		}
		if(isPrintDebug)EldeNoSettings.PrintDebug("=========>stopTimer");		
	}
    
	static void startTimer(Context _myContext){
		// Stopping first ensures at most one timer runs. The first tick comes after one second,
		// then once a second.
		stopTimer();
		Maintm = new Timer();	
		Maintt = new MainTimerTask();
		Maintt.myContext=_myContext;
		Maintm.schedule(Maintt, 1000, 1000);
		if(isPrintDebug)EldeNoSettings.PrintDebug("=========>startTimer");
	}
	
	static boolean isAttackEnabled(){
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart&&Acc.JSendAlert)return true; 
	    }
		return false;
	}
	
	static void SendAttack(){
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart&&Acc.JSendAlert) Acc.SendAttack(); 
	    }
	}
	
	static boolean CheckIsPredvList()
	{
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart&&Acc.JShowPredvList)return true;
	    }
		return false;
	}
	
	static String GetCommandValue(String Source,String Command)
	{
		String Result="";
		// Matches the first Command=" anywhere in Source, including as the tail of a longer name.
		// Example: Source ZakazUniKey="15" with Command ZakazUniKey gives 15. A missing closing
		// quote returns the rest of the string; a missing command returns "".
		String s=Command+"=\"";
		int pos = Source.indexOf(s);
		if(pos!=-1)
		{
		    Result=Source.substring(pos+s.length());
		    pos = Result.indexOf("\"");
		    if(pos!=-1)Result=Result.substring(0,pos);
		}
		return Result;
	}
	
	static int GetFreeOrdersCount()
	{
		if(Accounts==null)return 0;
		int Count=0;
		for(int i=0;i<Accounts.size();i++){
			if(Accounts.get(i).isEnabled)
			{
				// Counts enabled local accounts too, not only network ones.
				Count+=Accounts.get(i).FreeOrderObject.OrderList.size();
			}
		}
		return Count;
	}
	

    static void ShowMessage(String Msg, Context pActivity)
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

	static DriverAccount GetAccountByName(String AccName,String Login)
	{
		DriverAccount Acc=null;
	    for(int i=0;i < Accounts.size(); i++){
			Acc=Accounts.get(i);
		    if(Acc.isEnabled&&Acc.isLocal==false){
		    	if(Acc.AccountName.equals(AccName)&&Acc.Login.equals(Login)) {break;}
		    }
	    }
	    return Acc;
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
		}
	    
	    try {
			JSONObject jsonObject=new JSONObject(ConfigFile);
			boolean _JisUniAcc=StrToBool(jsonObject.optString("UNIACC", "0"));
			boolean _isUniAccLocal=StrToBool(jsonObject.optString("UNIACCLOCAL", "0"));
			JSONArray jsonAccounts=jsonObject.getJSONArray("ACCOUNTS");
			for(int i=0;i<jsonAccounts.length();i++)
			{
				JSONObject jsonAcc=jsonAccounts.getJSONObject(i);
				String ACCNAME=jsonAcc.optString("ACCNAME", "");
				String LOGIN=jsonAcc.optString("LOGIN", "");
				String SERVERS_UPDATE_URL=jsonAcc.optString("SERVERS_UPDATE_URL", "");
                DriverAccount Acc=GetAccountByName(ACCNAME,LOGIN);
                if(Acc==null)
                {
                  // A new config account takes the current list size as its inner key and starts
                  // with an empty password, so it cannot connect until a password is entered.
                  Acc=new DriverAccount(Accounts.size());
                  Acc.isLocal=false;
	    		  Acc.TCPKeepAlive=true;
	    		  Acc.JisUniAcc=_JisUniAcc;
	    		  Acc.isUniAccLocal=_isUniAccLocal;
	    		  Acc.SERVERS_UPDATE_URL=SERVERS_UPDATE_URL;
	    		  Acc.Password="";
                  Accounts.add(Acc);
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
					Acc.ServerList.AddServer(Address, Port, true);
					if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("load server:"+Address);
    			}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
        // Returns true once the file was read, even if the JSON was malformed and nothing was
        // applied.
        return true;
	}
	
	static DriverAccount CheckUniAccExists()
	{
	    for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
		    if(Acc.JisUniAcc){return Acc;}
	    }
		return null;
	}
	static boolean CheckLocalAccAccess()
	{
	    for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
		    // True if any enabled account is not marked universal-local.
		    if(Acc.isUniAccLocal==false&&Acc.isEnabled){return true;}
	    }
		return false;
	}
	static DriverAccount CheckAccCustomExists()
	{
	    for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
		    // Picks the first account loaded from server.cfg that still has no password.
		    if(Acc.isLoadFromResource&&Acc.Password.length()==0){return Acc;}
	    }
		return null;
	}
	
	static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b)
	{
		// An exact zero in any coordinate is treated as "no position" and gives distance 0.
		// Identical points return early, which keeps rounding from pushing the acos argument above
		// 1.
		if(lat_a==0)return 0;
		if(lat_b==0)return 0;
		if(lng_a==0)return 0;
		if(lng_b==0)return 0;
		if(lat_a==lat_b&&lng_a==lng_b)return 0;
		
		double pk = (180/3.14169);
		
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
	
	static void UpdateAccount(DriverAccount Acc,Activity ctx)
	{
		Intent i;
		Bundle mBundleId;
		if(Acc.JPwdProp.length()>0&&Acc.JUsePwdProp)
		{
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle(ctx.getResources().getText(R.string.PasswordAccountProp).toString());
            alert.setMessage(ctx.getResources().getText(R.string.EnterPassword).toString());
            final EditText input = new EditText(ctx);
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              // A wrong password closes the dialog with no message. A correct one always opens the
              // network account editor.
              if(value.equals(Acc.JPwdProp))
              {
  				    Bundle mBundleId = new Bundle();
  				    mBundleId.putInt("AccId", Acc.AccountInnerKey);
  				    Intent i;
  				    i = new Intent(ctx, AOTAXIAccountAddActivity.class);
  				    i.putExtras(mBundleId);
  				    ctx.startActivityForResult(i, 0);
              }
              }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog ad= alert.create();
            ad.show();
		}
		else
		{
			 mBundleId = new Bundle();
			 mBundleId.putInt("AccId", Acc.AccountInnerKey);
			 // Without a password prompt, local accounts get their own editor and network accounts
			 // the network one, both keyed by AccId.
			 if(Acc.isLocal)i = new Intent(ctx, AOTAXIAccountLocalAddActivity.class);
			 else i = new Intent(ctx, AOTAXIAccountAddActivity.class);
			 i.putExtras(mBundleId);
		     ctx.startActivityForResult(i, 0);
		}
	}
	
	static String FloatToStr(double decimal)
	{
		DecimalFormat df;
		try{
		// At most two decimals and always a dot separator, whatever the locale: 3.456 gives
		// "3.46", 2.0 gives "2".
		df = new DecimalFormat("#.##");
		} catch (IllegalArgumentException e) { return "0"; }
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return df.format(decimal);
	}
	
	static String CoordToStr(double decimal)
	{
		DecimalFormat df;
		try{
		// Up to eight decimals with a dot separator, so coordinates keep more precision than
		// FloatToStr.
		df = new DecimalFormat("#.########");
		} catch (IllegalArgumentException e) { return "0"; }
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return df.format(decimal);
	}
	
	public static String  datetimeToString(long date){
	    SimpleDateFormat formatterTime=new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
	    return formatterTime.format(new java.util.Date(date));
	}
	
	static long DateTimeStringToLong(String dtStart,String Format)
	{
		SimpleDateFormat format = new SimpleDateFormat(Format);
		java.util.Date date=null;
		try {
			date = format.parse(dtStart);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparsable string gives 0 rather than throwing; the default time zone is used.
			return 0;
		}
	}
	
	static long DateTimeStringToLong(String dtStart)
	{
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		java.util.Date date=null;
		try {
			date = format.parse(dtStart);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	static boolean CheckIsZoneRectExists()
	{
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.AccLLShowZones&&Acc.ZoneRectListObject.Value.size()>0) return true;
	    }
		return false;
	}
	
	
	static void SyncDataWithServer()
	{
		if(isPrintDebug)EldeNoSettings.PrintDebug("SyncData "+CurrentAccountZakaz);
		if(CurrentAccountZakaz!=-1)
		{
			DriverAccount Acc=EldeNoSettings.GetAccountByKey(CurrentAccountZakaz);
			if(Acc!=null&&Acc.isTaximeterProcess) {
				Acc.GPXStopTaximeter();
			}
		}
	}
	private static void GPXLoadUnSync()
	{
	    for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){Acc.GPXLoadUnSync();}
	    }
	}
	public static void PrintDebug(String dbg) {
		if(dbg!=null){
  		 if(isLogDebug)
            {
               if(pLogFile==null)pLogFile=new TLogFile();
   	           pLogFile.SaveToLogFile(dbg);
   	           // Turning on file logging also switches on logcat output for the rest of the
   	           // process.
   	           isPrintDebug=true;
            }
   	       if(isPrintDebug)Log.d("a-eldeno", dbg);
		}
   }
	
	public static String GetStringRes(int res){
		// Returns null for any id not cached in loadDefault.
		return StringResourceMap.get(res);
	}

		public static DriverAccount GetAccountByKey(int AccInnerKey){
			DriverAccount account;
			for(int i=0;i < Accounts.size(); i++){
				account=Accounts.get(i);
				if(account.AccountInnerKey==AccInnerKey)return account;
				}
			return null;
		}
		
		public static int GetAccountMaxKey(){
			// Returns 0 for an empty list or when all keys are 0 or less.
			int res=0;
			for(int i=0;i < Accounts.size(); i++){
			   DriverAccount Acc=Accounts.get(i);
			   if(Acc.AccountInnerKey>res)res=Acc.AccountInnerKey;
			}
			return res;
		}
		
		static boolean isMainActivityExists()
		{
			if(AOTAXIActivity.thisActivity==null)return false;
			return true;
		}
	    static void SendBroadCast(Intent send_intent)
	    {
	    	// Does nothing when the service instance is absent; the intent is dropped.
	    	if(TNNotifyService.thisActivity!=null)
	    	{
	    	 try {  
	    	  TNNotifyService.thisActivity.sendBroadcast(send_intent);
		     } catch (NullPointerException e) {}  
	        }
	    }
	
	public static void SendRequestAds(){
	    for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart)
				Acc.SendRequestAds();
	    }
	}
	public static void	ConfirmFreeOrder(Activity act,int TmtAccount,int TmpOrderUnikey,String Address){
        try {
		    PopupWindow PopupWindowMsg;
		    LayoutInflater layoutInflater 
	              = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		    View layout = layoutInflater.inflate(R.layout.popup_window_free_order, null);
		    PopupWindowMsg= new PopupWindow(
	          layout, 300, 370, true);
		    // The constructor's fixed 300x370 size is replaced by wrap-content here.
		    PopupWindowMsg.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		    PopupWindowMsg.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		    TextView POPUP_LABEL_ACCOUNT=(TextView) layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
		    POPUP_LABEL_ACCOUNT.setText(GetAccountByKey(TmtAccount).AccountName);
		    TextView POPUP_LABEL_FREE_TRACE=(TextView) layout.findViewById(R.id.POPUP_LABEL_FREE_TRACE);
		    POPUP_LABEL_FREE_TRACE.setText(act.getResources().getText(R.string.QuestionTakeAnOrder).toString()+": "+Address+"?");
		    final PopupWindow deadPopupWindow = PopupWindowMsg;
		    PopupWindowMsg.showAtLocation(layout, Gravity.CENTER, 0, 0);
		    
		    Button POPUP_BUTTON_FREE_ORDER_OK=(Button) layout.findViewById(R.id.POPUP_BUTTON_FREE_ORDER_OK);
		    POPUP_BUTTON_FREE_ORDER_OK.setOnClickListener(new View.OnClickListener() {          
		    	
		            @Override
		            public void onClick(View v) {
		            	if(deadPopupWindow!=null)deadPopupWindow.dismiss();
		            	
		    			// The order key is sent in quotes, in the same Name="value" form that
		    			// GetCommandValue reads.
		    			EldeNoSettings.GetAccountByKey(TmtAccount).SendTCPCommand("FREZ ZakazUniKey=\""+Integer.toString(TmpOrderUnikey)+"\"");
		            }
		    	});
		    Button POPUP_BUTTON_FREE_ORDER_REJECT=(Button) layout.findViewById(R.id.POPUP_BUTTON_FREE_ORDER_REJECT);
		    POPUP_BUTTON_FREE_ORDER_REJECT.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	if(deadPopupWindow!=null)deadPopupWindow.dismiss();
		            }
		    	});
		    }
		    catch (Exception e)
		    {e.printStackTrace();}	        	
	}

	public static void SendAccountPrevOrders(int COUNT) {
	    for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart)
			{
				Acc.SendAccountPrevOrders(COUNT);
			}
	    }
	}
	
	public static void SendGPSDeviceState(String Msg,boolean Available )
	{
		for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart)
			{
				Acc.SendGPSDeviceState(Msg,Available);
			}
	    }
	}
	
	private static void CacheOrderStateLoadUnSync()
	{
		for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){Acc.CacheOrderStateLoadUnSync();}
		}
	}
	
	private static void CacheGPXRateListLoadUnSync()
	{
		for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){Acc.GPXRateListObject.CacheGPXRateListLoadUnSync(Acc.AccountInnerKey);}
		}
	}
	
	static int GetCountOrderCache()
	{
		int res=0;
		for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false){res+=Acc.CacheOrderStateListObject.size();}
		}
		return res;
	}

	static void ClearFreeOrdersList(int AccountInnerKey) {
		String IntentName="ServiceAction";
		// Goes to the activity's receiver when the main activity exists, otherwise to the service.
		// Empty fields with isClear tell the receiver to drop the account's free orders.
		if(isMainActivityExists())IntentName="TCPMsg";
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
	public static void CheckDriverClientDisabledApp()
	{
		for(int i=0;i < Accounts.size(); i++){
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isThreadStart
					&&Acc.DriverClientDisabledApp.size()!=0){
				// Resets the per-account flag so the service re-runs the disabled-app check for
				// this account.
				Acc.isDriverClientDisabledAppChecked=false;
				Intent intent = new Intent("ServiceAction").putExtra("DISABLEDAPP",Acc.AccountInnerKey);
	            SendBroadCast(intent);
			}
		}	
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
			while(p1<v1.length()&&p2<v2.length()&&v1.charAt(p1)!='.'&&v2.charAt(p2)!='.')
			{
				if(p1<v1.length())num1=num1*10+Integer.parseInt(""+v1.charAt(p1));
				if(p2<v2.length())num2=num2*10+Integer.parseInt(""+v2.charAt(p2));
				p1++;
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

	static void SendSOS(Context ctx)
	{
        AlertDialog ADSendAttack = new AlertDialog.Builder(ctx)
        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(ctx.getResources().getText(R.string.Warning).toString())
        .setMessage(ctx.getResources().getText(R.string.QuestionSendAttack).toString())
        .setPositiveButton(ctx.getResources().getText(R.string.Yes).toString(),
        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                SendAttack();
               	dialog.dismiss();
         }
        }).setNegativeButton(ctx.getResources().getText(R.string.No).toString(), null).create();
        ADSendAttack.show();
	}
	
	static int GetEnabledAccounts()
	{
		int Count=0;
		for(int i=0;i < Accounts.size(); i++)
		{
			DriverAccount Acc=Accounts.get(i);
			if(Acc.isEnabled)Count++;
	    }
		return Count;
	}
	
	static ProgressDialog ShowWindowProgress(ProgressDialog ProgressBarWAV,Intent intent,Context ctx)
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
   	 if(isPrintDebug)EldeNoSettings.PrintDebug("====>WAVE_LOAD_PROGRESS FILE_LOADED="+Integer.toString(FILE_LOADED)+" FILE_ERROR="+Integer.toString(FILE_ERROR));
     return ProgressBarWAV;
	}
	
	static volatile boolean isSoundEnabledConnect=true;
	static volatile boolean isGPSEnabled=true;
	static volatile boolean isFullScreen=false;
	static volatile boolean isSOSButtonOnMainActivity=true;
	static volatile String[] GPXCalcTypeName;
	static volatile int MapType=1;
	static volatile int MapZoom=16;
	static volatile boolean isFrontCamera=false;
	
	//Настройки интерфейса
	static volatile int PropFontGeo=15;
	static volatile int PropFontPrice=11;
	static volatile int PropFontListView=4;
	static volatile int PropFontAddress=5;

	static volatile String DefaultOrderScreenOrderPatterns="";
	static volatile String DefaultOrderScreenOrderPatternsLocal="";
	static volatile String DefaultOrderScreenOrderPatternsFileName="order_pattern.json";
	static volatile String DefaultOrderScreenOrderPatternsFileNameLocal="order_pattern_local.json";
	
	static volatile String MapProviderName="";
	static volatile String Country="";
	private static HashMap <Integer, String> StringResourceMap=null;
	static volatile List<DriverAccount> Accounts = new ArrayList<DriverAccount>();
	static volatile int CurrentAccountZakaz = -1;
	
	static volatile boolean isLoadSettings=false;
	
	static volatile long INTERVAL_CheckDriverClientDisabledApp=0;
	static volatile String AppNamesList="";
	static volatile boolean isDriverClientDisabledAppChecked=false;
	
	static volatile String BankCardSecureCode="";

	static volatile int LoginToServerType			= 0;
	
	private static Timer Maintm=null;
	private static MainTimerTask Maintt=null;
	
	//GPS
    static volatile boolean isGPSFakeDetected=false;
	static volatile Location LocationCur=null;
	
	static volatile Location LocationPrev=null;
	static volatile double LastLat = 0,LastLon=0;
	static volatile double DisplayClientLat=0,DisplayClientLon=0;
	static volatile double AlertLAT = 0,AlertLON=0,RouteLatFrom=0,RouteLonFrom=0,RouteLatTo=0,RouteLonTo=0;
	static volatile int gpsSatsAvailable=0;
	static volatile int gpsSatsOld=0;
	static volatile boolean gpsAvailable=false;
	static volatile float AllDistance = 0;	
	static volatile boolean isPrintDebug=false;
	static volatile boolean isLogDebug=false;
	static volatile long GPSLastUpdate=0;
	static volatile int GPSMinSendInterval=10;
	static volatile long Order_INTERVAL=11;
	static volatile long Order_INTERVAL_SEC=0;
	static volatile Activity currentOnTopActivity			= null;	

	
	//Переменные UI
	//Показать таб
	static volatile FragmentType InitTab 	= FragmentType.F_TYPE_UNKNOWN;
	static volatile FragmentType InitTabDriver 	= FragmentType.IDTAB_ZONE_BOXES;
	static volatile boolean ReInitMainActivity=false;
	static volatile float current_order_price_layout_x 	= 0f;
	static volatile float current_order_price_layout_y 	= 0f;
	static volatile int State_Socket_Disabled=0;
	static volatile int State_Socket_Connecting=1;
	static volatile int State_Socket_Error=2;
	static volatile int State_Socket_Connect=3;
	static volatile String ELDENO_PREFS="ELDENO_PREFS";
	static volatile boolean isExitState=false;
	static volatile long ElapsedTimeDelta=0;
	static volatile long LastTimeByTimer=0;
	static volatile String VersionClientDisplay="";
	static volatile String VersionClientProtocol="1.7.2";
	static volatile String android_id="";
	static volatile String DefaultUpdateURL="http://updates.example/files/android/app.apk";
	static boolean isScreenRotate=false;
	static volatile boolean isVibro=false;
	static volatile TGPXFile pGPXFile=new TGPXFile();
	static volatile TLogFile pLogFile=null;
	static volatile boolean isSaveGPXFiles=false;
	static volatile TSimpleList FilesCacheToDeleteList=new TSimpleList();
	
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
		   if(isPrintDebug)PrintDebug("====>LoadDefaultOrderScreenOrderPatterns FAILED");
		   return "";
		}
	    return StrLoad;
	}

	
	public static boolean IsAuth()
	{
	    for(int i=0;i < Accounts.size(); i++){
	    	DriverAccount Acc=Accounts.get(i);
	    	if(Acc.isAuth)return true; 
	    }
		return false;
	}

	
	public static boolean isShowGPSUnavailable()
	{
	    for(int i=0;i < Accounts.size(); i++){
	    	DriverAccount Acc=Accounts.get(i);
	    	if(Acc.isShowGPSUnavailable)return true; 
	    }
		return false;
	}

    public static boolean isRadioMessageToOperatorCheck()
    {
	    for(int i=0;i < Accounts.size(); i++){
	    	DriverAccount Acc=Accounts.get(i);
	    	if(Acc.isEnabled&&Acc.isLocal==false&&Acc.isRadioMessageToOperator)return true; 
	    }
		return false;
    }
	
    public static void CreateRadioMessage(Activity ctx,int AccId,int DIRECTION,int DRIVER,int GROUP,String RECIPIENT)
    {
    	if(ctx==null)return;
		Bundle mBundleId;
		mBundleId = new Bundle();
	    mBundleId.putInt("AccId", AccId);
	    mBundleId.putInt("DIRECTION", DIRECTION);
	    mBundleId.putInt("DRIVER", DRIVER);
	    mBundleId.putInt("GROUP", GROUP);
	    mBundleId.putString("RECIPIENT", RECIPIENT);
	  
	    Intent i=null;
	    try {
	        i = new Intent(ctx, AOTAXI_RadioMsgActivity.class);
	    }catch (NullPointerException e)
	    {
	    	if(isPrintDebug)PrintDebug("====>CreateRadioMessage NullPointerException");
	    }
	    // Extras carry the recipient addressing the radio message activity reads.
	    i.putExtras(mBundleId);
	    ctx.startActivity(i);   	
    }

    public static void clearFilesCacheToDeleteList()
    {
    	// Files are deleted while holding the list's lock; the list itself is emptied after the
    	// lock is released.
    	synchronized(FilesCacheToDeleteList.Value){
        for(int i=0;i<FilesCacheToDeleteList.Value.size();i++)
        {
        	String FileName=FilesCacheToDeleteList.Value.get(i);
        	File file = new File(FileName);
        	boolean deleted = file.delete();
        	if(isPrintDebug){
  	    	   if (deleted) {PrintDebug("=====>clearFilesCacheToDeleteList delete file " + FileName);}
  	    	   else {PrintDebug("=====>clearFilesCacheToDeleteList error while deleting file " + FileName);}
  	       }
        }
    	}
	    FilesCacheToDeleteList.clear();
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
											
		           if(isPrintDebug)PrintDebug("=========>>"+URL);
		           reqEntity.addPart("KEY", new StringBody(Integer.toString(KEY)));
		           if(isTHUMBNAIL)reqEntity.addPart("THUMBNAIL", new StringBody(Integer.toString(1)));
					httppost.setEntity(reqEntity);
					
					HttpResponse response = null;
					
					response = httpclient.execute(httppost);			
					int StatusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200 counts as failure and nothing is written.
					if(StatusCode!=200)
					{
						if(isPrintDebug)PrintDebug("=========>>downloadBitmap fail "+ StatusCode);	
						return false;
					}
					else
					{
						if(isPrintDebug)PrintDebug("=========>>200");						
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
	              	        if(isPrintDebug)
	              	        {
	              	          if (deleted) {PrintDebug("=========>>download DELETE FILE " + FileName);}
	              	          else {PrintDebug("=========>>download ERROR DELETE FILE " + FileName);}
	              	        }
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
	                    	if(isPrintDebug)PrintDebug("=========>>download ERROR " + FileName);
	                    	inputStream.close();
	                    	return false;
	                    }
	                    inputStream.close();
	                    // The path is built by plain concatenation, while the file was created
	                    // with File(CacheDir, FileName). CacheDir needs a trailing separator for
	                    // the later delete to hit the same file.
	                    FilesCacheToDeleteList.add(CacheDir+FileName);
	                    if(isPrintDebug)PrintDebug("=========>>download add to delete list "+CacheDir+FileName);
	                    return true;
	                } finally {
	                    if (inputStream != null) {
	                            inputStream.close();
	                    }
	                    entity.consumeContent();
	                }    
		    
		    }
		    catch (final Exception e) {
		    	if(isPrintDebug)PrintDebug("=========>>downloadBitmap fail "+ e.getLocalizedMessage());
		    }

		  // Reached only after an exception; every path that completes returns earlier.
		  return false;
		}
	
}
