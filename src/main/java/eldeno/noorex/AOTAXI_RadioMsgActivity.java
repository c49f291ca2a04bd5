/*
 * Records a voice message from the microphone while the record button is held, then uploads it as
 * a multipart HTTP POST to a driver account's server and closes with RESULT_OK on success.
 * onCreate reads the account, direction, driver, group and recipient from intent extras; when no
 * account is given, a spinner lists eligible accounts and the touch listener reads the selection
 * on each touch. Pressing the button starts the MediaRecorder and releasing it stops it;
 * RecordStop hands the file to AsyncTaskSendFile only if at least one second was counted. One
 * Timer task, restarted by recording and by sending, ticks each second on the UI thread: it counts
 * seconds while recording and animates the sending icon while isSending is set, and SetSendResult
 * then ends or resets the screen.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AOTAXI_RadioMsgActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; SetSendResult checks it so a result arriving after
	 * destruction does not touch the UI or finish again.
	 */
	private static Activity thisActivity = null;
	
	private MediaRecorder myAudioRecorder;
	private Button RadioMsgSendRecordButton = null;
	private TextView RadioMsgSendNickname = null;
	private TextView RadioMsgSendRecordTime = null;
	private ImageView RadioMsgSendAnim = null;
	private DriverAccount Acc = null;
	private int Account = -1;
	/**
	 * True when the intent supplied an account key other than -1; then the spinner is hidden and
	 * Acc is fixed for the whole session.
	 */
	private boolean AccountFixed = false;
	private AsyncTaskSendFile AsTask = null;
	private String outputFile = null;
	private String recipient = "";
	
	/**
	 * Passed unchanged into the upload URL query; the defaults apply only until onCreate
	 * overwrites them from the extras.
	 */
	private int DIRECTION = 2;
	private int DRIVER = 0;
	private int GROUP = 0;
	
	/**
	 * Decides whether the next handled touch starts or stops recording; set only after
	 * MediaRecorder.start succeeded.
	 */
	private boolean recordingStateActive = false;

	private Timer Maintm = null;
    private MainTimerTask Maintt = null;
    /**
     * Whole seconds of recording, incremented by the timer only while not sending, and must reach
     * at least 1 before a send starts.
     */
    private int TimeCounter = 0;
    /**
     * Current frame index of the sending animation, kept in 0..3.
     */
    private int SendingImageCounter = 0;
    private boolean isSending = false;

    private Spinner spinner = null;
    // AccountInnerKey of each spinner entry, by position
    private List<Integer> AccountKeys = new ArrayList<Integer>();

    //***************************Start Timer******************
    public void stopTimer()
    {
    	// Maintt is set together with Maintm in startTimer, so it is non-null here too.
    	if(Maintm != null )
    	{    		
    		if (Maintm != null) {
    			// A cancelled java.util.Timer cannot schedule again, so both references are
    			// dropped and startTimer builds fresh ones.
    			Maintm.cancel();
    		}
    	    Maintt.cancel();
    	    Maintt = null;
        	Maintm = null;
    	}
    	if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>Record Audio stopTimer");
    }
   
    public void startTimer(Context _myContext)
    {
        // Cancelling first guarantees only one timer ticks at a time, since recording and sending
        // both call this.
        stopTimer();
        //reset
        TimeCounter = 0;
        Maintm = new Timer();
    	Maintt = new MainTimerTask();
    	Maintt.myContext = _myContext;
    	// First tick after one second, then every 1000 ms, so TimeCounter reaches 1 only after a
    	// full second.
    	Maintm.schedule(Maintt,1000,1000);
    	if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>Record Audio startTimer");
    }
  //******************************************************************
	//*****************************************************************************
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// cancel(true) interrupts a running upload; AsyncTask then skips onPostExecute, so
		// SetSendResult is not called.
		if(AsTask != null) AsTask.cancel(true);
		stopTimer();
		// Releases the microphone if the screen is closed in the middle of a recording.
		if(myAudioRecorder != null)
		{
			myAudioRecorder.release();
			myAudioRecorder = null;
		}
		thisActivity = null;
	}
	//*****************************************************************************
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		
        super.onCreate(savedInstanceState);
        
        thisActivity = this;
        
//Check Folder start
		String DirStr = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
        File dir = new File(DirStr);
        if(!dir.exists())
        {
        	// If the folder cannot be created the method returns before setContentView, so none of
        	// the views or listeners below are set up.
        	if(!dir.mkdirs())
        	{       		
        		Toast.makeText(getApplicationContext(), getResources().getText(R.string.ErrorCreateFolder).toString(), Toast.LENGTH_LONG).show();
	        	return;       		
        	}
        }
//End
        outputFile = DirStr + "recording.mp4";
	
        if(!EldeNoSettings.isScreenRotate)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(EldeNoSettings.isFullScreen)
		{
			//fullscreen
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
//-----------------------------------------------    
        setContentView(R.layout.radio_send);


        // An AccId of -1 means the user picks the account from the spinner; getExtras must not be
        // null here.
        Account = getIntent().getExtras().getInt("AccId");
        if(Account == -1)
        {
        	AccountFixed = false;
        }else
        {
        	AccountFixed = true;
        	Acc = EldeNoSettings.GetAccountByKey(Account);
        }
        
        DIRECTION = getIntent().getExtras().getInt("DIRECTION");
        DRIVER = getIntent().getExtras().getInt("DRIVER");
        GROUP = getIntent().getExtras().getInt("GROUP");
        recipient = getIntent().getExtras().getString("RECIPIENT");
   
        RadioMsgSendRecordButton = (Button) findViewById(R.id.RadioMsgSendRecordButton); 
        RadioMsgSendRecordButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event)
    		{
    			boolean res = true;
    			// Read on every touch so a spinner change takes effect before the next recording;
    			// -1 means nothing selectable and the touch is ignored.
    			if(!AccountFixed)
    			{
    				Account = getSelectedAccount();
    				if(Account == -1)
    				{
    					return res;
    				}
    				Acc = EldeNoSettings.GetAccountByKey(Account);
    			}

    			// Both press and release toggle, so holding the button records and lifting it
    			// stops and sends; other actions such as moves return false.
    			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
    	        {
    				
				    if(recordingStateActive)
				    {
				    	RecordStop();
				    }else
				    {
				    	RecordStart();
				    }	        	
    	        }else
    	        {
    	        	res = false;
    	        }
    			return res;
    		}
    	});
        RadioMsgSendNickname = (TextView) findViewById(R.id.RadioMsgSendNickname);
    	RadioMsgSendNickname.setText(recipient);
    	RadioMsgSendAnim = (ImageView) findViewById(R.id.RadioMsgSendAnim);
    	RadioMsgSendAnim.setVisibility(View.GONE);
        RadioMsgSendRecordTime = (TextView) findViewById(R.id.RadioMsgSendRecordTime);
        RadioMsgSendRecordTime.setVisibility(View.GONE);
        

        spinner = (Spinner) findViewById(R.id.RadioMsgSendAccountSpinner);
        
        if(AccountFixed)
        {
        	spinner.setVisibility(View.GONE);
        }else
        {        
	        // With no accounts at all there is nothing to send from, so the screen closes at once.
	        if(EldeNoSettings.Accounts.size() == 0)
	        {
	        	finish();
	        	return;
	        }
	        
	        // Spinner Drop down elements
	        
	        List<String> list = new ArrayList<String>();             
	        int pos = -1;
	        for(int i = 0; i < EldeNoSettings.Accounts.size(); i++)
			{
				DriverAccount Acc = EldeNoSettings.Accounts.get(i);
				// Only enabled, non-local accounts with isThreadStart are listed, and each name is
				// added together with its key so spinner positions index AccountKeys.
				if(Acc.isEnabled && !Acc.isLocal && Acc.isThreadStart)
				{
					list.add(Acc.AccountName);
					AccountKeys.add(Acc.AccountInnerKey);
					// Preselects only when the account at index 0 qualifies; for example with A
					// eligible first, pos is 0 and Account becomes A's key, while if A is not
					// eligible Account stays -1 and the spinner keeps its default.
					if(i == 0)
					{
						pos = i;
						this.Acc = Acc;
						Account = this.Acc.AccountInnerKey;
					}
					
				}
			}
	        
	        // Creating adapter for spinner
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);        
	        // Drop down layout style - list view with radio button
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    
	        // attaching data adapter to spinner
	        spinner.setAdapter(dataAdapter);
	        
	        if(Account > -1 && pos > -1) spinner.setSelection(pos);        
        }      
        
//Title and Back Button
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getText(R.string.RadioMessage).toString());
//--------------------------------------------------------------------------
    }
	//*****************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;
		switch (item.getItemId()) {
	        // The action bar home arrow closes the screen without setting a result.
	        case android.R.id.home:
	            finish();
	            res = true;
	            break;

	        default:
	        	break;
	    }
	    return res;
	}
	//*****************************************************************************
	private int getSelectedAccount() 
	{
		int res = -1;
		
		int pos = spinner.getSelectedItemPosition();
		if(pos == -1)
		{
			return res;
		}
		res = AccountKeys.get(pos);
		
		return res;
	}
	//******************************************************************
	protected void onResume()
    {
        super.onResume();
        // Registers this screen as the visible one between onResume and onPause.
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_RadioMsgActivity");
    }
	//******************************************************************
	protected void onPause()
	{
	    super.onPause();
	    EldeNoSettings.PrintDebug("====>onPause AOTAXI_RadioMsgActivity");
	    EldeNoSettings.currentOnTopActivity = null;
	}
	//******************************************************************
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
	//******************************************************************
	@Override
    public void onBackPressed() 
    {	
		// Closes without setting a result, so the caller sees the default cancelled result.
		finish();   
    }
	//*****************************************************************************
	public void SetSendResult(String res, boolean isOk)
	{
		// Runs on the UI thread from onPostExecute; clears isSending so timer ticks would count
		// seconds again.
		isSending = false;
	    if(thisActivity != null)
	    {
			AsTask = null;
			if(isOk)
			{
				// Success reports RESULT_OK to the caller and closes; failure instead re-enables
				// the button, hides the icon and shows 0 so the user can record again.
				setResult(RESULT_OK,null);		
				finish();	
			}else
			{
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.MsgErrorSend).toString(), Toast.LENGTH_LONG).show();
				RadioMsgSendRecordButton.setEnabled(true);
				RadioMsgSendAnim.setVisibility(View.GONE);
				TimeCounter = 0;
				RadioMsgSendRecordTime.setText(Integer.toString(TimeCounter));
			}	
	    }
	}
	//*****************************************************************************
	private class AsyncTaskSendFile extends AsyncTask<byte[],String,String>
    {
		/**
		 * Written in doInBackground and read in onPostExecute after the background work has
		 * finished.
		 */
		boolean isOk = false;
		public Context ctx;
		@Override
        protected void onPostExecute(String result) 
        {
			// Ends the animation ticks started by doInBackground before the result is applied.
			stopTimer();
			super.onPostExecute(result);
			SetSendResult(result,isOk);
        }
		@Override
		protected String doInBackground(byte[]... data)
		{
			// Restarts the timer on the worker thread so the sending icon cycles during the
			// upload; this also resets TimeCounter to 0.
			startTimer(ctx);
			String res;		
			HttpClient httpclient = new DefaultHttpClient();
			try
			{  
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				String URL = "http://" + Acc.SERVER_LAST_ACTIVE + ":" + Integer.toString(Acc.JPortPhotoServer) + "/PUT_RADIO_AUDIO";
				URL += "&DIRECTION=" + Integer.toString(DIRECTION);
				URL += "&KEY=" + Integer.toString(0);
				URL += "&DRIVER=" + Integer.toString(DRIVER);
				URL += "&GROUP=" + Integer.toString(GROUP);
			
				HttpPost httppost = new HttpPost(URL);
				// HTTP Basic authentication from the account's login and password, Base64-encoded
				// without line breaks as a header value requires.
				httppost.addHeader("Authorization","Basic "+Base64.encodeToString((Acc.Login+":"+Acc.Password).getBytes(),Base64.NO_WRAP));
				//*********************************************************

				//Set res = ok or Error
				// http status check
				
				if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>>"+URL);
				
				File myrecordfile = new File(outputFile);
				// The recording goes in one multipart part named FILEBODY typed audio/mp4.
				reqEntity.addPart("FILEBODY",new FileBody(myrecordfile,"audio/mp4"));               
	            httppost.setEntity(reqEntity);
	            HttpResponse response = httpclient.execute(httppost);
	            int StatusCode = response.getStatusLine().getStatusCode();
				// Only status 200 counts as success; any other status leaves isOk false and
				// returns the error text.
				if(StatusCode == 200)
				{
					//OK
					if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>>"+Integer.toString(200));
					res = getResources().getText(R.string.MsgSendphotoSuccess).toString();
					isOk = true;
				}else
				{
					//Error
					if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>>"+Integer.toString(StatusCode));
					res = getResources().getText(R.string.MsgErrorSendphoto).toString();
				}
				//Remove file from device	    						
				myrecordfile.delete();
				if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Delete file " + outputFile);
			}catch(Exception e)
			{
				//Error
				e.printStackTrace();
				res = getResources().getText(R.string.MsgErrorSendphoto).toString();
			}finally
			{
				// Runs on success and on exception, closing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}		
			return res;
		}
	}
	//*******************************************
	private void RecordStart()
    {
		
    	// A new recorder each time, since RecordStop and every failure path release and drop the
    	// previous one.
    	myAudioRecorder = new MediaRecorder();
    	try
    	{
    		// setAudioSource throws a RuntimeException when the microphone cannot be used; the
    		// recorder is then released and recording does not start.
    		myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	}catch(RuntimeException e)
    	{
    		Toast.makeText(getApplicationContext(), "setAudioSource FAILED", Toast.LENGTH_LONG).show();
    		myAudioRecorder.release();
    		myAudioRecorder = null;
    		return;
    	}
    	
    	// MediaRecorder requires this order: source, format, encoder, output file, then prepare
    	// and start.
    	myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    	myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    	
    	myAudioRecorder.setOutputFile(outputFile);
    	try
    	{	
    		
	    	myAudioRecorder.prepare();
	    	myAudioRecorder.start();
	    	
    	}catch (IllegalStateException e)
    	{
    		// On a failed prepare or start, releasing and returning leaves recordingStateActive
    		// false, so the next touch simply tries again.
    		e.printStackTrace();
    		EldeNoSettings.PrintDebug("=====>RecordStart error");
    		myAudioRecorder.release();
    		myAudioRecorder = null;
    		return;
    	}catch (IOException e)
    	{
    		e.printStackTrace();
    		EldeNoSettings.PrintDebug("=====>RecordStart error");
    		myAudioRecorder.release();
    		myAudioRecorder = null;
    		return;
    	}
       	recordingStateActive = true;
       	RadioMsgSendRecordButton.setBackgroundResource(R.drawable.record_button_red_active);
    	RadioMsgSendRecordTime.setText(Integer.toString(TimeCounter));
    	RadioMsgSendRecordTime.setVisibility(View.VISIBLE);
    	isSending = false;
     	// Resets TimeCounter to 0 and starts counting seconds, since isSending was just cleared.
     	startTimer(this);		
    }
	//******************************************
    private void RecordStop()
    {	
   
    	try
    	{
    		// stop throws a RuntimeException when no valid audio was captured, for example on a
    		// release right after the press; the file is then deleted and TimeCounter zeroed so
    		// the length check rejects it.
    		myAudioRecorder.stop();
    	}catch (RuntimeException e)
    	{
    		EldeNoSettings.PrintDebug("=====>RecordStop error");
    		File file = new File(outputFile);
    		file.delete();
    		TimeCounter = 0;
    		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Delete file " + outputFile);
    	}finally {
    		// Released in every case so the microphone is freed even when stop failed.
    		myAudioRecorder.release();
    		myAudioRecorder = null;
    	}
    	recordingStateActive = false;
    	RadioMsgSendRecordButton.setBackgroundResource(R.drawable.record_button_red);
    	stopTimer();
    	
    	// TimeCounter counts whole ticks, so holding for 2.5 seconds gives 2 and sends, while
    	// under one second gives 0 and only shows the minimum length message.
    	if(TimeCounter < 1)
    	{
    		Toast.makeText(getApplicationContext(),getResources().getText(R.string.RecordingTimeShouldBeLeast).toString(),Toast.LENGTH_LONG).show();
    		
    	}else
    	{
    		// Queued so the file can be removed later even when the upload does not delete it.
    		EldeNoSettings.FilesCacheToDeleteList.add(outputFile);
        	Toast.makeText(getApplicationContext(), getResources().getText(R.string.MsgSendProgress).toString(), Toast.LENGTH_LONG).show();
        	RadioMsgSendRecordButton.setEnabled(false);
        	RadioMsgSendAnim.setVisibility(View.VISIBLE);
    	
        	// Set before execute so the timer restarted in doInBackground animates the icon
        	// instead of counting seconds.
        	isSending = true;
        	try
	    	{
	    		AsTask = new AsyncTaskSendFile();
	    		AsTask.ctx = this;
		    	AsTask.execute();
	    	}catch(RejectedExecutionException e){}
    	}
    }
	//******************************************
	class MainTimerTask extends TimerTask
    {
        Context myContext = null;
        /**
         * Runs on the Timer thread, so all view changes are posted to the UI thread.
         */
        public final void run()
        {
        	runOnUiThread(new Runnable()
            {
                public void run()
                {
                	//Set Counter
                	RadioMsgSendRecordTime.setText(Integer.toString(TimeCounter));                	
                	//Set progress Icon
                	if(isSending)
                	{
                		
                		// Shows frame SendingImageCounter then advances it; from 3 it goes to 4
                		// and wraps to 0, giving the cycle 0, 1, 2, 3, 0.
                		if(SendingImageCounter == 0) RadioMsgSendAnim.setImageResource(R.drawable.sending0);
                		if(SendingImageCounter == 1) RadioMsgSendAnim.setImageResource(R.drawable.sending1);                	
                		if(SendingImageCounter == 2) RadioMsgSendAnim.setImageResource(R.drawable.sending2);
                		if(SendingImageCounter == 3) RadioMsgSendAnim.setImageResource(R.drawable.sending3);
                		SendingImageCounter++;
                		if(SendingImageCounter == 4) SendingImageCounter = 0;
                	}else
                	{
                		//if not sending, count recording seconds
                		TimeCounter++;
                	}	 	
                }
            });
        }
    }
	//******************************************
}
