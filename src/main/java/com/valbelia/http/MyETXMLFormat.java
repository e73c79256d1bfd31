/*
 * Names of the XML elements and attributes the request parser looks for, plus two enums: recording
 * modes with numeric codes 0 to 2, and the command names carried in a request's Action attribute.
 */
package com.valbelia.http;

public class MyETXMLFormat {
    public static String START_TAG = "FlashGame";
    public static String SENTENCES_TAG = "Sentences";
    public static String ACTION = "Action";
    public static String SENTENCE = "Sentence";

    public static enum AudioRecordingType {
	MANUALREC(0),
	STARTREC(1),
	DETECT_BG_NOISY(2);

	final int value;

	AudioRecordingType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
    } 

	public static enum ACTIONTYPE {
		IS_ALIVE("IS_ALIVE"),
		PRELOAD("PRELOAD"), 
		RENEW("RENEW"), 
		STARTREC("STARTREC"),
		MANUALREC("MANUALREC"), 
		DETECT_BG_NOISY("DETECT_BG_NOISY"), 
		STOPREC("STOPREC"), 
		PLAY_TEACHER_WAVE("PLAY_TEACHER_WAVE"), 
		PLAY_STUDENT_WAVE("PLAY_STUDENT_WAVE"), 
		GET_AUTO_REC_STATE("GET_AUTO_REC_STATE"), 
		GETSTATUS("GETSTATUS"), 
		GETSCORE("GETSCORE"), 
		/**
		 * Its text differs in case from the constant name, so a lookup by name() won't match this
		 * Action text.
		 */
		SET_SENTENCE_FORMAT("SetSentenceFormat"),
		CLEAR("CLEAR");
		
		final String str;
		
		ACTIONTYPE(String str) {
			this.str = str;
		}
	};
}
