/*
 * Loads a fixed set of named notification sounds into a SoundPool and plays them by name, followed
 * by a vibration pattern when the setting asks for one. SoundList holds one item per name in
 * SoundNames. Each item's ResourceID is a key from 0 to 13 that SndGetResourceIdBykey turns into a
 * raw resource, and SoundNamesLng labels the same key. SndLoadDefault must build SoundList before
 * the name lookups run. LoadAudio does this on first use and loads every sound, and PlaySound does
 * nothing until LoadAudio has created the pool.
 */
package eldeno.noorex;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class TSound {

    /**
     * Number of named slots, equal to the length of SoundNames; every loop over SoundList relies
     * on it.
     */
    private static final int SoundTypeCount = 9;
    /**
     * Number of selectable sound files: the range of keys SndGetResourceIdBykey maps and the
     * length of SoundNamesLng.
     */
    public static final int  WAVCount = 14;

    private static Vibrator CurrentVibrator = null;

    private static SoundPool ASoundPool = null;

    /**
     * Type indexes SoundNames, ResourceID is a key for SndGetResourceIdBykey, and SoundPoolID is
     * the pool's sample id, -1 until loaded.
     */
    public static class TSoundItem{
        int Type = 0;

        int SoundPoolID = -1;
        int ResourceID = -1;

    }

    public static List<TSoundItem> SoundList = null;

    static String SoundNames [] = {
            "SndMsgIn",
            "SndMsgOut",
            "SndAuth",
            "SndOrderUpdate",
            "SndOrderNew",
            "SndOrderNewFree",
            "SndError",
            "SndStatus",
            "SndIncomingOrder"
            };

    static String SoundNamesLng [];

    public static int SndGetResourceIdBykey(int Key) {
        switch (Key) {
            case 0: return R.raw.sndmsg;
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
            default: return -1;
        }
    }

    /**
     * Stores a key from 0 to 13, not a raw resource id, in the first slot with that name; an
     * unknown name changes nothing. SoundList must already exist, and the new sound is heard only
     * after LoadAudio reloads the pool.
     */
    public static void SndSetIdByName(String SoundName, int ID){
        for (int i = 0; i < SoundTypeCount; ++i){
            TSoundItem si = SoundList.get(i);

            if ( SoundNames[si.Type].equals(SoundName) ){
                si.ResourceID = ID;
                break;
            }
        }
    }

    /**
     * Returns the named slot's key, or -1 when no slot has that name.
     */
    public static int SndGetIdByName(String SoundName){
        for (int i = 0; i < SoundTypeCount; ++i){
            TSoundItem si = SoundList.get(i);
            if ( SoundNames[si.Type].equals(SoundName) ){
                return si.ResourceID;
            }
        }

        return -1;
    }

    /**
     * Replaces SoundList with defaults in which slot i uses key i, so keys 9 to 13 are reached
     * only through SndSetIdByName.
     */
    public static void SndLoadDefault(Context ctx) {

        SoundList = new ArrayList<TSoundItem>();
        SoundNamesLng = new String[WAVCount];

        for (int i = 0; i < SoundTypeCount; ++i) {
            TSoundItem si = new TSoundItem();
            si.Type = i;
            si.ResourceID = i;
            SoundList.add(si);
        }

        // Each label index matches the same key in SndGetResourceIdBykey, e.g. index 10 labels the
        // silence resource.
        SoundNamesLng[0] = ctx.getResources().getText(R.string.Message).toString() + " 1";
        SoundNamesLng[1] = ctx.getResources().getText(R.string.Message).toString() + " 2";
        SoundNamesLng[2] = "auth";
        SoundNamesLng[3] = "blip2";
        SoundNamesLng[4] = "boat horn";
        SoundNamesLng[5] = ctx.getResources().getText(R.string.Message).toString() + " 3";
        SoundNamesLng[6] = "blip";
        SoundNamesLng[7] = ctx.getResources().getText(R.string.Message).toString() + " 4";
        SoundNamesLng[8] = ctx.getResources().getText(R.string.Message).toString() + " 5";
        SoundNamesLng[9] = ctx.getResources().getText(R.string.Message).toString() + " 6";
        SoundNamesLng[10] = ctx.getResources().getText(R.string.Silence).toString();
        SoundNamesLng[11] = ctx.getResources().getText(R.string.Message).toString() + " 7";
        SoundNamesLng[12] = "sonar";
        SoundNamesLng[13] = "incoming order";

        if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>SndLoadDefault");
    }

    /**
     * The old pool is released before a new one is made, so each call reloads every sample from
     * the current keys. SoundList is built only when absent, so keys chosen earlier survive.
     */
    public static void LoadAudio(Context ctx) {

        if(CurrentVibrator==null) {
            CurrentVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if( ASoundPool!=null ) {
            ASoundPool.release();
            ASoundPool = null;
        }

        // At most five streams play at once, on the music stream.
        ASoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        if(SoundList==null) {
           SndLoadDefault(ctx);
        }


        for (int i = 0; i < SoundTypeCount; ++i) {

            TSoundItem si = SoundList.get(i);
            si.SoundPoolID = -1;

            // A failed load skips only this type, which keeps SoundPoolID -1.
            try {
                // load returns at once and decodes in the background, so play can fail until
                // decoding finishes; a key outside 0 to 13 maps to -1.
                si.SoundPoolID = ASoundPool.load(ctx, SndGetResourceIdBykey(si.ResourceID), 1);
            }catch (Exception e) {
                if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>LoadAudio ASoundPool.load failed");
            }
        }

        if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>LoadAudio");

    }


    /**
     * Plays the first type whose name matches. Unknown names play nothing, but vibration still
     * runs when EldeNoSettings.isVibro is set.
     */
    public static void PlaySound(String SoundName, boolean isVibro, boolean isFlashLight, Context ctx) {

        if (ASoundPool == null) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>PlaySound ASoundPool=="+"null" + " " + SoundName);
            return;
        }

        // Unlike an unknown name, an empty name returns before the vibration step, as does a
        // missing pool.
        if (SoundName.length() == 0) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>PlaySound SoundName.length()==0");
            return;
        }

        for (int i = 0; i < SoundTypeCount; ++i) {

            TSoundItem si = SoundList.get(i);

            if (!SoundNames[si.Type].equals(SoundName)) {
                continue;
            }

            // play returns 0 on failure, for example with SoundPoolID -1 or a sample still
            // loading.
            int id = ASoundPool.play(si.SoundPoolID, 1, 1, 1, 0, 1);

            if (id == 0) {
                if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>PlaySound failed " + SoundName + " si.SoundPoolID=" + Integer.toString(si.SoundPoolID));
            } else {
                if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>PlaySound success " + SoundNames[si.Type] + " " + SoundName);
            }

            break;
        }

        if (EldeNoSettings.isVibro) {
            int dot = 200;      // Length of a Morse Code "dot" in milliseconds
            int dash = 500;     // Length of a Morse Code "dash" in milliseconds
            int short_gap = 200;    // Length of Gap Between dots/dashes
            int medium_gap = 500;   // Length of Gap Between Letters
            int long_gap = 1000;    // Length of Gap Between Words
            // The first value is a delay, and later values alternate on and off, so the final
            // long_gap is silent time; the whole pattern lasts 5900 ms and plays once.
            long[] pattern = {
                    0,  // Start immediately
                    dot, short_gap, dot, short_gap, dot,    // s
                    medium_gap,
                    dash, short_gap, dash, short_gap, dash, // o
                    medium_gap,
                    dot, short_gap, dot, short_gap, dot, // s
                    long_gap
            };

            CurrentVibrator.vibrate(pattern, -1);

        }

    }

}
