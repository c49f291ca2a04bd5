/*
 * Downloads an APK on a background thread into a folder under the app's private files directory,
 * then opens the package installer on it. doInBackground returns the saved File, or null on any
 * failure. onPostExecute receives that value on the UI thread and either clears
 * TNNotifyService.ApkUpdateInProgress or builds the install intent. The version string is used
 * only to name the saved file, so each version is written to its own file.
 */
package eldeno.noorex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class TApkUpdate extends AsyncTask
{
	String					UpdateURL;
	String					ApkVer;
	Context					ctx;

	
	/**
	 * The context is kept for the files directory, the file provider and starting the installer
	 * activity.
	 */
	public TApkUpdate (Context _ctx,String _UpdateURL,String ver) {
		UpdateURL = _UpdateURL;
		ApkVer = ver;
		ctx = _ctx;   
		}

	/**
	 * Each failing step logs or prints the error and returns null at once, which onPostExecute
	 * treats as a failed update.
	 */
	protected Object doInBackground(Object... arg0) {
		File apkFile=null;
		
		URL url = null;
		try {
			url = new URL(UpdateURL);
		} catch (MalformedURLException e) {
			EldeNoSettings.PrintDebug("MalformedURLException " + UpdateURL);
			return null;
		} 
		
		HttpURLConnection urlConnection = null;
	    try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	     
	    try {
			urlConnection.setRequestMethod("GET");
		} catch (ProtocolException e1) {
			e1.printStackTrace();
			return null;
		}
	    // No request body is sent; this is a plain GET download.
	    urlConnection.setDoOutput(false);
        
	    try {
	        // Apk path, private to this app
	        String DirStr = ctx.getFilesDir().getPath()+"/o-taxi/";
	        File dir = new File(DirStr);
	        // The directory is created on first use, and a failure to create it or write to it
	        // ends the task with null.
	        if (!dir.exists()) {
	            if (!dir.mkdirs()) {
	                EldeNoSettings.PrintDebug( "dir error " + DirStr);
	                return null;
	            }
	        }
	        if(!dir.canWrite()){
	        	EldeNoSettings.PrintDebug("canWrite "+DirStr);
	        	return null;
	        }
	        
	        // create a File object for the downloaded apk
        	apkFile = new File(DirStr, "a-eldeno"+ApkVer+".apk");
    	    // A file already saved under the same version name is overwritten by this stream.
    	    FileOutputStream fileOutput = new FileOutputStream(apkFile);
    	    InputStream inputStream = null;
    	    try {
    	    inputStream = urlConnection.getInputStream();
    	    byte[] buffer = new byte[1024];
    	    int bufferLength = 0;
    	    // Copies the response in 1 KB chunks until read returns -1 at the end of the stream.
    	    while ((bufferLength = inputStream.read(buffer)) != -1) {
    	                    fileOutput.write(buffer, 0, bufferLength);
    	    }
    	    } finally {
    	        // The nested finally blocks close the file, then the input stream, then
    	        // disconnect, so each step still runs if an earlier close throws.
    	        try {
    	            fileOutput.close();
    	        } finally {
    	            try {
    	                if (inputStream != null)
    	                    inputStream.close();
    	            } finally {
    	                urlConnection.disconnect();
    	            }
    	        }
    	    }
    	    
    	} catch (IOException e) {
    			e.printStackTrace();
    			EldeNoSettings.PrintDebug( "Write file error " + "a-eldeno"+ApkVer+".apk");
    			return null;
    	} catch (NullPointerException npe) {
    			npe.printStackTrace();
    			EldeNoSettings.PrintDebug( "java.lang.NullPointerException " + "a-eldeno"+ApkVer+".apk");
        		return null;
    	}
	    
		EldeNoSettings.PrintDebug(  "====>doInBackground ");
		return (Object)apkFile;
	}

	/**
	 * On success the ApkUpdateInProgress flag is left as it was; only a null result clears it.
	 */
	protected void onPostExecute(Object res ) {
		if(res==null)
			TNNotifyService.ApkUpdateInProgress = false;
		else {
			// Open apk after download
		    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		    // The installer reads the private file through the provider; below Android 7 it takes
		    // only a file path, so the file is made readable to it.
		    Uri uri;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    	// The authority is the package name plus ".files". FileProvider throws if no
		    	// provider with that authority covers the file.
		    	uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", (File) res);
		    	viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    } else {
		    	((File) res).setReadable(true, false);
		    	uri = Uri.fromFile((File) res);
		    }
		    viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		    // NEW_TASK lets the installer start from a context that is not an activity, such as a
		    // service.
		    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    viewIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    ctx.startActivity(viewIntent);
			EldeNoSettings.PrintDebug(  "====>onPostExecute ");
		}
    }
}
