/*
 * Declares the native entry points of the speech-assessment engine and its bridge, and loads both
 * libraries when the class is first initialized; a missing library throws UnsatisfiedLinkError at
 * that point. ASASController treats 0 from ASASInit and ASASGrade, and 0 or more from
 * ASASSetTeacherAudio, as success. It treats a null array from ASASRenewLoad12 as failure.
 */
package com.valbelia.asas;

public class ASASEngine {
    static {
        System.loadLibrary("ASAS");
        System.loadLibrary("ASASBridge");
    }
    public static native double ASASGetProcessID();
    public static native int ASASInit(String EngDicPath, String EngHMMPath,
                                      String ChtDicPath, String ChtHMMPath,
                                      String JpnDicPath, String JpnHMMPath);
    public static native int ASASDestroy();
    public native static int ASASGrade(ASASScore score, byte[] stdSample, int stdsize);
    public native static byte[] ASASPlayTeacherAudio(String path);
    public native static int ASASSetTeacherAudio(ASASController controller, String path, int sessionId);
    public static native byte[] ASASGetTeacherAudioArray();
    public native static byte[] ASASTC2SC(byte[] audio, int len);
    public native static byte[] ASASGetTeacherSlowAudioArray();
    /**
     * ASASController calls this only after ASASRenewLoad12 and only while holding renew_lock.
     */
    public native static int ASASRenewAnalyze22(ASASController controller, int sessionId);
    public native static byte[] ASASRenewLoad12(String path);

    public native static int setDocumentPath(String path, int len);

    public native static String ASASLibVersion();

    public static native int GradeProc(ASASScore score);
    public static native short[] BridgeGetTeacherAudio();
    public static native int BridgeGetLengthTeacherAudio();
}
