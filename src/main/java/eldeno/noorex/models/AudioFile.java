/*
 * Describes one audio file and downloads it from an account's server into a local cache directory.
 * DownloadFile checks that CacheDir is set and then calls downloadWAV. downloadWAV posts the file
 * id with basic authentication, chooses the extension from the response content type and writes
 * the body to a file named by the id and that extension. When isAddToFilesCacheToDeleteList is
 * set, the written path is added to the shared LocalSettings delete list. The copy constructor
 * copies every non-constant field.
 */
package eldeno.noorex.models;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.utils.LogUtils;

public class AudioFile {

    /**
     * Alternative values for FileMethodURL, the last segment of the download URL.
     */
    public final String FileMethodURLGetAudio="GetAudio";
    public final String FileMethodURLGET_RADIO_AUDIO="GET_RADIO_AUDIO";

    public final String FileExtensionWAV ="wav";
    public final String FileExtensionMP3 ="mp3";
    public final String FileExtensionMP4 ="mp4";
    public final String FileExtension3GP ="3gp";

    /**
     * When true, a successful download records its cached path in
     * LocalSettings.FilesCacheToDeleteList.
     */
    public Boolean isAddToFilesCacheToDeleteList =false;

    public boolean isFileLoadedToCache = false;

    public int AudioFile=0; // ИД аудио файла
    public long DateUpdate=0; // Когда обновлен
    public boolean isDigit =false;
    public int Digit=0;
    public String TextIndex="";
    public String CacheDir="";
    public int Pos=0; // позиция в шаблоне
    /**
     * Path segment appended after the server and port in the download URL.
     */
    public String FileMethodURL="GetAudio";
    /**
     * Extension used in the cached file name; a download replaces it when the response content
     * type maps to a known extension and keeps it otherwise.
     */
    public String FileExtension="wav";

    public AudioFile(){}

    public AudioFile(AudioFile a){

        this.isFileLoadedToCache=a.isFileLoadedToCache;
        this.AudioFile=a.AudioFile;
        this.DateUpdate=a.DateUpdate;
        this.isDigit=a.isDigit;
        this.Digit=a.Digit;
        this.TextIndex=a.TextIndex;
        this.CacheDir=a.CacheDir;
        this.Pos=a.Pos;
        this.FileMethodURL=a.FileMethodURL;
        this.FileExtension=a.FileExtension;
        this.isAddToFilesCacheToDeleteList=a.isAddToFilesCacheToDeleteList;
    }

    /**
     * Returns false without any network call when no cache directory is set; otherwise returns the
     * result of downloadWAV.
     */
    public boolean DownloadFile(DriverAccount da){

        if(CacheDir.length()==0)return false;

        boolean result=false;

        result=downloadWAV(da,CacheDir);

        return result;
    }

    /**
     * Matches four audio MIME types case-insensitively; any other type gives an empty string,
     * which downloadWAV treats as a signal to keep the current extension.
     */
    public String getFileExtByMimeType(String MimeType){

        String FileExt="";

        if(MimeType.equalsIgnoreCase("audio/x-wav"))return FileExtensionWAV;
        else if(MimeType.equalsIgnoreCase("audio/3gpp"))return FileExtension3GP;
        else if(MimeType.equalsIgnoreCase("audio/mp4"))return FileExtensionMP4;
        else if(MimeType.equalsIgnoreCase("audio/mpeg")) return FileExtensionMP3;

        return FileExt;
    }

    /**
     * Performs a blocking HTTP POST, so on Android it must run off the main thread. Every
     * exception is logged and returns false, and the outer finally shuts down this call's
     * connection manager on every path, including early returns.
     */
    private boolean downloadWAV(DriverAccount da,String CacheDir){

        // The URL is the account's last active server, a colon, its photo server port, a slash,
        // then FileMethodURL.
        String fileNameFull="http://"+da.SERVER_LAST_ACTIVE+":"+Integer.toString(da.JPortPhotoServer)+"/"+FileMethodURL;

        String fileName=Integer.toString(AudioFile);

        if(CacheDir.length()==0)return false;

        HttpClient httpclient = new DefaultHttpClient();

        try {

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            HttpPost httppost = new HttpPost(fileNameFull);

            // Builds a standard Basic Authorization header: login and password joined by a colon,
            // Base64-encoded without line breaks.
            String userpass = da.Login + ":" + da.Password;
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(),Base64.NO_WRAP);
            httppost.addHeader("Authorization", basicAuth);

            LogUtils.log("downloadWAV "+fileNameFull);

            // The server receives the numeric file id in the multipart field KEY.
            entity.addPart("KEY", new StringBody(Integer.toString(AudioFile)));

            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();

            // A non-200 reply is drained so the connection can be released, and the download
            // reports failure.
            if(statusCode!=200){
                LogUtils.log("downloadWAV StatusCode"+statusCode);
                HttpEntity errorEntity = response.getEntity();
                if (errorEntity != null) errorEntity.consumeContent();
                return false;
            }
            LogUtils.log("downloadWAV CODE 200");

            HttpEntity httpEntity = response.getEntity();

            InputStream is;
            OutputStream os;

            if (httpEntity != null) {

                // The content type may carry parameters after a semicolon, and only the part
                // before it is mapped; for example, "audio/mpeg; charset=x" gives mp3, so file 42
                // is saved as 42.mp3.
                String MimeTypeArray[]=httpEntity.getContentType().getValue().split(";");
                String MimeType=MimeTypeArray[0].trim();

                LogUtils.log("downloadWAV DELETE FILE " + fileName);

                String fileExt=getFileExtByMimeType(MimeType);
                if(fileExt.length()>0)FileExtension=fileExt;

                fileName=fileName+"."+FileExtension;

                is = null;

                try {
                    is = httpEntity.getContent();

                    try {
                        File f = new File(CacheDir, fileName);

                        // An older cached copy is deleted first; a failed delete is only logged,
                        // and FileOutputStream then overwrites the existing file.
                        if(f.exists()){

                            if(f.delete())LogUtils.log("downloadWAV DELETE FILE " + fileName);
                            else LogUtils.log("downloadWAV ERROR DELETE FILE " + fileName);
                        }

                        os = new FileOutputStream(f);

                        try {
                            try {
                                int dataInt;
                                byte[] buffer = new byte[1024];

                                // Copies in 1024-byte chunks, writing only the bytes actually read
                                // in each pass.
                                while ((dataInt = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, dataInt);
                                }

                                os.flush();
                            } finally {
                                os.close();
                            }
                        } catch (Exception ex) {

                            // A write failure returns false; the enclosing finally blocks still
                            // close the input and drain the entity.
                            ex.printStackTrace();
                            LogUtils.log("downloadWAV ERROR " + fileName);
                            return false;
                        }
                    } finally {
                        is.close();
                    }

                    // The recorded path is CacheDir followed directly by the file name, with no
                    // separator added.
                    if(isAddToFilesCacheToDeleteList) {
                        LocalSettings.FilesCacheToDeleteList.add(CacheDir + fileName);
                        LogUtils.log("downloadWAV add to delete list " + CacheDir + fileName);
                    }

                    return true;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    httpEntity.consumeContent();
                }
            }

            LogUtils.log("WAV downloaded" + CacheDir + Integer.toString(AudioFile) + "." + FileExtension);
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("downloadWAV ERROR " + fileName);
            return false;
        }
        catch (NoSuchFieldError e) {
            LogUtils.log("downloadWAV NoSuchFieldError " + fileName);
            return false;
        }
        finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
