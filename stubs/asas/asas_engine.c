/*
 * Stand-in for the vendor's native ASAS speech engine (libASAS). It is not the vendor's engine:
 * it works only from the audio it is given, by frame energy. Words are runs of speech between
 * pauses; a grade compares the learner's speech with the teacher's in length and loudness contour.
 * Audio is 16-bit little-endian mono PCM; a file is read as WAV (its data chunk) or whole when it
 * has no RIFF header.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "asas_engine.h"

#define SAMPLE_RATE 22050
#define FRAME 220             /* about 10 ms */
#define SILENCE_FLOOR 300.0   /* frame RMS below this is never speech */
#define MIN_GAP_FRAMES 8      /* shorter gaps stay inside a word */
#define MIN_WORD_FRAMES 3     /* shorter runs are clicks, not words */
#define PAUSE_MARGIN 0.3      /* seconds added to the longest pause */
#define CONTOUR_POINTS 32

static short *teacher;
static int teacher_len;
static int teacher_words[MAX_WORDS + 1];
static int teacher_word_count = -1; /* -1: not analysed yet */

static const double ep_thresholds[] = {1600, 1100, 800, 560, 400};
static double ep_threshold = 800;
static int ep_max_silent, ep_silent, ep_begun, ep_ended;

static double rms(const short *s, int n) {
    double sum = 0;
    for (int i = 0; i < n; i++)
        sum += (double) s[i] * s[i];
    return n > 0 ? sqrt(sum / n) : 0;
}

/* Frame RMS values; the caller frees them. */
static double *frame_energy(const short *s, int n, int *frames) {
    *frames = n / FRAME;
    double *e = malloc(sizeof(double) * (*frames + 1));
    for (int f = 0; f < *frames; f++)
        e[f] = rms(s + f * FRAME, FRAME);
    return e;
}

/* Finds words as [start, end) sample ranges; bounds gets each start, then the last end. */
static int find_words(const short *s, int n, int *bounds, int *ends) {
    int frames;
    double *e = frame_energy(s, n, &frames);
    double peak = 0;
    for (int f = 0; f < frames; f++)
        if (e[f] > peak) peak = e[f];
    double threshold = fmax(SILENCE_FLOOR, peak * 0.1);
    int count = 0, start = -1, last = -1;
    for (int f = 0; f <= frames; f++) {
        int speech = f < frames && e[f] > threshold;
        if (speech) {
            if (start < 0) start = f;
            last = f;
        } else if (start >= 0 && (f == frames || f - last > MIN_GAP_FRAMES)) {
            if (last + 1 - start >= MIN_WORD_FRAMES && count < MAX_WORDS) {
                bounds[count] = start * FRAME;
                ends[count] = (last + 1) * FRAME;
                count++;
            }
            start = -1;
        }
    }
    free(e);
    if (count > 0)
        bounds[count] = ends[count - 1];
    return count;
}

int asas_read_audio(const char *path, short **samples) {
    FILE *file = fopen(path, "rb");
    if (!file) return -1;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *data = malloc(size > 0 ? size : 1);
    long got = fread(data, 1, size, file);
    fclose(file);
    long offset = 0, length = got;
    if (got >= 12 && !memcmp(data, "RIFF", 4) && !memcmp(data + 8, "WAVE", 4)) {
        length = 0;
        for (long pos = 12; pos + 8 <= got;) {
            long chunk = data[pos + 4] | data[pos + 5] << 8 | data[pos + 6] << 16 | (long) data[pos + 7] << 24;
            if (!memcmp(data + pos, "data", 4)) {
                offset = pos + 8;
                length = chunk < got - offset ? chunk : got - offset;
                break;
            }
            pos += 8 + chunk + (chunk & 1);
        }
    }
    int n = (int) (length / 2);
    *samples = malloc(sizeof(short) * (n + 1));
    for (int i = 0; i < n; i++)
        (*samples)[i] = (short) (data[offset + 2 * i] | data[offset + 2 * i + 1] << 8);
    free(data);
    return n;
}

int asas_init(const char *const paths[6]) {
    for (int i = 0; i < 6; i++) {
        FILE *file = fopen(paths[i], "rb");
        if (!file) return -1 - i;
        fclose(file);
    }
    return 0;
}

const char *asas_version(void) {
    return "ASAS stand-in 1.0 (energy-based, not the vendor engine)";
}

double asas_process_id(void) {
    return (double) getpid();
}

int asas_load_teacher(const char *path) {
    short *samples;
    int n = asas_read_audio(path, &samples);
    if (n < 0) return -1;
    free(teacher);
    teacher = samples;
    teacher_len = n;
    teacher_word_count = -1;
    return n;
}

const short *asas_teacher(int *n) {
    *n = teacher_len;
    return teacher;
}

int asas_analyze_teacher(double *stop_time) {
    if (!teacher) return -1;
    int ends[MAX_WORDS];
    teacher_word_count = find_words(teacher, teacher_len, teacher_words, ends);
    double longest = 0;
    for (int w = 1; w < teacher_word_count; w++)
        longest = fmax(longest, (double) (teacher_words[w] - ends[w - 1]) / SAMPLE_RATE);
    *stop_time = longest + PAUSE_MARGIN;
    return 0;
}

/* Mean frame energy of CONTOUR_POINTS equal slices of [start, end), scaled to a peak of 1. */
static void contour(const short *s, int start, int end, double *points) {
    double peak = 0;
    for (int p = 0; p < CONTOUR_POINTS; p++) {
        int from = start + (int) ((long) (end - start) * p / CONTOUR_POINTS);
        int to = start + (int) ((long) (end - start) * (p + 1) / CONTOUR_POINTS);
        points[p] = rms(s + from, to - from);
        peak = fmax(peak, points[p]);
    }
    for (int p = 0; p < CONTOUR_POINTS; p++)
        points[p] = peak > 0 ? points[p] / peak : 0;
}

int asas_grade(const short *student, int n, struct asas_grade *out) {
    double stop_time;
    if (!teacher) return -1;
    if (teacher_word_count < 0) asas_analyze_teacher(&stop_time);
    if (teacher_word_count == 0) return -3;
    int bounds[MAX_WORDS + 1], ends[MAX_WORDS];
    int found = find_words(student, n, bounds, ends);
    if (found == 0) return -2;
    int head = bounds[0], tail = bounds[found];
    int words = teacher_word_count;
    int t_start = teacher_words[0], t_length = teacher_words[words] - t_start;
    out->words = words;
    for (int w = 0; w <= words; w++) {
        out->teacher_bounds[w] = teacher_words[w];
        out->student_bounds[w] = (int) ((long) (teacher_words[w] - t_start) * (tail - head) / t_length);
    }
    out->head = head;
    out->tail = tail;
    double length_match = fmin(tail - head, t_length) / fmax(tail - head, t_length);
    double a[CONTOUR_POINTS], b[CONTOUR_POINTS], diff = 0;
    contour(teacher, t_start, t_start + t_length, a);
    contour(student, head, tail, b);
    for (int p = 0; p < CONTOUR_POINTS; p++)
        diff += fabs(a[p] - b[p]) / CONTOUR_POINTS;
    out->total = (int) lround(100 * (0.5 * length_match + 0.5 * (1 - diff)));
    return 0;
}

void asas_init_end_pointer(int level, int max_silent_samples) {
    ep_threshold = ep_thresholds[level < 0 ? 0 : level > 4 ? 4 : level];
    ep_max_silent = max_silent_samples;
    ep_silent = ep_begun = ep_ended = 0;
}

int asas_end_pointer_tag(const short *s, int n) {
    int speech = rms(s, n) > ep_threshold;
    if (ep_ended) return EP_NONE;
    if (!ep_begun) {
        ep_begun = speech;
        return speech ? EP_UTT_BEGIN : EP_NONE;
    }
    ep_silent = speech ? 0 : ep_silent + n;
    if (ep_silent < ep_max_silent) return EP_NONE;
    ep_ended = 1;
    return EP_UTT_END;
}
