/*
 * Keeps the shared list of driver accounts in static volatile fields and passes each network
 * action on to the accounts that qualify, mostly those that are enabled, not local and have a
 * running TCP thread. refreshTCPThreads applies the UNI-account and flavor rules to the enabled
 * flags, then starts or stops each remote account's TCP thread to match. startTimer schedules
 * MainTimerTask every second after a one-second delay. Each tick checks GPS staleness, sends
 * NOOPs, counts toward the disabled-app check, detects wall-clock jumps, polls orders on a seconds
 * counter and sends the current location. Lookup helpers find accounts by key or name, and UI
 * helpers open dialogs and activities for editing, free orders and radio messages.
 */
package eldeno.noorex.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.AccountItemActivity;
import eldeno.noorex.activities.AccountLocalItemActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.RadioMessageSaveActivity;
import eldeno.noorex.events.EventType;
import eldeno.noorex.models.LoginType;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;

public class AccountsManager implements ServiceBase {
    /**
     * Read and changed by the UI, the timer thread and the static helpers; volatile only makes the
     * list reference visible across threads, not changes to its contents.
     */
    public static volatile List<DriverAccount> driverAccountList = new ArrayList<>();
    public static volatile boolean isDriverClientDisabledAppChecked = false;
    //список запрещенных программ
    public static volatile String appNamesList = "";
    public static volatile String bankCardSecureCode = "";
    /**
     * Defaults to password login until something assigns another LoginType.
     */
    public static volatile LoginType loginToServerType = LoginType.PASSWORD;
    //признак фейкового определения местоположения
    public static volatile boolean isGPSFakeDetected = false;

    /**
     * Maintm and Maintt are the timer and its task; startTimer creates them together and stopTimer
     * cancels and clears them together.
     */
    private static Timer Maintm = null;
    private static MainTimerTask Maintt = null;

    /**
     * Two passes: the first sets k when any enabled remote account is UNI and sets k2 when any
     * enabled remote account has isUniAccLocal; the second adjusts the enabled flags and then
     * starts or stops threads. Example: A is enabled, remote and UNI, and B is enabled and remote,
     * so k=1; B is disabled and its thread stopped, and A's thread starts if its password is
     * non-empty.
     */
    public static void refreshTCPThreads() {
        int k = 0;
        int k2 = 0;

        // Check whether an enabled UNI account exists
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc = driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal) {
                if (Acc.JisUniAcc) {
                    k=1;
                }
                if (Acc.isUniAccLocal) {
                    k2=1;
                }
            }
        }

        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc = driverAccountList.get(i);
                // Если есть включенный уни аккаунт, то все остальные выключить
                if (k==1 && !Acc.JisUniAcc && !Acc.isLocal) {
                    Acc.isEnabled=false;
                }
                // Если есть включенный уни аккаунт локальный, то все остальные выключить
                if (k2==1 && Acc.isLocal) {
                    Acc.isEnabled=false;
                }
                // Если версия taximetr, то отключить удаленные
                if (FlavorUtils.isLocalOnlyTaximeter() && !Acc.isLocal) {
                    Acc.isEnabled=false;
                }
                // The start/stop decision comes after the flag changes, so an account disabled in
                // this same pass has its thread stopped rather than started; a remote account with
                // an empty password never gets a thread.
                if (Acc.isEnabled && !Acc.isThreadStart && !Acc.isLocal && Acc.Password.length()>0) {
                    Acc.startTCPThread();
                } else if (!Acc.isEnabled && Acc.isThreadStart && !Acc.isLocal) {
                    Acc.stopTCPThread();
                }
        }
    }

    /**
     * Stops threads only on accounts still marked enabled, and leaves every isEnabled flag as it
     * is.
     */
    public static void stopTCPThreads() {
        int i=0;
        while(i<driverAccountList.size()) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && Acc.isThreadStart) {
                Acc.stopTCPThread();
            }
            i=i+1;
        }
    }

    /**
     * Returns the number of enabled remote accounts that come before the account with AccountKey,
     * or -1 if no account has that key. The matched account itself does not need to be enabled.
     * Example: the list is X (enabled, remote), Y (local), Z (key 7), so key 7 returns 1.
     */
    public static int getEnabledNetAccountPos(int AccountKey) {
        // получить номер включенного сетевого аккаунта
        int i=0;
        int k=0;
        while(i<driverAccountList.size()){
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.accountInnerKey==AccountKey) {
                return k;
            }
            if (Acc.isEnabled && !Acc.isLocal) {k=k+1;}
            i=i+1;
        }
        return -1;
    }

    /**
     * Keep-alive called by the timer on every tick; only accounts with a running thread get the
     * NOOP.
     */
    public static void sendTCPNOOPs() {

        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart) {
                Acc.sendNoop();
            }
        }
    }

    /**
     * When an order is in progress and this account's own orders have reached LimitOrders, no
     * request is sent and its free-order list is cleared if it has entries. This check ignores
     * whether the account is enabled. Example: LimitOrders 1 with one own order means no request.
     * Otherwise connected accounts request free orders.
     */
    public static void sendRequestFreeOrders() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (LocalSettings.CurrentAccountZakaz!=-1 && Acc.LimitOrders<=Acc.MyOrdersObject.orderList.size()) {
                // лимит заказов достигнут, если есть свободные заказы - удалить
                if (Acc.FreeOrderObject.orderList.size()>0) {
                    LocalSettings.clearFreeOrdersList(Acc.accountInnerKey);
                }
            } else {
                if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart ) {
                    Acc.sendRequestFreeOrders();
                }
            }
        }
    }

    public static void sendRequestPredvOrders() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart ) {
                Acc.sendRequestPredvOrders();
            }
        }
    }

    public static void sendRequestMyOrders() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart ) {
                Acc.sendRequestMyOrders();
            }
        }
    }

    public static void sendGPS(Location coords) {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart ) {
                Acc.sendGPS(coords);
            }
        }
    }

    /**
     * Clears the messages of every account, including disabled and local ones, then asks the main
     * activity to refresh with isClear set, but only if that activity exists.
     */
    public static void messagesClear () {

        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
                Acc.messagesList.clear();
        }
        if (LocalSettings.isMainActivityExists()) {
            LocalMessageService.sendBroadCast(
                    new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateMessages",0).putExtra("isClear",true));
        }
    }

    /**
     * When no timer is running, this only logs.
     */
    public static void stopTimer() {
        if (Maintm!=null) {
                if (Maintm!=null) {Maintm.cancel();}
                Maintt.cancel();
                Maintt=null;
                Maintm=null;
        }
        LogUtils.log("stopTimer");
    }

    /**
     * Cancels any earlier timer first so that only one task ticks; the context is used only as a
     * non-null guard before broadcasts.
     */
    public static void startTimer(Context myContext) {
        stopTimer();
        Maintm=new java.util.Timer();
        Maintt=new MainTimerTask();
        Maintt.myContext = myContext;
        Maintm.schedule(Maintt, 1000, 1000);
        LogUtils.log("startTimer");
    }

    /**
     * Besides being connected, an account must have JSendAlert set to receive the alert.
     */
    public static void sendAttack() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart && Acc.JSendAlert) {
                Acc.sendAttack();
            }
        }
    }

    /**
     * Example: allString is CMD A="5" B="x" and varName is B; the match is at B=", skipping
     * varName.length()+2 = 3 characters leaves x", and cutting at the quote gives x. With no
     * closing quote the rest of the string is returned, and with no match the result is "".
     */
    public static String getCommandValue(String allString, String varName) {
        // Returns the quoted value of varName="..." or an empty string
        String tmpSt="";
        int Pos1=allString.indexOf(varName + "=\"");
        if (Pos1!=-1) {
            tmpSt=allString.substring(Pos1+varName.length()+2);

            Pos1=tmpSt.indexOf("\"");
            if (Pos1!=-1) {
                tmpSt=tmpSt.substring(0,Pos1);
            }
        }

        return tmpSt;
    }

    /**
     * Sums free orders over enabled accounts, local ones included; a null list gives 0.
     */
    public static int getFreeOrdersCount() {


        if (driverAccountList==null) {return 0;}
        int FreeCount = 0;
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled) {
                FreeCount = FreeCount + Acc.FreeOrderObject.orderList.size();
            }
        }
        return FreeCount;
    }

    /**
     * Returns the first enabled remote account whose AccountName and Login both match, or null.
     */
    public static DriverAccount getAccountByName(String AccountName, String driverID) {
        DriverAccount Acc=null;
        int i=0;
        while(i<driverAccountList.size()){
            Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal) {
                if (Acc.AccountName.equals(AccountName) && Acc.Login.equals(driverID)) { return Acc;}
            }
            i=i+1;
        }
        return null;
    }

    /**
     * Returns the first account flagged JisUniAcc, enabled or not, or null.
     */
    public static DriverAccount checkUniAccExists() {
        int i=0;
        DriverAccount Acc=null;

        while(i<driverAccountList.size()){

            Acc=driverAccountList.get(i);

            if (Acc.JisUniAcc) {return Acc;};
            i=i+1;
        }
        return null;
    }

    /**
     * True when any enabled account lacks isUniAccLocal; an empty list gives false.
     */
    public static boolean checkLocalAccAccess() {
        int i=0;
        DriverAccount Acc=null;

        while(i<driverAccountList.size()){

            Acc=driverAccountList.get(i);

            if (!Acc.isUniAccLocal) {
                if (Acc.isEnabled) {return true;};
            }
            i=i+1;
        }
        return false;
    }

    /**
     * Returns the first account loaded from resources that still has an empty password, or null.
     */
    public static DriverAccount checkAccCustomExists() {
        int i=0;
        DriverAccount Acc=null;

        while(i<driverAccountList.size()){

            Acc=driverAccountList.get(i);

            if (Acc.isLoadFromResource && Acc.Password.length()==0) { return Acc; }
            i=i+1;
        }
        return null;
    }

    /**
     * With a non-empty protection password that is switched on, a dialog asks for it, and only an
     * exact match opens the editor. In that branch the editor is AccountItemActivity even for
     * local accounts. Without a protection password, local accounts get AccountLocalItemActivity.
     * Both branches start the editor for a result with request code 0.
     */
    public static void updateAccount(final DriverAccount Acc, final Activity ctx) {
        if (Acc.JPwdProp.length()>0 && Acc.JUsePwdProp) {

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            alert.setTitle(ctx.getResources().getText(R.string.PasswordAccountProp).toString());
            alert.setMessage(ctx.getResources().getText(R.string.EnterPassword).toString());
            final EditText input = new EditText(ctx);
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        if (value.equals(Acc.JPwdProp)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("AccId", Acc.accountInnerKey);
                            Intent Itn = new Intent(ctx, AccountItemActivity.class);
                            Itn.putExtras(bundle);
                            ctx.startActivityForResult(Itn, 0);
                        }
                    }
            });
            // The listener does nothing; the dialog closes on its own when the button is pressed.
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            alert.create().show();

        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("AccId",Acc.accountInnerKey);
            Intent Itn;
            if (Acc.isLocal) {
                Itn = new Intent(ctx, AccountLocalItemActivity.class);
            } else {
                Itn = new Intent(ctx, AccountItemActivity.class);
            }
            Itn.putExtras(bundle);
            ctx.startActivityForResult(Itn,0);
        }
    }

    /**
     * Unlike most senders, this does not require a running thread.
     */
    public static void gpxLoadUnSync() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal) {
                Acc.GPXLoadUnSync();
            }
        }
    }

    /**
     * Linear search by accountInnerKey; returns null when no account has that key.
     */
    public static DriverAccount getAccountByKey(int AccId) {
        int i=0;

        while(i<driverAccountList.size()){

            DriverAccount Acc=driverAccountList.get(i);

            if (Acc.accountInnerKey==AccId) {return Acc;};
            i=i+1;
        }

        return null;

    }

    /**
     * Returns the largest accountInnerKey, or 0 for an empty list or when no key is positive.
     */
    public static int getAccountMaxKey() {

        int MaxId = 0;

        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.accountInnerKey > MaxId) {
                MaxId = Acc.accountInnerKey+0;
            }
        }
        return MaxId;
    }

    public static void SendRequestAds() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart) {
                Acc.SendRequestAds();
            }
        }
    }

    /**
     * Shows a centred modal popup with the account's name and the question followed by the route
     * text. OK closes the popup and sends FREZ with the order key to that account, and Reject only
     * closes it. Any exception while building the popup is caught and printed.
     */
    public static void confirmFreeOrder(final Activity activity, final int TmtAccount, final int TmpOrderUnikey, final String trace) {
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.popup_window_free_order, null);
            // Creating the PopupWindow
            final PopupWindow PopupWindowMsg = new PopupWindow(layout, 300, 370, true);
            // These calls replace the 300x370 size passed to the constructor with wrap-content.
            PopupWindowMsg.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            PopupWindowMsg.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView TmpText = (TextView) layout.findViewById(R.id.POPUP_LABEL_ACCOUNT);
            TmpText.setText(AccountsManager.getAccountByKey(TmtAccount).AccountName);
            TextView TmpText1 = (TextView) layout.findViewById(R.id.POPUP_LABEL_FREE_TRACE);
            TmpText1.setText(activity.getResources().getText(R.string.QuestionTakeAnOrder).toString() + ": " + trace + "?");
            // Displaying the popup at the center
            PopupWindowMsg.showAtLocation(layout,Gravity.CENTER, 0, 0);

            // Getting a reference to OK button, take the order and close the popup when clicked.
            Button close = (Button) layout.findViewById(R.id.POPUP_BUTTON_FREE_ORDER_OK);
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (PopupWindowMsg!=null) PopupWindowMsg.dismiss();
                    // Example: order key 42 sends FREZ ZakazUniKey="42".
                    AccountsManager.getAccountByKey(TmtAccount).sendTCPCommand("FREZ ZakazUniKey=\"" + Integer.toString(TmpOrderUnikey) + "\"");
                }
            });
            Button Reject = (Button) layout.findViewById(R.id.POPUP_BUTTON_FREE_ORDER_REJECT);
            // Getting a reference to Reject button, and close the popup when clicked.
            Reject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (PopupWindowMsg!=null) PopupWindowMsg.dismiss();
                }
            });
        }   catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every connected account receives the same AccountId, not only the account with that key.
     */
    public static void sendAccountPrevOrders(int AccountId) {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart) {
                Acc.sendAccountPrevOrders(AccountId);
            }
        }

    }

    public static void sendGPSDeviceState(String name, boolean state) {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart) {
                Acc.sendGPSDeviceState(name, state);
            }
        }
    }

    /**
     * Any account counts, even a disabled or local one.
     */
    public static boolean isAuth() {
        boolean isAuth = false;
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isAuth) {
                isAuth=true;
                break;
            }
        }
        return isAuth;
    }

    /**
     * As with isAuth, the enabled and local flags are not checked.
     */
    public static boolean isShowGPSUnavailable() {
        boolean isShowGPSUnavailable = false;
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isShowGPSUnavailable) {
                isShowGPSUnavailable=true;
                break;
            }
        }
        return isShowGPSUnavailable;
    }

    public static boolean isRadioMessageToOperatorCheck() {
        boolean RetValue = false;
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isRadioMessageToOperator) {
                RetValue=true;
                break;
            }
        }
        return RetValue;

    }

    /**
     * The bundle keys do not follow the parameter names: OperatorIdDirection goes to DIRECTION,
     * OperatorId to DRIVER, MsgDirection to GROUP and MsgDesc to RECIPIENT.
     */
    public static void createRadioMessage(Activity activity, int AccId, int OperatorIdDirection,int OperatorId, int MsgDirection, String MsgDesc) {
        if (activity == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("AccId", AccId);
        bundle.putInt("DIRECTION",OperatorIdDirection);
        bundle.putInt("DRIVER",OperatorId);
        bundle.putInt("GROUP",MsgDirection);
        bundle.putString("RECIPIENT",MsgDesc);

        Intent Itn = null;
        try {
            Itn = new Intent(activity, RadioMessageSaveActivity.class);
        } catch (NullPointerException e) {
            LogUtils.log("CreateRadioMessage NullPointerException");
        }
        Itn.putExtras(bundle);
        activity.startActivity(Itn);

    }

    /**
     * Returns false when no order account is set or its key matches no account.
     */
    public static Boolean isTaximeterProcess() {
        if (LocalSettings.CurrentAccountZakaz != -1) {
            DriverAccount Acc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
            if (Acc != null) {
                return Acc.isTaximeterProcess;
            }
        }
        return false;
    }

    public static boolean isAttackEnabled () {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart && Acc.JSendAlert) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkIsPredvList () {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc=driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart && Acc.JShowPredvList) {
                return true;
            }
        }

        return false;
    }

    /**
     * Yes sends the alert through sendAttack; No has a null listener, so it only closes the
     * dialog.
     */
    public static void sendSOS(Context ctx) {

        AlertDialog.Builder dialog=new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(ctx.getResources().getText(R.string.Warning).toString())
                .setMessage(ctx.getResources().getText(R.string.QuestionSendAttack).toString())
                .setPositiveButton(ctx.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendAttack();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(ctx.getResources().getText(R.string.No).toString(), null);
        dialog.create().show();

    }

    /**
     * For each connected account with a non-empty disabled-app list, resets that account's checked
     * flag and broadcasts its key under DISABLEDAPP for the service to act on.
     */
    public static void checkDriverClientDisabledApp() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc = driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart ) {
                if (Acc.DriverClientDisabledApp.size()!=0) {
                    Acc.isDriverClientDisabledAppChecked=false;
                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("DISABLEDAPP", Acc.accountInnerKey));
                }
            }
        }
    }

    /**
     * Zones count only if an enabled account shows them and has at least one zone rectangle.
     */
    public static boolean checkIsZoneRectExists() {
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc = driverAccountList.get(i);
            if (Acc.isEnabled && Acc.AccLLShowZones && Acc.ZoneRectListObject.value.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public static String getUpdateURL() {
        // First connected account with its own update URL different from the default one
        for (int i = 0; i < driverAccountList.size(); i++) {
            DriverAccount Acc = driverAccountList.get(i);
            if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart && Acc.JServerURLStr.length() > 0
                    && !LocalSettings.DefaultUpdateURL.equals(Acc.JServerURLStr)) {
                return Acc.JServerURLStr;
            }
        }
        // Returns an empty string when no account qualifies.
        return "";
    }

    private static class MainTimerTask extends TimerTask {
        android.content.Context myContext = null;
        public final void run() {

            // Check for GPS LastUpdate and GPSMinSendInterval *************
            if (LocalSettings.GPSLastUpdate!=0 && LocalSettings.isGPSEnabled && (((System.nanoTime() - LocalSettings.GPSLastUpdate) / 1000000000L) > LocalSettings.GPSMinSendInterval)) {
                LocalSettings.GPSLastUpdate = 0;
                if (LocalSettings.LocationCur != null) {
                    try {
                        LocalSettings.LocationCur.setSpeed(0F);
                    } catch (NullPointerException e) {
                        LogUtils.log("LocationCur=null error");
                    }
                }

                LogUtils.log("run() LocationCur setSpeed(0)");

                if (myContext!=null) {
                    // The GPS state refresh goes only to a main activity that exists and has
                    // focus.
                    if (LocalSettings.isMainActivityExists() &&  MainActivity.thisActivity.activityHasFocus) {
                        LocalMessageService.sendBroadCast(
                                new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateGPSState", true));
                    }
                }

            }
            //Send NO OP to TCP socket for keep connection ********************
            AccountsManager.sendTCPNOOPs();

            // The counter rises once per tick and the check runs when it reaches 30 before the
            // reset, so starting from 0 it runs on the 31st tick. The fake-location check is
            // broadcast only in flavors where fake locations are not allowed.
            if (LocalSettings.INTERVAL_CheckDriverClientDisabledApp>=30) {
                LogUtils.log("CheckDriverClientDisabledApp by Timer");
                AccountsManager.checkDriverClientDisabledApp();
                if(!FlavorUtils.isFakeLocationAvailable()) {
                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("CHECK_FAKE_LOCATIONS", true));
                }
                LocalSettings.INTERVAL_CheckDriverClientDisabledApp = 0;
            } else {
                LocalSettings.INTERVAL_CheckDriverClientDisabledApp = LocalSettings.INTERVAL_CheckDriverClientDisabledApp + 1;
            }

            // Wall time minus time since boot stays nearly constant unless the system clock is
            // changed. A rise of at least 2000 ms over the stored delta counts as a forward jump.
            // Example: stored 1,000,000 and a clock set 5 s ahead gives 1,005,000 ≥ 1,002,000. A
            // backward change lowers the delta, does not trigger and is not stored.
            long currentEpoch = System.currentTimeMillis();
            long DateTimeByTimer = currentEpoch;
            long TimerDeltaTime = DateTimeByTimer - SystemClock.elapsedRealtime();
            if (TimerDeltaTime >= (LocalSettings.ElapsedTimeDelta + 2000)) {
                LogUtils.log("run System clock time changed");
                if (LocalSettings.CurrentAccountZakaz!=-1) {
                    DriverAccount CurAcc = AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                    // Если есть активный заказ, то сбросить GPX
                    if (CurAcc!=null)
                    {
                        if (CurAcc.isTaximeterProcess) {
                            // The GPX track of the running taximeter order is restarted from the
                            // previous tick's wall time, saved just below.
                            CurAcc.GPXRestart(LocalSettings.LastTimeByTimer);
                        }
                    }
                }


                LocalSettings.ElapsedTimeDelta = TimerDeltaTime;
            }

            // Set only after the jump check, so the restart above receives the time from before
            // the jump.
            LocalSettings.LastTimeByTimer = DateTimeByTimer;
            if (LocalSettings.isMainActivityExists() && MainActivity.thisActivity.activityHasFocus) {
                Intent In = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateCurrentTime", true);
                if (myContext != null) {
                    LocalMessageService.sendBroadCast(In);
                }

                // Order_INTERVAL_SEC rises each tick until it reaches Order_INTERVAL, so with an
                // interval of 5 the polling runs every 6 ticks. With focus, own orders are polled
                // too. Both branches share the counter.
                if (LocalSettings.Order_INTERVAL <= LocalSettings.Order_INTERVAL_SEC) {
                    AccountsManager.sendRequestFreeOrders();
                    AccountsManager.sendRequestPredvOrders();
                    AccountsManager.sendRequestMyOrders();
                    LocalSettings.Order_INTERVAL_SEC = 0;
                } else {
                    LocalSettings.Order_INTERVAL_SEC = LocalSettings.Order_INTERVAL_SEC + 1;
                }
            } else {
                // Without focus, own orders are not polled, and UPDATE_TAXIMETER is broadcast on
                // every tick.
                if (LocalSettings.Order_INTERVAL <= LocalSettings.Order_INTERVAL_SEC) {
                    AccountsManager.sendRequestFreeOrders();
                    AccountsManager.sendRequestPredvOrders();
                    LocalSettings.Order_INTERVAL_SEC = 0;
                } else {
                    LocalSettings.Order_INTERVAL_SEC = LocalSettings.Order_INTERVAL_SEC + 1;
                }

                Intent In = new Intent(MessageServiceAction.SERVICE.name()).putExtra(EventType.UPDATE_TAXIMETER.name(),true); //1 sec
                if (myContext!=null) {LocalMessageService.sendBroadCast(In);}
            }

            // Sends the current location every tick once a location is known.
            if (LocalSettings.LocationCur != null) {
                AccountsManager.sendGPS(LocalSettings.LocationCur);              //отправка данных на сервер для фиксации основных маршрутных точек
            }
        }
    }

}
