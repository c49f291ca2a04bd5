/*
 * Runs the driver's main screen. It hosts a tab pager of fragments, an options menu of actions for
 * the order on the account keyed by LocalSettings.CurrentAccountZakaz, and a status panel with
 * clock, order timer, speed, satellite count, battery and per-account connection icons. onCreate
 * loads settings, starts and binds NotifyService and schedules a one-minute repeating alarm that
 * restarts it. onResume registers a battery receiver and a local receiver that dispatches ACTIVITY
 * broadcasts by which extra they carry, and onPause unregisters both. Most changes reach the
 * fragments through MainActivityPagerAdapter.RefreshElementData or ReloadData with a fragment type
 * and a tag string, while shared state lives in static fields of LocalSettings and
 * AccountsManager.
 */
package eldeno.noorex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.config.Configuration;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.dto.TaximeterPriceDto;
import eldeno.noorex.events.EventType;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.fragments.MainActivityPagerAdapter;
import eldeno.noorex.models.Address;
import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.models.LoginType;
import eldeno.noorex.models.MapType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.services.OverlayShowingService;
import eldeno.noorex.services.PermissionService;
import eldeno.noorex.services.PermissionServiceImpl;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.RandomValue;
import eldeno.noorex.utils.TypeUtils;

import yandex.YaNaviStarter;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Milliseconds between hiding or showing the action bar and tabs and applying the matching
     * system UI flags; hide_action_layouts and show_action_layouts each post their second step
     * with this delay.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * In full-screen mode, how long the bars stay visible after the last touch or status-panel tap
     * before mHideRunnable hides them again; dispatchTouchEvent restarts this countdown on every
     * touch.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Request code handed to permissionService.requestPermissions in checkPermission;
     * onRequestPermissionsResult returns at once for any other code, so results of other requests
     * are not handled there.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 10001;

    /**
     * Static handle to the resumed instance: onResume sets it and onPause nulls it, so it is
     * non-null only between those two calls. Runnables posted from onResume check it before
     * starting activities, the WAVE_LOAD_PROGRESS branch passes it as the dialog owner, and the QR
     * popup finishes through it.
     */
    public static MainActivity thisActivity = null;

    private Menu mainMenu;

    /**
     * Holds the last logo decoded by GetLogoAsyncTask; onPostExecute stores it here before
     * wrapping it in a BitmapDrawable for the action bar icon.
     */
    private Bitmap logoBitmap;

    /**
     * True after show_action_layouts and false after hide_action_layouts; toggle reads it to
     * choose the opposite action.
     */
    private boolean mVisible;

    /**
     * Guards onResume so the add-account screen is opened at most once per instance when
     * AccountsManager.driverAccountList is empty; it is never reset, so returning from that screen
     * without adding an account does not reopen it.
     */
    boolean isActivityAccountAddStarted = false;
    private boolean isOverlayPermissionRequested = false;
    /**
     * Mirrors the latest value from onWindowFocusChanged; public so code outside this class can
     * tell whether the window currently has focus.
     */
    public boolean activityHasFocus  = false;

    /**
     * Non-null exactly while the PIN popup is shown: ShowPopupWindowEnterPIN returns early when it
     * is set, and both PIN buttons in onClick dismiss it and set it back to null.
     */
    private PopupWindow popupWindowEnterPIN = null;
    /**
     * Non-null while the QR login popup is shown; showPopupWindowLoginQR returns early when it is
     * set, its OK, scan and exit buttons null it, and onDestroy dismisses it so the popup does not
     * outlive the window.
     */
    private PopupWindow popupWindowLoginQR = null;
    //-------------------------------------------------
    private BroadcastReceiver brReceiver = null;
    /**
     * Both receivers are created and registered in onResume only when null and unregistered and
     * nulled in onPause, so null means not registered; brReceiver goes through
     * LocalMessageService, batteryReceiver through the platform.
     */
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Flipped by each updateStatusPanel call made while there is no current order and free orders
     * exist, so the logo frame alternates red and transparent on every clock tick. Example: three
     * ticks with free orders give transparent, red, transparent.
     */
    private boolean freeOrderLightOn = true;

    private FrameLayout mainFrameLayoutLogo = null;
    private ImageView imageSat = null;
    private TextView mainTimerOrder = null;
    private TextView mainKmH = null ;
    private TextView mainSatCount = null ;
    private LinearLayout mainAlertSatellitesLayout = null ;
    private LinearLayout mainLayout = null ;
    private RelativeLayout mainLayoutStatus = null ;
    private View mActionBarCustomView = null;

    /**
     * Non-null while the disabled-app alert is up; showDisableAppAlert creates at most one, and
     * onPause dismisses it so it is rebuilt on the next onResume if still needed.
     */
    private AlertDialog alertDialogDisabledApp = null;

    /**
     * Progress dialog owned through LocalSettings.showWindowProgress: each WAVE_LOAD_PROGRESS
     * broadcast passes the current value in and stores the returned one, and onPause dismisses and
     * clears it.
     */
    private ProgressDialog progressBarWAV = null;
    /**
     * Last LPSRCLOGO value seen by updateStatusPanel. A logo download starts only when the current
     * order's value differs from this one, so the image is fetched once per change rather than on
     * every clock tick; "" means no logo is shown.
     */
    private String lpSrcLogo = "";

    //-------------------------------------------------
    private MainActivityPagerAdapter mCustomPagerAdapter = null;//адаптер
    private ViewPager mViewPager = null;                        //ViewPager
    private TabLayout tabLayout = null;                         //заголовки

    /**
     * Set by serviceConnection once binding completes and cleared on disconnect; non-null is the
     * test for "still bound" in onStop and onDestroy, so unbindService is not called twice.
     */
    private NotifyService pNotifyService = null ;
    /**
     * Permission checks and requests go through this single instance: checkPermission on every
     * resume, the phone-call menu item and the QR scan button.
     */
    private PermissionService permissionService = new PermissionServiceImpl();

    /**
     * Binding callbacks for NotifyService. The binder is cast to NotifyService.MyBinder, so the
     * service must return that binder type from onBind; the reference arrives asynchronously after
     * bindService in onCreate, not during it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            pNotifyService = ((NotifyService.MyBinder) iBinder).getService();
            LogUtils.log("MainActivity.onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            pNotifyService = null;
            LogUtils.log("MainActivity.onServiceDisconnected");
        }
    };

    /**
     * Builds the screen once per instance. The pager adapter is created before super.onCreate
     * because restoring saved fragments there calls onAttachFragment, which returns early when
     * mCustomPagerAdapter is null; with the adapter in place, restored fragments are registered
     * with it. Afterwards it loads settings, wires the views, starts and binds NotifyService, may
     * open the custom-account screen, builds the action bar and schedules the alarm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogUtils.log("onCreate MainActivity");
        if(mCustomPagerAdapter == null)
        {
            mCustomPagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager(),this);
        }
        super.onCreate(savedInstanceState);
        // A new instance starts in the non-exiting state; the exit menu, back-dialog confirmation,
        // StopNNotifyService and the QR exit button set this flag to true again.
        LocalSettings.isExitState = false;
        ExceptionHandler.register(this, "http://reports.example/error_report.php");

        LocalSettings.VersionClientDisplay = getVersionName(this);
        Configuration.getInstance().setUserAgentValue("O-Taxi "+ LocalSettings.VersionClientDisplay);
        LocalSettings.android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // LocalSettings is static, so defaults and saved settings are loaded only the first time
        // in the process; recreating the activity, for example after rotation, keeps the values
        // already in memory.
        if(!LocalSettings.isLoadSettings) {
            LocalSettings.loadDefault(this);
            LocalSettings.loadSettings(this);
        }
        if(!LocalSettings.isScreenRotate)
        {
            // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so when screen rotation is turned
            // off in the settings the screen is locked to landscape.
            setRequestedOrientation(0);
        }
        setContentView(R.layout.main);
        // Keeps the display on for as long as this window is visible, so the panel and map stay
        // readable while driving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mainFrameLayoutLogo = (FrameLayout) findViewById(R.id.MainFrameLayoutLogo);
        imageSat = (ImageView) findViewById(R.id.ImageSat);
        mainKmH = (TextView) findViewById(R.id.MainKmH);
        mainKmH.setText("");
        mainSatCount = (TextView) findViewById(R.id.MainSatCount);
        //--------------------------------------------------------------------
        mainAlertSatellitesLayout = (LinearLayout) findViewById(R.id.MAIN_ALERT_SATELLITES_LAYOUT);
        //--------------------------------------------------------------------
        mViewPager = (ViewPager) findViewById(R.id.main_activity_pager);
        // Keeps up to five pages on each side of the visible one created, so fragments off screen
        // stay in memory while refresh calls target them.
        mViewPager.setOffscreenPageLimit(5);
        // InitAdapter runs only when the adapter has no pages, so it never adds a second set;
        // onResume repeats the same guard before setting the saved tab.
        if (mCustomPagerAdapter.getCount() == 0) {
            mCustomPagerAdapter.InitAdapter();
        }
        mCustomPagerAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mCustomPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
        //--------------------------------------------------------------------
        ((ImageView) findViewById(R.id.ImageSocket0)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ImageSocket1)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ImageSocket2)).setVisibility(View.GONE);
        //--------------------------------------------------------------------
        mainTimerOrder = (TextView) findViewById(R.id.MainTimerOrder);
        mainTimerOrder.setText("");
        //--------------------------------------------------------------------
        if (startService(new Intent(getApplicationContext(), NotifyService.class)) == null) {
            LogUtils.log("NotifyService start new instance");
        } else {
            LogUtils.log("NotifyService already start");
        }

        // BIND_AUTO_CREATE creates the service if needed; pNotifyService stays null until
        // onServiceConnected runs later on the main thread.
        bindService(new Intent(this, NotifyService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // When AccountsManager reports an account through checkAccCustomExists, its edit screen
        // opens straight away with the account key under "AccId", the same extra every account
        // screen here reads.
        DriverAccount pCheckUniAccount = AccountsManager.checkAccCustomExists();
        if (pCheckUniAccount != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("AccId", pCheckUniAccount.accountInnerKey);
            Intent intent = new Intent(MainActivity.this
                    , AccountItemActivity.class
            );
            intent.putExtras(bundle);
            startActivity(intent);
        }
        //панель
        final ActionBar bar = getSupportActionBar();
        bar.setTitle(getResources().getText(R.string.ELDENO).toString());
        bar.setDisplayShowHomeEnabled(false);
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent and installed as the action bar's custom view; onResume shows
        // or hides it from LocalSettings.isSOSButtonOnMainActivity, and its SOS button is handled
        // by onClickEvent.
        mActionBarCustomView = mInflater.inflate(R.layout.main_action_bar_custom, null);
        bar.setCustomView(mActionBarCustomView);
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so the
        // title and home icon are hidden; updateStatusPanel and GetLogoAsyncTask later switch the
        // home icon on or off to show an account logo.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mainLayout = (LinearLayout) findViewById(R.id.MAIN_LAYOUT);
        mainLayoutStatus = (RelativeLayout) findViewById(R.id.MAIN_LAYOUT_STATUS);
        // In full-screen mode a tap on the status panel brings back the action bar and tabs and
        // schedules them to hide again after AUTO_HIDE_DELAY_MILLIS; outside full-screen the tap
        // does nothing.
        mainLayoutStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocalSettings.isFullScreen) {
                    show_action_layouts();
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
        });
        //--------------------------------------------------------------------
        setAlarmService();
    }

    /**
     * Opens the system screen where the user grants drawing over other apps for this package. Only
     * API 23 and above have that per-app switch, so older versions and a null activity do nothing;
     * the result arrives in onActivityResult, which only logs.
     */
    private void requestSystemAlertPermission(Activity context_, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context_ != null) {
                LogUtils.log("requestSystemAlertPermission Build.VERSION.SDK_INT = " + Integer.toString(Build.VERSION.SDK_INT));
                String packageName_ = context_.getPackageName();
                Intent mIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName_));
                context_.startActivityForResult(mIntent, requestCode);
            }
        }
    }

    /**
     * Before API 23 overlay permission comes with installation, so true is returned; from 23 on
     * Settings.canDrawOverlays gives the live state. onPause and onResume both call this before
     * using OverlayShowingService or asking for the permission.
     */
    private boolean isSystemAlertPermissionGranted(Context context_) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context_);
        } else {
            return true;
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtils.log("onSaveInstanceState MainActivity");
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        super.onRestoreInstanceState(savedInstanceState);
        LogUtils.log("onRestoreInstanceState MainActivity");
    }

    /**
     * Every touch anywhere in the window restarts the auto-hide countdown in full-screen mode, so
     * the bars stay up while the user is interacting; the event itself is still dispatched
     * normally.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (LocalSettings.isFullScreen) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Receives clicks from the two PIN popup buttons, which ShowPopupWindowEnterPIN wires to this
     * activity; other view ids fall through without effect.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.POPUP_BUTTON_ENTER_PIN_CANCEL:
                if (popupWindowEnterPIN != null) {
                    popupWindowEnterPIN.dismiss();
                }
                popupWindowEnterPIN = null;
                break;
            case R.id.POPUP_BUTTON_ENTER_PIN_OK:
                // The PIN is sent only when it is non-empty, a current order account is found and
                // its ZakazUniKey is non-zero. Example: PIN 1234 on order 57 sends SPIN PIN="1234"
                // ORDERKEY="57" over that account's TCP connection.
                EditText et = (EditText) popupWindowEnterPIN.getContentView().findViewById(R.id.POPUP_PIN);
                String str_pin = et.getText().toString();
                if (str_pin.length() > 0) {
                    DriverAccount pAcc = null;
                    try {
                        // A failed lookup, by exception or null result, leaves pAcc null so
                        // nothing is sent and the popup still closes below.
                        pAcc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    if (pAcc != null) {
                        if (pAcc.ZakazUniKey != 0) {
                            pAcc.sendTCPCommand("SPIN PIN=" + "\"" + str_pin + "\"" + " ORDERKEY=" + "\"" + Integer.toString(pAcc.ZakazUniKey) + "\"");
                        }
                    }
                }
                // The popup closes and the field is cleared on every OK press, whether or not a
                // command went out, so the menu item can open a fresh popup.
                if (popupWindowEnterPIN != null) {
                    popupWindowEnterPIN.dismiss();
                }
                popupWindowEnterPIN = null;
                break;
        }
    }

    /**
     * Rebuilt whenever viewCurrentZakaz calls supportInvalidateOptionsMenu, so visibility follows
     * the current order. The order-actions submenu appears only when CurrentAccountZakaz is not
     * -1; each per-order item is first hidden and then shown only when the current account's flags
     * allow it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        mainMenu = menu;
        inflater.inflate(R.menu.menu_main_activity, menu);
        MenuItem mi_order_actions = menu.findItem(R.id.menu_main_activity_order_actions);
        if (LocalSettings.CurrentAccountZakaz == -1) {
            mi_order_actions.setVisible(false);
        } else {
            mi_order_actions.setVisible(true);
        }

        // The cached order-status item is shown only while LocalSettings holds at least one cached
        // entry.
        MenuItem mi_alert = menu.findItem(R.id.menu_main_activity_orders_status_cache);
        if (LocalSettings.getCountOrderCache() == 0) {
            mi_alert.setVisible(false);
        } else {
            mi_alert.setVisible(true);
        }

        mi_alert = menu.findItem(R.id.menu_main_activity_alert);
        // In the local-only taximeter flavor there is no server side, so the alert, last-orders
        // and ads items are hidden.
        if (FlavorUtils.isLocalOnlyTaximeter()) {
            mi_alert.setVisible(false);
            mi_alert = menu.findItem(R.id.menu_main_activity_last_orders);
            mi_alert.setVisible(false);
            mi_alert = menu.findItem(R.id.menu_main_activity_ads);
            mi_alert.setVisible(false);
        }
        mi_alert.setVisible(false);

        if (LocalSettings.CurrentAccountZakaz == -1) {
            return true;
        }
        DriverAccount pAccZakaz = null;
        pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        if (pAccZakaz == null) {
            return true;
        }
        // All per-order items start hidden; the checks below then turn on only those that fit this
        // account, so items that fit a previous order are hidden again after a rebuild.
        MenuItem mi_order_change_rate = menu.findItem(R.id.menu_main_activity_order_change_rate);
        mi_order_change_rate.setVisible(false);

        MenuItem mi_order_waste = menu.findItem(R.id.menu_main_activity_order_waste);
        mi_order_waste.setVisible(false);

        MenuItem mi_order_card_client = menu.findItem(R.id.menu_main_activity_order_card_client);
        mi_order_card_client.setVisible(false);

        MenuItem mi_order_phone_call = menu.findItem(R.id.menu_main_activity_order_phone_call);
        mi_order_phone_call.setVisible(false);

        MenuItem mi_order_reject = menu.findItem(R.id.menu_main_activity_order_reject);
        mi_order_reject.setVisible(false);

        MenuItem mi_order_to_km = menu.findItem(R.id.menu_main_activity_order_to_km);
        mi_order_to_km.setVisible(false);

        MenuItem mi_order_to_hour = menu.findItem(R.id.menu_main_activity_order_to_hour);
        mi_order_to_hour.setVisible(false);

        MenuItem mi_order_other_service = menu.findItem(R.id.menu_main_activity_order_other_service);
        mi_order_other_service.setVisible(false);

        MenuItem mi_order_enter_pin = menu.findItem(R.id.menu_main_activity_order_enter_pin);
        mi_order_enter_pin.setVisible(false);

        MenuItem mi_order_map_show_route_from = menu.findItem(R.id.menu_main_activity_order_map_show_route_from);
        mi_order_map_show_route_from.setVisible(false);

        MenuItem mi_order_map_show_route_to = menu.findItem(R.id.menu_main_activity_order_map_show_route_to);
        mi_order_map_show_route_to.setVisible(false);

        MenuItem mi_order_bank_card_payment = menu.findItem(R.id.menu_main_activity_order_bank_card_payment);
        mi_order_bank_card_payment.setVisible(false);

        MenuItem mi_order_route_edit = menu.findItem(R.id.menu_main_activity_order_route_edit);
        mi_order_route_edit.setVisible(false);


        if (pAccZakaz.isUseBankCardPayment)
        {
            mi_order_bank_card_payment.setVisible(true);
        }

        // Items that need the server (route edit, client card, phone, reject, hour or km mode,
        // other services, PIN, rate change) are offered only for network accounts; a local account
        // gets only the idle toggle in the else branch below.
        if (!pAccZakaz.isLocal) {
            if(pAccZakaz.isAddressEditableByDriver) {
                mi_order_route_edit.setVisible(true);
            }
            // The client-card item appears either when the account allows entering a card, or when
            // a card number is already set (Card > 0) and the account allows showing it.
            if (pAccZakaz.isEnterClientCard)
            {
                mi_order_card_client.setVisible(true);
            } else {
                if (pAccZakaz.Card > 0)
                {
                    if (pAccZakaz.isShowClientCard) {
                        mi_order_card_client.setVisible(true);
                    }
                }
            }
            if (pAccZakaz.Phone.length() > 0) {
                mi_order_phone_call.setVisible(true);
            }
            // Rejecting is offered only before the taximeter has started counting; once
            // isTaximeterProcess is true the item stays hidden.
            if (pAccZakaz.JOtkazOtZakaza && !pAccZakaz.isTaximeterProcess) {
                mi_order_reject.setVisible(true);
            }
            // For taximeter orders the idle toggle appears only while counting and with a non-zero
            // StopPrice; its icon is cog_delete while the calc type is IDLE, since pressing it
            // then stops idle billing, and cog_add otherwise. Non-taximeter orders instead get
            // hour or km mode items when not already in that mode and the server flags allow.
            if(pAccZakaz.isTaximeter)
            {
                if(pAccZakaz.isTaximeterProcess && (pAccZakaz.StopPrice != 0))
                {
                    mi_order_waste.setVisible(true);
                    if (pAccZakaz.getCurrentCalcType() == GpxCalcType.IDLE)
                    {
                        mi_order_waste.setIcon(R.drawable.cog_delete);
                    } else
                    {
                        mi_order_waste.setIcon(R.drawable.cog_add);
                    }
                }
            } else
            {
                if (!pAccZakaz.hourpay) {
                    if (pAccZakaz.JShowHourZakaz) {
                        mi_order_to_hour.setVisible(true);
                    }
                }
                if (!pAccZakaz.isKmEnabled) {
                    if (pAccZakaz.JShowKmZakaz) {
                        mi_order_to_km.setVisible(true);
                    }
                }
            }
            if (pAccZakaz.OtherServicesObject.Value.size() > 0) {
                mi_order_other_service.setVisible(true);
            }

            if (pAccZakaz.JShowEnterPIN)
            {
                mi_order_enter_pin.setVisible(true);
            }
            // Rate change is offered only when the rate list holds at least one rate for the
            // account's ModuleTypeKey.
            if (pAccZakaz.RateListObject.getCountByModuleType(pAccZakaz.ModuleTypeKey) > 0)
            {
                mi_order_change_rate.setVisible(true);
            }
        } else
        {
            if (pAccZakaz.isTaximeterProcess && (pAccZakaz.StopPrice != 0))
            {
                mi_order_waste.setVisible(true);
                if (pAccZakaz.getCurrentCalcType() == GpxCalcType.IDLE)
                {
                    mi_order_waste.setIcon(R.drawable.cog_delete);
                } else
                {
                    mi_order_waste.setIcon(R.drawable.cog_add);
                }

            }
        }
        // Route items appear whenever a map type other than NOMAP is configured; each is enabled
        // only when its address latitude is non-zero, since 0 is treated as an unknown point and
        // mapCreateRoute would refuse it anyway.
        if (!LocalSettings.mapType.equals(MapType.NOMAP))
        {
            mi_order_map_show_route_from.setVisible(true);
            mi_order_map_show_route_to.setVisible(true);
            if (pAccZakaz.addressFrom.latitude == 0)
            {
                mi_order_map_show_route_from.setEnabled(false);
            }
            else
            {
                mi_order_map_show_route_from.setEnabled(true);
            }
            if (pAccZakaz.addressTo.latitude == 0)
            {
                mi_order_map_show_route_to.setEnabled(false);
            }
            else
            {
                mi_order_map_show_route_to.setEnabled(true);
            }
        }
        else
        {
            mi_order_map_show_route_from.setVisible(false);
            mi_order_map_show_route_to.setVisible(false);
        }
        return true;
    }

    //действия с картами:
    //"Показать маршрут до клиента";
    //"Показать маршрут до конечного адреса";
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every path returns false, including items that were handled. Each order case reads the
        // current account afresh from AccountsManager; CurrentAccountZakaz == -1 means no order
        // and makes those cases return early.
        Context mContext = this;
        Intent intent;
        Bundle bundle;
        switch (item.getItemId())
        {
            case R.id.menu_main_activity_ads:
                AccountsManager.SendRequestAds();
                intent = new Intent(MainActivity.this, AdsListActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_last_orders:
                intent = new Intent(MainActivity.this, PrevOrdersActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_main_activity_order_bank_card_payment:
                if (LocalSettings.CurrentAccountZakaz == -1)
                {
                    Toast.makeText(mContext, getResources().getText(R.string.No_Order).toString(), Toast.LENGTH_LONG).show();
                    return false;
                }
                DriverAccount pAccCurrent;
                pAccCurrent = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccCurrent != null)
                {
                    // A non-empty BankCardRRN means a card payment is already recorded, so a toast
                    // reports the amount, currency and RRN and the payment screen is not opened a
                    // second time.
                    if (pAccCurrent.BankCardRRN.length() > 0)
                    {
                        Toast.makeText(mContext
                                       , getString(R.string.PaidWithCreditCard) + " " + pAccCurrent.BankCardAmount + pAccCurrent.NationalCurrency + " RRN=" + pAccCurrent.BankCardRRN
                                       , Toast.LENGTH_SHORT).show();
                        break;
                    }
                    bundle = new Bundle();
                    bundle.putInt("AccId", LocalSettings.CurrentAccountZakaz);
                    intent = new Intent(MainActivity.this
                            , BankCardPaymentActivity.class
                    );
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.menu_main_activity_order_map_show_route_from:
                if (LocalSettings.CurrentAccountZakaz == -1)
                {
                    return false;
                }
                DriverAccount pAccZakaz;
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null)
                {
                    return false;
                }
                // The route starts at the last known position and ends at the pickup address; the
                // next case uses the destination address instead. Any zero coordinate makes
                // mapCreateRoute do nothing.
                mapCreateRoute(LocalSettings.LastLat, LocalSettings.LastLon, pAccZakaz.addressFrom.latitude, pAccZakaz.addressFrom.lontitude);
                break;
            case R.id.menu_main_activity_order_map_show_route_to:
                if (LocalSettings.CurrentAccountZakaz == -1)
                {
                    return false;
                }
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null)
                {
                    return false;
                }
                mapCreateRoute(LocalSettings.LastLat, LocalSettings.LastLon, pAccZakaz.addressTo.latitude, pAccZakaz.addressTo.lontitude);
                break;
            case R.id.menu_main_activity_order_to_km:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }
                // Switching to km billing needs an authorised connection; otherwise the
                // NoServerConnection message is shown and no dialog opens.
                try {
                    pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
                if (!pAccZakaz.isAuth) {
                    LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                    return false;
                }
                // The command is sent only after the user confirms with Yes; No just closes the
                // dialog.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.QuestionMakeOrderAsKm).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The account is looked up again at click time, so if the current
                                // order changed while the dialog was open the command goes to the
                                // account that is current now. The same holds for RESZ and HOUZ
                                // below.
                                if (LocalSettings.CurrentAccountZakaz != -1) {
                                    AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz).sendTCPCommand("KMZZ");
                                }
                                dialog.dismiss();
                            }

                        }).setNegativeButton(getResources().getText(R.string.No).toString(), null).create().show();
                break;
            case R.id.menu_main_activity_order_change_rate:
                if (LocalSettings.CurrentAccountZakaz == -1)
                {
                    return false;
                }
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null)
                {
                    return false;
                }
                bundle = new Bundle();
                bundle.putInt("AccId", pAccZakaz.accountInnerKey);
                intent = new Intent(MainActivity.this, RatesListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_order_waste:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null) {
                    return false;
                }
                // Toggles idle billing: if the taximeter currently counts as IDLE it stops that
                // mode, otherwise it starts it. The current-order page is refreshed at once, while
                // the menu icon follows on the next menu rebuild.
                if (pAccZakaz.getCurrentCalcType() == GpxCalcType.IDLE) {
                    pAccZakaz.stopTaximeterCalcTypeIdle();
                } else {
                    pAccZakaz.startTaximeterCalcTypeIdle();
                }
                mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_CURRENT_ORDER, "");
                break;
            case R.id.menu_main_activity_order_enter_pin:
                ShowPopupWindowEnterPIN(this);
                break;
            case R.id.menu_main_activity_order_other_service:
                // Goes out as an ACTIVITY broadcast with the current account key; this activity's
                // own receiver handles OSSH by opening OtherServicesListActivity for that key.
                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("OSSH",LocalSettings.CurrentAccountZakaz));
                break;
            case R.id.menu_main_activity_order_phone_call:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }

                // A missing CALL_PHONE grant only shows a snackbar here and does not stop the
                // flow; the direct-dial branch below checks again on API 23+ and returns there.
                if (!permissionService.isPermissionGranted(this, Manifest.permission.CALL_PHONE)){
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            R.string.NeedPermissions,
                            Snackbar.LENGTH_SHORT).show();
                }

                try {
                    pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
                String phone = pAccZakaz.Phone;
                if (phone.length() == 0) {
                    return false;
                }
                // With JSendPhoneRobot set, the phone does not dial: JSPR with the order key asks
                // the server side to connect the call, and the user is told to expect a call.
                // Nothing happens when the order key is 0.
                if (pAccZakaz.JSendPhoneRobot) {
                    if (pAccZakaz.ZakazUniKey != 0) {
                        if (pAccZakaz.isAuth) {
                            pAccZakaz.sendTCPCommand("JSPR ORDERKEY=\"" + Integer.toString(pAccZakaz.ZakazUniKey) + "\"");
                            LocalSettings.showMessage(getResources().getText(R.string.ExpectCall).toString(), this);
                        } else {
                            LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                        }
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CALL_PHONE);

                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            LocalSettings.showMessage(getResources().getText(R.string.NeedPermissionsCallPermission).toString(), this);
                            return false;
                        }
                    }


                    // PHONE_TYPE_NONE means the device has no telephony radio. Before dialing,
                    // MSGH with a reason text and the number is sent over the account's
                    // connection, then ACTION_CALL dials directly without a confirmation screen.
                    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isPhoneCallAbility = (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
                    if (isPhoneCallAbility)
                    {
                        pAccZakaz.sendTCPCommand("MSGH Reason=\"" + getResources().getText(R.string.MsgPhoneCall).toString() + " " + phone + "\"");
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        // The activity can fail to resolve on devices without a dialer, which the
                        // catch below turns into a message instead of a crash.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try
                        {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex)
                        {
                            LocalSettings.showMessage("Error open Phone window !", this);
                        }
                    } else
                    {
                        LocalSettings.showMessage(getResources().getText(R.string.ErrorTelephonyNotAvailable).toString(), this);
                    }

                }
                break;
            case R.id.menu_main_activity_order_card_client:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null) {
                    return false;
                }

                bundle = new Bundle();
                bundle.putInt("AccId", pAccZakaz.accountInnerKey);
                intent = new Intent(MainActivity.this
                        , EnterCardActivity.class
                );
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.menu_main_activity_order_reject:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }
                try {
                    pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
                if (!pAccZakaz.isAuth) {
                    LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                    return false;
                }
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.QuestionRejectCurrentOrder).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (LocalSettings.CurrentAccountZakaz != -1) {
                                    AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz).sendTCPCommand("RESZ");
                                }
                                dialog.dismiss();
                            }

                        }).setNegativeButton(getResources().getText(R.string.No).toString(), null).create().show();
                break;
            case R.id.menu_main_activity_order_route_edit:
                if (LocalSettings.CurrentAccountZakaz == -1)
                {
                    return false;
                }
                pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (pAccZakaz == null)
                {
                    return false;
                }

                bundle = new Bundle();
                bundle.putInt("AccId", pAccZakaz.accountInnerKey);
                intent = new Intent(MainActivity.this
                        , OrderRouteActivity.class
                );
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_order_to_hour:
                if (LocalSettings.CurrentAccountZakaz == -1) {
                    return false;
                }
                try {
                    pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
                if (!pAccZakaz.isAuth) {
                    LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                    return false;
                }
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.QuestionToHourPay).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (LocalSettings.CurrentAccountZakaz != -1) {
                                    AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz).sendTCPCommand("HOUZ");
                                }
                                dialog.dismiss();
                            }

                        }).setNegativeButton(getResources().getText(R.string.No).toString(), null).create().show();
                break;
            case R.id.menu_main_activity_alert:
                AccountsManager.sendSOS(MainActivity.this);
                break;

            case R.id.menu_main_activity_orders_status_cache:
                intent = new Intent(MainActivity.this, OrderStateCacheActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_accounts:
                DriverAccount pCheckUniAccount = null;
                pCheckUniAccount = AccountsManager.checkUniAccExists();
                //если существует хоть один аккаунт то запускаем активити редактирования
                if (pCheckUniAccount == null) {
                    intent = new Intent(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                } else {
                    AccountsManager.updateAccount(pCheckUniAccount, this);
                }
                break;
            case R.id.menu_main_activity_properties:
                intent = new Intent(MainActivity.this, PropertiesActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_update_program:
                bundle = new Bundle();
                // The update screen gets the URL from the accounts when AccountsManager returns a
                // non-empty one, otherwise LocalSettings.DefaultUpdateURL, under the "URL" extra.
                String url = AccountsManager.getUpdateURL();
                if (url.length() > 0) {
                    bundle.putString("URL", url);
                } else {
                    bundle.putString("URL", LocalSettings.DefaultUpdateURL);
                }
                intent = new Intent(MainActivity.this, ProgramUpdateActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.menu_main_activity_exit:
            {
                // Exit order matters: the alarm is cancelled first so its minute tick cannot start
                // NotifyService again, then STOP is broadcast to the service, then the activity
                // finishes.
                LocalSettings.isExitState = true;
                cancelAlarmService();
                StopNNotifyService();
                finish();
                break;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log("onActivityResult");
    }

    /**
     * The back key never exits directly; it asks for confirmation, and only Yes cancels the alarm,
     * stops the service and finishes.
     */
    @Override
    public void onBackPressed() {
        // isExitState is true for as long as the dialog is up; No and cancel set it back to false,
        // while Yes leaves it true.
        LocalSettings.isExitState = true;
        //Запрашиваем подтверждение
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getText(R.string.Exit).toString());
        builder.setMessage(getResources().getText(R.string.question_exit).toString());
        builder.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                cancelAlarmService();
                StopNNotifyService();
                finish();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.No).toString(), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                LocalSettings.isExitState = false;
                dialog.dismiss();
            }
        });
        // setCanceledOnTouchOutside below makes a tap outside cancel the dialog; this listener
        // treats that, and the back key, like No.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try
                {
                    dialog.cancel();
                    dialog.dismiss();
                } catch (NullPointerException ex) {

                }
                LocalSettings.isExitState = false;
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Maps an account to one of the three connection icons by its position among enabled network
     * accounts: 0, 1 and 2 select ImageSocket0 to ImageSocket2, while -1 or any later position
     * changes nothing. States 1 to 3 show the lightning, error and connect images. Example: the
     * third enabled network account reporting state 2 shows server_error on ImageSocket2.
     */
    private void updateSocketState(int accountInnerKey, int SocketState)
    {
        int account_pos = AccountsManager.getEnabledNetAccountPos(accountInnerKey);
        if (accountInnerKey == -1) {
            return;
        }
        if (account_pos == -1) {
            return;
        }
        ImageView img = null;
        switch (account_pos) {
            case 0:
                img = (ImageView) findViewById(R.id.ImageSocket0);
                break;
            case 1:
                img = (ImageView) findViewById(R.id.ImageSocket1);
                break;
            case 2:
                img = (ImageView) findViewById(R.id.ImageSocket2);
                break;
        }
        if (img == null) {
            return;
        }

        // Any state value other than 0 to 3 leaves the icon as it was.
        switch (SocketState) {
            case 0://скрываем
                img.setVisibility(View.GONE);
                break;
            case 1://в процессе подключения
                try {
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.server_lightning);
                } catch (Exception ex) {

                }
                break;
            case 2:
                try {
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.server_error);
                } catch (Exception ex) {

                }
                // On the error state the account's free-order list is also cleared, so offers from
                // a lost connection are not kept.
                LocalSettings.clearFreeOrdersList(accountInnerKey);
                break;//не в порядке
            case 3:
                try {
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.server_connect);
                } catch (Exception ex) {

                }
                break;//в порядке
        }
    }

    /**
     * Pushes every enabled network account's stored SocketState to its icon. onResume calls this
     * because UpdateSocketState broadcasts sent while paused reach no receiver.
     */
    private void updateSocketStates()
    {
        DriverAccount pAcc;
        for (int i = 0; i < AccountsManager.driverAccountList.size(); i++)
        {
            pAcc = AccountsManager.driverAccountList.get(i);
            if (pAcc.isEnabled && !pAcc.isLocal) {
                updateSocketState(pAcc.accountInnerKey, pAcc.SocketState);
            }
        }
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails; onCreate shows it and
     * puts it into the osmdroid user agent.
     */
    public String getVersionName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "" ;
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
        }
        return versionName;
    }

    /**
     * Returns the manifest versionCode, or 0 when the package lookup fails; static so it can be
     * called without an instance.
     */
    public static int getVersionCode(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int versionCode = 0 ;
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
        }
        return versionCode;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        activityHasFocus = hasFocus;
    }

    /**
     * onStop normally unbinds first and nulls pNotifyService, so the check here skips a second
     * unbind. The QR popup is dismissed because a PopupWindow still showing after its activity is
     * destroyed leaks its window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtils.log("onDestroy MainActivity");
        if (pNotifyService != null) {
            unbindService(serviceConnection);
            pNotifyService = null;
        }

        if(popupWindowLoginQR != null)
        {
            popupWindowLoginQR.dismiss();
            popupWindowLoginQR = null;
        }
    }

    /**
     * Starts a local taximeter order on the given account: clears the trace and order fields, sets
     * price and minimum hour price to PriceLanding, gives the order a random key, makes the
     * account current with ZakazState 1 and records the wait time. Counting has not started yet
     * (isTaximeterProcess is false). Then it refreshes the current-order page, switches to it and
     * redraws order and taximeter fields. Example: PriceLanding 100 gives Price 100 and
     * MinHourPrice 100.
     */
    void startLocalOrder(int aKey)
    {
        DriverAccount pAcc;
        try {
            pAcc = AccountsManager.getAccountByKey(aKey);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if (pAcc == null) {
            return;
        }
        pAcc.isTaximeter = true;

        pAcc.gpxCalcList.clear();
        pAcc.Price = pAcc.PriceLanding;
        pAcc.MinHourPrice = pAcc.PriceLanding;
        pAcc.isTaximeterProcess = false;
        // Other code here treats a ZakazUniKey of 0 as no order key (PIN, phone-robot and tab-icon
        // logic), so the random value marks this local order as an active one.
        pAcc.ZakazUniKey = RandomValue.getRandomValue();
        LocalSettings.CurrentAccountZakaz = pAcc.accountInnerKey;
        pAcc.ZakazState = 1;
        pAcc.TimerType = 0;
        pAcc.TimerStart = 0;
        pAcc.TimerStartTaxiGo = 0;
        pAcc.ZakazTaxiName = "";
        pAcc.addressTo = new Address();
        pAcc.FullTrace = this.getResources().getText(R.string.PayByTaximeter).toString();
        pAcc.VIPFIO = "";
        pAcc.OrgName = "";
        pAcc.KmBeginHourPay = "";
        pAcc.KmEndHourPay = "";
        pAcc.DateBeginHourPay = "";
        pAcc.DateEndHourPay = "";
        pAcc.DateBegin = "";
        // Pattern H:mm:ss has no leading zero for the hour: 09:05:07 is stored as 9:05:07.
        // updateStatusPanel formats its clock the same way.
        SimpleDateFormat sd = new SimpleDateFormat("H:mm:ss");
        Date DateTaxiWait = new Date(System.currentTimeMillis());
        pAcc.DateTaxiWait = sd.format(DateTaxiWait);
        pAcc.DateTaxiGo = "";
        pAcc.hourpay = false;
        pAcc.isKmEnabled = false;
        pAcc.Phone = "";
        pAcc.PREDV = "";
        pAcc.ZakazRate = this.getResources().getText(R.string.Main).toString();
        pAcc.IsKmHourPay = false;
        pAcc.DiscountString = "";
        pAcc.OrderDistance = 0;
        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_CURRENT_ORDER, "");
        setCurrentTab(FragmentType.F_TYPE_CURRENT_ORDER);
        viewCurrentZakaz();
        viewTaximeterOrderState();
    }


    /**
     * Picks the battery icon from a BATTERY_CHANGED intent. Unplugged, the level is turned into a
     * percentage by integer division and 21–70 shows half, 20 or less low; above 70 the icon stays
     * as it was. Plugged in, status 2 (charging) shows the charge icon and any other status the
     * plug icon.
     */
    void showCurrentBatteryStats(Intent intent)
    {

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);//充电方式 0是未充电 1为ac充电 2为usb充电
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);//电池状态	2为充电时，3为放电时，4为不充也不放电
        ImageView img = (ImageView) findViewById(R.id.ImageBattery);
        if (plugged == 0) {
            // Example: level 35 at scale 50 gives 3500 / 50 = 70, which shows battery_half; level
            // 150 at scale 200 gives 75, which leaves the icon unchanged.
            level=((level * 100)/scale);
            if (level <= 70 && level > 20)
            {
                System.gc();
                try {
                    img.setImageResource(R.drawable.battery_half);
                } catch (Exception ex) {
                }

            } else if (level <= 20) {
                System.gc();
                try {
                    img.setImageResource(R.drawable.battery_low);
                } catch (Exception ex) {
                }

            }

        } else {
            System.gc();
            try {
                if (status == 2) {
                    img.setImageResource(R.drawable.battery_charge);
                } else {
                    img.setImageResource(R.drawable.battery_plug);
                }
            } catch (Exception ex) {
            }
        }
    }

    //воспроизводим звук
    public void PlaySound(String sound, boolean vibro, boolean flashLight) {
        // Does not play anything itself: it sends a SERVICE broadcast carrying the sound name and
        // the vibrate and flash flags, for the service side to act on.
        LogUtils.log("MainActivity playSound");
        Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                .putExtra("SoundName", sound);
        intent.putExtra("isVibro", vibro);
        intent.putExtra("isFlashLight", flashLight);
        LocalMessageService.sendBroadCast(intent);
    }

    /**
     * Also marks the app as exiting, then asks the service to stop through a STOP broadcast rather
     * than calling stopService; callers cancel the alarm first where they need the service not to
     * restart.
     */
    void StopNNotifyService() {
        LocalSettings.isExitState = true;
        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("STOP",true));
    }

    /**
     * Shows at most one PIN popup. activity must implement View.OnClickListener because both buttons are
     * routed to its onClick. Any failure while inflating or showing is printed and no popup
     * appears.
     */
    void ShowPopupWindowEnterPIN(Activity activity)
    {
        if(popupWindowEnterPIN != null)
        {
            return;
        }
        Button btn_bcp_ok,btn_bcp_cancel;
        try
        {
            LayoutInflater layoutInflater
                    = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_window_enter_pin,
                    (ViewGroup) activity.findViewById(R.id.POPUP_ELEMENT_ENTER_PIN));
            // The 300 by 370 size is replaced by WRAP_CONTENT before showing, so the popup takes
            // its layout's size; focusable true lets the PIN field take the keyboard.
            popupWindowEnterPIN = new PopupWindow(popupView, 300, 370, true);
            popupWindowEnterPIN.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowEnterPIN.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowEnterPIN.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            btn_bcp_cancel = (Button) popupView.findViewById(R.id.POPUP_BUTTON_ENTER_PIN_CANCEL);
            btn_bcp_cancel.setOnClickListener((View.OnClickListener) activity);
            btn_bcp_ok = (Button) popupWindowEnterPIN.getContentView().findViewById(R.id.POPUP_BUTTON_ENTER_PIN_OK);
            btn_bcp_ok.setOnClickListener((View.OnClickListener) activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds only while bound and clears the reference, so onDestroy sees null and does not
     * unbind a second time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.log("onStop MainActivity");
        if (pNotifyService != null)
        {
            unbindService(serviceConnection);
            pNotifyService = null;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LogUtils.log("onStart MainActivity");
    }

    /**
     * Undoes onResume: the top-activity reference and thisActivity are cleared, both receivers are
     * unregistered and nulled so onResume registers fresh ones, and open dialogs are dismissed.
     * The visible tab type is saved so the next onResume returns to it. While a taximeter is
     * counting and the overlay is enabled and permitted, OverlayShowingService starts with the
     * current price; onResume stops it again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.log("onPause MainActivity");

        LocalSettings.currentOnTopActivity = null;

        if(brReceiver != null)
        {
            LocalMessageService
                    .unregisterReceiver(brReceiver);
            brReceiver = null;
        }

        if(batteryReceiver != null)
        {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if(alertDialogDisabledApp != null)
        {
            alertDialogDisabledApp.dismiss();
            alertDialogDisabledApp = null;
        }
        // setCurrentTab(LocalSettings.initTab) in onResume uses this value to reopen the same tab
        // type after the pause.
        LocalSettings.initTab = mCustomPagerAdapter.getItemTypeByPosition(mViewPager.getCurrentItem());

        if (progressBarWAV != null) {
            progressBarWAV.dismiss();
        }
        progressBarWAV = null;
        thisActivity = null;

        if (LocalSettings.isShowOverlayTaximeter && isSystemAlertPermissionGranted(this)) {
            if (AccountsManager.isTaximeterProcess()) {
                DriverAccount pAccCurrent = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                Intent intent = new Intent(getApplicationContext(), OverlayShowingService.class);
                intent.putExtra(EventType.TAXIMETER_PRICE_CHANGED.name(), new TaximeterPriceDto(pAccCurrent));
                // From Android O an app leaving the foreground must use startForegroundService to
                // start a service, so the call depends on the API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * Runs on every return to the screen. It re-registers receivers, refreshes GPS, clock,
     * connection icons and the visible tab, because broadcasts sent while paused are missed. It
     * then opens the QR login popup or the first-account screen as needed, asks for fake-location
     * checks and for the overlay permission once, stops the overlay service and requests runtime
     * permissions.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        thisActivity = this;
        // A detected fake GPS ends the session before anything is registered: the service is asked
        // to stop and the activity finishes without showing the main screen.
        if(AccountsManager.isGPSFakeDetected)
        {
            StopNNotifyService();
            finish();
            return;
        }
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume MainActivity");

        // batteryReceiver is null here after onPause or on the first resume, so exactly one
        // receiver is registered at a time.
        if(batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    showCurrentBatteryStats(intent);//显示电池状态
                }
            };
            IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            registerReceiver(batteryReceiver, filter);

            // Registering a null receiver for BATTERY_CHANGED returns the last sticky broadcast at
            // once, so the battery icon is correct now instead of after the next battery change.
            Intent intent = getApplicationContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (intent != null)
            {
                showCurrentBatteryStats(intent);
            }
        }

        // GPS widgets are shown or hidden from the setting on each resume, so a change made in the
        // properties screen takes effect when the user returns.
        setLocationVisibility(LocalSettings.isGPSEnabled);

        gpsLocUpdate();
        gpsSatUpdate();
        // Registered with the local broadcast manager for the ACTIVITY action, so only broadcasts
        // from inside the app arrive, on the main thread. onReceive tests extras in a fixed order
        // and runs only the first branch that matches, so an intent carrying two recognised keys
        // is handled by the earlier one alone. Because delivery is on the main thread, the
        // runOnUiThread calls below run their Runnable at once.
        if(brReceiver == null) {
            brReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent2)
                {
                    // Settings are saved only when the SaveSettings extra is exactly "1"; any
                    // other value is ignored.
                    if(intent2.hasExtra("SaveSettings"))
                    {
                        String save_settings = intent2.getStringExtra("SaveSettings");
                        if (save_settings.equals("1"))
                        {
                            LocalSettings.saveSettings(MainActivity.this);
                        }
                    }
                    else if(intent2.hasExtra("UpdateZakazState"))
                    {
                        // A new order or a state change moves the pager to the current-order tab
                        // when an order is current; the order page is reloaded in every case,
                        // which also rebuilds the menu.
                        boolean UpdateZakazState=intent2.getBooleanExtra("UpdateZakazState",false);
                        boolean isNew=intent2.getBooleanExtra("isNew",false);
                        LogUtils.log("UpdateZakazState isNew="+Boolean.toString(isNew));
                        if(isNew || UpdateZakazState)
                        {
                            if(LocalSettings.CurrentAccountZakaz != -1)
                            {
                                setCurrentTab(FragmentType.F_TYPE_CURRENT_ORDER);
                            }

                        }
                        viewCurrentZakaz();
                    }
                    else if(intent2.hasExtra("UpdateSocketState"))
                    {
                        // The UpdateSocketState extra carries the account key; a missing
                        // SocketState counts as State_Socket_Disabled. Reaching
                        // State_Socket_Connect plays SndAuth with vibration when connect sounds
                        // are enabled.
                        int AccInnerKey=intent2.getIntExtra("UpdateSocketState",-1);
                        if(AccInnerKey==-1) return;
                        int SocketState=intent2.getIntExtra("SocketState", LocalSettings.State_Socket_Disabled);
                        updateSocketState(AccInnerKey,SocketState);
                        if(SocketState==LocalSettings.State_Socket_Connect && LocalSettings.isSoundEnabledConnect)
                        {
                            PlaySound("SndAuth",true,false);
                        }
                    }
                    else if(intent2.hasExtra("UpdateCurrentTime"))
                    {
                        // UpdateCurrentTime is the periodic tick: updateStatusPanel redraws the
                        // clock and order timer, advances taximeter calculation and drives the
                        // free-order blinking.
                        updateStatusPanel();
                    }
                    else if(intent2.hasExtra("UpdateMyOrders"))
                    {
                        LogUtils.log("ZAAA UpdateMyOrders");
                        // With isClear the account's own-order list is emptied; otherwise one
                        // order is parsed from string extras, with a null ZakazUniKey passed as
                        // "". The MY_ORDERS section of the orders page is refreshed either way.
                        int zakaz_acc_id=intent2.getIntExtra("UpdateMyOrders",-1);
                        if(zakaz_acc_id==-1) return;
                        boolean isClear=intent2.getBooleanExtra("isClear",false);
                        DriverAccount pAcc;
                        try {
                            pAcc = AccountsManager.getAccountByKey(zakaz_acc_id);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        if (pAcc == null) {
                            return;
                        }
                        if(isClear)
                        {
                            pAcc.MyOrdersObject.orderList.clear();
                        }
                        else
                        {
                            if(intent2.hasExtra("ZakazUniKey"))
                            {
                                String ZakazUniKey = intent2.getStringExtra("ZakazUniKey");
                                if(ZakazUniKey == null) {
                                    ZakazUniKey = "";
                                }
                                pAcc.MyOrdersObject.parceFromString(   ZakazUniKey
                                        , intent2.getStringExtra("StreetFrom")
                                        , intent2.getStringExtra("Geo")
                                        , intent2.getStringExtra("TaxiName")
                                        , intent2.getStringExtra("DateIn")
                                        , intent2.getStringExtra("RateName")
                                        , intent2.getStringExtra("ISPREDV")
                                        , intent2.getStringExtra("TNC")
                                        , intent2.getStringExtra("CC")
                                        , intent2.getStringExtra("LAT")
                                        , intent2.getStringExtra("LON")
                                        , intent2.getStringExtra("CFT")
                                        , intent2.getStringExtra("DISC")
                                        , intent2.getStringExtra("ISSPECIAL")
                                );
                            }
                        }
                        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_ORDERS,"MY_ORDERS");
                    }
                    else if(intent2.hasExtra("UpdatePredvOrders"))
                    {
                        int zakaz_acc_id=intent2.getIntExtra("UpdatePredvOrders",-1);
                        if(zakaz_acc_id==-1) return;
                        DriverAccount pAcc;
                        try {
                            pAcc = AccountsManager.getAccountByKey(zakaz_acc_id);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        if (pAcc == null) {
                            return;
                        }
                        // Unlike the other order branches, every field here comes from the single
                        // CMD string, pulled out by name with AccountsManager.getCommandValue. A
                        // return value above 0 from parceFromString plays SndIncomingOrder.
                        String CMD = intent2.getStringExtra("CMD");
                        int iVal =pAcc.PredvOrderObject.parceFromString(   AccountsManager.getCommandValue(CMD, "ZakazUniKey")
                                                               , AccountsManager.getCommandValue(CMD, "StreetFrom")
                                                               , AccountsManager.getCommandValue(CMD, "Geo")
                                                               , AccountsManager.getCommandValue(CMD, "TaxiName")
                                                               , AccountsManager.getCommandValue(CMD, "DateIn")
                                                               , AccountsManager.getCommandValue(CMD, "RateName")
                                                               , AccountsManager.getCommandValue(CMD, "ISPREDV")
                                                               , AccountsManager.getCommandValue(CMD, "TNC")
                                                               , AccountsManager.getCommandValue(CMD, "CC")
                                                               , AccountsManager.getCommandValue(CMD, "LAT")
                                                               , AccountsManager.getCommandValue(CMD, "LON")
                                                               , AccountsManager.getCommandValue(CMD, "CFT")
                                                               , AccountsManager.getCommandValue(CMD, "DISC")
                                                               , AccountsManager.getCommandValue(CMD, "ISSPECIAL")
                                                                );
                        mCustomPagerAdapter.RefreshElementData(
                                FragmentType.F_TYPE_ORDERS,
                                "PREDV_ORDERS");
                        if (iVal > 0)
                        {
                            PlaySound("SndIncomingOrder", false, false);
                        }
                    }
                    else if(intent2.hasExtra("REJE"))
                    {
                        int zakaz_acc_id=intent2.getIntExtra("REJE",-1);
                        if(zakaz_acc_id==-1) return;
                        final DriverAccount pAcc;
                        try {
                            pAcc = AccountsManager.getAccountByKey(zakaz_acc_id);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        if (pAcc == null) {
                            return;
                        }

                        // The order leaves the free list only when ORDER is positive and isFOND is
                        // false; isFOND defaults to true, so an intent without it removes nothing.
                        // The screen redraws only when deleteOrder reports a removal.
                        final int order_id = intent2.getIntExtra("ORDER", 0);
                        boolean isFOND = intent2.getBooleanExtra("isFOND", true);

                        if(order_id > 0 && !isFOND)
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(pAcc.FreeOrderObject.deleteOrder(order_id) == true)
                                    {
                                        viewFreeOrders();
                                    }
                                }
                            });
                        }
                    }
                    else if(intent2.hasExtra("UpdateMessages"))
                    {
                        mCustomPagerAdapter
                                .ReloadData(FragmentType.F_TYPE_MESSAGES);
                    }
                    else if(intent2.hasExtra("UpdateFreeOrders"))
                    {
                        // Three modes update an account's free orders: isClear empties the list,
                        // isOne adds one order from typed extras, and otherwise a ZakazUniKey
                        // string is parsed together with string fields. Each mode redraws and
                        // sends UPDATE with the account key to the service. refreshedContent stays
                        // false when no mode applied, including a null ZakazUniKey, and then the
                        // list is only redrawn.
                        int zakaz_acc_id=intent2.getIntExtra("UpdateFreeOrders",-1);
                        if(zakaz_acc_id==-1) return;
                        boolean isClear=intent2.getBooleanExtra("isClear",false);
                        boolean refreshedContent = false;
                        final DriverAccount pAcc;
                        try {
                            pAcc = AccountsManager.getAccountByKey(zakaz_acc_id);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        if (pAcc == null) {
                            return;
                        }


                        if(isClear)
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    synchronized (pAcc.FreeOrderObject.orderList) {
                                        pAcc.FreeOrderObject.orderList.clear();
                                    }
                                    viewFreeOrders();
                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("UPDATE",pAcc.accountInnerKey));
                                }
                            });

                        }
                        else
                        {
                            if(intent2.getBooleanExtra("isOne",false))
                            {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        synchronized (pAcc.FreeOrderObject.orderList) {
                                            // In this mode ZakazUniKey and Geo arrive as int
                                            // extras, while the other fields are strings converted
                                            // through TypeUtils, unlike the string parsing branch
                                            // below.
                                            pAcc.FreeOrderObject.addFreeOrder(intent2.getIntExtra("ZakazUniKey",0)
                                                    , intent2.getStringExtra("StreetFrom")
                                                    , intent2.getIntExtra("Geo",0)
                                                    , intent2.getStringExtra("TaxiName")
                                                    , intent2.getStringExtra("DateIn")
                                                    , intent2.getStringExtra("RateName")
                                                    , TypeUtils.strToBool(intent2.getStringExtra("ISPREDV"))
                                                    , TypeUtils.strToInt(intent2.getStringExtra("TNC"))
                                                    , TypeUtils.strToInt(intent2.getStringExtra("CC"))
                                                    , TypeUtils.strToFloat(intent2.getStringExtra("LAT"))
                                                    , TypeUtils.strToFloat(intent2.getStringExtra("LON"))
                                                    , TypeUtils.strToInt(intent2.getStringExtra("CFT"))
                                                    , TypeUtils.strToBool(intent2.getStringExtra("DISC"))
                                                    , TypeUtils.strToBool(intent2.getStringExtra("ISSPECIAL"))
                                            );
                                        }
                                        viewFreeOrders();
                                        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("UPDATE",pAcc.accountInnerKey));
                                    }
                                });
                                refreshedContent = true;

                            }
                            else if(intent2.hasExtra("ZakazUniKey"))
                            {
                                // Only this parsing path plays a sound, SndOrderNewFree, and only
                                // when parceFromString returns a value above 0.
                                String ZakazUniKey=intent2.getStringExtra("ZakazUniKey");
                                if(ZakazUniKey != null) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            int iVal = pAcc.FreeOrderObject.parceFromString(ZakazUniKey
                                                    , intent2.getStringExtra("StreetFrom")
                                                    , intent2.getStringExtra("Geo")
                                                    , intent2.getStringExtra("TaxiName")
                                                    , intent2.getStringExtra("DateIn")
                                                    , intent2.getStringExtra("RateName")
                                                    , intent2.getStringExtra("ISPREDV")
                                                    , intent2.getStringExtra("TNC")
                                                    , intent2.getStringExtra("CC")
                                                    , intent2.getStringExtra("LAT")
                                                    , intent2.getStringExtra("LON")
                                                    , intent2.getStringExtra("CFT")
                                                    , intent2.getStringExtra("DISC")
                                                    , intent2.getStringExtra("ISSPECIAL")
                                            );
                                            viewFreeOrders();
                                            if (iVal > 0)
                                            {
                                                PlaySound("SndOrderNewFree", false, false);
                                            }

                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("UPDATE",pAcc.accountInnerKey));
                                        }
                                    });
                                    refreshedContent = true;

                                }
                            }
                        }
                        if (!refreshedContent)
                        {
                            viewFreeOrders();
                        }
                    }
                    else if(intent2.hasExtra("UpdateAccounts"))
                    {
                        // UpdateAccounts, ZOND and FREE all lead to the same reload of the
                        // accounts page.
                        mCustomPagerAdapter
                                .ReloadData(FragmentType.F_TYPE_ACCOUNTS);

                        LogUtils.log("UpdateAccounts");
                    }
                    else if(intent2.hasExtra("StartLocalOrder"))
                    {
                        int zakaz_acc_id=intent2.getIntExtra("StartLocalOrder",-1);
                        if(zakaz_acc_id==-1) return;
                        startLocalOrder(zakaz_acc_id);
                    }
                    else if(intent2.hasExtra("ShowAlertMsg"))
                    {
                        LocalSettings.showMessage(intent2.getStringExtra("ShowAlertMsg"),MainActivity.this);
                    }
                    else if(intent2.hasExtra("OSSH"))
                    {
                        // Opens the other-services list for the account key in the extra; a
                        // missing key passes -1 through unchanged.
                        int acc_id = intent2.getIntExtra("OSSH",-1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("AccId", acc_id);
                        Intent intent = new Intent(MainActivity.this, OtherServicesListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    else if(intent2.hasExtra("UpdateGPSState"))
                    {
                        gpsLocUpdate();
                    }
                    else if(intent2.hasExtra("UpdateRoadPath"))
                    {
                        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM,"ROAD_PATH");
                    }
                    else if(intent2.hasExtra(EventType.ZONE_RECT_UPDATED.name()))
                    {
                        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM,"ZONE_RECT");
                    }
                    else if(intent2.hasExtra("GpsSatUpdate"))
                    {
                        gpsSatUpdate();
                    }
                    else if(intent2.hasExtra("AUTH"))
                    {
                        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MESSAGES,"AUTH");
                    }
                    else if(intent2.hasExtra("UpdateClientPoint"))
                    {
                        int zakaz_acc_id=intent2.getIntExtra("UpdateClientPoint",-1);
                        if(zakaz_acc_id==-1) return;
                        DriverAccount pAcc;
                        try
                        {
                            pAcc = AccountsManager.getAccountByKey(zakaz_acc_id);
                        } catch (IndexOutOfBoundsException e)
                        {
                            return;
                        }
                        if (pAcc == null) {
                            return;
                        }
                    mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM,"UPDATE_CLIENT_POINT");

                    }
                    else if(intent2.hasExtra(EventType.ALERT.name()))
                    {
                        // The alert point is stored in LocalSettings, and a latitude of 0, also
                        // the default when the extra is missing, means no point. With
                        // OPENSTREETMAP the point is drawn and the map tab is selected; with
                        // YANDEX a route is built from the last position; other map types do
                        // nothing.
                        LocalSettings.AlertLAT = intent2.getDoubleExtra("lat", 0.0);
                        LocalSettings.AlertLON = intent2.getDoubleExtra("lon", 0.0);
                        if (LocalSettings.AlertLAT != 0.0)
                        {
                            switch(LocalSettings.mapType) {
                                case OPENSTREETMAP:
                                    mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_ALERT_POINT");
                                    setCurrentTab(FragmentType.F_TYPE_MAP_OSM);
                                    break;
                                case YANDEX:
                                    mapCreateRoute(LocalSettings.LastLat, LocalSettings.LastLon, LocalSettings.AlertLAT, LocalSettings.AlertLON);
                                    break;
                            }
                        }
                    }
                    else if(intent2.hasExtra("WAVE_LOAD_PROGRESS"))
                    {
                        // showWindowProgress receives the previous dialog and the intent and
                        // returns the dialog to keep, which onPause later dismisses.
                        progressBarWAV = LocalSettings.showWindowProgress(
                                progressBarWAV,
                                intent2,
                                thisActivity);
                    }
                    else if(intent2.hasExtra("ZOND"))
                    {
                        mCustomPagerAdapter
                                .ReloadData(FragmentType.F_TYPE_ACCOUNTS);
                    }
                    else if(intent2.hasExtra("FREE"))
                    {
                        mCustomPagerAdapter
                                .ReloadData(FragmentType.F_TYPE_ACCOUNTS);
                    }
                    else if (intent2.hasExtra("JTGO")) {
                        // JTGO opens TaksaListActivity for the given account key; -1, also the
                        // default when the extra is missing, is ignored.
                        int acc_id = intent2.getIntExtra("JTGO", -1);
                        if (acc_id == -1) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("AccId", acc_id);
                        Intent intent = new Intent(MainActivity.this, TaksaListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    else if(intent2.hasExtra("tabsUpdate"))
                    {
                        // Relabels every tab from the adapter and sets two icons: the map tab
                        // shows google_map when the current order has a non-zero key and a
                        // non-zero pickup latitude, and the order tab shows order when the key is
                        // non-zero. continue skips the reset to no icon. Example: order 57 with
                        // pickup latitude 0 gets the order icon only.
                        int cur_pos_map= mCustomPagerAdapter
                                .getItemPositionByType(FragmentType.F_TYPE_MAP_OSM);
                        int cur_pos_order= mCustomPagerAdapter
                                .getItemPositionByType(FragmentType.F_TYPE_CURRENT_ORDER);
                        DriverAccount pAccCurrent;
                        try {
                            pAccCurrent = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                        } catch (IndexOutOfBoundsException e) {
                            pAccCurrent = null;
                        }

                        for (int i = 0 ; i < mCustomPagerAdapter.getCount() ; i++)
                        {
                            tabLayout.getTabAt(i).setText(
                                    mCustomPagerAdapter.getPageTitle(i)
                            );

                            if(i == cur_pos_map)
                            {
                                if(pAccCurrent != null)
                                {
                                    if(pAccCurrent.ZakazUniKey == 0)
                                    {

                                    } else {
                                        if (pAccCurrent.addressFrom.latitude == 0) {

                                        } else {
                                            tabLayout.getTabAt(i).setIcon(R.drawable.google_map);
                                            continue;
                                        }

                                    }
                                }
                                tabLayout.getTabAt(i).setIcon(null);
                            }

                            if(i == cur_pos_order)
                            {
                                if(pAccCurrent != null)
                                {
                                    if(pAccCurrent.ZakazUniKey == 0)
                                    {

                                    } else {
                                            tabLayout.getTabAt(i).setIcon(R.drawable.order);
                                            continue;
                                    }
                                }
                                    tabLayout.getTabAt(i).setIcon(null);
                            }
                        }
                        // Unselected tab text is dark gray and the selected tab's text is yellow.
                        tabLayout.setTabTextColors( getResources().getColor(android.R.color.darker_gray),  getResources().getColor(R.color.yellow));
                    }
                    else if (intent2.hasExtra("SPCR"))
                    {
                        LogUtils.log("SPCR MainActivityPagerAdapter");
                        // SPCR redraws the pre-calculated route on the map page.
                        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_ROUTE_PRE_CALC");
                    }
                }
            };
            LocalMessageService
                    .getLocalBroadcastManager().registerReceiver(brReceiver,new IntentFilter(MessageServiceAction.ACTIVITY.name()));
        }

        // ReInitMainActivity is a one-shot request from elsewhere: the pager is redrawn once and
        // the flag is cleared so later resumes skip this.
        if(LocalSettings.ReInitMainActivity)
        {
            mViewPager.refreshDrawableState();
            mViewPager.invalidate();

            LocalSettings.ReInitMainActivity = false;
            LogUtils.log("mViewPager.invalidate");
        }
        // Clock, order timer and connection icons are refreshed here because their broadcasts
        // reach no receiver while the activity is paused.
        updateStatusPanel();
        updateSocketStates();
        // When AccountsManager has flagged disabled apps, the non-cancelable alert is shown again
        // on every resume until the user exits through it.
        if(AccountsManager.isDriverClientDisabledAppChecked) {
            showDisableAppAlert();
        }
        if (mCustomPagerAdapter.getCount() == 0) {
            mCustomPagerAdapter.InitAdapter();
        }
        mCustomPagerAdapter.notifyDataSetChanged();
        // Returns to the tab saved in onPause; setCurrentTab also writes the type back to
        // LocalSettings.initTab.
        setCurrentTab(LocalSettings.initTab);
        // With QR login and no authorised account the QR popup opens instead of the account
        // screen. It is posted to the main layout because a PopupWindow cannot be shown before the
        // activity's window is attached, which is not yet the case during onResume.
        if (AccountsManager.loginToServerType.equals(LoginType.QR) && !AccountsManager.isAuth()) {
            findViewById(R.id.MAIN_LAYOUT).post(new Runnable() {
                @Override
                public void run() {
                    showPopupWindowLoginQR(thisActivity);
                }
            });
        } else {
            // With no accounts at all the add-account screen opens once, with AccId -1 for a new
            // account; the posted runnable returns if the activity was paused before it ran.
            if (AccountsManager.driverAccountList.size() == 0 && isActivityAccountAddStarted == false) {
                isActivityAccountAddStarted = true;
                findViewById(R.id.MAIN_LAYOUT).post(new Runnable() {
                    @Override
                    public void run() {

                        if (MainActivity.thisActivity == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("AccId", -1);
                        Intent intent;
                        // The local-only taximeter flavor uses the local account editor; every
                        // other flavor uses the network account editor.
                        if(FlavorUtils.isLocalOnlyTaximeter()) {
                            intent = new Intent(MainActivity.thisActivity, AccountLocalItemActivity.class);
                        } else {
                            intent = new Intent(MainActivity.thisActivity, AccountItemActivity.class);
                        }
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
        // Unless the flavor permits fake locations, each resume asks the service to check for
        // them; a hit leads to AccountsManager.isGPSFakeDetected, which the start of onResume acts
        // on.
        if(!FlavorUtils.isFakeLocationAvailable()) {
            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                    .putExtra("CHECK_FAKE_LOCATIONS",true));
        }
        if (LocalSettings.isSOSButtonOnMainActivity) {
            mActionBarCustomView.setVisibility(View.VISIBLE);
        } else {
            mActionBarCustomView.setVisibility(View.GONE);
        }

        // Request code 1 comes back to onActivityResult, which only logs. The settings screen is
        // opened at most once per activity instance.
        if(!isSystemAlertPermissionGranted(this) && LocalSettings.isShowOverlayTaximeter) {
            if (!isOverlayPermissionRequested) {
                isOverlayPermissionRequested = true;
                requestSystemAlertPermission(this,1);
            }
        }

        // The price overlay is meant only for when this screen is not visible, so the service that
        // onPause may have started is stopped on every return.
        stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
        // Permissions are requested on every resume; replies arrive in onRequestPermissionsResult
        // under REQUEST_CODE_PERMISSIONS.
        checkPermission();
    }

    /**
     * Asks permissionService for camera, both location, both storage, phone-call and audio
     * permissions in one request.
     */
    private void checkPermission() {
        List<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);


        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.RECORD_AUDIO);


        permissionService.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
    }


    /**
     * Handles each denied permission in the order returned. Coarse (0) and fine (1) location show
     * a message, but only when LocalSettings.gpsAvailable is true; storage write (2) and audio (3)
     * show a snackbar; camera, storage read and phone call map to -1 and are only logged. Example:
     * both location permissions denied with GPS available shows the message twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }

        for (int i = 0 ; i< grantResults.length ; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { continue; }

            String permission = permissions[i];

            LogUtils.log("Unchecked permission: "+ permission);

            int permissionCode = -1;

            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permissionCode = 1;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    permissionCode = 0;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionCode = 2;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permissionCode = 3;
                    break;
            }

            switch (permissionCode) {
                case 0:
                case 1:
                    if (LocalSettings.gpsAvailable) {
                        LocalSettings.showMessage("Location permission not available!", this);
                    }
                    break;
                case 2:
                case 3:
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            R.string.NeedPermissions,
                            Snackbar.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shows the satellite count and recolors the icon only when gpsSatsAvailable differs from
     * gpsSatsOld: fewer than 3 satellites is red, 3 or more green. Example: 2 gives red, 5 gives
     * green. gpsSatsOld is not updated here.
     */
    private void gpsSatUpdate()
    {
        if(!LocalSettings.isGPSEnabled)
        {
            return;
        }
        if(mainSatCount != null) {
            mainSatCount.setText(Integer.toString(LocalSettings.gpsSatsAvailable));

        }
        if(imageSat != null) {
            if (LocalSettings.gpsSatsOld != LocalSettings.gpsSatsAvailable) {

                System.gc();
                if (LocalSettings.gpsSatsAvailable < 3) {
                    try {
                        imageSat.setImageResource(R.drawable.satellite_red);
                    } catch (Exception ex) {
                    }

                } else {
                    try {
                        imageSat.setImageResource(R.drawable.satellite_green);
                    } catch (Exception ex) {
                    }

                }
            }
        }
    }


    /**
     * All GPS widgets follow one flag together: VISIBLE when GPS is enabled, GONE otherwise.
     */
    private void setLocationVisibility(boolean isGPSEnabled)
    {
        int value= isGPSEnabled ? View.VISIBLE : View.GONE;
        if(imageSat != null) {
            imageSat.setVisibility(value);
        }
        mainAlertSatellitesLayout.setVisibility(value);
        mainKmH.setVisibility(value);
        mainSatCount.setVisibility(value);
    }

    /**
     * Reacts to a location change. The satellite icon turns red when a fix is lost (previous
     * location set, current null) and green when one is gained (current set, previous null). The
     * no-satellites alert shows when the accounts ask for it and there are fewer than 4 satellites
     * or no location. Speed is shown in km/h, the current order is redrawn if one exists, and the
     * map always gets the new position.
     */
    private void gpsLocUpdate()
    {
        if(!LocalSettings.isGPSEnabled)
        {
            return;
        }
        if (imageSat != null)
        if (LocalSettings.LocationPrev != null && LocalSettings.LocationCur == null)
        {
            try
            {
                imageSat.setImageResource(R.drawable.satellite_red);
            } catch (Exception ex)
            {
            }
        }
        if (AccountsManager.isShowGPSUnavailable())
        {
            if (LocalSettings.gpsSatsAvailable < 4 || LocalSettings.LocationCur == null)
            {
                mainAlertSatellitesLayout.setVisibility(View.VISIBLE);
            } else {
                mainAlertSatellitesLayout.setVisibility(View.GONE);
            }

        } else {
            mainAlertSatellitesLayout.setVisibility(View.GONE);
        }
        DriverAccount pAccZakaz = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        if(pAccZakaz != null)
        {
            viewCurrentZakaz();
        }

        if (LocalSettings.LocationCur != null)
        {
            if (LocalSettings.LocationPrev == null)
            {
                try
                {
                    imageSat.setImageResource(R.drawable.satellite_green);
                } catch (Exception ex)
                {

                }
            }
        }

        if (LocalSettings.LocationCur == null)
        {
            mainKmH.setText("0" + this.getResources().getText(R.string.LabelSpeed).toString());
        } else
        {
            // getSpeed is in metres per second; times 3.6 gives km/h, truncated by the int cast.
            // Example: 12.5 m/s shows 45, 10.9 m/s shows 39.
            mainKmH.setText(Integer.toString((int)(LocalSettings.LocationCur.getSpeed() * 3.6)) + this.getResources().getText(R.string.LabelSpeed).toString());
        }

        if (pAccZakaz != null)
        {
            viewTaximeterOrderState();
        }
        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM,"UPDATE_NEW_LOCATION");
    }

    /**
     * Shows at most one non-cancelable alert naming the apps in AccountsManager.appNamesList; its
     * only button stops the service and finishes. The dialog is built on
     * LocalSettings.currentOnTopActivity while its texts come from NotifyService.thisActivity's
     * resources, so both must be set when this runs.
     */
    private void showDisableAppAlert()
    {
        if(AccountsManager.isDriverClientDisabledAppChecked == false) {
            return;
        }
        if(alertDialogDisabledApp != null)
        {
            return;
        }
        alertDialogDisabledApp = new AlertDialog.Builder(LocalSettings.currentOnTopActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(NotifyService.thisActivity.getResources().getText(R.string.Warning).toString())
                .setMessage(NotifyService.thisActivity.getResources().getText(R.string.DisabledAppError).toString() + " " + AccountsManager.appNamesList)
                .setPositiveButton(NotifyService.thisActivity.getResources().getText(R.string.Exit).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        alertDialogDisabledApp = null;
                        StopNNotifyService();
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        alertDialogDisabledApp.show();
    }

    /**
     * Refreshes each taximeter field on the current-order page by tag, the free-order price on the
     * map only when the map type is OPENSTREETMAP, and then the page's adapters.
     */
    private void viewTaximeterOrderState() {
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_STOP_TIME");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_KM_ALL");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_KM_CITY");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_KM_INTERCITY");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_WAIT_TIME");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "TAXIMETER_HOUR");
        mCustomPagerAdapter.RefreshElementData(
                FragmentType.F_TYPE_CURRENT_ORDER,
                "UPDATE_INTERFACE");
        if (LocalSettings.mapType.equals(MapType.OPENSTREETMAP)) {
            mCustomPagerAdapter.RefreshElementData(
                    FragmentType.F_TYPE_MAP_OSM,
                    "UPDATE_FREE_ORDER_PRICE");
        }
        mCustomPagerAdapter.RefreshAdapters(
                FragmentType.F_TYPE_CURRENT_ORDER);

    }

    /**
     * Reloads the current-order page and, on OPENSTREETMAP, the map position, price, client point
     * and road path. It then invalidates the options menu so onCreateOptionsMenu rebuilds the
     * order items for the new state.
     */
    private void viewCurrentZakaz()
    {
        mCustomPagerAdapter.ReloadData(FragmentType.F_TYPE_CURRENT_ORDER);
        if (LocalSettings.mapType.equals(MapType.OPENSTREETMAP)) {
            mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_NEW_LOCATION");
            mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_FREE_ORDER_PRICE");
            mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_CLIENT_POINT");
            mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "CREATE_ROAD_PATH");
        }
        supportInvalidateOptionsMenu();
        LogUtils.log("viewCurrentZakaz supportInvalidateOptionsMenu");
        return;
    }

    /**
     * The logo frame is red while any account holds free orders and transparent otherwise; the map
     * (OPENSTREETMAP only), the free-order list and the one-account BOXES view are refreshed, then
     * the adapter is notified.
     */
    private void viewFreeOrders() {

        int n_count = AccountsManager.getFreeOrdersCount();
        if (n_count > 0) {
            mainFrameLayoutLogo.setBackgroundColor(getResources().getColor(R.color.red));
        }
        else
        {
            mainFrameLayoutLogo.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        if (LocalSettings.mapType.equals(MapType.OPENSTREETMAP)) {
            mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM, "UPDATE_FREE_ORDERS");
        }
        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_ORDERS, "FREE_ORDERS");
        mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_ONE_ACCOUNT, "BOXES");
        mCustomPagerAdapter.notifyDataSetChanged();
        LogUtils.log("viewFreeOrders");
    }

    /**
     * Besides moving the pager, records the type in LocalSettings.initTab, so an explicit switch
     * here survives the next pause and resume.
     */
    private void setCurrentTab(FragmentType fType)
    {
        if(mViewPager == null)
        {
            return;
        }
        if(mCustomPagerAdapter == null)
        {
            return;
        }
        mViewPager.setCurrentItem(mCustomPagerAdapter.getItemPositionByType(fType));
        LocalSettings.initTab = fType;
    }

    /**
     * Builds a route between two points. Any zero coordinate stops it, since 0 stands for a point
     * not yet known; for example LastLat is 0 before the first fix. OPENSTREETMAP switches to the
     * map tab and draws the path, YANDEX hands the points as strings to YaNaviStarter.buildRoute,
     * and any other map type does nothing.
     */
    private void mapCreateRoute(double fLat, double fLon, double tLat, double tLon)
    {
        LogUtils.log("mapCreateRoute");
        if(fLat == 0  || fLon == 0 || tLat == 0 || tLon == 0)
        {
            return;
        }
        switch(LocalSettings.mapType) {
            case OPENSTREETMAP:
                LogUtils.log("mapCreateRoute OSM");
                setCurrentTab(FragmentType.F_TYPE_MAP_OSM);

                // The endpoints travel through the static LocalSettings.Route* fields rather than
                // the refresh call, so they must be written before CREATE_ROAD_PATH is sent.
                LocalSettings.RouteLatFrom = fLat;
                LocalSettings.RouteLonFrom = fLon;
                LocalSettings.RouteLatTo = tLat;
                LocalSettings.RouteLonTo = tLon;

                mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_MAP_OSM,"CREATE_ROAD_PATH");

                break;
            case YANDEX:
                YaNaviStarter myYaNaviStarter = new YaNaviStarter();
                myYaNaviStarter.buildRoute(this, TypeUtils.coordToStr(fLat), TypeUtils.coordToStr(fLon), TypeUtils.coordToStr(tLat), TypeUtils.coordToStr(tLon));
                LogUtils.log("mapCreateRoute yandexnavi");

                break;
        }
    }

    /**
     * Registers each fragment with the adapter as the FragmentManager attaches it, including those
     * restored during super.onCreate; when AddFragment returns false the adapter is told its data
     * changed.
     */
    public void onAttachFragment(Fragment fragment)
    {
        LogUtils.log("onAttachFragment");
        if(mCustomPagerAdapter == null)
        {
            return;
        }
        if (!mCustomPagerAdapter.AddFragment(fragment))
        {
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows at most one QR login popup. With no accounts it hides the login and password fields
     * and asks to scan a QR code; otherwise it shows the first account's login and service name
     * with a password field. OK stores the password, restarts the TCP threads and saves settings;
     * Scan opens the camera if allowed; Properties opens settings and keeps the popup; Exit shuts
     * down like the exit menu item.
     */
    void showPopupWindowLoginQR(Activity activity)
    {
        if (popupWindowLoginQR != null)
        {
            return;
        }
        LogUtils.log("showPopupWindowLoginQR");
        try
        {
            LayoutInflater layoutInflater
                    = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_window_login_qr,
                    (ViewGroup) activity.findViewById(R.id.POPUP_ELEMENT_LOGIN_QR));
            // The 320 by 400 size is replaced by WRAP_CONTENT before showing; focusable true lets
            // the password field take the keyboard.
            popupWindowLoginQR = new PopupWindow(popupView, 320, 400, true);
            popupWindowLoginQR.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowLoginQR.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowLoginQR.showAtLocation(popupView, Gravity.CENTER, 0, 0);


            EditText et = (EditText) popupView.findViewById(R.id.POPUP_LOGIN_QR_PWD);

            LinearLayout ll_login_qr = (LinearLayout) popupView.findViewById(R.id.POPUP_LOGIN_QR_LAYOUT_PWD);

            TextView tv_login_qr_msg = (TextView) popupView.findViewById(R.id.POPUP_LABEL_LOGIN_QR_MSG);
            TextView tv_login_qr_taxiname = (TextView) popupView.findViewById(R.id.POPUP_LABEL_LOGIN_QR_TAXINAME);

            if(AccountsManager.driverAccountList.size() == 0)
            {
                tv_login_qr_taxiname.setVisibility(View.GONE);
                ll_login_qr.setVisibility(View.GONE);
                tv_login_qr_msg.setText(getResources().getText(R.string.ScanQRCode).toString());
            }
            else
            {
                tv_login_qr_taxiname.setVisibility(View.VISIBLE);
                ll_login_qr.setVisibility(View.VISIBLE);
                DriverAccount pAcc = AccountsManager.driverAccountList.get(0);
                tv_login_qr_msg.setText(
                          getResources().getText(R.string.Login).toString()
                        +": "+pAcc.Login);
                tv_login_qr_taxiname.setText(
                        getResources().getText(R.string.TaxiService).toString()
                        +": "+pAcc.AccountName);

            }

            ((Button)popupView.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_OK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty password only shows a toast and keeps the popup open; so does an
                    // empty account list. Only the first account in driverAccountList receives the
                    // password.
                    String pwd = et.getText().toString();
                    if(pwd.length() == 0)
                    {
                        Toast.makeText(MainActivity.this,getResources().getText(R.string.AlertNoAccountPassword).toString()
                                ,Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if(AccountsManager.driverAccountList.size() == 0)
                    {
                        Toast.makeText( MainActivity.this,getResources().getText(R.string.AlertNoAccountName).toString()
                                ,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        DriverAccount pAcc = AccountsManager.driverAccountList.get(0);
                        pAcc.Password = pwd;
                        if (popupWindowLoginQR != null)
                        {
                            popupWindowLoginQR.dismiss();
                        }
                        popupWindowLoginQR = null;
                        // After storing the password the connections are restarted so they log in
                        // with it, and settings are saved so it persists.
                        AccountsManager.refreshTCPThreads();
                        LocalSettings.saveSettings(MainActivity.this);
                    }
                }
            });
            ((Button)popupView.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_SCAN)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindowLoginQR != null)
                    {
                        popupWindowLoginQR.dismiss();
                    }
                    popupWindowLoginQR = null;

                    // The popup is dismissed before the permission check, so a missing CAMERA
                    // grant leaves only the snackbar on screen; the next onResume shows the popup
                    // again while still unauthorised.
                    if (permissionService.isPermissionGranted(
                            MainActivity.this,
                            Manifest.permission.CAMERA)) {
                        Intent intent = new Intent(MainActivity.this, QRCameraActivity.class);
                        startActivity(intent);
                    } else {
                        Snackbar.make(getWindow().getDecorView().getRootView(),
                                R.string.NeedPermissions,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
            ((Button)popupView.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_PROP)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent mIntent = new Intent(MainActivity.this, PropertiesActivity.class);
                        MainActivity.this.startActivity(mIntent);
                }
            });
            ((Button)popupView.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_EXIT)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindowLoginQR != null)
                    {
                        popupWindowLoginQR.dismiss();
                    }
                    popupWindowLoginQR = null;
                    // Same shutdown order as the exit menu item: cancel the alarm, stop the
                    // service, then finish.
                    cancelAlarmService();
                    StopNNotifyService();
                    thisActivity.finish();
                }
            });

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called on resume and on each UpdateCurrentTime broadcast. It draws the clock, and with a
     * current order the order timer, the time since departure and any prebooking counter; for
     * taximeter orders it advances the meter and updates the price. A changed account logo is
     * fetched in the background. Without an order it clears the logo and timer and blinks the
     * frame while free orders exist.
     */
    void updateStatusPanel()
    {
        DriverAccount pAcc;
        TextView tv = (TextView) findViewById(R.id.CurrentTimeText);
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
        String TimeNow = formatter.format(curDate);
        tv.setText(TimeNow);
        if(LocalSettings.CurrentAccountZakaz != -1)
        {
            try
            {
                pAcc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
            }
            catch(IndexOutOfBoundsException e)
            {
                pAcc = null;
            }
            if (pAcc != null)
            {
                mainTimerOrder.setText(pAcc.getTimerOrderStr());
                mCustomPagerAdapter.RefreshElementData(  FragmentType.F_TYPE_CURRENT_ORDER
                        , "TIME_FROM_TAXI_GO");
                if (pAcc.PredvBeginTime != 0)
                {
                    mCustomPagerAdapter.RefreshElementData(FragmentType.F_TYPE_CURRENT_ORDER
                            , "PREDV_TIME_COUNTER");
                }

                mCustomPagerAdapter.RefreshAdapters(FragmentType.F_TYPE_CURRENT_ORDER);

                if (pAcc.isTaximeter)
                {
                    float LocationCur_speed = 0.0f ;
                    if (LocalSettings.LocationCur != null)
                    {
                        // The meter receives the speed in km/h, so metres per second are
                        // multiplied by 3.6: 12.5 m/s becomes 45.0; without a location the speed
                        // is 0.
                        LocationCur_speed = (float)(LocalSettings.LocationCur.getSpeed() * 3.6);
                    }
                    // Only when calcTaximeterPoint reports a change is the price recomputed from
                    // GetFinalPrice(true), the taximeter fields redrawn and the GPX trace saved,
                    // so quiet ticks do no extra work.
                    if (pAcc.calcTaximeterPoint(0.0, LocationCur_speed))
                    {
                        pAcc.Price = (float)(pAcc.GetFinalPrice(true));

                        viewTaximeterOrderState();
                        pAcc.GPXSaveUnSync();
                    }
                }
                // A new non-empty LPSRCLOGO starts one GetLogoAsyncTask; an empty one hides the
                // home icon at once. An unchanged value does nothing, so the logo is not
                // downloaded on every tick.
                if(!lpSrcLogo.equals(pAcc.LPSRCLOGO))
                {
                    lpSrcLogo = pAcc.LPSRCLOGO;
                    if(lpSrcLogo.length() > 0) {
                        new GetLogoAsyncTask().execute(lpSrcLogo);
                    }
                    else
                    {
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                    }
                }
            }
        }
        else
        {
            // Leaving an order clears the remembered logo and hides the icon, so the same logo is
            // downloaded again if it comes back with a later order.
            if(lpSrcLogo.length() > 0)
            {
                lpSrcLogo = "";
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }

            // While free orders wait, freeOrderLightOn flips on every tick, alternating the frame
            // between red and transparent; with none, the frame keeps its last color.
            int n_count=AccountsManager.getFreeOrdersCount();
            if(n_count > 0)
            {
                freeOrderLightOn = !freeOrderLightOn;
                if(freeOrderLightOn) {
                    mainFrameLayoutLogo.setBackgroundColor(getResources().getColor(R.color.red));
                }
                else
                {
                    mainFrameLayoutLogo.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

            }
            mainTimerOrder.setText("");

        }
    }

    /**
     * Sends the SOS for the button in the custom action bar view, matched by its id; other views
     * are ignored.
     */
    public void onClickEvent(View view) {
        if (view.getId() == R.id.btn_main_action_bar_sos) {
            AccountsManager.sendSOS(MainActivity.this);
        }
    }

    /**
     * Created on the main thread with the activity, so the three Runnables below run on the main
     * thread and can touch views.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            if(Build.VERSION.SDK_INT < 11) return;
            // Low profile, hidden navigation, full screen and sticky immersive mode together hide
            // both system bars; a swipe from the edge shows them briefly, and they hide again
            // without an app callback.
            mainLayout.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };

    /**
     * Second step of show_action_layouts, posted UI_ANIMATION_DELAY ms later: shows the action bar
     * and tabs again in case a hide ran in between.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            tabLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Posted by delayedHide; every new delayedHide call removes the pending one first, so only the
     * last scheduled hide runs.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide_action_layouts();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        if(LocalSettings.isFullScreen) {
            delayedHide(100);
        }
    }

    private void toggle() {
        LogUtils.log("toggle");
        if (mVisible) {
            hide_action_layouts();
        } else {
            show_action_layouts();
        }
    }

    /**
     * Hides the action bar and tabs at once, then hides the system bars UI_ANIMATION_DELAY ms
     * later. Removing a pending show first stops a quick show and hide from bringing the bars back
     * after this.
     */
    private void hide_action_layouts() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        tabLayout.setVisibility(View.GONE);
        mVisible = false;
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Clears the hide flags so the system bars come back, shows the action bar and tabs at once,
     * and cancels a pending system-bar hide so it cannot remove the bars just shown. Below API 11
     * it does nothing.
     */
    private void show_action_layouts() {
        if(android.os.Build.VERSION.SDK_INT < 11) return;
        // Show the system bar
        mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
        tabLayout.setVisibility(View.VISIBLE);
        // Schedule a runnable to display UI elements after a delay
        ActionBar actionBar= getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
        }
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Builds the same PendingIntent as setAlarmService (same component, request code 0, no flags);
     * AlarmManager.cancel removes alarms whose intent matches it, so no new start of NotifyService
     * is scheduled.
     */
    private void cancelAlarmService()
    {
        Intent intent = new Intent(this, NotifyService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        LogUtils.log("cancelAlarmService");
    }

    /**
     * Runs from every onCreate. Cancelling first with the same PendingIntent means repeated
     * creation never stacks several alarms for the service.
     */
    private void setAlarmService()
    {
        // Получаем это для alarm'а
        Intent intent = new Intent(this, NotifyService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        // получаем AlarmManager
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // отменяем существующий alarm, если такие есть
        alarm.cancel(pintent);
        // RTC_WAKEUP fires from now on every 1000*60*1 = 60000 ms, waking the device and starting
        // NotifyService; from API 19 the platform treats setRepeating as inexact, so the period
        // can drift.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*60*1, pintent);
        LogUtils.log("setAlarmService");
    }

    /**
     * Raw AsyncTask: execute(url) runs downloadBitmap on a background thread and onPostExecute on
     * the main thread, where the result becomes the action bar icon. A null result leaves the
     * current icon as it is.
     */
    private class GetLogoAsyncTask extends AsyncTask
    {

        protected void onPreExecute()
        {
            LogUtils.log("Downloading Image");
        }

        /**
         * urls[0] must be the String passed to execute; updateStatusPanel always passes one logo
         * URL.
         */
        protected Bitmap doInBackground(Object... urls)
        {
            return downloadBitmap((String) urls[0]);
        }

        /**
         * Runs on the main thread, so setting the action bar icon here is allowed; the home icon
         * is enabled first so the new icon is visible.
         */
        protected void onPostExecute(Object result)
        {
            LogUtils.log("Download Image End");
            if (result == null) {
                return;
            }
            logoBitmap = (Bitmap) result;
            if (logoBitmap != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                BitmapDrawable brandLogo = new BitmapDrawable(getResources(), logoBitmap);
                getSupportActionBar().setIcon(brandLogo);
                LogUtils.log("Download Image set Icon");
            }
        }

        /**
         * Downloads and decodes one image over HTTP GET. A status other than 200 logs the code,
         * consumes the body and returns null (for example 404 logs "404"); an exception during the
         * request or the decode also returns null. The connection manager is shut down in every
         * case.
         */
        private Bitmap downloadBitmap(String url)
        {
            Bitmap bm = null;
            HttpClient httpclient = new DefaultHttpClient();
            try
            {
                HttpResponse response = httpclient.execute(new HttpGet(url));
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200)
                {
                    LogUtils.log("downloadBitmap 200");
                } else
                {
                    LogUtils.log(Integer.toString(statusCode));
                    if (response.getEntity() != null)
                    {
                        response.getEntity().consumeContent();
                    }
                    return null;
                }

                // A 200 response without a body leaves bm null, which onPostExecute ignores.
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    InputStream inputStream = null;
                    try
                    {
                        // getting contents from the stream
                        inputStream = entity.getContent();
                        // decoding stream data back into image Bitmap that android understands
                        bm = BitmapFactory.decodeStream(inputStream);
                    } finally
                    {
                        // The stream is closed and the entity consumed even when decoding fails,
                        // so the connection is released before shutdown.
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e)
            {
                bm = null;
                e.printStackTrace();
            } finally
            {
                // A new client is created per download, so shutting down its connection manager
                // here releases everything it opened.
                httpclient.getConnectionManager().shutdown();
            }
            return bm;
        }
    }
}
