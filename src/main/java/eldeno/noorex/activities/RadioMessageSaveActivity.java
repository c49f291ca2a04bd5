/*
 * Records a voice message from the microphone into an MP4 file on external storage, uploads it by
 * HTTP POST to the server of a driver account, and finishes with RESULT_OK when the upload
 * succeeds. The record button toggles between RecordStart and RecordStop on both press and
 * release, so holding it down records and letting go stops. One Timer is shared by recording and
 * sending and ticks once a second on the UI thread: while recording it counts seconds, and while
 * sending it cycles a four-frame animation. RecordStop hands the file to AsyncTaskSendFile, which
 * runs the upload in the background and reports back through SetSendResult. The account comes from
 * the "AccId" extra, or from a spinner when that extra is -1.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

/**
 * 
 *         Отправка аудио сообщения , записанное пользоваетелем 
 */
public class RadioMessageSaveActivity extends AppCompatActivity {

	
	/**
	 * Static reference set in onCreate and cleared in onDestroy; SetSendResult checks it and does
	 * nothing if the upload result arrives after the activity is destroyed.
	 */
	private static Activity thisActivity = null ;
	
	private Button radioMsgSendRecordButton = null ;
	private TextView radioMsgSendNickname = null  ;
	private TextView radioMsgSendRecordTime = null  ;
	private ImageView radioMsgSendAnim = null ; 
	private  DriverAccount driverAccount     = null;
	/**
	 * Inner key of the sending account; -1 means none is chosen yet, which is also how onCreate
	 * decides that the account is not fixed.
	 */
	private  int account      = -1 ;
	/**
	 * When true, the account came from the intent and the spinner is hidden. When false, the
	 * account is read from the spinner again on every touch.
	 */
	private  boolean accountFixed = false ;
	private  AsyncTaskSendFile asyncTaskSendFile = null ;
	
	
	private   MediaRecorder  myAudioRecorder  ;
    /**
     * The same path is used for every take and for the upload. It is set in onCreate only when the
     * folder exists or can be created.
     */
    private   String  outputFile = null ;
    private   String   recipient  = "" ;
    
    /**
     * DIRECTION, DRIVER and GROUP are read from intent extras and only appended as parameters to
     * the upload URL.
     */
    private  int DIRECTION = 2 ;
    private  int DRIVER ;
    private  int GROUP  ; 
    
    
    /**
     * True from a successful RecordStart until the next RecordStop, and decides which of the two a
     * touch calls.
     */
    private  boolean recordingStateActive = false ;
    
    private Timer timer = null ;
	private MainTimerTask mainTimerTask  = null  ;
    /**
     * Whole seconds recorded. The timer increments it only while isSending is false, and
     * startTimer resets it to 0. RecordStop rejects any take whose count is below 1.
     */
    private   int timeCounter = 0 ;
    /**
     * Frame index of the sending animation, cycling 0, 1, 2, 3 and then back to 0.
     */
    private   int sendingImageCounter = 0 ;
    /**
     * Switches the timer tick from counting seconds to animating the sending icon.
     */
    private  boolean isSending = false ;
    private Spinner spinner 	= null ;
    // accountInnerKey of each spinner entry, by position
    private List<Integer> accountKeys = new ArrayList<Integer>();
    
   
  
    /**
     * Cancels both the timer and its task and drops the references, so that startTimer builds
     * fresh ones; a cancelled java.util.Timer cannot schedule again. It leaves the timer alone
     * when none is running.
     */
    public void stopTimer(){
   	 
   	 if(timer != null ) {
   		 
   		 if(timer != null ){
   					timer.cancel();
        				 }
   		  
        				// startTimer always sets mainTimerTask together with timer, so it is
        				// non-null here.
        				mainTimerTask.cancel();
   				mainTimerTask = null ;
        				timer = null ;
   	  
   	 }
   	 
       LogUtils.log("Record Audio stopTimer" );
   	 
   	 return ;
    }
    
    /**
     * Restarts the one-second tick from zero, calling stopTimer first so that only one timer runs.
     * Both RecordStart and the upload task call it, so the count restarts when sending begins.
     */
    public void startTimer( Context myContext  ){
   		
   		stopTimer() ;
   	    timeCounter  = 0   ;
   	    
   		timer = new Timer();
   		
   		mainTimerTask = new MainTimerTask();
           mainTimerTask.myContext = myContext ;
   		
   		// The first tick comes after one second and then every second, so holding the button for
   		// 2.5 s ends with timeCounter at 2.
   		timer.schedule( mainTimerTask, 1000, 1000);
   		
   		LogUtils.log("Record Audio startTimer" );
   		
   		return ;
   	}
    
    /**
     * Cancels a pending upload, stops the tick and releases the recorder, so the microphone is
     * freed even if the screen closes mid-recording.
     */
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
    	if(asyncTaskSendFile != null ){
    		asyncTaskSendFile.cancel(true);
    	}
    	
    	stopTimer();
    	
    	if(myAudioRecorder != null ){
    		myAudioRecorder.release();
    		myAudioRecorder = null ;
    	}
    	
    	thisActivity = null ;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thisActivity = this ;
		
		// If this folder cannot be created, a toast is shown and onCreate returns before
		// setContentView, leaving outputFile null and no layout.
		String folderName = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/" 	 ;
		File baseDir = new File(folderName );
        if(!baseDir.exists() && !baseDir.mkdirs() ){
               
               Toast.makeText( getApplicationContext()
             		  ,getResources().getText(R.string.ErrorCreateFolder ).toString()
             		  ,Toast.LENGTH_LONG)
             		  .show();
               return ;
        }
	      
		outputFile = folderName + "recording.mp4";
		
		// Landscape is locked unless screen rotation is allowed in the local settings.
		if( false == LocalSettings.isScreenRotate ) { 
			setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
		
		if(LocalSettings.isFullScreen ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.radio_send);
		
		// Bundle.getInt returns 0 for a missing key, which counts here as a fixed account and not
		// as -1.
		account = getIntent().getExtras().getInt("AccId");
		
		if( account == -1 ){
			accountFixed = false ;
		}else{
			accountFixed = true ;
			
			driverAccount = AccountsManager.getAccountByKey(account ); 
		}
		
		
		DIRECTION    = getIntent().getExtras().getInt("DIRECTION");
		DRIVER  = getIntent().getExtras().getInt("DRIVER" );
		GROUP     = getIntent().getExtras().getInt("GROUP" );
		recipient   = getIntent().getExtras().getString("RECIPIENT" );

		radioMsgSendRecordButton  = (Button) findViewById(R.id.RadioMsgSendRecordButton ); 
		// When the account is not fixed, each touch first reads the spinner. If nothing is
		// selected, the event is consumed and no recording starts.
		radioMsgSendRecordButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if( !accountFixed ){
					account =getSelectedAccount() ;
					
					if( account == -1 ){
						return true ;
					}
					
					driverAccount = AccountsManager.getAccountByKey(account ); 
				}
				
				// Both ACTION_DOWN and ACTION_UP toggle recording: down starts and up stops. Other
				// actions, such as ACTION_MOVE, return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN  || 
					event.getAction() == MotionEvent.ACTION_UP) {
					
					if(recordingStateActive ){
						RecordStop();
					}else{
						RecordStart();
					}
					
					return true ;
				}
			
				return false ;
			}
		}
		);
		
		radioMsgSendNickname = (TextView) findViewById(R.id.RadioMsgSendNickname );  
		radioMsgSendNickname.setText(recipient);

		radioMsgSendAnim = 	(ImageView) findViewById(R.id.RadioMsgSendAnim );
		radioMsgSendAnim.setVisibility(View.GONE);
		
		radioMsgSendRecordTime = (TextView) findViewById(R.id.RadioMsgSendRecordTime );
		radioMsgSendRecordTime.setVisibility(View.GONE);
		
		spinner = (Spinner) findViewById(R.id.RadioMsgSendAccountSpinner );
		
        // Without a fixed account, the spinner lists only accounts that are enabled, not local and
        // have their thread started. accountKeys receives each key at the same position as the
        // spinner entry.
        if( accountFixed  ){
        	spinner.setVisibility(View.GONE);
        }else{
        	
            // With no accounts at all, the screen closes at once.
            if(AccountsManager.driverAccountList.size() == 0  ){
                finish();   
                return ;
                }
            
            int ActiveAcc = -1 ;
   		
            List<String> list = new ArrayList<String>();
            
    		for(int i=0; i<AccountsManager.driverAccountList.size(); i++ ){
    			
    			DriverAccount driverAccount = AccountsManager.driverAccountList.get(i);  
    		    if( driverAccount.isEnabled && !driverAccount.isLocal &&  driverAccount.isThreadStart ) {
    		    	
    		    	  list.add( driverAccount.AccountName );
    		    	  accountKeys.add( driverAccount.accountInnerKey );
    		    	  
    		    	  // Only the account at index 0 of the full list can be preselected, and only
    		    	  // if it passed the filter; it is then the first spinner entry, so i equals
    		    	  // its position. If entry 0 is filtered out, account stays -1 until the first
    		    	  // touch reads the spinner.
    		    	  if(i == 0 ){
    		    		  this.driverAccount = driverAccount ; 
    			  		  account   = driverAccount.accountInnerKey ;
    			  		  
    			  		  ActiveAcc = i ;
    		    	  }
    		      }
    			}

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            
            // setSelection runs only when the index-0 account was taken above.
            if( account > -1  ){
       		         if( ActiveAcc > -1  ){
        		         spinner.setSelection(ActiveAcc); 
       		   }
            }
        }
        
      	ActionBar theBar = getSupportActionBar();
   	    theBar.setHomeButtonEnabled(true);
   	    theBar.setDisplayHomeAsUpEnabled(true);
   	    theBar.setTitle( getResources().getText(R.string.RadioMessage ).toString() );
		
        return ;
     }
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
                case android.R.id.home:
                      finish();
                      return true;
          }
          return false;
    }
	
    /**
     * Maps the spinner position to an account key through accountKeys, which was filled in the
     * same order as the adapter's list. It returns -1 when nothing is selected.
     */
    @SuppressWarnings("unchecked")
	private int  getSelectedAccount() {

    	int result  = -1 ;
        int position = spinner.getSelectedItemPosition();
        
        if(position == AdapterView.INVALID_POSITION) {
            return -1;
        }
         
        result = accountKeys.get(position);
         
        return result;
    }
	

     @Override
     protected void onResume() {
     super.onResume();
     
     // LocalSettings.currentOnTopActivity points at this screen while it is resumed; onPause sets
     // it back to null.
     LocalSettings.currentOnTopActivity = this ;
     
     LogUtils
     .log("onResume RadioMessageSaveActivity" );
     }

     @Override
     protected void onPause() {
     super.onPause();
     
     LogUtils
     .log("onPause RadioMessageSaveActivity" );
     
     LocalSettings.currentOnTopActivity = null ;
     }
     

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	}
	
	@Override
	public void onBackPressed() {

			finish();
	}


	/**
	 * Called from onPostExecute on the UI thread. On success it sets RESULT_OK and finishes. On
	 * failure it shows an error, re-enables the record button, hides the animation and shows 0
	 * seconds so the user can record again.
	 */
	public void SetSendResult( String result , boolean isOk    ) {

		isSending = false ;
		
		if(thisActivity == null ){
			return ;
		}
			
		asyncTaskSendFile = null ;

		if( isOk ){
			setResult(Activity.RESULT_OK);
			RadioMessageSaveActivity.this.finish();
		}else{
			Toast.makeText( getApplicationContext(), getResources().getText(R.string.MsgErrorSend ).toString(), Toast.LENGTH_LONG).show();
			
			radioMsgSendRecordButton.setEnabled(true );
			radioMsgSendAnim.setVisibility(View.GONE );
			
			timeCounter = 0 ;
			
			radioMsgSendRecordTime.setText( Integer.toString(timeCounter)) ;
		}
			
				
		return ;
		
	}



    /**
     * Builds a new MediaRecorder for each take and configures it in the order MediaRecorder
     * requires: source, then output format, then encoder and file, then prepare and start. On any
     * failure it releases the recorder and returns with recordingStateActive still false, so the
     * next touch tries again.
     */
    private  void RecordStart() {

		myAudioRecorder = new MediaRecorder();
		
	  
		try {
		    myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		} catch (RuntimeException e) {
			Toast.makeText(getApplicationContext(),"setAudioSource FAILED",Toast.LENGTH_LONG).show(); 
			myAudioRecorder.release();
			myAudioRecorder = null ;
			return ;
		}
		
		myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		myAudioRecorder.setOutputFile( outputFile );

		 
		try {
		    myAudioRecorder.prepare();
		    myAudioRecorder.start();
		} catch (IllegalStateException ise) {
		    ise.printStackTrace();
		    myAudioRecorder.release();
		    myAudioRecorder = null ;
		    LogUtils.log("RecordStart error");
		    return ;
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		    myAudioRecorder.release();
		    myAudioRecorder = null ;
		    LogUtils.log("RecordStart error");
		    return ;
		}
          

		// Reached only after start succeeded, so RecordStop can rely on a live recorder.
		recordingStateActive = true ;
		
		radioMsgSendRecordButton.setBackgroundResource( R.drawable.record_button_red_active );
		
		radioMsgSendRecordTime.setText( Integer.toString(timeCounter)) ;
		radioMsgSendRecordTime.setVisibility(View.VISIBLE );
				
		isSending  = false ;
		
		startTimer( this ) ;
		
		
		
		return ;
	}
  
	/**
	 * Runs only while recordingStateActive is true, so myAudioRecorder is non-null.
	 * MediaRecorder.stop throws a RuntimeException when no valid audio was captured; in that case
	 * the partial file is deleted and timeCounter is forced to 0 so that the take is rejected
	 * below. The recorder is released in every case.
	 */
	private  void RecordStop() {

		
		try{
			myAudioRecorder.stop();
		} catch( RuntimeException stopException) {
			LogUtils.log("RecordStop error");
			new File(outputFile).delete();
			timeCounter = 0 ;
	        LogUtils.log("Delete file " +outputFile   );
		}finally{
			myAudioRecorder.release(); 
		    myAudioRecorder = null ;
		}
		
	

		
		recordingStateActive = false ;
		
		radioMsgSendRecordButton.setBackgroundResource( R.drawable.record_button_red );
		
		// The timer stops before the length is checked; the upload task starts its own.
		stopTimer() ;
		
		// For example, a release after 0.8 s comes before the first tick, so timeCounter is 0 and
		// nothing is sent.
		if( timeCounter < 1 ){
			Toast.makeText( getApplicationContext(),getResources().getText(R.string.RecordingTimeShouldBeLeast).toString() , Toast.LENGTH_LONG).show();
			return ;
		}
		
		LocalSettings.FilesCacheToDeleteList.add( outputFile );
		
		Toast.makeText( getApplicationContext(), getResources().getText(R.string.MsgSendProgress ).toString(), Toast.LENGTH_LONG).show();
		
	
		// The button is disabled during sending so a new take cannot overwrite the file being
		// uploaded; SetSendResult re-enables it on failure.
		radioMsgSendRecordButton.setEnabled( false );
		radioMsgSendAnim.setVisibility(View.VISIBLE );
		
		  
	   isSending = true ;
		 	
	   try{
		   asyncTaskSendFile = new AsyncTaskSendFile(); 
		   asyncTaskSendFile.ctx = this ;
		   asyncTaskSendFile.execute() ;
		}catch( RejectedExecutionException re ){
		}

		  return ;
     }

	   /**
	    * doInBackground uploads outputFile and records success in isOk. onPostExecute then passes
	    * isOk and the message string to SetSendResult.
	    */
	   private class AsyncTaskSendFile extends AsyncTask<byte[], String, String> {
		   	public  Context ctx = null  ;
		   	/**
		   	 * Set to true only when the server answers with status 200.
		   	 */
		   	boolean isOk = false 	;
		   	@Override
		   	protected void onPostExecute(final String  result) {

		   		// Stops the sending animation before the result is shown.
		   		RadioMessageSaveActivity.this.stopTimer();
		   		super.onPostExecute(result);

		   		SetSendResult(result , isOk );

		   		return ;
		   	}


		   	@Override
		   	protected  String doInBackground(byte[]... params) {

		   		// Restarts the timer from the background thread. Because isSending is already
		   		// true, its ticks only animate the icon and no longer count seconds.
		   		RadioMessageSaveActivity.this. startTimer( ctx  ) ;
		   		String result  = null ;
		   		HttpClient httpClient  = new DefaultHttpClient();

		   		try {

		   			MultipartEntity reqEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );

		   			// The host is the account's last active server and the port is
		   			// JPortPhotoServer. With DIRECTION 2, DRIVER 5 and GROUP 0, the tail is
		   			// /PUT_RADIO_AUDIO&DIRECTION=2&KEY=0&DRIVER=5&GROUP=0.
		   			String URL_TO_PUT  = "http://" +  driverAccount.SERVER_LAST_ACTIVE +":" + Integer.toString(driverAccount.JPortPhotoServer) +"/PUT_RADIO_AUDIO";
		   			URL_TO_PUT += "&DIRECTION=" + Integer.toString(DIRECTION);
		   			URL_TO_PUT += "&KEY=" + Integer.toString(0);
		   			URL_TO_PUT += "&DRIVER=" + Integer.toString(DRIVER);
		   			URL_TO_PUT += "&GROUP=" + Integer.toString(GROUP);
		   			
		   			HttpPost httppost = new HttpPost( URL_TO_PUT );
		   			
		   			//Basic авторизация
		              String loginPsw = driverAccount.Login + ":" + driverAccount.Password;
		              // NO_WRAP keeps Base64 from adding a line break inside the header value.
		              httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(loginPsw.getBytes(), Base64.NO_WRAP ));
		   			
		   			
		   			LogUtils.log( URL_TO_PUT );

		   			File file = new File(outputFile );

		   			// The audio is sent as the multipart part FILEBODY with content type
		   			// audio/mp4.
		   			reqEntity.addPart("FILEBODY", new FileBody(file,"audio/mp4") );

		   			httppost.setEntity(reqEntity);


		   			final HttpResponse response = httpClient.execute(httppost);

		   			final int statusCode = response.getStatusLine().getStatusCode();

		   			// Only status 200 counts as success. Any other status, or any exception,
		   			// leaves isOk false and returns the error string.
		   			if(statusCode == 200  ) {
		   				LogUtils.log("200");
		   				result = getResources().getText(R.string.MsgSendphotoSuccess ).toString()  ;
		   				isOk = true ;
		   			}else{
		   				LogUtils.log(Integer.toString(statusCode) );
		   				result =  getResources().getText(R.string.MsgErrorSendphoto ).toString()  ; 
		   			}

		   			// The local file is deleted after any HTTP response, successful or not, but is
		   			// kept if an exception was thrown.
		   			file.delete();

		   			LogUtils.log("Delete file " +outputFile   );
		         

		         } catch(Exception e) {
		        	e.printStackTrace();
		        	result =  getResources().getText(R.string.MsgErrorSendphoto ).toString()  ; 
		         } finally {
		        	// The connection manager is shut down on every path, releasing the client's
		        	// connections.
		        	httpClient.getConnectionManager().shutdown();
		         }
		   		
		      	return result ;
		    }
        }
	

	/**
	 * run executes on the Timer's own thread each second and posts the work to the UI thread,
	 * because views may only be changed there.
	 */
	class MainTimerTask extends TimerTask {
		Context  myContext = null ;
	      public final void run( ) {
	    	  
	    	RadioMessageSaveActivity.this.runOnUiThread(new Runnable() {
	             public void run() {
	             	
	            	 radioMsgSendRecordTime.setText( Integer.toString(timeCounter) ) ;
	            	 
	            	 if(isSending ){
	            	 
	            		 // Each tick shows the frame for the current index and then advances it.
	            		 // At index 3 it shows sending3, reaches 4 and wraps to 0.
	            		 if( sendingImageCounter == 0 ){
	            			 radioMsgSendAnim.setImageResource( R.drawable.sending0 );
	            		 } 
	            		 
	            		 if( sendingImageCounter == 1 ){
	            			 radioMsgSendAnim.setImageResource( R.drawable.sending1 );
	            		 }
	            		 
	            		 if( sendingImageCounter == 2 ){
	            			 radioMsgSendAnim.setImageResource( R.drawable.sending2 );
	            		 }
	            		 
	            		 if( sendingImageCounter == 3 ){
	            			 radioMsgSendAnim.setImageResource( R.drawable.sending3 );
	            		 }
	            		 
	            		 sendingImageCounter++   ;
	            		 
	            		 if(sendingImageCounter == 4 ){
	            			 sendingImageCounter = 0 ;
	            		 }
	            		 
	            	 }else{
	            		 timeCounter++ ; 
	            	 }
	             }
	         });
	      }
	}	
	
}
