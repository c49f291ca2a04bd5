/*
 * Runs a taxi driver app's background work as a sticky foreground service that holds a partial
 * wake lock, keeps one ongoing notification with the free-order count, and listens for GPS fixes
 * and satellite status. Other components talk to it through local broadcasts:
 * NotifyServiceReceiver checks extras one at a time, and the first key it finds decides what
 * happens, such as opening an activity, playing a sound, updating an account's orders or messages,
 * or showing a popup over the activity on top. Each GPS fix goes through updateWithNewLocation,
 * which adds up distance, drives the taximeter of the account that has the current order, and
 * publishes the position through LocalSettings. The message popup and the alert popup share one
 * popupWindow field. The disabled-app check and the mock-location check share ADCDisabledApp. So
 * only one of each pair can be open at a time. stopService tears everything down and ends the
 * process.
 */
package eldeno.noorex.services;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import eldeno.noorex.ApkUpdater;
import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.AdsListActivity;
import eldeno.noorex.activities.CarsActivity;
import eldeno.noorex.activities.DriverPhonesActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.MessageItemActivity;
import eldeno.noorex.activities.NewOrderDialogActivity;
import eldeno.noorex.activities.OrderExitTypesListActivity;
import eldeno.noorex.activities.PhotoWarningDialogActivity;
import eldeno.noorex.activities.PrevOrderActivity;
import eldeno.noorex.activities.RadioMessagePlayActivity;
import eldeno.noorex.activities.RatingsListActivity;
import eldeno.noorex.activities.TimeToClientActivity;
import eldeno.noorex.activities.WebConfirmOrderDialogActivity;
import eldeno.noorex.activities.ZoneDriversActivity;
import eldeno.noorex.dto.TaximeterPriceDto;
import eldeno.noorex.events.EventType;
import eldeno.noorex.models.Order;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class NotifyService extends Service {
	/**
	 * Set in onCreate and cleared in stopService. The static confirm dialog reads resources
	 * through it, and the UpdateApk branch hands it to the updater, so both need the service to be
	 * alive.
	 */
	public static NotifyService thisActivity = null;
	/**
	 * Shared across the process so that several UpdateApk broadcasts start at most one updater.
	 */
	public static boolean apkUpdateInProgress=false;
	/**
	 * Partial wake lock taken in onCreate and released in onDestroy if it is still held, so the
	 * CPU keeps running while the screen is off.
	 */
	private android.os.PowerManager.WakeLock wl;

    /**
     * Created and registered once, on the first onStartCommand; later start commands reuse it.
     */
    private NotifyServiceReceiver notifyServiceReceiver = null;
	
	/**
	 * Used both as the notify/cancel ID and as the foreground ID, so startForeground and
	 * addNotification update the same notification entry.
	 */
	private int MY_NOTIFICATION_ID = 0;
	private NotificationManager notificationManager = null;
	private Notification myNotification = null;
    private PendingIntent pendingIntent = null;

    private LocationListener locationListener = null;
    private GpsStatus.Listener GPSStatusListener = null;
    private LocationManager locationManager = null;

    /**
     * The single popup shared by ShowPopupWindowMsg and showPopupWindowAlert. While it is
     * non-null, both methods return at once. Every close handler sets it back to null so that the
     * next popup can open.
     */
    private PopupWindow popupWindow = null;

	/**
	 * Settings are loaded from storage only when the static isLoadSettings flag shows they aren't
	 * loaded yet, but audio is reloaded on every creation. The account timer and GPS start before
	 * the TCP threads are refreshed, and the wake lock is taken last.
	 */
	@Override
	public void onCreate() {
		LogUtils.log("onCreate NotifyService");
		
		super.onCreate();
		thisActivity = this;
		if(!LocalSettings.isLoadSettings) {
			LocalSettings.loadDefault(this);
			LocalSettings.loadSettings(this);
		}
		LocalSettings.loadAudio(this);
		AccountsManager.startTimer(this);
		startGPS();
		AccountsManager.refreshTCPThreads();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ELDENO:wakelock");
		wl.acquire();
	}
	
	/**
	 * Registers the broadcast receiver and gets the notification manager only on the first call.
	 * The notification is rebuilt every time and promoted to foreground with the same ID.
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.log("onStartCommand NotifyService");
    	if(this.notifyServiceReceiver==null) {
    		this.notifyServiceReceiver = new NotifyServiceReceiver();
    		LocalMessageService.registerReceiver(this.notifyServiceReceiver, MessageServiceAction.SERVICE);
		}
		if(this.notificationManager==null) {
			this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		this.addNotification();

	    super.onStartCommand(intent, flags, startId);

		this.startForeground(MY_NOTIFICATION_ID, this.myNotification);
		LogUtils.log("startForeground NotifyService");

	    return START_STICKY;
	}
    
    /**
     * Removes the location and satellite listeners only when they were installed, because startGPS
     * can return before creating them. The server sync, timer stop and TCP thread stop here match
     * part of stopService, but this path neither closes the GPX or log files nor exits the
     * process.
     */
    @Override
	public void onDestroy() {
		LogUtils.log("onDestroy NotifyService");
    	this.cancelNotification();
		LocalMessageService.unregisterReceiver(this.notifyServiceReceiver);
		if (locationManager != null) {
			if (locationListener != null)
				locationManager.removeUpdates(locationListener);
			if (GPSStatusListener != null)
				locationManager.removeGpsStatusListener(GPSStatusListener);
		}
		if (wl != null && wl.isHeld())
			wl.release();

		LocalSettings.syncDataWithServer();
		AccountsManager.stopTimer();
		AccountsManager.stopTCPThreads();

		LocalSettings.clearFilesCacheToDeleteList();
		super.onDestroy();

		this.stopForeground(true);
	}

    /**
     * Returns null, so a client that binds gets no binder and has to communicate through local
     * broadcasts instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.log("onBind NotifyService");
        return null;
    }

    /**
     * Hands out the enclosing service instance to whoever holds the binder.
     */
    public class MyBinder extends Binder {
        public NotifyService getService() {
            return NotifyService.this;
        }
    }

	/**
	 * Dispatches every SERVICE-action broadcast by the extras it carries. The branches are tested
	 * in order and each one returns, so an intent that carries two keys is handled only by the
	 * first one checked.
	 */
	public class NotifyServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// STOP shuts down the whole process through stopService, so nothing after it runs.
			if(intent.hasExtra("STOP")) {
				stopService();
				return;
			}
			if(intent.hasExtra("UPDATE")) {
				LogUtils.log("NotifyServiceReceiver UpdateNotification");
				addNotification();
				return;
			}
			if(intent.hasExtra("SoundName")) {
				LocalSettings.playSound(intent.getStringExtra("SoundName"), 
						intent.getBooleanExtra("isVibro",false), 
						intent.getBooleanExtra("isFlashLight",false),
						getApplicationContext());
				LogUtils.log("NotifyServiceReceiver SoundName");
				return;
			}
			if(intent.hasExtra("ShowDriversZone")) {
				// Once forbidden apps have been found on the device, this and most other
				// UI-opening branches do nothing, so the driver can't reach these screens.
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				// A missing extra gives -1, which is passed on to the activity unchecked here;
				// SetTimeToClient below rejects -1 instead.
				int accId=intent.getIntExtra("ShowDriversZone", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), ZoneDriversActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}

			if(intent.hasExtra("SetTimeToClient")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				int accId=intent.getIntExtra("SetTimeToClient", -1);
				// The defaults are 0 for KEY and -1 for ORDERSTATE, and they are forwarded as they
				// are when the sender leaves them out.
				int key=intent.getIntExtra("KEY", 0);
				if(accId==-1) {
					return;
				}

				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				b.putInt("KEY", key);
				b.putString("ADDRESS",intent.getStringExtra("ADDRESS"));
				b.putInt("ORDERSTATE",intent.getIntExtra("ORDERSTATE", -1));

				Intent i=new Intent(getBaseContext(), TimeToClientActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}

			if(intent.hasExtra("ShowRatings")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				int accId=intent.getIntExtra("ShowRatings", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), RatingsListActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}
			if(intent.hasExtra("ShowCars")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				int accId=intent.getIntExtra("ShowCars", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), CarsActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}
			if(intent.hasExtra("ShowDriverPhone")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				int accId=intent.getIntExtra("ShowDriverPhone", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), DriverPhonesActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}

			// Unlike its neighbours, this branch is not blocked by the disabled-app flag, so the
			// previous order can still be shown.
			if(intent.hasExtra("ShowPrevOrder")) {
				int accId=intent.getIntExtra("ShowPrevOrder", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), PrevOrderActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}
			if(intent.hasExtra("ShowOrderExitTypes")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				int accId=intent.getIntExtra("ShowOrderExitTypes", -1);
				Bundle b = new Bundle();
				b.putInt("AccId", accId);
				Intent i=new Intent(getBaseContext(), OrderExitTypesListActivity.class);
				i.putExtras(b);
				StartActivityFromService(i);
				return;
			}
			// The alert popup needs an activity window to sit on. With no activity on top, the
			// alert is dropped.
			if(intent.hasExtra(EventType.ALERT.name())) {
				if(LocalSettings.currentOnTopActivity!=null)
				{
					// The coordinates arrive as strings and are converted with strToFloat before
					// they reach the popup, which hides its map button when either value is 0.0.
					showPopupWindowAlert(LocalSettings.currentOnTopActivity,
							intent.getStringExtra("CS"),
							TypeUtils.strToFloat(intent.getStringExtra("lat")),
							TypeUtils.strToFloat(intent.getStringExtra("lon")));
				}
				return;
			}
			// Handles a new order offer. An unknown account, or a lookup that throws
			// IndexOutOfBoundsException, ends the branch with nothing sent.
			if(intent.hasExtra("NEWZ"))	{
				int accId=intent.getIntExtra("NEWZ", -1);
				if(accId==-1) {
					return;
				}
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}
				if(a==null) {
					return;
				}

				String OrderKeyDialogIntent = intent.getStringExtra("ORDER");
				// A missing ORDER extra is parsed as the string "0".
				if(OrderKeyDialogIntent == null) {
					OrderKeyDialogIntent = "0";
				}

				int KeyInt = TypeUtils.strToInt(OrderKeyDialogIntent);
				
				LogUtils.log("NEWZ "+OrderKeyDialogIntent);				
				// A null static dialog reference means no offer is on screen. The key is then
				// stored on the account and ZAAC is sent before the dialog opens, so a repeat of
				// the same offer while the dialog is open can be told apart from a different one.
				if(NewOrderDialogActivity.alertDialogNewOrder==null) {
					a.NewPublishOrder = KeyInt;
					a.sendTCPCommand("ZAAC");

					Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
					dialogIntent.setClass(NotifyService.this, NewOrderDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("AccId", accId);
					dialogIntent.putExtra("StreetFrom", intent.getStringExtra("StreetFrom"));					
					dialogIntent.putExtra("StreetTo", intent.getStringExtra("StreetTo"));					
					dialogIntent.putExtra("hourpay", intent.getStringExtra("hourpay"));
					dialogIntent.putExtra("ZoneName", intent.getStringExtra("ZoneName"));
					dialogIntent.putExtra("Price", intent.getStringExtra("Price"));
					// TS gives the dialog's countdown in seconds and defaults to 5.
					dialogIntent.putExtra("TimeSec", intent.getIntExtra("TS",5));
					dialogIntent.putExtra("OrderKeyDialog", KeyInt);
					dialogIntent.putExtra("DISC", intent.getBooleanExtra("DISC",false));
					dialogIntent.putExtra("DIST", intent.getBooleanExtra("DIST",false));					
					dialogIntent.putExtra("lat", intent.getFloatExtra("lat", 0.0f));
					dialogIntent.putExtra("lon", intent.getFloatExtra("lon", 0.0f));
					dialogIntent.putExtra("ISSPECIAL", intent.getBooleanExtra("ISSPECIAL",false));

					StartActivityFromService(dialogIntent);

					LocalSettings.playSound("SndOrderNew",false,true,getApplicationContext());
				} else {
					// A second offer with a different key while a dialog is open gets BUSY, plus
					// an automatic message when JAutoMsgPassOrder is set. A repeat of the offer
					// already on screen is only logged.
					if(a.NewPublishOrder!=KeyInt) {
						a.sendTCPCommand("BUSY");
						if(a.JAutoMsgPassOrder) {
							a.addMsg(0, accId,getResources().getText(R.string.MsgPassNewOrder).toString(), "", false, true, false, 0,0,0, 1);
						}
					}
					LogUtils.log("BUSY");
				}				
				return;
			}
			// Works like NEWZ for a web confirmation, keyed by CPK, but nothing is sent over TCP
			// when the dialog opens or when a second offer is refused.
			if(intent.hasExtra("PASC"))	{
				int accId=intent.getIntExtra("PASC", -1);
				if(accId==-1) {
					return;
				}
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}
				if(a==null) {
					return;
				}
				String OrderKeyDialogIntent = intent.getStringExtra("CPK");
				if(OrderKeyDialogIntent == null) {
					OrderKeyDialogIntent = "0";
				}
				
				int KeyInt = TypeUtils.strToInt(OrderKeyDialogIntent);
				
				LogUtils.log("PASC "+OrderKeyDialogIntent);				
				if(WebConfirmOrderDialogActivity.ADNewOrder==null) {
					a.NewPublishPhoneKey=KeyInt;
					Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
					dialogIntent.setClass(NotifyService.this, WebConfirmOrderDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("AccId", accId);
					dialogIntent.putExtra("ADDRESS", intent.getStringExtra("ADDRESS"));					
					dialogIntent.putExtra("CR", intent.getStringExtra("CR"));					
					dialogIntent.putExtra("RATE", intent.getStringExtra("RATE"));					
					dialogIntent.putExtra("LATF", intent.getStringExtra("LATF"));		
					dialogIntent.putExtra("LONF", intent.getStringExtra("LONF"));					
					// WEBDCT defaults to 10 when the sender omits it.
					dialogIntent.putExtra("WEBDCT", intent.getIntExtra("WEBDCT", 10));					
					dialogIntent.putExtra("CPK",KeyInt);		
					StartActivityFromService(dialogIntent);
					LocalSettings.playSound("SndOrderNew",false,true,getApplicationContext());
				} else {
					if(a.NewPublishPhoneKey!=KeyInt) {
						if(a.JAutoMsgPassOrder)
							a.addMsg(0, accId,getResources().getText(R.string.MsgPassNewOrder).toString(), "", false, true, false, 0,0,0, 1);
					}
					LogUtils.log("BUSY PASC");
				}				
				return;
			}			
			if(intent.hasExtra("PHOT"))	{
				int accId=intent.getIntExtra("PHOT", -1);
				if(accId==-1) {
					return;
				}
				
				// When the photo warning popup is already showing, a new PHOT request is dropped
				// without sound.
				if(PhotoWarningDialogActivity.popupWindow==null) {
					Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
					dialogIntent.setClass(NotifyService.this, PhotoWarningDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("AccId", accId);
					dialogIntent.putExtra("MSG", intent.getStringExtra("MSG"));
					dialogIntent.putExtra("DATEPHOTOACCEPT", intent.getStringExtra("DATEPHOTOACCEPT"));
					dialogIntent.putExtra("NPT", intent.getStringExtra("NPT"));
					StartActivityFromService(dialogIntent);
					LocalSettings.playSound("SndOrderNew",false,true,getApplicationContext());
				}				
				return;
			}						
			if(intent.hasExtra("UpdateMessages")) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;

				// With isClear set, the list in the main activity is only refreshed; no account is
				// touched.
				if(intent.getBooleanExtra("isClear", false)) {
					if(LocalSettings.isMainActivityExists()) {
						LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateMessages", 0));
					}
				} else {
					int accId=intent.getIntExtra("UpdateMessages", -1);
					if(accId==-1) {
						return;
					}
					DriverAccount a = null;
					try {
						a = AccountsManager.getAccountByKey(accId);
					} catch (IndexOutOfBoundsException e) {
						return;
					}
					if(a==null)
						return;

					boolean isOut  = intent.getBooleanExtra("InOut", false);
					boolean isManual  = intent.getBooleanExtra("isManual", false);													

					String Msg = intent.getStringExtra("Msg");
					String dt = intent.getStringExtra("Date");
					int MsgType = intent.getIntExtra("MsgType", 0); 
					int FromDriverKey = intent.getIntExtra("FromDriverKey", 0); 
					int FromCallSign = intent.getIntExtra("FromCallSign", 0); 
					int uniKey = intent.getIntExtra("uniKey",0);
					int ETextMessageType=intent.getIntExtra("ETextMessageType", 1);

					// isAdded tells whether the account's list took the message. It decides
					// whether the incoming sound plays and whether a radio message opens its
					// player.
					boolean isAdded = a.addMsgToList(uniKey, accId, Msg, dt, isOut, intent.getBooleanExtra("isSend", false), isManual, MsgType, FromDriverKey, FromCallSign,ETextMessageType);

					if(LocalSettings.isMainActivityExists()) {
						LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateMessages", 0));
					}
					// Incoming messages sound only when newly added, while outgoing ones always
					// play SndMsgOut.
					if(isOut==false) {
						if(isAdded)
							LocalSettings.playSound("SndMsgIn",false,false,getApplicationContext());
					}
					else
						LocalSettings.playSound("SndMsgOut",false,false,getApplicationContext());
					// Popups appear only for incoming manual messages. MsgType 0 shows the text
					// popup and MsgType 1 opens the radio player; any other type shows nothing.
					if(isOut==false && isManual==true) {
						if(LocalSettings.currentOnTopActivity!=null) {
							if(MsgType==0) {
								ShowPopupWindowMsg(LocalSettings.currentOnTopActivity,Msg,  a.AccountName, dt,ETextMessageType,accId);
							}
							if(MsgType==1) {
								if(isAdded)
									ShowPopupWindowMsgRadio(LocalSettings.currentOnTopActivity,uniKey,FromDriverKey,FromCallSign,accId);
							}
						}
					}
				}				
				return;
			}
			if(intent.hasExtra("REJE")) {
				int accId=intent.getIntExtra("REJE", -1);
				if(accId==-1) {
					return;
				}
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}
				if(a==null)
					return;

				// isFOND defaults to true, so a free order is removed only when a positive ORDER
				// arrives with isFOND explicitly false. For example, ORDER=15 with isFOND=false
				// deletes order 15, while ORDER=15 with no flag keeps it.
				int OK  = intent.getIntExtra("ORDER", 0);
				boolean isFOND =  intent.getBooleanExtra("isFOND", true);

				if(OK>0 && isFOND==false)
					a.FreeOrderObject.deleteOrder(OK);
				return;
			}

			if(intent.hasExtra("GPSD")) {
				// Reports one of three states: no location manager, GPS provider off, or GPS
				// provider on. Only the last one passes true.
				if (locationManager == null)
					AccountsManager.sendGPSDeviceState("AUTH_NO_GPS",false);
				else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					AccountsManager.sendGPSDeviceState("AUTH_GPS_DISABLED",false);
				else
					AccountsManager.sendGPSDeviceState("AUTH_GPS_ENABLED",true);
				return;
			}
			if(intent.hasExtra(EventType.ADS_START.name())) {
				if(AccountsManager.isDriverClientDisabledAppChecked)
					return;
				
				Intent i=new Intent(getBaseContext(), AdsListActivity.class);				
				StartActivityFromService(i);
				return;
			}
			if(intent.hasExtra("PREI")) {
				int accId=intent.getIntExtra("PREI", -1);
				if(accId==-1) {
					return;
				}
				// The target activity may be null here; ShowConfirmPredvOrderDialog then returns
				// before sending anything.
				int key=TypeUtils.strToInt(intent.getStringExtra("KEY"));
				ShowConfirmPredvOrderDialog(LocalSettings.currentOnTopActivity,key,accId);
				return;
			}
			if(intent.hasExtra("UpdateApk")) {
				// The flag is raised before the updater starts, so another UpdateApk broadcast
				// arriving meanwhile starts no second updater. It is cleared again here only when
				// the updater cannot be started.
				if(!NotifyService.apkUpdateInProgress) {
					NotifyService.apkUpdateInProgress=true;
					String ApkName = intent.getStringExtra("UpdateApk");
					String ApkVer = intent.getStringExtra("ApkVer");
					try {
						new ApkUpdater(NotifyService.thisActivity,ApkName ,ApkVer).execute();
					} catch (RejectedExecutionException e) {
						NotifyService.apkUpdateInProgress=false;
					}
					LogUtils.log("UpdateApk");
				}					
				return;
			}		
			if(intent.hasExtra(EventType.UPDATE_TAXIMETER.name())) {
				// -1 in CurrentAccountZakaz means no account has a current order.
				if(LocalSettings.CurrentAccountZakaz!=-1) {
					DriverAccount a = null;
					try {
						a = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
					} catch (IndexOutOfBoundsException e) {
					}
					if(a==null)
						return;
					if(a.isTaximeter) {
						float speed=0;
						if(LocalSettings.LocationCur!=null) {
							// getSpeed is in metres per second, and 3.6 converts it to kilometres
							// per hour, so 10 m/s becomes 36.
							speed=(float)(LocalSettings.LocationCur.getSpeed() * 3.6);
						}
						// Passes zero distance, so the taximeter advances on time and speed alone.
						// The price is recomputed only when a point was counted and is broadcast
						// only when it changed.
						if(a.calcTaximeterPoint(0, speed)) {
							float PriceTemp = (float)a.GetFinalPrice(true);
							if(PriceTemp!=a.Price) {
								a.Price=PriceTemp;
								LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra(EventType.TAXIMETER_PRICE_CHANGED.name(), new TaximeterPriceDto(a)));
							}
							
							a.GPXSaveUnSync();
						}
					}					
				}				
				return;
			}
			
			if(intent.hasExtra("PCOO")) {
				int accId=intent.getIntExtra("PCOO", -1);
				if(accId==-1) {
					return;
				}
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}
				if(a==null)
					return;

				String lat = intent.getStringExtra("lat");
				String lon = intent.getStringExtra("lon");
				int OK  = intent.getIntExtra("OK", 0);
				// The new pickup coordinates are applied only when OK matches the account's
				// current order key, so updates for another order are ignored.
				if(a.ZakazUniKey==OK) {
					a.addressFrom.latitude=TypeUtils.strToFloat(lat);
					a.addressFrom.lontitude=TypeUtils.strToFloat(lon);
					if(LocalSettings.isMainActivityExists()) {					
						LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateClientPoint", accId));				
					}
				}
				return;
			}

			if(intent.hasExtra("DISABLEDAPP")) {
				LogUtils.log("Service CheckDriverClientDisabledApp");

				int accId=intent.getIntExtra("DISABLEDAPP", -1);
				if(accId==-1) {
					return;
				}
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}

				if(a==null) {
					return;
				}

				CheckDriverClientDisabledApp(a);
				return;
			}
			// Checks thisActivity, which onCreate sets to this service, as the context.
			if(intent.hasExtra("CHECK_FAKE_LOCATIONS")) {
				checkGPSFake(thisActivity);
				return;
			}
			if(intent.hasExtra("SHOW_TOAST")) {
				// A toast needs an activity on top; without one the text is dropped.
				if(LocalSettings.currentOnTopActivity!=null)
					Toast.makeText(LocalSettings.currentOnTopActivity, intent.getStringExtra("SHOW_TOAST"), Toast.LENGTH_LONG).show();
				return;
			}
			if(intent.hasExtra("UpdateFreeOrders"))
			{
				LogUtils.log("NotifyService UpdateFreeOrders");
				
				int accId=intent.getIntExtra("UpdateFreeOrders", -1);
				if(accId==-1) {
					return;
				}
				boolean isClear=intent.getBooleanExtra("isClear", false);
				DriverAccount a = null;
				try {
					a = AccountsManager.getAccountByKey(accId);
				} catch (IndexOutOfBoundsException e) {
					return;
				}
				if(a==null)
					return;
				boolean isFOND = false;
				if(isClear==false)
				{
					// isOne carries a single order in typed extras. Otherwise the same fields come
					// as strings and are parsed by parceFromString, whose positive result marks a
					// found order.
					if(intent.getBooleanExtra("isOne", false)==true) {
						a.FreeOrderObject.addFreeOrder(							
							intent.getIntExtra("ZakazUniKey",0),
							intent.getStringExtra("StreetFrom"),
							intent.getIntExtra("Geo",0),
							intent.getStringExtra("TaxiName"),							
							intent.getStringExtra("DateIn"),
							intent.getStringExtra("RateName"),
							TypeUtils.strToBool(intent.getStringExtra("ISPREDV")),
							TypeUtils.strToInt(intent.getStringExtra("TNC")),
							TypeUtils.strToInt(intent.getStringExtra("CC")),
							TypeUtils.strToFloat(intent.getStringExtra("LAT")),
							TypeUtils.strToFloat(intent.getStringExtra("LON")),
							TypeUtils.strToInt(intent.getStringExtra("CFT")),
							TypeUtils.strToBool(intent.getStringExtra("DISC")),
							TypeUtils.strToBool(intent.getStringExtra("ISSPECIAL"))														
							);
						isFOND = true;
					} else if(intent.hasExtra("ZakazUniKey")) {
						String OrderUniKey = intent.getStringExtra("ZakazUniKey");
						if(OrderUniKey!=null) {
							Integer u = a.FreeOrderObject.parceFromString(
									OrderUniKey,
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
									intent.getStringExtra("ISSPECIAL"));
							if(u>0)
								isFOND = true;
						}
					}						
				} else {
					// isClear empties the free list, and isFOND stays false so no sound plays.
					a.FreeOrderObject.orderList.clear();
				}
				// The notification is rebuilt after every change so that its count matches the
				// list. SndOrderNewFree plays only when an order was added.
				addNotification();
				LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("FREE", true));
				if(isFOND) {
					LocalSettings.playSound("SndOrderNewFree",false,false,getApplicationContext());
				}
			}
		}
	}	

	/**
	 * These three callbacks only log.
	 */
	@Override
	public void onTrimMemory(int level) {
		LogUtils.log("onTrimMemory "+Integer.toString(level)+" NotifyService");
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtils.log("onTaskRemoved NotifyService");
	}
	
	@Override
	public void onLowMemory() {
		LogUtils.log("onLowMemory NotifyService");
	}	
	
	/**
	 * Closes the GPX file when GPX saving is on, stops the timer before the final server sync,
	 * saves GPS settings, stops the TCP threads and closes the log. System.exit then ends the
	 * whole process, so the stopSelf call just before it is the last step that reaches the service
	 * lifecycle.
	 */
	private void stopService() {
    	LogUtils.log("NotifyServiceReceiver stopSelf");
		cancelNotification();
		if(LocalSettings.isSaveGPXFiles)
			LocalSettings.pGPXFile.closeFile();

		AccountsManager.stopTimer();
		LocalSettings.syncDataWithServer();
		LocalSettings.saveSettingsGPS(this);
		AccountsManager.stopTCPThreads();

		LocalSettings.clearFilesCacheToDeleteList();

		LogUtils.closeLogFile();
		thisActivity = null;
		stopSelf();
		System.exit(0);
	}
	
	/**
	 * Does nothing before onStartCommand has fetched the manager.
	 */
	public void cancelNotification(){
		if(this.notificationManager==null) 
			return;

		this.notificationManager.cancel(MY_NOTIFICATION_ID);
 	}
	
 	/**
 	 * The text shows the free-order total across accounts in brackets; with 4 free orders it ends
 	 * in "(4)". Tapping the notification opens MainActivity, and FLAG_UPDATE_CURRENT reuses the
 	 * one PendingIntent with the new intent.
 	 */
 	public void addNotification() {
 		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 		String contentTitle=getResources().getText(R.string.ELDENO).toString()+" "+getResources().getText(R.string.Taximeter).toString(); 		 		
 		
 		String contentText=getResources().getText(R.string.free_orders).toString();
 		contentText = contentText + "(" + Integer.toString(AccountsManager.getFreeOrdersCount())+ ")";
        LogUtils.log("addNotification "+contentText);

 		Notification.Builder builder = new Notification.Builder(this) 
 			.setSmallIcon(R.drawable.ic_launcher_taxi)
 			.setContentTitle(contentTitle)
 			.setContentText(contentText);

 		Intent i = new Intent(this, MainActivity.class);
 		PendingIntent pendingIntent = 
 				PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
 		builder.setContentIntent(pendingIntent);

 		// When build throws NullPointerException, myNotification keeps its previous value, which
 		// startForeground would then use.
 		try	{
 			this.myNotification = builder.build();
 		} catch(NullPointerException e)	{
 			LogUtils.log("addNotification NullPointerException");
 			return;
 		}
 		// FLAG_ONGOING_EVENT keeps the user from swiping the notification away. These flags
 		// replace, rather than add to, whatever flags the builder set.
 		this.myNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
 		this.myNotification.number = MY_NOTIFICATION_ID;
 		this.notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
 	}

     /**
      * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context. A
      * NullPointerException or a missing activity is logged rather than thrown, and only the
      * missing activity produces a toast.
      */
     @SuppressWarnings("deprecation")
     
     private void StartActivityFromService(Intent targetIntent)
     {
     	targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	try {
     		getApplication().startActivity(targetIntent);
		} catch (NullPointerException e) {
			LogUtils.log("StartActivityFromService NullPointerException");
		} catch (ActivityNotFoundException e) {
			LogUtils.log("StartActivityFromService ActivityNotFoundException");
			if(LocalSettings.currentOnTopActivity!=null)
				Toast.makeText(LocalSettings.currentOnTopActivity, "Error: Activity Not Found", Toast.LENGTH_LONG).show();
		}    	
     }

    /**
     * Returns early when GPS is turned off in settings or a listener already exists, so repeated
     * calls don't register twice. A missing GPS hardware feature is logged but does not stop
     * setup.
     */
    private void startGPS() {
        LogUtils.log("Start GPS...");

        if (!LocalSettings.isGPSEnabled)
            return;

        if (locationListener != null) {
            return;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            LogUtils.log("No FEATURE_LOCATION_GPS");
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateWithNewLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // After forbidden apps are found, a disabled provider opens no settings screen and
                // is not reported.
                if (AccountsManager.isDriverClientDisabledAppChecked)
                    return;
                // Opens the system location settings so the driver can turn the provider back on,
                // then clears the current location.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                StartActivityFromService(i);
                updateWithNewLocation(null);
                LogUtils.log("GPS:" + "ProviderDisabled");
                AccountsManager.sendGPSDeviceState("ProviderDisabled", false);
                LocalSettings.gpsAvailable = false;
            }

            @Override
            public void onProviderEnabled(String provider) {
                // On re-enable, the last known fix is fed in at once rather than waiting for the
                // next update.
                if (locationManager != null && isGpsPermissionGranted())
                    updateWithNewLocation(locationManager.getLastKnownLocation(provider));
                LogUtils.log("GPS:" + "ProviderEnabled");
                AccountsManager.sendGPSDeviceState("ProviderEnabled", true);
                LocalSettings.gpsAvailable = true;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE: {
                        updateWithNewLocation(null);
                        LogUtils.log("GPS:" + "OUT_OF_SERVICE");
                        AccountsManager.sendGPSDeviceState("OUT_OF_SERVICE", false);
                        LocalSettings.LocationCur = null;
                        LocalSettings.gpsAvailable = false;
                        break;
                    }
                    case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                        updateWithNewLocation(null);
                        LogUtils.log("GPS:" + "TEMPORARILY_UNAVAILABLE");
                        AccountsManager.sendGPSDeviceState("TEMPORARILY_UNAVAILABLE", false);
                        LocalSettings.LocationCur = null;
                        LocalSettings.gpsAvailable = false;
                        break;
                    }
                    case LocationProvider.AVAILABLE: {
                        LogUtils.log("GPS:" + "AVAILABLE");
                        // AVAILABLE is reported to the server only on a change from unavailable,
                        // while the two loss states are reported every time they arrive.
                        if (!LocalSettings.gpsAvailable) {
                            AccountsManager.sendGPSDeviceState("AVAILABLE", true);
                        }
                        LocalSettings.gpsAvailable = true;
                        break;
                    }
                }
            }
        };

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            if (LocalSettings.isMainActivityExists()) {
                LocalSettings.showMessage(getResources().getText(R.string.MsgErrorNoGPS).toString(), MainActivity.thisActivity);
            }
            return;
        }

        boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A disabled provider only triggers a message; the listener is still registered, so
        // onProviderEnabled can pick up later.
        if (!isGPSProviderEnabled && LocalSettings.isMainActivityExists()) {
            LocalSettings.showMessage(getResources().getText(R.string.MsgErrorGPSNotEnabled).toString(), MainActivity.thisActivity);
        }

        if (!isGpsPermissionGranted()) return;

        Location location;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException | SecurityException e) {
            return;
        }
        updateWithNewLocation(location);
        // The distance threshold follows the last fix's accuracy but never drops below 5. An
        // accuracy of 3 gives 5, 12 gives 12, and no fix gives 5; updates come at most every 1000
        // ms.
        float minDistance = 5;
        if (location != null) {
            minDistance = location.getAccuracy();
        }
        if (minDistance < 5) {
            minDistance = 5;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, locationListener);
        } catch (IllegalArgumentException | SecurityException e) {
            // Both are reset when registration fails, so the listener-exists guard at the top
            // doesn't block a later start.
            locationManager = null;
            locationListener = null;
            return;
        }

        if (GPSStatusListener == null) {
            GPSStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Only satellite status events trigger a recount; start, stop and first-fix
                    // events are ignored.
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        updateSats();
                    }
                }
            };
            try {
                locationManager.addGpsStatusListener(GPSStatusListener);
            } catch (SecurityException e) {
                LogUtils.log("addGpsStatusListener error");
            }
        }
    }

    /**
     * Returns false only on API 23 or later when both coarse and fine location are denied; either
     * one granted is enough.
     */
    private boolean isGpsPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            LogUtils.log("No GPS permission");
            return false;
        }
        return true;
    }

     /**
      * Handles every fix, or null when the fix is lost. It stamps GPSLastUpdate, adds distance,
      * feeds the current order's taximeter and GPX track, and decides whether the fix becomes
      * LocalSettings.LocationCur. Each path broadcasts UpdateGPSState so the UI refreshes.
      */
     void updateWithNewLocation(Location location) {
 		boolean needle = false;

 		// With GPS off in settings, the current location is cleared without any broadcast.
 		if(LocalSettings.isGPSEnabled==false)
 		{
 			LocalSettings.LocationCur=null;
 			return;
 		}
 		
 		LocalSettings.GPSLastUpdate = System.nanoTime();

 		DriverAccount ADriverOnLineGPX = null;
 		if(LocalSettings.CurrentAccountZakaz!=-1)
 		{
 			try {
				ADriverOnLineGPX = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
			} catch (IndexOutOfBoundsException e) {
			}
 		}

 		float speed=0;		
 		double lastlat=0;
 		double difference=0;

 		if(location==null)
 		{
 			// On a lost fix the last position moves to LocationPrev, so the UI keeps the previous
 			// point while the current one is empty.
 			LocalSettings.LocationPrev=LocalSettings.LocationCur;
 			LocalSettings.LocationCur=null;
 			LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateGPSState", 0));
 			LogUtils.log("LocationCur=null");
 			return;
 		} else {

 			DecimalFormat coordinateFormat = new DecimalFormat("#.########");
 			LogUtils.log("Change lat="+coordinateFormat.format(location.getLatitude())+" lon="+coordinateFormat.format(location.getLongitude()));
 			speed = (float) (location.getSpeed()*3.6);
 			if(thisActivity!=null) {
 				int speedInt=(int)speed;
 			}

 			// Distance is added only when a previous fix exists and either the speed is above 1 or
 			// an order account is active. Small moves at a standstill with no order are therefore
 			// not counted.
 			if(LocalSettings.LocationCur!=null && (speed>1 || ADriverOnLineGPX!=null))
 			{   
 				lastlat = LocalSettings.LocationCur.getLatitude();

 				// gps2m's result is divided by 1000, so a result of 1500 adds 1.5 to AllDistance.
 				difference = LocalSettings.gps2m(
 						location.getLatitude(),
 						location.getLongitude(),
 						LocalSettings.LocationCur.getLatitude(),
 						LocalSettings.LocationCur.getLongitude()
 						) / 1000.0;
 				LocalSettings.AllDistance += difference;
 			}

 			if(ADriverOnLineGPX!=null)
 			{
 				// Fewer than three satellites in the last fix count marks the GPX track as lacking
 				// satellites; two gives false and three gives true.
 				if(LocalSettings.gpsSatsAvailable < 3) {
					ADriverOnLineGPX.GPXSetSatelliteAvailable(false);
				} else {
					ADriverOnLineGPX.GPXSetSatelliteAvailable(true);
				}
 				// A fix passes when the speed lies strictly between the account's min and max, or
 				// when filtering is off. With limits of 3 and 150, a speed of 36 passes and 2
 				// fails.
 				if((speed>ADriverOnLineGPX.JGPSMinSpeed && speed<ADriverOnLineGPX.JGPSMaxSpeed)
 						|| ADriverOnLineGPX.JGPSisFilterEnabled==false
 					)
 				{
 	 				needle = true;
 	 				double calculated = 0.0;
 	 				// Order distance grows only while the order is in state 8.
 	 				if(ADriverOnLineGPX.ZakazState==8) {
 	 					ADriverOnLineGPX.OrderDistance += difference;
 	 				}
 	 				
 					boolean addNewCoord = false;
 					if(ADriverOnLineGPX.isTaximeterProcess) {
 						
 						double diff = difference;
 						// When the plain distance is zero, or the stored track point differs from
 						// LocationCur's latitude, the step is measured from the last GPX point
 						// instead, provided one has been stored (a non-zero latitude).
 						if((difference==0.0 || ADriverOnLineGPX.GPXPrevLat!=lastlat) && ADriverOnLineGPX.GPXPrevLat!=0.0 && location!=null) {
 							diff=LocalSettings.gps2m(location.getLatitude(), location.getLongitude(), ADriverOnLineGPX.GPXPrevLat, ADriverOnLineGPX.GPXPrevLon) / 1000;
 						}
 						
 						addNewCoord = ADriverOnLineGPX.calcTaximeterPoint(diff, speed);
						if(addNewCoord && thisActivity!=null) {
                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("NEWGPX", true));
                        }
						if(location!=null) {
							if(LocalSettings.isSaveGPXFiles) {
								LocalSettings.pGPXFile.saveGPX(ADriverOnLineGPX.ZakazUniKey,location.getLatitude(), location.getLongitude(), LocalSettings.gpsSatsAvailable,
										coordinateFormat.format(diff)+"/speed="+coordinateFormat.format(speed)+"/lat_old="+coordinateFormat.format(ADriverOnLineGPX.GPXPrevLat)+"/lon_old="+coordinateFormat.format(ADriverOnLineGPX.GPXPrevLon)
										);
							}

							// The track point moves forward on every taximeter fix, whether or not
							// calcTaximeterPoint counted it.
							ADriverOnLineGPX.GPXPrevLat=location.getLatitude();
							ADriverOnLineGPX.GPXPrevLon=location.getLongitude();
						}
     					
 						if(diff>0 || addNewCoord==true) {
 							calculated = ADriverOnLineGPX.GetFinalPrice(true);
 							// A changed price is handed to the floating taximeter here: the UPDATE_TAXIMETER
 							// tick compares with this Price and so never sees a change made by a fix.
 							boolean priceChanged = (float)calculated!=ADriverOnLineGPX.Price;
 							ADriverOnLineGPX.Price=(float)calculated;
 							if(priceChanged)
 								LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra(EventType.TAXIMETER_PRICE_CHANGED.name(), new TaximeterPriceDto(ADriverOnLineGPX)));
 						}
 					} else {
 						// Outside the taximeter process, the GPX file is closed on each accepted
 						// fix.
 						if(LocalSettings.isSaveGPXFiles)
 							LocalSettings.pGPXFile.closeFile();
 					}
 				} else {
 					// This branch runs only with an order account present, so needle becomes
 					// false. A fix rejected by the speed filter then replaces LocationCur only
 					// when there is no current location at all.
 					needle = (ADriverOnLineGPX==null);
 				}

 			} else {
 				//Нет заказов - передаем любую точку в мобильный сервис
 	 			needle = true;
 			}

 			if (needle == true
 					|| LocalSettings.LocationCur==null) { 			
 				double lon = 0.0;
 				double lat = 0.0;

 				lat = location.getLatitude();
 				lon = location.getLongitude();

 				// A fix with the same coordinates as the last stored one is not copied again. A
 				// copy is stored rather than the fix object the listener delivered.
 				if((LocalSettings.LastLat!=lat || LocalSettings.LastLon!=lon)) {
 					LocalSettings.LocationPrev=LocalSettings.LocationCur;
 					LocalSettings.LocationCur = null;
 					LocalSettings.LocationCur = new Location(location);

 					LocalSettings.LastLat=lat;
 					LocalSettings.LastLon=lon;
 					LogUtils.log("set last lat="+coordinateFormat.format(lat)+" lon="+coordinateFormat.format(lon));
 				}
 			}
 		}
 		LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateGPSState", 0));
 	}

    /**
     * Saves the previous count in gpsSatsOld before recounting, so a change between two status
     * events can be seen. Only satellites used in the fix are counted.
     */
    private void updateSats() {
        if (!LocalSettings.isGPSEnabled) {
            LocalSettings.gpsSatsAvailable = 0;
            return;
        }
        LocalSettings.gpsSatsOld = LocalSettings.gpsSatsAvailable;
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        int satsAvailable = 0;
        if (gpsStatus != null && gpsStatus.getSatellites() != null) {
            for (GpsSatellite oneSat : gpsStatus.getSatellites()) {
                if (oneSat.usedInFix()) {
                    satsAvailable++;
                }
            }
        }
        LocalSettings.gpsSatsAvailable = satsAvailable;
        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("GpsSatUpdate", LocalSettings.gpsSatsAvailable));
    }

     // Показать сообщение
     void ShowPopupWindowMsg(final Activity activity, String MsgStr, String AccountName, String dt, final int ETextMessageType,final int Account){
     	// Shows one incoming text message over the given activity. Message type 2 adds an answer
     	// button that opens MessageItemActivity, type 3 relabels it and sends JTGO without opening
     	// anything, and any other type hides the button.
     	if(popupWindow!=null)
     		return;
     	
         try {
         	    LayoutInflater layoutInflater = (LayoutInflater)activity
                                 .getSystemService(LAYOUT_INFLATER_SERVICE);

         	    final View popupView = layoutInflater.inflate(R.layout.popup_window_msg, null);
                 // The fixed 300×370 size given to the constructor is at once replaced by
                 // wrap-content. The true argument makes the popup focusable, so it takes input
                 // from the activity below.
                 popupWindow = new PopupWindow(popupView, 300, 370, true);

                 popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                 popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                
                 ((TextView)popupView.findViewById(R.id.POPUP_LABEL_ACCOUNT)).setText(AccountName);
                 ((TextView)popupView.findViewById(R.id.POPUP_LABEL_MSG)).setText(MsgStr);
                 ((TextView)popupView.findViewById(R.id.POPUP_LABEL_DATE)).setText(dt);

                 popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                 Button btnAnswer = (Button)popupView.findViewById(R.id.POPUP_BUTTON_MSG_ANSWER);
                 if(ETextMessageType==2 || ETextMessageType==3) {
                	 if(ETextMessageType==3) {
                		 btnAnswer.setText(thisActivity.getResources().getText(R.string.Rates).toString());
                	 }
	                 btnAnswer.setOnClickListener(new OnClickListener() {
	
	                     @Override
	                     public void onClick(View v) {
	                         if (popupWindow != null) {
	                             popupWindow.dismiss();
	                         }
	                         
	                         popupWindow = null;
	                         
	                         Intent i=null;
	                         Bundle b = new Bundle();
	                 		 b.putInt("AccId", Account);
	
	                		 if(ETextMessageType==2) {
	                			i=new Intent(getBaseContext(), MessageItemActivity.class);			            		
	                		 }
	
	                		 if(ETextMessageType==3) {
	                			 DriverAccount a=null;
	                			 try {
	                				 a = AccountsManager.getAccountByKey(Account);
	                			 } catch (IndexOutOfBoundsException e) {
	                				 // An account that can't be found closes the popup without
	                				 // sending anything.
	                				 return;
	                			 }
	                			 if(a==null)
	                				 return;
	                			 a.sendTCPCommand("JTGO");
	                			 return;								 
	                		 }
	                		 					        					 
	                		 i.putExtras(b);					
	                		 StartActivityFromService(i);
	                     }}); 				                 
                 } else {
                	 btnAnswer.setVisibility(View.GONE);
                 }

                 Button btnExit=(Button)popupView.findViewById(R.id.POPUP_BUTTON_MSG_OK);
                 btnExit.setOnClickListener(new OnClickListener(){

                 @Override
                 public void onClick(View v) {
                 	if (popupWindow != null) {
                         popupWindow.dismiss();
                     }
                     popupWindow = null;
                 }});
         } catch (Exception e) {
         	
             e.printStackTrace();
             popupWindow = null;
         }


    }

     /**
      * Static, so it reads resources through thisActivity, which must be set. The order is marked
      * as waiting for confirmation and PREG is sent before the dialog appears. Yes sends PREI with
      * the same quoted key, and No only closes. For KEY 42 both commands carry KEY="42".
      */
     static void ShowConfirmPredvOrderDialog(Context thisContext,final int KEY, final int Acc) {
    	LogUtils.log("ShowConfirmPredvOrderDialog");
     	if(thisContext==null)
 			return;

 		DriverAccount accTemp = null;
 		try {
 			accTemp = AccountsManager.getAccountByKey(Acc);
 		} catch (IndexOutOfBoundsException e) {
 			return;
 		}
 		final DriverAccount Acc2 = accTemp;

 		if(Acc2==null)
 			return;

 		// A key that isn't among the account's own orders ends the call with nothing sent.
 		Order orderNew = Acc2.MyOrdersObject.getOrderByKey(KEY);    	

 		if(orderNew==null)
 			return;

 		orderNew.isPredvWaitConfirmGet=true;
 		final String KEY2=Integer.toString(KEY);
 		Acc2.sendTCPCommand("PREG KEY=\""+KEY2+"\"");

         AlertDialog.Builder builder = null;
         builder = new AlertDialog.Builder(thisContext);   	
		builder            
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(thisActivity.getResources().getText(R.string.Warning).toString())
		.setMessage(thisActivity.getResources().getText(R.string.AlertPredvConfirm).toString()+" "+orderNew.trace)
		.setPositiveButton(thisActivity.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	Acc2.sendTCPCommand("PREI KEY=\""+KEY2+"\"");
		    	dialog.dismiss();
		    }
		})
		.setNegativeButton(thisActivity.getResources().getText(R.string.No).toString(), null)
		.create()
		.show();
 	}

     /**
      * Shows an alert naming the given call sign. The map button appears only when both
      * coordinates are non-zero, and it asks the main activity, through a broadcast, to show that
      * point; without a main activity the tap only closes the popup.
      */
     void showPopupWindowAlert(Activity activity, String CallSignStr, final double lat, final double lon) {
    	 if(popupWindow!=null)
     		return;
     	
         try {
        	 LayoutInflater layoutInflater = (LayoutInflater)activity
                                 .getSystemService(LAYOUT_INFLATER_SERVICE);

        	 final View popupView = layoutInflater.inflate(R.layout.popup_window_alert, null);
             popupWindow = new PopupWindow(popupView, 300, 370, true);

             popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
             popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            
             ((TextView)popupView.findViewById(R.id.POPUP_LABEL_ALERT_MSG)).setText(getResources().getText(R.string.Attack).toString()+ ": "+CallSignStr);                
             popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            
             Button btnMap = (Button) popupView.findViewById(R.id.POPUP_BUTTON_ALERT_MAP);
             if(lat != 0.0 && lon != 0.0) {
            	 btnMap.setOnClickListener(new OnClickListener() {
            		 @Override
            		 public void onClick(View v) {
            			 if (popupWindow != null) {
            				 popupWindow.dismiss();
            			 }
            			 popupWindow = null;
            			 if(LocalSettings.isMainActivityExists()) {
                 			Intent i=new Intent(MessageServiceAction.ACTIVITY.name()).putExtra(EventType.ALERT.name(),0);
                 			i.putExtra("lat", lat);
                 			i.putExtra("lon",lon);
                 			LocalMessageService.sendBroadCast(i);
            			 }
            		 }
            	 });
             } else {
            	 btnMap.setVisibility(View.GONE);
             }
             Button btnExit = (Button) popupView.findViewById(R.id.POPUP_BUTTON_ALERT_CLOSE);
             btnExit.setOnClickListener(new OnClickListener() {
            	 @Override
            	 public void onClick(View v) {
            		 if (popupWindow != null) {
            			 popupWindow.dismiss();
            		 }
            		 popupWindow = null;
            	 }
             });
         } catch (Exception e) {
       	 LogUtils.log("Error while show alert popup window "+e.getMessage());
       	 popupWindow = null;
         }
    }	

     
 	/**
 	 * Runs at most once per account and is skipped when the account's list is empty or a blocking
 	 * dialog is already open. It matches the package name of every launchable installed app
 	 * against the list and joins the labels of the matches. Two matches give "A, B".
 	 */
 	public void CheckDriverClientDisabledApp(DriverAccount a){
 		if(a==null)
 			return;
 		if(a.isDriverClientDisabledAppChecked)
 			return;
 		
 		if(a.DriverClientDisabledApp.size()==0)
 			return;

 		 if(this.ADCDisabledApp!=null)
 		 {
 			 return;
 		 }
 		 
 		 LogUtils.log("CheckDriverClientDisabledApp START");

 		a.DriverClientDisabledAppNames.clear();
 		PackageManager packageManager = getPackageManager();
 		String AppNames="";
 		
 		for (ApplicationInfo packageInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
 			Intent i=packageManager.getLaunchIntentForPackage(packageInfo.packageName);
 			if(i==null || i.equals(""))
 				continue;
 			
 			for(int ikvo=0;ikvo<a.DriverClientDisabledApp.size();ikvo++)
 			{
 				String appDis=null; 				
 				try {
 					appDis = a.DriverClientDisabledApp.get(ikvo);
 				} catch (IndexOutOfBoundsException e) {
 					break;
 				}
 				
 				if(appDis==null)
 					continue;
 				if(appDis.equals(packageInfo.packageName))
 				{
 	 				  String applicationName = packageManager.getApplicationLabel(packageInfo).toString();
 	 				  
 	 				  if(AppNames.length()>0)
 	 					  AppNames+=", ";
 	 				  AppNames+=applicationName;

 			          a.DriverClientDisabledAppNames.add(applicationName);
 	 				  
 		 			LogUtils.log("CheckDriverClientDisabledApp Found "+ applicationName);
 				}
 			}
 		}
 		LogUtils.log("CheckDriverClientDisabledApp END");
 		
		// The account is marked as checked even when nothing matched, so the scan isn't repeated
		// for it.
		a.isDriverClientDisabledAppChecked=true;
		
 		if(a.DriverClientDisabledAppNames.size()==0)
 			return;
 		
		// Setting the global flag makes most receiver branches and the provider-disabled handler
		// stop opening screens for the rest of the process.
		AccountsManager.isDriverClientDisabledAppChecked=true;
 		
		AccountsManager.appNamesList=AppNames;
		
		a.sendTCPCommand("LOGG INFO=\""+AppNames+"\"");

 		Activity thisActivityTemp=LocalSettings.currentOnTopActivity;
 		
 		// Without an activity on top, no dialog appears, but the flags and the LOGG report stay in
 		// effect.
 		if (thisActivityTemp==null)
 			return;
 		
 		// Not cancelable, so the only way out is Exit, which stops the whole service and process.
 		this.ADCDisabledApp = new AlertDialog.Builder(thisActivityTemp)	
 				.setIcon(android.R.drawable.ic_dialog_alert)
 				.setTitle(thisActivity.getResources().getText(R.string.Warning).toString())
 				.setMessage(thisActivity.getResources().getText(R.string.DisabledAppError).toString()+" "+AppNames)
 				.setPositiveButton(thisActivity.getResources().getText(R.string.Exit).toString(), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int whichButton) {
 						dialog.dismiss();
 						ADCDisabledApp=null;
 						stopService();
 					}
 				})
 				.setCancelable(false)
 				.create();
 		
 		this.ADCDisabledApp.show();
 	}

 	/**
 	 * Any value of the mock-location setting other than "0" counts as on.
 	 */
 	public boolean isMockSettingsON(Context context) {
 	    // returns true if mock location enabled, false if not enabled.
 	    if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
 	        return false;
 	    else
 	        return true;
 	}

 	/**
 	 * Collects the labels of other installed apps that request ACCESS_MOCK_LOCATION, joined by ",
 	 * ". This app is excluded, and a package that disappears during the scan is logged and
 	 * skipped.
 	 */
 	public String areThereMockPermissionApps(Context context) {
  	    String list="";
    	PackageManager pm = context.getPackageManager();
 	    List<ApplicationInfo> packages =
 	            pm.getInstalledApplications(PackageManager.GET_META_DATA);

 	    for (ApplicationInfo applicationInfo : packages) {
 	        try {
 	            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
 	                    PackageManager.GET_PERMISSIONS);

 	            // Get Permissions
 	            String[] requestedPermissions = packageInfo.requestedPermissions;

 	            if(requestedPermissions != null) {
 	                for (int i = 0; i < requestedPermissions.length; i++) {
 	                    if (requestedPermissions[i]
 	                            .equals("android.permission.ACCESS_MOCK_LOCATION")
 	                            && !applicationInfo.packageName.equals(context.getPackageName())) {
 	       	      		   if(list.length()!=0) {
	    	      			   list+=", ";
	    	      		   }	    	      		   
	    	      		   list+=pm.getApplicationLabel(applicationInfo).toString();
 	                    }
 	                }
 	            }
 	        } catch (PackageManager.NameNotFoundException e) {
 	            LogUtils.log("NameNotFoundException "+e.getMessage());
 	        }
 	    }

 	    return list;
 	}
 	
 	/**
 	 * The blocking dialog shared by the disabled-app and mock-location checks; while it is
 	 * non-null, neither check starts again.
 	 */
 	private AlertDialog ADCDisabledApp =null;
     /**
      * Only the mock-location setting is checked. An empty warning text from resources counts as
      * no finding.
      */
     void checkGPSFake(Context thisContext)	{
   	   LogUtils.log("checkGPSFake");
   	   if(this.ADCDisabledApp!=null)
   	   {
   		   return;
   	   }

   	   String message = "";
   	   String messageTemp="";
   	   
   	   if(thisContext==null)
   		   return;

	  if(isMockSettingsON(thisContext)==true) {					
		  messageTemp=thisContext.getText(R.string.ErrorGPSMockLocation).toString();
		  if(messageTemp.length()>0) {
			  message +=messageTemp;
		  }
	  }

   	   if(message.length()==0)
   		   return;

   	   // With no activity on top to hold a dialog, a detected mock setting stops the service at
   	   // once instead of asking first.
   	   AccountsManager.isGPSFakeDetected=true;

   	   Activity thisActivityTemp=LocalSettings.currentOnTopActivity;
   	   if (thisActivityTemp==null)	{
   		   stopService();
   		   return;
   	   }

   	   this.ADCDisabledApp = new AlertDialog.Builder(thisActivityTemp)	
   			   .setIcon(android.R.drawable.ic_dialog_alert)
   			   .setTitle(thisContext.getText(R.string.Warning).toString())
   			   .setMessage(message)
   			   .setPositiveButton(thisContext.getText(R.string.Exit).toString(), new DialogInterface.OnClickListener() {
   				   public void onClick(DialogInterface dialog, int whichButton) {
   					   dialog.dismiss();
   					   ADCDisabledApp=null;
   					   stopService();
   				   }
   			   })
   			   .setCancelable(false)
   			   .create();

   	   this.ADCDisabledApp.show();
   }

     /**
      * DIRECTION is 3 when DriverKey is 0 and 1 otherwise; for example, DriverKey 0 sends 3 and
      * DriverKey 57 sends 1. The activity parameter isn't used, because the player starts through
      * the application context.
      */
     private void ShowPopupWindowMsgRadio(final Activity activity, int MsgKey ,int DriverKey, int CallSign,int Account)
     {
 		int direction=1;
 		if(DriverKey==0) {
 			direction=3;			
 		}

 		Bundle b = new Bundle();
 		b.putInt("AccId", Account);
 		b.putInt("KEY", MsgKey);
 		b.putInt("DIRECTION", direction);
 		b.putInt("DRIVER", DriverKey);
 		b.putInt("CALLSIGN", CallSign);

 		Intent i=new Intent(this, RadioMessagePlayActivity.class);
 		i.putExtras(b);
 		StartActivityFromService(i);
     }     

}
