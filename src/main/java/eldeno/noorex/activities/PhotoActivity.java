/*
 * Captures one photo from the device camera and uploads it to the selected account's server,
 * reporting the outcome to the user. The Activity lifecycle drives the camera: onResume opens it,
 * the surface callbacks attach and size the preview, and onPause releases it. A press of OK runs
 * autofocus, then onAutoFocus takes the picture. onPictureTaken hands the JPEG to
 * AsyncTaskSendPhoto, which resizes and posts it in the background. SetSendResult then either
 * restarts the preview for a retry or shows a closing dialog. The static thisActivity and the
 * AutoFocusCount counter coordinate these callbacks across the camera and background threads.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class PhotoActivity extends Activity implements SurfaceHolder.Callback
													 , View.OnClickListener
													 , PictureCallback
													 , PreviewCallback
													 , AutoFocusCallback  {
	/**
	 * Set in onCreate and cleared in onDestroy; SetSendResult checks it so that a late upload
	 * result does nothing once the activity is gone.
	 */
	private static Activity thisActivity = null;
	private Button  PHOTO_BUTTON_OK    = null;
	private Button  PHOTO_BUTTON_CANCEL = null;
	private TextView   PHOTO_TEXT_PROGRESS    = null;
	private SurfaceView PHOTO_SURFACE = null;
	
	private SurfaceHolder surfaceHolder = null;
	private Camera        camera       = null;

	private DriverAccount Acc = null;
	private int   Account = -1;
	/**
	 * Holds the running upload so that onDestroy can cancel it; SetSendResult sets it back to null
	 * when the result arrives.
	 */
	private AsyncTaskSendPhoto AsTask = null;
	
	/**
	 * Guards against taking more than one picture per press: onAutoFocus takes a picture only
	 * while this is 0 and then raises it, and SetSendResult resets it to 0.
	 */
	private int AutoFocusCount = 0;

	private boolean cameraConfigured = false;
	/**
	 * True only between surfaceCreated finishing and the next onPause; onClick starts autofocus
	 * only while it is set.
	 */
	private boolean isSurfaceCreated=false;
	
	   @Override
	    protected void onDestroy() {
		     super.onDestroy();
		     // Cancelling with interruption stops an upload that is still running in the
		     // background once the screen is destroyed.
		     if (AsTask!=null) AsTask.cancel(true);
		     thisActivity = null;
	   }
	   
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       thisActivity = this;
	       AutoFocusCount = 0;
	       // Landscape is forced here, so surfaceCreated normally takes its landscape branch.
	       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	   	   if(LocalSettings.isFullScreen) {
	    		   requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		   getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
	       }
	       this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		   setContentView(R.layout.photo);
		   // Bundle.getInt returns 0 when the key is absent, so only an explicit -1 ends the
		   // activity at this point.
		   Account = this.getIntent().getExtras().getInt("AccId");
 		   if (Account == -1) {
			   this.finish();
		       return;
	       }
	       Acc = AccountsManager.getAccountByKey(Account);
	       PHOTO_SURFACE = (SurfaceView)findViewById(R.id.PHOTO_SURFACE);
	       surfaceHolder = PHOTO_SURFACE.getHolder();
	    	surfaceHolder.addCallback(this);
	    	// Push-buffer type lets the camera write preview frames straight into this surface.
	    	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    	
	    	PHOTO_BUTTON_OK   = (Button) findViewById(R.id.PHOTO_BUTTON_OK);
	    	PHOTO_BUTTON_OK.setOnClickListener(this);
			
	    	PHOTO_BUTTON_CANCEL= (Button) findViewById(R.id.PHOTO_BUTTON_CANCEL);
	    	PHOTO_BUTTON_CANCEL.setOnClickListener(this);
	    
			PHOTO_TEXT_PROGRESS	= (TextView)findViewById(R.id.PHOTO_TEXT_PROGRESS);
   	        // The progress text stays hidden until onAutoFocus shows it while the photo is sent.
   	        PHOTO_TEXT_PROGRESS.setVisibility(View.GONE);
	   }
              
       @Override
       protected void onResume() {
             super.onResume();
             try {
            	 // The camera is opened on every resume because onPause releases it; on failure OK
            	 // is disabled, so no picture can be requested.
            	 camera = Camera.open();
             } catch(RuntimeException e) {
            	 LogUtils.log(e.getMessage());
            	 PHOTO_BUTTON_OK.setEnabled(false);
             }
             if (camera==null){
            	 PHOTO_BUTTON_OK.setEnabled(false);
            	 LocalSettings.showMessage(getResources().getText(R.string.MsgErrorOpenCamera).toString(), this);
             }
       }
       
	    @Override
	       protected void onPause() {
	             super.onPause();
	     		 // The surface will be rebuilt after resume, so capture is blocked until
	     		 // surfaceCreated runs again.
	     		 isSurfaceCreated = false;
	             if (camera != null) {
	            	 // The preview callback is cleared before stopping and releasing, so no frame
	            	 // is delivered to a released camera.
	            	 camera.setPreviewCallback(null);
	                 camera.stopPreview();
	                 camera.lock();
	                 camera.release();
	                 camera = null;
	             }
	       }
	    
	    @Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.PHOTO_BUTTON_OK: 
					    if (camera!=null) {
					    	if (isSurfaceCreated) {
					    		try {
					       		   // Autofocus is asynchronous; the picture is taken later in
					       		   // onAutoFocus, whether or not focusing succeeded.
					       		   camera.autoFocus(this);
					    		} catch (Exception e) {
					    			LocalSettings.showMessage("Cann't create auto focus", this);
					    		}
					       		LogUtils.log("camera.autoFocus");
					    	} else LogUtils.log("camera make photo isSurfaceCreated fail");
					    }
			    		break;
			case R.id.PHOTO_BUTTON_CANCEL: 
				this.setResult(RESULT_CANCELED);
				this.finish();
			    break;
			}
		}

	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		}   
    
	    @Override
		public void onBackPressed() {
			this.finish();
		}
	    
	    @Override
		public void onAutoFocus(boolean success, android.hardware.Camera camera) {
	    	LogUtils.log("onAutoFocus");
	    	// The autofocus callback can fire again before the upload finishes, and this check
	    	// keeps a second picture from being taken.
	    	if (AutoFocusCount>0) return;
	    	PHOTO_BUTTON_OK.setEnabled(false);
            PHOTO_TEXT_PROGRESS.setVisibility(View.VISIBLE);
            PHOTO_TEXT_PROGRESS.setText(getResources().getText(R.string.MsgSendPhotoProgress).toString());
	    	System.gc();		
	    	   camera.setPreviewCallback(null);
	    	   // Only the JPEG callback is supplied, so the compressed image arrives in
	    	   // onPictureTaken; taking a picture stops the preview, and SetSendResult restarts it
	    	   // after a failure.
	    	   camera.takePicture(null, null, null, this);
	    	try {
	    		camera.cancelAutoFocus();
	    	} catch (Exception e) {}
			AutoFocusCount++;
		}
	    
	    byte[] resizeImage(byte[] input) {
	        Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);
	        // The image is scaled to exactly 1024x768 whatever its aspect ratio. JPEG quality 65
	        // then keeps the upload small.
	        Bitmap resized = Bitmap.createScaledBitmap(original, 1024, 768, true);    
	        ByteArrayOutputStream blob = new ByteArrayOutputStream();
	        resized.compress(Bitmap.CompressFormat.JPEG, 65, blob);
	        return blob.toByteArray();
	    }
	    
	    @Override
	   	public void onPictureTaken(byte[] data, Camera camera)  {
        	 try {
        		 AsTask = new AsyncTaskSendPhoto();
     		     // The captured JPEG bytes go to the background task, whose doInBackground
     		     // receives them as jpeg[0].
     		     AsTask.execute(data);
        	 } catch (RejectedExecutionException ex) {
        	 };
		} 
	    
	    @Override
	    public void onPreviewFrame(byte[] data, Camera camera) {

	    }
	    
		@Override
		public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
				 if (camera==null) return;
				 LogUtils.log("surfaceChanged");
	             Parameters parameters = camera.getParameters();
	             // Picks the largest supported preview that fits within the surface; if none fits,
	             // the preview size is left unchanged.
	             Size s = getBestPreviewSize(width, height, parameters);
	             if (s!=null){
	            	  parameters.setPreviewSize(s.width, s.height);	
	           		  LogUtils.log("surface setPreviewSize "+Integer.toString(s.width)+"x"+Integer.toString(s.height));
	             }
	             // Despite the name, the size chosen follows the rule described above
	             // getSmallestPictureSize, not simply the smallest size.
	             s = getSmallestPictureSize(parameters);
	             if (s!=null){
	            	  parameters.setPictureSize(s.width, s.height);	
	           		  LogUtils.log("surface setPictureSize "+Integer.toString(s.width)+"x"+Integer.toString(s.height));
	             }

				 parameters.setPictureFormat(ImageFormat.JPEG);

	             try {
					camera.setParameters(parameters);
			     } catch(RuntimeException e) {
						Toast.makeText(this, getResources().getText(R.string.MsgErrorCameraSetParameters).toString(), Toast.LENGTH_LONG).show();
				 }
                 // Parameter failures only show a toast, and the preview is still started with the
                 // camera's current settings.
                 cameraConfigured = true;
                 try {
                	 camera.startPreview();
                 } catch(RuntimeException e) {
                	 Toast.makeText(this, getResources().getText(R.string.MsgErrorOpenCamera).toString(), Toast.LENGTH_LONG).show();
                 }
		}
		
		 // Prefers a 1024-wide size, otherwise the one just at or below 1024x768, else the smallest
		 private Size getSmallestPictureSize(Parameters parameters) {
	    	 Size result=null;
	    	 for (Size size : parameters.getSupportedPictureSizes()) {
	    		 if (result==null) {
	    			 if (size.width == 1024) return size;
	    			 result=size;
	    		 }
	    		 else {
	           		  LogUtils.log("surface PictureSize "+Integer.toString(size.width)+"x"+Integer.toString(size.height));
	           		  if (size.width == 1024) {
	           			  return size;
	           		  }
		        	  // sres is the area of the current result before it may be replaced. For
		        	  // example, with result 1600x1200 (1920000) and size 800x600 (480000),
		        	  // 800x600 becomes the result, and since 786432 lies between 480000 and
		        	  // 1920000 it is returned at once.
		        	  int sres = result.width*result.height;
		        	  int s = size.width*size.height;
		        	  if (s<sres) result=size; 
				      if (768*1024>=s && 768*1024<=sres) {
				    	  return size;
				      }
		         }
	    	 }
	    	 return result;
		 }
	    
	    private Size getBestPreviewSize(int width, int height, Parameters parameters) {
		    Size result=null;
		    for (Size size : parameters.getSupportedPreviewSizes()) {
		        // A size qualifies only if it fits inside the surface in both width and height;
		        // among those that qualify, the larger area wins.
		        if (size.width<=width && size.height<=height) {
		            if (result==null) {
			            	result=size;
		            } else {
		            	  int resultArea=result.width*result.height;
		                  int newArea=size.width*size.height;
		                  if (newArea>resultArea) result=size;
		              }
		          }
		    }
		    return result;
	    }

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
            if (camera==null) return;
            try {
                camera.setPreviewDisplay(holder);
                // The preview callback is registered here and cleared before the picture is taken
                // and in onPause.
                camera.setPreviewCallback(this);    
            } catch(IOException e) {
                    e.printStackTrace();
            }
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // Width over height of the current preview size, used to keep the surface at the
            // camera's proportions.
            float aspect = (float)previewSize.width / previewSize.height;

            int previewSurfaceWidth = PHOTO_SURFACE.getWidth();
            int previewSurfaceHeight = PHOTO_SURFACE.getHeight();

            LayoutParams lp = PHOTO_SURFACE.getLayoutParams();

            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){ 
            	   // In portrait the preview is rotated 90 degrees. Height then fills the surface
            	   // and width is height divided by aspect, for example 960 / (640/480) = 720.
            	   camera.setDisplayOrientation(90);
          	 // portrait : surface view height takes the whole height and
    		        // width determined maintaining aspect ratio
          	   lp.height = previewSurfaceHeight;
          	   lp.width = (int)((float)previewSurfaceHeight / aspect);
            } else {
            	camera.setDisplayOrientation(0);
            	   // landscape : surface view width takes the whole width and
	        // height determined maintaining aspect ratio
        	  	lp.width = previewSurfaceWidth;
        	  	// For example, a 640x480 preview on a 1280-wide surface gives aspect 1.333 and
        	  	// height 960.
        	  	lp.height = (int)((float)previewSurfaceWidth / aspect);
            }

            // Set the new parameters for the PHOTO_SURFACE view
            PHOTO_SURFACE.setLayoutParams(lp);
            isSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {	}

	public void SetSendResult(String message, boolean isOk){
		if (PhotoActivity.thisActivity==null) return;
		// Resetting the counter lets the next OK press take a new picture.
		AutoFocusCount = 0;
		if (!isOk) {
			if (message.length()>0) LocalSettings.showMessage(message, PhotoActivity.thisActivity);
			if (camera==null) return;
			// takePicture stopped the preview, so it is restarted here to allow another attempt.
			camera.startPreview();
			PHOTO_BUTTON_OK.setEnabled(true);
            PHOTO_TEXT_PROGRESS.setVisibility(View.GONE);
		} else  {
			if (PhotoActivity.thisActivity!=null) {
			   AlertDialog dialog = new AlertDialog.Builder(this).create();
			   // The dialog cannot be dismissed with back, so the user must press OK, which closes
			   // the screen with RESULT_CANCELED even after a successful upload.
			   dialog.setCancelable(false);
			   dialog.setMessage(message);
			   dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
			       new DialogInterface.OnClickListener() {
				       @Override
					public void onClick(DialogInterface dialog, int which) {
					     dialog.dismiss();
					     PhotoActivity.this.setResult(RESULT_CANCELED);
						 PhotoActivity.this.finish();
				       }});
				   dialog.show();
			}
		}
		AsTask = null;
	}
	
	private class AsyncTaskSendPhoto extends AsyncTask<byte[], String, String> {
		  /**
		   * Written in doInBackground and read in onPostExecute, which the AsyncTask runs
		   * afterwards on the UI thread.
		   */
		  boolean isOk = false; 
		  @Override
		  protected void onPostExecute(String result) {
			   super.onPostExecute(result);
			   // Hands the text and outcome to the activity on the UI thread, where it may touch
			   // the camera and views.
			   SetSendResult(result,isOk);
		  }
		  @Override
		  protected String doInBackground(byte[]... jpeg)  {
			  String result;
			  byte[] photo = null;
			  try {
			         photo = resizeImage(jpeg[0]);
			  } catch (Exception e) {
				  // Any failure to decode or scale the bitmap ends the task here, with this fixed
				  // text and isOk left false.
				  return "Error: Out of memory";
			  }
			  HttpClient httpclient    = new DefaultHttpClient();
		      try	{
			         ByteArrayBody image      = new ByteArrayBody(photo, "myimage.jpg");
			         MultipartEntity reqEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE);
			         // The URL comes from the account's last active server and photo port, with
			         // the path /PutPicture.
			         String url = "http://" + Acc.SERVER_LAST_ACTIVE + ":" + Integer.toString(Acc.JPortPhotoServer)+"/PutPicture";
		    	     HttpPost postRequest = new HttpPost(url);
			         String basicAuth = Acc.Login + ":" + Acc.Password;
			         // NO_WRAP keeps line breaks out of the encoded credentials, which must fit on
			         // one header line.
			         String basicAuthBase64 =  Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
			         postRequest.addHeader("Authorization", "Basic " + basicAuthBase64);
	   		         LogUtils.log(url);
				     // The resized JPEG is sent as multipart part IMAGE with the file name given
				     // when the body was built.
				     reqEntity.addPart("IMAGE", image);
					 postRequest.setEntity(reqEntity);
				     HttpResponse response;
				        response = httpclient.execute(postRequest);
					    int httpcode = response.getStatusLine().getStatusCode();
					    // Only status 200 counts as success; any other code is logged and reported
					    // with the error text.
					    if (httpcode==200) {
					    	       result = getResources().getText(R.string.MsgSendphotoSuccess).toString();
					    	       isOk = true;
					    } else {
					    	LogUtils.log(Integer.toString(httpcode));
							result = getResources().getText(R.string.MsgErrorSendphoto).toString();
					    }
			     } catch (Exception e) {
				    	e.printStackTrace();
						result = getResources().getText(R.string.MsgErrorSendphoto).toString();
				 } finally {
					 // Runs on success and failure alike, releasing the connections of this
					 // per-call client.
					 httpclient.getConnectionManager().shutdown();
				 }
			     return result;
		  }
	}
}
