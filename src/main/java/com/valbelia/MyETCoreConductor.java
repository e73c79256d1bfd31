/*
 * Runs a local HTTP command service that drives audio recording, playback and scoring, with an
 * ASASController doing the speech work. The inner CoreEventObserver receives each command string
 * with its JSON payload and returns a FlashGame XML reply. Every ASAS call is made under
 * ASASController.lock, and the teacher-wave player is guarded by the static lock. setup() hands
 * the observer to the server. start() then sets up ASAS on a background thread and starts the
 * server, after first waiting for a Firebase token when FCM is on. pause() stops all playback and
 * recording, and while paused every command gets an empty reply.
 */
package com.valbelia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbelia.asas.ASASController;
import com.valbelia.audio.MyETAudioPlayer;
import com.valbelia.audio.MyETAutoAudioRecorder;
import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.http.MyETHTTPLoader;
import com.valbelia.http.MyETHTTPServer;
import com.valbelia.http.MyETXMLFormat;
import com.valbelia.utils.Logging;
import com.valbelia.utils.MyETTime;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyETCoreConductor{

    /**
     * Created eagerly. setup() must register the observer with it before start() launches it.
     */
    private MyETHTTPServer httpServer = new MyETHTTPServer();
    private MyETAutoAudioRecorder recorder = null;

    /**
     * Built in the constructor with a reference back to this conductor. It is the only handler
     * given to the HTTP server.
     */
    private CoreEventObserver observer = null;
    private ASASController ASAS = null;
    private Logging logger = null;
    private Context appContext = null;

    /**
     * Set by PLAY_TEACHER_WAVE from "LineIdx" and used by GETSCORE to name the saved wav. If no
     * index was ever received, the name becomes "null.wav".
     */
    private String mStrCurrentSentenceIdx = null;

    private String gcm_register_id = "";
    private String fcm_token = "";

    /**
     * Set to -1 by CLEAR and to 1 by LOG. getInt("EnableRecord") reports it to the server.
     */
    private int storageStdArray = -1;
    /**
     * Reported as the Type attribute of GETSTATUS. Only STARTREC assigns it.
     */
    private MyETXMLFormat.AudioRecordingType rec_type = MyETXMLFormat.AudioRecordingType.STARTREC;
    /**
     * Passed to ASAS.GETSCORE. SetSentenceFormat sets it true only for the value "zh_CN".
     */
    private boolean isSentenceFormatCN = false;
    private MyETView.UIEventObserver UICallback;
    /**
     * Cleared by RENEW and set by STARTREC. GETSCORE returns Score -1 unless it is true.
     */
    private boolean didRenewThenRecord = false;
    /**
     * When true, start() does not launch the server until FirebaseInstanceId returns a non-null
     * token.
     */
    private boolean usingFCM = true;

    /**
     * Holds the recording most recently fetched by GETSCORE.
     */
    private byte[] currentStudentArray;
    /**
     * Static, so one monitor is shared by all instances. It guards currentPlayer across pause,
     * PLAY_TEACHER_WAVE and STOPPLAY.
     */
    public static Object lock = new Object();
    MyETAudioPlayer currentPlayer = null;
    /**
     * While true, CoreEventObserver.onEvent answers every command with an empty reply.
     */
    public boolean isPause = false;

    public MyETCoreConductor() {
        observer = new CoreEventObserver(this);
        recorder = new MyETAutoAudioRecorder();
        ASAS = new ASASController();
    }

    /**
     * appContext is used for the connectivity check in PLAY_SOUND and for the recorder cache in
     * GETSCORE. Call this before those commands arrive.
     */
    public void setContext(Context context)
    {
        appContext = context;
    }

    public int getHTTPServerPort() {
        return httpServer.getCurrentPort();
    }

    public String getASASVer() {
        return ASAS.getASASLibVersion();
    }

    public void setUsingFCM(boolean _usingFCM){
        usingFCM = _usingFCM;
    }


    /**
     * Stores the UI callback, which LoadWebPage, PLAY_SOUND, LOG and getString("URL") rely on. It
     * returns whatever the server's setup returns.
     */
    public Boolean setup(Context context, MyETView.UIEventObserver _callback) {
        UICallback = _callback;

        Boolean b = httpServer.setup(observer);

        Log.i("MyETCoreConductor", "http server setup success = " + b);

        return b;
    }

    /**
     * Returns at once. The ASAS setup and server launch happen on a new thread, so the server may
     * not be listening yet when this returns.
     */
    public void start() {
        (new Thread( new Runnable (){
            @Override
            public void run() {
                // If ASAS setup fails, the server is never started and only an error is logged.
                if (ASAS.setup()) {
                    Log.i("MyETCoreConductor","ASAS.setup return true");
                    if(usingFCM) {
                        String id = FirebaseInstanceId.getInstance().getToken();
                        if (id != null) {
                            httpServer.start();
                            Log.i("MyETCoreConductor", "httpServer.start()");
                        } else {
                            Log.e("MyETCoreConductor", "FirebaseInstanceId token is null!!");
                            // Polls once a second until a token appears. An interrupt is logged
                            // and the loop keeps going, so only a non-null token ends it.
                            while(id == null){
                                Log.i("MyETConductor", "retry getToken after 1 sec");
                                try {
                                    Thread.sleep(1000);
                                    id = FirebaseInstanceId.getInstance().getToken();
                                } catch (InterruptedException e) {
                                    Log.e("MyETCoreConductor", "InterruptedException");
                                }

                            }
                            Log.i("MyETCoreConductor", "finally we have Firebase ID. Start HTTP server");
                            httpServer.start();

                        }
                    }else{
                        httpServer.start();
                        Log.i("MyETCoreConductor", "httpServer.start() without FCM Token");
                    }
                } else
                    Log.e("MyET Setup" , "ASAS init fail");
                }
            })).start();
        // Cleared on the calling thread right away, not after the server has started.
        isPause = false;
    }

    public void resume(){
        isPause = false;
    }

    /**
     * Stops the teacher-wave player and any PLAY_SOUND playback under the shared lock, then stops
     * the recorder. Setting isPause makes later commands get empty replies until resume() or
     * start().
     */
    public void pause(){
        synchronized(lock){
            if(currentPlayer != null) currentPlayer.stop();
            stopSound(false);
        }
        recorder.stopRecording();
        isPause = true;
    }

    public void stop(){
        recorder.stopRecording();
        httpServer.close();
    }

    /**
     * Does nothing until a LOG command has created the logger.
     */
    public void webLog(String message) {
        if (logger != null) {
            logger.Log("Web: " + message, "Web: " + message, "Info");
        }
    }

    /**
     * Starts one downloader thread per sentence, waits for them, and on success gives ASAS the
     * local file names in sentence order. Returns false if the downloads run past the deadline.
     */
    private Boolean preload(JSONObject _json) throws JSONException {
        Boolean b = true;
        JSONArray SentencesArray = _json.getJSONArray(MyETXMLFormat.SENTENCES_TAG);
        MyETHTTPLoader[] loaders = new MyETHTTPLoader[SentencesArray.length()];
        JSONObject aItem;

        for (int i = 0; i < SentencesArray.length(); i++) {
            aItem = SentencesArray.getJSONObject(i);
            Log.d("PRELOAD", "Index " + aItem.getString("Index") + " " + aItem.getString("OWVUrl"));
            // local file name is built from the last two path segments of the URL
            String url = aItem.getString("OWVUrl");
            String filename;
            String[] names = url.split("/");
            // For example, ".../lesson12/s3.owv" becomes the file "lesson12_s3.owv" in the storage
            // path.
            if (names.length > 1){
                filename = names[names.length-2] + "_" + names[names.length-1];
                Log.d("PRELOAD", "filename = " + filename);
                loaders[i]= new MyETHTTPLoader(url, MyETSetting.storagePath, filename, "audio/owv");
                loaders[i].start();
            }

        }

        // The loop below polls without sleeping. A loader counts as finished if it reports
        // progress 100 or its thread has ended, so a download that ends early also counts as done.
        Boolean allFinished = false;
        long startTime = MyETTime.now();

        // wait until every loader is complete or no longer running, at most 50 seconds
        while (!allFinished && MyETTime.now() - startTime < 50000) {
            allFinished = true;
            for (int i = 0; i < loaders.length; i++) {
                if (loaders[i].progress() != 100) {
                    if (loaders[i].isAlive()){
                        allFinished = false;
                    }
                }
            }
        }

        // On timeout every loader is told to stop and ASAS gets no file list.
        if (!allFinished) {
            Log.e("PRELOAD", "Stop by timeout ");
            for(int i=0;i<loaders.length;i++)
                loaders[i].stopDownload();
            b = false;
        } else if (ASAS != null) {
            String[] fileNames = new String[loaders.length];
            for(int i=0;i<loaders.length;i++)
                fileNames[i] = loaders[i].getFileName();
            ASAS.setPreloadFiles(fileNames);
        }

        return b;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null manager or a null list gives
     * false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {

            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    Log.w("INTERNET:", String.valueOf(i));
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.w("INTERNET:", "connected!");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both are non-null only while playSound is playing. stopSound uses them to end playback
     * early.
     */
    MyETPlayerListener mp3Completer;
    MediaPlayer mp3Player;
    /**
     * Blocks the calling thread until the sound completes, stopSound signals, or 120 seconds pass.
     * Any exception makes it return false.
     */
    private boolean playSound(JSONObject _json) {
        try {
            String filename;
            String url = "";

            String isAppCacheEnabled = _json.getString("IsEnableOffCache").toLowerCase();
            filename = _json.getString("File");
            url = _json.getString("Url");
            Log.d("PlaySound", "filename = " + filename + ", url = " + url);
            // Rejects file names that would resolve outside the storage folder before anything is
            // downloaded or read.
            if (!isInsideFolder(MyETSetting.storagePath, filename)) {
                Log.e("PlaySound", "file name leaves storage folder: " + filename);
                return false;
            }
            MyETHTTPLoader loader = new MyETHTTPLoader(url, MyETSetting.storagePath, filename, "");
            boolean isAudioFileCached = loader.hasDownloadedBefore();
            boolean isInternetAvailable = isNetworkAvailable(appContext);
            Log.d("PlaySound", "is AudioFileCached: " + isAudioFileCached);
            Log.d("PlaySound", "isInternetAvailable: " + isInternetAvailable);
            Log.d("PlaySound", "isAppCacheEnabled: " + isAppCacheEnabled);
            // The sound is skipped only when the file is not cached, no network is up, and
            // IsEnableOffCache is "true". In that case it returns true without playing.
            if(isAudioFileCached || isInternetAvailable || !isAppCacheEnabled.equals("true")) {
                // run() is called directly, not start(), so the download finishes on this thread
                // before the path is read.
                loader.run();
            }
            else {
                return true;
            }
            Uri file = Uri.parse(loader.getPath());
            mp3Player = new MediaPlayer();

            if(mp3Player != null){

                mp3Player.setDataSource(UICallback.getContext(), file);

                mp3Player.prepare();

                // A listener left over from an earlier call is reset to running and any waiter on
                // it is signalled before it is reused.
                if(mp3Completer == null){
                    mp3Completer = new MyETPlayerListener();
                }else{
                    mp3Completer.init();
                    mp3Completer.signalAll();
                }
                mp3Player.setOnCompletionListener(mp3Completer);
                mp3Player.start();

                // Waits here until the completion callback or StopSoundComplete signals, or the
                // wait times out.
                mp3Completer.waitComplete();
                // Clearing both fields makes a later stopSound a no-op.
                mp3Completer = null;
                mp3Player = null;
            }
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("JSON Error", "PlaySound " + _json);
        }

        return false;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. For example, base
     * "/data/x" with name "../y.wav" resolves to "/data/y.wav", which lacks the prefix "/data/x/",
     * so the result is false. The trailing separator stops "/data/xy" from matching. A name that
     * resolves to the base itself also fails. Resolution errors return false.
     */
    private static boolean isInsideFolder(String base, String name) {
        try {
            File root = new File(base == null ? "" : base).getCanonicalFile();
            File target = new File(root, name).getCanonicalFile();
            String rootPath = root.getPath();
            String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops the MediaPlayer if it is playing and signals the listener, so the thread waiting in
     * playSound returns.
     */
    private void stopSound(boolean reply){

        if(mp3Completer != null){
            if(mp3Player != null && mp3Player.isPlaying()){
                mp3Player.stop();
            }
            if(mp3Completer != null){
                mp3Completer.StopSoundComplete();
            }
        }
    }

    /**
     * Passes the server's current port to the UI so it can load the page.
     */
    public void onUIEvent(String key) {
        if (key.equals("LoadWebPage")){
            UICallback.onEvent(key, httpServer.getCurrentPort());
        }
    }

    /**
     * Maps each command to its reply. lastAPReturn records the reply type, which is written to the
     * send log after every command.
     */
    public class CoreEventObserver implements CoreEventCallback {
        MyETCoreConductor context;
        String lastAPReturn = "";
        /**
         * LOG compares its "Verbose" value with these to choose logger mode 2 or 3. Any other
         * value leaves the mode unset.
         */
        public int SIMPLE_LOGGING = 71;
        public int FULL_LOGGING = 8309;

        public CoreEventObserver(MyETCoreConductor _context) {
            context = _context;
        }

        public void onRecvLog(String cmd, String payload) {
            if (logger != null) {
                logger.Log("Recv: FlashGame Action=\"" + cmd + "\"", "Recv: " + payload, "Info");
            }
        }

        public void onSendLog(String ret, String payload) {
            if (logger != null) {
                logger.Log("Send: FlashGame APReturn=\"" + ret + "\"", "Send: " + payload, "Info");
            }
        }


        @Override
        public String onEvent(String cmd, JSONObject json, String tag, String xml) {
            String reply = "";
            String ret = "";

            onRecvLog(cmd, xml);

            if(isPause) {
                lastAPReturn = "INVALID_COMMAND";
                reply = "";
            }else if (cmd.equals("IS_ALIVE")) {
                ret = String.format("<FlashGame APReturn=\"IS_ALIVE\" Port=\"%d\" ProcessID=\"%d\" />",
                        httpServer.getCurrentPort(), ASAS.GetProcessID());
                reply += ret;
                lastAPReturn = "IS_ALIVE";

            } else if (cmd.equals("PRELOAD")) {
                // A JSON error still replies SENTENCES_READY. A download timeout leaves the reply
                // empty.
                try {
                    if (preload(json))
                        reply += "<FlashGame APReturn=\"SENTENCES_READY\" />";

                } catch (JSONException e) {
                    Log.e("PRELOAD" , "JsonERROR");
                    reply += "<FlashGame APReturn=\"SENTENCES_READY\" />";
                }
                lastAPReturn = "SENTENCES_READY";

            } else if (cmd.equals("RENEW")) {
                // didRenewThenRecord is reset inside the ASAS lock, together with the renew
                // itself.
                synchronized (ASASController.lock) {
                    didRenewThenRecord = false;
                    reply += ASAS.RENEW_TWO_STAGE(json);
                }
                // The whole reply is compared, so only an exact "INVALID_COMMAND" from the renew
                // is treated as invalid.
                if(reply.equalsIgnoreCase("INVALID_COMMAND"))
                {
                    lastAPReturn = "INVALID_COMMAND";
                }
                else
                {
                    lastAPReturn = "TEACHER_WAVE";
                }

            } else if (cmd.equals("STARTREC")) {//startrecord
                // Set before the recording check, so a STARTREC that is ignored still enables
                // GETSCORE.
                didRenewThenRecord = true;
                if (!recorder.isRecording()) {
                    // Defaults to 0.5, but ASAS's pause time always replaces it here, because ASAS
                    // is built in the constructor.
                    double HISTORY_DURATION = 0.5;
                    if (ASAS != null) {
                        HISTORY_DURATION = ASAS.GetAudioPauseTime();
                    }
                    rec_type = MyETXMLFormat.AudioRecordingType.STARTREC;
                    recorder.startRecording(observer, HISTORY_DURATION);

                    try {
                        // Sleeps 100 ms after starting the recorder before replying with state 1.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    reply += "<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"1\" />";
                    lastAPReturn = "AUTO_REC_STATE";
                } else {
                    Log.d("STARTREC", "In recording ignore Request");
                }
            } else if (cmd.equals("MANUALREC")) {//manualrecord
                // Replies state 1 without touching the recorder. DETECT_BG_NOISY does the same.
                reply += "<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"1\" />";
                lastAPReturn = "AUTO_REC_STATE";
            } else if (cmd.equals("DETECT_BG_NOISY")) {
                reply += "<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"" + 1 + "\" />";
                lastAPReturn = "AUTO_REC_STATE";
            } else if (cmd.equals("STOPREC")) {//stoprecord
                recorder.stopRecording();
                reply += "<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"" + 0 + "\" />";
                lastAPReturn = "AUTO_REC_STATE";

            } else if (cmd.equals("PLAY_TEACHER_WAVE")) {

                try {
                    mStrCurrentSentenceIdx = json.getString("LineIdx");
                    Log.d("lineIdx", mStrCurrentSentenceIdx);
                } catch (JSONException e) {
                    Log.d("JSONException", "can't get line index in json object!");
                }

                byte[] output;

                synchronized (ASASController.lock) {
                    output = ASAS.getTeacherArray(json);
                }
                if(output != null) {

                    // Any teacher wave still playing is stopped before a new player replaces it.
                    synchronized (lock) {
                        if (currentPlayer != null) {
                            currentPlayer.stop();
                        }
                    }

                    currentPlayer = new MyETAudioPlayer(MyETSetting.FileSampleRate, MyETSetting.Channel);
                    currentPlayer.playArray(output);
                    // The interrupt flag is read once playArray returns. STOPPLAY or pause sets it
                    // by calling stop on this player.
                    Boolean stopped = currentPlayer.interrupt;

                    synchronized (lock) {
                        currentPlayer = null;
                    }

                    // wait for a running renew to finish
                    synchronized (ASASController.renew_lock) {

                    }

                    // The reply tells a stopped playback apart from a finished one, but
                    // lastAPReturn is PLAY_TEACHER_WAVE_OK either way.
                    reply = (stopped) ?
                            reply + "<FlashGame APReturn=\"PLAY_TEACHER_WAVE_STOPPED\" />" :
                            reply + "<FlashGame APReturn=\"PLAY_TEACHER_WAVE_OK\" />";
                    lastAPReturn = "PLAY_TEACHER_WAVE_OK";
                } else {
                    reply = reply + "<FlashGame APReturn=\"INVALID_COMMAND\" />";
                    lastAPReturn = "INVALID_COMMAND";
                }
            } else if (cmd.equals("PLAY_STUDENT_WAVE")) {

                reply = playStudentWave(json);
                lastAPReturn = "PLAY_STUDENT_WAVE";

            } else if (cmd.equals("PLAY_SOUND")) {

                // The reply is fixed before playback. It is returned only after playSound has
                // returned, and playSound's result does not change it.
                reply = "<FlashGame APReturn=\"PLAY_SOUND_OK\" />";
                lastAPReturn = "PLAY_SOUND_OK";
                Log.d("MyETPlayerListener", "PLAY_SOUND");
                playSound(json);

            } else if (cmd.equals("STOP_SOUND") || cmd.equals("STOPSOUND")) {

                reply = "<FlashGame APReturn=\"STOP_SOUND_OK\" />";
                lastAPReturn = "STOP_SOUND_OK";
                Log.d("MyETPlayerListener", "STOP_SOUND");
                // Ends a PLAY_SOUND wait in progress, if there is one.
                stopSound(true);

            } else if (cmd.equals("GET_AUTO_REC_STATE")) {
                int i = 0;
                if (recorder.isRecording()) {
                    i = 1;
                }
                reply += "<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"" + i + "\" />";
                lastAPReturn = "AUTO_REC_STATE";

            } else if (cmd.equals("STOPPLAY")) {

                synchronized(MyETCoreConductor.lock){
                    if(currentPlayer != null){
                        Log.i("STOPPLAY","STOPPLAY");
                        currentPlayer.stop();
                    }
                }


                reply += "<FlashGame APReturn=\"PLAY_STATE\" State=\"" + 0 + "\" />";
                lastAPReturn = "PLAY_STATE";
            } else if (cmd.equals("GETSTATUS")) {
                // Status is the recorder's state while recording, otherwise -1. The volume is
                // reported either way.
                int nState = -1;
                if (recorder.isRecording()) {
                    nState = recorder.getRecordingState();
                } else {
                    nState = -1;
                }

                ret = "<FlashGame APReturn=\"VOLUME\" Value=\"" + recorder.getVolume()
                        + "\" Status=\"" + nState + "\" Type=\"" + rec_type.getValue() + "\" />";
                reply += ret;
                lastAPReturn = "VOLUME";

            } else if (cmd.equals("GETSCORE")) {

                // Scores only if STARTREC was seen since the last RENEW and the recorder reports
                // success. Otherwise the reply is Score -1.
                if (didRenewThenRecord && recorder.isSuccess()) {
                    String score = null;
                    currentStudentArray = recorder.getRecordData();


                    if (currentStudentArray != null && currentStudentArray.length > 0){
                        synchronized (ASASController.lock){
                            score = ASAS.GETSCORE(currentStudentArray, isSentenceFormatCN);
                        }
                        // For example, LineIdx "3" saves the recording as "3.wav", but only if
                        // that name stays inside the storage folder.
                        String filepath = mStrCurrentSentenceIdx + ".wav";
                        if (isInsideFolder(MyETSetting.storagePath, filepath)) {
                            MyETRecorderCache mRecorderCache = new MyETRecorderCache(appContext);
                            mRecorderCache.saveFileFromWavHeaderAndData(recorder.getRecordWavHeader(), recorder.getRecordData(), filepath);
                        } else {
                            Log.e("GETSCORE", "file name leaves cache folder: " + filepath);
                        }
                    }
                    if (score != null) {
                        reply = score;
                    } else {
                        reply = "<FlashGame APReturn=\"SCORE\" Score=\"-1\" />";
                    }
                } else {
                    reply = "<FlashGame APReturn=\"SCORE\" Score=\"-1\" />";
                }
                lastAPReturn = "SCORE";
            } else if (cmd.equals("SetSentenceFormat")) {
                try {
                    String format = json.getString("Value");
                    // Any value other than "zh_CN" sets false. A missing "Value" key leaves the
                    // flag unchanged.
                    if (format.equals("zh_CN"))
                        isSentenceFormatCN = true;
                    else
                        isSentenceFormatCN = false;
                } catch (JSONException e) {
                }
                reply += "<FlashGame APReturn=\"SET_SENTENCE_FORMAT_OK\" />";
                lastAPReturn = "SET_SENTENCE_FORMAT_OK";
            }
            else if (cmd.equals("CLEAR")) {
                reply += "<FlashGame APReturn=\"Yes\" />";
                storageStdArray = -1;
                lastAPReturn = "Yes";
            } else if (cmd.equals("LOG")) {
                // A missing "Verbose" key leaves 0, so neither mode is set. A new logger is
                // created on every LOG command.
                int LOG_TYPE = 0;
                try {
                    LOG_TYPE = json.getInt("Verbose");
                } catch (JSONException e) {
                      e.printStackTrace();
                }
                Log.i("Log Enable", json.toString());
                storageStdArray = 1;
                logger = new Logging(MyETSetting.storagePath);
                if (LOG_TYPE == SIMPLE_LOGGING) {
                    logger.setMode(2);
                    Log.i("Logger", "setMode(2)");
                } else if (LOG_TYPE == FULL_LOGGING) {
                    logger.setMode(3);
                    Log.i("Logger", "setMode(3)");
                } else
                    Log.i("Logger", "setMode pass");

                logger.Log("URL: " + UICallback.get("URL"), "URL: " + UICallback.get("URL"), "Info");

                reply += "<FlashGame APReturn=\"Yes\" />";
                lastAPReturn = "Yes";
            } else {
                Log.e("Request Undefine", "Request type " + cmd + " is undefined.");
                lastAPReturn = "Undefine";
            }

            // Logs the reply type with the request tag and the reply body.
            onSendLog(lastAPReturn, tag + "(" + reply + ")");

            return reply;
        }

        /**
         * Plays the student recording that ASAS returns for the request. A null array gives
         * INVALID_COMMAND.
         */
        private String playStudentWave(JSONObject json) {
            String replyMsg = "<FlashGame APReturn=\"PLAY_STUDENT_WAVE_OK\" />";
            byte[] studentArray;
            synchronized (ASASController.lock) {
                studentArray = ASAS.getStudentArray(json);
            }
            if(studentArray != null) {
                MyETAudioPlayer player = new MyETAudioPlayer(MyETSetting.FileSampleRate, MyETSetting.Channel);
                player.playArray(studentArray);

                lastAPReturn = "PLAY_STUDENT_WAVE_OK";
            } else {
                replyMsg = "<FlashGame APReturn=\"INVALID_COMMAND\" />";
                lastAPReturn = "INVALID_COMMAND";
            }
        return replyMsg;
        }

        @Override
        public void onEvent(String key) {
            // CreatedHTTPSERVER triggers the page load. afterGCMRegister starts the server.
            // StoppingRecord is accepted and does nothing.
            if (key.equals("CreatedHTTPSERVER")) {
                Log.i("MyETCoreConductor", "CreatedHTTPServer, load web page");
                context.onUIEvent("LoadWebPage");
            } else if (key.equals("StoppingRecord")) {
            } else if (key.equals("afterGCMRegister")) {

                Log.i("MyETCoreConductor", "httpServer.start");
                httpServer.start();
            } else {
                Log.i("MyETCoreConductor", "onEvent else type = " + key);
            }
        }

        @Override
        public int getInt(String key) {
            if (key.equals("EnableRecord")) {
                return storageStdArray;
            }
            return 0;
        }

        @Override
        public String getString(String key) {
            if (key.equals("StudentFileName")) {
                return MyETSetting.storagePath + ASAS.GetCurrentTechFileName();
            }
            if (key.equals("URL")) {
                return UICallback.get("URL");
            }
            return "";
        }
    }

    public String getGCMId(){
        return gcm_register_id;
    }
    /**
     * Asks Firebase for the token on every call. The result can be null.
     */
    public String getFCMToken(){
        fcm_token = FirebaseInstanceId.getInstance().getToken();
        return fcm_token;
    }

    /**
     * Lets playSound's thread wait on a condition until playback completes or is stopped.
     * isRunning is checked under the lock, so a completion that comes before waitComplete makes
     * the wait skip instead of hanging.
     */
    public class MyETPlayerListener implements MediaPlayer.OnCompletionListener {
        final Lock lock = new ReentrantLock();
        final Condition complete = lock.newCondition();
        boolean notTimeout = false;
        boolean isRunning = true;
        public MyETPlayerListener() {
            init();
        }

        /**
         * Marks the listener as running again so it can be reused for the next sound.
         */
        public void init(){
            isRunning = true;
        }
        /**
         * Signals without holding the lock. A ReentrantLock condition then throws
         * IllegalMonitorStateException, which is caught and logged.
         */
        public void signalAll(){
            try{
                complete.signalAll();
            }catch(IllegalMonitorStateException e){
                Log.d("MyETPlayerListener","Already completion.");
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i("MyETPlayerListener",  "Complete");

            lock.lock();
            complete.signal();
            isRunning = false;
            lock.unlock();
            mp.release();
        }
        /**
         * Same signal as completion, but the MediaPlayer is not released here.
         */
        public void StopSoundComplete() {
            Log.i("MyETPlayerListener", "StopSoundComplete");

            lock.lock();
            complete.signal();
            isRunning = false;
            lock.unlock();
        }
        /**
         * Waits at most 120 seconds. notTimeout is false after a timeout, and it keeps its old
         * value if the wait was skipped.
         */
        public void waitComplete(){
            Log.d("MyETPlayerListener", "Wait player complete start");

            lock.lock();
            if(isRunning==true){
                try {
                        notTimeout = complete.await( 120, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.e("MyETPlayerListener", "thread interrupt");
                }
            }
            lock.unlock();

            Log.d("MyETPlayerListener", "Sucess : "+notTimeout +" ( false means timeout)");
        }


        public void interrupt(){
            complete.signalAll();
        }
    }

}
