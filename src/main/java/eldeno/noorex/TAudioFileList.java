/*
 * Keeps the account's catalogue of voice clips and phrase rules, caches the clips on external
 * storage and speaks order announcements through one MediaPlayer. The two ParceJSON methods fill
 * AudioFileList and AudioFilePatternList from server JSON. DownloadFiles then runs a background
 * thread that marks clips already cached, fetches the rest and broadcasts progress.
 * PlayOrderPattern picks the rules that match an order state and expands them into a queue of
 * cached clips, using AddDigits and AddCurrency for number words and the currency word. It then
 * plays the queue clip by clip from a completion listener, and a non-zero order key with a given
 * state is announced at most once, tracked in OrderStatePlayList.
 */
package eldeno.noorex;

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

public class TAudioFileList extends TExternalStorage {
	
	/**
	 * PlayOrderPattern returns false unless both this flag and ENABLED are true.
	 */
	boolean isLoadList = false;
	boolean ENABLED = false;
	
	/**
	 * One announcement already made: order key and state, with the System.nanoTime moment it was
	 * recorded; CheckOrderStatePlay matches on key and state only.
	 */
	public class TOrderStatePlay {
		int OrderKey;
		int OrderState;
		long PlayTime;
	}	

	public List<TAudioFile> AudioFileList = null;
	public List<TAudioFilePattern> AudioFilePatternList = null;

	private DriverAccount Acc = null;
	/**
	 * Playback queue shared by PlayOrderPattern and the MediaPlayer completion listener; element 0
	 * is the clip being played and is removed when that clip finishes. Created lazily on the first
	 * play.
	 */
	private List<TAudioFile> qAudioFileList = null;
	private List<TOrderStatePlay> OrderStatePlayList = null;

	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	TAudioFileList(DriverAccount _Acc)
	{
		AudioFileList = null;
		AudioFileList = new ArrayList<TAudioFile>();
		
		AudioFilePatternList = null;
		AudioFilePatternList = new ArrayList<TAudioFilePattern>();

		OrderStatePlayList = new ArrayList<TOrderStatePlay>();
		
		Acc = _Acc;
		
	}
	/**
	 * PlayOrderPattern calls this only after it has built a non-empty queue, so each entry marks
	 * an announcement that was actually queued.
	 */
	public void AddOrderStatePlay(int OrderKey, int OrderState) {
		TOrderStatePlay p = new TOrderStatePlay();
		p.OrderKey = OrderKey;
		p.OrderState = OrderState;
		p.PlayTime = System.nanoTime();
		OrderStatePlayList.add(p);
		
	}
	/**
	 * Linear search over every recorded play for an exact key and state match; PlayTime is not
	 * consulted.
	 */
	public boolean CheckOrderStatePlay(int OrderKey, int OrderState) {
		boolean res = false;
		for (int i = 0; i < OrderStatePlayList.size(); i++) {
			TOrderStatePlay p = OrderStatePlayList.get(i);
			if (p.OrderKey == OrderKey && p.OrderState == OrderState) {
				res = true;
				break;
			}
		}
		return res;
	}
	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	public boolean ParceJSON_FileList(String inValue) {
		JSONArray jsonOrders;
		JSONObject row;
		boolean res = false;
		try {

		      // Reads the FILELIST array and appends one TAudioFile per row whose KEY parses above
		      // zero; rows with KEY 0 or no KEY are dropped. Returns true when at least one row
		      // was kept and false on any JSONException, while rows appended before the error stay
		      // in the list. Entries are added to whatever the list already holds.
		      JSONObject jObject = new JSONObject(inValue);
		      jsonOrders = jObject.getJSONArray("FILELIST");

		          for (int i = 0; i < jsonOrders.length(); i++) {
		            row = jsonOrders.getJSONObject(i);
		            TAudioFile pAudioFile = new TAudioFile();

		            
		            //  KEY - код файла
		            //  UP - дата обновления файла
		            //  DI - Означает что файл представляет из себя цифру
		            //  TI - Текст для отображения в сообщении
		            pAudioFile.AudioFile = EldeNoSettings.StrToInt(row.optString("KEY", "0"));
		            // UP is shifted by the account's ServerTimeDiff so the download thread can
		            // compare it with the local file's lastModified time.
		            pAudioFile.DateUpdate = EldeNoSettings.DateTimeStringToLong(row.optString("UP", ""))+Acc.ServerTimeDiff;
		            String DI = row.optString("DI", "");
		            // Only a non-empty DI marks the clip as a number word; GetFileDigit finds
		            // clips for AddDigits by this Digit code.
		            if (DI.length()>0) {
		            	pAudioFile.isDigit = true;
		            	pAudioFile.Digit = EldeNoSettings.StrToInt(DI);
		            }
		            // TI is the text that AddCurrency matches to pick the currency word.
		            pAudioFile.TextIndex = row.optString("TI", "0");
		            
		            if (pAudioFile.AudioFile > 0) {
		            	AudioFileList.add(pAudioFile);
		            	res = true;
		            }
		          }  

		} catch (JSONException e) {
		      e.printStackTrace();
		    	if (EldeNoSettings.isPrintDebug) {
		    		EldeNoSettings.PrintDebug("====>OWAV ParceJSON_FileList "+inValue);	    		
		    	}
			res = false;
		}
		return res;
	}	
	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	public boolean ParceJSON_PatternsList(String inValue) {
		JSONArray jsonOrders;
		JSONObject row;
		boolean res = false;
		try {

		      // Every PATTERNSLIST row is appended with no filtering, and missing fields default
		      // to 0. APT selects how PlayOrderPattern expands the rule, and ZP is compared with
		      // the order state there. Returns true if at least one row was added.
		      JSONObject jObject = new JSONObject(inValue);
		      jsonOrders = jObject.getJSONArray("PATTERNSLIST");

		          for (int i = 0; i < jsonOrders.length(); i++) {
		            row = jsonOrders.getJSONObject(i);
		            TAudioFilePattern pAudioPattern = new TAudioFilePattern();

		            
		            //  KEY - код файла
		            //  APT - Код типа фразы: 1-Файл, 3-Цифры, 7-Цифры с валютой
		            //  POS - Позиция в списке фраз
		            //  ZP - Состояние заказа
		            
		            pAudioPattern.AudioFile = EldeNoSettings.StrToInt(row.optString("KEY", "0"));
		            pAudioPattern.AudioPatternType = EldeNoSettings.StrToInt(row.optString("APT", "0"));
		            pAudioPattern.Pos = EldeNoSettings.StrToInt(row.optString("POS", "0"));
		            pAudioPattern.ZakazPlace = EldeNoSettings.StrToInt(row.optString("ZP", "0"));

		            AudioFilePatternList.add(pAudioPattern);
		            res = true;
		          }  

		} catch (JSONException e) {
		      e.printStackTrace();
			res = false;
		}
		return res;
	}	
	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	public void DownloadFiles() {
		try {
			// Each call starts a new thread that runs the cache scan and download below.
			AsyncTaskDownloadFiles UT = new AsyncTaskDownloadFiles();
			UT.start();
		} catch (IllegalThreadStateException e1) {
		}
	}

	private class AsyncTaskDownloadFiles extends Thread {

		AsyncTaskDownloadFiles() {

		}

		@Override
		public void run() {

			// The cache folder is per account. An empty path means storage is missing or the
			// folder could not be created, and then nothing is scanned or downloaded.
			String CacheDir = getCacheDir(Integer.toString(Acc.AccountInnerKey));
			if(CacheDir.length()!=0) {
				
				int UnloadCount = 0;
				for (int i = 0; i < AudioFileList.size(); i++) {
					TAudioFile pAudioFile = AudioFileList.get(i);
					// Stored on each clip because playback builds the file name as CacheDir plus
					// the clip code plus .wav, e.g. CacheDir + "15.wav" for code 15.
					pAudioFile.CacheDir = CacheDir;
					
					String filepath = CacheDir+Integer.toString(pAudioFile.AudioFile)+".wav";
	        	 	    File file = new File(filepath);
	        	 	    if (file.canRead()==true) {
	        	 	    	Long lastmodified = file.lastModified();
	        	 	    	// A cached file counts only if it was modified after the server's
	        	 	    	// update time; an older or unreadable file leaves the flag as it was,
	        	 	    	// so it is downloaded again.
	        	 	    	if (pAudioFile.DateUpdate<lastmodified) {
	        	 	    		pAudioFile.isFileLoadedToCache = true;
	        				    SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
	        	 	    		EldeNoSettings.PrintDebug("=========>>WAV exists"+filepath+" time="+formatterTime.format(lastmodified));
	        	 	    	}
	        	 	    }
	        	 	    
	        	 	    // Проверим все ли файлы загружены
	        	 	    if(!pAudioFile.isFileLoadedToCache)
	        	 	    	UnloadCount++;
				}
				// The second pass downloads only the clips still unmarked and broadcasts after
				// every attempt, with WAVE_LOAD_PROGRESS as the total to fetch. Example: with
				// UnloadCount 3, a success then a failure send (3, 1, 0) and then (3, 1, 1).
				if(UnloadCount>0) {
					int FILE_LOADED = 0;
					int FILE_ERROR = 0;
					for (int i = 0; i < AudioFileList.size(); i++) {
						TAudioFile pAudioFile = AudioFileList.get(i);
						if(!pAudioFile.isFileLoadedToCache) {
	        	 	    	pAudioFile.isFileLoadedToCache = pAudioFile.DownloadFile(Acc);
	        	 	    	if(pAudioFile.isFileLoadedToCache)
	        	 	    		FILE_LOADED++;
	        	 	    	else
	        	 	    		FILE_ERROR++;
	        	 	    	Intent intent = new Intent("TCPMsg").putExtra("WAVE_LOAD_PROGRESS", UnloadCount);
	        				intent.putExtra("FILE_LOADED", FILE_LOADED);
	        				intent.putExtra("FILE_ERROR", FILE_ERROR);
	        				EldeNoSettings.SendBroadCast(intent);
						}	
					}
				}
 					
			}
	      }
	}
	
	/**
	 * Builds external storage path + /o-taxi/audiocache/ + account key + / and creates it if
	 * needed; the trailing slash lets file names be appended directly. Returns an empty string
	 * when storage is absent or mkdirs fails.
	 */
	private String getCacheDir(String _AccountInnerKey) {
		String DirStr="";
		
		if(!isExternalStoragePresent())
			return "";

		DirStr = Environment.getExternalStorageDirectory().getPath();
		DirStr = DirStr + "/o-taxi/audiocache/" + _AccountInnerKey+"/";
		File dir = new File(DirStr);
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				DirStr = "";
			}
		}
				
		return DirStr;	
	}

	/**
	 * A missing file and one without read permission both give false.
	 */
	public Boolean isFileExsist(String filepath) {
		File file = new File(filepath);
		if (file.canRead()==false) {
			return false;
		}
		return true;
	}

	public boolean PlayOrderPattern(int OrderKey, int OrderState, int OrderPrice) {
		boolean res = false;
		// Returns true when the announcement was started, queued behind a running one, or already
		// made for this key and state. Returns false when disabled, when no cached clip matched,
		// or when the first clip could not be prepared.
		if(!isLoadList)	return res;
		if (!ENABLED) return res;
		if (EldeNoSettings.isPrintDebug) 
			EldeNoSettings.PrintDebug("====>PlayOrderPattern OrderState="+Integer.toString(OrderState));

		// Order key 0 skips the duplicate check and is never recorded, so such announcements can
		// repeat.
		if(OrderKey!=0) {
			if(CheckOrderStatePlay(OrderKey, OrderState)) {
				if (EldeNoSettings.isPrintDebug) 
					EldeNoSettings.PrintDebug("====>PlayOrderPattern Already Played OrderState="+Integer.toString(OrderState)+" OrderKey="+Integer.toString(OrderKey));
				return true;
			}
		}

		if(qAudioFileList==null) {
			qAudioFileList = new ArrayList<TAudioFile>();
		}
		
		
		// Matching rules are taken in list order. Type 1 queues every cached clip with the rule's
		// code, type 3 queues OrderPrice as words, and type 7 adds the currency word after the
		// number; other types add nothing.
		for (int i = 0; i < AudioFilePatternList.size(); i++) {
			TAudioFilePattern pAudioFilePattern = AudioFilePatternList.get(i);
			if(pAudioFilePattern.ZakazPlace==OrderState) {
				if(pAudioFilePattern.AudioPatternType==1) {
					// Добавляем файл в очередь проигрывания если он загружен в кэш
					for (int j = 0; j < AudioFileList.size(); j++) {
						TAudioFile pAudioFile = AudioFileList.get(j);
						if(pAudioFile.isFileLoadedToCache)
							if(pAudioFile.AudioFile==pAudioFilePattern.AudioFile) {
								qAudioFileList.add(new TAudioFile(pAudioFile));
							}
					}
				}
				if(pAudioFilePattern.AudioPatternType==3) {
					// Добавляем цифры
					AddDigits(OrderPrice, qAudioFileList, "M");
				}
				if(pAudioFilePattern.AudioPatternType==7) {
					// Добавляем цифры
					AddDigits(OrderPrice, qAudioFileList, "M");
					// Добавляем рубли
					AddCurrency(OrderPrice, qAudioFileList, "ru");
					
				}
			}
		}
		
		if(qAudioFileList.size()==0) {
			return false;
		}
		
		if(OrderKey!=0) {
			AddOrderStatePlay(OrderKey, OrderState);
		}
		
		// If a clip is already playing, the new clips now sit behind it in the queue and the
		// completion listener will reach them, so nothing more is started.
		boolean isPlaying = false;
		if(mp!=null) {
			try {
				isPlaying = mp.isPlaying();
			} catch(java.lang.IllegalStateException e) {
				e.printStackTrace();
			}
		}

		if(isPlaying) {
			return true;
		}


        if (mp == null)
        	mp = new MediaPlayer();
        
        // The listener is set again on every call. It drops the finished head of the queue and
        // prepares the next clip, or resets the player when the queue is empty so the next
        // setDataSource finds it in the Idle state.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Play next file in list
				try {
					qAudioFileList.remove(0);
				}
				catch(IndexOutOfBoundsException e) {
					if (EldeNoSettings.isPrintDebug) 
						EldeNoSettings.PrintDebug("====>MediaPlayer onCompletion remove error");
				}
					
				if(qAudioFileList.size()>0) {
					TAudioFile pAudioFile = qAudioFileList.get(0);
					if (EldeNoSettings.isPrintDebug) 
						EldeNoSettings.PrintDebug("====>MediaPlayer next file id="+Integer.toString(pAudioFile.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
					try {
						// The player is in the PlaybackCompleted state here, and MediaPlayer
						// requires a reset before a new data source can be set.
						mp.reset();
						mp.setDataSource(pAudioFile.CacheDir+Integer.toString(pAudioFile.AudioFile)+".wav");
				        mp.prepare();
						mp.start();
					} catch (IOException e) {
						e.printStackTrace();
						// A failure abandons the whole remaining queue and resets the player.
						qAudioFileList.clear();
						mp.reset();
						if (EldeNoSettings.isPrintDebug) 
							EldeNoSettings.PrintDebug("====>MediaPlayer IOException file id="+Integer.toString(pAudioFile.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
					} catch(java.lang.IllegalStateException e){
						if (EldeNoSettings.isPrintDebug) 
							EldeNoSettings.PrintDebug("====>MediaPlayer java.lang.IllegalStateException file id="+Integer.toString(pAudioFile.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
						qAudioFileList.clear();
						mp.reset();
					}
				}
				else {
					qAudioFileList.clear();
					mp.reset();
					if (EldeNoSettings.isPrintDebug) 
						EldeNoSettings.PrintDebug("====>MediaPlayer end list");
				}
				}
		});
        
		// Playback starts from the head of the queue with a synchronous prepare; if that fails,
		// the queue is cleared so the next call starts fresh.
		TAudioFile pAudioFile = qAudioFileList.get(0);
        try {
			mp.setDataSource(pAudioFile.CacheDir+Integer.toString(pAudioFile.AudioFile)+".wav");
	        mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		    qAudioFileList.clear();
		    mp.reset();
			return false;
		} catch(java.lang.IllegalStateException e){
			if (EldeNoSettings.isPrintDebug) 
				EldeNoSettings.PrintDebug("====>MediaPlayer java.lang.IllegalStateException file id="+Integer.toString(pAudioFile.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
		    qAudioFileList.clear();
		    mp.reset();
		    return false;
		}

		mp.start();
		if (EldeNoSettings.isPrintDebug) 
			EldeNoSettings.PrintDebug("====>MediaPlayer starting file id="+Integer.toString(pAudioFile.AudioFile)+" count="+Integer.toString(qAudioFileList.size()));
		
		return true;
	}

   private class AsyncTaskPlayFiles extends Thread {
	   int CurFile = 0;
	   List<TAudioFile> qAudioFileList;
	   
	   /**
	    * Init keeps its own copy of the given queue.
	    */
	   public void Init(List<TAudioFile> _qAudioFileList) {
		   qAudioFileList = new ArrayList<TAudioFile>(_qAudioFileList);
	   }
	   
        @Override
        public void run() {

        }
        

   }

	private MediaPlayer mp = null;
	/**
	 * Returns the first cached digit entry with this code, or null.
	 */
	private TAudioFile GetFileDigit(int Digit) {
		for (int i = 0; i < AudioFileList.size(); i++) {
			TAudioFile pAudioFile = AudioFileList.get(i);
			if(pAudioFile.isDigit && pAudioFile.isFileLoadedToCache) {
				if(pAudioFile.Digit==Digit)
					return pAudioFile;
			}
		}
		return null;
	}
	// Проговаривает число группами по три цифры
	// SEX - M,F
	// Коды слов: 0 - ноль, 1..21 - единицы и числа 10..19, 22..29 - десятки,
	// 30..38 - сотни, 39..56 - тысячи, миллионы и т.д. в нужной форме
	private void AddDigits(int Digits, List<TAudioFile> qAudioFileList, String SEX) {
		if (EldeNoSettings.isPrintDebug) 
			EldeNoSettings.PrintDebug("====>AddDigits d="+Integer.toString(Digits));
		List<TAudioFile> tmpAudioFileList = new ArrayList<TAudioFile>();

		int Value = Digits;
		if(Value<0)
			Value = - Value;
		int PosCount = 0;

		if(Value==0) {
			TAudioFile pAudioFile = GetFileDigit(0);
			if(pAudioFile!=null) {
				TAudioFile AF = new TAudioFile(pAudioFile);
				AF.Pos = PosCount;
				tmpAudioFileList.add(AF);
			}
		}
		else {
			// th counts three-digit groups from the right (1 units, 2 thousands, up to 7), and
			// PosCount tags every word with its group. Example 1234: group 234 gives codes 31, 23,
			// 6 at Pos 1, and group 1 with th 2 gives 2 and 40 at Pos 2.
			int th=0;
			while(Value>0) {
				PosCount++;
				th++;
				int d3=0,d4=0,d5=0;
				int gr = Value % 1000;
				Value = (Value - gr)/1000;
				// An all-zero group, such as the lower three digits of 5000, adds no words, not
				// even a scale word.
				if(gr>0) {
					d3 = (gr-gr%100)/100;
					d4 = gr%10;
					// d3 is hundreds, d5 tens, d4 units. When the tens digit is 1, d4 becomes
					// 10..19 so a single teen word is used with no tens word; e.g. gr=15 gives d3
					// 0, d5 1, d4 15, code 17.
					d5 = (gr-d3*100-d4)/10;
					if(d5==1) d4+=10;

					int nword = 0;
					switch(d3)
					{
					case 1: nword = 30; break;
					case 2: nword = 31; break;
					case 3: nword = 32; break;
					case 4: nword = 33; break;
					case 5: nword = 34; break;
					case 6: nword = 35; break;
					case 7: nword = 36; break;
					case 8: nword = 37; break;
					case 9: nword = 38; break;
					}
					if(nword!=0) {
						TAudioFile pAudioFile = GetFileDigit(nword);
						if(pAudioFile!=null) {
							TAudioFile AF = new TAudioFile(pAudioFile);
							AF.Pos = PosCount;
							tmpAudioFileList.add(AF);
						}
					}
					
					nword = 0;
					switch(d5)
					{
					case 2: nword = 22; break;
					case 3: nword = 23; break;
					case 4: nword = 24; break;
					case 5: nword = 25; break;
					case 6: nword = 26; break;
					case 7: nword = 27; break;
					case 8: nword = 28; break;
					case 9: nword = 29; break;
					}
					if(nword!=0) {
						TAudioFile pAudioFile = GetFileDigit(nword);
						if(pAudioFile!=null) {
							TAudioFile AF = new TAudioFile(pAudioFile);
							AF.Pos = PosCount;
							tmpAudioFileList.add(AF);
						}
					}
					
					nword = 0;
					switch(d4)
					{
					// One and two take the alternate codes 2 and 3 in the thousands group, and in
					// the units group when SEX is F; otherwise they take 1 and 4.
					case 1: if(th!=2 && (th!=1 || !SEX.equals("F"))) nword = 1; else nword = 2; break;
					case 2: if(th!=2 && (th!=1 || !SEX.equals("F"))) nword = 4; else nword = 3; break;
					case 3: nword = 5; break;
					case 4: nword = 6; break;
					case 5: nword = 7; break;
					case 6: nword = 8; break;
					case 7: nword = 9; break;
					case 8: nword = 10; break;
					case 9: nword = 11; break;
					case 10: nword = 12; break;
					case 11: nword = 13; break;
					case 12: nword = 14; break;
					case 13: nword = 15; break;
					case 14: nword = 16; break;
					case 15: nword = 17; break;
					case 16: nword = 18; break;
					case 17: nword = 19; break;
					case 18: nword = 20; break;
					case 19: nword = 21; break;
					}
					if(nword!=0) {
						TAudioFile pAudioFile = GetFileDigit(nword);
						if(pAudioFile!=null) {
							TAudioFile AF = new TAudioFile(pAudioFile);
							AF.Pos = PosCount;
							tmpAudioFileList.add(AF);
						}
					}
					
					// The scale word depends on the group: d4 of 1, d4 of 2..4, or anything else
					// (teens and 0 included) each pick a different code. The units group (th 1)
					// gets none.
					nword = 0;
					switch(th)
					{
					case 2: if(d4==1) nword = 40; else if(d4==2 || d4==3 || d4==4) nword = 41; else nword = 39; break;
					case 3: if(d4==1) nword = 42; else if(d4==2 || d4==3 || d4==4) nword = 43; else nword = 44; break;
					case 4: if(d4==1) nword = 46; else if(d4==2 || d4==3 || d4==4) nword = 47; else nword = 45; break;
					case 5: if(d4==1) nword = 49; else if(d4==2 || d4==3 || d4==4) nword = 50; else nword = 48; break;
					case 6: if(d4==1) nword = 52; else if(d4==2 || d4==3 || d4==4) nword = 53; else nword = 51; break;
					case 7: if(d4==1) nword = 55; else if(d4==2 || d4==3 || d4==4) nword = 56; else nword = 54; break;
					}
					if(nword!=0) {
						TAudioFile pAudioFile = GetFileDigit(nword);
						if(pAudioFile!=null) {
							TAudioFile AF = new TAudioFile(pAudioFile);
							AF.Pos = PosCount;
							tmpAudioFileList.add(AF);
						}
					}
					
				}
			}
			if(tmpAudioFileList.size()>0) {
				// Groups were produced lowest first, so a descending sort on Pos puts the highest
				// group first. Collections.sort is stable, which keeps the hundreds, tens, units,
				// scale order inside each group: for 1234 the queue gets 2, 40, 31, 23, 6.
				Collections.sort(tmpAudioFileList, new Comparator<TAudioFile>() {
				@Override
				public int compare(TAudioFile o1, TAudioFile o2) {
				return Integer.valueOf(o2.Pos).compareTo(o1.Pos);
				}});
				
				for (int i = 0; i < tmpAudioFileList.size(); i++) {
					qAudioFileList.add(new TAudioFile(tmpAudioFileList.get(i)));
				}
			}
		}
	}
	/**
	 * Appends one currency word chosen from the last digit and the last two digits, and only for
	 * Lng ru. The first cached clip whose TextIndex matches the needed form wins, and if none
	 * matches, nothing is added.
	 */
	private void AddCurrency(int Digits, List<TAudioFile> qAudioFileList, String Lng) {
		if (EldeNoSettings.isPrintDebug) 
			EldeNoSettings.PrintDebug("====>AddCurrency d="+Integer.toString(Digits));

		int Lost = Digits%10;
		int Lost100 = Digits%100;
		if(Lng.equalsIgnoreCase("ru"))
		{
			for (int i = 0; i < AudioFileList.size(); i++) {
				TAudioFile pAudioFile = AudioFileList.get(i);
				if(!pAudioFile.isFileLoadedToCache) continue;
				// Example: 25 and 12 take this first form (last digit 5; last two 12 lie in
				// 11..19), while 21 takes the second and 23 the third.
				if(Lost==0 || Lost>=5 || (Lost100>10 && Lost100<20)) {
					if(pAudioFile.TextIndex.equalsIgnoreCase("рублей")) {
						qAudioFileList.add(new TAudioFile(pAudioFile));
						return;
					}

				}
				else if(Lost==1) {
					if(pAudioFile.TextIndex.equalsIgnoreCase("рубль")) {
						qAudioFileList.add(new TAudioFile(pAudioFile));
						return;
					}
				}
				else if(Lost==2 || Lost==3 || Lost==4) {
					if(pAudioFile.TextIndex.equalsIgnoreCase("рубл\u00a4")) {
						qAudioFileList.add(new TAudioFile(pAudioFile));
						return;
					}
				}

			}
		}

	}

}
