/*
 * Plays one recorded radio message. It reads the file key, sender and account from the launching
 * intent, then looks the file up in the cache list. If the file is not listed, an AsyncTask
 * downloads it first, and a one-second Timer drives the counter label and the loading animation
 * meanwhile. Once the file is present it is played through a single reused MediaPlayer. The screen
 * also lets the user choose an account when none was passed, add a driver sender as a radio
 * contact, or open a reply. Several boolean flags (recordingStateActive, isSending, isLoaded)
 * shared by the UI thread, the timer task and the load task decide which of these steps runs next.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.AudioFile;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.utils.ExternalStorage;
import eldeno.noorex.utils.LogUtils;

public class RadioMessagePlayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so SetSendResult can tell whether the activity is
     * still alive when a late download result arrives.
     */
    private static Activity thisActivity;
    private Button radioMsgPlayButton = null;
    private TextView radioMsgPlayNickname = null;
    private TextView radioMsgPlayTime = null;
    private ImageView radioMsgPlayAnim = null;
    private Button radioMsgPlayButtonUserAdd = null;
    private Button radioMsgPlayAnswer = null;
    private ImageView radioMsgPlayAvatar = null;

    private DriverAccount driverAccount = null;
    /**
     * -1 means no account was passed; the user must then pick one from the spinner.
     */
    private int account = -1;
    private boolean accountFixed = false;
    private AsyncTaskLoadFile asyncTaskLoadFile = null;

    /**
     * A fromDriverKey of 0 marks a message from the operator; non-zero marks a driver, whose call
     * sign 0 is shown as "---".
     */
    private int fromCallSign = 0;
    private int fromDriverKey = 0;

    private int filekey = 0;

    private String sender = "";

    /**
     * True while playback is active; the play button uses it to toggle between PlayStart and
     * PlayStop.
     */
    private boolean recordingStateActive = false;

    private Timer timer = null;
    private MainTimerTask mainTimerTask = null;
    private int timeCounter = 0;
    private int loadingImageCounter = 0;
    /**
     * Chooses what each timer tick does: cycle the four loading frames when true, count seconds
     * when false.
     */
    private boolean isSending = false;
    /**
     * Set once the audio file is known to be on disk, so onResume does not start another download.
     */
    private boolean isLoaded = false;

    private Spinner spinner = null;
    // accountInnerKey of each spinner entry, by position
    private List<Integer> accountKeys = new ArrayList<Integer>();


    private AudioFile pAudioFile = null;
    private MediaPlayer mp = null;

    /**
     * Runs on the Timer thread and posts every tick to the UI thread, because the views may only
     * be changed there.
     */
    class MainTimerTask extends TimerTask {
        Context myContext = null;

        public final void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // DoStatusViewChange
                    radioMsgPlayTime.setText(Integer.toString(timeCounter));

                    // loadingImageCounter runs 0,1,2,3 and wraps to 0, picking frames receiving0
                    // to receiving3 in turn.
                    if (isSending) {
                        if (loadingImageCounter == 0)
                            radioMsgPlayAnim.setImageResource(R.drawable.receiving0);
                        if (loadingImageCounter == 1)
                            radioMsgPlayAnim.setImageResource(R.drawable.receiving1);
                        if (loadingImageCounter == 2)
                            radioMsgPlayAnim.setImageResource(R.drawable.receiving2);
                        if (loadingImageCounter == 3)
                            radioMsgPlayAnim.setImageResource(R.drawable.receiving3);
                        loadingImageCounter++;
                        if (loadingImageCounter == 4)
                            loadingImageCounter = 0;
                    } else
                        timeCounter++;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the download; because thisActivity is cleared below, a result
        // that still arrives is ignored by SetSendResult.
        if (asyncTaskLoadFile != null)
            asyncTaskLoadFile.cancel(true);

        stopTimer();

        // Releases the native player; mp is set to null so a later PlayStop does not touch the
        // released object.
        if (mp != null) {
            mp.release();
            mp = null;
        }

        thisActivity = null;
    }

    /**
     * The download runs off the UI thread and reports back through onPostExecute, which runs on
     * the UI thread. The String result is always empty; only isOk carries the outcome.
     */
    private class AsyncTaskLoadFile extends AsyncTask<byte[], String, String> {

        boolean isOk = false;

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            SetSendResult(result, isOk);
        }

        @Override
        protected String doInBackground(byte[]... params) {

            // A null driverAccount counts as a failure without calling DownloadFile.
            isOk = driverAccount != null && pAudioFile.DownloadFile(driverAccount);

            return "";
        }
    }

    /**
     * Can be called when no timer exists; it then only logs.
     */
    public void stopTimer() {
        if (timer != null) {

            if (timer != null)
                timer.cancel();

            mainTimerTask.cancel();
            mainTimerTask = null;
            timer = null;
        }
        LogUtils.log("Play Audio stopTimer");
    }

    public void startTimer(Context myContext) {

        // Stopping first keeps only one timer running. The first tick comes after 1000 ms, then
        // one every 1000 ms.
        stopTimer();
        timer = new Timer();
        mainTimerTask = new MainTimerTask();
        mainTimerTask.myContext = myContext;
        timer.schedule(mainTimerTask, 1000, 1000);

        LogUtils.log("Play Audio startTimer");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        thisActivity = this;

        if (LocalSettings.isScreenRotate == false)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (LocalSettings.isFullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.radio_play);

        Bundle extras = getIntent().getExtras();

        // Bundle.getInt returns 0 for a missing key, so only an explicit -1 leaves the account
        // open to choice.
        account = extras.getInt("AccId");

        if (account == -1) {
            accountFixed = false;
        } else {
            accountFixed = true;
            driverAccount = AccountsManager.getAccountByKey(account);
        }

        filekey = extras.getInt("KEY");

        fromDriverKey = extras.getInt("DRIVER");

        fromCallSign = extras.getInt("CALLSIGN");

        radioMsgPlayButton = (Button) findViewById(R.id.RadioMsgPlayRecordButton);

        radioMsgPlayButton.setOnClickListener(this);

        radioMsgPlayNickname = (TextView)findViewById(R.id.RadioMsgPlayNickname);

        radioMsgPlayAvatar = (ImageView)findViewById(R.id.RadioMsgPlayAvatar);

        sender = getResources().getText(R.string.RadioMessageFromOperator).toString();

        // ставим имя
        if (fromDriverKey !=0) {
            // For call sign 57 the label becomes the Driver string followed by ": 57".
            sender = getResources().getText(R.string.Driver).toString() + ": ";

            if (fromCallSign == 0)
                sender += "---";
            else
                sender += Integer.toString(fromCallSign);

            radioMsgPlayAvatar.setImageResource(R.drawable.driver_64x64);
        }

        radioMsgPlayNickname.setText(sender);


        pAudioFile = new AudioFile();
        pAudioFile.AudioFile = filekey;
        pAudioFile.FileExtension = "mp3";
        pAudioFile.FileMethodURL = "GET_RADIO_AUDIO";
        // The cache folder is named after the account's inner key, or after the raw account value
        // (for example "-1") when no account was resolved.
        pAudioFile.CacheDir = getCacheDir(Integer.toString(driverAccount != null ? driverAccount.accountInnerKey : account));
        pAudioFile.isAddToFilesCacheToDeleteList = true;

        radioMsgPlayAnim = (ImageView) findViewById(R.id.RadioMsgPlayAnim);
        radioMsgPlayAnim.setVisibility(View.GONE);
        radioMsgPlayTime = (TextView) findViewById(R.id.RadioMsgPlayRecordTime);
        radioMsgPlayTime.setVisibility(View.GONE);
        spinner = (Spinner) findViewById(R.id.RadioMsgPlayAccountSpinner);

        if (accountFixed)
            spinner.setVisibility(View.GONE);
        else {
            // Создаем адаптер

            int selectorItemIndex = -1;

            // Only accounts that are enabled, not local and have a running thread are listed.
            // getSelectedAccount maps a position back to the account listed here.
            List<String> SP = new ArrayList<String>();

            DriverAccount acc;
            for (int i = 0; i < AccountsManager.driverAccountList.size(); i++) {

                acc = AccountsManager.driverAccountList.get(i);

                // Only enabled, non-local accounts with a running thread are offered; accountKeys
                // gets one entry per SP entry, at the same position.
                if ((acc.isEnabled) && (!acc.isLocal) && (acc.isThreadStart)) {
                    SP.add(acc.AccountName);
                    accountKeys.add(acc.accountInnerKey);

                    if (acc.accountInnerKey == account)
                        selectorItemIndex = i;

                }
            }

            // Create simple adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SP);

            // Drop down layout style - list view with radio button
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(adapter);

            if ((account > -1) && (selectorItemIndex > -1))
                spinner.setSelection(selectorItemIndex);

        }

        radioMsgPlayButtonUserAdd = (Button) findViewById(R.id.RadioMsgPlayButtonUserAdd);
        // The add-contact button stays visible only when the sender is a driver, an account is
        // resolved and that driver is not yet in its radio groups.
        if (fromDriverKey != 0) {
            if (driverAccount != null && !driverAccount.isExistsRadioGroupsmember(fromDriverKey))
                radioMsgPlayButtonUserAdd.setOnClickListener(this);
            else
                radioMsgPlayButtonUserAdd.setVisibility(View.GONE);
        } else
            radioMsgPlayButtonUserAdd.setVisibility(View.GONE);

        radioMsgPlayAnswer = (Button) findViewById(R.id.RadioMsgPlayAnswer);
        radioMsgPlayAnswer.setOnClickListener(this);


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getText(R.string.RadioMessage).toString());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Playback is stopped before finishing so the player is not left running.
            case android.R.id.home: {
                PlayStop();
                finish();
                return true;
            }
            default:
                return false;
        }

    }

    /**
     * Returns the inner key of the account listed at the selected spinner position when the
     * spinner was built, or -1 when nothing is selected.
     */
    private int getSelectedAccount() {

        // Spinner reports -1 when it has no selection, for example when no account passed the
        // filter.
        int selItem = spinner.getSelectedItemPosition();

        if (selItem == -1)
            return  -1;

        return accountKeys.get(selItem);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The screen clears currentOnTopActivity while shown and sets it to itself in onPause.
        LogUtils.log("onPause RadioMessageSaveActivity");
        LocalSettings.currentOnTopActivity = null;

        if (!isLoaded) {

            radioMsgPlayAnim.setVisibility(View.VISIBLE);

            // The path matches the one PlayAudioFile opens, e.g. cache dir + "123.mp3" for file
            // key 123.
            String file = pAudioFile.CacheDir + Integer.toString(pAudioFile.AudioFile) + "." + pAudioFile.FileExtension;

            // A file already listed for deletion was downloaded earlier, so it is played without
            // another download.
            if (LocalSettings.FilesCacheToDeleteList.contains(file)) {
                isLoaded = true;
                PlayStart();
                LogUtils.log("onResume PlayStart from cache");
            } else {
                // execute throws RejectedExecutionException when the executor will not accept the
                // task; the timer below starts either way.
                try {
                    asyncTaskLoadFile = new AsyncTaskLoadFile();
                    asyncTaskLoadFile.execute(new byte[][]{});
                } catch (RejectedExecutionException e) {
                    // the load task could not be queued; ignored
                }

                startTimer(this);
            }

        }


    }

    @Override
    protected void onPause() {

        super.onPause();

        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume RadioMessageSaveActivity");
    }

    @Override
    public void onClick(View v) {

        AlertDialog dialog;

        switch (v.getId()) {

            case R.id.RadioMsgPlayRecordButton:

                // Without a fixed account the current spinner choice is read on every press; with
                // no choice the press does nothing.
                if (!accountFixed) {
                    account = getSelectedAccount();
                    if (account == -1) return;
                    driverAccount = AccountsManager.getAccountByKey(account);
                }

                if (recordingStateActive)
                    PlayStop();
                else
                    PlayStart();

                break;

            case R.id.RadioMsgPlayButtonUserAdd:

                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(NotifyService.thisActivity.getResources().getText(R.string.Warning).toString())
                        .setMessage(NotifyService.thisActivity.getResources().getText(R.string.question_add_contact).toString())
                        .setPositiveButton(NotifyService.thisActivity.getResources().getText(R.string.OK).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // For driver key 42 the command sent is RADK KEY="42".
                                driverAccount.sendTCPCommand("RADK KEY=\"" + Integer.toString(fromDriverKey) + "\"");

                                dialog.dismiss();
                            }

                        })

                        .setNegativeButton(getResources().getText(R.string.No).toString(), null).create();

                dialog.show();

                break;

            case R.id.RadioMsgPlayAnswer:

                if (!accountFixed) {
                    account = getSelectedAccount();
                    if (account == -1) return;
                    driverAccount = AccountsManager.getAccountByKey(account);
                }

                // Direction 2 answers the operator, 3 answers a driver; the reply screen is opened
                // and this one closes.
                int direction = 2;

                if (fromDriverKey != 0)
                    direction = 3;

                AccountsManager.createRadioMessage(this, account, direction, fromDriverKey, 0, sender);

                finish();

                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        PlayStop();

        finish();
    }

    /**
     * Called from onPostExecute on the UI thread, after the download task has finished.
     */
    public void SetSendResult(String comment, boolean isSendDone) {

        radioMsgPlayAnim.setVisibility(View.GONE);
        isSending = false;

        // After onDestroy the activity is gone, so nothing past this point may run.
        if (thisActivity == null)
            return;

        asyncTaskLoadFile = null;

        // On success the file is marked loaded and played at once; on failure the play button is
        // disabled and the counter reset to 0.
        if (isSendDone) {
            isLoaded = true;
            PlayStart();
        } else { // play error
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.MsgErrorLoad).toString(), Toast.LENGTH_LONG).show();
            radioMsgPlayButton.setEnabled(false);
            radioMsgPlayAnim.setVisibility(View.GONE);

            timeCounter = 0;

            radioMsgPlayTime.setText(Integer.toString(0));
        }
    }

    private void PlayStart() {

        recordingStateActive = true;
        // The time label shows the previous count, then the counter restarts from 0.
        radioMsgPlayButton.setBackgroundResource(R.drawable.play_button_green_active);
        radioMsgPlayTime.setText(Integer.toString(timeCounter));
        radioMsgPlayTime.setVisibility(View.VISIBLE);
        timeCounter = 0;

        PlayAudioFile();
    }

    private void PlayStop() {
        boolean isPlaying = false;
        recordingStateActive = false;
        radioMsgPlayButton.setBackgroundResource(R.drawable.play_button_green);
        // Re-enabling here undoes the disable from a failed load once playback is stopped.
        radioMsgPlayButton.setEnabled(true);
        stopTimer();

        if (mp != null) {

            // isPlaying throws IllegalStateException in some player states, so a throw is treated
            // as not playing.
            try {
                isPlaying = mp.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // stop and reset return the player to its idle state, which the next setDataSource
            // needs.
            if (isPlaying) {
                mp.stop();
                mp.reset();
            }
        }

        isSending = true;
    }

    /**
     * Returns "" when external storage is missing or the folder cannot be created; the file path
     * then has no folder part.
     */
    private String getCacheDir(String AccountKey) {

        ExternalStorage es = new ExternalStorage();

        if (es.isExternalStoragePresent() == false)
            return "";

        String rootDirPath = Environment.getExternalStorageDirectory().getPath();
        String cacheDirPath = rootDirPath + "/o-taxi/radio_cache/" + AccountKey + "/";

        File cacheDir = new File(cacheDirPath);

        if (!cacheDir.exists()) {

            if (!cacheDir.mkdirs())
                return "";
        }

        return cacheDirPath;
    }

    /**
     * Returns true when playback is running, whether it started now or was already playing, and
     * false when the file cannot be opened. The single player instance is reused across calls.
     */
    private boolean PlayAudioFile() {
        boolean isPlaying = false;
        if (mp != null) {
            try {
                isPlaying = mp.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (isPlaying) {
                return true;
            }
        }
        if (mp == null) {
            mp = new MediaPlayer();
        }
        // On completion the player is reset to idle and PlayStop restores the button, so the next
        // press can load the file again.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                PlayStop();
                LogUtils.log("MediaPlayer end");
            }
        });
        try {
            mp.setDataSource(pAudioFile.CacheDir + Integer.toString(pAudioFile.AudioFile)
                    + "." + pAudioFile.FileExtension);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mp.reset();
            return false;
        } catch (IllegalStateException e) {
            LogUtils.log("MediaPlayer java.lang.IllegalStateException file id="
                    + Integer.toString(pAudioFile.AudioFile));
            return false;
        }
        mp.start();
        LogUtils.log("MediaPlayer starting file id="
                + Integer.toString(pAudioFile.AudioFile));
        // Reports state 2 for this file key to the account once playback has begun; driverAccount
        // must be set by this point.
        driverAccount.sendRadioMessageState(2, filekey);

        return true;
    }
}
