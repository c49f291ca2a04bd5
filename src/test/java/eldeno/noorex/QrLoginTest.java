package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import dispatch.DispatchServer;
import eldeno.noorex.activities.QRCameraActivity;

/** Login with a scanned QR code (properties: login type QR). */
@RunWith(AppTestRunner.class)
public class QrLoginTest {
    private final AppHost host = new AppHost();

    @Before
    public void qrLoginAndACamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("LoginToServerType", 1).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void scannedCodeBuildsTheAccountAndItsPasswordLogsIn() throws Exception {
        DispatchServer server = host.startServer("d7", "p7");
        host.launch();
        View popup = awaitPopup(null);
        assertEquals(host.app.getString(R.string.ScanQRCode), text(popup, R.id.POPUP_LABEL_LOGIN_QR_MSG));

        QRCameraActivity camera = scan(popup,
                "LOGIN=\"d7\" ACCNAME=\"Taxi QR\" ADDR1=\"127.0.0.1\" PORT1=\"" + server.getTcpPort() + "\"");
        assertEquals(host.app.getString(R.string.TaxiService) + ": Taxi QR, " + host.app.getString(R.string.Login) + ": d7",
                text(camera.getWindow().getDecorView(), R.id.scanText));
        camera.findViewById(R.id.QR_SCAN_OK).performClick();
        host.pump();

        View login = awaitPopup(popup);
        assertEquals(host.app.getString(R.string.Login) + ": d7", text(login, R.id.POPUP_LABEL_LOGIN_QR_MSG));
        assertEquals(host.app.getString(R.string.TaxiService) + ": Taxi QR", text(login, R.id.POPUP_LABEL_LOGIN_QR_TAXINAME));
        ((EditText) login.findViewById(R.id.POPUP_LOGIN_QR_PWD)).setText("p7");
        login.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_OK).performClick();
        String auth = host.awaitWire("AUTH", 10000);
        assertNotNull(auth);
        assertTrue(auth, auth.contains("JLogin=\"d7\" JPassword=\"p7\""));
        assertTrue(auth, auth.contains("JUNIACC=\"1\""));
    }

    @Test
    public void anEmptyPasswordAndACodeWithoutLoginChangeNothing() throws Exception {
        host.startServer("d7", "p7");
        host.seedAccount("Taxi QR", "d7", "", "127.0.0.1", host.server.getTcpPort());
        host.launch();
        View popup = awaitPopup(null);
        assertEquals(host.app.getString(R.string.Login) + ": d7", text(popup, R.id.POPUP_LABEL_LOGIN_QR_MSG));
        popup.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_OK).performClick();
        assertEquals(host.app.getString(R.string.AlertNoAccountPassword), ShadowToast.getTextOfLatestToast());

        QRCameraActivity camera = scan(popup, "ACCNAME=\"Other\" ADDR1=\"127.0.0.1\" PORT1=\"4990\"");
        assertEquals(host.app.getString(R.string.ScanError), text(camera.getWindow().getDecorView(), R.id.scanText));
        camera.findViewById(R.id.QR_SCAN_OK).performClick();
        host.pump();
        View again = awaitPopup(popup);
        assertEquals(host.app.getString(R.string.Login) + ": d7", text(again, R.id.POPUP_LABEL_LOGIN_QR_MSG));
        host.run(500);
        assertNull("nothing logged in", host.server.awaitLine("AUTH", 0));
    }

    @Test
    public void afterHomeAndBackTheCameraScansAgain() throws Exception {
        host.startServer("d7", "p7");
        host.launch();
        QRCameraActivity camera = scan(awaitPopup(null), "LOGIN=\"d7\" ACCNAME=\"Taxi QR\" ADDR1=\"127.0.0.1\" PORT1=\"4990\"");
        // Home while the result shows, then back to the scanner.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(camera);
        instrumentation.callActivityOnStop(camera);
        instrumentation.callActivityOnRestart(camera);
        instrumentation.callActivityOnStart(camera);
        instrumentation.callActivityOnResume(camera);
        host.pump();

        camera.findViewById(R.id.ScanButton).performClick();
        assertEquals(host.app.getString(R.string.Scanning), text(camera.getWindow().getDecorView(), R.id.scanText));
        Camera reopened = ReflectionHelpers.getField(camera, "mCamera");
        Camera.Size size = reopened.getParameters().getPreviewSize();
        shadowOf(reopened).invokePreviewCallback(frame("LOGIN=\"d8\" ACCNAME=\"Taxi QR\" ADDR1=\"127.0.0.1\" PORT1=\"4990\"", size.width, size.height));
        host.pump();
        assertEquals(host.app.getString(R.string.TaxiService) + ": Taxi QR, " + host.app.getString(R.string.Login) + ": d8",
                text(camera.getWindow().getDecorView(), R.id.scanText));
    }

    /** Scan button of the login popup, then one camera frame showing this QR code. */
    private QRCameraActivity scan(View popup, String code) throws Exception {
        popup.findViewById(R.id.POPUP_BUTTON_LOGIN_QR_SCAN).performClick();
        host.pump();
        assertTrue(host.top() instanceof QRCameraActivity);
        QRCameraActivity activity = (QRCameraActivity) host.top();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        host.pump();
        return activity;
    }

    /** An NV21 preview frame with the QR code in its middle, black on white. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - left, my = y - top;
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                data[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }

    /** The content of the login popup MainActivity shows, once it is a new one. */
    private View awaitPopup(View previous) {
        assertTrue("the QR login popup shows", host.runUntil(() -> {
            PopupWindow p = shadowOf(host.app).getLatestPopupWindow();
            return p != null && p.isShowing() && p.getContentView() != previous;
        }, 10000));
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
