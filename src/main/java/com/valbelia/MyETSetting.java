/*
 * Holds process-wide static configuration: storage folders, recording format, audio-effect and
 * recorder-source choices, and permission request codes. The fields are mutable statics, so a
 * change made by one screen is seen by every reader in the process.
 */
package com.valbelia;

import android.media.MediaRecorder.AudioSource;
import android.os.Environment;

public class MyETSetting {
    public static String LLAB_FOLDER = "LLabs";
    /**
     * Computed once when the class is initialized; the trailing slash lets callers append a file
     * name directly, as in storagePath + "ASAS-db.hmm".
     */
    public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LLAB_FOLDER + "/";
    public static String downloadPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + LLAB_FOLDER + "/";

    public static String RecorderCache = "wavcache";
    /**
     * In seconds: 3*24*60*60 = 259200.
     */
    public static int MAX_FILE_KEEP_TIME = 3*24*60*60; // 3 days

    /**
     * With 16-bit mono samples this rate gives 22050*2 = 44100 bytes of audio per second.
     */
    public static int FileSampleRate = 22050;
    public static int WavBitPerSample = 16;
    public static int Channel = 1;

    public static boolean ENABLE_HTTP_LOG = false;
    /**
     * A script function name, the only form a page's callback is written back in.
     */
    public static final String SCRIPT_NAME = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";

    public static boolean enable_hardware_audio_process = true;
    public static boolean settings_enable_automatic_gain_control = true;
    public static boolean settings_enable_noise_suppressor = true;
    /**
     * Starts as MIC; MyETViewSettings replaces it whenever a spinner entry is chosen.
     */
    private static int settings_recoder_mode = android.media.MediaRecorder.AudioSource.MIC;

    /**
     * Each request code has a distinct value, so a permission result can be matched to the request
     * that produced it.
     */
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_WRITE = 124;
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_READ = 123;
    static final int MYET_PERMISSION_RECORD_AUDIO = 125;
    static final int MYET_PERMISSION_ALL = 199;

    public static int getSettings_recoder_mode() {
        return settings_recoder_mode;
    }

    public static void setSettings_recoder_mode(int settings_recoder_mode) {
        MyETSetting.settings_recoder_mode = settings_recoder_mode;
    }

    /**
     * Returns an empty string for any source other than the five listed.
     */
    public static String getCurrStringOfRecMode() {
        String recmodestr = "";
        switch(getSettings_recoder_mode()) {
            case AudioSource.MIC:
                recmodestr = "MIC";
                break;
            case AudioSource.DEFAULT:
                recmodestr = "DEFAULT";
                break;
            case AudioSource.CAMCORDER:
                recmodestr = "CAMCORDER";
                break;
            case AudioSource.VOICE_RECOGNITION:
                recmodestr = "VOICE_RECOGNITION";
                break;
            case AudioSource.VOICE_COMMUNICATION:
                recmodestr = "VOICE_COMMUNICATION";
                break;
        }
        return recmodestr;
    }
}
