/*
 * Drives the native speech-assessment engine through one practice flow. It loads the models,
 * selects and analyses a teacher recording, grades a student recording against one or more
 * candidate sentences, and cuts either recording into per-word audio for playback. RENEW or
 * RENEW_TWO_STAGE must follow setPreloadFiles, which supplies the teacher file names their indices
 * point into. GETSCORE then grades against the sentence list those calls stored and keeps the word
 * boundaries that getTeacherArray and getStudentArray use to return single words.
 * ASASRenewAnalyze22 and ASASGrade are called only while holding renew_lock.
 */
package com.valbelia.asas;

import android.os.Environment;
import android.util.Log;

import com.valbelia.MyETSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class ASASController {
    /**
     * RENEW, RENEW_TWO_STAGE, getTeacherArray and GETSCORE each replace this, and getSampleArray
     * slices whichever audio was stored last.
     */
    private byte[] currentTeacherArray;
    private byte[] currentStudentArray;
    /**
     * Sample positions where entries i and i+1 bound word i; GETSCORE fills them for its best
     * sentence, and either renew clears the teacher set.
     */
    private int[] t_word_position;
    private int[] s_word_position;
    /**
     * Stays negative until a renew accepts an index, which lets GetCurrentTechFileName and
     * getTeacherArray tell that no teacher audio has been chosen.
     */
    private int currentTechAudioIndex = -2;
    private String[] currentTeacherFilesName;
    private String storagePath = MyETSetting.storagePath;
    /**
     * No Java code here assigns this after initialization; it is logged right after the native
     * calls that receive this controller.
     */
    public double suggestedStopTime = 0.0;
    /**
     * Set by RENEW and RENEW_TWO_STAGE and reused by the re-analysis inside GETSCORE.
     */
    int sessionID;
    private String[] sentenceIdxArray;

    public int GetProcessID() {
        // The engine reports a double, which the cast truncates toward zero.
        int rtn = (int) ASASEngine.ASASGetProcessID();
        Log.i("ASASController:GetProcessID", "id="+ Integer.toString(rtn));
        return rtn;
    }

    public double GetAudioPauseTime() {
        return suggestedStopTime;
    }

    public String GetCurrentTechFileName() {
        // Returns an empty string before setPreloadFiles or a successful renew, or when the stored
        // index is past the end of the list.
        if(currentTeacherFilesName != null && currentTechAudioIndex >= 0 && currentTeacherFilesName.length > currentTechAudioIndex) {
            return currentTeacherFilesName[currentTechAudioIndex];
        }
        else {
            return "";
        }
    }

    // ASAS Init: loads the dictionaries and models from the storage path
    public Boolean setup() {
        // The external storage root and its length go to the engine after init; setDocumentPath
        // runs even when init failed, and its result is ignored.
        String docPathStr = Environment.getExternalStorageDirectory().getAbsolutePath();
        int len = docPathStr.length();

        // Init
        Log.i("ASASEngine", "Start init version " + ASASEngine.ASASLibVersion() + " " + storagePath);
        // Three dictionary and model pairs are passed, all under storagePath, in the order
        // ASASInit declares them.
        int ret = ASASEngine.ASASInit(storagePath + "LLabs-Dictionary.txt", storagePath + "ASAS-db.hmm",
                                        storagePath + "LCP_Dictory.txt", storagePath + "ASAS-cdb.hmm",
                                        storagePath + "LJP_Dictory.txt", storagePath + "ASAS-jdb.hmm");

        Log.i("ASASController.setup", "docPathStr = " + docPathStr + " len=" + Integer.toString(len));
        ASASEngine.setDocumentPath(docPathStr, len);
        Log.i("ASASEngine", "End init " + Integer.toString(ret));
        // Reports success only when ASASInit returned 0.
        return ret == 0;
    }

    public String getASASLibVersion() {
        return ASASEngine.ASASLibVersion();
    }

    public void setPreloadFiles(String[] fileNames) {
        currentTeacherFilesName = fileNames;
    }

    public byte[] getTeacherArray(JSONObject jsoncmd) {
        int lineIdx = -1;
        int wordIdx = 0;
        String speed = "";
        // A LineIdx key makes its value required as well, but only a value of 0 or more plays a
        // line directly; a negative value falls through to the renew-based branch.
        boolean fromFlow = jsoncmd.has("LineIdx");

        try {
            // WordIdx and Speed must both be present; if any required key is missing, the method
            // returns null.
            wordIdx = jsoncmd.getInt("WordIdx");
            speed = jsoncmd.getString("Speed");
            if(fromFlow) {
                lineIdx = jsoncmd.getInt("LineIdx");
            }
        } catch (JSONException e) {
            Log.e("getTeacherArray", "JSONException " + e.toString());
            return null;
        }

        if(fromFlow && lineIdx >= 0) {
            // currentTeacherFilesName must have been set by setPreloadFiles before a LineIdx
            // request arrives.
            if(lineIdx >= currentTeacherFilesName.length) {
                Log.e("getTeacherArray", "LineIdx >= File index, " + lineIdx + " >=" + currentTeacherFilesName.length );
                return null;
            }
            // Plays the listed file without touching currentTechAudioIndex, so this branch works
            // even before any renew.
            currentTeacherArray = ASASEngine.ASASPlayTeacherAudio(storagePath + currentTeacherFilesName[lineIdx]);
        }
        else {
            if(currentTechAudioIndex < 0) {
                Log.e("getTeacherArray", "No Any teacher audio array be set before.");
                return null;

            }
            // Any speed other than exactly Slow returns the word WordIdx cut from the normal-speed
            // audio, or the whole array until GETSCORE has stored boundaries; slow audio is always
            // returned whole.
            if(!"Slow".equals(speed)) {
                currentTeacherArray = ASASEngine.ASASGetTeacherAudioArray();
                return getSampleArray(wordIdx, "TEACHER");
            }
            else {
                currentTeacherArray = ASASEngine.ASASGetTeacherSlowAudioArray();
            }
        }

        return currentTeacherArray;
    }

    public byte[] getStudentArray(JSONObject jsoncmd) {
        int wordIdx = 0;
        try {
            wordIdx = jsoncmd.getInt("WordIdx");
            Log.d("playStudentWave", "" + wordIdx);
        } catch (JSONException e) {
            return null;
        }

        return getSampleArray(wordIdx, "STUDENT");
    }

    private byte[] getSampleArray(int index, String role) {
        // role selects both the audio and its boundaries; any value other than TEACHER selects the
        // student pair.
        byte[] audioObj = "TEACHER".equals(role) ? currentTeacherArray : currentStudentArray;
        int[] wordPos = "TEACHER".equals(role) ? t_word_position : s_word_position;

        // Example: boundaries {100, 250, 400} with index 1 give bytes 500 up to 800, a 300-byte
        // slice; index 2, a negative index or missing boundaries return the whole array.
        if(wordPos != null && index >= 0 && index + 1 < wordPos.length) {
            // Word positions are in samples; two bytes per sample
            int stByte = wordPos[index]*2;
            int subArrSize = (wordPos[index+1]*2) - stByte;
            byte[] subaudioObj = new byte[subArrSize];
            for (int i=0;i<subArrSize;i++){
                subaudioObj[i] = audioObj[stByte+i];
            }
            return subaudioObj;
        }
        else {
            return audioObj;
        }
    }

    /**
     * Stores both sets of word boundaries from the chosen score and copies out the part of the
     * student recording they refer to.
     */
    private void phonemeAnalysis(ASASScore score, byte[] audioObj) {

        t_word_position = score.getWordIndex("TEACHER");
        s_word_position = score.getWordIndex("STUDENT");

        // The length is the last student boundary in bytes, copied from the head offset onward;
        // for example head offset 1000 and last boundary 5000 copy 10000 bytes starting at byte
        // 2000, so student boundaries are offsets into this trimmed copy.
        currentStudentArray = new byte[s_word_position[s_word_position.length-1]*2];
        int stByte = score.s_audio_head_offset*2;
        // endByte is only logged.
        int endByte = score.s_audio_tail_offset*2;

        for (int i=0;i<currentStudentArray.length;i++){
            currentStudentArray[i] = audioObj[stByte+i];
        }
        Log.i("phonemeAnalysis", audioObj.length + " " + stByte + " " + endByte + " " + currentStudentArray.length);
    }


    /**
     * Returns score XML for the best sentence, or null when no renew has stored a list or every
     * sentence scored 0; list entries must be decimal integers, or parseInt throws
     * NumberFormatException.
     */
    public String GETSCORE(byte[] audioObj, boolean enableSpeech2Text) {
        String strRpn = null;

        // Grades the recording against every listed sentence and keeps the highest total. A single
        // entry uses the teacher audio RENEW analysed. With several, every entry reloads and
        // re-analyses its file, and the best one is loaded again at the end, so that the engine,
        // currentTeacherArray and the word boundaries all belong to it.
        if(sentenceIdxArray != null && sentenceIdxArray.length > 0) { // none before the first RENEW
            int[] totals = new int[sentenceIdxArray.length];
            int currentIdxOfMax = 0;
            int max;
            ASASScore[] score = new ASASScore[sentenceIdxArray.length];

            for (int i=0; i<sentenceIdxArray.length;i++) {
                int grade_rtn;
                int sentenceIdx = 0;
                score[i] = new ASASScore(enableSpeech2Text);
                // Since i > 0 already implies several entries, this is true exactly when the list
                // has more than one; a single entry keeps the teacher audio from the renew.
                if(i > 0 || sentenceIdxArray.length > 1) {
                    sentenceIdx = Integer.parseInt(sentenceIdxArray[i]);
                    // An out-of-range entry scores 0 and is skipped, so it can only be the winner
                    // when every entry scored 0, and then the result is null.
                    if(sentenceIdx < 0 || sentenceIdx >= currentTeacherFilesName.length) {
                        Log.e("ASASGrade", "Invalid sentence index " + sentenceIdx);
                        score[i].set_total_score((byte)0);
                        continue;
                    }
                    synchronized(ASASController.renew_lock) {
                        currentTeacherArray = ASASEngine.ASASRenewLoad12(storagePath+currentTeacherFilesName[sentenceIdx]);
                        int rtn = ASASEngine.ASASRenewAnalyze22(this, sessionID);
                        Log.i("RENEW_TWO_STAGE", "ASASRenewAnalyze2_2 : " + rtn + " "+suggestedStopTime);
                    }
                }

                /// Analysis
                Log.i("ASASGrade", "Analysis start, Stu Array Len " + audioObj.length);
                synchronized(ASASController.renew_lock) { // after a second stage still running
                    // The engine gets a copy of the recording, so audioObj stays as it was for
                    // phonemeAnalysis below.
                    grade_rtn = ASASEngine.ASASGrade(score[i], audioObj.clone(), audioObj.length);
                }

                //Score
                if (grade_rtn != 0) {
                    Log.e("ASASGrade", "Grade Fail " + grade_rtn);
                    score[i].set_total_score((byte)0);
                }
                else {
                    Log.i("ASASGrade", "grade source = " + score[i]);
                    Log.i("ASASGrade", "sentence_text = " + score[i].sentence_text_str);
                }
            }

            // Look for the bestSentence
            max =  score[currentIdxOfMax].get_total_score();
            Log.i("totalScore", "score[0]= "+max);

            // Starts from entry 0 and moves only on a strictly higher total, so ties keep the
            // earliest entry; for example totals 70, 85, 85 pick entry 1.
            for (int i = 1 ; i<sentenceIdxArray.length ; i++) {
                totals[i] = score[i].get_total_score();
                Log.i("totalScore", "score["+i+"]= "+totals[i]);
                if(totals[i] > max) {
                    max = totals[i];
                    currentIdxOfMax = i;
                }
            }

            // Exception process
            if(max == 0) {
                // A best total of 0 returns null and leaves the earlier word boundaries and
                // student array untouched.
                strRpn = null;
            }
            else {
                int sentenceIdx = Integer.parseInt(sentenceIdxArray[currentIdxOfMax]);
                strRpn = score[currentIdxOfMax].genScoreXML(sentenceIdx);
                phonemeAnalysis(score[currentIdxOfMax], audioObj);
                // A winner in the final position is already loaded by the loop; any other winner
                // is reloaded and re-analysed on the caller's thread before returning.
                if(currentIdxOfMax < sentenceIdxArray.length - 1) {
                    synchronized(ASASController.renew_lock) {
                        currentTeacherArray = ASASEngine.ASASRenewLoad12(storagePath+currentTeacherFilesName[sentenceIdx]);
                        ASASEngine.ASASRenewAnalyze22(this, sessionID);
                    }
                }
            }
        }

        return strRpn;
    }

    private void updateSentenceIdxArray(String idxs) {
        // String.split drops trailing empty strings: "3,5," gives two entries, "," gives none, and
        // an empty string gives one empty entry, which parseInt rejects.
        sentenceIdxArray = idxs.split(",");
    }

    public String RENEW(JSONObject jsoncmd) {
        int idx = -1;
        int sessionId =0;
        try {
            // The list is replaced here even when the index check below rejects the command, and
            // GETSCORE reads the new list from then on.
            updateSentenceIdxArray(jsoncmd.getString("SentenceIdxArray"));
            // Only in renew
            if(sentenceIdxArray.length > 0) {
                idx = Integer.parseInt(sentenceIdxArray[0]);
            }
            else {
                idx = -1;
            }

            // If APSessionID is missing, the exception skips this assignment, so the field keeps
            // its earlier value and the engine receives the local 0.
            sessionID = sessionId = jsoncmd.getInt("APSessionID");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("RENEW", "JSONException " + e.toString());
        }

        // A missing key, an empty list or an index outside the preloaded names leaves nothing to
        // load and yields INVALID_COMMAND.
        if(currentTeacherFilesName == null || currentTeacherFilesName.length <= idx || idx < 0) {
            Log.e("RENEW", "Invalid index " + idx + " of " + (currentTeacherFilesName == null ? 0 : currentTeacherFilesName.length));
            return "<FlashGame APReturn=\"INVALID_COMMAND\" />";
        }

        currentTechAudioIndex = idx;
        t_word_position = null; // the last GETSCORE's boundaries belong to its teacher audio
        Log.i("ASAS RENEW", storagePath+currentTeacherFilesName[idx] + sessionId);

        String strRtn;

        // A result of 0 or more counts as success; the engine's teacher audio is then fetched and
        // rendered as waveform XML.
        if(ASASEngine.ASASSetTeacherAudio(this, storagePath+currentTeacherFilesName[idx], sessionId) >= 0) {
            currentTeacherArray = ASASEngine.ASASGetTeacherAudioArray();
            strRtn = "<FlashGame APReturn=\"TEACHER_WAVE\"><t_wave_y>" + GenWaveFormXML.gen_waveform_xml(currentTeacherArray) + "</t_wave_y></FlashGame>";
            Log.i("ASASGetTeacher", strRtn);
        }
        else {
            Log.e("RENEW", "ASASSetTeacherAudio with " + storagePath+currentTeacherFilesName[idx] + " Fail!");
            strRtn = "<FlashGame APReturn=\"INVALID_COMMAND\" />";
        }

        Log.i("ASAS RENEW", "after set array "+suggestedStopTime);

        return strRtn;
    }

    public static Object lock = new Object();
    /**
     * Serializes ASASRenewAnalyze22 between the background worker and GETSCORE, whose grading
     * waits for it too.
     */
    public static Object renew_lock = new Object();

    /**
     * As an inner class it can log the controller's suggestedStopTime; it copies the session id at
     * construction, so later renews do not change the id it analyses.
     */
    private class AnalysisWorker implements Runnable {
        int sessionID = 0;
        ASASController context;

        public AnalysisWorker(ASASController ctx, int sId) {
            sessionID = sId;
            context = ctx;
        }

        @Override
        public void run() {
            // Waits for any grading or earlier analysis to finish; intrinsic locks do not order
            // waiting threads, so two queued workers may run in either order.
            synchronized(renew_lock) {
                int rtn = ASASEngine.ASASRenewAnalyze22(context, sessionID);
                Log.i("RENEW_TWO_STAGE", "ASASRenewAnalyze2_2 : " + rtn + " " + suggestedStopTime);
            }
        }
    }

    public String RENEW_TWO_STAGE(JSONObject jsoncmd) {
        int idx = -1;
        try {
            updateSentenceIdxArray(jsoncmd.getString("SentenceIdxArray"));
            // Only in renew
            if(sentenceIdxArray.length > 0) {
                idx = Integer.parseInt(sentenceIdxArray[0]);
            }
            else {
                idx = -1;
            }

            // If APSessionID is missing, the previous session id stays here and is handed to the
            // worker.
            sessionID = jsoncmd.getInt("APSessionID");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("RENEW", "JSONException " + e.toString());
        }

        if(currentTeacherFilesName == null || currentTeacherFilesName.length <= idx || idx < 0) {
            Log.e("RENEW", "Invalid index " + idx + " of " + (currentTeacherFilesName == null ? 0 : currentTeacherFilesName.length));
            return "<FlashGame APReturn=\"INVALID_COMMAND\" />";
        }
        currentTechAudioIndex = idx;
        t_word_position = null; // the last GETSCORE's boundaries belong to its teacher audio
        Log.i("ASAS RENEW_TWO_STAGE", storagePath+currentTeacherFilesName[idx] + sessionID);

        String strRtn;

        // Stage one runs on the calling thread and returns the teacher audio at once; null means
        // loading failed.
        currentTeacherArray = ASASEngine.ASASRenewLoad12(storagePath+currentTeacherFilesName[idx]);
        if(currentTeacherArray != null) {
            strRtn = "<FlashGame APReturn=\"TEACHER_WAVE\"><t_wave_y>" + GenWaveFormXML.gen_waveform_xml(currentTeacherArray) + "</t_wave_y></FlashGame>";
            Log.i("ASASRenewLoad1_2", strRtn);
            // Stage two runs on a new thread started by each call, so the waveform is returned
            // before analysis ends.
            final Thread workerThread = new Thread(new AnalysisWorker(this, sessionID));
            workerThread.start();
        }
        else {
            Log.e("RENEW_TWO_STAGE", "ASASRenewLoad1_2 with " + storagePath+currentTeacherFilesName[idx] + " Fail!");
            strRtn = "<FlashGame APReturn=\"INVALID_COMMAND\" />";
        }

        return strRtn;

    }

}
