/*
 * Writes timestamped lines to one log file per calendar day under <storage root>/o-taxi/logs and
 * can upload the current file. saveToLogFile hands each line to a new thread that, holding the
 * static lock, opens a new file when the date has changed and then appends the line. closeFile
 * writes an exit marker and closes the file. sendFile checks the open log, shows a progress dialog
 * and starts an AsyncTask that reads the file, posts it as a form field, then dismisses the dialog
 * and shows the result as a toast. The writer fields are read and changed under lock, and
 * createFile is only called while the lock is held.
 */
package eldeno.noorex.utils;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;

public class LogFile extends ExternalStorage{

	/**
	 * Start of each daily file name; run appends the date part and .log.
	 */
	public final String LogFileNamePrefix = "eldeno_";
	/**
	 * Date of the file now open, compared on each write to decide whether to start a new file.
	 */
	private int last_day;
	private int last_month;
	private int last_year; 
	/**
	 * Guards out, logfile and the date fields; being static, it serializes writes from every
	 * LogFile instance.
	 */
	private static final Object lock = new Object();
	private ProgressDialog progressDialog = null;
	
	BufferedWriter out=null;	    	
	File logfile = null;
	FileWriter logwriter = null;
	AsyncThreadLogSend AsTask = null;
	
	/**
	 * One thread per message. Threads take lock in no fixed order, so messages saved close
	 * together may appear in the file out of order.
	 */
	private class AsyncThreadLogSaveUnSync extends Thread {

		public String LOG_STRING = "";
		@Override
		public void run() 
		{
			// true when a new log file has to be opened
			boolean ret = true;

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			synchronized (lock) {
			if (out != null) {
				if ((last_year == year) && (last_month == month) && (last_day == day)) {
					ret = false;
				}
				else
				{
					closeFile();
				}
			}
			// The stored date is updated even if opening the new file fails; the next write,
			// finding out still null, tries createFile again.
			last_year = year;
			last_month = month;
			last_day = day;
		
				// Calendar.MONTH is zero-based and no part is zero-padded, so year Y, month index
				// 2 and day 7 give eldeno_Y27.log. When no file is open, or the day changed and
				// closeFile cleared out, createFile opens one first; if that fails, the line is
				// dropped.
				if (!ret || createFile(LogFileNamePrefix + Integer.toString(year) + Integer.toString(month) + Integer.toString(day)+".log")) {			
				    try {
						out.write(getCurrentTimeString() + " " + LOG_STRING+"\r\n");
						out.flush();
				    } catch (IOException e) {
						e.printStackTrace();
						try {
							out.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						// Clearing out after a write error makes the next message open the file
						// again.
						out = null;
					} catch (NullPointerException e) {
						// log file is not open, skip the record
					}
				}
			}
		}
	}

	/**
	 * Opens the day's file and writes a start marker, and refuses when a file is already open.
	 * FileWriter(File) truncates, so reopening the same day's name, for example after closeFile,
	 * starts that file empty.
	 */
	private boolean createFile(String fileName) {
		if (out != null) //лог включен
			return false;
		
		if (!isExternalStoragePresent()) {
			return false;
		}
		
		String path;
		
		try 
		{
			path = Environment.getExternalStorageDirectory ( ).getPath ( );
			path += "/o-taxi/logs/";
			File f = new File ( path);
			if (!f.exists())
				if (!f.mkdirs()) {
					return false;
				}
			
			if (f.canWrite ( ))
			{
				logfile=new File(path, fileName);
				logwriter = new FileWriter(logfile);
				out = new BufferedWriter(logwriter);
				out.write(getCurrentTimeString() + " program starting\r\n");
				out.flush();
			}
		}
		catch ( IOException e )
		{
			out = null;
			if (logwriter != null) {
				try {
					logwriter.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			System.out.println("LogFile Write file error");
			return false;
		}		
		catch ( NullPointerException e )
		{
			out = null;
			System.out.println("LogFile Write file error NullPointerException");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true at once. The write happens later on its own thread, so this result says nothing
	 * about whether it succeeded.
	 */
	public boolean saveToLogFile(String data) {
		try
		{
			AsyncThreadLogSaveUnSync AsTask = new AsyncThreadLogSaveUnSync();
			AsTask.LOG_STRING = data;
			AsTask.start();
		}
		catch (IllegalThreadStateException e) {}
		return true;		
	}	
	
	/**
	 * A second call returns at once because out is null. out is cleared even after an I/O error,
	 * so the next saved line opens a new file.
	 */
	public void closeFile() {
		synchronized (lock) {
			if (out == null) {
				return;
			}
			try {
				out.write(getCurrentTimeString() + " program exit\r\n");
			    out.flush();
			    out.close();
			    logwriter.close();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						logwriter.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			out = null;			
		}					
	}
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, because it shows Toasts and a
	 * ProgressDialog and starts an AsyncTask. The checks under lock reject a closed or empty log
	 * before any dialog appears.
	 */
	public void sendFile(Context ctx) {	
		synchronized (lock) {
			if (out == null) {				
				Toast.makeText(ctx, "Error: LOG is disabled!", Toast.LENGTH_SHORT).show();
				return;
			}
			if (logfile.length() == 0) {				
				Toast.makeText(ctx, "Error: LOG is empty!", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	
		showProgressDialog(ctx, ctx.getResources().getText(R.string.WaitServer).toString(), ctx.getResources().getText(R.string.MsgSendPhotoProgress).toString());					

       try {
	        AsTask = new AsyncThreadLogSend();    	        
	        AsTask.ctx = ctx;
	        AsTask.execute( new byte[][] {} );     
        } catch (RejectedExecutionException e) {
        	dismissProgressDialog();
        	return;
        }
	}
	
	private class AsyncThreadLogSend extends AsyncTask<byte[], String, String> {
		
		/**
		 * Collects the file's contents; each send creates a new task, so this starts empty every
		 * time.
		 */
		public String LOG_STRING = "";
		public Context ctx = null;
		
		
	     protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	dismissProgressDialog();
			Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();      		
	   		
	     }
	     
		@Override
		protected String doInBackground(byte[]... postdata) {
				// The lock is held through the read and the whole HTTP post. Log writes wait until
				// the upload ends, and the file cannot roll over while it is being read.
				synchronized (lock) {
					if (out == null) {				
						return "Error: LOG is disabled!";
					}
					
					BufferedReader reader = null;
					try {
						reader = new BufferedReader( new FileReader (logfile));
						String line  = null;   
						while( ( line = reader.readLine() ) != null ) {  
						        LOG_STRING += line + "\n"; 
					    } 
					}
					catch ( IOException e )
					{
						e.printStackTrace();
				        return "Error: LOG file read error";
					}
					finally
					{
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}	
					
			        try {    	        
				        HttpClient   httpclient = new DefaultHttpClient();
				        
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			        
				        HttpPost httppost = new HttpPost("http://reports.example/error_report.php");						
						
				        // The log goes in the stacktrace field of a URL-encoded form, together
				        // with the app's display version and a fixed package name.
				        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				        
				        nameValuePairs.add(new BasicNameValuePair( "package_version", LocalSettings.VersionClientDisplay ));
				        nameValuePairs.add(new BasicNameValuePair( "package_name", "eldeno error log" ));
				        nameValuePairs.add(new BasicNameValuePair( "stacktrace", LOG_STRING ));
				      			         	
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    				
				        HttpResponse response = httpclient.execute(httppost);
				        
				        // Only HTTP 200 counts as success; any other status falls through to the
				        // generic error at the end.
				        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				        	return "File sent successfully!";
				        }
			        }
			        catch (Exception e) {
			        	e.printStackTrace();
			        	return "Error: sending error!";
			        }
				}			
				return "Error: sending error!";
		}	
	}
	
	/**
	 * Closes any earlier dialog first so that only one is tracked. setCancelable(false) means only
	 * dismissProgressDialog closes it.
	 */
	private void showProgressDialog(Context context, String title, String message) {
        if (progressDialog != null) {
        	progressDialog.dismiss();
        	progressDialog = null;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        	progressDialog = null;
        }
    }
}
