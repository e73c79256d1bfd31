/*
 * Decides when a speech recording starts and stops, driven either by sample volumes through
 * updateState or by speech endpoint tags through updateStateWithEPTag, with times in milliseconds
 * from MyETTime.now. initialize must run first: it sets state to WAITING and starts the clock that
 * the start timeouts measure. A recording moves between RECORDING and RECORD_WAITING across pauses
 * and ends in STOP, and recordingSuccess tells whether it ended normally. recordingState lets a
 * caller poll the 5 s and 10 s limits on its own.
 */
package com.valbelia.audio;

import android.util.Log;

import com.valbelia.asas.ASASUtil;
import com.valbelia.utils.MyETTime;

public class RecordingStateMachine{
	public enum RECORDING_STATE{
		WAITING, RECORDING, RECORD_WAITING, STOP
	}
	
	private enum RECORDING_EXCEPTION
	{
		NO_START_TAG_FOR_5_SEC,
		OVER_RECORD_TIME
	}
	
	RECORDING_STATE state;
	long startTime = 0;
	long recordStartTime = 0;
	long recordWaitingStart = 0;
	Boolean recordingSuccess = true;

	public int maxSilentTime = 500;

	public static int MAX_RECORDING_TIME = 10000;
	public static int MAX_START_SILENCE_TIME = 5000;
	
	ASASUtil.EPLevel sensitiveLevel = ASASUtil.EPLevel.medium_sense;
	
	public void initialize(){
		recordingSuccess = true;
		startTime = now();
		state = RECORDING_STATE.WAITING;
		recordWaitingStart = 0;
		recordStartTime = 0;
	}

	public void setPauseTime(double pauseTime){
		// Converts seconds to milliseconds; e.g. 0.8 gives 800 ms of silence allowed before
		// stopping.
		maxSilentTime = (int)(pauseTime * 1000);
		Log.i("RecordingStateMachine", maxSilentTime + " " + pauseTime);
	}

	public Boolean isSuccess(){
		return recordingSuccess;
	}

	public Boolean isRecording(){
		// A pause (RECORD_WAITING) still counts as recording.
		return ((state != RECORDING_STATE.STOP) && (state != RECORDING_STATE.WAITING));
	}

	public Boolean isStop(){
		return (state == RECORDING_STATE.STOP);
	}
	
	public int recordingState(){
		//  1-5sec time no input.  2-With 10sec input.
		if( (state == RECORDING_STATE.WAITING) && (now() - startTime > MAX_START_SILENCE_TIME)){
			return 1;
		}
		else if((isRecording()) && (now() - recordStartTime> MAX_RECORDING_TIME)){
			Log.i( "recordingState", " " + now() + " " + recordStartTime );
			return 2;
		}
		
		return 0;
	}
	
	public void updateState(double absVolume){
		if (state == RECORDING_STATE.WAITING){
			// A volume of exactly 500 starts recording here. Resuming from a pause needs more than
			// 500, and in RECORDING a volume of 500 is not below the threshold, so it does not
			// pause.
			if (absVolume >= Setting.VolumeThreshold){
				startRecording();
				Log.d("SWITCH_STATE", "To RECORDING");
			}else if (now() - startTime > Setting.MaxStartingTime){
				Log.d("Recording StateMachine", "No record any data by " +
						Integer.toString(Setting.MaxWaitingTime) + "(ms) no received valid audio data.");
				recordingSuccess = false;
				stopRecording();
			}
		}else if (state == RECORDING_STATE.RECORDING){
			// The length limit is checked only while sound is present; during a pause only
			// maxSilentTime ends the recording.
			if (now() - recordStartTime > Setting.MaxRecordTime){
				Log.d("Recording StateMachine", "Stop by rearch Max recording time " +
						Integer.toString(Setting.MaxRecordTime));
				stopRecording();
			}else if (absVolume < Setting.VolumeThreshold){
				Log.d("SWITCH_STATE", "To RECORD_WAITING");
				state = RECORDING_STATE.RECORD_WAITING;
				recordWaitingStart = now();
			}
		}else if (state == RECORDING_STATE.RECORD_WAITING){
			// Silence is timed from the first quiet sample; with the default 500, a pause longer
			// than 500 ms ends the recording normally.
			if (now() - recordWaitingStart > maxSilentTime){
				Log.d("Recording StateMachine", "Stop by waiting " + (now() - recordWaitingStart));
				stopRecording();
			}else if (absVolume > Setting.VolumeThreshold){
				Log.d("SWITCH_STATE", "To RECORDING");
				state = RECORDING_STATE.RECORDING;
				recordWaitingStart = 0;
			}
		}else if (state == RECORDING_STATE.STOP){
			// None to do
		}
	}

	/**
	 * RECORD_WAITING has no branch here, so tags leave that state unchanged.
	 */
	public void updateStateWithEPTag(ASASUtil.EPTag epTag){
		if (state == RECORDING_STATE.WAITING){
			if (epTag == ASASUtil.EPTag.utt_begin){
				startRecording();
				Log.d("SWITCH_STATE_EPTag", "To RECORDING");
			}else if (epTag == ASASUtil.EPTag.none){
				if (now() - startTime > Setting.MaxStartingTime)
					stopRecordingWithException(RECORDING_EXCEPTION.NO_START_TAG_FOR_5_SEC);
			}else{
				Log.e("AudioStateMachine", "Unexpected state");
			}
		}else if (state == RECORDING_STATE.RECORDING){
			if (epTag == ASASUtil.EPTag.utt_end){
				Log.d("Recording StateMachine", "Stop by rearch Max recording time "
						+ Integer.toString(Setting.MaxRecordTime));
				stopRecording();
			}else {
				if(now() - recordStartTime  > Setting.MaxRecordLength)
				{
					stopRecordingWithException(RECORDING_EXCEPTION.OVER_RECORD_TIME);
				}
			}
		}else if (state == RECORDING_STATE.STOP){
			// None to do
		}
	}

	private long now(){
		return MyETTime.now();
	}

	/**
	 * The length limits count from the first sound, not from initialize.
	 */
	private void startRecording(){
		recordStartTime = now();
		state = RECORDING_STATE.RECORDING;
	}

	private void stopRecording(){
		state = RECORDING_STATE.STOP;
	}

	/**
	 * Besides marking failure, the two tag-path timeouts move sensitiveLevel in opposite
	 * directions.
	 */
	private void stopRecordingWithException(RECORDING_EXCEPTION rec_exception){
		recordingSuccess = false;
		state = RECORDING_STATE.STOP;
		
		if(rec_exception == RECORDING_EXCEPTION.NO_START_TAG_FOR_5_SEC)
		{
			sensitiveLevel.increaseLevel(); 
			Log.d("REC_STATE_Machine", "Exception : NO_START_TAG_FOR_5_SEC");
		}
		else if(rec_exception == RECORDING_EXCEPTION.OVER_RECORD_TIME)
		{
			sensitiveLevel.decreaseLevel();
			Log.d("REC_STATE_Machine", "Exception : OVER_RECORD_TIME");
		}
	}
}
