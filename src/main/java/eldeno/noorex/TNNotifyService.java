/*
 * Runs as a sticky foreground service that holds a wake lock, keeps one ongoing notification
 * showing the free-order count, and owns the app's GPS listeners. onCreate loads settings and
 * starts the shared timer, GPS and TCP threads. onStartCommand registers a receiver for the
 * "ServiceAction" broadcast and then promotes the service to the foreground. The inner receiver
 * dispatches on whichever known extra key a broadcast carries: it opens activities, dialogs or
 * popups, plays sounds and updates DriverAccount objects. Location and satellite callbacks write
 * into static fields of EldeNoSettings and announce changes with "TCPMsg" broadcasts, while
 * StopService tears the shared state down and ends the process.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * The fixes, satellite counts, timers and flags this service updates are static fields of
 * EldeNoSettings, not fields of the service.
 */
public class TNNotifyService extends Service {
	/**
	 * Created and registered once in onStartCommand and stays null until then; onDestroy
	 * unregisters it.
	 */
	private NotifyServiceReceiver notifyServiceReceiver=null;
	/**
	 * Stays 0 and is the id for notify, cancel and startForeground alike, so every AddNotification
	 * call replaces the same notification instead of adding another.
	 */
	private int MY_NOTIFICATION_ID =0;
	private NotificationManager notificationManager=null;
	@SuppressWarnings("deprecation")
	private Notification myNotification=null;
	@SuppressWarnings("deprecation")
	private PendingIntent pendingIntent=null;
	/**
	 * Static handle to the running instance, set in onCreate and cleared in StopService.
	 * ShowConfirmPredvOrderDialog and the dialogs here read string resources through it, and
	 * updateWithNewLocation tests it before sending NEWGPX.
	 */
	public static TNNotifyService thisActivity=null;
	/**
	 * Set before a TApkUpdate starts so that a second UpdateApk broadcast is ignored while one is
	 * pending; in this class it is reset only when the executor rejects the task.
	 */
	public static boolean ApkUpdateInProgress=false;
	/**
	 * Acquired in onCreate without a timeout, so it stays held until onDestroy releases it.
	 */
	private PowerManager.WakeLock wl;
	
	@Override
	public void onCreate() {
	// Sets up the state the rest of the service uses, in this order: settings (only when not yet
	// loaded), then audio, the timer, GPS listeners, TCP threads and finally the wake lock.
	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onCreate TNNotifyService");
       super.onCreate();
       // Set before StartGPS runs, because its first updateWithNewLocation call already tests
       // thisActivity before broadcasting NEWGPX.
       thisActivity=this;
    	if (!EldeNoSettings.isLoadSettings)
    		{//если не загружены установчные данные
        	// Defaults are written first, and the saved settings are then loaded over them.
        	EldeNoSettings.loadDefault(this);
       		EldeNoSettings.loadSettings(this);
    		}
    	EldeNoSettings.LoadAudio(this);
	    EldeNoSettings.startTimer(this);
	    // StartGPS reads EldeNoSettings.isGPSEnabled, so it must follow the settings load above.
	    StartGPS();
	    EldeNoSettings.RefreshTCPThreads();
	    
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK ^ PowerManager.ACQUIRE_CAUSES_WAKEUP), "whatever");
	    wl.acquire();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// May be called several times for one instance. The null checks keep the receiver and the
		// manager single, while the notification is rebuilt and startForeground repeated on every
		// call.
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onStartCommand TNNotifyService");
 		// Without this check a repeated start command would register a second receiver for the
 		// same action.
 		if (notifyServiceReceiver==null)
 			{
 			IntentFilter intentFilter = new IntentFilter();
        	intentFilter.addAction("ServiceAction");
         	notifyServiceReceiver = new NotifyServiceReceiver();
         	// From API 33 the receiver must state whether it is exported. Not exported means only
         	// broadcasts from this app reach it; below API 33 a signature permission that only this
         	// app holds does the same.
         	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         		registerReceiver(notifyServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
         	else
         		registerReceiver(notifyServiceReceiver, intentFilter, getPackageName() + ".permission.SERVICE_ACTION", null);
 			}

        // Fetched here so that CancelNotification has a manager even before AddNotification has
        // run.
        if (notificationManager==null)
        	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	    
	    
	    // Must precede startForeground so that myNotification holds a built notification. If
	    // building throws, AddNotification returns early and myNotification keeps its previous
	    // value, which is null on the first start.
	    AddNotification();
	    super.onStartCommand(intent, flags, startId);
	    startForeground(MY_NOTIFICATION_ID,myNotification);
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>startForeground TNNotifyService");

	    return START_STICKY;//with START_STICKY service are restarted after out of memory
	}
	
	@Override
	public void onDestroy() {
	// Releases what onCreate and onStartCommand set up: notification, receiver, timer, TCP
	// threads, file cache, location listeners and wake lock, with a server sync first. Unlike
	// StopService it does not close the GPX or log files, save GPS settings or clear thisActivity.
	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onDestroy TNNotifyService");
	CancelNotification();
	unregisterReceiver(notifyServiceReceiver);
	EldeNoSettings.SyncDataWithServer();//синхроизируем данные с сервером
 	EldeNoSettings.stopTimer();
 	EldeNoSettings.StopTCPThreads();
 	EldeNoSettings.clearFilesCacheToDeleteList();
 	// locationManager stays null when GPS is off in settings, when there is no location service,
 	// or when requestLocationUpdates failed. A listener is null when StartGPS never created it.
 	if (locationManager!=null)
 		{
 		if (locationListener!=null) locationManager.removeUpdates(locationListener);
 		if (GPSStatusListener!=null) locationManager.removeGpsStatusListener(GPSStatusListener);
 		}
 	// The isHeld test keeps release from being called on a lock that is not held, which would
 	// throw.
 	if (wl!=null && wl.isHeld()) wl.release();
 	super.onDestroy(); 
 	stopForeground(true);
	}	
	
	@Override
	public IBinder onBind(Intent arg0) {
	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onBind TNNotifyService");
		return null;
	}

	/**
	 * Returns the outer service instance; onBind does not hand one of these out.
	 */
	public class MyBinder extends Binder {
		
		TNNotifyService getService() {
            return TNNotifyService.this;
        }
    }
	
	/**
	 * Full shutdown, reached from the STOP extra or from the Exit button of the blocking warning
	 * dialogs. The timer stops before the server sync, settings are saved, TCP threads stop, files
	 * close, the static handle is cleared and stopSelf is called. System.exit(0) then ends the
	 * process at once, so work still queued on the main thread does not run.
	 */
	private void StopService()
		{
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>NotifyServiceReceiver stopSelf");
		CancelNotification();
 		// The GPX file is closed only when GPX saving is on, the same condition under which
 		// updateWithNewLocation writes to it.
 		if (EldeNoSettings.isSaveGPXFiles) EldeNoSettings.pGPXFile.CloseFile();
 		EldeNoSettings.stopTimer();
 		EldeNoSettings.SyncDataWithServer();//синхроизируем данные с сервером
 		EldeNoSettings.saveSettingsGPS(this);
 		EldeNoSettings.StopTCPThreads();
 		EldeNoSettings.clearFilesCacheToDeleteList();
 		if (EldeNoSettings.isLogDebug && EldeNoSettings.pLogFile!=null) EldeNoSettings.pLogFile.CloseFile();
 		// Cleared before the process ends so the static handle never names a stopped service.
 		thisActivity=null;
 		stopSelf();
 		System.exit(0);		
		}
	
	/**
	 * Handles the in-app "ServiceAction" broadcast. Branches are keyed by extra names and tested
	 * in a fixed order, so a broadcast carrying several known keys is handled only by the first
	 * one listed. Many branches treat the int value of their key as the account number and pass it
	 * on as "AccId".
	 */
	public class NotifyServiceReceiver extends BroadcastReceiver 
	{
	    	@Override
	    	public void onReceive(Context arg0, Intent intent) 
	    	{
	    	// STOP is tested first, so a stop request wins over any other extra in the same
	    	// intent.
	    	if (intent.hasExtra("STOP"))
	    		StopService();
	    	else if (intent.hasExtra("UPDATE"))
	    		{
	    		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>NotifyServiceReceiver UpdateNotification");
	    		AddNotification();
	    		}
	    	else if (intent.hasExtra("SoundName"))
	    		{
	    		//проиграть музыку
	    		EldeNoSettings.PlaySound(intent.getStringExtra("SoundName"),
	    				intent.getBooleanExtra("isVibro", false),
	    				intent.getBooleanExtra("isFlashLight", false),
	    				getApplicationContext());
	    		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>NotifyServiceReceiver SoundName");
	    		}
	    	else if (intent.hasExtra("ShowDriversZone"))
	    		{
	    		// isDriverClientDisabledAppChecked becomes true once a disabled app is found and
	    		// suppresses this screen. ShowPrevOrder and the NEWZ, PASC and PHOT dialogs below
	    		// do not test it.
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		// When the value is not an int the default -1 is passed on unchanged as AccId;
		    		// this branch does not reject it.
		    		int Account=intent.getIntExtra("ShowDriversZone", -1);
		    	       	Bundle mBundleId = new Bundle();
		    	        mBundleId.putInt("AccId",Account);
		    	    	Intent i = new Intent(getBaseContext(), AOTAXI_Zone_Drivers_ActivityClass.class);
		    	    	i.putExtras(mBundleId);
		    	    	StartActivityFromService(i);
	    			}
	    		}
	    	else if (intent.hasExtra("SetTimeToClient"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		// Unlike the neighbouring screen branches, this one drops the request when
		    		// there is no account number. KEY falls back to 0 and ORDERSTATE to -1.
		    		int Account=intent.getIntExtra("SetTimeToClient", -1);
		    		int KEY=intent.getIntExtra("KEY", 0);
		    		if (Account!=-1)
		    			{
			    	    Bundle mBundleId = new Bundle();
			    	    mBundleId.putInt("AccId",Account);//номер аккаунта
			    	    mBundleId.putInt("KEY",KEY);//unikey номер заказа
			    	    mBundleId.putString("ADDRESS",intent.getStringExtra("ADDRESS"));//адрес
			    	    mBundleId.putInt("ORDERSTATE",intent.getIntExtra("ORDERSTATE", -1));
			    	   	Intent i = new Intent(getBaseContext(), TimeToClientActivityClass.class);
			    	    i.putExtras(mBundleId);
			    		StartActivityFromService(i);
		    			}
	    			}
	    		}
	    	else if (intent.hasExtra("ShowRatings"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		int Account=intent.getIntExtra("ShowRatings", -1);
		    	    Bundle mBundleId = new Bundle();
		    	    mBundleId.putInt("AccId",Account);
		    	   	Intent i = new Intent(getBaseContext(), AOTAXI_Ratings_ActivityClass.class);
		    	    i.putExtras(mBundleId);
		    		StartActivityFromService(i);
	    			}
	    		}
	    	else if (intent.hasExtra("ShowCars"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		int Account=intent.getIntExtra("ShowCars", -1);
		    	    Bundle mBundleId = new Bundle();
		    	    mBundleId.putInt("AccId",Account);
		    	   	Intent i = new Intent(getBaseContext(), AOTAXI_Cars_ActivityClass.class);
		    	    i.putExtras(mBundleId);
		    		StartActivityFromService(i);
	    			}
	    		}
	    	else if (intent.hasExtra("ShowDriverPhone"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		int Account=intent.getIntExtra("ShowDriverPhone", -1);
		    	    Bundle mBundleId = new Bundle();
		    	    mBundleId.putInt("AccId",Account);
		    	   	Intent i = new Intent(getBaseContext(), AOTAXI_DriverPhones_ActivityClass.class);
		    	    i.putExtras(mBundleId);
		    		StartActivityFromService(i);
	    			}
	    		}
	    	else if (intent.hasExtra("ShowPrevOrder"))
	    		{
		    	// Opens even while the disabled-app flag is set, unlike the other screen branches.
		    	int Account=intent.getIntExtra("ShowPrevOrder", -1);
		    	Bundle mBundleId = new Bundle();
		    	mBundleId.putInt("AccId",Account);
		    	Intent i = new Intent(getBaseContext(), AOTAXI_PrevOrder_ActivityClass.class);
		    	i.putExtras(mBundleId);
		    	StartActivityFromService(i);
	    		}
	    	else if (intent.hasExtra("ShowOrderExitTypes"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		int Account=intent.getIntExtra("ShowOrderExitTypes", -1);
		    	    Bundle mBundleId = new Bundle();
		    	    mBundleId.putInt("AccId",Account);
		    	    Intent i = new Intent(getBaseContext(), AOTAXI_OrderExitTypesListViewClass.class);
		    	    i.putExtras(mBundleId);
		    		StartActivityFromService(i);		    			
	    			}
	    		}
	    	else if (intent.hasExtra("ALER"))
	    		{
	    		intent.getIntExtra("ALER", -1);
	    		// The popup needs an activity window to attach to, so the alert is dropped when no
	    		// activity is on top. LAT and LON arrive as strings and go through StrToFloat; a
	    		// zero in either hides the map button.
	    		if (EldeNoSettings.currentOnTopActivity!=null)
	    			ShowPopupWindowAlert(EldeNoSettings.currentOnTopActivity,
	    					intent.getStringExtra("CS"),
	    					EldeNoSettings.StrToFloat(intent.getStringExtra("LAT")),
	    					EldeNoSettings.StrToFloat(intent.getStringExtra("LON")));
	    		}
	    	else if (intent.hasExtra("NEWZ"))
    			{
		    	// New order offer. The static ADNewOrder field of the dialog class decides the
		    	// path: when it is null a new dialog opens, otherwise the offer is handled as busy
		    	// below.
		    	int Account=intent.getIntExtra("NEWZ", -1);
		    	if (Account==-1) return;//если нет аккаунта - не обраб.
		    	DriverAccount Acc=null;
				try {
			    	// GetAccountByKey can return null or throw IndexOutOfBoundsException for an
			    	// unknown key. Both end the branch without any response, and the same pattern
			    	// repeats in the branches below.
			    	Acc=EldeNoSettings.GetAccountByKey(Account);
			    	if (Acc==null) return;
				} catch(IndexOutOfBoundsException e) { return; }
		    	String ORDER=intent.getStringExtra("ORDER");
		    	// A missing ORDER is replaced so that StrToInt always receives a non-null string.
		    	if (ORDER==null) ORDER="0";
		    	int OrderKey=EldeNoSettings.StrToInt(ORDER);
		    	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>NEWZ "+ORDER);
		    	if (AOTAXI_NewOrderDialog_ActivityClass.ADNewOrder==null)
		    		{
					// The offered key is stored on the account before ZAAC is sent, so a repeat of
					// the same offer is recognised in the else branch below and is not answered
					// with BUSY.
					Acc.NewPublishOrder=OrderKey;
					Acc.SendTCPCommand("ZAAC");
					Intent intentNewOrder = new Intent(android.content.Intent.ACTION_MAIN);
		   	   		intentNewOrder.setClass(TNNotifyService.this, AOTAXI_NewOrderDialog_ActivityClass.class);
		   	   		intentNewOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   	   		intentNewOrder.putExtra("AccId",Account);
			   	    intentNewOrder.putExtra("StreetFrom", intent.getStringExtra("StreetFrom"));
			   	    intentNewOrder.putExtra("StreetTo", intent.getStringExtra("StreetTo"));
			   	    intentNewOrder.putExtra("hourpay", intent.getStringExtra("hourpay"));
			   	    intentNewOrder.putExtra("ZoneName", intent.getStringExtra("ZoneName"));
			   	    intentNewOrder.putExtra("Price", intent.getStringExtra("Price"));
		   	   		// TS falls back to 5 when it is absent and is passed on as TimeSec.
		   	   		intentNewOrder.putExtra("TimeSec",intent.getIntExtra("TS", 5));
			   	    intentNewOrder.putExtra("OrderKeyDialog", OrderKey);
			   	    intentNewOrder.putExtra("DISC", intent.getBooleanExtra("DISC",false));
			   	    intentNewOrder.putExtra("DIST", intent.getBooleanExtra("DIST",false));
			   	    intentNewOrder.putExtra("LAT", intent.getFloatExtra("LAT",0.0f));
			   	    intentNewOrder.putExtra("LON", intent.getFloatExtra("LON",0.0f));
			   	    intentNewOrder.putExtra("ISSPECIAL", intent.getBooleanExtra("ISSPECIAL",false));
			   	    StartActivityFromService(intentNewOrder);
					EldeNoSettings.PlaySound("SndOrderNew", false, true, getApplicationContext());//проиграть звук
		    		}
		    	else
		    		{
		    		// A repeat of the order already shown only logs. A different order gets BUSY
		    		// and, when JAutoMsgPassOrder is set, a MsgPassNewOrder message added to the
		    		// account; e.g. with order 42 open, a second offer of 42 is ignored and an
		    		// offer of 57 is answered BUSY.
		    		if (Acc.NewPublishOrder!=OrderKey)
		    			{
		    			Acc.SendTCPCommand("BUSY");//окно уже открыто
		    			if (Acc.JAutoMsgPassOrder) Acc.AddMsg(0,Account,getResources().getText(R.string.MsgPassNewOrder).toString(),"",false,true,false,0,0,0,1);
		    			}
					if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>BUSY");
		    		}
		    	}
	    	else if (intent.hasExtra("PASC"))
	    		{
		    	// Order confirmation request keyed by the CPK phone key, following the NEWZ
		    	// pattern with its own dialog class. Unlike NEWZ, no TCP command is sent when the
		    	// dialog opens and none is sent when it is busy.
		    	int Account=intent.getIntExtra("PASC", -1);
		    	if (Account==-1) return;
		    	DriverAccount Acc;
				try {
			    	Acc=EldeNoSettings.GetAccountByKey(Account);
			    	if (Acc==null) return;
				} catch(IndexOutOfBoundsException e) { return; }
		    	String PhoneKeyS=intent.getStringExtra("CPK");
		    	// Same null guard as for ORDER, so StrToInt never receives null.
		    	if (PhoneKeyS==null) PhoneKeyS="0";
		    	int PhoneKey=EldeNoSettings.StrToInt(PhoneKeyS);
		    	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>PASC "+PhoneKeyS);
		    	if (AOTAXI_WEBConfirmOrderDialog_ActivityClass.ADNewOrder==null)//диалоговое окно подтверждения нового заказа с сайта еще не запущено
		    		{
					Acc.NewPublishPhoneKey=PhoneKey;
					Intent intentNewOrder = new Intent(android.content.Intent.ACTION_MAIN);
		   	   		intentNewOrder.setClass(TNNotifyService.this, AOTAXI_WEBConfirmOrderDialog_ActivityClass.class);
		   	   		intentNewOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   	   		intentNewOrder.putExtra("AccId",Account);
		   	   		intentNewOrder.putExtra("ADDRESS", intent.getStringExtra("ADDRESS"));
		   	   		intentNewOrder.putExtra("CR", intent.getStringExtra("CR"));
		   	   		intentNewOrder.putExtra("RATE", intent.getStringExtra("RATE"));
		   	   		intentNewOrder.putExtra("LATF", intent.getStringExtra("LATF"));
		   	   		intentNewOrder.putExtra("LONF", intent.getStringExtra("LONF"));
		   	   		// WEBDCT falls back to 10 when the sender left it out.
		   	   		intentNewOrder.putExtra("WEBDCT", intent.getIntExtra("WEBDCT", 10));
		   	   		intentNewOrder.putExtra("CPK", PhoneKey);
		   	   		StartActivityFromService(intentNewOrder);
		    		EldeNoSettings.PlaySound("SndOrderNew", false, true, getApplicationContext());//проиграть звук
		    		}
		    	else
		    		{
		    		// The same repeat rule as NEWZ, compared on the phone key; a different key
		    		// only adds the pass message when JAutoMsgPassOrder is set.
		    		if (Acc.NewPublishPhoneKey!=PhoneKey)
		    			{
		    			if (Acc.JAutoMsgPassOrder) Acc.AddMsg(0,Account,getResources().getText(R.string.MsgPassNewOrder).toString(),"",false,true,false,0,0,0,1);
		    			}
					if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>BUSY PASC");
		    		}
	    		}
	    	else if (intent.hasExtra("PHOT"))
		    	{
		    	// No account lookup is done here. While a photo warning dialog is already showing,
		    	// the request is dropped without any answer.
		    	int Account=intent.getIntExtra("PHOT", -1);
		    	if (Account==-1) return;
		    	if (AOTAXI_PhotoWarningDialog_ActivityClass.ADNewOrder==null)//если диалоговое окно еще не запущено
		    		{
					Intent intentNewOrder = new Intent(android.content.Intent.ACTION_MAIN);
		   	   		intentNewOrder.setClass(TNNotifyService.this, AOTAXI_PhotoWarningDialog_ActivityClass.class);
		   	   		intentNewOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   	   		intentNewOrder.putExtra("AccId", Account);
		   	   		intentNewOrder.putExtra("MSG", intent.getStringExtra("MSG"));
		   	   		intentNewOrder.putExtra("DATEPHOTOACCEPT", intent.getStringExtra("DATEPHOTOACCEPT"));
		   	   		intentNewOrder.putExtra("NPT", intent.getStringExtra("NPT"));
		   	   		StartActivityFromService(intentNewOrder);
		    		EldeNoSettings.PlaySound("SndOrderNew", false, true, getApplicationContext());//проиграть звук
		    		}
			    }	    	
	    	else if (intent.hasExtra("UpdateMessages"))
	    		{
	    		if (!EldeNoSettings.isDriverClientDisabledAppChecked)
	    			{
		    		// With isClear the branch only asks the main screen to refresh its message
		    		// view. Otherwise the message is stored on the account, the main screen is
		    		// told, a sound plays and a popup may appear.
		    		boolean isClear=intent.getBooleanExtra("isClear", false);
		    		if (!isClear)
		    			{
			    		int Account=intent.getIntExtra("UpdateMessages", -1);
			    		if (Account==-1) return;
			    		DriverAccount Acc;
						try {
					    	Acc=EldeNoSettings.GetAccountByKey(Account);
					    	if (Acc==null) return;
						} catch(IndexOutOfBoundsException e) { return; }
			    		boolean InOut=intent.getBooleanExtra("InOut", false);
			    		boolean isManual=intent.getBooleanExtra("isManual", false);
			    		String MsgText=intent.getStringExtra("Msg");
			    		String DateStr=intent.getStringExtra("Date");
			    		int MsgType=intent.getIntExtra("MsgType",0);//0-message,1-radio message
			    		int FromDriverKey=intent.getIntExtra("FromDriverKey", 0);
			    		int FromCallSign=intent.getIntExtra("FromCallSign", 0);
			    		int UniKey=intent.getIntExtra("UniKey", 0);
 			    		// Falls back to 1, and ShowPopupWindowMsg shows its answer button only for
 			    		// 2 or 3.
 			    		int ETextMessageType=intent.getIntExtra("ETextMessageType", 1);
					    // The boolean result gates the incoming-message sound and the radio
					    // playback below. Outgoing messages do not depend on it.
					    boolean isMsgAdd=Acc.AddMsgToList(UniKey,Account,MsgText,DateStr,InOut,
					    		intent.getBooleanExtra("isSend", false),isManual,MsgType,
					    		FromDriverKey,FromCallSign,
					    		ETextMessageType);
					    if (EldeNoSettings.isMainActivityExists())
					    	{
			    		    Intent i = new Intent("TCPMsg").putExtra("UpdateMessages", 0);
			    		    sendBroadcast(i);
					    	}
			    		// Incoming messages sound only when AddMsgToList returned true; outgoing
			    		// ones sound on every call.
			    		if (!InOut)
			    			{//проиграть звук
			    			if (isMsgAdd) EldeNoSettings.PlaySound("SndMsgIn", false, false, getApplicationContext());
			    			}
							else
			    			EldeNoSettings.PlaySound("SndMsgOut", false, false, getApplicationContext());
			    		// Only incoming manual messages with an activity on top get a popup.
			    		// MsgType 0 shows the text popup, 1 opens radio playback when the message
			    		// was added, and other types show nothing.
			    		if (!InOut && isManual && EldeNoSettings.currentOnTopActivity!=null)
				    		{//показать PopupWindow
				    		if (MsgType==0)//message
				    			ShowPopupWindowMsg(EldeNoSettings.currentOnTopActivity,MsgText,Acc.AccountName,DateStr,ETextMessageType,Account);
				    		if (MsgType==1 && isMsgAdd)//radio message
				    			ShowPopupWindowMsgRadio(EldeNoSettings.currentOnTopActivity,UniKey,FromDriverKey,FromCallSign,Account);		    		
				    		}			    		
		    			}
		    		else if (EldeNoSettings.isMainActivityExists())
		    			{
			    		Intent i = new Intent("TCPMsg").putExtra("UpdateMessages", 0);
			    		sendBroadcast(i);		    			
		    			}
	    			}
	    		}
	    	else if (intent.hasExtra("REJE"))
		    	{
		    	// isFOND falls back to true, so without that extra nothing is removed. A positive
		    	// ORDER key with isFOND false deletes that order from Acc.FreeOrderObject; a key
		    	// of 0 or less is ignored.
		    	int Account=intent.getIntExtra("REJE", -1);
		    	if (Account==-1) return;//если нет аккаунта - не обраб.
		    	DriverAccount Acc=null;
				try {
			    	Acc=EldeNoSettings.GetAccountByKey(Account);
			    	if (Acc==null) return;
				} catch(IndexOutOfBoundsException e) { return; }
		    	int Key=intent.getIntExtra("ORDER",0);
		    	boolean isFOND=intent.getBooleanExtra("isFOND",true);
		    	if (Key>0 && !isFOND) Acc.FreeOrderObject.DeleteOrder(Key);
			    }	    	
    		else if (intent.hasExtra("GPSD"))
    			{
 		 		// Reports one of three states through SendGPSDeviceState: no location manager, GPS
 		 		// provider off, or GPS provider on. Only the last passes true.
 		 		if (locationManager==null)
 		 			EldeNoSettings.SendGPSDeviceState("AUTH_NO_GPS",false);
 		 		else
 		 			{
 		 	 		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
 		 	 			EldeNoSettings.SendGPSDeviceState("AUTH_GPS_DISABLED",false);
 		 			else
 		 				EldeNoSettings.SendGPSDeviceState("AUTH_GPS_ENABLED",true);
 		 			}
    			}
	    	else if (intent.hasExtra("ADSSTART"))
	    		{
     	 		// The ads screen opens only while the disabled-app flag is clear.
     	 		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>ADSSTART");
     			//реклама старт
	     	    if (!EldeNoSettings.isDriverClientDisabledAppChecked)
		    	    {
					Intent i = new Intent(getBaseContext(),AOTAXI_ADS_ActivityClass.class);
					StartActivityFromService(i);
		    	    }
 	     		}
	    	else if (intent.hasExtra("PREI"))
	    		{
		    	// KEY arrives as a string. The dialog attaches to currentOnTopActivity, and
		    	// ShowConfirmPredvOrderDialog shows nothing when that is null.
		    	int Account=intent.getIntExtra("PREI", -1);
		    	if (Account==-1) return;
		    	int Key=EldeNoSettings.StrToInt(intent.getStringExtra("KEY"));
		    	ShowConfirmPredvOrderDialog(EldeNoSettings.currentOnTopActivity,Key,Account);
	    		}
    		else if (intent.hasExtra("UpdateApk"))
    			{
    			// The flag is set before execute, so a second UpdateApk broadcast arriving during
    			// the update is ignored. It is reset here only when the executor rejects the task.
    			if (!ApkUpdateInProgress)
    				{
    				ApkUpdateInProgress=true;
    				String UpdateURL=intent.getStringExtra("UpdateApk");
    				String ApkVer=intent.getStringExtra("ApkVer");
    				try {
    					 new TApkUpdate(thisActivity,UpdateURL,ApkVer).execute();
    				} catch (RejectedExecutionException e) {ApkUpdateInProgress=false;}
	 				if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>UpdateApk");
    				}
    			}
    		else if (intent.hasExtra("UpdateTaximeter"))
    			{
    			// Works only while an order account is current and has isTaximeter set. Speed is
    			// the last fix's m/s times 3.6, e.g. 10 m/s gives 36 km/h, and 0 without a fix. A
    			// distance of 0 is passed, and when GPXUpdateLocation returns true the price is
    			// recomputed and the GPX data saved.
    			if (EldeNoSettings.CurrentAccountZakaz!=-1)
    				{
			    	DriverAccount Acc=null;
					try {
				    	Acc=EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
					} catch(IndexOutOfBoundsException e) {}
					if (Acc!=null && Acc.isTaximeter)
						{
							float speed=0.0f;
							if (EldeNoSettings.LocationCur!=null) speed=(float)(EldeNoSettings.LocationCur.getSpeed()*3.6);
					    	if (Acc.GPXUpdateLocation(0.0,speed))
					    		{
					    		Acc.Price=(float) Acc.GetFinalPrice(true);//установить цену после обновления таксометра
					    		Acc.GPXSaveUnSync();
					    		}
						}
    				}
    			}
    		else if (intent.hasExtra("PCOO"))
    			{
		    	// Moves the pick-up point only when OK matches the account's current ZakazUniKey,
		    	// so a point sent for an older order is ignored. LAT and LON arrive as strings and
		    	// go through StrToFloat.
		    	int Account=intent.getIntExtra("PCOO", -1);
		    	if (Account==-1) return;//если нет аккаунта - не обраб.
		    	DriverAccount Acc=null;
				try {
			    	Acc=EldeNoSettings.GetAccountByKey(Account);
			    	if (Acc==null) return;
				} catch(IndexOutOfBoundsException e) { return; }
		    	String LAT=intent.getStringExtra("LAT");
		    	String LON=intent.getStringExtra("LON");
		    	int OrderKey=intent.getIntExtra("OK", 0);
		    	if (Acc.ZakazUniKey==OrderKey)
		    		{
		    		Acc.LatFrom=EldeNoSettings.StrToFloat(LAT);
		    		Acc.LonFrom=EldeNoSettings.StrToFloat(LON);
		    		if (EldeNoSettings.isMainActivityExists())
		    			{
		    		    Intent i = new Intent("TCPMsg").putExtra("UpdateClientPoint",Account);
		    		    sendBroadcast(i);
		    			}
		    		}
    			}
    		else if (intent.hasExtra("DISABLEDAPP"))
    			{
	     	 	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>Service CheckDriverClientDisabledApp");
		    	int Account=intent.getIntExtra("DISABLEDAPP", -1);
		    	if (Account==-1) return;
		    	DriverAccount Acc;
				try {
			    	Acc=EldeNoSettings.GetAccountByKey(Account);
			    	if (Acc==null) return;
				} catch(IndexOutOfBoundsException e) { return; }
				// The scan itself runs once per account; see CheckDriverClientDisabledApp for the
				// rules that skip it.
				CheckDriverClientDisabledApp(Acc);
    			}
    		else if (intent.hasExtra("CHECK_FAKE_LOCATIONS"))
    			CheckGPSFake(TNNotifyService.thisActivity);
    		else if (intent.hasExtra("SHOW_TOAST"))
    			{
        		// The toast needs an activity on top and is dropped otherwise.
        		if (EldeNoSettings.currentOnTopActivity!=null)
        			Toast.makeText(EldeNoSettings.currentOnTopActivity,intent.getStringExtra("SHOW_TOAST"), Toast.LENGTH_LONG).show();
    			}
    	    else if (intent.hasExtra("UpdateFreeOrders"))
    	    	{
    	    	// Three modes. isClear empties the free-order list, isOne adds one order from
    	    	// typed extras, and otherwise a ZakazUniKey string is parsed together with the
    	    	// other string extras. For any known account the notification is rebuilt and a
    	    	// FREE broadcast sent; the sound plays only after an isOne add or when parsing
    	    	// returned more than 0.
    	    	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TNNotifyService UpdateFreeOrders");
    	    	int Account=intent.getIntExtra("UpdateFreeOrders", -1);
    	    	if (Account==-1) return;
    	    	boolean isClear=intent.getBooleanExtra("isClear", false); 	    	
    	    	DriverAccount Acc;
				try {
					Acc=EldeNoSettings.GetAccountByKey(Account);
				} catch (IndexOutOfBoundsException e) {  return;  }
				
    	    	if (Acc!=null)
    	    		{
    	    		boolean isPlaySound=false; 
    	    		if (isClear)
    	    			{
        	    		Acc.FreeOrderObject.OrderList.clear();
    	    			}
    	    		else
    	    			{
        	    		// In this mode Geo is read as an int extra, while the parsing mode below
        	    		// reads the same key as a string.
        	    		if (intent.getBooleanExtra("isOne", false))
        	    			{//добавление 1 свободного заказа 
        	    			Acc.FreeOrderObject.AddFreeOrder(
        	    			intent.getIntExtra("ZakazUniKey", 0),
    			    		intent.getStringExtra("StreetFrom"),
    			    		intent.getIntExtra("Geo", 0),
    			    		intent.getStringExtra("TaxiName"),
    			    		intent.getStringExtra("DateIn"),
    			    		intent.getStringExtra("RateName"),
    			    		EldeNoSettings.StrToBool(intent.getStringExtra("ISPREDV")),
    			    		EldeNoSettings.StrToInt(intent.getStringExtra("TNC")),
    			    		EldeNoSettings.StrToInt(intent.getStringExtra("CC")),
    			    		EldeNoSettings.StrToFloat(intent.getStringExtra("LAT")),
    			    		EldeNoSettings.StrToFloat(intent.getStringExtra("LON")),
    			    		EldeNoSettings.StrToInt(intent.getStringExtra("CFT")),
    			    		EldeNoSettings.StrToBool(intent.getStringExtra("DISC")),
    			    		EldeNoSettings.StrToBool(intent.getStringExtra("ISSPECIAL"))
        	    			);
        	    			isPlaySound=true;
        	    			}
        	    		else if (intent.hasExtra("ZakazUniKey"))
        	    			{//парсинг строк
        	    			String ZakazUniKey=intent.getStringExtra("ZakazUniKey");
        	    			if (ZakazUniKey!=null)
        	    				{
        	    				// ND is tested only for being above 0, which is what turns the
        	    				// free-order sound on.
        	    				int ND=Acc.FreeOrderObject.ParceFromString(ZakazUniKey,
		    			    	intent.getStringExtra("StreetFrom"),
		    			    	intent.getStringExtra("Geo"),
		    			    	intent.getStringExtra("TaxiName"),
		    			    	intent.getStringExtra("DateIn"),
		    			    	intent.getStringExtra("RateName"),
		    			    	intent.getStringExtra("ISPREDV"),
		    			    	intent.getStringExtra("TNC"),
		    			    	intent.getStringExtra("CC"),
		    			    	intent.getStringExtra("LAT"),
		    			    	intent.getStringExtra("LON"),
		    			    	intent.getStringExtra("CFT"),
		    			    	intent.getStringExtra("DISC"),
		    			    	intent.getStringExtra("ISSPECIAL")
        	    				);
        	    				if (ND>0) isPlaySound=true;
        	    				}
        	    			}   	    			
    	    			}    	    		
    	    	    // Rebuilt here because the notification text shows the free-order count, which
    	    	    // the steps above may have changed.
    	    	    AddNotification();//обновить нотификатор
    	    	    EldeNoSettings.SendBroadCast(new Intent("TCPMsg").putExtra("FREE", true));
    	    		//проиграть звук
    	    		if (isPlaySound) EldeNoSettings.PlaySound("SndOrderNewFree", false, false, getApplicationContext());
    	    		}
    	    	}
    		}	    
	}
	
	public void CancelNotification()//отключает уведомление
		{
		// Does nothing when no manager has been fetched yet.
		if(notificationManager != null)
			notificationManager.cancel(MY_NOTIFICATION_ID);
		}
	
	/**
	 * Builds or replaces the single ongoing notification. The title joins two string resources,
	 * and the text is the free_orders label followed by the count in parentheses, so 3 free orders
	 * gives the label then "(3)". Tapping it opens AOTAXIActivity.
	 */
	public void AddNotification()
		{
	    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    String notificationTitle = getResources().getText(R.string.ELDENO).toString()+" "+	getResources().getText(R.string.Taximeter).toString();
	    String notificationText = getResources().getText(R.string.free_orders).toString()+"("+Integer.toString(EldeNoSettings.GetFreeOrdersCount())+")";//получить кол-во свобод заказа	    
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>AddNotification "+notificationText);

	    NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.ic_launcher_taxi)
	    .setContentTitle(notificationTitle)
	    .setContentText(notificationText);

	    Intent notificationIntent = new Intent(this, AOTAXIActivity.class);
	    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
	    // update it instead of creating another.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
	    builder.setContentIntent(contentIntent);
	    
	    try	{
	    	// If build throws NullPointerException the method returns, leaving myNotification and
	    	// the shown notification as they were.
	    	myNotification = builder.build();
			}
	    	catch (NullPointerException e)
			{
	 	    	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>AddNotification NullPointerException");
	 	    	return;			
			}
	    // Assigning flags replaces whatever the builder set; FLAG_ONGOING_EVENT keeps the
	    // notification from being swiped away.
	    myNotification.flags=Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
	    // number is set to the id, which is 0.
	    myNotification.number=MY_NOTIFICATION_ID;
	    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
		}
	
	//если запущен вне активити то нужны нижеследующие действия
	private void StartActivityFromService(Intent intent)
		{
		// addFlags adds NEW_TASK and keeps any flags the caller already set, e.g. the dialog
		// intents that set it themselves.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getApplication().startActivity(intent);
			}
		catch (NullPointerException e) { if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>StartActivityFromService NullPointerException"); }
		catch (ActivityNotFoundException e) 
			{
			 // A missing activity is shown as a toast when an activity is on top; otherwise it is
			 // only logged in debug mode.
			 if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>StartActivityFromService ActivityNotFoundException");
			 if (EldeNoSettings.currentOnTopActivity!=null)
				 Toast.makeText(EldeNoSettings.currentOnTopActivity,"Error: Activity Not Found",Toast.LENGTH_LONG).show();				
			}
		}
	
    /**
     * Created once in StartGPS, and being non-null marks GPS as already started. It is reset to
     * null when requestLocationUpdates fails, so a later StartGPS call could build it again.
     */
    private LocationListener locationListener = null;
    @SuppressWarnings("deprecation")
	private GpsStatus.Listener GPSStatusListener = null;
    /**
     * Stays null unless StartGPS got the location service and registered for updates.
     */
    private LocationManager locationManager = null;

	/**
	 * Does nothing unless GPS is enabled in settings and no listener exists yet. It builds the
	 * location listener, warns through the main activity when there is no location service or the
	 * GPS provider is off, seeds the fix from the last known GPS location, requests updates and
	 * then adds the satellite listener. Each step that throws ends the setup early.
	 */
	private void StartGPS()
		{
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>StartGPS");
		if (EldeNoSettings.isGPSEnabled && locationListener==null)
			{
			//проверка наличие GPS системы
			boolean mFeatureGps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			// A missing GPS feature is only logged, and setup goes on regardless.
			if (!mFeatureGps)
				{
				if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>No GPS");
				}
			
			locationListener = new LocationListener()
				 {
					@Override
				    public void onLocationChanged(Location location)
					    {
					    // Called when a new location is found by the GPS provider.
					    updateWithNewLocation(location);
					    }
					
					@Override
				    public void onProviderDisabled(String provider)
					    {
						// Skipped entirely while the disabled-app flag is set. Otherwise it opens
						// the system location settings, clears the current fix, reports
						// ProviderDisabled and marks GPS unavailable.
						if (!EldeNoSettings.isDriverClientDisabledAppChecked)
							{
					    	// стартуем окно настройки GPS
					    	Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					    	StartActivityFromService(myIntent);
							updateWithNewLocation(null);
							String Msg="ProviderDisabled";
					 		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPS:"+	Msg);
					 		EldeNoSettings.SendGPSDeviceState(Msg,false);
					 		EldeNoSettings.gpsAvailable=false;			 		
							}
					    }
					
					@Override
				    public void onProviderEnabled(String provider)
					    {
					    // Seeds the new state with the provider's last known fix, which may itself
					    // be null.
					    if (locationManager!=null) updateWithNewLocation(locationManager.getLastKnownLocation(provider));
						String Msg="ProviderEnabled";
				 		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPS:"+Msg);
				 		EldeNoSettings.SendGPSDeviceState(Msg,true);
						EldeNoSettings.gpsAvailable=true;
					    }
					
					@Override
				    public void onStatusChanged(String provider, int status, Bundle extras)
					    {
					    // Both unavailable states clear the fix, report false and mark GPS
					    // unavailable. AVAILABLE reports only on the change from unavailable, so a
					    // run of AVAILABLE events sends one state message.
					    switch (status)
						    {
						    case LocationProvider.OUT_OF_SERVICE:
						 		updateWithNewLocation(null);
						 		String Msg="OUT_OF_SERVICE";
						 		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPS:"+Msg);
						 		EldeNoSettings.SendGPSDeviceState(Msg,false);
						 		EldeNoSettings.LocationCur=null;//сброс координат на текущее положение
						 		EldeNoSettings.gpsAvailable=false;
						 		break;
						 		
						    case LocationProvider.TEMPORARILY_UNAVAILABLE:
						 		updateWithNewLocation(null);
						 		String Msg1="TEMPORARILY_UNAVAILABLE";
						 		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPS:"+Msg1);
						 		EldeNoSettings.SendGPSDeviceState(Msg1,false);
						 		EldeNoSettings.LocationCur=null;//сброс координат на текущее положение
						 		EldeNoSettings.gpsAvailable=false;
						 		break;
						 		
						    case LocationProvider.AVAILABLE:
					    		String Msg2="AVAILABLE";
					    		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>GPS:"+Msg2);
					    		if (!EldeNoSettings.gpsAvailable) EldeNoSettings.SendGPSDeviceState(Msg2,true);
					    		EldeNoSettings.gpsAvailable=true;
					    		break;					    			
						    }
					    }
				 	};			
            
			       	// get a reference to the LocationManager
            String context = Context.LOCATION_SERVICE;
		    locationManager = (LocationManager) getSystemService(context);
		       	
		    // With no location service the user is told only when the main activity exists.
		    // locationListener is already set, so StartGPS will not try again.
		    if (locationManager==null)
		    	{
				if (EldeNoSettings.isMainActivityExists())
					EldeNoSettings.ShowMessage(getResources().getText(R.string.MsgErrorNoGPS).toString(),AOTAXIActivity.thisActivity);              	
				}
		       	else
		       		{
					if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
							EldeNoSettings.isMainActivityExists())
						EldeNoSettings.ShowMessage(getResources().getText(R.string.MsgErrorGPSNotEnabled).toString(),AOTAXIActivity.thisActivity);               
		            Location location=null;
		            try {
		            	// A throw here returns before updates are requested, leaving the listener
		            	// set but not registered.
		            	location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		            } catch (IllegalArgumentException | SecurityException e)
		            {
		            	return;
		            }
		    	    updateWithNewLocation(location);
		    	    // The minimum distance between updates follows the last fix's accuracy but is
		    	    // never below 5: an accuracy of 12.5 gives 12.5, while no fix or an accuracy
		    	    // of 3 gives 5. The minimum time is 1000 ms.
		    	    float Accuracy=5.0f;
		    	    if (location!=null) Accuracy=location.getAccuracy();
		    	    if (Accuracy<5.0f) Accuracy=5.0f;
		    	    try {
		    	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, Accuracy, locationListener);
					    } catch (IllegalArgumentException | SecurityException e)
					    {
					    // Both are nulled so onDestroy skips removeUpdates and StartGPS could
					    // build them again.
					    locationManager=null;
					    locationListener=null;
					    return;
					    }
		    	 	// Created once; each SATELLITE_STATUS event recounts the satellites used in
		    	 	// the fix. A SecurityException when adding it is only logged, and location
		    	 	// updates keep running.
		    	 	if (GPSStatusListener==null)
		    	 		{
	            		GPSStatusListener = new GpsStatus.Listener()
		    	 			{
							@Override
							public void onGpsStatusChanged(int event)
					    		{
					    		switch (event)
					    			{
					    			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					     	 	    	updateSats();
					            	break;
					    			}
					    		}
		    	 				};
		    	 				
		    	 		try {
		    	 			locationManager.addGpsStatusListener(GPSStatusListener);
		    	 		} catch (SecurityException e) 
		    	 			{
		    	 			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>addGpsStatusListener error");
		    	 			}		    	 		
		    	 		}
		       		}
			}
		}
    
	/**
	 * Handles every fix and every loss of fix. With GPS off in settings it only clears
	 * LocationCur. A null location moves the current fix into LocationPrev and announces the loss.
	 * A real fix adds travelled distance, feeds the current order's taximeter and GPX file when
	 * the speed filter passes, and replaces LocationCur when the position changed; both of these
	 * paths end with an UpdateGPSState broadcast.
	 */
	void updateWithNewLocation(Location location)
	    {
		
		if (!EldeNoSettings.isGPSEnabled)
			{
			EldeNoSettings.LocationCur=null;
			return;
			}
		// Stamped on every call, loss of fix included, using the monotonic nanoTime clock rather
		// than wall time.
		EldeNoSettings.GPSLastUpdate=System.nanoTime();//засечь последнее время обновления
		DriverAccount Acc=null;
		// Acc stays null when no order is current or the lookup throws, and the order part below
		// is then skipped.
		if (EldeNoSettings.CurrentAccountZakaz!=-1)
			try {
				Acc=EldeNoSettings.GetAccountByKey(EldeNoSettings.CurrentAccountZakaz);
			} catch(IndexOutOfBoundsException e) {}
	    
		if (location==null)
		    {
		    EldeNoSettings.LocationPrev=EldeNoSettings.LocationCur;
		    EldeNoSettings.LocationCur=null;
	    	Intent i = new Intent("TCPMsg").putExtra("UpdateGPSState", 0);
	    	sendBroadcast(i);		    
	     	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>LocationCur=null");
		    }
		else
			{
		 	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Change lat="+
		 	new DecimalFormat("#.########").format(location.getLatitude())+" lon="+new DecimalFormat("#.########").format(location.getLongitude()));
			double dist=0.0;//пройд. дист
			double mLastLat=0.0;
			
			// getSpeed is in m/s; times 3.6 gives km/h, so 5 m/s becomes 18.
			float Speed=(float) (location.getSpeed()*3.6);
			if (thisActivity!=null)
				{
				int SpeedInt=(int) Speed;
				}
			// Distance is counted only from an existing previous fix and only when speed is above
			// 1 or an order is current, so a standing device with no order adds nothing. The gps2m
			// result is divided by 1000 before it is added to AllDistance.
			if (EldeNoSettings.LocationCur!=null && (Speed>1.0f || Acc!=null))
		    	{
		    	//находим пройд дист
		    	mLastLat=EldeNoSettings.LocationCur.getLatitude();
		    	dist=EldeNoSettings.gps2m(location.getLatitude(),location.getLongitude(),
		    		EldeNoSettings.LocationCur.getLatitude(), EldeNoSettings.LocationCur.getLongitude())/1000;
		    	EldeNoSettings.AllDistance+=dist;//полн пройд. дист
		    	}
			//если есть аккаунт с текущим заказом
			boolean isGeoUpdate=false;
			if (Acc!=null)
				{
				// Fewer than 3 satellites in fix marks them as not visible: 2 gives false and 3
				// gives true.
				if (EldeNoSettings.gpsSatsAvailable<3)				
					Acc.GPXSetSatelliteAvailable(false);//спутники не видны
				else
					Acc.GPXSetSatelliteAvailable(true);//спутники видны
				//фильтр GPS
				if ((Speed>Acc.JGPSMinSpeed && Speed<Acc.JGPSMaxSpeed) || !Acc.JGPSisFilterEnabled)
					{
					// OrderDistance grows only while ZakazState is 8.
					if (Acc.ZakazState==8) Acc.OrderDistance+=dist;//пройд дист
					if (Acc.isTaximeterProcess)	
						{
						// Distance is recomputed from the taximeter's own last point when none was
						// found above, or when that point's latitude differs from LocationCur. A
						// GPXPrevLat of 0.0 means no point yet and leaves dist unchanged.
						if ((dist==0 || Acc.GPXPrevLat!=mLastLat) && Acc.GPXPrevLat!=0.0 && location!=null)
			 				dist=EldeNoSettings.gps2m(location.getLatitude(),location.getLongitude(),
			 		 		Acc.GPXPrevLat, Acc.GPXPrevLon)/1000;

						boolean isLocUp=Acc.GPXUpdateLocation(dist,Speed); 
						// NEWGPX is sent only when GPXUpdateLocation reported a change and the
						// static handle is set.
						if (isLocUp && thisActivity!=null)
					    	{
					    	Intent i = new Intent("TCPMsg").putExtra("NEWGPX", true);
					    	sendBroadcast(i);
					    	}
						//сохраняем файл
						if (location!=null)
							{
							//запись в файл
							if (EldeNoSettings.isSaveGPXFiles)
								{
								int UniKey=Acc.ZakazUniKey;
								EldeNoSettings.pGPXFile.SaveGPX (UniKey,
									location.getLatitude(),
									location.getLongitude(),
									EldeNoSettings.gpsSatsAvailable,
									new DecimalFormat("#.########").format(dist)+"/speed="+
									new DecimalFormat("#.########").format(Speed)+"/lat_old="+
									new DecimalFormat("#.########").format(Acc.GPXPrevLat)+"/lon_old="+
									new DecimalFormat("#.########").format(Acc.GPXPrevLon));
								}
							// Stored after SaveGPX, so the logged lat_old and lon_old still show
							// the previous point.
							Acc.GPXPrevLat=location.getLatitude();
							Acc.GPXPrevLon=location.getLongitude();
							}
		                // Recomputed only when distance was added or GPXUpdateLocation reported a
		                // change.
		                if (dist>0 || isLocUp) Acc.Price=(float) Acc.GetFinalPrice(true);//установить цену
						}
	                    else
	                    {
	                    // With the taximeter not running, every fix that passes the filter closes
	                    // the GPX file when GPX saving is on.
	                    if (EldeNoSettings.isSaveGPXFiles) EldeNoSettings.pGPXFile.CloseFile();
	                    }
	                    // Set in both taximeter states once the speed filter passes.
	                    isGeoUpdate=true;
					}
				}
			else
				isGeoUpdate=true;
	            		
			// Replaced when the fix passed the filter or when no fix is held yet, so the first fix
			// is always taken even if filtered.
			if (isGeoUpdate || EldeNoSettings.LocationCur==null) 
				{
			    double LatNew=location.getLatitude();
			    double LonNew=location.getLongitude();
			    // Comparing against LastLat and LastLon skips an identical repeated fix, so
			    // LocationPrev is not overwritten with the same point.
			    if (EldeNoSettings.LastLat!=LatNew || EldeNoSettings.LastLon!=LonNew)
			    	{
					//запомнить прошлое местоположение
			    	EldeNoSettings.LocationPrev=EldeNoSettings.LocationCur;
			    	EldeNoSettings.LocationCur=null;
			        // new Location copies the fix, so the stored value does not share an object
			        // with the framework callback.
			        EldeNoSettings.LocationCur=new Location(location);//установить текущ. местоположение
			    	//для удобства последние изменения
			        EldeNoSettings.LastLat=LatNew;
			        EldeNoSettings.LastLon=LonNew;
	    	     	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("set last lat="+
	    	     			new DecimalFormat("#.########").format(LatNew)+" lon="+new DecimalFormat("#.########").format(LonNew));
			    	}
				}
	        Intent i = new Intent("TCPMsg").putExtra("UpdateGPSState", 0);
	        sendBroadcast(i);
			}
	    }
	    
	/**
	 * Counts the satellites used in the current fix, keeps the previous count in gpsSatsOld and
	 * broadcasts GpsSatUpdate. With GPS off in settings it only sets the count to 0 and sends
	 * nothing. The count feeds the 3-satellite test in updateWithNewLocation.
	 */
	private void updateSats()
		{
		if (!EldeNoSettings.isGPSEnabled)
			EldeNoSettings.gpsSatsAvailable=0;
		else
			{
			EldeNoSettings.gpsSatsOld=EldeNoSettings.gpsSatsAvailable;
			int SatellitesInFix = 0;
			for (@SuppressWarnings("deprecation")
			GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites())
			    {
			    if (sat.usedInFix())
			    	SatellitesInFix++;
			    }
			EldeNoSettings.gpsSatsAvailable=SatellitesInFix;//кол-во спутников в фиксе
			Intent i = new Intent("TCPMsg").putExtra("GpsSatUpdate", EldeNoSettings.gpsSatsAvailable);
			sendBroadcast(i);
			}
	    }
	
	/**
	 * Shared by the message and the alert popups. While it is non-null both show methods do
	 * nothing, so a message arriving while a popup is open is dropped; every dismiss path sets it
	 * back to null.
	 */
	private PopupWindow PopupWindowMsg=null;
	/**
	 * Shows a message with the account name and date over the given activity. ETextMessageType 2
	 * shows an answer button that opens AOTAXIMessageActivity, 3 relabels that button Rates and
	 * sends JTGO, and any other value hides it. Errors while building or showing are printed and
	 * swallowed.
	 */
	void ShowPopupWindowMsg(Activity act,
			String MsgText, String AccountName, String DateStr,
			int ETextMessageType,int Account)
    {
	if (PopupWindowMsg==null)
		{
	    try {
	    	LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View layout = inflater.inflate(R.layout.popup_window_msg, null);
	    	// 300 by 370 is only the starting size, since the next two lines switch to wrap
	    	// content. The true argument makes the popup focusable.
	    	PopupWindowMsg = new PopupWindow(layout, 300, 370, true);
	    	PopupWindowMsg.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	    	PopupWindowMsg.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	    	    
	    	TextView POPUP_LABEL_ACCOUNT=(TextView) layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
	    	POPUP_LABEL_ACCOUNT.setText(AccountName);
	    	    
	    	TextView POPUP_LABEL_MSG=(TextView) layout.findViewById(R.id.POPUP_LABEL_MSG);
	    	POPUP_LABEL_MSG.setText(MsgText);
	    	    
	    	TextView POPUP_LABEL_DATE=(TextView) layout.findViewById(R.id.POPUP_LABEL_DATE);
	    	POPUP_LABEL_DATE.setText(DateStr);

	    	try {
	    		PopupWindowMsg.showAtLocation(layout, Gravity.CENTER, 0, 0);
	    	} catch (RuntimeException e) { PopupWindowMsg=null; throw e; }
	    	
	    	Button POPUP_BUTTON_MSG_ANSWER=(Button) layout.findViewById(R.id.POPUP_BUTTON_MSG_ANSWER);
	    	if (ETextMessageType==2 || ETextMessageType==3)
	    		{
	    		if (ETextMessageType==3) POPUP_BUTTON_MSG_ANSWER.setText(thisActivity.getResources().getText(R.string.Rates).toString());
	    		POPUP_BUTTON_MSG_ANSWER.setOnClickListener(
	    				new View.OnClickListener()
	    				{
	    				@Override
	    				public void onClick(View v)
	    					{
	    				    // The popup is dismissed and the shared field cleared, so the next
	    				    // message or alert can open.
	    				    if (PopupWindowMsg!=null)
	    				    	PopupWindowMsg.dismiss();
	    				    PopupWindowMsg=null;

	    				    //ответить
	    				    Bundle mBundleId = new Bundle();
	    				    // The reply opens for the account that sent the message.
	    				    mBundleId.putInt("AccId", Account);
	    				    
	    				    Intent i = null;
	    				    // For type 3 the branch below sends JTGO and opens nothing; the else
	    				    // branch runs only for type 2, where i has just been set.
	    				    if (ETextMessageType==2)
	    				    	{//message - reply
	    		    			i = new Intent(getBaseContext(), AOTAXIMessageActivity.class);
	    				    	}
	    				    if (ETextMessageType==3)
	    				    	{
    				    	    DriverAccount account;
    						    try {
    					    		account=EldeNoSettings.GetAccountByKey(Account);
    						    } catch(IndexOutOfBoundsException e) { return; }
    						    account.SendTCPCommand("JTGO");
	    				    	}
	    				    else
	    				    	{
		    				    i.putExtras(mBundleId);
		    			    	StartActivityFromService(i);
	    				    	}
	    				 }
	    				});
	    		}
	    		else
	    			POPUP_BUTTON_MSG_ANSWER.setVisibility(View.GONE);
	    	
	    	Button POPUP_BUTTON_MSG_OK=(Button) layout.findViewById(R.id.POPUP_BUTTON_MSG_OK);
	    	POPUP_BUTTON_MSG_OK.setOnClickListener(
	    				new View.OnClickListener()
	    				{
	    				@Override
	    				public void onClick(View v)
	    					{
	    				    if (PopupWindowMsg!=null)
	    				    	PopupWindowMsg.dismiss();
	    				    PopupWindowMsg=null;
	    				}
	    				});	    	        
	    	} 
	    catch (Exception e)
	    	{
	        e.printStackTrace();
	    	}
		}    
    }
	/**
	 * Static so callers need no service instance; string resources are read through thisActivity.
	 * It marks the order as waiting, sends PREG with the key at once, then asks the user: Yes
	 * sends PREI with the same key, and No only closes. For Key 1234 the commands are PREG
	 * KEY="1234" and PREI KEY="1234". An unknown account or order shows nothing.
	 */
	static void ShowConfirmPredvOrderDialog(Context ctx,int Key,int Account)
		{
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>ShowConfirmPredvOrderDialog");
	 	// ctx is normally the top activity and may be null, in which case no dialog is shown and
	 	// no PREG is sent.
	 	if (ctx!=null)
	 		{
		 	DriverAccount Acc;
		 	try {
		 		Acc=EldeNoSettings.GetAccountByKey(Account);
		 	} catch(IndexOutOfBoundsException e) { return; }
		 	if (Acc!=null)
		 		{
		 		TOrder Order=Acc.MyOrdersObject.GetOrderByKey(Key);
		 		if (Order!=null)
		 			{
			 		Order.isPredvWaitConfirmGet=true;
			 		String KEY = Integer.toString(Key);
			 		Acc.SendTCPCommand("PREG KEY=\""+KEY+"\"");
			 		AlertDialog ADConfirmPredvOrder;
			 		ADConfirmPredvOrder = new AlertDialog.Builder(ctx)
		 	        .setIcon(android.R.drawable.ic_dialog_alert)
		 	        .setTitle(thisActivity.getResources().getText(R.string.Warning).toString())
		 	        .setMessage(thisActivity.getResources().getText(R.string.AlertPredvConfirm).toString()+" "+Order.Trace)
		 	        .setPositiveButton(thisActivity.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener()
		 	        {
		 	            @Override
		 	            public void onClick(DialogInterface dialog, int which) 
		 	            {
			 	    	//подтверждение разрешения
			 	    	Acc.SendTCPCommand("PREI KEY=\""+KEY+"\"");
		 	            dialog.dismiss();
		 	            }
		 	        })
		 	        .setNegativeButton(thisActivity.getResources().getText(R.string.No).toString(),null)
		 	        .create();
			 		ADConfirmPredvOrder.show();
			 		}
		 		}
	 		
	 		}		
		}
	
	/**
	 * Shows no popup despite its name: it opens AOTAXI_RadioMsgPlayActivity. DIRECTION is 3 when
	 * FromDriverKey is 0 and 1 otherwise, so FromDriverKey 17 gives 1.
	 */
	void ShowPopupWindowMsgRadio(Activity act, int UniKey, int FromDriverKey, int FromCallSign,
			int AccId)
	    {
		int DIRECTION=1;
		if (FromDriverKey==0) DIRECTION=3;

    	Bundle mBundleId = new Bundle();
    	mBundleId.putInt("AccId", AccId);
    	mBundleId.putInt("KEY",UniKey);
    	mBundleId.putInt("DIRECTION",DIRECTION);
    	mBundleId.putInt("DRIVER",FromDriverKey);
    	mBundleId.putInt("CALLSIGN",FromCallSign);
    	Intent i = new Intent(this, AOTAXI_RadioMsgPlayActivity.class);
    	i.putExtras(mBundleId);
    	StartActivityFromService(i);					    		
	    }
	
	/**
	 * Shows MsgText after the Attack string, using the popup slot shared with messages. The map
	 * button appears only when both coordinates are non-zero: 0.0 and 37.6 hides it. When the main
	 * activity exists, a click broadcasts ALERT with LAT and LON as doubles.
	 */
	void ShowPopupWindowAlert(Activity act, String MsgText, double LAT, double LON)
    {
	if (PopupWindowMsg==null)
		{
	    try {
	    	LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View layout = inflater.inflate(R.layout.popup_window_alert, null);
	    	PopupWindowMsg = new PopupWindow(layout, 300, 370, true);
	    	PopupWindowMsg.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	    	PopupWindowMsg.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	    	    
	    	TextView POPUP_LABEL_ALERT_MSG=(TextView) layout.findViewById(R.id.POPUP_LABEL_ALERT_MSG);
	    	POPUP_LABEL_ALERT_MSG.setText(getResources().getText(R.string.Attack).toString()+": "+MsgText);

	    	try {
	    		PopupWindowMsg.showAtLocation(layout, Gravity.CENTER, 0, 0);
	    	} catch (RuntimeException e) { PopupWindowMsg=null; throw e; }
	    	
	    	Button POPUP_BUTTON_ALERT_MAP=(Button) layout.findViewById(R.id.POPUP_BUTTON_ALERT_MAP);
	    	if (LAT!=0.0 && LON!=0.0)//показать кнопку и запустить соотв обраб. кликов
	    		{
	    		POPUP_BUTTON_ALERT_MAP.setOnClickListener(
	    				new View.OnClickListener()
	    				{
	    				@Override
	    				public void onClick(View v)
	    					{
	    					if (PopupWindowMsg!=null)
	    						PopupWindowMsg.dismiss();
	    					PopupWindowMsg=null;
    				       
    					    if (EldeNoSettings.isMainActivityExists())
    		    		    	{
    		    		    	Intent i = new Intent("TCPMsg").putExtra("ALERT", 0);
    		    		    	i.putExtra("LAT", LAT);
    		    		    	i.putExtra("LON", LON);
    		    		        sendBroadcast(i);
    		    		    	}
	    				 }
	    				});
	    		}
	    	else
	    		POPUP_BUTTON_ALERT_MAP.setVisibility(View.GONE);

	    	Button POPUP_BUTTON_ALERT_CLOSE=(Button) layout.findViewById(R.id.POPUP_BUTTON_ALERT_CLOSE);
	    	POPUP_BUTTON_ALERT_CLOSE.setOnClickListener(
	    				new View.OnClickListener()
	    				{
	    				@Override
	    				public void onClick(View v)
	    					{
	    				    if (PopupWindowMsg!=null)
	    				    	PopupWindowMsg.dismiss();
	    				    PopupWindowMsg=null;
	    				}
	    				});	    	        
	    	} 
	    catch (Exception e)
	    	{
	        e.printStackTrace();
	    	}
		}    
    }	
	
	@Override
    public void onTrimMemory(int level)
	    {
		// Only logged; nothing is released here.
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onTrimMemory "+Integer.toString(level)+" TNNotifyService");
	    }
	
	@Override
    public void onTaskRemoved(Intent rootIntent)
	    {
		// Only logged; no cleanup runs when the task is removed.
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onTaskRemoved TNNotifyService");
	    }
	
	@Override
    public void onLowMemory()
	    {
		// Only logged; nothing is released here.
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>onLowMemory TNNotifyService");
	    }

 	/**
 	 * Holds the blocking warning from CheckDriverClientDisabledApp or CheckGPSFake. While it is
 	 * non-null both checks return early, so only one such dialog shows at a time; only its Exit
 	 * button clears it.
 	 */
 	private AlertDialog ADCDisabledApp=null;
	/**
	 * Scans installed apps that have a launch intent for packages on the account's
	 * DriverClientDisabledApp list. It runs once per account, because the per-account flag is set
	 * after the scan whatever it finds. On a match it sets the global flag that suppresses most
	 * screens, sends the names with LOGG and, when an activity is on top, shows a dialog that
	 * cannot be cancelled and whose only button stops the service.
	 */
	public void CheckDriverClientDisabledApp(DriverAccount Acc)
	    {
 	 	if (Acc==null) return;
 	 	if (Acc.isDriverClientDisabledAppChecked) return;
 	 	if (Acc.DriverClientDisabledApp.size()==0) return;
 	 	if (ADCDisabledApp!=null) return;
 	 	
 	 	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>CheckDriverClientDisabledApp START");
 	 	Acc.DriverClientDisabledAppNames.clear();
 	 	String AppNamesList="";
 	 	
 	 	PackageManager pm = getPackageManager();
 	 	//get a list of installed apps.
 	 	List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

 	 	for (ApplicationInfo packageInfo : packages)
 	 	   {
 	        Intent IntentForPackage=pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (IntentForPackage==null || IntentForPackage.equals("")) continue;
 	 		// Every listed entry is compared with each package, so a package listed twice is added
 	 		// to the names twice.
 	 		for (int i=0; i<Acc.DriverClientDisabledApp.size(); i++)
 	 			{
 	 			String AppPackage;
 	 			try {
 	 				AppPackage=Acc.DriverClientDisabledApp.get(i);
 	 			} catch(IndexOutOfBoundsException e) { break; }
 	 			if (AppPackage==null) continue;
 	 			if (!AppPackage.equals(packageInfo.packageName)) continue;
 	 			//программа в списке запрещенных
 	 			String AppName=pm.getApplicationLabel(packageInfo).toString();
 	 			// Names are joined with ", ": matches A then B give "A, B".
 	 			if (AppNamesList.length()>0) AppNamesList+=", ";
 	 			AppNamesList+=AppName; 
 	 			Acc.DriverClientDisabledAppNames.add(AppName);
 	 			if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>CheckDriverClientDisabledApp"+" Found "+AppName);
     			}
 	 	   }
 	 	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>CheckDriverClientDisabledApp END");
 	 	Acc.isDriverClientDisabledAppChecked=true;

 		if (Acc.DriverClientDisabledAppNames.size()!=0)
 			{
 			EldeNoSettings.isDriverClientDisabledAppChecked=true;
 			EldeNoSettings.AppNamesList=AppNamesList;
 			// The joined names go between the quotes exactly as built.
 			Acc.SendTCPCommand("LOGG INFO=\""+AppNamesList+"\"");
 	 		if (EldeNoSettings.currentOnTopActivity!=null)
 	 			{
 				ADCDisabledApp = new AlertDialog.Builder(EldeNoSettings.currentOnTopActivity)
 				.setIcon(android.R.drawable.ic_dialog_alert)
 				.setTitle(thisActivity.getResources().getText(R.string.Warning).toString())
 				.setMessage(thisActivity.getResources().getText(R.string.DisabledAppError).toString()+" "+AppNamesList)
 				.setPositiveButton(thisActivity.getResources().getText(R.string.Exit).toString(),
 				new DialogInterface.OnClickListener()
 					{
 					@Override
 					public void onClick(DialogInterface dialog, int which)
 			    		{
 			    		dialog.dismiss();
 			    		ADCDisabledApp=null;
 			    		StopService();//остановка сервиса
 			    		}
 					})
 				.setCancelable(false)
 				.create();
 				ADCDisabledApp.show();
 	 			}
 			}
	    }
	
	/**
	 * Reads the ALLOW_MOCK_LOCATION secure setting: the string "0" means off, and any other stored
	 * string counts as on.
	 */
	public boolean isMockSettingsON(Context context)
	    {
	    // returns true if mock location enabled, false if not enabled.
	    if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
	        return false;
	    else
	        return true;
	    }
	
	/**
	 * Collects the labels of installed apps other than this one that request ACCESS_MOCK_LOCATION,
	 * joined with ", ". It returns an empty string when there are none. A package that cannot be
	 * looked up is skipped after a debug log.
	 */
	public String areThereMockPermissionApps(Context context)
	    {
		String Res="";
		int count = 0;
	    PackageManager pm = context.getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo applicationInfo : packages)
	    	{
	        try
	            {
	            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,PackageManager.GET_PERMISSIONS);
	            // Get Permissions
	            String[] requestedPermissions = packageInfo.requestedPermissions;
	            if(requestedPermissions != null)
	            	{
	                for (int i = 0; i < requestedPermissions.length; i++)
	                	{
	                    if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") &&
	                    		!applicationInfo.packageName.equals(context.getPackageName()))
	                    	{
	                    	if (Res.length()!=0) Res+=", ";
	                        Res+=pm.getApplicationLabel(applicationInfo).toString();
	                        count++;
	                    	}
	                	}
	            	}
	            }
	        catch (PackageManager.NameNotFoundException e)
	        	{
	        	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>NameNotFoundException "+e.getMessage());
	        	}
	    	}
	    return Res;
	    }
	
	/**
	 * Returns early while a blocking warning is showing or when no context is given. Only the
	 * mock-location setting is checked. On detection it sets isGPSFakeDetected, then either stops
	 * the service at once when no activity is on top, or shows a dialog that cannot be cancelled,
	 * held in ADCDisabledApp, whose Exit button stops it.
	 */
	void CheckGPSFake(Context context)
	    {
   	 	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>CheckGPSFake");
	    if (ADCDisabledApp!=null) return;
	    if (context==null) return;
	    
	    // ErrStr also serves as the detection result: a non-empty string means mock locations are
	    // on.
	    String ErrStr="";
	    if (isMockSettingsON(context))
	    	ErrStr=context.getText(R.string.ErrorGPSMockLocation).toString();
	    
	    if (ErrStr.length()!=0)
	    	{
	    	EldeNoSettings.isGPSFakeDetected=true;
		    if (EldeNoSettings.currentOnTopActivity==null)
		    	StopService();
		    else
		    	{
		 		ADCDisabledApp = new AlertDialog.Builder(EldeNoSettings.currentOnTopActivity)
		 		.setIcon(android.R.drawable.ic_dialog_alert)
		 		.setTitle(context.getText(R.string.Warning).toString())
		 		.setMessage(ErrStr)
		 		.setPositiveButton(context.getText(R.string.Exit).toString(),
		 		new DialogInterface.OnClickListener()
		 			{
		 			@Override
		 			public void onClick(DialogInterface dialog, int which)
		 	    		{
		 	    		dialog.dismiss();
		 	    		ADCDisabledApp=null;
		 	    		StopService();//остановка сервиса
		 	    		}
		 			})
		 		.setCancelable(false)
		 		.create();
		 		ADCDisabledApp.show();
		    	}
	    	}
	    }    
	}
