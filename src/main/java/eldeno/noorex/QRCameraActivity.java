/*
 * Shows a camera preview, scans each frame for a barcode with the ZBar scanner, and displays the
 * LOGIN and ACCNAME fields read from the decoded text. CameraOpen picks a front or non-front
 * camera according to EldeNoSettings.isFrontCamera and wires the frame and autofocus callbacks
 * into a QRCameraPreview. releaseCamera tears the camera down on pause or on a camera switch. Once
 * a frame decodes, preview stops until the scan button restarts it. The OK button replaces the
 * stored accounts with one account built from the scanned text and then closes the activity.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCameraActivity extends Activity 
{
  private QRCameraPreview mPreview = null;

  private Runnable doAutoFocus;
  private Handler autoFocusHandler;

  private Camera mCamera;  
  ImageScanner scanner;

  private boolean barcodeScanned = false;
  private boolean previewing = true;
  private Button scanButton;
  private Button QR_SCAN_OK;
  private String QR_STRING="";
  private TextView scanText;
  private ImageButton QR_CAMERA_SWITCH = null;	

  Camera.PreviewCallback previewCb = null;
  Camera.AutoFocusCallback autoFocusCB = null;
	  
static 
{
  // Loaded once when the class is initialized, before onCreate creates the ImageScanner.
  System.loadLibrary("iconv");
}

@Override
public void onCreate(Bundle savedInstanceState) 
{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.qr_camera);
  
  // Orientation is locked to landscape unless the global setting allows rotation.
  if (!EldeNoSettings.isScreenRotate)
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
  
  // The previewing check makes a delayed run posted before a successful scan do nothing, which
  // ends the focus loop until the scan button restarts it.
  doAutoFocus = new Runnable() {
            public void run() 
            {
                if (previewing)
                    mCamera.autoFocus(autoFocusCB);
            }
        };        
  
  autoFocusHandler = new Handler();
  
  CameraOpen(EldeNoSettings.isFrontCamera);

  // Instance barcode scanner
  scanner = new ImageScanner();
  // Config 0 applies the setting to every symbology; a density of 3 on both axes makes ZBar scan
  // every third row and column.
  scanner.setConfig(0, Config.X_DENSITY, 3);
  scanner.setConfig(0, Config.Y_DENSITY, 3);

  scanText = (TextView) findViewById(R.id.scanText);
  
  scanButton = (Button)findViewById(R.id.ScanButton);
  
  scanButton.setOnClickListener(new View.OnClickListener() 
  {
      public void onClick(View v) 
      {
        // Acts only when barcodeScanned is set, that is after a frame yielded a text with a LOGIN
        // value. It re-registers the frame callback that was removed on decode and restarts the
        // autofocus loop.
        if (barcodeScanned) 
        {
          barcodeScanned = false;
          scanText.setText(getResources().getText(R.string.Scanning).toString());
          mCamera.setPreviewCallback(previewCb);
          mCamera.startPreview();
          previewing = true;
          mCamera.autoFocus(autoFocusCB);
        }
      }
  }); 
  
  QR_SCAN_OK = (Button)findViewById(R.id.QR_SCAN_OK);
  
  QR_SCAN_OK.setOnClickListener(new View.OnClickListener() 
  {
      public void onClick(View v) 
      {
        // The activity finishes in both cases, so pressing OK without a valid scan simply closes
        // it.
        if ((barcodeScanned)&&(QR_STRING.length()>0)) 
        	AddDriverAccount(QR_STRING);
        finish();
      }
  });
  
  QR_CAMERA_SWITCH = (ImageButton)findViewById(R.id.QR_CAMERA_SWITCH);
  // The switch button is shown only if some camera reports front facing. Each click flips the
  // global isFrontCamera, releases the current camera and opens the other kind.
  if (isFrontCameraExists())
  {
	  if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>QR_CAMERA_SWITCH VISIBLE");
	  QR_CAMERA_SWITCH.setVisibility(View.VISIBLE);	  
	  QR_CAMERA_SWITCH.setOnClickListener(new View.OnClickListener() 
	  {
	      public void onClick(View v) 
	      {
	    	if (EldeNoSettings.isPrintDebug)   
	    	   EldeNoSettings.PrintDebug("=====>QR_CAMERA_SWITCH onClick");
	        EldeNoSettings.isFrontCamera = !EldeNoSettings.isFrontCamera;
	        releaseCamera();
	        CameraOpen(EldeNoSettings.isFrontCamera);
	      }
	  });	  
  }
  else
  {
	  QR_CAMERA_SWITCH.setVisibility(View.GONE);
  }
  
}

@Override
public void onPause() 
{
  super.onPause();
  // Releasing here frees the camera while the activity is hidden; onResume opens it again.
  releaseCamera();
}

@Override
public void onResume() 
{
  super.onResume();
  // mCamera is null after onPause, or after CameraOpen failed or found no matching camera, so the
  // preview is rebuilt here.
  if (mCamera == null)
    CameraOpen(EldeNoSettings.isFrontCamera);
}

private void releaseCamera() 
{
  if (mCamera != null) 
  {
    // Clearing previewing and removing pending doAutoFocus runs stops the focus loop before
    // release, and detaching the frame callback keeps frames from arriving for a released camera.
    previewing = false;
    autoFocusHandler.removeCallbacks(doAutoFocus);
    mCamera.setPreviewCallback(null);
    mCamera.release();
    mCamera = null;
  }
}


/**
 * Reads LOGIN, ADDR1, ADDR2, ACCNAME, PORT1 and PORT2 from QR_STRING through
 * EldeNoSettings.GetCommandValue. When LOGIN is non-empty, it stops the TCP threads and replaces
 * every stored account with a single enabled account.
 */
void AddDriverAccount(String QR)
{
	String LOGIN = "";
	String ADDR1 = "";
	String ADDR2 = "";
	String ACCNAME = "";	
	int PORT1 = 0;
	int PORT2 = 0;	
	
	LOGIN = EldeNoSettings.GetCommandValue(QR_STRING,"LOGIN");		
	
	ADDR1 = EldeNoSettings.GetCommandValue(QR_STRING,"ADDR1");
	ADDR2 = EldeNoSettings.GetCommandValue(QR_STRING,"ADDR2");
	
	ACCNAME = EldeNoSettings.GetCommandValue(QR_STRING,"ACCNAME");
	
	PORT1 = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(QR_STRING,"PORT1"));
	PORT2 = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(QR_STRING,"PORT2"));

	if (LOGIN.length()!=0)
	{
		DriverAccount Acc = null;
	   	EldeNoSettings.StopTCPThreads();
			
		if (true)
		{
		    EldeNoSettings.Accounts.clear();
			// Accounts was just cleared, so the constructor receives 0, and GetAccountMaxKey is
			// evaluated on the emptied list.
			Acc = new DriverAccount(EldeNoSettings.Accounts.size());
			Acc.AccountInnerKey = EldeNoSettings.GetAccountMaxKey() + 1;
			Acc.ServerList.AddServer(ADDR1,PORT1,true);
			
			// The second server is added only when ADDR2 is non-empty; the first is added even if
			// ADDR1 is empty.
			if (ADDR2.length()>0)
			   Acc.ServerList.AddServer(ADDR2,PORT2,true);
			
			Acc.AccountName = ACCNAME;
			Acc.Login = LOGIN;
			Acc.Password = "";
			Acc.TCPKeepAlive = true;
			Acc.AccLLShowZones = true;
			Acc.JisUniAcc = true;
			Acc.isEnabled = true;
						
			EldeNoSettings.Accounts.add(Acc);
		}
	    
	}		
}


/**
 * Opens the first camera whose facing matches the request: a front camera when isFront is true,
 * any non-front camera otherwise. If no camera matches, nothing is opened and no preview is
 * attached.
 */
void CameraOpen(boolean isFront)
{
	int cameraCount = 0;
	Camera cam = null;
    android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
    cameraCount = Camera.getNumberOfCameras();
    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) 
    {
        Camera.getCameraInfo( camIdx, cameraInfo );	    	
        boolean Needed = false;
    	
    	if (isFront)
    	{
    		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    		{	
    		   Needed = true;
    		}
    	}
    	else
    	{
    		if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
    		{	
    		   Needed = true;
    		}    		
    	}
    	
    	if (Needed)
    	{    	
    		try 
    		{
    			cam = Camera.open(camIdx);
    		} 
    		catch (RuntimeException e)
    		{
        		// On an open failure mCamera becomes null and the method returns before any
        		// callbacks or preview are created.
        		if (EldeNoSettings.isPrintDebug)
        		   EldeNoSettings.PrintDebug("Camera failed to open: " + e.getLocalizedMessage());
        		mCamera = null;
    			return;
    		}
		  
    		mCamera = cam;
    		previewing = true;
    		
    		autoFocusCB = null;
    		
    		autoFocusCB = new Camera.AutoFocusCallback() 
    		{
                public void onAutoFocus(boolean success, Camera camera) 
                {
                    // Each focus completion schedules the next focus attempt one second later
                    // through doAutoFocus.
                    autoFocusHandler.postDelayed(doAutoFocus, 1000);
                }
            };

    		previewCb = null;
    		
    		previewCb = new Camera.PreviewCallback() 
    		{
              public void onPreviewFrame(byte[] data, Camera camera) 
              {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                // Frames are wrapped as Y800, a single grey channel, so ZBar reads the leading
                // luminance bytes of the preview buffer.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = scanner.scanImage(barcode);

                // A non-zero result means at least one symbol decoded; preview stops so no more
                // frames are scanned.
                if (result != 0) 
                {
                  previewing = false;
                  mCamera.setPreviewCallback(null);
                  mCamera.stopPreview();

                  SymbolSet syms = scanner.getResults();
                  for (Symbol sym : syms) 
                  {
                	// With several symbols, the last one decides QR_STRING, the shown text and
                	// barcodeScanned, because each iteration overwrites them.
                	barcodeScanned = false;
                	QR_STRING = sym.getData();
                	String LOGIN = EldeNoSettings.GetCommandValue(QR_STRING,"LOGIN");
                	String ACCNAME = EldeNoSettings.GetCommandValue(QR_STRING,"ACCNAME");
                	if (LOGIN.length()>0)
                	{
                	   scanText.setText(getResources().getText(R.string.TaxiService).toString()+": "+ACCNAME+", "+getResources().getText(R.string.Login).toString()+": "+LOGIN);
                       barcodeScanned = true;
                	}
                	else
                	{
                  	   scanText.setText(getResources().getText(R.string.ScanError).toString());
                	}
                  }
                }
              }
            };    		
		  
		  mPreview = null;
		  mPreview = new QRCameraPreview(this, cam, previewCb, autoFocusCB);
		  FrameLayout preview = (FrameLayout)findViewById(R.id.QR_CAMERA_PREVIEW);
		  
		  // Clearing the frame first leaves a single preview view after a camera switch.
		  preview.removeAllViews();
		  
		  preview.addView(mPreview);

		  break;		  
    	}
    }
}

/**
 * Returns true at the first camera that reports front facing; with zero cameras the loop is
 * skipped and false is returned.
 */
boolean isFrontCameraExists()
{
	int cameraCount = 0;
    android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
    cameraCount = Camera.getNumberOfCameras();
    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ )
    {
        Camera.getCameraInfo( camIdx, cameraInfo );

        if (EldeNoSettings.isPrintDebug)
           EldeNoSettings.PrintDebug("=====>getCameraInfo "+Integer.toString(cameraInfo.facing));    	
    	
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        	return true;
    }	
	return false;
}

}
