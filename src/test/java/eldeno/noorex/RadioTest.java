package eldeno.noorex;

import static eldeno.noorex.MessagingSupport.isTop;
import static eldeno.noorex.MessagingSupport.login;
import static eldeno.noorex.MessagingSupport.popup;
import static eldeno.noorex.MessagingSupport.selectTab;
import static eldeno.noorex.MessagingSupport.soundPlayed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.activities.DriverDetailActivity;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.RadioMessagePlayActivity;
import eldeno.noorex.activities.RadioMessageSaveActivity;

/** Radio messages and contact groups, and the voice prompts played on order-state changes. */
@RunWith(AppTestRunner.class)
@Config(shadows = RadioTest.Microphone.class)
public class RadioTest {
    /** The microphone: what Robolectric's MediaRecorder "records" lands in its output file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] VOICE = "....ftypM4A voice of the driver".getBytes();

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), VOICE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final AppHost host = new AppHost();
    /** Every MediaPlayer the program makes; the device plays any file, for a minute. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The player now playing this file, or null. */
    private MediaPlayer playing(File file) {
        for (MediaPlayer p : new ArrayList<>(players)) {
            ShadowMediaPlayer s = shadowOf(p);
            if (s.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(file.getPath()).equals(s.getDataSource())) return p;
        }
        return null;
    }

    private void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        host.pump();
    }

    private RadioMessageSaveActivity openRecorderFromMessagesTab() {
        selectTab(host, "Messages");
        View radio = host.find(MainActivity.class).findViewById(R.id.ButtonMessageNewRadio);
        assertEquals("RAMO allows voice messages to the operator", View.VISIBLE, radio.getVisibility());
        radio.performClick();
        host.pump();
        RadioMessageSaveActivity recorder = (RadioMessageSaveActivity) host.top();
        assertEquals("To the dispatcher", ((TextView) recorder.findViewById(R.id.RadioMsgSendNickname)).getText().toString());
        return recorder;
    }

    @Test
    public void recordedVoiceMessageIsUploadedToTheOperator() throws Exception {
        login(host, null);
        RadioMessageSaveActivity recorder = openRecorderFromMessagesTab();
        View button = recorder.findViewById(R.id.RadioMsgSendRecordButton);
        touch(button, MotionEvent.ACTION_DOWN);
        host.run(2500);
        touch(button, MotionEvent.ACTION_UP);

        assertTrue("the upload ends the screen", host.runUntil(() -> !isTop(host, RadioMessageSaveActivity.class), 20000));
        assertEquals(List.of("radio:100"), host.server.storedKeys());
        assertArrayEquals(Microphone.VOICE, host.server.stored("radio:100"));
        assertFalse("the recording is not kept", storage("o-taxi/recording.mp4").exists());
    }

    /** A tap instead of holding the button records under a second, which is not sent. */
    @Test
    public void tooShortRecordingIsNotSent() throws Exception {
        login(host, null);
        RadioMessageSaveActivity recorder = openRecorderFromMessagesTab();
        View button = recorder.findViewById(R.id.RadioMsgSendRecordButton);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);

        assertEquals("The recording must last at least 1 second", ShadowToast.getTextOfLatestToast());
        host.run(1500);
        assertTrue(isTop(host, RadioMessageSaveActivity.class));
        assertTrue(button.isEnabled());
        assertEquals(List.of(), host.server.storedKeys());
    }

    @Test
    public void incomingVoiceMessageIsFetchedCachedPlayedAndReported() throws Exception {
        DriverAccount account = login(host, null);
        host.server.push("RADN KEY=\"1\" DRIVER=\"7\" CALLSIGN=\"22\"");
        assertTrue(host.runUntil(() -> isTop(host, RadioMessagePlayActivity.class), 10000));
        RadioMessagePlayActivity player = (RadioMessagePlayActivity) host.top();
        assertEquals("Driver: 22", ((TextView) player.findViewById(R.id.RadioMsgPlayNickname)).getText().toString());

        File cached = storage("o-taxi/radio_cache/" + account.accountInnerKey + "/1.wav");
        assertEquals("RADP STATE=\"2\" FILEKEY=\"1\"", host.server.awaitLine("RADP", 20000));
        host.pump();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/radio/1.wav")), Files.readAllBytes(cached.toPath()));
        assertNotNull("it plays the cached file", playing(cached));
        assertEquals(List.of("Voice message from driver: 22"), MessagingSupport.rows(host));

        View addContact = player.findViewById(R.id.RadioMsgPlayButtonUserAdd);
        assertEquals(View.VISIBLE, addContact.getVisibility());
        addContact.performClick();
        host.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("RADK KEY=\"7\"", host.server.awaitLine("RADK", 10000));
    }

    @Test
    public void contactGroupsShowMembersWithPhotosAndEditThem() throws Exception {
        DriverAccount account = login(host, "RAMD=\"1\" FOLUI=\"30\"", "RADL> RADL JSON=\"{'GROUPS':[{'KEY':'5','OWNER':'1','NAME':'Night shift','MEMBERS':["
                + "{'KEY':'7','ONLINE':'0','PHOTOKEY':'1000','CALLSIGN':'22','NICKNAME':''},"
                + "{'KEY':'8','ONLINE':'1','PHOTOKEY':'0','CALLSIGN':'31','NICKNAME':'Bob'}]}]}\"");
        assertNotNull("RAMD asks for the groups", host.server.awaitLine("RADL", 10000));
        selectTab(host, "Account");
        host.find(MainActivity.class).findViewById(R.id.frame_one_account_Account).performClick();
        host.pump();
        DriverDetailActivity detail = (DriverDetailActivity) host.top();
        ViewPager pager = detail.findViewById(R.id.main_pager);
        int contacts = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("Contacts".equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) contacts = i;
        }
        pager.setCurrentItem(contacts);
        host.pump();
        ExpandableListView groups = detail.findViewById(R.id.RadioGroupsListView);
        assertTrue(host.runUntil(() -> groups.getChildCount() == 3, 10000));
        assertEquals("Night shift", text(groups.getChildAt(0), R.id.RG_GROUP_TEXT));
        assertEquals("22", text(groups.getChildAt(1), R.id.RGM_USER_NICKNAME));
        assertEquals("Bob", text(groups.getChildAt(2), R.id.RGM_USER_NICKNAME));
        assertEquals("offline", detail.getResources().getColor(R.color.red), nicknameColor(groups.getChildAt(1)));

        File photo = storage("o-taxi/aotaxi_thumbnail/" + account.accountInnerKey + "/1000.jpg");
        assertTrue("GetPicture fetches the member's photo", host.runUntil(() -> photo.exists() && photoPath(groups.getChildAt(1)) != null, 15000));
        assertEquals(photo.getPath(), photoPath(groups.getChildAt(1)));

        host.server.push("RADO KEY=\"7\" ONLINE=\"1\"");
        assertTrue("RADO shows him online", host.runUntil(() -> nicknameColor(groups.getChildAt(1)) == detail.getResources().getColor(R.color.green), 10000));

        groups.getChildAt(0).findViewById(R.id.RG_USER_ADD).performClick();
        host.pump();
        popup().findViewById(R.id.POPUP_BUTTON_FIND_USER_OK).performClick();
        assertEquals("an empty call sign is refused", "Enter a call sign", ShadowToast.getTextOfLatestToast());
        ((EditText) popup().findViewById(R.id.POPUP_EDIT_FIND_USER)).setText("44");
        popup().findViewById(R.id.POPUP_BUTTON_FIND_USER_OK).performClick();
        assertEquals("RADF KEY=\"5\" CALLSIGN=\"44\"", host.server.awaitLine("RADF", 10000));
        assertNull(popup());

        groups.getChildAt(1).findViewById(R.id.RGM_USER_INFO).performClick();
        host.pump();
        EditText name = popup().findViewById(R.id.POPUP_EDIT_USER_EDIT);
        assertEquals("22", name.getText().toString());
        name.setText("Ivan");
        popup().findViewById(R.id.POPUP_BUTTON_USER_EDIT_OK).performClick();
        assertEquals("RADC KEY=\"7\" CALLSIGN=\"Ivan\"", host.server.awaitLine("RADC", 10000));
        groups.getChildAt(2).findViewById(R.id.RGM_USER_INFO).performClick();
        host.pump();
        popup().findViewById(R.id.POPUP_BUTTON_USER_EDIT_DELETE).performClick();
        assertEquals("RADD KEY=\"8\"", host.server.awaitLine("RADD", 10000));
    }

    /** A name with quotation marks goes out with them as *, as MSGS sends them, so the RADC fields stay whole. */
    @Test
    public void contactRenamedWithQuotesIsSentWithStars() throws Exception {
        login(host, "RAMD=\"1\"", "RADL> RADL JSON=\"{'GROUPS':[{'KEY':'5','OWNER':'1','NAME':'Night shift','MEMBERS':["
                + "{'KEY':'7','ONLINE':'1','PHOTOKEY':'0','CALLSIGN':'22','NICKNAME':''}]}]}\"");
        assertNotNull(host.server.awaitLine("RADL", 10000));
        selectTab(host, "Account");
        host.find(MainActivity.class).findViewById(R.id.frame_one_account_Account).performClick();
        host.pump();
        DriverDetailActivity detail = (DriverDetailActivity) host.top();
        ViewPager pager = detail.findViewById(R.id.main_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("Contacts".equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
        }
        host.pump();
        ExpandableListView groups = detail.findViewById(R.id.RadioGroupsListView);
        assertTrue(host.runUntil(() -> groups.getChildCount() == 2, 10000));

        groups.getChildAt(1).findViewById(R.id.RGM_USER_INFO).performClick();
        host.pump();
        ((EditText) popup().findViewById(R.id.POPUP_EDIT_USER_EDIT)).setText("Ivan \"Big\"");
        popup().findViewById(R.id.POPUP_BUTTON_USER_EDIT_OK).performClick();
        assertEquals("RADC KEY=\"7\" CALLSIGN=\"Ivan *Big*\"", host.server.awaitLine("RADC", 10000));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int nicknameColor(View row) {
        return ((TextView) row.findViewById(R.id.RGM_USER_NICKNAME)).getCurrentTextColor();
    }

    /** The file the member's picture was decoded from, or null when it shows none. */
    private static String photoPath(View row) {
        ImageView icon = row.findViewById(R.id.RGM_USER_ICON);
        return icon.getDrawable() instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath() : null;
    }

    @Test
    public void voicePromptsAreFetchedWithProgressAndPlayedOnOrderStateChange() throws Exception {
        DriverAccount account = login(host, null);
        File prompt501 = storage("o-taxi/audiocache/" + account.accountInnerKey + "/501.wav");
        File prompt502 = storage("o-taxi/audiocache/" + account.accountInnerKey + "/502.wav");
        assertTrue("GetAudio fetches the OWAV files", host.runUntil(() -> prompt501.exists() && prompt502.exists(), 15000));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/audio/502.wav")), Files.readAllBytes(prompt502.toPath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals("Downloading files...", String.valueOf(shadowOf(progress).getTitle()));
        assertTrue("it closes when all are in", host.runUntil(() -> !progress.isShowing(), 10000));

        host.server.push("INFZ UniKey=\"7101\" ZakazState=\"2\" StreetFrom=\"Lenina\" HouseFrom=\"10\" StreetTo=\"Airport\" Price=\"450\"");
        assertTrue("state 2 plays its prompt", host.runUntil(() -> playing(prompt501) != null, 10000));
        host.run(500);
        assertFalse("instead of the update sound", soundPlayed(R.raw.blip));
    }
}
