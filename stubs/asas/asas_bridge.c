/*
 * Stand-in for the vendor's JNI bridge (libASASBridge) to the ASAS speech engine: it hands
 * ASASEngine's and ASASUtil's native calls to the engine stand-in in asas_engine.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "asas_engine.h"

static char document_path[1024];
/* the app loads, analyses and grades on several threads; the engine keeps one teacher */
static pthread_mutex_t engine = PTHREAD_MUTEX_INITIALIZER;

static jbyteArray to_bytes(JNIEnv *env, const short *s, int n) {
    if (!s) return NULL;
    jbyteArray array = (*env)->NewByteArray(env, n * 2);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    for (int i = 0; i < n; i++) {
        bytes[2 * i] = (jbyte) (s[i] & 0xFF);
        bytes[2 * i + 1] = (jbyte) ((s[i] >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, array, bytes, 0);
    return array;
}

static short *to_samples(JNIEnv *env, jbyteArray array, int len) {
    int n = len / 2;
    short *s = malloc(sizeof(short) * (n + 1));
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    for (int i = 0; i < n; i++)
        s[i] = (short) ((bytes[2 * i] & 0xFF) | bytes[2 * i + 1] << 8);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return s;
}

static jintArray to_ints(JNIEnv *env, const int *values, int n) {
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, array, 0, n, values);
    return array;
}

static jbyteArray read_file(JNIEnv *env, jstring path, int as_teacher) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    short *s = NULL;
    pthread_mutex_lock(&engine);
    int n = as_teacher ? asas_load_teacher(p) : asas_read_audio(p, &s);
    (*env)->ReleaseStringUTFChars(env, path, p);
    const short *samples = as_teacher && n >= 0 ? asas_teacher(&n) : s;
    jbyteArray array = n < 0 ? NULL : to_bytes(env, samples, n);
    pthread_mutex_unlock(&engine);
    free(s);
    return array;
}

JNIEXPORT jdouble JNICALL Java_com_valbelia_asas_ASASEngine_ASASGetProcessID(JNIEnv *env, jclass c) {
    return asas_process_id();
}

JNIEXPORT jint JNICALL Java_com_valbelia_asas_ASASEngine_ASASInit(JNIEnv *env, jclass c, jstring p0, jstring p1,
                                                                  jstring p2, jstring p3, jstring p4, jstring p5) {
    jstring strings[6] = {p0, p1, p2, p3, p4, p5};
    const char *paths[6];
    for (int i = 0; i < 6; i++)
        paths[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    int result = asas_init(paths);
    for (int i = 0; i < 6; i++)
        (*env)->ReleaseStringUTFChars(env, strings[i], paths[i]);
    return result;
}

JNIEXPORT jint JNICALL Java_com_valbelia_asas_ASASEngine_setDocumentPath(JNIEnv *env, jclass c, jstring path, jint len) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(document_path, p, sizeof(document_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_valbelia_asas_ASASEngine_ASASLibVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, asas_version());
}

JNIEXPORT jbyteArray JNICALL Java_com_valbelia_asas_ASASEngine_ASASPlayTeacherAudio(JNIEnv *env, jclass c, jstring path) {
    return read_file(env, path, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_valbelia_asas_ASASEngine_ASASRenewLoad12(JNIEnv *env, jclass c, jstring path) {
    return read_file(env, path, 1);
}

JNIEXPORT jint JNICALL Java_com_valbelia_asas_ASASEngine_ASASRenewAnalyze22(JNIEnv *env, jclass c, jobject controller,
                                                                            jint session) {
    double stop_time;
    pthread_mutex_lock(&engine);
    int result = asas_analyze_teacher(&stop_time);
    pthread_mutex_unlock(&engine);
    if (result < 0) return -1;
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, controller), "suggestedStopTime", "D");
    (*env)->SetDoubleField(env, controller, field, stop_time);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_valbelia_asas_ASASEngine_ASASGetTeacherAudioArray(JNIEnv *env, jclass c) {
    int n;
    pthread_mutex_lock(&engine);
    const short *s = asas_teacher(&n);
    jbyteArray array = to_bytes(env, s, n);
    pthread_mutex_unlock(&engine);
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_valbelia_asas_ASASEngine_ASASGetTeacherSlowAudioArray(JNIEnv *env, jclass c) {
    int n;
    pthread_mutex_lock(&engine);
    const short *s = asas_teacher(&n);
    short *slow = s ? malloc(sizeof(short) * (2 * n + 1)) : NULL;
    for (int i = 0; slow && i < n; i++) {
        slow[2 * i] = s[i];
        slow[2 * i + 1] = (short) (i + 1 < n ? (s[i] + s[i + 1]) / 2 : s[i]);
    }
    pthread_mutex_unlock(&engine);
    if (!slow) return NULL;
    jbyteArray array = to_bytes(env, slow, 2 * n);
    free(slow);
    return array;
}

JNIEXPORT jint JNICALL Java_com_valbelia_asas_ASASEngine_ASASGrade(JNIEnv *env, jclass c, jobject score,
                                                                   jbyteArray student, jint size) {
    struct asas_grade grade;
    short *s = to_samples(env, student, size);
    pthread_mutex_lock(&engine);
    int result = asas_grade(s, size / 2, &grade);
    pthread_mutex_unlock(&engine);
    free(s);
    if (result != 0) return result;
    jclass type = (*env)->GetObjectClass(env, score);
    (*env)->SetObjectField(env, score, (*env)->GetFieldID(env, type, "t_word_index", "[I"),
                           to_ints(env, grade.teacher_bounds, grade.words + 1));
    (*env)->SetObjectField(env, score, (*env)->GetFieldID(env, type, "s_word_index", "[I"),
                           to_ints(env, grade.student_bounds, grade.words + 1));
    (*env)->SetIntField(env, score, (*env)->GetFieldID(env, type, "s_audio_head_offset", "I"), grade.head);
    (*env)->SetIntField(env, score, (*env)->GetFieldID(env, type, "s_audio_tail_offset", "I"), grade.tail);
    (*env)->SetByteField(env, score, (*env)->GetFieldID(env, type, "total_score", "B"), (jbyte) grade.total);
    return 0;
}

JNIEXPORT void JNICALL Java_com_valbelia_asas_ASASUtil_ASASInitEndPointer(JNIEnv *env, jclass c, jint level,
                                                                          jint max_silent_samples) {
    asas_init_end_pointer(level, max_silent_samples);
}

JNIEXPORT jint JNICALL Java_com_valbelia_asas_ASASUtil_ASASGetEPTag(JNIEnv *env, jclass c, jbyteArray pcm, jint len) {
    short *s = to_samples(env, pcm, len);
    int tag = asas_end_pointer_tag(s, len / 2);
    free(s);
    return tag;
}
