/*
 * Helpers for files on the device's shared external storage: a mount check, recursive and
 * pattern-based deletion, and whole-file text write, read and delete inside an o-taxi folder at
 * the storage root. writeTextFile, readTextFile and deleteFile each call isExternalStoragePresent
 * first and give up when it returns false. LogFile extends this class to reuse the mount check and
 * getCurrentTimeString.
 */
package eldeno.noorex.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExternalStorage {

    public ExternalStorage() {
    }

    /**
     * Builds a stamp shaped yyyy-MM-ddTHH:mm:ssZ from the device's default time zone, with the
     * trailing Z added as plain text. New formatters are made on each call, so concurrent callers
     * share no SimpleDateFormat.
     */
    public String getCurrentTimeString() {
	  Date currentTime = new Date(System.currentTimeMillis());
	  SimpleDateFormat softFrmat = new SimpleDateFormat("yyyy-MM-dd");
	  SimpleDateFormat hardFormat = new SimpleDateFormat("HH:mm:ss");
	  return softFrmat.format(currentTime)+"T"+hardFormat.format(currentTime)+"Z";	  
    }
    
	/**
	 * Returns true only for a read-write mount. A read-only mount gives false, so readTextFile
	 * also returns an empty string in that state.
	 */
	public  boolean isExternalStoragePresent()
	{
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    String state="";
	   
	    try  {	 
		    	state  = Environment.getExternalStorageState();
		    
		    if (Environment.MEDIA_MOUNTED.equals(state))
		    {
		        // We can read and write the media
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    }
		    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		    {
		        // We can only read the media
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } 
		    else
		    {
		        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
		        mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }   
	    }
        catch(NullPointerException e)
        {
			return false;
        }
	    return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	/**
	 * Empties filename recursively, then removes it. The non-short-circuit & makes f.delete() run
	 * even when some contents failed, and a missing path gives false because its delete fails.
	 */
	public boolean deleteDir(String filename) {
		LogUtils.log("deleteDir " + filename);
		File f = null;
		try {
			f = new File(filename);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.log("File not found " + filename);
			return false;
		}
		boolean ret = true;
		ret = ret & deleteContents(f);
		ret = ret & f.delete();
		return ret;
	}
	
	/**
	 * Works depth-first: a subdirectory is emptied before its own delete, which would fail on a
	 * non-empty directory. listFiles returns null for a non-directory or on an I/O error, and that
	 * counts as success.
	 */
	private boolean deleteContents(File dir) {
		boolean ret = true;
	    File[] files = dir.listFiles();
	    if (files != null) {
		    for (File file : files) {
		        if (file.isDirectory()) {
		        	ret = ret & deleteContents(file);
		        }
		        if (!file.delete()) {
		        	LogUtils.log("Failed to delete " + file);
		        	ret = false;
		        }
		    }
	    }
		return ret;
	}	

	/**
	 * filter is a regular expression that must match the whole file name, for example
	 * eldeno_.*\.log. Returns true whether or not each delete worked, and also when path lists
	 * nothing; failed deletes are only logged.
	 */
	public boolean deleteFilesByMask(String path, final String filter) {
		File f;
		try {
			f = new File(path);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.log("Dir not found " + path);
			return false;
		}
	    File[] files = f.listFiles(new FilenameFilter() {
	        public boolean accept(File directory, String filename) {
	            return filename.matches(filter);
	        }
	    });
	    if (files == null) {
	    	return true;
	    }
	    for (File f2 : files) {
	        boolean del = f2.delete();
	        if (!del) {
	        	LogUtils.log("Can't remove " + f2.getAbsolutePath());
	        }
	    }	
	    return true;
	}
	
	/**
	 * Overwrites fileName rather than appending. The result is true only when the file was
	 * written.
	 */
	public  boolean writeTextFile(String fileName, String data) {

		if (!isExternalStoragePresent()) {
			return false;
		}
		
		BufferedWriter out = null;		
		try 
		{
			File logfile;
			// The target is <storage root>/o-taxi/fileName, and the folder is created with its
			// parents when missing.
			String path = Environment.getExternalStorageDirectory ( ).getPath ( );
			path += "/o-taxi/";
			File f = new File ( path);
			if (!f.exists())
				if (!f.mkdirs()) {
					return false;
				}
			
			if (f.canWrite ( ))
			{
				logfile=new File(path, fileName);
				FileWriter logwriter = new FileWriter(logfile);
				out = new BufferedWriter(logwriter);
				out.write(data);
				out.flush();
			}
			else return false;
		}
		catch ( IOException e )
		{
			// The writer is closed here too, because the return skips the normal close below.
			LogUtils.log("Write file error " + fileName);
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return false;
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public  boolean deleteFile(String fileName) {
		if (!isExternalStoragePresent()) {
			return false;
		}
		String path = Environment.getExternalStorageDirectory ( ).getPath ( );
		path += "/o-taxi/";
		// delete() returns false for a missing file, and the log line is written in both cases.
		File fdelete = new File(path + fileName);
		boolean ret = fdelete.delete();
		LogUtils.log("Delete file " + path+fileName);
		return ret;
	}
	
	/**
	 * Returns the file's lines joined with no separator, so lines a and b give ab. Missing
	 * storage, a missing folder or a missing file each give an empty string; for a missing file,
	 * FileReader throws FileNotFoundException, which is an IOException.
	 */
	public  String readTextFile(String fileName) {
		if (!isExternalStoragePresent()) {
			return "";
		}
	    BufferedReader reader = null;
	    String result = "";

		try { 
			String path = Environment.getExternalStorageDirectory ( ).getPath ( );
			path += "/o-taxi/";
			File f = new File ( path);
			if (!f.exists()) {
				return "";
			}
			
			File logfile;
				logfile=new File(f, fileName);
		
		    reader = new BufferedReader( new FileReader (logfile)); 
		
			String line  = null;   
			while( ( line = reader.readLine() ) != null ) {  
			        result += line; 
		    } 
		}
		catch ( IOException e )
		{
			// Text read before the error is returned rather than discarded.
			LogUtils.log("Read file error " + fileName);
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return result;
		}	
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
