package eldeno.noorex;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import eldeno.noorex.utils.LogUtils;

/**
 * Camera preview of QRCameraActivity: shows the frames of the given camera and passes each one to
 * the given preview callback. The preview (and the first auto-focus) starts once the surface has a
 * size. The camera belongs to the activity, which stops and releases it.
 */
public class QRCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera mCamera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public QRCameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        getHolder().addCallback(this);

        // The callback is set at once, so frames reach the scanner as soon as the preview runs.
        mCamera.setPreviewCallback(previewCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogUtils.log("QRCameraPreview setPreviewDisplay: " + e.getMessage());
        } catch (RuntimeException e) {
            // the activity has already released the camera
            LogUtils.log("QRCameraPreview surfaceCreated: " + e.getMessage());
        }
    }

    /**
     * Restarts the preview on the new surface: display, frame callback, preview, then auto-focus,
     * whose callback keeps the focus loop of the activity going.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // no preview was running
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (IOException e) {
            LogUtils.log("QRCameraPreview setPreviewDisplay: " + e.getMessage());
        } catch (RuntimeException e) {
            LogUtils.log("QRCameraPreview startPreview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing to do: QRCameraActivity stops the frames and releases the camera itself.
    }
}
