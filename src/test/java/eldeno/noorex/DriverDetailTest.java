package eldeno.noorex;

import static eldeno.noorex.DriverScreens.card;
import static eldeno.noorex.DriverScreens.login;
import static eldeno.noorex.DriverScreens.menu;
import static eldeno.noorex.DriverScreens.openDetail;
import static eldeno.noorex.DriverScreens.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import eldeno.noorex.activities.CarsActivity;
import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.DriverPhonesActivity;
import eldeno.noorex.activities.PhotoActivity;
import eldeno.noorex.activities.PhotoWarningDialogActivity;
import eldeno.noorex.activities.RatingsListActivity;
import eldeno.noorex.activities.TaksaListActivity;

/**
 * The driver's photo, tariff groups and subscriptions, cars, phones, ratings and the dispatcher
 * call, from the account card, the driver's detail screen and the server's pushes.
 */
@RunWith(AppTestRunner.class)
public class DriverDetailTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView list(Class<?> screen, int id) {
        assertTrue(screen.getSimpleName() + " opens", host.runUntil(() -> screen.isInstance(host.top()), 10000));
        ListView list = host.top().findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** The phone list opened from the detail menu, with the server's LPHO rows. */
    private ListView phones(String rows) throws Exception {
        login(host, "JCPN=\"1\" PHONEID=\"10\" PHONEFD=\"11\" PHONEIP=\"9\" PHONEFP=\"8\"");
        host.server.reply("LPHO", "LPHO JSON=\"{'LIST':[" + rows + "]}\"");
        menu(host, openDetail(host), R.id.driver_menu_item_driver_phones);
        assertNotNull(host.server.awaitLine("LPHO", 10000));
        return list(DriverPhonesActivity.class, R.id.ListViewDriverPhones);
    }

    /** A field of the program's own, e.g. the camera PhotoActivity holds. */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void ratingsFromTheAccountCard() throws Exception {
        login(host, "");
        card(host, R.id.frame_one_account_button_rating);
        assertNotNull(host.server.awaitLine("RATS", 10000));
        ListView list = list(RatingsListActivity.class, R.id.ListViewA);
        assertEquals(2, list.getCount());
        assertEquals("Orders this week - 12", list.getItemAtPosition(0));
        assertEquals("Rating - 4.8", list.getItemAtPosition(1));
    }

    @Test
    public void carChosenFromTheAccountCard() throws Exception {
        login(host, "");
        card(host, R.id.frame_one_account_ButtonChangeCar);
        assertNotNull(host.server.awaitLine("CARS", 10000));
        ListView list = list(CarsActivity.class, R.id.ListViewA);
        assertEquals(2, list.getCount());
        assertEquals("16", text(list.getChildAt(1), R.id.CAR_TaxiNum));
        assertEquals("B456CD", text(list.getChildAt(1), R.id.CAR_GOV_NUMBER));
        shadowOf(list).performItemClick(1);
        yes();
        assertEquals("SCAR CAR=\"2\"", host.server.awaitLine("SCAR", 10000));
    }

    @Test
    public void phonesFromTheDetailMenu() throws Exception {
        ListView list = phones("{'PHONE':'9001112233','ISMAIN':'1'},{'PHONE':'9004445566','ISMAIN':'0'}");
        assertEquals(2, list.getCount());
        assertEquals("9004445566", text(list.getChildAt(1), R.id.DriverPhoneNumber));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.DriverPhoneIsMain).getVisibility());

        list.getChildAt(1).findViewById(R.id.DriverPhoneButtonSetMain).performClick();
        assertEquals("MPHO PHONE=\"9004445566\"", host.server.awaitLine("MPHO", 10000));

        DriverPhonesActivity phones = (DriverPhonesActivity) host.top();
        phones.findViewById(R.id.ButtonDriverPhonesNew).performClick();
        View ok = popup(phones, R.id.POPUP_PHONE_NUMBER_OK);
        ok.performClick();
        assertEquals(phones.getString(R.string.LabelNoPhone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        DriverScreens.type(popup(phones, R.id.POPUP_PHONE_NUMBER_EDIT), "9007778899");
        ok.performClick();
        assertEquals("NPHO PHONE=\"9007778899\"", host.server.awaitLine("NPHO", 10000));
    }

    @Test
    public void newPhonePopupOpensAgainAfterATapBesideItClosedIt() throws Exception {
        phones("{'PHONE':'9001112233','ISMAIN':'1'}");
        DriverPhonesActivity phones = (DriverPhonesActivity) host.top();
        phones.findViewById(R.id.ButtonDriverPhonesNew).performClick();
        // The driver changes their mind and taps beside the popup, which closes it.
        popup(phones, R.id.POPUP_PHONE_NUMBER_OK).getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -10, -10, 0));
        host.pump();
        assertNull("the tap closed it", popup(phones, R.id.POPUP_PHONE_NUMBER_OK));

        phones.findViewById(R.id.ButtonDriverPhonesNew).performClick();
        View ok = popup(phones, R.id.POPUP_PHONE_NUMBER_OK);
        assertNotNull("New opens the popup again", ok);
        DriverScreens.type(popup(phones, R.id.POPUP_PHONE_NUMBER_EDIT), "9007778899");
        ok.performClick();
        assertEquals("NPHO PHONE=\"9007778899\"", host.server.awaitLine("NPHO", 10000));
    }

    @Test
    public void tariffGroupsAndSubscriptionFromTheDetailScreen() throws Exception {
        login(host, "JTGO=\"3\" TAKSA_GROUP=\"1\" JTSE=\"31.12.2030 10:00:00\"");
        host.server.reply("JTGO", "JTGO JSON=\"{'JTGO':[{'KEY':'1','NAME':'Standard','TIME':'','SDU':'0','SDD':''},"
                + "{'KEY':'2','NAME':'Night','TIME':'22:00','SDU':'0','SDD':''},{'KEY':'3','NAME':'Month','TIME':'','SDU':'720','SDD':'Thirty days'}]}\"");
        host.server.reply("JTLI", "JTLI JSON=\"{'LIST':[{'GROUPNAME':'Paid tariffs','GROUPLIST':[{'NAME':'Standard','AMOUNT':'0'},"
                + "{'NAME':'Week','AMOUNT':'700','DATEBEGIN':'01.01.2030','DATEEND':'31.12.2030','COMMENT':'Paid'}]}]}\"");
        DriverDetailActivity detail = openDetail(host);
        assertNotNull("the detail screen asks for its tariff info", host.server.awaitLine("JTLI", 10000));
        ExpandableListView info = detail.findViewById(R.id.TaksaInfoGroupsListView);
        assertTrue(host.runUntil(() -> info.getExpandableListAdapter().getGroupCount() == 1, 10000));
        shadowOf(info).populateItems();
        assertEquals("group and its two tariffs", 3, info.getChildCount());
        assertEquals("Paid tariffs", text(info.getChildAt(0), R.id.TAKSA_INFO_GROUP_TEXT));
        assertEquals("Week", text(info.getChildAt(2), R.id.TAKSA_INFO_NAME));
        assertEquals("700", text(info.getChildAt(2), R.id.TAKSA_INFO_AMOUNT));
        assertEquals("31.12.2030", text(info.getChildAt(2), R.id.TAKSA_INFO_DATEEND));

        menu(host, detail, R.id.driver_menu_item_taksa);
        assertNotNull(host.server.awaitLine("JTGO", 10000));
        ListView list = list(TaksaListActivity.class, R.id.TAKSA_LIST_VIEW);
        assertEquals(3, list.getCount());
        View current = list.getChildAt(0);
        assertEquals(R.drawable.check_green, shadowOf(((ImageView) current.findViewById(R.id.SLT_order_icon)).getDrawable()).getCreatedFromResId());
        assertTrue(text(current, R.id.TAKSA_TIME), text(current, R.id.TAKSA_TIME).startsWith("Ends: 31.12.2030 10:00:0"));

        shadowOf(list).performItemClick(1);
        TaksaListActivity taksa = (TaksaListActivity) host.top();
        assertEquals(View.GONE, popup(taksa, R.id.POPUP_BUTTON_TAKSA_SUBSCRIPTION).getVisibility());
        popup(taksa, R.id.POPUP_BUTTON_TAKSA_CHANGE_OK).performClick();
        assertEquals("JTGS KEY=\"2\"", host.server.awaitLine("JTGS", 10000));
        assertEquals(taksa.getString(R.string.WaitForTheServerChange), ShadowToast.getTextOfLatestToast());

        host.pump();
        menu(host, detail, R.id.driver_menu_item_taksa);
        list = list(TaksaListActivity.class, R.id.TAKSA_LIST_VIEW);
        shadowOf(list).performItemClick(2);
        taksa = (TaksaListActivity) host.top();
        assertEquals(View.GONE, popup(taksa, R.id.POPUP_BUTTON_TAKSA_CHANGE_OK).getVisibility());
        // a 720-hour subscription ends thirty days from now
        String ends = ((TextView) popup(taksa, R.id.POPUP_LABEL_TAKSA_TIME)).getText().toString();
        long end = new SimpleDateFormat("dd.MM.yyyy H:mm:ss").parse(ends.substring("Ends: ".length())).getTime();
        assertTrue(ends, Math.abs(end - System.currentTimeMillis() - 720 * 3600_000L) < 60_000);
        popup(taksa, R.id.POPUP_BUTTON_TAKSA_SUBSCRIPTION).performClick();
        assertEquals("JTSB KEY=\"3\"", host.server.awaitLine("JTSB", 10000));
    }

    @Test
    public void dispatcherCalledByPhoneFromTheAccountCardAndTheDetailMenu() throws Exception {
        login(host, "JDispPhone=\"+70001112233\"");
        card(host, R.id.frame_one_account_ButtonCallDisp);
        yes();
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+70001112233", call.getDataString());

        host.external.clear();
        menu(host, openDetail(host), R.id.driver_menu_item_call_disp);
        yes();
        assertEquals("the detail screen dials too", 1, host.external.size());
        assertEquals("tel:+70001112233", host.external.get(0).getDataString());
    }

    @Test
    public void dispatcherRobotCallsBackFromTheDetailMenu() throws Exception {
        login(host, "JDispPhone=\"+70001112233\" RDTO=\"1\"");
        menu(host, openDetail(host), R.id.driver_menu_item_call_disp);
        yes();
        assertNotNull(host.server.awaitLine("RDTO", 10000));
        for (Intent i : host.external) assertNotEquals("no dialer", Intent.ACTION_CALL, i.getAction());
    }

    @Test
    public void photoAskedByTheServerIsTakenUploadedAndShownInThePhotoTab() throws Exception {
        login(host, "");
        host.server.push("PHOT MSG=\"Please take a photo of yourself\" NPT=\"30\"");
        assertTrue(host.runUntil(() -> PhotoWarningDialogActivity.popupWindow != null, 10000));
        View warning = PhotoWarningDialogActivity.popupWindow.getContentView();
        assertEquals("Please take a photo of yourself", text(warning, R.id.POPUP_LABEL_PHOTO_WARNING_MSG));
        warning.findViewById(R.id.POPUP_BUTTON_PHOTO_WARNING_MAKE).performClick();
        host.pump();
        PhotoActivity photo = (PhotoActivity) host.top();

        // The device brings up the preview surface; the driver presses OK; the lens focuses.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) photo.findViewById(R.id.PHOTO_SURFACE)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        Camera camera = (Camera) field(photo, PhotoActivity.class, "camera");
        photo.findViewById(R.id.PHOTO_BUTTON_OK).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The camera hands its JPEG to the callback the program gave takePicture.
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((Camera.PictureCallback) field(camera, Camera.class, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), camera);

        String sentText = photo.getString(R.string.MsgSendphotoSuccess);
        assertTrue("the photo is put under the driver's photo key, and the driver told", host.runUntil(() -> host.server.stored("picture:1000") != null
                && ShadowAlertDialog.getLatestAlertDialog() != null && sentText.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 15000));
        yes();

        DriverDetailActivity detail = openDetail(host);
        ImageView shown = detail.findViewById(R.id.FRAME_DRIVER_PHOTO);
        assertTrue("the photo tab shows it", host.runUntil(() -> shown.getDrawable() != null, 10000));
        Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals("the uploaded photo, resized (the stand-in's own picture is 64x64)", "1024x768", b.getWidth() + "x" + b.getHeight());
    }
}
