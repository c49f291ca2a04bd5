/*
 * Writes timestamped log lines to one file per day under the external storage's logs folder, and
 * can upload the current file as a form post while showing a progress dialog. SaveToLogFile starts
 * a thread per message; that thread opens the file on first use, closes and reopens it when the
 * calendar day changes, and appends the line. The writer fields and the day fields are shared
 * state guarded by the static lock, which the close, send and write paths all take. SendFile
 * checks that a log is open and non-empty before starting the upload task.
 */
package eldeno.noorex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TLogFile extends TExternalStorage {

    /**
     * Static, so every instance shares it; it guards out, logwriter, logfile and the last_* day
     * fields.
     */
    private static final Object lock = new Object();

    public final String LogFileNamePrefix = "eldeno_";


    /**
     * Date of the file currently open, compared against today on every write to decide when to
     * start a new file.
     */
    private int last_year;
    private int last_month;
    private int last_day;

    private ProgressDialog progressDialog = null;

    BufferedWriter out = null;
    File logfile = null;
    FileWriter logwriter = null;

    AsyncThreadLogSend AsTask = null;


    public TLogFile() {

    }


    /**
     * Opens the named log file only when no writer is open, and returns whether the log directory
     * was available. It returns true even when the directory is not writable and no writer was
     * opened; a write after that meets a null writer, which the caller catches.
     */
    private boolean CreateFile(String FileName)
    {
        boolean created = false;
        if (out==null)
        {
            if (isExternalStoragePresent())
            {
                try {
                    String DirStr = Environment.getExternalStorageDirectory().getPath()+"/o-taxi/logs/";
                    File dir = new File (DirStr);
                    boolean isMakeDirectory = false;
                    if(!dir.exists()) {
                        if (dir.mkdirs()) {
                            isMakeDirectory = true;
                        } else {
                            isMakeDirectory = false;
                        }
                    } else {
                        isMakeDirectory = true;
                    }

                    if (isMakeDirectory)
                    {
                        if (dir.canWrite() )
                        {
                            logfile = new File(DirStr, FileName);
                            // Opening without append means reopening an existing name starts the
                            // file over.
                            logwriter = new FileWriter(logfile);
                            out = new BufferedWriter(logwriter);
                            out.write(GetCurrentTimeString() + " program starting\r\n");
                            out.flush();
                        }
                        created = true;
                    }
                } catch (IOException e) {
                    // Leaves the writer unset so the next write tries to create the file again.
                    out = null;
                    if (logwriter != null) {
                        try { logwriter.close(); } catch (IOException e2) { }
                    }
                    System.out.println("TLogFile Write file error");
                } catch (NullPointerException e ) {
                    out = null;
                    System.out.println("TLogFile Write file error NullPointerException");
                }
            }
        }
        return created;
    }

    /**
     * Returns right away with true; the message is timestamped and written on a new thread.
     */
    public boolean SaveToLogFile(String desc) {

        try {
            AsyncThreadLogSaveUnSync UT = new AsyncThreadLogSaveUnSync();
            UT.LOG_STRING = desc;
            UT.start();
        } catch (IllegalThreadStateException e) {
        }

        return true;
    }

    /**
     * Writes an exit line and closes the writer; out is cleared even when the close fails, so the
     * next write opens a fresh file.
     */
    public void CloseFile()
    {
        synchronized (lock) {
            if (out!=null)
            {
                try {
                    out.write(GetCurrentTimeString() + " program exit\r\n");
                    out.flush();
                    out.close();
                    logwriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try { logwriter.close(); } catch (IOException e2) { }
                }
                out=null;
            }
        }
    }



    /**
     * Must be called on the UI thread, since it shows toasts and a dialog; the checks run under
     * the lock, but the upload takes the lock again, so the file may change in between.
     */
    public void SendFile(Context ctx) {
        synchronized(lock) {
            if (out==null)
            {
                Toast.makeText(ctx, "Error: LOG is disabled!", Toast.LENGTH_SHORT).show();
                return;
            }
            else if (logfile.length()==0)
            {
                Toast.makeText(ctx, "Error: LOG is empty!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        showProgressDialog( ctx, ctx.getResources().getText(R.string.WaitServer).toString(), ctx.getResources().getText(R.string.MsgSendPhotoProgress).toString());

        try {
            AsTask = new AsyncThreadLogSend();
            AsTask.ctx = ctx;

            // The byte-array argument is not read by doInBackground.
            AsTask.execute(new byte[0][]);
        } catch (RejectedExecutionException e) {
            dismissProgressDialog();
        }
    }


    /**
     * Reads the whole log file and posts it as form fields; the status text it returns is shown as
     * a toast on the UI thread.
     */
    private class AsyncThreadLogSend extends AsyncTask<byte[], String, String> {

        public String LOG_STRING = "";
        public Context ctx = null;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dismissProgressDialog();
            Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();

        }

        @Override
        protected String doInBackground(byte[]... data) {
            // The lock is held through both the file read and the network call, so log writes from
            // other threads wait until the upload ends.
            synchronized(lock) {
                if (out==null)
                {
                    return "Error: LOG is disabled!";
                }

                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(logfile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are rejoined with "\n", replacing the "\r\n" endings the writer
                        // used.
                        LOG_STRING += line + "\n";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Error: LOG file read error";
                } finally {
                    if (br != null) {
                        try { br.close(); } catch (IOException e2) { }
                    }
                }


                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    String URL = "http://reports.example/error_report.php";

                    HttpPost httppost = new HttpPost(URL);


                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("package_version", EldeNoSettings.VersionClientDisplay));
                    nameValuePairs.add(new BasicNameValuePair("package_name", "eldeno error log"));
                    nameValuePairs.add(new BasicNameValuePair("stacktrace", this.LOG_STRING));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    int code = response.getStatusLine().getStatusCode();
                    // Only a 200 status counts as success; any other code or any exception gives
                    // the same error text.
                    if (code == 200) {
                        return "File sent successfully!";

                    } else {
                        return "Error: sending error!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "Error: sending error!";
                }
            }
        }
    }


    /**
     * Writes one message; it picks the day's file name, rotating when the day has changed since
     * the last write.
     */
    private class AsyncThreadLogSaveUnSync extends Thread {

        public String LOG_STRING = "";

        public void run() {

            Calendar c = Calendar.getInstance();
            int cyear = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, and the parts are joined without padding below, so
            // month index 2 and day 5 add "25" after the year.
            int cmonth = c.get(Calendar.MONTH);
            int cday = c.get(Calendar.DAY_OF_MONTH);
            boolean isCreate = false;

            synchronized(lock) {
            if (out==null)
            {
                last_year = cyear;
                last_month = cmonth;
                last_day = cday;
                isCreate = true;
            }
            else
            {
                if ((last_year!=cyear) || (last_month!=cmonth) || (last_day!=cday))
                {
                    // Called while already holding lock, which Java monitors allow because they
                    // are reentrant.
                    CloseFile();
                    last_year = cyear;
                    last_month = cmonth;
                    last_day = cday;
                    isCreate = true;
                }
            }


                if (isCreate)
                {
                    if (!CreateFile( "eldeno_" + Integer.toString(cyear) + Integer.toString(cmonth) + Integer.toString(cday) + ".log")) {
                        // Returning here leaves the day fields already set to today, so the next
                        // write on the same day skips creation and writes to the null writer.
                        return;
                    }
                }
                try {

                    out.write(GetCurrentTimeString() + " " + LOG_STRING + "\r\n");
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write failure the writer is dropped, so the next message reopens the
                    // day's file.
                    try { logwriter.close(); } catch (IOException e2) { }
                    out = null;
                } catch (NullPointerException e) {
                }

            }
        }
    }

    /**
     * Removes any dialog still showing before creating a new one, so at most one is open; it
     * cannot be dismissed by the user, only by dismissProgressDialog.
     */
    private void showProgressDialog(Context ctx, String Title, String Message) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        progressDialog = new ProgressDialog(ctx);
        progressDialog.setTitle(Title);
        progressDialog.setMessage(Message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Clears the field only when the dialog is showing; a dialog that is no longer showing stays
     * referenced until showProgressDialog replaces it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



}
