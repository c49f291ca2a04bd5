/*
 * Shows a driver's photo, taken from an on-disk cache or downloaded in the background. Init finds
 * the account and then either points DriverPhotoFile at the cached JPEG or starts
 * GetDriverPhotoAsyncTask. The image is shown by onResume when the path is already known, or by
 * onPostExecute when the download finishes. Both paths decode the file into FRAME_DRIVER_PHOTO,
 * which onCreateView sets.
 */
package eldeno.noorex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class TFragmentDriverPhoto extends TFragmentPage
{
	private int Account=-1;
	private DriverAccount Acc=null;
	private ImageView FRAME_DRIVER_PHOTO=null;
	private String DriverPhotoFile=null;
	
	public void Init(int _Account)
	{
  	   Account=_Account;
  	   Acc=EldeNoSettings.GetAccountByKey(Account);
  	   if (Acc != null)
  	   {
	 	   if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Init TFragmentDriverPhoto Account="+Acc.AccountName);
	
	 	   // With a photo key of 0, nothing is loaded or downloaded.
	 	   if (Acc.DriverPhotoKey!=0)
	 	   {
	 		   String CacheDir=getCacheDir(Acc.AccountInnerKey);
	 		   // The file is named after the photo key: key 42 gives 42.jpg inside the account's
	 		   // cache folder.
	 		   String FileName= Integer.toString(Acc.DriverPhotoKey)+".jpg";
			   // When the check on FilesCacheToDeleteList passes, the cached path is used and no
			   // request is made.
			   if (EldeNoSettings.FilesCacheToDeleteList.check(CacheDir+FileName))
			   {
				   if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>jpg from cache");
				   DriverPhotoFile=CacheDir+FileName;
			   }//if (EldeNoSettings.FilesCacheToDeleteList.check(CacheDir+FileName))
	 		   else
	 		   {
		 		   String URL="http://"+Acc.SERVER_LAST_ACTIVE+":"+Integer.toString(Acc.JPortPhotoServer)+"/GetPicture";
		 		   GetDriverPhotoAsyncTask AsTask=new GetDriverPhotoAsyncTask();
		 		   AsTask.URL=URL;
		 		   AsTask.KEY=Acc.DriverPhotoKey;
		 		   AsTask.CacheDir=CacheDir;
		 		   AsTask.FileName=FileName;
		 		   AsTask.execute();
	 		   }//if (EldeNoSettings.FilesCacheToDeleteList.check(CacheDir+FileName))
	 	   }//if (Acc.DriverPhotoKey!=0)   	 	   
  	   }//if (Acc != null)
	}//public void Init(int _Account)
	
    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate(R.layout.frame_driver_photo,container,false);
        FRAME_DRIVER_PHOTO=(ImageView)rootView.findViewById(R.id.FRAME_DRIVER_PHOTO);
		return rootView;
    }//public View onCreateView()
    
	@Override 
	public void onResume()
	{
		super.onResume();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentDriverPhoto");
  		thisFragment=this;
  		
  		// Handles the cached case and any resume after a download has finished; while a download
  		// is running, DriverPhotoFile stays null and the image arrives through onPostExecute.
  		if (DriverPhotoFile!=null)
  		{
    		File imgFile = new  File(DriverPhotoFile);
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			FRAME_DRIVER_PHOTO.setImageBitmap(myBitmap);				
			FRAME_DRIVER_PHOTO.setVisibility(View.VISIBLE);
  		}
	}//onResume
	
	@Override 
	public void onPause()
	{
		super.onPause();
	    if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentDriverPhoto");
  		thisFragment=null;
	}//onPause
	
	private String getCacheDir(int _AccountInnerKey)
	{
		// Builds the per-account folder o-taxi/aotaxi_image/key/ under external storage and
		// creates it if needed. If creation fails it returns an empty string, so the later path is
		// just the file name.
		String DirStr=Environment.getExternalStorageDirectory().getPath()+"/o-taxi/aotaxi_image/"+Integer.toString(_AccountInnerKey)+"/";
		File dir = new File(DirStr);
		if (!dir.exists())
		{						
			if (!dir.mkdirs())
			{
				DirStr="";
			}//if (!dir.mkdirs())
		}//if (!dir.exists())
		return DirStr;
	}//private String getCacheDir(int _AccountInnerKey)

	private class GetDriverPhotoAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
    	String URL;
    	int KEY;
    	String CacheDir;
    	String FileName;
    	
        @Override
        protected Boolean doInBackground(Void... arg0) 
        {
			// Runs off the main thread with the task's own copies of URL, key and target path,
			// plus the account's login and password.
			return EldeNoSettings.downloadJpeg(URL, KEY, CacheDir, FileName, true, Acc.Login, Acc.Password);
		}
        
        @Override
        protected void onPreExecute()
        {
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>>Downloading Image");
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>>Download Image");
			// onPostExecute runs on the main thread, so the view can be updated here; on failure
			// the frame is left as it was.
			if (result)
			{
				DriverPhotoFile=CacheDir+FileName;
	    		File imgFile = new  File(DriverPhotoFile);
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				FRAME_DRIVER_PHOTO.setImageBitmap(myBitmap);				
				FRAME_DRIVER_PHOTO.setVisibility(View.VISIBLE);
			}//if (result)
        }//protected void onPostExecute(Boolean result)
	}//private class GetDriverPhotoAsyncTask extends AsyncTask<Void, Void, Boolean>
	
    
}//public class TFragmentDriverPhoto extends TFragmentPage
