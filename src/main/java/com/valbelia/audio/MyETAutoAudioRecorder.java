/*
 * Records mono 16-bit microphone audio on a background thread until a recording state machine,
 * stopRecording, or an end-position marker ends it. Chunks read before the state machine reports
 * recording are kept in a rolling queue of about one second. On success, that pre-roll is placed
 * ahead of the recorded bytes in recData. While the thread runs it updates a volume estimate. When
 * it finishes it may write recData to a file, and it then fires the listener's "StoppingRecord"
 * event. Callers start with startRecording and poll isRecording; once it is false they read
 * getRecordData and getRecordWavHeader.
 */
package com.valbelia.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.valbelia.MyETCoreConductor;
import com.valbelia.MyETSetting;
import com.valbelia.asas.ASASUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Automatically record data from MIC
// User:
//      startRecording to start recording
//      stopRecording to stop, or waiting routine to stop in automatically
//      retrive record data by getRecordData
public class MyETAutoAudioRecorder {

    private AudioRecorder recorder;
    private RecordingStateMachine stateMachine;
    /**
     * Set to true and never changed in the shown code, so chunks are classified by the ASASUtil
     * end-pointer rather than by the volume path in onPeriodicNotification.
     */
    private boolean recordWithEngine = true;

    public MyETAutoAudioRecorder()
    {
        this.recorder = new AudioRecorder();
        this.stateMachine = new RecordingStateMachine();
    }

    MyETCoreConductor.CoreEventObserver listener;

    /**
     * The listener is stored before the thread starts, because run_record uses it at the end for
     * the save settings and the stop event.
     */
    public void startRecording(MyETCoreConductor.CoreEventObserver listener, double maxDuration)
    {
        this.listener = listener;
        stateMachine.setPauseTime(maxDuration);
        recorder.startRecording();
    }

    public void stopRecording()
    {
        recorder.stopRecording();
    }

    public Boolean isRecording()
    {
        return recorder.isRecording();
    }

    public Boolean isSuccess()
    {
        return recorder.recordingSuccess;
    }

    public int getRecordingState()
    {
        return stateMachine.recordingState();
    }

    public double getVolume()
    {
        return recorder.getVolume();
    }

    public byte[] getRecordData()
    {
        return recorder.getRecordingData();
    }

    public byte[] getRecordWavHeader()
    {
        return recorder.getRecordWavHeader();
    }

    protected class AudioRecorder
    {
        /**
         * Bytes per read: the platform minimum buffer plus MINIMUM_ARRAY_FOR_TAG_ANALYSIS, so a
         * full read is always long enough to be tagged.
         */
        private int miniBufferSize = 0;
        /**
         * Example: MaxRecordTime 5000 and sampleRate 16000 give (5 + 1) × 16000 × 2 = 192000
         * bytes.
         */
        private int maxRecordingSize = 0;

        AudioRecord audioRec;
        byte[] bufferArray = null;
        byte[] readBuffer = null;
        ShortBuffer audioBuffer;
        double[] points = null;
        private byte[] recData;

        public class BufferElement
        {
            byte[] buf;
        }

        // set the thread running
        private volatile Boolean running = false;
        /**
         * Set to false only inside run_record, so right after startRecording returns isRecording
         * can still report false until the thread begins.
         */
        private volatile Boolean exited = true; // indicate thread exited

        /**
         * Stays true until the first recording ends, so isSuccess reports true before anything has
         * been recorded.
         */
        private Boolean recordingSuccess = true;

        // Audio recording configurations
        private int sampleRate = MyETSetting.FileSampleRate;

        // volume
        private double currentVolume = 0;
        /**
         * Exposed through getVolume; currentVolume is used only for the state machine in the
         * software path.
         */
        private double newVolume = 0;

        private ASASUtil.EPTag currentArrayTag = ASASUtil.EPTag.none;


        static final int MINIMUM_ARRAY_FOR_TAG_ANALYSIS = 352;

        public AudioRecorder()	{

        }

        public double getVolume()
        {
            return newVolume;
        }

        public void startRecording(){
            Log.i("MyETRecorder", "startRecording");
            initialization();

            Thread recordThread = new Thread(new Runnable() {
                public void run() {
                    run_record();
                }
            });
            recordThread.start();
        }

        public void stopRecording(){

            running = false;
            Log.d("MyETRecorder", "stopRecording");
        }

        /**
         * True from the moment the thread sets running until cleanup in run_record has finished,
         * so callers wait through the file save and the stop event.
         */
        public Boolean isRecording()
        {
            return running || !exited;
        }

        /**
         * Buffers are reallocated on every start, but the AudioRecord and its marker and listener
         * are created only on the first call and are reused after that.
         */
        private void initialization(){
            int iRecMode = MyETSetting.getSettings_recoder_mode();
            Log.i("MyETAutoAudioRecorder", MyETSetting.getCurrStringOfRecMode());

            miniBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) + MINIMUM_ARRAY_FOR_TAG_ANALYSIS;
            maxRecordingSize = (Setting.MaxRecordTime / 1000+1)*sampleRate*2;
            readBuffer = new byte[miniBufferSize];
            bufferArray = new byte[maxRecordingSize];
            points = new double[readBuffer.length /2];

            // Example, continuing the figures above: 192000 / 2 − 16000 = 80000 frames, that is 5
            // seconds, which leaves one second of bufferArray beyond the marker.
            if (audioRec==null) {
                audioRec = new AudioRecord(iRecMode, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        miniBufferSize);

                // Set max recording: the marker counts frames, two bytes each
                int iMaxMarker = maxRecordingSize / 2 - sampleRate;
                audioRec.setNotificationMarkerPosition(iMaxMarker);
                audioRec.setPositionNotificationPeriod(sampleRate/10);// every 0.1 second
                audioRec.setRecordPositionUpdateListener(recListener);
            }

            if (MyETSetting.enable_hardware_audio_process)
            {
                specialAudioProcess();
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void specialAudioProcess()
        {
            // An effect is attached to the record session only when the device supports it and its
            // own setting is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (AutomaticGainControl.isAvailable())
                {
                    if (MyETSetting.settings_enable_automatic_gain_control) {
                        Log.i("Audio Recorder", "Enable Gain Control");
                        AutomaticGainControl.create(audioRec.getAudioSessionId());
                    }
                }
                if (NoiseSuppressor.isAvailable())
                {
                    if (MyETSetting.settings_enable_noise_suppressor) {
                        Log.i("Audio Recorder", "Enable NoiseSuppressor");
                        NoiseSuppressor.create(audioRec.getAudioSessionId());
                    }
                }
            }
        }

        // operation when recording starts
        public AudioRecord.OnRecordPositionUpdateListener recListener = new AudioRecord.OnRecordPositionUpdateListener(){
            // This fires every sampleRate/10 frames, and any stop reported by the state machine
            // ends the read loop through running.
            public void onPeriodicNotification(AudioRecord recorder)
            {
                if (!recordWithEngine) { // handle when recording in software
                    stateMachine.updateState(currentVolume);
                }

                if (stateMachine.isStop())
                    running = false;
            };
            public void onMarkerReached(AudioRecord recorder)
            {
                running = false;
                // stop at END MARKER
                Log.i("MarkerReached", "Stop recording by max recording size");
            };
        };


        // recording start
        public void run_record() {

            // The state machine is reset and the end-pointer is primed before the first read, so
            // no chunk is classified with stale state.
            stateMachine.initialize();
            if (recordWithEngine)
            {
                ASASUtil.ASASInitEndPointerWrap(stateMachine.sensitiveLevel,
                        stateMachine.maxSilentTime);
            }

            Log.i("MyETRecorder", "Create audio buffer : " + Integer.toString(bufferArray.length));


            int iByteRecording = 0;

            currentVolume = 0.0;
            running = true;
            exited = false;
            audioRec.startRecording();

            // queue that temporally stores audio data before recording starts
            BlockingQueue<byte[]> audio_array_queue = new LinkedBlockingQueue<byte[]>();
            // Example: sampleRate 16000 and miniBufferSize 4000 give 32000 / 4000 + 1 = 9; with
            // the remove-then-add below, the queue holds at most 10 chunks.
            int nPollThrd = sampleRate*2 / miniBufferSize + 1; // about one second of chunks
            // The loop ends on stopRecording, on the marker, on a periodic stop, or when the state
            // machine stops after a tagged chunk.
            while (running && !stateMachine.isStop()) {
                int bufferReadResult = audioRec.read(readBuffer, 0, readBuffer.length);

                if ((bufferReadResult > 0) && (running)) {


                    if (recordWithEngine) {
                        // identify audio signal
                        if (bufferReadResult >= MINIMUM_ARRAY_FOR_TAG_ANALYSIS) {
                            // Chunks shorter than MINIMUM_ARRAY_FOR_TAG_ANALYSIS are not tagged
                            // and leave the state unchanged.
                            currentArrayTag = ASASUtil.ASASGetEPTagWrap(this.readBuffer, bufferReadResult);
                            stateMachine.updateStateWithEPTag(currentArrayTag);
                        }
                    }


                    double dSignal = 0.0;
                    for (int i = 0; i < points.length; i++) {
                        if (stateMachine.isRecording()) {
                            // Bytes are stored at the running offset iByteRecording, which only
                            // grows while the state machine reports recording.
                            bufferArray[i * 2 + iByteRecording] = readBuffer[i * 2];
                            bufferArray[i * 2 + 1 + iByteRecording] = readBuffer[i * 2 + 1];
                        }
                        // Little-endian 16-bit sample: bytes 0x34, 0x12 decode to 0x1234 = 4660.
                        short signal = (short)((readBuffer[i * 2 + 1] & 0xFF) << 8 | (readBuffer[i * 2] & 0xFF));
                        dSignal += signal * signal;

                        points[i] = signal;
                    }


                    // Before recording begins, each chunk is copied into the pre-roll queue; a
                    // copy is needed because readBuffer is overwritten by the next read.
                    if (!stateMachine.isRecording())
                    {
                        if (audio_array_queue.size()>nPollThrd)
                            audio_array_queue.remove(); // kick out old ones

                        if (bufferReadResult!=miniBufferSize)
                        {
                            byte audio_array[] = new byte[bufferReadResult];
                            for (int i=0; i<bufferReadResult; i++)
                                audio_array[i]=readBuffer[i];
                            audio_array_queue.add(audio_array);
                        }
                        else
                            audio_array_queue.add(readBuffer.clone());
                    }

                    // Root mean square of the chunk; the software-path state machine compares it
                    // against its thresholds.
                    currentVolume = Math.sqrt(dSignal / (bufferReadResult / 2));

                    // Mean absolute deviation of the samples, log-scaled, divided by a fixed
                    // constant and cubed; an all-constant chunk gives log10(0), so the result is
                    // negative infinity.
                    newVolume = Math.pow(Math.log10(calculate_energy(points)) / 4.51545, 3);

                    if (stateMachine.isRecording()) {
                        iByteRecording += bufferReadResult;
                    }
                }
            }

            recordingSuccess = stateMachine.isSuccess();
            // The oldest queued chunk is dropped, and the rest is copied first so the pre-roll
            // comes before the recorded bytes.
            if (recordingSuccess) {
                // Copy previous audio data
                if (audio_array_queue.size()>0)
                    audio_array_queue.remove();
                // The size assumes that every queued chunk is full; the loop after the queue copy
                // fills the remainder from bufferArray and is bounded by both arrays.
                recData = new byte[(iByteRecording+audio_array_queue.size()*miniBufferSize)];
                int iWritePosition = 0;
                while(audio_array_queue.size()>0)
                {
                    byte[] data_chunk = audio_array_queue.remove();
                    for (byte c:data_chunk)
                    {
                        recData[iWritePosition]=c;
                        ++iWritePosition;
                    }
                }
                Log.i("MyET audio recorder", "Retrive 1 seconds with "+Integer.toString(iWritePosition)
                        +" bytes");
                for (int i=0; (i<(recData.length-iWritePosition))&&(i<bufferArray.length); ++i)
                {
                    recData[i+iWritePosition]=bufferArray[i];
                }


                // Enable save to hardware
                if (listener.getInt("EnableRecord")>0)
                {
                    // Raw PCM with no WAV header is written to the listener-supplied name plus
                    // ".stu"; an IOException is only printed and does not change recordingSuccess.
                    if (recData.length>0)
                    {
                        try {
                            Log.i("AudioRecorder", "14");

                            FileOutputStream fosWav = new FileOutputStream(
                                    (listener.getString("StudentFileName") + ".stu"));
                            fosWav.write(recData);
                            fosWav.close();
                        }catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else // Fail, clean data
            {
                recData = null;
            }

            try {
                // The microphone stops on both paths. stop() throws IllegalStateException if the
                // recorder was not initialised. The try block ignores that case so cleanup can
                // finish.
                if (audioRec != null && audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRec.stop();
                }
            }catch (IllegalStateException e) {

            }
            // The event fires before running and exited are reset, so an observer that calls
            // isRecording here still sees true.
            listener.onEvent("StoppingRecord");
            running = false;
            exited = true;
        }

        public byte[] getRecordingData()
        {
            return recData;
        }

        /**
         * Returns the mean absolute deviation from the mean, for example {0, 4} gives mean 2 and
         * deviation 2; null or empty input gives 0.
         */
        private double calculate_energy(double[] data) {
            double mean =0;
            double dist = 0;
            if(data!=null&&data.length>0){
                for(int temp =0;temp<data.length;temp++){
                    mean = mean+ data[temp] ;}
                mean = mean/data.length;
                for(int temp =0;temp<data.length;temp++){
                    dist+=Math.abs(data[temp]-mean);
                }
                dist = dist/data.length;
                return dist;
            }else {
                return 0;}
        }


        private byte[] getRecordWavHeader()
        {
            // recData is null after a failed recording, so call this only when isSuccess is true;
            // the 44-byte header is little-endian, and 32000 audio bytes give a RIFF size of
            // 32036, written as 0x24, 0x7D, 0, 0.
            long totalAudioLen = recData.length;
            long totalDataLen = totalAudioLen + 36;

            long longSampleRate = MyETSetting.FileSampleRate;
            int channels = MyETSetting.Channel;
            int bitPerSample = MyETSetting.WavBitPerSample;
            long byteRate = 44100;
            byte[] header = new byte[44];
            header[0] = 'R'; // RIFF
            header[1] = 'I';
            header[2] = 'F';
            header[3] = 'F';
            header[4] = (byte) (totalDataLen & 0xff);//file-size (equals file-size - 8)
            header[5] = (byte) ((totalDataLen >> 8) & 0xff);
            header[6] = (byte) ((totalDataLen >> 16) & 0xff);
            header[7] = (byte) ((totalDataLen >> 24) & 0xff);
            header[8] = 'W'; // Mark "WAVE"
            header[9] = 'A';
            header[10] = 'V';
            header[11] = 'E';
            header[12] = 'f'; // Mark "fmt "
            header[13] = 'm';
            header[14] = 't';
            header[15] = ' ';
            header[16] = 16; // || Subchunk1Size ||
            header[17] = 0;
            header[18] = 0;
            header[19] = 0;
            header[20] = 1; // || AudioFormat ||
            header[21] = 0;
            header[22] = (byte) channels;
            header[23] = 0;
            header[24] = (byte) (longSampleRate & 0xff);// || Sample Rate ||
            header[25] = (byte) ((longSampleRate >> 8) & 0xff);
            header[26] = (byte) ((longSampleRate >> 16) & 0xff);
            header[27] = (byte) ((longSampleRate >> 24) & 0xff);
            header[28] = (byte) (byteRate & 0xff);// || ByteRate ||
            header[29] = (byte) ((byteRate >> 8) & 0xff);
            header[30] = (byte) ((byteRate >> 16) & 0xff);
            header[31] = (byte) ((byteRate >> 24) & 0xff);
            header[32] = (byte) (channels * bitPerSample / 8); // || BlockAlign ||
            header[33] = 0;
            header[34] = (byte) bitPerSample; // || BitsPerSample ||
            header[35] = 0;
            header[36] = 'd'; // Mark "data"
            header[37] = 'a';
            header[38] = 't';
            header[39] = 'a';
            header[40] = (byte) (totalAudioLen & 0xff);
            header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
            header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
            header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
            return header;
        }

    }
}
