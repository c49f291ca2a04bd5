/*
 * Shows a camera preview, decodes barcodes from its frames with the ZBar ImageScanner, and can
 * replace the driver account list with one account built from the scanned text. onCreate opens a
 * camera through CameraOpen, which builds the autofocus and preview-frame callbacks and hands them
 * with the camera to a QRCameraPreview placed in the preview frame. A decoded frame stops the
 * preview and stores the text in QR_STRING. The scan button restarts scanning, and the OK button
 * calls AddDriverAccount before finishing. The flags previewing and barcodeScanned are shared by
 * the callbacks and the button handlers, and LocalSettings.isFrontCamera picks the camera on every
 * open.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.QRCameraPreview;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class QRCameraActivity extends Activity {
    private Camera mCamera;
    private QRCameraPreview mPreview = null;
    private Handler autoFocusHandler;

    private TextView scanText;
    private Button scanButton;
    private Button QR_SCAN_OK;

    /**
     * True only after the last decode held a non-empty LOGIN value; both buttons check it before
     * acting.
     */
    private boolean barcodeScanned = false;
    /**
     * Gates doAutoFocus so autofocus is not requested once the preview has stopped or the camera
     * is released.
     */
    private boolean previewing = true;

    private String QR_STRING = "";
    private ImageButton QR_CAMERA_SWITCH =  null;

    ImageScanner scanner;
    Camera.PreviewCallback previewCb = null;
    Camera.AutoFocusCallback autoFocusCB = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_camera);

        if (!LocalSettings.isScreenRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        autoFocusHandler = new Handler();
        CameraOpen(LocalSettings.isFrontCamera);

        // Instance barcode scanner
        scanner = new ImageScanner();
        // Density 3 makes the scanner sample every third column and row, trading sensitivity for
        // speed; symbology 0 applies the setting to all symbol types.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        scanText = (TextView) findViewById(R.id.scanText);

        scanButton = (Button) findViewById(R.id.ScanButton);
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Restarting also resumes the autofocus loop, which stopped because previewing
                // went false when the code was decoded.
                if (barcodeScanned) {
                    barcodeScanned = false;
                    scanText.setText(getResources().getText(R.string.Scanning).toString());
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });

        QR_SCAN_OK = (Button) findViewById(R.id.QR_SCAN_OK);
        QR_SCAN_OK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without a valid code the activity just finishes and leaves the accounts
                // unchanged.
                if (barcodeScanned && QR_STRING.length()>0) {
                    AddDriverAccount(QR_STRING);
                }
                finish();
            }
        });

        QR_CAMERA_SWITCH = (ImageButton) findViewById(R.id.QR_CAMERA_SWITCH);
        // The switch button is shown only when a front-facing camera exists.
        if (isFrontCameraExists()) {
            LogUtils.log("QR_CAMERA_SWITCH VISIBLE");
            QR_CAMERA_SWITCH.setVisibility(View.VISIBLE);
            QR_CAMERA_SWITCH.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LogUtils.log("QR_CAMERA_SWITCH onClick");
                    // The toggled setting persists, so onResume and later CameraOpen calls use the
                    // new choice.
                    LocalSettings.isFrontCamera = !LocalSettings.isFrontCamera;
                    releaseCamera();
                    CameraOpen(LocalSettings.isFrontCamera);
                    // previewing follows whether the open succeeded, so doAutoFocus never calls
                    // autoFocus on a null camera.
                    previewing = mCamera != null;
                }
            });
        }
        else QR_CAMERA_SWITCH.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on pause and reopened in onResume.
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopen the camera released in onPause.
        if (mCamera == null) {
            CameraOpen(LocalSettings.isFrontCamera);
            previewing = mCamera != null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the flag and pending runnables first keeps a queued autofocus from running
            // against the released camera.
            previewing = false;
            autoFocusHandler.removeCallbacks(doAutoFocus);
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Runs the autofocus loop: autoFocusCB posts this one second after each focus attempt, and it
     * refocuses only while previewing.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    void AddDriverAccount(String Value) {
        // Every value is read from QR_STRING, the text of the last decoded symbol.
        String s_LOGIN = AccountsManager.getCommandValue(QR_STRING, "LOGIN");
        String s_ADDR1 = AccountsManager.getCommandValue(QR_STRING, "ADDR1");
        String s_ADDR2 = AccountsManager.getCommandValue(QR_STRING, "ADDR2");
        String s_ACCNAME = AccountsManager.getCommandValue(QR_STRING, "ACCNAME");
        int i_PORT1 = TypeUtils.strToInt(AccountsManager.getCommandValue(QR_STRING, "PORT1"));
        int i_PORT2 = TypeUtils.strToInt(AccountsManager.getCommandValue(QR_STRING, "PORT2"));

        // With no LOGIN the method returns before stopping threads or clearing the list, so
        // existing accounts survive.
        if (s_LOGIN.length() == 0) return;

        // Threads are stopped before the list is cleared; after the clear the new account gets key
        // 1 and becomes the only account.
        AccountsManager.stopTCPThreads();
        AccountsManager.driverAccountList.clear();
        DriverAccount da = new DriverAccount(AccountsManager.getAccountMaxKey() + 1);

        // Constructor key and accountInnerKey both come from getAccountMaxKey on the already
        // emptied list.
        da.accountInnerKey = AccountsManager.getAccountMaxKey() + 1;
        da.ServerList.addServer(s_ADDR1, i_PORT1, true);
        // The second server is added only when ADDR2 is present; PORT2 is ignored otherwise.
        if (s_ADDR2.length() > 0) da.ServerList.addServer(s_ADDR2, i_PORT2, true);
        da.AccountName = s_ACCNAME;
        da.Login = s_LOGIN;
        da.Password = "";

        da.TCPKeepAlive = true;
        da.AccLLShowZones = true;
        da.JisUniAcc = true;

        da.isEnabled = true;

        AccountsManager.driverAccountList.add(da);
    }

    /**
     * Opens the first camera whose facing matches the request, rebuilds the callbacks and replaces
     * the preview view. If no camera matches, nothing changes; if opening throws, mCamera stays
     * null and no preview is attached.
     */
    void CameraOpen(boolean isFrontCamera) {
        int cnt;

        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        cnt = Camera.getNumberOfCameras();
        for(int i = 0; i < cnt; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            // Pick the first front camera if requested, otherwise the first non-front one
            boolean camRequired = false;

            if (isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) camRequired = true;
            if (!isFrontCamera && cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) camRequired = true;

            if (camRequired) {
                try {
                    mCamera = Camera.open(i);
                }
                catch (RuntimeException exc) {
                    LogUtils.log("Camera failed to open: " + exc.getLocalizedMessage());
                    mCamera = null;
                    return;
                }

                autoFocusCB = null;
                autoFocusCB = new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The focus result is ignored; each completion schedules another attempt,
                        // giving continuous refocusing.
                        autoFocusHandler.postDelayed(doAutoFocus, 1000);
                    }
                };

                previewCb = null;
                previewCb = new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        Camera.Parameters parameters = camera.getParameters();
                        Camera.Size size = parameters.getPreviewSize();

                        // The frame is read as Y800, a single plane of width×height 8-bit
                        // luminance bytes taken from the start of the buffer.
                        Image barcode = new Image(size.width, size.height, "Y800");
                        barcode.setData(data);

                        // scanImage returns the number of symbols found; any nonzero count ends
                        // scanning.
                        int result = scanner.scanImage(barcode);

                        if (result != 0) {
                            // Stopping here keeps later frames from overwriting the result.
                            previewing = false;
                            mCamera.setPreviewCallback(null);
                            mCamera.stopPreview();

                            SymbolSet syms = scanner.getResults();
                            // Each symbol overwrites QR_STRING, the text and barcodeScanned, so
                            // the last one decides: a valid code followed by one without LOGIN
                            // leaves barcodeScanned false and shows ScanError.
                            for (Symbol sym : syms) {
                                barcodeScanned = false;
                                QR_STRING = sym.getData();
                                String Login = AccountsManager.getCommandValue(QR_STRING, "LOGIN");
                                String ServiceName = AccountsManager.getCommandValue(QR_STRING, "ACCNAME");
                                if (Login.length() > 0) {
                                    scanText.setText(getResources().getText(R.string.TaxiService).toString() + ": " +
                                            ServiceName + ", " + getResources().getText(R.string.Login).toString() +
                                            ": " + Login);
                                    barcodeScanned = true;
                                }
                                else scanText.setText(getResources().getText(R.string.ScanError).toString());
                            }
                        }
                    }
                };

                // Create the preview view and place it into the preview frame.
                mPreview = null;
                mPreview = new QRCameraPreview(this, mCamera, previewCb, autoFocusCB);
                FrameLayout preview = (FrameLayout) findViewById(R.id.QR_CAMERA_PREVIEW);
                // Clearing first means a camera switch or resume replaces the old preview instead
                // of stacking another.
                preview.removeAllViews();
                preview.addView(mPreview);

                return;
            }
        }

    }

    /**
     * Returns true at the first front-facing camera found, or false if the device has none.
     */
    boolean isFrontCameraExists() {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        int cnt = Camera.getNumberOfCameras();
        for(int i = 0; i < cnt; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            LogUtils.log("getCameraInfo " + Integer.toString(cameraInfo.facing));
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return true;
        }
        return false;
    }

    static {
        // Loads the native iconv library once, when the class is initialized, before any
        // ImageScanner is created.
        System.loadLibrary("iconv");
    }

}
