/*
 * Runs a landscape camera screen that captures one photo, shrinks it and uploads it to the
 * account's photo server, then reports the outcome. onResume opens the camera, surfaceCreated
 * binds the preview and sizes the view, and surfaceChanged picks preview and picture sizes and
 * starts the preview. OK starts autofocus; onAutoFocus takes the picture, onPictureTaken starts
 * AsyncTaskSendPhoto, and its onPostExecute hands the result to SetSendResult on the UI thread.
 * AutoFocusCount and the disabled OK button stop a second capture while an upload runs. onPause
 * releases the camera and onDestroy cancels the upload and clears thisActivity, so late results
 * are dropped.
 */
package eldeno.noorex;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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

public class AOTAXI_PhotoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback
{
	/**
	 * Set in onCreate and cleared in onDestroy; SetSendResult does nothing while it is null.
	 */
	private static Activity thisActivity = null;
	
	private Button PHOTO_BUTTON_OK = null;
	private Button PHOTO_BUTTON_CANCEL = null;
	private TextView PHOTO_TEXT_PROGRESS = null;
	private SurfaceView PHOTO_SURFACE= null;
	private SurfaceHolder surfaceHolder= null;
	private Camera  camera = null;
	
	private DriverAccount Acc =null;
	/**
	 * Account key taken from the "AccId" extra; -1 makes the activity finish at once.
	 */
	private int Account = -1;
	
	/**
	 * Current upload task, cancelled in onDestroy and cleared by SetSendResult.
	 */
	private AsyncTaskSendPhoto AsTask = null;
	/**
	 * Captures started since the last send result; onAutoFocus takes a picture only while this is
	 * zero.
	 */
	private int AutoFocusCount = 0;
		
	private boolean cameraConfigured = false;
	/**
	 * True once surfaceCreated has bound the preview; OK is ignored until then, and onPause resets
	 * it because the camera is released.
	 */
	private boolean isSurfaceCreated = false;

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so SetSendResult is not called for it.
		if(AsTask != null)
			AsTask.cancel(true);
		thisActivity = null;
	}
	
    // Called when the activity is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        AutoFocusCount = 0;
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if(EldeNoSettings.isFullScreen)
        {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.photo);
                      
        // The caller must put the account key under "AccId".
        Account = getIntent().getExtras().getInt("AccId");
        if(Account == -1)
        	finish();
        else
        {
        	// Acc supplies the server, port, login and password used by the upload task.
        	Acc = EldeNoSettings.GetAccountByKey(Account);
        	
            PHOTO_SURFACE = (SurfaceView)findViewById(R.id.PHOTO_SURFACE); 
	        surfaceHolder = PHOTO_SURFACE.getHolder(); 
	        surfaceHolder.addCallback(this); 
	        // Push buffers are what the legacy camera preview expects on older Android; newer
	        // versions set this type themselves.
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
	       
	        PHOTO_BUTTON_OK = (Button)findViewById(R.id.PHOTO_BUTTON_OK);
	        PHOTO_BUTTON_OK.setOnClickListener(this);
	        PHOTO_BUTTON_CANCEL = (Button)findViewById(R.id.PHOTO_BUTTON_CANCEL);
	        PHOTO_BUTTON_CANCEL.setOnClickListener(this);
	        PHOTO_TEXT_PROGRESS = (TextView)findViewById(R.id.PHOTO_TEXT_PROGRESS);
	        // Hidden until a capture starts in onAutoFocus.
	        PHOTO_TEXT_PROGRESS.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    	// Try to open the camera
    	
    	try
    	{
    		// Camera.open returns null when there is no back-facing camera and throws
    		// RuntimeException when it cannot be opened; both cases disable OK below.
    		camera = Camera.open();
    	}
    	catch(RuntimeException e)
    	{
    		EldeNoSettings.PrintDebug("=========>>"+e.getMessage());
    		PHOTO_BUTTON_OK.setEnabled(false);
    	}
    	
		if (camera == null) 
		{
			PHOTO_BUTTON_OK.setEnabled(false);
			EldeNoSettings.ShowMessage(getResources().getText(R.string.MsgErrorOpenCamera).toString(), this);
		}
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        // The preview callback is removed and the preview stopped before release, so no frames
        // reach a released camera.
        isSurfaceCreated = false;
        if (camera != null) 
        {
        	camera.setPreviewCallback(null);
            camera.stopPreview();
            
            camera.lock();
            camera.release();
            camera = null;
        }
       
    }
  

	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.PHOTO_BUTTON_OK:
				if(camera != null)
				{		
						// This only requests focus; the picture itself is taken in onAutoFocus.
						if(isSurfaceCreated)
						{
							try
							{
								camera.autoFocus(this);
							}
							catch (Exception e)
							{
								EldeNoSettings.ShowMessage("Cann't create auto focus", this);
							}
							EldeNoSettings.PrintDebug("====>camera.autoFocus");
						}
						else
							EldeNoSettings.PrintDebug("====>camera make photo isSurfaceCreated fail");
				}
				break;
			case R.id.PHOTO_BUTTON_CANCEL:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		// No result is set here, so the caller receives the default RESULT_CANCELED.
		finish();
	}

	public void onAutoFocus(boolean success, final Camera cam)
	{
		EldeNoSettings.PrintDebug("====>onAutoFocus");
		
		// only the first focus callback takes a picture until the send result resets the counter
		if(AutoFocusCount <= 0)	
			{
				// OK stays disabled until SetSendResult reports a failure; on success the activity
				// finishes instead.
				PHOTO_BUTTON_OK.setEnabled(false);
				
				PHOTO_TEXT_PROGRESS.setVisibility(View.VISIBLE);
				PHOTO_TEXT_PROGRESS.setText(getResources().getText(R.string.MsgSendPhotoProgress).toString());
				
				System.gc();
				cam.setPreviewCallback(null);
				// The success flag is not checked, so a picture is taken whether or not focus
				// locked; only the JPEG callback is passed, which leads to onPictureTaken.
				cam.takePicture(null, null, null,this);
				
						 try 
						 {
							 cam.cancelAutoFocus();
						 } 
						 catch (Exception e) {}
				
				// Stays above zero until SetSendResult resets it, so repeated focus callbacks take
				// no further pictures.
				AutoFocusCount++;
			}
	}
	
	public void onPreviewFrame(byte[] paramArrayOfByte, Camera cam)
	{
	}
	
	byte[] resizeImage(byte[] input)
	{
	    // The full JPEG is decoded, then scaled to exactly 1024x768 whatever its shape: 1280x960
	    // keeps its ratio, while 1280x720 is stretched; it is recompressed at quality 65. A decode
	    // or scale exception reaches the caller's catch.
	    Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);
	    Bitmap resized = Bitmap.createScaledBitmap(original, 1024, 768, true);
	    
	    ByteArrayOutputStream blob = new ByteArrayOutputStream();
	    resized.compress(Bitmap.CompressFormat.JPEG, 65, blob);
	    
	    return blob.toByteArray();
	}

	
	public void onPictureTaken(final byte[] data, final Camera cam)
	{
		try
		{
				// Each picture gets a fresh task, because an AsyncTask can execute only once; a
				// rejected execution is ignored.
				AsTask = new AsyncTaskSendPhoto();
				AsTask.execute(data);
		}
		catch(RejectedExecutionException e) {}


	}
	
	public void surfaceChanged ( SurfaceHolder holder , int format , int width , int height ) 
	{
		if(camera != null)
		{
	    	EldeNoSettings.PrintDebug("====>surfaceChanged");
			// Chooses the largest preview that fits the surface and a picture size near 1024 wide,
			// forces JPEG output, then starts the preview.
			Camera.Parameters parameters = camera.getParameters();
			
			Camera.Size size = getBestPreviewSize(width, height, parameters);

			// Null when no supported preview size fits the surface; the camera's current preview
			// size is kept.
			if (size != null) 
			{
				parameters.setPreviewSize (size.width, size.height);
				EldeNoSettings.PrintDebug("====>surface setPreviewSize "+Integer.toString(size.width)+"x"+Integer.toString(size.height));
			}

			{
				size = getSmallestPictureSize(parameters);
				if (size != null) 
				{
					parameters.setPictureSize (size.width, size.height);
					EldeNoSettings.PrintDebug("====>surface setPictureSize "+Integer.toString(size.width)+"x"+Integer.toString(size.height));
				}
				
				parameters.setPictureFormat(ImageFormat.JPEG); 
			}

			try
			{
				// A rejected parameter set only shows a toast; the preview still starts with the
				// camera's previous settings.
				camera.setParameters(parameters);
			}
			catch(RuntimeException e)
			{
				Toast.makeText(this, getResources().getText(R.string.MsgErrorCameraSetParameters).toString(), Toast.LENGTH_LONG).show();
			}
			
			cameraConfigured = true;
				try{camera.startPreview();}catch(RuntimeException e){Toast.makeText(this, getResources().getText(R.string.MsgErrorOpenCamera).toString(), Toast.LENGTH_LONG).show();}
		}
	}
	
	// Picks a 1024-wide size, or the first smaller size once the area drops to 1024x768 or below
	private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) 
	{
		  Camera.Size result = null;
		  int defsize = 1024*768;
		  
		  // Trace for 2592x1944, 1600x1200, 800x600: 1600x1200 replaces the first as smaller, then
		  // 800x600 is smaller and falls at or below 786432 while 1920000 was at or above it, so
		  // it is returned. For an ascending list with no 1024-wide entry, the first and smallest
		  // size is kept.
		  for (Camera.Size size : parameters.getSupportedPictureSizes()) 
		  {
		    if (result == null) 
		    {
		      result = size;
		      if(size.width == 1024)
		    	break;
		    }
		    else 
		    {
		    	
		    	EldeNoSettings.PrintDebug("====>surface PictureSize "+Integer.toString(size.width)+"x"+Integer.toString(size.height));
		    	if(size.width == 1024)
		    	{
		    		result = size;
		    		break;
		    	}
		    	
		    	int resultArea = result.width * result.height;
		    	int newArea = size.width * size.height;

		    	if (newArea < resultArea) 
		    		result = size;
		    	
		    	// resultArea is the area before this step's update, so this catches the step where
		    	// the area crosses 1024x768.
		    	if(defsize >= newArea && defsize <= resultArea)
		    	{
		    		result = size;
		    		break;
		    	}
		    }
		  }
	  return result;
	}
	
	/**
	 * Returns the largest supported preview by area whose width and height both fit, or null if
	 * none fits; for an 800x480 surface with 640x480 and 800x600 it picks 640x480, since 800x600
	 * is too tall.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) 
	{
		  Camera.Size result = null;

		  for (Camera.Size size : parameters.getSupportedPreviewSizes()) 
		  {
		    if (size.width <= width && size.height <= height)
		    {
		      if (result == null)
		        result = size;
		      else 
		      {
		        int resultArea = result.width * result.height;
		        int newArea = size.width * size.height;

		        if (newArea > resultArea)
		          result = size;
		      }
		    }
		  }

		  return result;
	}
	
	public void surfaceCreated ( SurfaceHolder holder ) 
	{
		if(camera != null)
		{
			try 
			{
				// An IOException is only printed; the surface is still marked created below.
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			// For a 640x480 preview the aspect is about 1.333.
			float aspect = (float)previewSize.width / previewSize.height;
			
			int previewSurfaceWidth = PHOTO_SURFACE.getWidth();
			int previewSurfaceHeight = PHOTO_SURFACE.getHeight();
			
			ViewGroup.LayoutParams lp = PHOTO_SURFACE.getLayoutParams();
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) // portrait
			{ 
				camera.setDisplayOrientation(90);
				lp.height = previewSurfaceHeight;
				// Portrait keeps the height and rotates the display 90 degrees; an 800-tall
				// surface at 4:3 becomes 600 wide.
				lp.width = (int) (previewSurfaceHeight / aspect);
			}
			else // landscape
			{ 
				camera.setDisplayOrientation(0);
				lp.width = previewSurfaceWidth;
				// Landscape keeps the width; an 800-wide surface at 4:3 becomes 600 tall.
				lp.height = (int) (previewSurfaceWidth / aspect);
			}
			
			PHOTO_SURFACE.setLayoutParams(lp);
			
		    isSurfaceCreated = true;
		}
	}
	
	public void surfaceDestroyed ( SurfaceHolder holder ) 
	{
	}
	
	public void SetSendResult(String res, boolean isOk)
	{
		if(thisActivity != null)
		{
			// Resetting the counter lets the next autofocus take a picture again.
			AutoFocusCount = 0;
			if(!isOk)
			{
				if(res.length() > 0)
					EldeNoSettings.ShowMessage(res, thisActivity);
				if(camera == null)
					return;
				// takePicture stops the preview, so it is restarted to allow another attempt.
				camera.startPreview();
				PHOTO_BUTTON_OK.setEnabled(true);
				PHOTO_TEXT_PROGRESS.setVisibility(View.GONE);
			}
			else
	        {
		        if(thisActivity != null)
		        {
			        // Success shows a dialog that cannot be cancelled; its OK finishes with
			        // RESULT_CANCELED, the same code as the cancel button.
			        AlertDialog ad = new AlertDialog.Builder(this).create();  
					ad.setCancelable(false); // This blocks the 'BACK' button  
					ad.setMessage(res);  
					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
					{  
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{  
							dialog.dismiss();  
							setResult(RESULT_CANCELED);
							finish();
						}  
					});  
					ad.show(); 
		        }
	        }
			// Reached on success and on failure with a live camera; a failure after the camera was
			// released returns earlier.
			AsTask = null;
		}
	}
	
	
	
	/**
	 * Runs on a background thread using the activity's Acc and resizeImage; isOk is written in
	 * doInBackground and read in onPostExecute.
	 */
	private class AsyncTaskSendPhoto extends AsyncTask<byte[], String, String> 
	{
		boolean isOk = false;
 
        @Override
        protected void onPostExecute(String result) 
        {
	        super.onPostExecute(result);
	        SetSendResult(result, isOk);
        }
		
        @Override
        protected String doInBackground(byte[]... data) 
		{
        	// Returned only when resizing throws.
        	String res = "Error: Out of memory";
        	byte[] ResizedImage;
        	try
        	{
        		ResizedImage = resizeImage(data[0]);
        	}
        	catch (Exception  e) 
        	{
				return res;
			}
        	// One client per upload; the finally block shuts its connections down on every
        	// outcome.
        	HttpClient httpclient = new DefaultHttpClient();
        	try
        	{
				ByteArrayBody imageByte = new ByteArrayBody(ResizedImage,"myimage.jpg");
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 
	
				String URL = "http://" + Acc.SERVER_LAST_ACTIVE + ":" + Integer.toString(Acc.JPortPhotoServer) + "/PutPicture";
				HttpPost httppost = new HttpPost(URL); 
				
				// Basic credentials are "login:password" in Base64; NO_WRAP keeps a trailing
				// newline out of the header.
				httppost.addHeader("Authorization", "Basic " + Base64.encodeToString((Acc.Login+":"+Acc.Password).getBytes(),Base64.NO_WRAP));
				EldeNoSettings.PrintDebug("=========>>"+URL);
				
				reqEntity.addPart("IMAGE", imageByte); 
				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
	
				int	StatusCode = response.getStatusLine().getStatusCode();
				// Only 200 counts as success; any other status, e.g. 401, gives the failure
				// message.
				if(StatusCode == 200)
				{
					EldeNoSettings.PrintDebug("=========>>200");
					res = getResources().getText(R.string.MsgSendphotoSuccess).toString();
					isOk = true;
				}
				else
				{
					EldeNoSettings.PrintDebug("=========>>"+StatusCode);
					res = getResources().getText(R.string.MsgErrorSendphoto).toString();
				}
        	}
        	catch (Exception  e) 
        	{  
        		e.printStackTrace();
        		// Network and other exceptions give the same message as a non-200 status.
        		res = getResources().getText(R.string.MsgErrorSendphoto).toString();
    		} 
        	
        	finally
        	{
        		httpclient.getConnectionManager().shutdown();
        	}
        	return res;
		}
	}
}
