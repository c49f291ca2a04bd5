/*
 * Describes one audio file that the app fetches from a server and stores in a cache directory.
 * DownloadFile posts the file's numeric id as a multipart KEY field, with Basic authentication
 * from the account, to the FileMethodURL endpoint on the account's last active server and
 * photo-server port. The response MIME type picks the saved extension, falling back to
 * FileExtension, and the body is written to CacheDir as "<AudioFile>.<ext>". When
 * isAddToFilesCacheToDeleteList is set, the saved path is queued in
 * EldeNoSettings.FilesCacheToDeleteList.
 */
package eldeno.noorex;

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

public class TAudioFile {
	public final String					FileMethodURLGetAudio = "GetAudio";
	public final String					FileMethodURLGET_RADIO_AUDIO = "GET_RADIO_AUDIO";
	public final String					FileExtensionWAV = "wav";
	public final String					FileExtensionMP3 = "mp3";
	public final String					FileExtensionMP4 = "mp4";
	public final String					FileExtension3GP = "3gp";

	Boolean 					isAddToFilesCacheToDeleteList = false;
	boolean 					isFileLoadedToCache;
	int							AudioFile;
	long						DateUpdate;	
	boolean						isDigit; 
	int							Digit;
	String						TextIndex;
	/**
	 * The delete-list entry is CacheDir+FileName with no separator added, so it matches the saved
	 * File(CacheDir, FileName) only when CacheDir ends with one.
	 */
	String 						CacheDir;
	int							Pos;
	/**
	 * Last path segment of the request URL: GetAudio by default, with GET_RADIO_AUDIO as the other
	 * constant provided.
	 */
	String						FileMethodURL; 
	/**
	 * Default extension. It is replaced by the one derived from a recognised response MIME type
	 * and keeps that value after the download.
	 */
	String						FileExtension;
	
	/**
	 * The empty CacheDir makes DownloadFile return false until a directory is set.
	 */
	public TAudioFile() {
		isFileLoadedToCache = false;
		AudioFile = 0;
		DateUpdate = 0;	
		isDigit = false; 
		Digit = 0;
		TextIndex = "";
		CacheDir = "";
		Pos = 0;
		FileMethodURL = FileMethodURLGetAudio;
		FileExtension = FileExtensionWAV;
		};


	/**
	 * Copies all instance fields, so the copy downloads from the same endpoint into the same cache
	 * directory.
	 */
	public TAudioFile(TAudioFile newFile) {
		isFileLoadedToCache = newFile.isFileLoadedToCache;
		AudioFile = newFile.AudioFile;
		DateUpdate = newFile.DateUpdate;	
		isDigit = newFile.isDigit; 
		Digit = newFile.Digit;
		TextIndex = newFile.TextIndex;
		CacheDir = newFile.CacheDir;
		Pos = newFile.Pos;
		FileMethodURL = newFile.FileMethodURL;
		FileExtension = newFile.FileExtension;
		isAddToFilesCacheToDeleteList = newFile.isAddToFilesCacheToDeleteList;
		};
		
	/**
	 * Returns false without any network call when CacheDir is empty; otherwise returns the result
	 * of downloadWAV.
	 */
	public boolean DownloadFile(DriverAccount Acc) {
		if(CacheDir.length()==0) 
			return false;
		return downloadWAV(Acc,CacheDir);
	}

	/**
	 * Compares case-insensitively against the bare type; e.g. "audio/MPEG" gives mp3, and an
	 * unknown type gives "" so the caller keeps its current extension.
	 */
	public String getFileExtByMimeType(String mimeType){
		if(mimeType.equalsIgnoreCase("audio/x-wav"))
			return FileExtensionWAV;
		if(mimeType.equalsIgnoreCase("audio/3gpp"))
			return FileExtension3GP;
		if(mimeType.equalsIgnoreCase("audio/mp4"))
			return FileExtensionMP4;
		if(mimeType.equalsIgnoreCase("audio/mpeg"))
			return FileExtensionMP3;
		return "";
	}

	/**
	 * Returns true once the body is saved, or when the reply carries no entity. It returns false
	 * on a non-200 status or any exception, and the outer finally shuts the client down in every
	 * case.
	 */
	private boolean downloadWAV(DriverAccount Acc,String CacheDir) {
		String URL = "http://"+Acc.SERVER_LAST_ACTIVE+":"+Integer.toString(Acc.JPortPhotoServer)+"/"+FileMethodURL;
        String FileName	= Integer.toString(this.AudioFile);
		if(CacheDir.length() == 0) return false;
		HttpClient httpclient = new DefaultHttpClient();
	    try {
      		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      		HttpPost httppost = new HttpPost(URL);
			// NO_WRAP keeps the encoded "Login:Password" on one line, as a header value needs.
			String credentials_enc = Base64.encodeToString( (Acc.Login + ":" + Acc.Password).getBytes(), Base64.NO_WRAP );
			httppost.addHeader("Authorization", "Basic " + credentials_enc);
			if(EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug( "=========>>downloadWAV "+URL);
      		// The numeric file id is the only request field.
      		reqEntity.addPart("KEY", new StringBody(Integer.toString(this.AudioFile)));
      		httppost.setEntity(reqEntity);
      		// Execute HTTP Post Request
      		HttpResponse response = httpclient.execute(httppost);
      	    int StatusCode = response.getStatusLine().getStatusCode();
      	    if(StatusCode!=200){
				if(EldeNoSettings.isPrintDebug)
					EldeNoSettings.PrintDebug( "=========>>downloadWAV StatusCode"+StatusCode);
      	    	return false;
			}
      	    
			if(EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug( "=========>>downloadWAV CODE 200");
            HttpEntity entity = response.getEntity();
            if (entity != null && CacheDir.length()>0) {
                // Drops any parameters after ';', e.g. "audio/mpeg; charset=x" becomes
                // "audio/mpeg".
                String mimeType = entity.getContentType().getValue().split(";")[0].trim();

				if(EldeNoSettings.isPrintDebug)
					EldeNoSettings.PrintDebug("=========>>downloadWAV DELETE FILE "+FileName);

                String MimiFileExtension = getFileExtByMimeType(mimeType); 
                if(MimiFileExtension.length()>0)
                	FileExtension=MimiFileExtension;
                // For AudioFile 42 and MIME type audio/3gpp, the saved name is "42.3gp".
                FileName = FileName+"."+FileExtension;
                InputStream inStream = null;
                try {
                	inStream = entity.getContent();
                    OutputStream output = null;

                    try{
                    	File mFile = new File(CacheDir, FileName);
                    	// An existing file is removed first. If the delete fails it is only
                    	// logged, and FileOutputStream then truncates the file anyway.
                    	if(mFile.exists()){
	                    	if(mFile.delete()){
								if(EldeNoSettings.isPrintDebug)
									EldeNoSettings.PrintDebug("=========>>downloadWAV DELETE FILE "+FileName);
	                    	}else
								if(EldeNoSettings.isPrintDebug)
								    EldeNoSettings.PrintDebug("=========>>downloadWAV ERROR DELETE FILE "+FileName);
                    	}
                		
						output = new FileOutputStream(mFile);

						try {
                			byte[] buffer = new byte[1024];

                			int length;
                			while ((length = inStream.read(buffer)) != -1) {
                			    output.write(buffer, 0, length);
                			}
                			output.flush();
						} finally {
							// Closing in finally keeps the file handle from staying open when a
							// read or write throws.
							output.close();
						}

                        // The outer finally closes the stream again and then consumes the entity,
                        // which releases the connection.
                        inStream.close();
						if(isAddToFilesCacheToDeleteList){
							EldeNoSettings.FilesCacheToDeleteList.add(CacheDir+FileName);		 
							if(EldeNoSettings.isPrintDebug)
							    EldeNoSettings.PrintDebug("=========>>downloadWAV add to delete list "+CacheDir+FileName);
						}
                		return true;
                    } catch (Exception e) {
            			e.printStackTrace();
						if(EldeNoSettings.isPrintDebug)
							EldeNoSettings.PrintDebug("=========>>downloadWAV ERROR "+FileName);
                		return false;
                    }
            	}finally {
                    if (inStream != null) {
                    	inStream.close();
                    }
                    entity.consumeContent();
                }

    		    
            } else {
				if(EldeNoSettings.isPrintDebug)
					EldeNoSettings.PrintDebug("=========>>WAV downloaded"+CacheDir+Integer.toString(this.AudioFile)+"."+this.FileExtension);
            	return true;
            }
        } catch (Exception e) {
        	e.printStackTrace();
			if(EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug("=========>>downloadWAV ERROR "+FileName);
    		return false;
        }catch(NoSuchFieldError nsfe){
			if(EldeNoSettings.isPrintDebug)
				EldeNoSettings.PrintDebug("=========>>downloadWAV NoSuchFieldError "+FileName);
        	return false;
        } finally {
        	// Runs after every outcome, including the early returns, so the client's connections
        	// are always released.
        	httpclient.getConnectionManager().shutdown();
        }
	}

}
