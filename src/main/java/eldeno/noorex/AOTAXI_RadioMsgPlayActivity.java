/*
 * Plays one radio voice message. onCreate reads the account, file key and sender from the intent
 * extras and fills in a TAudioFile that points into a per-account cache directory. onResume then
 * either plays the cached file at once, or downloads it with an AsyncTask while a one-second timer
 * updates the on-screen counter. When the download finishes, SetSendResult starts playback through
 * a shared MediaPlayer, and the account is sent state 2 for the file key. The play button toggles
 * between PlayStart and PlayStop, the answer button opens a reply through CreateRadioMessage, and
 * the add button sends a RADK command for the sending driver.
 */
package eldeno.noorex;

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

public class AOTAXI_RadioMsgPlayActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Static reference set in onCreate and cleared in onDestroy; SetSendResult checks it so a
	 * download that finishes after the activity is destroyed does not touch the UI.
	 */
	private static Activity thisActivity=null;
	private Button RadioMsgPlayButton=null;
	private TextView RadioMsgPlayNickname=null;
	private TextView RadioMsgPlayTime=null;
	private ImageView RadioMsgPlayAnim=null;
	private Button RadioMsgPlayButtonBack=null;
	private Button RadioMsgPlayButtonUserAdd=null;
	private Button RadioMsgPlayAnswer=null;
	private ImageView RadioMsgPlayAvatar=null;
	private DriverAccount Acc=null;
	private int Account=-1;//if -1 - whole list, else one                                                                                                       
	/**
	 * True when the intent names one account. The spinner is then hidden and Acc is resolved once
	 * in onCreate; otherwise Acc is taken from the spinner at each button press.
	 */
	private boolean AccountFixed=false;
	private AsyncTaskLoadFile AsTask=null;
	/**
	 * Call sign of the sending driver; 0 is shown as "---".
	 */
	private int FromCallSign=0;
    /**
     * 0 means the message came from the operator; any other value is the sending driver's key.
     */
    private int FromDriverKey=0;
    /**
     * Server key of the audio file, and also its base name in the cache, as
     * <CacheDir><FILEKEY>.mp3.
     */
    private int FILEKEY=0;
    private String SENDER="";
	/**
	 * True while playback is active; the play button uses it to choose between PlayStop and
	 * PlayStart.
	 */
	private boolean recordingStateActive=false;
	private Timer Maintm = null;
    private MainTimerTask Maintt = null;
    /**
     * Seconds counted by the timer while isSending is false; PlayStart resets it to 0.
     */
    private int TimeCounter=0;
    /**
     * Cycles from 0 to 3 to pick one of four receiving images while isSending is true.
     */
    private int LoadingImageCounter=0;
    /**
     * Cleared by SetSendResult and set by PlayStop; the timer animates when it is set and counts
     * seconds when it is clear.
     */
    private boolean isSending=false;
    /**
     * Set once the file is known to be on disk, so onResume starts loading or playback only the
     * first time.
     */
    private boolean isLoaded=false;
    private Spinner spinner=null;
    // AccountInnerKey of each spinner entry, by position
    private List<Integer> AccountKeys=new ArrayList<Integer>();
    private TAudioFile pAudioFile=null;
    /**
     * A single player reused across plays; it is reset after errors and on completion, and
     * released in onDestroy.
     */
    private MediaPlayer mp=null;

	/**
	 * Cancels both the Timer and its task and nulls them, so startTimer always begins from a clean
	 * state.
	 */
	public void stopTimer(){
        if (Maintm!=null) {
            if (Maintm!=null) Maintm.cancel();
            Maintt.cancel();
            Maintt=null;
            Maintm=null;
        }

        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>Play Audio stopTimer");
    }

    /**
     * Runs MainTimerTask every 1000 ms after a first delay of 1000 ms; stopping first keeps at
     * most one timer alive.
     */
    public void startTimer(Context _myContext){
        stopTimer();
        Maintm = new Timer();
        Maintt = new MainTimerTask();
        Maintt.myContext=_myContext;
        Maintm.schedule(Maintt, 1000, 1000);

        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>Play Audio startTimer");
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();	
		// cancel(true) interrupts the download; AsyncTask does not call onPostExecute for a
		// cancelled task.
		if (AsTask!=null) AsTask.cancel(true);
		stopTimer();
		if (mp!=null){
			mp.release();
			mp=null;
		}
		thisActivity=null;
	}

	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true; 
        switch (item.getItemId()) { 
        	case android.R.id.home: 
	       		PlayStop();
	       		finish();
	        break; 
	        default: 
	        	result = false; 
        } 
 
        return result; 
    } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity=this;
  		if (!EldeNoSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  		if (EldeNoSettings.isFullScreen) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radio_play);

		// getExtras() must carry AccId; -1 means no fixed account.
		Account=getIntent().getExtras().getInt("AccId");
		if (Account==-1) AccountFixed=false;
		else{
			AccountFixed=true;
			Acc=EldeNoSettings.GetAccountByKey(Account);
		}
		
		FILEKEY=getIntent().getExtras().getInt("KEY");
		FromDriverKey=getIntent().getExtras().getInt("DRIVER");
		FromCallSign=getIntent().getExtras().getInt("CALLSIGN");
		
		RadioMsgPlayButton = (Button) findViewById(R.id.RadioMsgPlayRecordButton);
		RadioMsgPlayButton.setOnClickListener(this);
		
		RadioMsgPlayNickname=(TextView)findViewById(R.id.RadioMsgPlayNickname);
		RadioMsgPlayAvatar=(ImageView)findViewById(R.id.RadioMsgPlayAvatar);
		
		// Operator text is the default. A nonzero driver key switches to "<Driver>: <call sign>"
		// and the driver avatar, so call sign 17 gives "<Driver>: 17".
		SENDER=getResources().getText(R.string.RadioMessageFromOperator).toString();
		if (FromDriverKey!=0){
		 SENDER=getResources().getText(R.string.Driver).toString()+": ";
		 if (FromCallSign==0) SENDER=SENDER+"---";
		 else SENDER=SENDER+Integer.toString(FromCallSign);
		 RadioMsgPlayAvatar.setImageResource(R.drawable.driver_64x64);
		}
		
        RadioMsgPlayNickname.setText(SENDER);

        pAudioFile=new TAudioFile();
		pAudioFile.AudioFile=FILEKEY;
		pAudioFile.FileExtension="mp3";
		pAudioFile.FileMethodURL="GET_RADIO_AUDIO";
		// The cache directory is named after the account key, or -1 when no account is fixed. It
		// may be empty if external storage is missing or the directory cannot be created.
		pAudioFile.CacheDir=getCacheDir(Integer.toString(Acc!=null ? Acc.AccountInnerKey : Account));
		pAudioFile.isAddToFilesCacheToDeleteList=true;

		RadioMsgPlayAnim=(ImageView)findViewById(R.id.RadioMsgPlayAnim);
		RadioMsgPlayAnim.setVisibility(View.GONE);
		
		RadioMsgPlayTime=(TextView)findViewById(R.id.RadioMsgPlayRecordTime);
		RadioMsgPlayTime.setVisibility(View.GONE);
		
		spinner = (Spinner) findViewById(R.id.RadioMsgPlayAccountSpinner);
		if (AccountFixed){
			spinner.setVisibility(View.GONE);
		}else{
		  List<String> list = new ArrayList<String>();
		  int pos=-1;		  
		  // Lists only accounts that are enabled, not local and have their thread started;
		  // AccountKeys is filled in the same order, so spinner positions map to keys.
		  for (int i=0;i<EldeNoSettings.Accounts.size();i++) {
    		 DriverAccount Acc=EldeNoSettings.Accounts.get(i);
    		 if (Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart) {
    			 list.add(Acc.AccountName); 
    			 AccountKeys.add(Acc.AccountInnerKey);
    			 if (Acc.AccountInnerKey==Account) pos=i; 
    		  }
    	  }
		  
		  ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		  dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  spinner.setAdapter(dataAdapter);
		  if (Account>-1 && pos>-1) spinner.setSelection(pos);
		}
				
		RadioMsgPlayButtonUserAdd=(Button) findViewById(R.id.RadioMsgPlayButtonUserAdd);
		// The add button is shown only for a message from a driver, on a fixed account, when that
		// driver is not already in the account's radio groups.
		if (FromDriverKey==0 || Acc==null || Acc.isExistsRadioGroupsmember(FromDriverKey))
		RadioMsgPlayButtonUserAdd.setVisibility(View.GONE);
		else RadioMsgPlayButtonUserAdd.setOnClickListener(this);
		
		RadioMsgPlayAnswer=(Button) findViewById(R.id.RadioMsgPlayAnswer);
		RadioMsgPlayAnswer.setOnClickListener(this);
		
		getSupportActionBar().setHomeButtonEnabled(true); 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setTitle(getResources().getText(R.string.RadioMessage).toString());
		
	}

    /**
     * Maps the spinner position back to the account key listed there when onCreate built the list.
     * Returns -1 when nothing is selected.
     */
    private int getSelectedAccount(){
    	int res=-1;
    	int pos=spinner.getSelectedItemPosition();
    	
    	// The spinner reports position -1 when nothing is selected, for example when the list is
    	// empty.
    	if (pos!=-1){
    		res=AccountKeys.get(pos);
    	}
    	return res;
    }
	
	@Override
	protected void onResume(){
		super.onResume();

		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause AOTAXI_RadioMsgActivity");
		EldeNoSettings.currentOnTopActivity=null;
		
		// Returning to the activity later neither replays nor downloads again.
		if (!isLoaded){//first play
			RadioMsgPlayAnim.setVisibility(View.VISIBLE);
			// A path already registered in the cache delete list counts as downloaded, so it plays
			// without the network.
			if (EldeNoSettings.FilesCacheToDeleteList.check(pAudioFile.CacheDir+Integer.toString(pAudioFile.AudioFile)+"."+pAudioFile.FileExtension)){
				isLoaded=true;
				PlayStart();
				if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume PlayStart from cache");
			}else{
				// execute throws RejectedExecutionException when the executor refuses the task;
				// the exception is swallowed and the timer still starts.
				try{
					AsTask=new AsyncTaskLoadFile();
					AsTask.execute();
				}catch(RejectedExecutionException e){};
				// While loading, the timer counts seconds because isSending is still false.
				startTimer(this);
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		EldeNoSettings.currentOnTopActivity=this;
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume AOTAXI_RadioMsgActivity");
	}
	
	//------------------------------------
	@Override
	public void onClick(View v){
       	switch (v.getId()) {                                                                                                                         
        case R.id.RadioMsgPlayAnswer:
        	// Without a fixed account the selected spinner entry decides; the press does nothing
        	// when no entry is selected.
        	if (!AccountFixed){        		
        		Account=getSelectedAccount();
    			if (Account==-1) break;
    			Acc=EldeNoSettings.GetAccountByKey(Account);        		
        	}      	      	        	
        	
        	// Direction 3 addresses the sending driver; direction 2 addresses the operator when
        	// there is no driver key.
        	int DIRECTION=3;//driver selected
        	if (FromDriverKey==0) DIRECTION=2;//admin selected
        	EldeNoSettings.CreateRadioMessage(this, Account, DIRECTION, FromDriverKey, 0, SENDER);
        	finish();
  	      	break;
        case R.id.RadioMsgPlayButtonUserAdd:
  	      	AlertDialog ADCDisabledApp = new AlertDialog.Builder(this)
  	        .setIcon(android.R.drawable.ic_dialog_alert)
  	        .setTitle(TNNotifyService.thisActivity.getResources().getText(R.string.Warning).toString())
  	        .setMessage(TNNotifyService.thisActivity.getResources().getText(R.string.question_add_contact).toString())
            .setPositiveButton(TNNotifyService.thisActivity.getResources().getText(R.string.OK).toString(), new DialogInterface.OnClickListener() {
      		  @Override
      		  public void onClick(DialogInterface dialog, int which) {
                 // Puts the driver key in quotes, so key 42 gives RADK KEY="42".
                 Acc.SendTCPCommand("RADK KEY=\""+Integer.toString(FromDriverKey)+"\"");                 
        		 dialog.dismiss();
      		  }
      		})
            .setNegativeButton(getResources().getText(R.string.No).toString(), null)
              .create();
      	    ADCDisabledApp.show();
  	      	break;	
        case R.id.RadioMsgPlayRecordButton:
        	if (!AccountFixed){        		
        		Account=getSelectedAccount();
    			if (Account==-1) break;
    			Acc=EldeNoSettings.GetAccountByKey(Account);        		
        	}
        	
        	if (recordingStateActive){//play->stop
        		PlayStop();
        	}else{//stop->play
        		PlayStart();
        	}
    	   
        	break;
		}
	}

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }  
    
	@Override
    public void onBackPressed(){
		PlayStop();
		finish();
	}	
	
	/**
	 * Runs on the UI thread from onPostExecute, and only isOk chooses the branch. On failure the
	 * play button is disabled and the counter shows 0.
	 */
	public void SetSendResult(String res,boolean isOk){
		RadioMsgPlayAnim.setVisibility(View.GONE);
		isSending=false;
	   
		if (thisActivity!=null){
		 AsTask=null;	
		 if (isOk){//file success loaded - play
			 isLoaded=true;
			 PlayStart();
		 }else{
			 Toast.makeText(getApplicationContext(), getResources().getText(R.string.MsgErrorLoad).toString(), Toast.LENGTH_LONG).show();
			 RadioMsgPlayButton.setEnabled(false);
			 RadioMsgPlayAnim.setVisibility(View.GONE);
			 TimeCounter=0;
			 RadioMsgPlayTime.setText(Integer.toString(TimeCounter));
		 }
		}
	    }	
	    
	    /**
	     * Marks playback active and resets TimeCounter before PlayAudioFile. A timer still running
	     * from the download then counts playback seconds.
	     */
	    private void PlayStart(){
	    	recordingStateActive=true;
	    	RadioMsgPlayButton.setBackgroundResource(R.drawable.play_button_green_active);
	    	RadioMsgPlayTime.setText(Integer.toString(TimeCounter));
	    	RadioMsgPlayTime.setVisibility(View.VISIBLE);
	    	TimeCounter=0;
	    	PlayAudioFile();
	    }
	    
	    /**
	     * Returns the button to idle and re-enables it, then stops the timer. The player is
	     * stopped and reset only if it is playing; the reset lets the next setDataSource succeed.
	     */
	    private void PlayStop(){
	    	recordingStateActive=false;
	    	RadioMsgPlayButton.setBackgroundResource(R.drawable.play_button_green);
	    	RadioMsgPlayButton.setEnabled(true);
	    	stopTimer();
	    	if (mp!=null){
                boolean isPlaying=false;
                try {
                    // isPlaying throws IllegalStateException when the player is in its error
                    // state; that case is treated as not playing.
                    isPlaying=mp.isPlaying();
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
                if (isPlaying){
                    mp.stop();
                    mp.reset();
                }
            }
	    	isSending=true;
	    }
	    
	    /**
	     * Downloads the file off the UI thread. isOk is written in doInBackground and read in
	     * onPostExecute, which AsyncTask runs afterwards.
	     */
	    private class AsyncTaskLoadFile extends AsyncTask<byte[], String, String>{

	        boolean isOk=false;
	        
	        @Override  
	        protected void onPostExecute(String result) {  
	        	super.onPostExecute(result);
	        	SetSendResult(result,isOk);
	      }
	        @Override
			protected String doInBackground(byte[]... data) {
	        	String res="";
	        	// Reports failure without downloading when no account is resolved.
	        	isOk=Acc!=null && pAudioFile.DownloadFile(Acc);
				
	        	return res;
			}
	    }
		
	    /**
	     * Builds <external storage>/o-taxi/radio_cache/<key>/ with a trailing slash and creates it
	     * if needed. Returns "" when storage is absent or mkdirs fails.
	     */
	    private String getCacheDir(String _AccountInnerKey){
	    	
	    	String DirStr="";
	    	
	    	TExternalStorage pExternalStorage=new TExternalStorage();
			if(!pExternalStorage.isExternalStoragePresent()){ 
				// no external storage: cache dir stays empty
			}else{
				DirStr=Environment.getExternalStorageDirectory().getPath()+"/o-taxi/radio_cache/"+_AccountInnerKey+"/";
				File dir=new File(DirStr);
				if(!dir.exists()) {
 				    // directory does not exist, try to create it
					if(!dir.mkdirs()) DirStr="";
				}				
            }

	    	return DirStr;
	    }
	    
	    /**
	     * Returns true at once if the player is already playing. Otherwise it prepares the cached
	     * file synchronously and starts it, returning false when setDataSource or prepare fails.
	     */
	    private boolean PlayAudioFile(){
            boolean res=true;

            if (mp!=null){
                boolean isPlaying=false;
                try {
                    isPlaying=mp.isPlaying();
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
                if (isPlaying) return res;
            }

		    if (mp==null) mp=new MediaPlayer();
		    
		    // On completion the player is reset so the next call can set a data source again, and
		    // PlayStop returns the UI to idle.
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		      @Override
		      public void onCompletion(MediaPlayer mp){
		    	  mp.reset(); 
		    	  PlayStop();		    	
		          	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>MediaPlayer end");
		      }
		    });
		    
		    try {
			   // The path must match what the download wrote: CacheDir, then the key, then ".mp3".
			   mp.setDataSource(pAudioFile.CacheDir+Integer.toString(pAudioFile.AudioFile)+"."+pAudioFile.FileExtension);
			   mp.prepare();
		       }catch (IOException e) {
			   e.printStackTrace();
			   // reset returns the player to idle, so a later setDataSource is allowed.
			   mp.reset();
			   return false;
		      }catch (IllegalStateException e){
		    	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>MediaPlayer java.lang.IllegalStateException file id="+Integer.toString(pAudioFile.AudioFile));
		    	return false;   
		      }
		       		    
           	   mp.start();
		       if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>MediaPlayer starting file id="+Integer.toString(pAudioFile.AudioFile));
        
		       // After playback starts, the account is sent state 2 for this file key.
		       Acc.SendRadioMessageState(2,FILEKEY);
		       
	    	return res;
	    }
	    
	    /**
	     * Runs on the timer thread and posts its work to the UI thread, because views may only be
	     * changed there.
	     */
	    class MainTimerTask extends TimerTask{
	        Context myContext=null;

	        @Override
	        public final void run() {
	          runOnUiThread(new Runnable(){
	            @Override
	            public void run(){
	              RadioMsgPlayTime.setText(Integer.toString(TimeCounter));
	              
   	              if (isSending){
   	            	 // Four frames advance one per tick and wrap from 3 back to 0.
   	            	 if (LoadingImageCounter==0) RadioMsgPlayAnim.setImageResource(R.drawable.receiving0);
   	            	 if (LoadingImageCounter==1) RadioMsgPlayAnim.setImageResource(R.drawable.receiving1);
   	            	 if (LoadingImageCounter==2) RadioMsgPlayAnim.setImageResource(R.drawable.receiving2);
   	            	 if (LoadingImageCounter==3) RadioMsgPlayAnim.setImageResource(R.drawable.receiving3);
   	            	 LoadingImageCounter++;
   	            	 if (LoadingImageCounter==4) LoadingImageCounter=0;
   	              }else TimeCounter++;
     	          }
	          });
	        }
	      }
	
}
