/*
 * Shows one driver account, chosen by the "AccId" intent extra, as a swipeable set of fragment
 * pages, and lets the user act on that account from the options menu. onCreate looks up the
 * account, builds the page list through the inner adapter and starts a repeating timer that sends
 * "ZOND". onResume binds every page to the account id and registers a receiver that refreshes a
 * page or opens another screen according to which extra an incoming message carries; onPause
 * removes that receiver. The selected tab survives between instances through
 * LocalSettings.initTabDriver, which onPause writes and onResume reads back.
 */
package eldeno.noorex.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.fragments.FragmentBankCards;
import eldeno.noorex.fragments.FragmentDriverInfo;
import eldeno.noorex.fragments.FragmentDriverPhoto;
import eldeno.noorex.fragments.FragmentPage;
import eldeno.noorex.fragments.FragmentRadioGroups;
import eldeno.noorex.fragments.FragmentTaksaInfoGroups;
import eldeno.noorex.fragments.FragmentType;
import eldeno.noorex.fragments.FragmentZoneBoxes;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

public class DriverDetailActivity extends AppCompatActivity {

    /**
     * Starts at -1, and onCreate closes the activity when the "AccId" extra also reads -1, so
     * later code can use it as a key for AccountsManager.
     */
    private int accountId = -1;
    private DriverAccount driverAccount = null;
    private BroadcastReceiver brReceiver = null;
    private CountDownTimer countDownTimer = null;
    private TPageAdapterDriverDetail mCustomPagerAdapter = null;
    private ViewPager mViewPager = null;
    /**
     * Free/busy state that the menu shows. It is copied from driverAccount.isFree once in onCreate
     * and afterwards changes only when the user picks free or busy, so it can differ from the
     * account's own flag.
     */
    private boolean isMenuTitleFreeDriver;
    /**
     * Fragments that the FragmentManager re-attaches during super.onCreate, before the adapter
     * exists. onCreate swaps them into the new page list and then empties this list.
     */
    private List<Fragment> restoredFragments = new ArrayList<Fragment>();
    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy. The
     * radio-operator menu action passes it as the context.
     */
    public static DriverDetailActivity thisActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the early-exit checks, so onDestroy still clears it if the activity finishes
        // right away.
        thisActivity = this;
        if (!LocalSettings.isScreenRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        accountId = getIntent().getExtras().getInt("AccId");
        if (accountId == -1) {
            finish();
            return;
        }

        // A key that AccountsManager no longer knows also ends the activity, because every later
        // step reads fields of driverAccount.
        driverAccount = AccountsManager.getAccountByKey(accountId);
        if (driverAccount == null) {
            finish();
            return;
        }

        // The receiver that onResume registers reloads the taksa-info page when a message carrying
        // a "JTLI" extra arrives.
        driverAccount.sendTCPCommand("JTLI");

        // если флаг принят с настроек - открываем активити на весь экран
        if (LocalSettings.isFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.driver_detail);
        mCustomPagerAdapter = new TPageAdapterDriverDetail(getSupportFragmentManager(), this);
        // initAdapter reads driverAccount to decide whether the radio-groups page exists, so it
        // must run after the account lookup above. The restored fragments then replace the fresh
        // pages of the same class, so the instances the FragmentManager already holds are the ones
        // shown.
        mCustomPagerAdapter.initAdapter();
        for (Fragment f : restoredFragments) {
            mCustomPagerAdapter.replaceFragment(f);
        }
        restoredFragments.clear();
        mCustomPagerAdapter.notifyDataSetChanged();

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        // With five or six pages, a limit of 4 keeps every page alive except when the two ends are
        // more than four positions apart. From page 0 of six, page 5 is five positions away and
        // may be dropped.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mCustomPagerAdapter);

        // The interval is multiplied by 1000 because CountDownTimer takes milliseconds, and it is
        // used for both the run length and the tick period. A value of 15 gives a 15000 ms run
        // with a 15000 ms tick, so each run covers one period.
        countDownTimer = new CountDownTimer(driverAccount.JFreeOrdersListUpdateInterval * 1000, driverAccount.JFreeOrdersListUpdateInterval * 1000) {
            public void onTick(long millisUntilFinished) {
                driverAccount.sendTCPCommand("ZOND");
            }

            public void onFinish() {
                // Restarting from onFinish turns the one-period timer into an endless repeat, so
                // "ZOND" keeps going out until onDestroy cancels the timer.
                countDownTimer.start();
            }
        }.start();

        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(driverAccount.AccountName);
        // The options menu is built later and reads this copy, not driverAccount.isFree.
        isMenuTitleFreeDriver = driverAccount.isFree;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thisActivity = null;
        // onPause normally unregisters the receiver already. This check covers the case where it
        // is still set when the activity is destroyed.
        if (brReceiver != null) {
            LocalMessageService.unregisterReceiver(brReceiver);
        }
        brReceiver = null;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;

    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of handing the event to the default back handling.
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity that returns RESULT_OK closes this screen as well. Other result codes
        // leave it open.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause DriverDetailActivity");
        if (brReceiver != null) {
            LocalMessageService.unregisterReceiver(brReceiver);
            brReceiver = null;
        }
        // Stores the type of the visible page rather than its index, because the index of a type
        // shifts when the radio-groups page is absent. onResume passes the stored type to
        // SetCurrentTab.
        LocalSettings.initTabDriver = mCustomPagerAdapter.getItemTypeByPosition(mViewPager.getCurrentItem());
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume DriverDetailActivity");

        int itemPos = -1;
        // Pages are looked up by type because positions depend on the account. A missing page,
        // such as radio groups when isRadioMessageToDriver is false, yields -1 and is skipped.
        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_ZONE_BOXES);
        if (itemPos != -1) {
            FragmentZoneBoxes item = (FragmentZoneBoxes) mCustomPagerAdapter.getItem(itemPos);
            item.init(accountId);
        }

        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_INFO);
        if (itemPos != -1) {
            FragmentDriverInfo item = (FragmentDriverInfo) mCustomPagerAdapter.getItem(itemPos);
            if (item!=null) {
                item.setDriverAccount(accountId);
            }
        }

        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_RADIO_GROUPS);
        if (itemPos != -1) {
            FragmentRadioGroups item = (FragmentRadioGroups) mCustomPagerAdapter.getItem(itemPos);
            if (item!=null) {
                item.Init(accountId);
            }
        }

        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_TAKSA_INFO);
        if (itemPos != -1) {
            FragmentTaksaInfoGroups item = (FragmentTaksaInfoGroups) mCustomPagerAdapter.getItem(itemPos);
            if (item!=null) {
                item.init(accountId);
            }
        }

        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_MAIN_PHOTO);
        if (itemPos != -1) {
            FragmentDriverPhoto item = (FragmentDriverPhoto) mCustomPagerAdapter.getItem(itemPos);
            if (item!=null) {
                item.Init(accountId);
            }
        }

        itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_BANK_CARDS);
        if (itemPos != -1) {
            FragmentBankCards item = (FragmentBankCards) mCustomPagerAdapter.getItem(itemPos);
            if (item!=null) {
                item.setDriverAccount(accountId);
            }
        }

        // A new receiver is made on each resume, because onPause drops the previous one.
        if (brReceiver == null) {
            brReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Each branch returns, so only the first matching extra is handled, in this
                    // order: ZOND, FREE, UpdateZakazState, JTGO, RADL or RADO, JTLI. An intent
                    // with none of these extras is ignored.
                    if (intent.hasExtra("ZOND")) {
                        FragmentZoneBoxes item = (FragmentZoneBoxes) mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_ZONE_BOXES);
                        if (item != null) {
                            item.DrawPunto();
                        }
                        return;
                    }

                    if (intent.hasExtra("FREE")) {
                        FragmentZoneBoxes item = (FragmentZoneBoxes) mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_ZONE_BOXES);
                        if (item != null) {
                            item.DrawPunto();
                        }
                        return;
                    }

                    if (intent.hasExtra("UpdateZakazState")) {
                        FragmentDriverInfo item = (FragmentDriverInfo) mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_INFO);
                        if (item!=null) {
                            item.SetDetail();
                        }
                        return;
                    }

                    // The tariff menu item only sends the "JTGO" command. The tariff list opens
                    // here, once a message carrying that extra comes back, with the same account
                    // id.
                    if (intent.hasExtra("JTGO")) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("AccId", accountId);
                        final Intent intent2 = new Intent(DriverDetailActivity.this, TaksaListActivity.class);
                        intent2.putExtras(bundle);
                        DriverDetailActivity.this.startActivity(intent2);
                        return;
                    }

                    // Both extras reload the radio-groups page, which exists only when the account
                    // allows radio messages to the driver.
                    if (intent.hasExtra("RADL")||intent.hasExtra("RADO")) {
                        int itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_RADIO_GROUPS);
                        if (itemPos != -1) {
                            FragmentRadioGroups item = (FragmentRadioGroups) mCustomPagerAdapter.getItem(itemPos);
                            if (item != null) {
                                item.ReloadData();
                            }
                        }
                        return;
                    }

                    if (intent.hasExtra("JTLI")) {
                        int itemPos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_TAKSA_INFO);
                        if (itemPos != -1) {
                            FragmentTaksaInfoGroups item = (FragmentTaksaInfoGroups) mCustomPagerAdapter.getItem(itemPos);
                            if (item!=null) {
                                item.ReloadData();
                            }
                        }
                        return;
                    }

                }
            };
            LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);
        }
        // Reopens the tab recorded by the last onPause. If that type has no page in this account's
        // list, the pager stays where it is.
        SetCurrentTab(LocalSettings.initTabDriver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_driver_detail, menu);

        MenuItem item = menu.findItem(R.id.driver_menu_item_call_disp);
        // Calling the dispatcher is offered only when the account has a non-empty dispatcher
        // phone.
        if (driverAccount.JDispPhone.length() == 0) {
            item.setVisible(false);
        }

        // The photo item needs both the account's permission flag and a camera feature reported by
        // the package manager. Lacking either one hides it.
        boolean isPhotoFeatureAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        item = menu.findItem(R.id.driver_menu_item_photo);
        if (!driverAccount.isMakePhoto || !isPhotoFeatureAvailable) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.driver_menu_item_create_order);
        if (!driverAccount.isOrderCreate) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.driver_menu_item_taksa);
        if (driverAccount.TaksaGroupCount == 0) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.driver_menu_item_radio_operator);
        if (!driverAccount.isRadioMessageToOperator) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.driver_menu_item_free_or_busy);
        // When the account may not set its own state, the whole free/busy item is hidden.
        // Otherwise exactly one of the two sub-items is checked, and the parent item's title and
        // icon (green for free, red for busy) follow isMenuTitleFreeDriver.
        if (driverAccount.JSetFree) {

            item.setVisible(true);
            MenuItem subMenuItem = menu.findItem(R.id.driver_menu_item_free);
            if (isMenuTitleFreeDriver) {
                subMenuItem.setChecked(true);
            }

            subMenuItem = menu.findItem(R.id.driver_menu_item_busy);
            if (!isMenuTitleFreeDriver) {
                subMenuItem.setChecked(true);
            }

            if (isMenuTitleFreeDriver) {
                item.setTitle(this.getResources().getText(R.string.Free).toString());
                item.setIcon(R.drawable.user_green);
            }
            else {
                item.setTitle(this.getResources().getText(R.string.Busy).toString());
                item.setIcon(R.drawable.user_red);
            }
            LogUtils.log("DriverDetailActivity.onCreateOptionsMenu " + isMenuTitleFreeDriver);
        }
        else {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.driver_menu_item_busy:
                // Without an authorised connection, the request is not sent and the user sees a
                // message. The item still counts as handled.
                if (!driverAccount.isAuth) {
                    LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                    return true;
                }
                driverAccount.sendRequestFree(false);
                isMenuTitleFreeDriver = false;
                // Rebuilds the menu so onCreateOptionsMenu runs again with the new state and moves
                // the check mark, title and icon.
                supportInvalidateOptionsMenu();
                return true;

            case R.id.driver_menu_item_free:
                if (!driverAccount.isAuth) {
                    LocalSettings.showMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
                    return true;
                }
                // Going free is silently skipped when this account's inner key equals
                // LocalSettings.CurrentAccountZakaz. The menu then keeps its previous state.
                if (driverAccount.accountInnerKey != LocalSettings.CurrentAccountZakaz) {
                    driverAccount.sendRequestFree(true);
                    isMenuTitleFreeDriver = true;
                    supportInvalidateOptionsMenu();
                }
                return true;

            case R.id.driver_menu_item_taksa:
                driverAccount.sendTCPCommand("JTGO");
                return true;

            case R.id.driver_menu_item_radio_operator:
                if (driverAccount == null) return false;
                AccountsManager.createRadioMessage(DriverDetailActivity.thisActivity ,driverAccount.accountInnerKey, 2, 0, 0, getResources().getText(R.string.ToOperator).toString());
                return true;

            case R.id.driver_menu_item_create_order:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.question_create_order).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // When the account does not need a destination, the order
                                        // request goes out at once with 0. Otherwise
                                        // GeoListActivity opens with the account id and MODE 1.
                                        // The "No" button has no listener, so it only closes the
                                        // dialog.
                                        if (driverAccount.OrderCreateGetTo == false) {
                                            driverAccount.sendCreateOrder(0);
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("AccId", accountId);
                                            bundle.putInt("MODE", 1);
                                            final Intent intent = new Intent(DriverDetailActivity.this, GeoListActivity.class);
                                            intent.putExtras(bundle);
                                            DriverDetailActivity.this.startActivity(intent);
                                        }
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(getResources().getText(R.string.No).toString(), null);
                builder.create().show();
                return true;

            case R.id.driver_menu_item_call_disp:
                if (driverAccount == null) return false;
                driverAccount.CallDisp(this);
                return true;

            case R.id.driver_menu_item_driver_phones:
                if (driverAccount == null) return false;
                driverAccount.sendTCPCommand("LPHO");
                return true;

            case R.id.driver_menu_item_photo:
                // An empty SERVER_LAST_ACTIVE blocks the photo screen and shows a no-connection
                // message instead.
                if (driverAccount.SERVER_LAST_ACTIVE.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("AccId", accountId);
                    final Intent intent = new Intent(this, PhotoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    LocalSettings.showMessage(getResources().getText(R.string.MsgErrorNoConnection).toString(), this);
                return true;

            case R.id.driver_menu_item_change_car:
                if (driverAccount == null) return false;
                driverAccount.sendTCPCommand("CARS");
                return true;

        }
        // Item ids not handled above are reported as unhandled.
        return false;
    }

    /**
     * When the activity is recreated, the FragmentManager reattaches its saved pages. Those that
     * arrive before the adapter exists are kept and put in place of the new pages of the same
     * class once the list is built. Later ones are added by type, and the pager is
     * refreshed whenever the list may have changed.
     */
    @Override
    public void onAttachFragment(Fragment f) {

        LogUtils.log("onAttachFragment");
        if (mCustomPagerAdapter == null) {
            restoredFragments.add(f);
            return;
        }

        if (!mCustomPagerAdapter.addFragment(f)) {
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the pages in a plain list that this class owns. Callers find a page by its
     * FragmentType and never by a fixed index. The list index is the pager position, so the order
     * in which initAdapter adds pages decides the order of the tabs.
     */
    public class TPageAdapterDriverDetail extends FragmentPagerAdapter {

        Context mContext;
        private List<FragmentPage> FragmentPageList = null;

        /**
         * Returns the index of the first page with the given type, or -1 when no page has it.
         */
        public int getItemPositionByType(FragmentType type) {
            for (int i = 0; i < FragmentPageList.size(); ++i) {
                if (FragmentPageList.get(i).type.equals(type)) {
                    return i;
                }
            }
            return -1;
        }

        public Fragment getItemByType(FragmentType type) {
            for (FragmentPage item : FragmentPageList) {
                if (item.type.equals(type)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Hands back the page stored in the list. onResume and the receiver call this directly to
         * reach the live fragment behind a position.
         */
        public Fragment getItem(int position) {
            return FragmentPageList.get(position);
        }

        /**
         * Adds pages in a fixed order: zone boxes, info, radio groups only when the account allows
         * radio messages to the driver, taksa info, photo, bank cards. That gives six pages, or
         * five without radio groups, where taksa info moves from index 3 to 2.
         */
        private void initAdapter() {

            LogUtils.log("TPageAdapterDriverDetail.InitAdapter");
            // Clearing first keeps a second call from adding duplicate pages.
            FragmentPageList.clear();

            FragmentZoneBoxes fZoneBoxes = new FragmentZoneBoxes();
            fZoneBoxes.type = FragmentType.IDTAB_ZONE_BOXES;
            fZoneBoxes.caption = getDefaultCaption(FragmentType.IDTAB_ZONE_BOXES);
            FragmentPageList.add(fZoneBoxes);

            FragmentDriverInfo fDriverInfo = new FragmentDriverInfo();
            fDriverInfo.type = FragmentType.IDTAB_INFO;
            fDriverInfo.caption = getDefaultCaption(FragmentType.IDTAB_INFO);
            FragmentPageList.add(fDriverInfo);

            if (driverAccount.isRadioMessageToDriver) {
                FragmentRadioGroups fRadioGroups = new FragmentRadioGroups();
                fRadioGroups.type = FragmentType.IDTAB_RADIO_GROUPS;
                fRadioGroups.caption = getDefaultCaption(FragmentType.IDTAB_RADIO_GROUPS);
                FragmentPageList.add(fRadioGroups);
            }

            FragmentTaksaInfoGroups fTaksaInfoGroup = new FragmentTaksaInfoGroups();
            fTaksaInfoGroup.type = FragmentType.IDTAB_TAKSA_INFO;
            fTaksaInfoGroup.caption = getDefaultCaption(FragmentType.IDTAB_TAKSA_INFO);
            FragmentPageList.add(fTaksaInfoGroup);


            FragmentDriverPhoto fDriverPhoto = new FragmentDriverPhoto();
            fDriverPhoto.type = FragmentType.IDTAB_MAIN_PHOTO;
            fDriverPhoto.caption = getDefaultCaption(FragmentType.IDTAB_MAIN_PHOTO);
            FragmentPageList.add(fDriverPhoto);

            FragmentBankCards fBankCard = new FragmentBankCards();
            fBankCard.type = FragmentType.IDTAB_BANK_CARDS;
            fBankCard.caption = getDefaultCaption(FragmentType.IDTAB_BANK_CARDS);
            FragmentPageList.add(fBankCard);

        }

        /**
         * Maps a re-attached fragment to its type by class. It returns true when a page of that
         * type is already in the list, and false otherwise, in which case the fragment was
         * appended or its class was not recognised.
         */
        private boolean addFragment(android.support.v4.app.Fragment f) {
            FragmentType typeF = FragmentType.F_TYPE_UNKNOWN;
            if (f instanceof FragmentZoneBoxes) {
                typeF = FragmentType.IDTAB_ZONE_BOXES;
            } else if (f instanceof FragmentDriverInfo) {
                typeF = FragmentType.IDTAB_INFO;
            } else if (f instanceof FragmentRadioGroups) {
                typeF = FragmentType.IDTAB_RADIO_GROUPS;
            } else if (f instanceof FragmentTaksaInfoGroups) {
                typeF = FragmentType.IDTAB_TAKSA_INFO;
            } else if (f instanceof FragmentDriverPhoto) {
                typeF = FragmentType.IDTAB_MAIN_PHOTO;
            } else if (f instanceof FragmentBankCards) {
                typeF = FragmentType.IDTAB_BANK_CARDS;
            }

            boolean isExists = false;
            for (FragmentPage item : FragmentPageList) {
                if (item.type.equals(typeF)) {
                    isExists = true;
                    LogUtils.log("TPageAdapterDriverDetail Fragment exists=" + Integer.toString(typeF.get()));
                    break;
                }
            }

            // Only a recognised type that is not yet listed is appended, with its type and default
            // caption set. An unknown class is never added, though the caller still refreshes the
            // pager.
            if (!(isExists) && !typeF.equals(FragmentType.F_TYPE_UNKNOWN)) {
                ((FragmentPage) f).type = typeF;
                ((FragmentPage) f).caption = getDefaultCaption(typeF);
                FragmentPageList.add((FragmentPage) f);
                LogUtils.log("TPageAdapterDriverDetail.AddFragment T=" + Integer.toString(((FragmentPage) f).type.get()));
            }
            return isExists;
        }

        private void replaceFragment(Fragment f) {
            for (int i = 0; i < FragmentPageList.size(); ++i) {
                FragmentPage page = FragmentPageList.get(i);
                // Matches on the exact runtime class, not instanceof. The new page's type and
                // caption carry over, and only the first match is replaced. A fragment whose class
                // has no page is dropped.
                if (page.getClass().equals(f.getClass())) {
                    ((FragmentPage) f).type = page.type;
                    ((FragmentPage) f).caption = page.caption;
                    FragmentPageList.set(i, (FragmentPage) f);
                    return;
                }
            }
        }

        /**
         * Gives the localised tab title for each page type, and an empty string for any other
         * type, such as F_TYPE_UNKNOWN.
         */
        private String getDefaultCaption(FragmentType type) {

            switch (type) {
                case IDTAB_ZONE_BOXES:
                    return mContext.getResources().getText(R.string.Parkings).toString();
                case IDTAB_INFO:
                    return mContext.getResources().getText(R.string.Information).toString();
                case IDTAB_RADIO_GROUPS:
                    return mContext.getResources().getText(R.string.Contacts).toString();
                case IDTAB_TAKSA_INFO:
                    return mContext.getResources().getText(R.string.Rates).toString();
                case IDTAB_MAIN_PHOTO:
                    return mContext.getResources().getText(R.string.Photo).toString();
                case IDTAB_BANK_CARDS:
                    return mContext.getResources().getText(R.string.BankCards).toString();
            }
            return "";
        }


        public TPageAdapterDriverDetail(FragmentManager fm, Context cx) {
            super(fm);
            mContext = cx;
            // Creates the empty list that initAdapter fills. Until then, getCount returns 0.
            if (FragmentPageList == null)
                FragmentPageList = new ArrayList<FragmentPage>();
        }

        @Override
        public int getCount() {
            return FragmentPageList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return FragmentPageList.get(position).caption;
        }

        /**
         * Returns F_TYPE_UNKNOWN for an empty list, an index out of range, or a null entry. For
         * example, position 0 of an empty list gives F_TYPE_UNKNOWN instead of an exception.
         */
        private FragmentType getItemTypeByPosition(int position) {
            if (FragmentPageList.size() == 0) return FragmentType.F_TYPE_UNKNOWN;
            FragmentPage f;
            try {
                f = FragmentPageList.get(position);
            } catch (IndexOutOfBoundsException e) {
                return FragmentType.F_TYPE_UNKNOWN;
            }
            if (f == null) return FragmentType.F_TYPE_UNKNOWN;
            return f.type;
        }

    }

    /**
     * Does nothing before the pager and adapter exist, or when no page has the requested type. In
     * those cases LocalSettings.initTabDriver keeps its old value.
     */
    private void SetCurrentTab(FragmentType tab) {
        if (mViewPager == null) return;
        if (mCustomPagerAdapter == null) return;
        final int pos = mCustomPagerAdapter.getItemPositionByType(tab);
        if (pos == -1) return;
        mViewPager.setCurrentItem(pos);
        // Records the tab only after it has actually been selected, so the stored type always
        // names an existing page.
        LocalSettings.initTabDriver = tab;
    }


}
