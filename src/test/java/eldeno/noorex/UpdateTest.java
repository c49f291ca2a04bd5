package eldeno.noorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.ProgramUpdateActivity;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.utils.LogUtils;

/** Program update, from the main menu and forced by the server; log file and crash reports. */
@RunWith(AppTestRunner.class)
public class UpdateTest {
    private final AppHost host = new AppHost();
    private DispatchServer server;


    @After
    public void tearDown() {
        NotifyService.apkUpdateInProgress = false;
        LogUtils.closeLogFile();
        LogUtils.setIsLogToFile(false);
        host.close();
    }

    private MainActivity start() throws Exception {
        server = host.startServer("d1", "p1");
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        return host.find(MainActivity.class);
    }

    @Test
    public void menuOffersTheServersUpdateUrlAndOpensIt() throws Exception {
        MainActivity main = start();
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue("INFO gives the update URL", host.runUntil(() -> account.JServerURLStr.length() > 0, 10000));
        String url = "http://127.0.0.1:" + server.getHttpPort() + "/update.apk";

        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.menu_main_activity_update_program));
        host.pump();
        ProgramUpdateActivity update = (ProgramUpdateActivity) host.top();
        assertEquals(url, ((TextView) update.findViewById(R.id.UW_UpdateURL)).getText().toString());
        ListView urls = update.findViewById(R.id.UW_URL_LIST);
        assertEquals(1, urls.getAdapter().getCount());
        assertEquals("Taxi", ((TextView) urls.getAdapter().getView(0, null, urls).findViewById(R.id.url_list_item_name)).getText().toString());

        update.findViewById(R.id.UW_ButtonUpdate).performClick();
        host.pump();
        assertEquals(1, host.external.size());
        Intent view = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void serverAskingForAnotherVersionGetsItDownloadedAndInstalled() throws Exception {
        start();
        assertNotNull(server.awaitLine("ZAAA", 10000));
        server.push("INFO JServerURLStr=\"http://${HOST}:${HTTP_PORT}/update.apk\" JSAPKVER=\"2.1.0\"");

        assertTrue("the installer is asked", host.runUntil(() -> !host.external.isEmpty(), 15000));
        Intent install = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://eldeno.noorex.files/update/a-eldeno2.1.0.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(host.app.getFilesDir(), "o-taxi/a-eldeno2.1.0.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/update.apk")), Files.readAllBytes(apk.toPath()));
        assertFalse("nothing on the shared storage", new File(Environment.getExternalStorageDirectory(), "o-taxi/a-eldeno2.1.0.apk").exists());
    }

    @Test
    public void ownVersionIsNotDownloaded() throws Exception {
        start();
        assertNotNull(server.awaitLine("ZAAA", 10000));
        server.push("INFO JServerURLStr=\"http://${HOST}:${HTTP_PORT}/update.apk\" JSAPKVER=\"2.0.0\"");

        host.run(3000);
        assertTrue(host.external.isEmpty());
    }

    /** The stand-in with its HTTP side on port 80, where reports.example resolves (stubs/server/hosts). */
    private void startOnPort80() throws Exception {
        server = new DispatchServer(0, 80, "d1", "p1", Paths.get("stubs/server/replies.txt"), Paths.get("stubs/server/www"));
        server.start();
        host.server = server;
    }

    /** The log file, sent from the update screen's menu with file logging on. */
    @Test
    public void logFileIsSentFromTheUpdateScreen() throws Exception {
        host.app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE).edit().putBoolean("isLogDebug", true).commit();
        startOnPort80();
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        MainActivity main = host.find(MainActivity.class);
        assertNotNull(server.awaitLine("ZAAA", 10000));
        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.menu_main_activity_update_program));
        host.pump();
        ProgramUpdateActivity update = (ProgramUpdateActivity) host.top();

        update.onOptionsItemSelected(optionsMenu(update).findItem(R.id.menu_update_window_send_log_file));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "File sent successfully!".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(1, server.reports().size());
        String report = server.reports().get(0);
        assertTrue(report, report.startsWith("package_version=2.0.0\npackage_name=eldeno error log\nstacktrace="));
        assertTrue(report, report.contains("onResume ProgramUpdateActivity"));
    }

    /** A crash is kept and reported at the program's next start. */
    @Test
    public void crashIsReportedAtTheNextStart() throws Exception {
        startOnPort80();
        host.launch();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        }, "worker");
        worker.start();
        worker.join();
        MainActivity first = host.find(MainActivity.class);
        first.finish();
        host.pump();

        host.launch();
        assertTrue(host.runUntil(() -> !server.reports().isEmpty(), 15000));
        String report = server.reports().get(0);
        assertTrue(report, report.startsWith("package_version=2.0.0\npackage_name=eldeno.noorex\nstacktrace="));
        assertTrue(report, report.contains("java.lang.IllegalStateException: crash for the report"));
    }

    static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
