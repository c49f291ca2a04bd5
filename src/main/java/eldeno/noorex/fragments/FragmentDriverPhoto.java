/*
 * Shows a driver's photo, taking it from a local cache folder when the file is listed there, or
 * downloading it in the background otherwise. Init looks up the account and, when its photo key is
 * nonzero, either sets DriverPhotoFile directly or starts GetDriverPhotoAsyncTask. The task sets
 * the same field after a successful download and draws the image if the view already exists.
 * onResume draws any file already set, so the photo appears whether the download or the view
 * creation finishes first.
 */
package eldeno.noorex.fragments;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentDriverPhoto extends FragmentPage {

    private int Account = -1;
    private DriverAccount Acc = null;
    private ImageView FRAME_DRIVER_PHOTO = null;
    private String DriverPhotoFile = null;

    public void Init(int accountInnerKey)
    {
        Account = accountInnerKey;

        Acc = AccountsManager.getAccountByKey(accountInnerKey);
        // Without an account, neither the cache nor the network is tried.
        if (Acc == null) return;

        LogUtils.log("init FragmentDriverPhoto account=" + Acc.AccountName);

        if (Acc.DriverPhotoKey != 0)
        {
            String CacheDir = getCacheDir(Acc.accountInnerKey);
            String fileName = Integer.toString(Acc.DriverPhotoKey) + ".jpg";
            // The cached file is trusted when its path is in LocalSettings.FilesCacheToDeleteList.
            // Whether the file actually exists is not checked.
            if (LocalSettings.FilesCacheToDeleteList.contains(CacheDir + fileName))
            {
                LogUtils.log("jpg from cache");
                DriverPhotoFile = CacheDir + fileName;
            }
            else
            {
                // The address is built from the account's last active server and its photo-server
                // port.
                String strURL = "http://" + Acc.SERVER_LAST_ACTIVE + ":" + Integer.toString(Acc.JPortPhotoServer) + "/GetPicture";
                GetDriverPhotoAsyncTask getDriverPhotoAsyncTask = new GetDriverPhotoAsyncTask();
                getDriverPhotoAsyncTask.URL = strURL;
                getDriverPhotoAsyncTask.KEY = Acc.DriverPhotoKey;
                getDriverPhotoAsyncTask.CacheDir = CacheDir;
                getDriverPhotoAsyncTask.FileName = fileName;
                getDriverPhotoAsyncTask.execute();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_driver_photo, container, false);

        FRAME_DRIVER_PHOTO = (ImageView) rootView.findViewById(R.id.FRAME_DRIVER_PHOTO);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.log("onResume FragmentDriverPhoto");

        thisFragment = this;

        // The field is set either in Init (cache hit) or after a download, whichever happened
        // before this resume.
        if (DriverPhotoFile != null)
        {
            File imgFile = new File(DriverPhotoFile);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            FRAME_DRIVER_PHOTO.setImageBitmap(myBitmap);
            FRAME_DRIVER_PHOTO.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.log("onPause FragmentDriverPhoto");

        thisFragment = null;
    }


    /**
     * Returns a per-account folder path under external storage, creating it if needed. If the
     * folder cannot be created, it returns an empty string instead.
     */
    private String getCacheDir(int accountInnerKey) {

        String TempCacheDir = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/aotaxi_image/"+Integer.toString(accountInnerKey)+"/";
        File dirTempCache = new File(TempCacheDir);
        if (!dirTempCache.exists()) if (!dirTempCache.mkdirs()) TempCacheDir = "";

        return TempCacheDir;
    }


    private class GetDriverPhotoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        String URL;
        int KEY;
        String CacheDir;
        String FileName;

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The account's login and password are passed to the download together with the photo
            // key.
            return LocalSettings.downloadJpeg(URL,KEY,CacheDir,FileName,true,Acc.Login,Acc.Password);

        }



        @Override
        protected void onPreExecute() {
            LogUtils.log("Downloading Image");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtils.log("Download Image");

            // On a failed download no path is stored, so nothing is shown now or on later resumes.
            if (!result) return;

            DriverPhotoFile = CacheDir + FileName;
            // Not drawn yet: onResume shows the file once the page's view exists.
            if (FRAME_DRIVER_PHOTO == null) return;

            File imgFile = new File(DriverPhotoFile);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            FRAME_DRIVER_PHOTO.setImageBitmap(myBitmap);
            FRAME_DRIVER_PHOTO.setVisibility(View.VISIBLE);

        }
    }

}
