/*
 * Reads, writes and deletes text files and folders on the device's shared external storage, and
 * formats a timestamp. isExternalStoragePresent gates writeTextFile, readTextFile and deleteFile,
 * which all work inside the o-taxi folder under the external storage root. deleteDir and
 * deleteFilesByMask take any folder path instead. The class has no fields, so each call stands
 * alone and no call order is needed.
 */
package eldeno.noorex;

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

public class TExternalStorage
{

	/**
	 * Both formatters read the same Date, so the date and time parts come from one instant; they
	 * are joined with T and followed by Z.
	 */
	public String GetCurrentTimeString()
	{
    	String res="";
			    SimpleDateFormat formatterDATE = new SimpleDateFormat("yyyy-MM-dd");
			    SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
		    	Date currentTime = new Date(System.currentTimeMillis());
			    res=formatterDATE.format(currentTime)+"T"+formatterTime.format(currentTime)+"Z";
		return res;
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED: a read-only mount sets just the available flag, so the
	 * final AND still gives false, as does every other state.
	 */
	public boolean isExternalStoragePresent()
	{
		boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    String state;
	    
	    try
	    {
	        state = Environment.getExternalStorageState();
	    }
	    catch (NullPointerException e)
	    {
	    	return false;
	    }
	    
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
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
		return (mExternalStorageAvailable && mExternalStorageWriteable);		
	}//public boolean isExternalStoragePresent()
	
	/**
	 * Removes a folder and everything under it, and returns false if any single deletion fails.
	 */
	public boolean deleteDir(String DirName)
	{
		if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>deleteDir "+DirName);
		File dir; 
    	try
    	{
    		// The File constructor throws on a null name; that case is logged and reported as
    		// false.
    		dir=new File(DirName);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>File not found "+DirName);
    		return false;
    	}
	    boolean success = true;
	    // The &= operator does not short-circuit, so the folder itself is still tried after a
	    // failed child deletion; it can only go once deleteContents has emptied it.
	    success &= deleteContents(dir);
	    success &= dir.delete();
	    return success;
	}//public boolean deleteDir(String DirName)
	
	/**
	 * Works depth-first: a subfolder is emptied by recursion before its own delete, because a
	 * folder must be empty to be removed. Failures are logged and folded into the result while the
	 * loop carries on.
	 */
	private boolean deleteContents(File dir)
	{
	    File[] files = dir.listFiles();
	    boolean success = true;
	    // listFiles gives null when dir is not a folder or can't be listed; that counts as nothing
	    // to delete and yields true.
	    if (files != null)
	    {

	        for (File file : files)
	        {
	            if (file.isDirectory())
	            {
	            	success &= deleteContents(file);
	            }
	            if (!file.delete())
	            {
	            	if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Failed to delete "+file);
	                success = false;
	            }
	        }
	    }

	    return success;
	}//private boolean deleteContents(File dir)
		
	/**
	 * Deletes only the direct children of DirName whose names match Filter as a regular
	 * expression; subfolders are not searched.
	 */
	public boolean deleteFilesByMask(String DirName, final String Filter)
	{
		boolean result=true;
		File dir;
    	try
    	{
    		dir=new File(DirName);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Dir not found "+DirName);
    		return false;
    	}
		File[] fileList = dir.listFiles(new FilenameFilter()
		 {
             @Override
             public boolean accept(File dir, String s)
             {
                 // String.matches must match the whole name: .*\.jpg accepts a.jpg, while jpg
                 // alone accepts only a file named exactly jpg.
                 return s.matches(Filter);
             }
         });
       	if (fileList!=null)
       	{
			for(File f:fileList)
			{
                 if (!f.delete())
                 {
                     if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Can't remove " + f.getAbsolutePath());
                 }
			}
       	}
       	return result;
	}//public boolean deleteFilesByMask(String DirName, final String Filter)

	/**
	 * Replaces any earlier content, because FileWriter is opened without append. Unusable storage,
	 * a folder that can't be made or written, or an IOException all give false.
	 */
	public boolean writeTextFile(String FileName, String Text)
	{
		boolean result=false;
		if (isExternalStoragePresent())
		{
			BufferedWriter out = null;
			try
			{
				String DirStr=Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
				File dir = new File(DirStr);
				if (!dir.exists())
				{
					if (!dir.mkdirs())	return result;
				}
			    if (dir.canWrite())
			    {
			    	File pFile = new File(DirStr, FileName);
			    	FileWriter pWriter = new FileWriter(pFile);
		    		out = new BufferedWriter(pWriter);
		    		out.write(Text); 
		    		out.flush();
			    }//if (dir.canWrite())
			    else return result;
			}//try
			catch (IOException e)
			{
		        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Write file error "+FileName);
				// out is still null when the FileWriter constructor threw, so only a writer that
				// was opened gets closed.
				if (out!=null)
				{
					try {out.close();} catch (IOException e2) {e2.printStackTrace();}
				}
				return result;
			}		
			if (out!=null)
			{
				try {out.close();} catch (IOException e) {e.printStackTrace();}
			}
			result=true;
		}//if (isExternalStoragePresent())
		return result;
	}//public boolean writeTextFile(String FileName, String Text)

	/**
	 * Gives false when storage is unusable or when File.delete fails, for example on a missing
	 * file.
	 */
	public boolean deleteFile(String FileName)
	{
		boolean result;
		if (!isExternalStoragePresent())
		{
			result=false;
		}
		else
		{
			String DirStr=Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
			File file = new File(DirStr+FileName);
			result=file.delete();
	        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Delete file "+DirStr+FileName);
		}
    	return result;
	}//public boolean deleteFile(String FileName)
	
	/**
	 * Gives an empty string when storage is unusable, the folder is missing or the file can't be
	 * opened.
	 */
	public String readTextFile(String FileName)
	{
	    String RESULT="";
		if (isExternalStoragePresent())
		{
			BufferedReader br = null;
			try
			{
				String DirStr=Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
				File dir = new File(DirStr);
				if (!dir.exists()) return "";
				File file = new File(dir, FileName);
				br = new BufferedReader(new FileReader(file));
			    String line;
			    // readLine strips line endings and nothing puts them back: a file holding a, a
			    // newline, then b reads as ab.
			    while ((line = br.readLine()) != null) 
			    {
			       RESULT=RESULT+line;
			    }
			}//try
			catch (IOException e)
			{
		        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("Read file error "+FileName);
				if (br!=null)
				{
					try {br.close();} catch (IOException e2) {e2.printStackTrace();}
				}
				// An error partway through returns the lines read so far.
				return RESULT;
			}		
			if (br!=null)
			{
				try {br.close();} catch (IOException e) {e.printStackTrace();}
			}
		}//if (isExternalStoragePresent())
		return RESULT;
	}//public String readTextFile(String FileName)

}//public class TExternalStorage
