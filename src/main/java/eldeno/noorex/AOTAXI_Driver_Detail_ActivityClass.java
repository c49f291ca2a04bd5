/*
 * Shows one driver account's detail screen as swipeable tab pages and forwards server messages to
 * the page that needs them. onCreate looks the account up from the "AccId" extra, sends JTLI,
 * builds the pager adapter and starts a repeating timer that sends ZOND. onResume re-initialises
 * each page with the account key, registers a receiver for "TCPMsg" broadcasts and reselects the
 * tab saved in EldeNoSettings.InitTabDriver. onPause unregisters that receiver and saves the
 * current tab type there again. The options menu is shaped by account flags and sends commands or
 * opens other screens, while the inner adapter keeps the ordered page list and maps positions,
 * types and captions.
 */
package eldeno.noorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class AOTAXI_Driver_Detail_ActivityClass extends AppCompatActivity {

	/**
	 * Static handle on the live instance, set in onCreate and cleared in onDestroy; the
	 * radio-to-operator menu item passes it to CreateRadioMessage as the owning screen.
	 */
	static AOTAXI_Driver_Detail_ActivityClass thisActivity = null;
	/**
	 * Account key taken from the "AccId" extra; -1 means no account and closes the screen before
	 * any UI is built.
	 */
	private int Account = -1;
	private DriverAccount Acc = null;
	private BroadcastReceiver BrReceiver = null;
	/**
	 * Repeating timer that sends ZOND; it must be cancelled in onDestroy, because onFinish
	 * restarts it forever.
	 */
	private CountDownTimer CDT = null;

	private TPageAdapterDriverDetail mCustomPagerAdapter = null;
	private ViewPager mViewPager = null;
	/**
	 * Free/busy state shown in the menu. It starts from Acc.isFree and is flipped locally as soon
	 * as Free or Busy is picked, without waiting for a server reply.
	 */
	private boolean MenuTitleFreeDriver;
	/**
	 * Fragments that the FragmentManager reattaches during super.onCreate, before the adapter
	 * exists; onAttachFragment collects them here, and onCreate swaps them into the adapter and
	 * then empties the list.
	 */
	private List<Fragment> RestoredFragments = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// This runs first and may call onAttachFragment for restored fragments while
		// mCustomPagerAdapter is still null, which is why those fragments are parked in
		// RestoredFragments.
		super.onCreate(savedInstanceState);
		thisActivity     = this;
		if ( !EldeNoSettings.isScreenRotate ) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// A key of -1, or a key that GetAccountByKey cannot resolve, finishes the screen; calling
		// finish() inside onCreate makes Android go straight to onDestroy, so onResume never runs
		// with a null adapter.
		Account = getIntent().getExtras().getInt("AccId");
		if ( Account == -1 ) {
			finish();
		}
		else {
			Acc = EldeNoSettings.GetAccountByKey(Account);
			if ( Acc == null ) {
				finish();
			}
			else {
				// A later TCPMsg broadcast carrying a JTLI extra makes the receiver registered in
				// onResume reload the rates page.
				Acc.SendTCPCommand("JTLI"); // Команда =запрос на получение списка групп тарифов и списка тарифов по всем группам тарифов=

				// The window flag is set before setContentView so the layout is inflated into a
				// fullscreen window.
				if ( EldeNoSettings.isFullScreen )
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.driver_detail);

				// Order matters: InitAdapter builds fresh pages, then each restored fragment
				// replaces the fresh page of the same class. The pager and the onResume lookups
				// then use the instance the FragmentManager already holds rather than an
				// unattached duplicate.
				mCustomPagerAdapter = new TPageAdapterDriverDetail(getSupportFragmentManager(),this);
				mCustomPagerAdapter.InitAdapter();
				for ( Fragment f : RestoredFragments )  mCustomPagerAdapter.ReplaceFragment(f);
				RestoredFragments.clear();
				mCustomPagerAdapter.notifyDataSetChanged();

				mViewPager = (ViewPager) findViewById(R.id.main_pager);
				// With at most five pages, a limit of 4 on each side of the current page keeps
				// every page created while swiping.
				mViewPager.setOffscreenPageLimit(4);
				mViewPager.setAdapter(mCustomPagerAdapter);

				// The countdown and the tick length are equal, and onFinish restarts the timer, so
				// ZOND keeps being sent about once per interval. For example, an interval of 30
				// gives 30000 ms per cycle.
				CDT = new CountDownTimer(Acc.JFreeOrdersListUpdateInterval*1000, Acc.JFreeOrdersListUpdateInterval*1000) {
					public void onTick(long millisUntilFinished) {
						Acc.SendTCPCommand("ZOND"); //JFreeOrdersListUpdateInterval
					}

					public void onFinish() {
						// The restart goes through the CDT field, so after onDestroy cancels the
						// timer and nulls the field, no new cycle is started.
						CDT.start();
					}

				}.start();

				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setTitle(Acc.AccountName);

				// Read after the adapter is built; onCreateOptionsMenu uses this value to pick the
				// checked item, title and icon.
				MenuTitleFreeDriver = Acc.isFree;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		thisActivity = null;
		// The receiver is normally already gone after onPause; this covers the case where it is
		// still registered.
		if ( BrReceiver != null ) unregisterReceiver(BrReceiver);
		BrReceiver = null;
		// Cancelling stops further ZOND commands from this screen once it is destroyed.
		if ( CDT != null ) CDT.cancel();
		CDT = null;
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any child screen returning RESULT_OK also closes this one, whatever the request code.
		if (resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EldeNoSettings.PrintDebug("====>onPause AOTAXI_Driver_Detail_ActivityClass");
		// The receiver lives only while the screen is in the foreground, so broadcasts sent while
		// it is paused are not seen here; onResume re-initialises the pages instead.
		if ( BrReceiver != null ) {
			unregisterReceiver(BrReceiver);
			BrReceiver = null;
		}

		// Saves the visible page's type, not its position, because positions shift when the radio
		// page is absent. An empty list or a bad position yields F_TYPE_UNKNOWN, which
		// SetCurrentTab later ignores because no page carries that type.
		EldeNoSettings.InitTabDriver = mCustomPagerAdapter.getItemTypeByPosition(mViewPager.getCurrentItem());
		EldeNoSettings.currentOnTopActivity = null;

	}

	@Override
	protected void onResume() {
		super.onResume();
		EldeNoSettings.currentOnTopActivity = this;
		if ( EldeNoSettings.isPrintDebug ) EldeNoSettings.PrintDebug("====>onResume AOTAXI_Driver_Detail_ActivityClass");

		int pos;
		// Each page type is looked up separately, so a page left out by InitAdapter (the radio
		// page when isRadioMessageToDriver is false) gives -1 and is skipped.
		pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_ZONE_BOXES );
		if ( pos != -1 ) {
			TFragmentZoneBoxes fragment = (TFragmentZoneBoxes)mCustomPagerAdapter.getItem(pos);
			fragment.Init(Account);
		}

		pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_INFO);
		if ( pos != -1 ) {
			TFragmentDriverInfo fragment = (TFragmentDriverInfo)mCustomPagerAdapter.getItem(pos);
			if ( fragment != null ) fragment.Init(Account);
		}

		pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_RADIO_GROUPS);
		if ( pos != -1 ) {
			TFragmentRadioGroups fragment = (TFragmentRadioGroups)mCustomPagerAdapter.getItem(pos);
			if ( fragment != null ) fragment.Init(Account);
		}

		pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_TAKSA_INFO);
		if ( pos != -1 ) {
			TFragmentTaksaInfoGroups fragment = (TFragmentTaksaInfoGroups)mCustomPagerAdapter.getItem(pos);
			if ( fragment != null ) fragment.Init(Account);
		}

		pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_MAIN_PHOTO);
		if ( pos != -1 ) {
			TFragmentDriverPhoto fragment = (TFragmentDriverPhoto)mCustomPagerAdapter.getItem(pos);
			if ( fragment != null ) fragment.Init(Account);
		}

		// onPause nulls the field, so every resume creates and registers a fresh receiver.
		if ( BrReceiver == null ) {
			IntentFilter  filter = new IntentFilter();
			filter.addAction("TCPMsg");
			BrReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context arg0, Intent intent) {
					// The extras are tested in a fixed order, and only the first matching branch
					// runs for a broadcast that carries several of them.
					if ( intent.getAction().equals("TCPMsg")) {
						// ZOND and FREE both redraw the zone page; nothing happens when that page
						// is not in the list.
						if ( intent.hasExtra("ZOND") ) { //ZONE с сервера
							//Метод подключен только к первой вкладке! если она не существует, вкладка пропа значит метод тоже
							TFragmentZoneBoxes fragment = (TFragmentZoneBoxes)mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_ZONE_BOXES);
							if ( fragment != null )  fragment.DrawPunto();
						}
						else if ( intent.hasExtra("FREE") ) {
							//Метод подключен только к первой вкладке! если она не существует, вкладка пропа значит метод тоже
							TFragmentZoneBoxes fragment = (TFragmentZoneBoxes)mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_ZONE_BOXES);
							if ( fragment != null )   fragment.DrawPunto();
						}
						else if ( intent.hasExtra("UpdateZakazState") ) {
							TFragmentDriverInfo fragment = (TFragmentDriverInfo)mCustomPagerAdapter.getItemByType(FragmentType.IDTAB_INFO);
							if ( fragment != null ) fragment.SetDetail();
						}
						else if ( intent.hasExtra("JTGO") ) {
							Bundle mBundleId = new Bundle();
							mBundleId.putInt("AccId", Account);
							Intent i = new Intent(AOTAXI_Driver_Detail_ActivityClass.this,AOTAXI_TAKSA_ActivityClass.class);
							i.putExtras(mBundleId);
							startActivity(i);
						}
						else if ( intent.hasExtra("RADL") || intent.hasExtra("RADO") ) {
							//Возвращение сообщений с сервра
							int pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_RADIO_GROUPS);
							if ( pos != -1 ) {
								TFragmentRadioGroups fragment = (TFragmentRadioGroups)mCustomPagerAdapter.getItem(pos);
								if ( fragment != null ) fragment.ReloadData();
							}
						}

						else if ( intent.hasExtra("JTLI") ) { //Возвращение списка групп тарифов и списка тарифов по всем группам тарифов
							if ( intent.hasExtra("JTLI") ) {
								int pos = mCustomPagerAdapter.getItemPositionByType(FragmentType.IDTAB_TAKSA_INFO);
								if ( pos != -1 ) {
									TFragmentTaksaInfoGroups fragment = (TFragmentTaksaInfoGroups)mCustomPagerAdapter.getItem(pos);
									if ( fragment != null ) fragment.ReloadData();
								}
							}
						}


					}
				}
			};
			registerReceiver(BrReceiver, filter);
		}
		// Runs after the pages are initialised and reselects the tab saved by the last onPause,
		// from this or an earlier instance.
		SetCurrentTab(EldeNoSettings.InitTabDriver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_driver_detail, menu);

		MenuItem driver_menu_item_call_disp = menu.findItem(R.id.driver_menu_item_call_disp);
		// The call-dispatcher item is hidden when no dispatcher phone is set.
		if  ( Acc.JDispPhone.length() == 0 ) {
			driver_menu_item_call_disp.setVisible(false);
		}

		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		MenuItem driver_menu_item_photo = menu.findItem(R.id.driver_menu_item_photo);
		// The photo item needs both the account flag and a camera reported by the package manager.
		if  ( !Acc.isMakePhoto || !hasCamera ) {
			driver_menu_item_photo.setVisible(false);
		}

		MenuItem driver_menu_item_create_order = menu.findItem(R.id.driver_menu_item_create_order);
		if ( !Acc.isOrderCreate ) {
			driver_menu_item_create_order.setVisible(false);
		}

		MenuItem driver_menu_item_taksa = menu.findItem(R.id.driver_menu_item_taksa);
		if ( Acc.TaksaGroupCount == 0 ) {
			driver_menu_item_taksa.setVisible(false);
		}

		MenuItem driver_menu_item_radio_operator = menu.findItem(R.id.driver_menu_item_radio_operator);
		if ( !Acc.isRadioMessageToOperator ) {
			driver_menu_item_radio_operator.setVisible(false);
		}

		MenuItem driver_menu_item_free_or_busy = menu.findItem(R.id.driver_menu_item_free_or_busy);
		// When free/busy switching is allowed, the group item is shown. The sub-item matching
		// MenuTitleFreeDriver is checked, and the group gets a green Free or a red Busy title and
		// icon.
		if ( Acc.JSetFree ) {
			driver_menu_item_free_or_busy.setVisible(true);

			MenuItem driver_menu_item_free = menu.findItem(R.id.driver_menu_item_free);
			if ( MenuTitleFreeDriver ) driver_menu_item_free.setChecked(true);

			MenuItem driver_menu_item_busy = menu.findItem(R.id.driver_menu_item_busy);
			if ( !MenuTitleFreeDriver ) driver_menu_item_busy.setChecked(true);

			if ( MenuTitleFreeDriver ) {
				driver_menu_item_free_or_busy.setTitle(getResources().getText(R.string.Free).toString());
				driver_menu_item_free_or_busy.setIcon(R.drawable.user_green);
			}
			else {
				driver_menu_item_free_or_busy.setTitle(getResources().getText(R.string.Busy).toString());
				driver_menu_item_free_or_busy.setIcon(R.drawable.user_red);
			}

			EldeNoSettings.PrintDebug("=====>" + "AOTAXI_Driver_Detail_ActivityClass.onCreateOptionsMenu " + Boolean.toString(MenuTitleFreeDriver));
		}
		else {
			driver_menu_item_free_or_busy.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays false for unknown ids and for the branches that need Acc when Acc is null, so the
		// framework can handle the item.
		boolean res = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				res = true;
			}
			break;


			case R.id.driver_menu_item_free: {
				if (!Acc.isAuth) {
					EldeNoSettings.ShowMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
					res = true;
				}
				else if (Acc.AccountInnerKey != EldeNoSettings.CurrentAccountZakaz) {
					Acc.SendRequestFree(true);
					MenuTitleFreeDriver = true;
					// Rebuilds the menu through onCreateOptionsMenu so the title, icon and checked
					// item follow the new state.
					supportInvalidateOptionsMenu();
				}
				res = true;
			}
			break;


			case R.id.driver_menu_item_busy: {
				if (!Acc.isAuth) {
					EldeNoSettings.ShowMessage(getResources().getText(R.string.NoServerConnection).toString(), this);
					res = true;
				}
				else {
					Acc.SendRequestFree(false);
					MenuTitleFreeDriver = false;
					supportInvalidateOptionsMenu();
					res = true;
				}

			}
			break;


			case R.id.driver_menu_item_photo: {
				// Opening the photo screen needs a non-empty SERVER_LAST_ACTIVE; otherwise a
				// no-connection message is shown.
				if ( Acc.SERVER_LAST_ACTIVE.length() > 0 ) {
					Bundle mBundleId = new Bundle();
					mBundleId.putInt("AccId", Account);
					Intent i = new Intent(this, AOTAXI_PhotoActivity.class);
					i.putExtras(mBundleId);
					startActivity(i);
				}
				else {
					EldeNoSettings.ShowMessage(getResources().getText(R.string.MsgErrorNoConnection).toString(), this);
				}
				res = true;
			}
			break;


			case R.id.driver_menu_item_taksa: {//JTGO
				Acc.SendTCPCommand("JTGO"); //Запрос составлять список для Воижа
				res = true;
			}
			break;

			case R.id.driver_menu_item_create_order: {
				AlertDialog ADConfirmCreateOrder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getResources().getText(R.string.Warning).toString())
						.setMessage(getResources().getText(R.string.question_create_order).toString())
						.setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// When OrderCreateGetTo is false, the order is requested at once
								// with SendCreateOrder(0); when it is true, the geo screen opens
								// in MODE 1 for the same account.
								if (!Acc.OrderCreateGetTo) {
									Acc.SendCreateOrder(0);
								} else {
									Bundle mBundleId = new Bundle();
									mBundleId.putInt("AccId", Account);
									mBundleId.putInt("MODE", 1);
									Intent i = new Intent(AOTAXI_Driver_Detail_ActivityClass.this, AOTAXI_Geo_ActivityClass.class);
									i.putExtras(mBundleId);
									startActivity(i);
								}
								dialog.dismiss();
							}

						})
						.setNegativeButton(getResources().getText(R.string.No).toString(), null).create();

				ADConfirmCreateOrder.show();
				res = true;
			}
			break;


			case R.id.driver_menu_item_change_car: {
				if (Acc != null)  {
					Acc.SendTCPCommand("CARS"); // Запрос для получения списка авто водителя
					res = true;
				}
			}
			break;

			case R.id.driver_menu_item_call_disp: {
				if ( Acc != null ) {
					Acc.CallDisp(this);
					res = true;
				}
			}
			break;

			case R.id.driver_menu_item_driver_phones: {
				if  ( Acc != null ) {
					Acc.SendTCPCommand("LPHO");
					res = true;
				}
			}
			break;

			case R.id.driver_menu_item_radio_operator: {
				if (Acc != null)  {
					EldeNoSettings.CreateRadioMessage(thisActivity,Acc.AccountInnerKey, 2,0,0, getResources().getText(R.string.ToOperator).toString());
					res = true;
				}
			}
			break;

			default: break;
		}
		return res;
	}

	@Override
	public void onAttachFragment (Fragment fragment) {
		if ( EldeNoSettings.isPrintDebug ) EldeNoSettings.PrintDebug("====>onAttachFragment");

		// Fragments attached during super.onCreate, before the adapter exists, are kept and put in
		// place of the new pages of the same class once InitAdapter has built the list.
		// notifyDataSetChanged runs only when AddFragment reports that the type was not already
		// listed.
		if ( mCustomPagerAdapter != null ) {
			if ( !mCustomPagerAdapter.AddFragment(fragment) )  mCustomPagerAdapter.notifyDataSetChanged();
		}
		else RestoredFragments.add(fragment);
	}


	/**
	 * Selects the page of the given type and records it as InitTabDriver; a type with no page,
	 * including F_TYPE_UNKNOWN, leaves both unchanged.
	 */
	private void SetCurrentTab( FragmentType tabType ) {
		if ( (mViewPager != null) && ( mCustomPagerAdapter != null ) ) {
			int pos = mCustomPagerAdapter.getItemPositionByType(tabType);
			if ( pos != -1 ) {
				mViewPager.setCurrentItem(pos);
				EldeNoSettings.InitTabDriver =  tabType;
			}
		}
	}


	/**
	 * FragmentPagerAdapter looks up an existing fragment by position in the FragmentManager and
	 * calls getItem only when none is found. The list must therefore hold the restored instances,
	 * so that getItem calls made by the activity return the fragment actually shown.
	 */
	public class TPageAdapterDriverDetail extends FragmentPagerAdapter {

		private List<TFragmentPage> FragmentPageList = null;
		Context mContext;

		public TPageAdapterDriverDetail(FragmentManager fragmentManager, Context context) {
			super(fragmentManager);
			mContext = context;
			// The field starts as null, so this always creates the list.
			if ( FragmentPageList == null ) FragmentPageList = new ArrayList<TFragmentPage>();
		}



		/**
		 * Linear search that returns the first position whose page has the given type, or -1 if
		 * there is none.
		 */
		public int getItemPositionByType( FragmentType fType ) {
			int result = -1;
			for ( int i = 0; i < FragmentPageList.size(); i++ ) {
				TFragmentPage pFragmentPage = FragmentPageList.get(i);
				if ( pFragmentPage.type.equals(fType) ) {
					result = i;
					break;
				}
			}
			return result;
		}

		/**
		 * Same search as getItemPositionByType, but it returns the page itself, or null; the
		 * receiver relies on that null to skip missing pages.
		 */
		public Fragment  getItemByType( FragmentType fType ) {
			for ( TFragmentPage pFragmentPage : FragmentPageList ) {
				if ( pFragmentPage.type.equals(fType) )  return pFragmentPage;
			}
			return null;
		}

		@Override
		public Fragment  getItem(int i) {
			TFragmentPage f = FragmentPageList.get(i);
			return f;
		}


		/**
		 * Needs Acc to be set already, because it reads isRadioMessageToDriver.
		 */
		public void InitAdapter()
		{
			if ( EldeNoSettings.isPrintDebug ) EldeNoSettings.PrintDebug("====>TPageAdapterDriverDetail.InitAdapter");
			// Rebuilds the list in a fixed order: zone boxes, info, optional radio, rates, photo.
			// With radio off, rates sits at position 2 instead of 3.
			FragmentPageList.clear();

			TFragmentPage FP = new TFragmentZoneBoxes();
			FP.type = FragmentType.IDTAB_ZONE_BOXES ;
			FP.Caption = GetDefaultCaption(FP.type);
			FragmentPageList.add(FP);

			TFragmentPage FP1 = new TFragmentDriverInfo();
			FP1.type = FragmentType.IDTAB_INFO ;
			FP1.Caption = GetDefaultCaption(FP1.type);
			FragmentPageList.add(FP1);

			if ( Acc.isRadioMessageToDriver ) {
				TFragmentPage FP2 = new TFragmentRadioGroups();
				FP2.type = FragmentType.IDTAB_RADIO_GROUPS;
				FP2.Caption = GetDefaultCaption(FP2.type);
				FragmentPageList.add(FP2);
			}

			TFragmentPage FP3 = new TFragmentTaksaInfoGroups();
			FP3.type = FragmentType.IDTAB_TAKSA_INFO ;
			FP3.Caption = GetDefaultCaption(FP3.type);
			FragmentPageList.add(FP3);

			TFragmentPage FP4 = new TFragmentDriverPhoto();
			FP4.type = FragmentType.IDTAB_MAIN_PHOTO ;
			FP4.Caption = GetDefaultCaption(FP4.type);
			FragmentPageList.add(FP4);

		}

		/**
		 * Maps the fragment's class to a page type and returns true when a page of that type is
		 * already listed, in which case the fragment is not added. A class with no known type is
		 * neither added nor reported, so the method returns false.
		 */
		public boolean AddFragment(Fragment F) {

			boolean isExists = false;

			FragmentType type = FragmentType.F_TYPE_UNKNOWN;
			if ( F instanceof TFragmentZoneBoxes )           type = FragmentType.IDTAB_ZONE_BOXES;
			else if ( F instanceof TFragmentDriverInfo )     type = FragmentType.IDTAB_INFO;
			else if ( F instanceof TFragmentRadioGroups )     type = FragmentType.IDTAB_RADIO_GROUPS;
			else if ( F instanceof TFragmentTaksaInfoGroups ) type = FragmentType.IDTAB_TAKSA_INFO;
			else if ( F instanceof TFragmentDriverPhoto )    type = FragmentType.IDTAB_MAIN_PHOTO;

			for ( TFragmentPage pFragmentPage : FragmentPageList) {
				if ( pFragmentPage.type.equals(type) ) {
					isExists = true;
					if ( EldeNoSettings.isPrintDebug ) EldeNoSettings.PrintDebug("====>TPageAdapterDriverDetail Fragment exists=" + Integer.toString(type.get()));
					break;
				}
			}

			if ( !isExists ) {
				if ( !type.equals(FragmentType.F_TYPE_UNKNOWN) ) {
					((TFragmentPage) F).type = type;
					((TFragmentPage) F).Caption = GetDefaultCaption(((TFragmentPage) F).type);
					// The page is appended at the end, after the pages InitAdapter created.
					FragmentPageList.add((TFragmentPage) F);
					if ( EldeNoSettings.isPrintDebug ) EldeNoSettings.PrintDebug("====>TPageAdapterDriverDetail.AddFragment T=" + Integer.toString(((TFragmentPage) F).type.get()));
				}
			}
			return isExists;
		}

		/**
		 * Matches by exact class rather than by type, replaces only the first match and lets the
		 * new instance take over its type and caption; a fragment with no matching class is
		 * dropped.
		 */
		public void ReplaceFragment(Fragment F) {
			for ( int i = 0; i < FragmentPageList.size(); i++ ) {
				TFragmentPage pFragmentPage = FragmentPageList.get(i);
				if ( pFragmentPage.getClass().equals(F.getClass()) ) {
					((TFragmentPage) F).type = pFragmentPage.type;
					((TFragmentPage) F).Caption = pFragmentPage.Caption;
					FragmentPageList.set(i, (TFragmentPage) F);
					break;
				}
			}
		}


		/**
		 * Only the five page types have captions; F_TYPE_UNKNOWN yields an empty string.
		 */
		private String GetDefaultCaption(FragmentType Type) {
			String s = "";
			switch ( Type ) {
				case IDTAB_ZONE_BOXES :           s = mContext.getResources().getText(R.string.Parkings).toString();        break;
				case IDTAB_INFO       :           s = mContext.getResources().getText(R.string.Information).toString();     break;
				case IDTAB_RADIO_GROUPS:          s = mContext.getResources().getText(R.string.Contacts).toString();        break;
				case IDTAB_TAKSA_INFO :           s = mContext.getResources().getText(R.string.Rates).toString();           break;
				case IDTAB_MAIN_PHOTO :           s = mContext.getResources().getText(R.string.Photo).toString();           break;
			}
			return s;
		}

		@Override
		public int getCount() {
			return FragmentPageList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			TFragmentPage FP = FragmentPageList.get(position);
			return FP.Caption;
		}


		public FragmentType getItemTypeByPosition( int Pos) {
			// Both an empty list and an out-of-range position give F_TYPE_UNKNOWN instead of an
			// exception, so onPause can call this before any page exists.
			if ( FragmentPageList.size() == 0 ) return FragmentType.F_TYPE_UNKNOWN;
			else {
				TFragmentPage pFragmentPage;
				try {
					pFragmentPage  = FragmentPageList.get(Pos);
				} catch (IndexOutOfBoundsException e){
					return FragmentType.F_TYPE_UNKNOWN;
				}
				if ( pFragmentPage == null ) return FragmentType.F_TYPE_UNKNOWN;
				else   return pFragmentPage.type;
			}
		}
	}

}
