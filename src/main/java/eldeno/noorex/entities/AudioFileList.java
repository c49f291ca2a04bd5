/*
 * Loads lists of audio files and playback patterns from JSON, caches the WAV files in a
 * per-account folder on a background thread, and plays sequences of them through one MediaPlayer.
 * PlayOrderPattern picks the patterns whose ZakazPlace equals an order state and fills the shared
 * queue qAudioFileList with fixed files, digit files from AddDigits and a currency file from
 * AddCurrency; the completion listener then plays the queue head by head. A file can be queued
 * only after the download thread has set its CacheDir and isFileLoadedToCache, and nothing plays
 * until isLoadList and ENABLED are both true.
 */
package eldeno.noorex.entities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.models.AudioFile;
import eldeno.noorex.models.AudioFilePattern;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.ExternalStorage;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class AudioFileList extends ExternalStorage {
    /**
     * Both flags are only read here; PlayOrderPattern returns false until both are true.
     */
    public boolean isLoadList = false;
    public boolean ENABLED = false;

    /**
     * Filled by ParceJSON_FileList and read by the download thread, GetFileDigit and AddCurrency;
     * the download thread sets CacheDir and the cached flag on its elements.
     */
    public List<AudioFile> AudioFileList = null;
    public List<AudioFilePattern> AudioFilePatternList = null;
    private DriverAccount Acc = null;
    /**
     * Playback queue shared with the completion listener: index 0 is the file playing or about to
     * play, and the listener removes it when it finishes.
     */
    private List<AudioFile> qAudioFileList = null;
    /**
     * Entries are appended by AddOrderStatePlay and not removed anywhere in this class.
     */
    private List<TOrderStatePlay> OrderStatePlayList = null;
    /**
     * Created on first playback and reused; reset returns it to idle when a queue ends or fails.
     */
    private MediaPlayer mp = null;

    public AudioFileList(DriverAccount aAcc) {
        super();
        AudioFileList = null;
        AudioFileList = new ArrayList<AudioFile>();
        AudioFilePatternList = null;
        AudioFilePatternList = new ArrayList<AudioFilePattern>();
        OrderStatePlayList = new ArrayList<TOrderStatePlay>();
        Acc = aAcc;
    }
    

    public void AddOrderStatePlay(int aOrderKey, int aOrderState)
    {
    	TOrderStatePlay item = new TOrderStatePlay();
    	item.OrderKey = aOrderKey;
    	item.OrderState = aOrderState;
    	item.PlayTime = System.nanoTime();
    	OrderStatePlayList.add(item);
    	
    }

    /**
     * Linear scan for a record with both the same order key and the same state; PlayOrderPattern
     * neither records nor checks key 0.
     */
    public boolean CheckOrderStatePlay(int aOrderKey, int aOrderState)
    {
        for (int i = 0; i < OrderStatePlayList.size(); i++)
        {
            TOrderStatePlay OSPlay = OrderStatePlayList.get(i);
            if (OSPlay.OrderKey == aOrderKey && OSPlay.OrderState == aOrderState)
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * Appends entries with a positive KEY to AudioFileList without clearing it first. Any JSON
	 * error returns false, but entries parsed before it remain. A non-empty DI marks the file as a
	 * digit for GetFileDigit.
	 */
	public boolean  ParceJSON_FileList(String aString) 
	{
		
		boolean b = false;
		JSONObject json;
		JSONArray items;
		try {
			json = new JSONObject(aString);
			items = json.getJSONArray("FILELIST");
			
			for (int i = 0; i < items.length(); i++) 
			{

				JSONObject item = items.getJSONObject(i);
				AudioFile file = new AudioFile();

				file.AudioFile = TypeUtils.strToInt(item.optString("KEY", "0"));
                
                // The server time plus Acc.ServerTimeDiff; the download thread treats a cached
                // file as current only if its last-modified time is later than this.
                file.DateUpdate = TypeUtils.dateTimeStringToLong(item.optString("UP", ""))+Acc.ServerTimeDiff;

				String si =item.optString("DI", "");
				if (si.length() > 0) {
                    file.isDigit = true;
                    file.Digit = TypeUtils.strToInt(si);
                }
				// AddCurrency compares TextIndex against the currency word forms to choose a file.
				file.TextIndex =item.optString("TI", "0");

				if (file.AudioFile > 0)
				{
					AudioFileList.add(file);
					b=true;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
            LogUtils.log("OWAV ParceJSON_FileList "+aString);
            return false;
		}
		return b;
	}
	/**
	 * Appends every entry of PATTERNSLIST without clearing the list and without filtering on KEY;
	 * returns true when at least one entry was added, and false on a JSON error, keeping entries
	 * added before it.
	 */
	public boolean  ParceJSON_PatternsList(String aString) 
	{
		boolean b = false;
		JSONObject json;
		JSONArray items;
		try {
			json = new JSONObject(aString);
			items = json.getJSONArray("PATTERNSLIST");
			for (int i = 0; i < items.length(); i++) 
			{

				JSONObject item = items.getJSONObject(i);
				AudioFilePattern file = new AudioFilePattern();

				file.AudioFile = TypeUtils.strToInt(item.optString("KEY", "0"));
				file.AudioPatternType  =TypeUtils.strToInt(item.optString("APT", "0"));
				// Pos is stored, but PlayOrderPattern walks the patterns in list order and does
				// not read it.
				file.Pos = TypeUtils.strToInt(item.optString("POS", "0"));
				file.ZakazPlace = TypeUtils.strToInt(item.optString("ZP", "0"));

				AudioFilePatternList.add(file);
				b=true;

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return b;
	}

    public void DownloadFiles()
    {
    	try 
    	{
    	  new AsyncTaskDownloadFiles().start();
    	} catch (IllegalThreadStateException e)
    	{
    		
    	}
    }

    /**
     * Returns the folder path with a trailing slash, creating the folder if needed, or an empty
     * string when external storage is absent or the folder cannot be created; the download thread
     * stops on an empty result.
     */
    private String getCacheDir(String aAccountKey) {
        if (!isExternalStoragePresent()) {
            return "";
        }
        String Cachedir = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/audiocache/"+aAccountKey+"/";
        File f = new File(Cachedir);
        if (!f.exists() && !f.mkdirs()) {
            Cachedir = "";
        }
        return Cachedir;
    }

    /**
     * File.canRead is false both for a missing file and for an unreadable one, so either counts as
     * absent.
     */
    public Boolean isFileExsist(String name) 
	{
       File f = new File(name);
       if (f.canRead()) return true; else return false;
	}

	/**
	 * Makes two passes over AudioFileList: the first sets each file's CacheDir and counts files
	 * not yet cached, the second downloads only those and broadcasts progress after each attempt.
	 */
	private class AsyncTaskDownloadFiles extends Thread
	{
		@Override
		public void run() {
			String dirpath = getCacheDir(Integer.toString(Acc.accountInnerKey));
			if (dirpath.length() == 0) return;
			int need_download = 0;
			//проверим что есть и сколько надо загрузить
			for (int i = 0; i < AudioFileList.size(); i++) 
		    {
				AudioFile file = AudioFileList.get(i);
                // Set on every file, cached or not, because playback builds its path as CacheDir
                // plus the key plus ".wav".
                file.CacheDir = dirpath;
                String s = dirpath+Integer.toString(file.AudioFile)+".wav";
				if (isFileExsist(s))
				{
                    File f = new File(s);
                    if (f.canRead()) {
						Long l =  f.lastModified();
						// A cached copy whose time is not later than the update time counts as
						// missing; a file flagged in an earlier run stays flagged.
						if (file.DateUpdate < l) {
                            file.isFileLoadedToCache = true;
                            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");

                            LogUtils.log("WAV exists"+s + " time="+format.format(l));

                        }
                    }
				}
				if (!file.isFileLoadedToCache)
				{
					need_download++;
				}
		    }

			if (need_download > 0)
			{
				int downloaded = 0;
				int fault = 0;
				//загрузим что не хватает
				for (int i2 = 0; i2 < AudioFileList.size(); i2++) 
				{
					AudioFile file2 = AudioFileList.get(i2);
					if (!file2.isFileLoadedToCache)
					{
						file2.isFileLoadedToCache = file2.DownloadFile(Acc);
						
						if (file2.isFileLoadedToCache)
						{
							downloaded++;
						} else
						{
							fault++;
						}
						// Sent after every attempt with running totals: with 4 files needed and
						// the second one failing, the second broadcast carries 4, 1 and 1.
						Intent intent = new Intent(MessageServiceAction.ACTIVITY.name());
						   intent.putExtra("WAVE_LOAD_PROGRESS",need_download);
						   intent.putExtra("FILE_LOADED",downloaded);
						   intent.putExtra("FILE_ERROR",fault);
					       LocalMessageService.sendBroadCast(intent);
					}
				}
				
			};
		}
	}
	
	
	/**
	 * Queues the audio for one order state and starts playing it. Returns true when something was
	 * queued or the pair had already played, and false when disabled, when nothing matched or when
	 * the first file could not be prepared. aDigit feeds both number patterns: type 3 queues the
	 * number alone, type 7 the number followed by a currency file.
	 */
	public boolean PlayOrderPattern(int aOrderKey, int aOrderState, int aDigit)
{
    if (!isLoadList) return false;
	if (!ENABLED) return false;

    LogUtils.log("PlayOrderPattern OrderState="+Integer.toString(aOrderState));
    // Key 0 skips both the already-played check and the record below, so such calls can repeat.
    if (aOrderKey!=0)
    {
        boolean f = CheckOrderStatePlay(aOrderKey,aOrderState);
        if (f)
        {
           LogUtils.log("PlayOrderPattern Already Played OrderState="+Integer.toString(aOrderState)+" OrderKey="+Integer.toString(aOrderKey));
           return true;
        }
    }
	
	if (qAudioFileList ==null)  qAudioFileList = new ArrayList<AudioFile>();
	
	for (int p = 0; p < AudioFilePatternList.size(); p++) 
	{
		AudioFilePattern pattern = AudioFilePatternList.get(p);
		// Each matching pattern appends to the same queue, so the final sequence follows the order
		// of AudioFilePatternList.
		if (pattern.ZakazPlace == aOrderState)
		{
			if (pattern.AudioPatternType == 1) 
			{//ставим в очередь загруженные файлы шаблона
				for (int j = 0; j < AudioFileList.size(); j++) 
			    {
					AudioFile file = AudioFileList.get(j);
					// Only cached files whose key equals the pattern's are queued; an uncached one
					// is skipped without notice.
					if (file.isFileLoadedToCache)
                    {
                        if (file.AudioFile == pattern.AudioFile)
                        {
                            qAudioFileList.add(new AudioFile(file));
                        }
                    }
			    }
			}
			if (pattern.AudioPatternType == 3) 
			{//формируем очередь числа оператора !!! НЕ СКЛОНЕНИЯ ПОДДЕРЖИВАЕМ ТОЛЬКО МУЖСКОЙ РОД
				AddDigits(aDigit,qAudioFileList,"M");
			}
			
			if (pattern.AudioPatternType == 7) 
			{//формируем очередь стоимость заказа
				AddDigits(aDigit,qAudioFileList,"M");
				AddCurrency(aDigit,qAudioFileList,"ru");
			}
		}
	}
	
	// Returning here leaves the pair unrecorded, so a later call made after the downloads finish
	// can still play it.
	if (qAudioFileList.size() == 0)return false;
    if (aOrderKey!=0) AddOrderStatePlay(aOrderKey,aOrderState);
    if (mp != null)
	{
        boolean f=false;
        try {f = mp.isPlaying();} catch (IllegalStateException e) {e.printStackTrace();}
        // While a sequence is playing, the new files stay appended to the queue, and the
        // completion listener reaches them after the current ones.
        if (f) {
            return true;
        }
    }
    if (mp==null) mp = new MediaPlayer();
    // The listener is set again on each call. It first drops the finished head, then prepares and
    // starts the next file; on any error, or when the queue is empty, it clears the queue and
    // resets the player.
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                qAudioFileList.remove(0);
            } catch (IndexOutOfBoundsException e) {
                LogUtils.log("MediaPlayer onCompletion remove error");
            }

            if (qAudioFileList.size() > 0)
            {
                AudioFile file = qAudioFileList.get(0);
                LogUtils.log("MediaPlayer next file id="+Integer.toString(file.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
                try {
                    mp.reset();
                    mp.setDataSource(file.CacheDir+Integer.toString(file.AudioFile)+".wav");
                    mp.prepare();
                    mp.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    qAudioFileList.clear();
                    mp.reset();
                    LogUtils.log("MediaPlayer IOException file id="+Integer.toString(file.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
                } catch (java.lang.IllegalStateException e) {
                    LogUtils.log("MediaPlayer java.lang.IllegalStateException file id="+Integer.toString(file.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
                    qAudioFileList.clear();
                    mp.reset();
                }

            } else
            {
                qAudioFileList.clear();
                mp.reset();
                LogUtils.log("MediaPlayer end list");
            };
        }
    });

    AudioFile file = qAudioFileList.get(0);
    try {
        mp.setDataSource(file.CacheDir+Integer.toString(file.AudioFile)+".wav");
        mp.prepare();
    } catch (IOException e) {
        e.printStackTrace();
        qAudioFileList.clear();
        mp.reset();
        return false;
    } catch (java.lang.IllegalStateException e7) {
        LogUtils.log("MediaPlayer java.lang.IllegalStateException file id="+Integer.toString(file.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
        qAudioFileList.clear();
        mp.reset();
        return false;
    }
    mp.start();
    LogUtils.log("MediaPlayer starting file id="+Integer.toString(file.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
    return true;
}

	private class AsyncTaskPlayFiles extends Thread
	{
		int  CurFile = 0;
        List<AudioFile> qAudioFileList;
        public void Init(List<AudioFile> aAudioFileList)
        {
        	qAudioFileList = new ArrayList<AudioFile> (aAudioFileList);
        }

        @Override
		public void run() 
		{
		}	
	}
	
	/**
	 * Returns the first cached digit file whose Digit equals the code, or null, in which case the
	 * callers leave that sound out.
	 */
	private AudioFile GetFileDigit(int aDigit)
	{
        for (int p = 0; p < AudioFileList.size(); p++)
        {
            AudioFile file = AudioFileList.get(p);
		    if  (file.isDigit && file.isFileLoadedToCache) 
			    if (file.Digit == aDigit) return file;
		}
		return null;
	}


	/**
	 * Converts the absolute value of aDigit into digit-file codes, one group of three decimal
	 * digits at a time, and appends the files found to the queue, highest group first. Zero gives
	 * only code 0. Integer.MIN_VALUE stays negative after negation, so nothing is added for it.
	 */
	private void AddDigits(int aDigit,List<AudioFile> qAudioFileList,String aCase)
	{ //общая функция которая добавляет цыфры  в очередь
		int digit = aDigit;
		LogUtils.log("AddDigits d="+Integer.toString(digit));
		
		List<AudioFile> SubList = new ArrayList<AudioFile>();

		if (digit < 0) digit =- digit;
		if (digit == 0) 
		{
				    int startFile = 0;
				    AudioFile file = GetFileDigit(startFile);
				    if (file != null) 
				    {	    
				      AudioFile fileNew = new AudioFile(file);
				      fileNew.Pos = 0;
				      SubList.add(fileNew);
				    }
		} else
		{

			
		int pos = 0;
		int Rank = 0;

		// Each pass handles the lowest remaining three-digit group. pos and Rank both count groups
		// from 1 for the lowest, and a group equal to 0 adds nothing, not even its rank code.
		while (digit>0)
		{
			pos = pos+1;
			Rank = Rank + 1;

			int d1 = 0;
			int d2 = 0;
			int d3 = 0;

            int Hundred = 0;
            int Dozen = 0;
            int Units = 0;

			//введем фактически разрядность от 1 до 3.....на большее не рассчитывали
			Hundred = digit % 1000;//трехзначная зона
			digit = (digit - Hundred) / 1000;
			if (Hundred > 0) 
			{
				
					Units = Hundred % 10;
					// For 345 this gives Units 5, Dozen (345 - (5 + 300)) / 10 = 4 and Hundred 3.
					Dozen = (Hundred - (Units + (Hundred - (Hundred % 100)))) / 10;
					Hundred = (Hundred - Hundred % 100) / 100;

					
				 // A tens digit of 1 folds into Units as 10 to 19, so the dozen switch has no case
				 // 1 and the units switch picks one code for the whole teen.
				 if  (Dozen == 1)
					 Units = Units + Dozen * 10;
					
				
				 
				 switch (Hundred)
				 {
				 case 1: d1= 30;break;
				 case 2: d1= 31;break;
				 case 3: d1= 32;break;
				 case 4: d1= 33;break;
				 case 5: d1= 34;break;
				 case 6: d1= 35;break;
				 case 7: d1= 36;break;
				 case 8: d1= 37;break;
				 case 9: d1= 38;break;
				 }
				 
				 if (d1 != 0) 
				 {
				    AudioFile file = GetFileDigit(d1);
				    if (file != null) 
				    {	    
				      AudioFile fileNew = new AudioFile(file);
				      fileNew.Pos = pos;
				      SubList.add(fileNew);
				    }
				 }
				 switch (Dozen)
				 {
			     case 2: d2 = 22;break;
			     case 3: d2 = 23;break;
			     case 4: d2 = 24;break;
			     case 5: d2 = 25;break;
			     case 6: d2 = 26;break;
			     case 7: d2 = 27;break;
			     case 8: d2 = 28;break;
			     case 9: d2 = 29;break;
				 }
				 if (d2 != 0) 
				 {
					 AudioFile file = GetFileDigit(d2);
					 if (file != null) 
					 {	    
					      AudioFile fileNew = new AudioFile(file);
					      fileNew.Pos = pos;
					      SubList.add(fileNew);
					 }
				 }

			   // Rank 2 always takes the alternate codes for units 1 and 2; rank 1 takes them only
			   // when aCase is "F", and PlayOrderPattern always passes "M".
			   switch (Units)
			   {
			   case 1: if ((Rank == 2) || (Rank == 1 && aCase.equals("F"))) d3 = 2;else d3 = 1;break;//тысяча и женский род
			   case 2: if ((Rank == 2) || (Rank == 1 && aCase.equals("F"))) d3 = 3;else d3 = 4;break;//тысяча и женский род
		       case 3: d3 = 5;break;
		       case 4: d3 = 6;break;
		       case 5: d3 = 7;break;
		       case 6: d3 = 8;break;
		       case 7: d3 = 9;break;
		       case 8: d3 = 10;break;
		       case 9: d3 = 11;break;
		       case 10: d3 = 12;break;
		       case 11: d3 = 13;break;
		       case 12: d3 = 14;break;
		       case 13: d3 = 15;break;
		       case 14: d3 = 16;break;
		       case 15: d3 = 17;break;
		       case 16: d3 = 18;break;
		       case 17: d3 = 19;break;
		       case 18: d3 = 20;break;
		       case 19: d3 = 21;break;
			   }
			   if (d3 != 0) 
			   {	    
				    AudioFile file = GetFileDigit(d3);
				    if (file != null) 
				    {	    
				      AudioFile fileNew = new AudioFile(file);
				      fileNew.Pos = pos;
				      SubList.add(fileNew);
				    }
			   }

			   int d4 =0;
			   // Groups from 2 up add a rank code chosen by Units: one code for 1, another for 2
			   // to 4, and a third for 0 and 5 to 19. For 21000, group 2 is 21, so Units is 1 and
			   // the code is 40. An int has at most four groups, so ranks 5 to 7 are never
			   // reached.
			   switch (Rank)
			   {
			   case 2:
                   if (Units == 1) {
                       d4 = 40;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 41;
                       } else {
                           d4 = 39;
                       }
                   }
                   break;
			   case 3:
                   if (Units == 1) {
                       d4 = 42;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 43;
                       } else {
                           d4 = 44;
                       }
                   }
                   break;
			   case 4:
                   if (Units == 1) {
                       d4 = 46;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 47;
                       } else {
                           d4 = 45;
                       }
                   }
                   break;
			   case 5:
                   if (Units == 1) {
                       d4 = 49;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 50;
                       } else {
                           d4 = 48;
                       }
                   }
                   break;
			   case 6:
                   if (Units == 1) {
                       d4 = 52;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 53;
                       } else {
                           d4 = 51;
                       }
                   }
                   break;
			   case 7:
                   if (Units == 1) {
                       d4 = 55;
                   } else {
                       if ((Units == 2) || (Units == 3) || (Units == 4)) {
                           d4 = 56;
                       } else {
                           d4 = 54;
                       }
                   }
                   break;
			   }
			   if (d4 != 0) 
			   {
				    AudioFile fileR = GetFileDigit(d4);
				    if (fileR != null) 
				    {	    
				      AudioFile fileNew = new AudioFile(fileR);
				      fileNew.Pos = pos;
				      SubList.add(fileNew);
				    }

			   }
			}
		}
		}
		if  (SubList.size() > 0) 
		{
			
			// Sorting by Pos in descending order puts the highest group first, and because
			// Collections.sort is stable, each group keeps its hundreds, tens, units and rank
			// order. 2015 becomes group 2 (codes 3 and 41), then group 1 (code 17).
			Collections.sort(SubList, new Comparator<AudioFile>() {
			           @Override
			           public int compare(AudioFile p1, AudioFile p2) {
			              return Integer.valueOf(p2.Pos).compareTo(p1.Pos);
			           }
			});
			
			for (int q = 0; q < SubList.size(); q++) 
	        {
				 AudioFile file =SubList.get(q);
				 AudioFile fileNew = new AudioFile(file);
			     qAudioFileList.add(fileNew);
	        }
		}

	}
	
	/**
	 * Appends one currency-word file chosen by TextIndex from the last digit lf and the last two
	 * digits ls of aDigit, stopping at the first cached file that fits; any language code other
	 * than "ru" adds nothing.
	 */
	private void AddCurrency(int aDigit,List<AudioFile> qAudioFileList,String aCaseLanguage )
	{
        LogUtils.log("AddCurrency d="+Integer.toString(aDigit));

		int lf = aDigit % 10;
		int ls = aDigit %100;

		if (aCaseLanguage.equalsIgnoreCase("ru"))
		{

			for (int i = 0; i < AudioFileList.size(); i++)
		    {
				 AudioFile file =AudioFileList.get(i);
				 if (!file.isFileLoadedToCache) continue;

				 // Endings 11 to 19 always take this first form: for 112, lf is 2 but ls is 12, so
				 // the form for 2 to 4 is skipped.
				 if (
				    ((lf == 0) || (lf >= 5) || ((ls > 10) && (ls < 20)))//0 и >= 5
					 && (file.TextIndex.equalsIgnoreCase("рублей")))	{qAudioFileList.add(new AudioFile(file));return;}
				 if ((lf == 1) && !((ls > 10) && (ls < 20))) {if ( (file.TextIndex.equalsIgnoreCase("рубль"))) {qAudioFileList.add(new AudioFile(file));return;}}
				 if (	(lf == 2 || lf == 3 || lf == 4) && !((ls > 10) && (ls < 20))
					 && ( file.TextIndex.equalsIgnoreCase("рубл¤")))
	                 {qAudioFileList.add(new AudioFile(file));return;}

		    }
	    }


	}
	
	
    /**
     * One record of a played order key and state, with the nanoTime at which it was recorded.
     */
    public class TOrderStatePlay
    {
        int OrderKey;
        int OrderState;
    	//moment of play 
        long PlayTime;
    }

	
}
