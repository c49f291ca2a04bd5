/*
 * Plays the app's notification sounds through one shared SoundPool and can also vibrate.
 * sndLoadDefault builds nine slots, one per entry of soundNames, and each slot holds a key 0..15
 * that sndGetResourceIdBykey turns into a raw resource. loadAudio must run before playSound,
 * because it creates the pool and loads every slot. sndSetIdByName and sndGetIdByName let callers
 * change or read a slot's key by name, and soundNamesLng holds a display label for each of the 16
 * keys. All state is static and shared by the whole process.
 */
package eldeno.noorex.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.utils.LogUtils;

public class SoundService {
	
	/**
	 * Number of selectable sound keys; it sizes soundNamesLng and matches the 16 cases of
	 * sndGetResourceIdBykey.
	 */
	public final static int WAV_COUNT = 16;
	public static String[] soundNamesLng; //названия звуков
	/**
	 * Slot names that playSound and the by-name lookups compare against; TSoundItem.type is an
	 * index into this array.
	 */
	public static String[] soundNames = { "SndMsgIn", "SndMsgOut", "SndAuth", "SndOrderUpdate",
		"SndOrderNew", "SndOrderNewFree", "SndError", "SndStatus", "SndIncomingOrder" };

	/**
	 * One sound slot: type indexes soundNames, resourceID holds a key 0..15 for
	 * sndGetResourceIdBykey rather than a raw resource id, and soundPoolID is the id
	 * SoundPool.load returned, -1 when nothing is loaded.
	 */
	public static class TSoundItem {
		public int type = 0;
		public int soundPoolID = -1;
		public int resourceID = -1;
	};
	/**
	 * Number of slots; every loop over soundList reads this many items, so the list must hold at
	 * least nine.
	 */
	private static final int SOUND_TYPE_COUNT = 9;
	public static List<TSoundItem> soundList;
    private static SoundPool soundPool;
    private static Vibrator currentVibrator;

	public static void loadAudio(Context ctx) {
		
		if (currentVibrator == null) {
	        currentVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); 
		}
        	
        // Releasing the old pool frees its loaded samples, and every slot is loaded again below,
        // so soundPoolID values from the old pool are not carried over.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        
        soundPool =  new SoundPool(5, AudioManager.STREAM_MUSIC, 0); // Maximum sounds played at once
        
        // The list is built only on the first call, so keys set through sndSetIdByName survive
        // later reloads.
        if (soundList == null) {
        	sndLoadDefault(ctx);
        }        
        
		for (int i = 0; i<SOUND_TYPE_COUNT; i++) {
			TSoundItem si = soundList.get(i);
			si.soundPoolID = -1;
			try {
				// A key outside 0..15 maps to -1 and the load fails. On failure soundPoolID stays
				// -1.
				si.soundPoolID = soundPool.load(ctx, sndGetResourceIdBykey(si.resourceID), 1);				
			}
			catch (Exception e) { 
				LogUtils.log("loadAudio soundPool.load failed");
			}
		}
		
        LogUtils.log("loadAudio");			
        return;
    }
	
	/**
	 * Sets a new key on the first slot whose name equals SoundName; an unknown name changes
	 * nothing. Playback picks up the new key only after the next loadAudio, because playSound uses
	 * the sample already loaded from the old key. soundList must already exist.
	 */
	public static void sndSetIdByName(String SoundName, int id) {
		for (int i = 0; i<SOUND_TYPE_COUNT; i++) {
			TSoundItem si = soundList.get(i);		
			if (soundNames[si.type].equals(SoundName)) {
                si.resourceID = id;
				break;
			}
		}
	}
	/**
	 * Returns the slot's key, or -1 when no slot has that name.
	 */
	public static int sndGetIdByName(String SoundName) {
		int soundID = -1;
		for (int i = 0; i<SOUND_TYPE_COUNT; i++) {
			TSoundItem si = soundList.get(i);		
			if (soundNames[si.type].equals(SoundName)) {
				soundID = si.resourceID;
				break;
			}
		}
		return soundID;
	}
	
	/**
	 * Maps a key to a raw resource id, and keys outside 0..15 give -1. Example: the default slot
	 * SndOrderNew holds key 4, which gives R.raw.boat_horn.
	 */
	public static int sndGetResourceIdBykey(int resourceId) {	
		switch (resourceId) {
		case 0:return R.raw.sndmsg;
		case 1: return R.raw.msgsent;
		case 2: return R.raw.auth;
		case 3: return R.raw.blip;
		case 4: return R.raw.boat_horn;
		case 5: return R.raw.plugin;
		case 6: return R.raw.status;
		case 7: return R.raw.system;
		case 8: return R.raw.sndmsg2;
		case 9: return R.raw.sndmsg3;
		case 10: return R.raw.silence;
		case 11: return R.raw.ring_ring;
		case 12: return R.raw.sonar;
		case 13: return R.raw.incoming_order;
		case 14: return R.raw.rington_simple;
		case 15: return R.raw.rington_old_phone;
		}
		return -1;	
	}	

	/**
	 * Slot i gets type i and key i, so each name starts on the sound with the same index.
	 * soundNamesLng then labels all 16 keys, some built from the localized Message string plus a
	 * number.
	 */
	public static void sndLoadDefault(Context ctx) {
		soundList = new ArrayList<TSoundItem>();
		soundNamesLng = new String[WAV_COUNT];
		
		for (int i = 0; i < SOUND_TYPE_COUNT; i++) {
			TSoundItem si = new TSoundItem();
			si.type = i;
			si.resourceID = i;
			soundList.add(si);
		}
		
		soundNamesLng[0] = ctx.getResources().getText(R.string.Message).toString() + " 1";
		soundNamesLng[1] = ctx.getResources().getText(R.string.Message).toString() + " 2";
		soundNamesLng[2] = "auth";
		soundNamesLng[3] = "blip2";
		soundNamesLng[4] = "boat horn";
		soundNamesLng[5] = ctx.getResources().getText(R.string.Message).toString() + " 3";
		soundNamesLng[6] = "blip";
		soundNamesLng[7] = ctx.getResources().getText(R.string.Message).toString() + " 4";
		soundNamesLng[8] = ctx.getResources().getText(R.string.Message).toString() + " 5";
		soundNamesLng[9] = ctx.getResources().getText(R.string.Message).toString() + " 6";
		soundNamesLng[10] = ctx.getResources().getText(R.string.Silence).toString();
		soundNamesLng[11] = ctx.getResources().getText(R.string.Message).toString() + " 7";
		soundNamesLng[12] = "sonar";
		soundNamesLng[13] = "incoming order";
		soundNamesLng[14] = "ringtone simple";
		soundNamesLng[15] = "ringtone old phone";
		
		LogUtils.log("sndLoadDefault");
	}

	/**
	 * Plays the first slot whose name equals soundName at full volume on both channels, priority
	 * 1, no loop and normal rate. SoundPool.play returns 0 on failure, for example when the slot's
	 * load failed and soundPoolID is -1. An unknown name plays nothing but still reaches the
	 * vibration step.
	 */
	public static void playSound(String soundName, boolean fForcePlay, boolean forceMute, Context ctx) {
		
		if (soundPool == null) {
			LogUtils.log("playSound soundPool==null " + soundName);
			return;
		}
		
		if (soundName.length() == 0) {
			LogUtils.log("playSound SoundName.length()==0");
			return;
		}

		int soundID = 0;
		for (int i = 0; i < SOUND_TYPE_COUNT; i++) {
			TSoundItem si = soundList.get(i);		
			if (soundNames[si.type].equals(soundName)) {
				soundID = soundPool.play(si.soundPoolID, 1, 1, 1, 0, 1);
				if (soundID == 0) {
					LogUtils.log("playSound failed " + soundName + " si.soundPoolID=" + Integer.toString(si.soundPoolID));
				}
				else {
					LogUtils.log("playSound success " + soundNames[si.type] + " " + soundName);
				}
				break;
			}
		}

		// Vibration does not depend on whether the sound played. Repeat index -1 runs the pattern
		// once, and currentVibrator was fetched by loadAudio, which the pool check above shows has
		// run.
		if (LocalSettings.isVibro) {
		     long[] pattern = {0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000};
		     currentVibrator.vibrate(pattern, -1); 
		}
	}
}
