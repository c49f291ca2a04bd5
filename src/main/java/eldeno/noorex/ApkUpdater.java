/*
 * Downloads an APK over HTTP on a background thread into the app's private files directory, then
 * starts the system package installer for it on the UI thread. doInBackground returns the saved
 * File, or null if any step fails. onPostExecute takes that result: on null it clears
 * NotifyService.apkUpdateInProgress and stops, otherwise it builds and starts the install intent.
 * The version string goes into the file name, so each version is saved to its own file.
 */
package eldeno.noorex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import eldeno.noorex.services.NotifyService;
import eldeno.noorex.utils.LogUtils;

public class ApkUpdater extends AsyncTask {

    String UpdateURL = "";
    String ApkVer = "";
    Context ctx;

    public ApkUpdater(Context c, String updateURL, String ApkVer) {
        this.UpdateURL = updateURL;
        this.ApkVer = ApkVer;
        this.ctx = c;
    }

    /**
     * Each failing step (URL parsing, opening the connection, setting the method, writing) logs
     * and returns null instead of throwing, so onPostExecute always receives either the finished
     * File or null.
     */
    protected Object doInBackground(Object... params) {
        URL url = null;
        try {
            url = new URL(UpdateURL);
        } catch (MalformedURLException e) {
            LogUtils.log("MalformedURLException " + UpdateURL);
            return null;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            c.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return null;
        }
        c.setDoOutput(false);
        File file = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // The target is getFilesDir()/o-taxi/, which is created on first use; if it cannot be
            // created or written, the download is abandoned.
            String pathDir = "" + ctx.getFilesDir().getPath() + "/o-taxi/";
            // the directory where the file will be created, private to this app
            File res = new File(pathDir);
            if (!res.exists()) {
                if (!res.mkdirs()) {
                    LogUtils.log("dir error " + pathDir);
                    return null;
                }
            }
            if (!res.canWrite()) {
                LogUtils.log("canWrite " + pathDir);
                return null;
            }
            // the name of the file to create
            file = new File(pathDir, "a-eldeno" + ApkVer + ".apk");
            // FileOutputStream truncates an existing file, so an earlier download of the same
            // version is overwritten. For example, ApkVer "12" gives a-eldeno12.apk.
            fos = new FileOutputStream(file);
            is = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies the body in 1024-byte chunks. read returns -1 at the end of the stream, and
            // only the len1 bytes actually read are written each time.
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.log("Write file error " + "a-eldeno" + ApkVer + ".apk");
            return null;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.log("java.lang.NullPointerException a-eldeno" + ApkVer + ".apk");
            return null;
        } finally {
            // Runs after success and after every early return in the catches, so the streams and
            // the connection are released on both paths.
            closeQuietly(fos);
            closeQuietly(is);
            c.disconnect();
        }
        LogUtils.log("doInBackground ");
        return file;
    }

    /**
     * Ignores null so it can be called on streams that were never opened, and logs an IOException
     * instead of throwing it from the finally block.
     */
    private static void closeQuietly(Closeable s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void onPostExecute(Object file) {
        // start installing the downloaded package
        if(file == null) {
            // A failed download only resets the shared in-progress flag; no installer is launched.
            NotifyService.apkUpdateInProgress = false;
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer reads the private file through the provider; below Android 7 it takes
        // only a file path, so the file is made readable to it.
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".files", and it must match a FileProvider
            // declared for the app, otherwise getUriForFile throws.
            uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", (File) file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            ((File) file).setReadable(true, false);
            uri = Uri.fromFile((File) file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because ctx need not be an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        ctx.startActivity(intent);
        LogUtils.log("onPostExecute ");
    }
}
