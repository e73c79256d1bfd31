/*
 * Drives the activity's local server with the page's FlashGame XML commands through Host.send and
 * checks both the replies and their side effects. Content serves lesson audio over HTTP. PRELOAD
 * downloads that audio into storagePath, RENEW chooses the sentences to grade, recording reads PCM
 * queued by host.feed, and GETSCORE grades the take. Every AudioTrack write is copied into played,
 * so the byte count after a play command shows how long a span was played. setUp starts a fresh
 * activity for each test, and tearDown stops both the host and the content server.
 */
package com.valbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;
import android.webkit.ConsoleMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The local server's commands, as the page sends them (jobs 6 to 14). */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * SPEECH is the learner input scored against TEACHER below, and OTHER is the second preloaded
     * sentence. The tests treat TEACHER as holding 1.75 s of speech and SPEECH as holding 2.1 s.
     */
    static final byte[] TEACHER = Host.tones(0.2, 0.4, 0.25, 0.3, 0.3, 0.5, 0.3);
    static final byte[] OTHER = Host.tones(0.2, 1.5, 0.3);
    static final byte[] SPEECH = Host.tones(0.3, 0.55, 0.25, 0.4, 0.3, 0.6);
    /**
     * Two bytes per 16-bit sample, so a duration in seconds times this constant gives a byte
     * count.
     */
    static final int BYTES_PER_SECOND = MyETSetting.FileSampleRate * 2;

    Host host = new Host().device().grant();
    /**
     * HTTP server for test files; url(path) gives the address of a path that was put into files.
     */
    Host.Content content = new Host.Content();
    /**
     * Collects every buffer written to any AudioTrack through the listener added in setUp;
     * playedBytes resets it before each play.
     */
    ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // Files must be in place before preload requests them.
        content.files.put("/lesson/s1/a.owv", TEACHER);
        content.files.put("/lesson/s2/b.owv", OTHER);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        host.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        host.stop();
        content.stop();
    }

    /**
     * Sentence 0 is OTHER and sentence 1 is TEACHER; the path s1/a.owv is stored as s1_a.owv, as
     * the first test checks.
     */
    String preload() {
        return host.send("<FlashGame Action=\"PRELOAD\"><Sentences>"
                + "<Sentence Index=\"0\" OWVUrl=\"" + content.url("/lesson/s2/b.owv") + "\"/>"
                + "<Sentence Index=\"1\" OWVUrl=\"" + content.url("/lesson/s1/a.owv") + "\"/></Sentences></FlashGame>");
    }

    /**
     * Queues the speech and starts an automatic recording, which must report state 1. It then
     * checks one volume reading, polls until the state falls back to 0 (limit 20000) and finally
     * asks for the score.
     */
    String record(byte[] speech) {
        host.feed(speech);
        assertEquals("<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"1\" />", host.send("<FlashGame Action=\"STARTREC\" />"));
        assertTrue(host.send("<FlashGame Action=\"GETSTATUS\" />").matches("<FlashGame APReturn=\"VOLUME\" Value=\"[^\"]+\" Status=\"0\" Type=\"1\" />"));
        host.until(() -> host.send("<FlashGame Action=\"GET_AUTO_REC_STATE\" />").contains("State=\"0\""), 20000);
        return host.send("<FlashGame Action=\"GETSCORE\" />");
    }

    /**
     * Clears played, sends a play command whose reply must end in _WAVE_OK, and returns the byte
     * count; send returns only after playback ends, which is why the STOPPLAY part below uses
     * another thread.
     */
    int playedBytes(String xml) {
        played.reset();
        assertTrue(host.send(xml).endsWith("_WAVE_OK\" />"));
        return played.size();
    }

    @Test
    public void preloadRenewRecordScoreAndPlay() throws Exception {
        assertEquals("<FlashGame APReturn=\"SENTENCES_READY\" />", preload());
        assertTrue(java.util.Arrays.equals(TEACHER, Files.readAllBytes(new File(MyETSetting.storagePath, "s1_a.owv").toPath())));

        // RENEW with a single index returns the teacher's waveform as 100 comma-separated values;
        // TEACHER opens with silence, hence the leading zeros.
        String wave = host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"1\" APSessionID=\"5\" />");
        Matcher m = Pattern.compile("<FlashGame APReturn=\"TEACHER_WAVE\"><t_wave_y>([0-9,]+)</t_wave_y></FlashGame>").matcher(wave);
        assertTrue(wave, m.matches());
        assertEquals(100, m.group(1).split(",").length);
        assertTrue(m.group(1).startsWith("0,0,0,") && m.group(1).contains(",6999,"));
        // Index 2 names no preloaded sentence, so the reply is INVALID_COMMAND; sentence 1 is then
        // selected again before playing.
        assertEquals("<FlashGame APReturn=\"INVALID_COMMAND\" />", host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"2\" APSessionID=\"5\" />"));
        host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"1\" APSessionID=\"5\" />");

        // Before any score exists, this command plays the whole TEACHER file, matched here by byte
        // length.
        assertEquals(TEACHER.length, playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" LineIdx=\"1\" WordIdx=\"0\" Speed=\"Normal\" />"));
        String score = record(SPEECH);
        Matcher s = Pattern.compile("<FlashGame APReturn=\"SCORE\" Score=\"(\\d+)\" SentenceIdx=\"1\" />").matcher(score);
        assertTrue(score, s.matches());
        // SPEECH must score above 50 against sentence 1.
        assertTrue(score, Integer.parseInt(s.group(1)) > 50);
        // The take is kept as 1.wav in the recorder cache. It must be longer than the 44-byte WAV
        // header plus half the fed bytes. Byte 32 of a WAV header is the block alignment, and 2
        // means mono 16-bit.
        File wav = new File(new com.valbelia.audio.MyETRecorderCache(host.activity).mStrRecCachePath, "1.wav");
        assertTrue(wav.length() > 44 + SPEECH.length / 2);
        assertEquals("mono 16-bit block", 2, Files.readAllBytes(wav.toPath())[32]);

        // the teacher's word 1 runs from its start to the start of word 2, the pause after it included
        int word = playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"1\" Speed=\"Normal\" />");
        // 0.6 s, with a tolerance of 0.03 s either way, converted to bytes.
        assertEquals(0.6 * BYTES_PER_SECOND, word, 0.03 * BYTES_PER_SECOND);
        // Index 3 plays the whole file; Slow doubles the byte count, so WordIdx 0 at Slow gives
        // twice TEACHER's length.
        assertEquals(TEACHER.length, playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"3\" Speed=\"Normal\" />"));
        assertEquals(2 * TEACHER.length, playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"0\" Speed=\"Slow\" />"));
        // the learner's words are cut in the teacher's proportions (1.75 s of speech), from where the speech starts
        assertEquals(0.6 / 1.75 * 2.1 * BYTES_PER_SECOND, playedBytes("<FlashGame Action=\"PLAY_STUDENT_WAVE\" WordIdx=\"1\" />"), 0.05 * BYTES_PER_SECOND);
        // WordIdx -1 plays the learner's whole 2.1 s.
        assertEquals(2.1 * BYTES_PER_SECOND, playedBytes("<FlashGame Action=\"PLAY_STUDENT_WAVE\" WordIdx=\"-1\" />"), 0.05 * BYTES_PER_SECOND);
        played.reset();
        // The request blocks until playback ends, so it runs on another thread; STOPPLAY is sent
        // as soon as bytes arrive, and the blocked request then returns the STOPPED reply.
        Future<String> slow = Executors.newSingleThreadExecutor().submit(() -> host.request("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"0\" Speed=\"Slow\" />"));
        host.until(() -> played.size() > 0, 5000);
        assertEquals("<FlashGame APReturn=\"PLAY_STATE\" State=\"0\" />", host.send("<FlashGame Action=\"STOPPLAY\" />"));
        assertTrue(slow.get().endsWith("<FlashGame APReturn=\"PLAY_TEACHER_WAVE_STOPPED\" />"));
        // A full Slow play would be twice TEACHER's length, so a stopped one must fall short even
        // of a single length.
        assertTrue(played.size() < TEACHER.length);

        // another sentence's words are not cut by the last score's boundaries
        host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"0\" APSessionID=\"5\" />");
        // Boundaries from sentence 1's score do not apply to sentence 0, so word 1 plays all of
        // OTHER.
        assertEquals(OTHER.length, playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"1\" Speed=\"Normal\" />"));
    }

    @Test
    public void scoreKeepsTheBestOfTheListedSentences() {
        preload();
        // The list repeats sentence 0; the score returned names sentence 1, the best of those
        // listed.
        host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"0,1,0\" APSessionID=\"5\" />");
        host.send("<FlashGame Action=\"PLAY_TEACHER_WAVE\" LineIdx=\"0\" WordIdx=\"0\" Speed=\"Normal\" />");
        String score = record(SPEECH);
        assertTrue(score.endsWith("SentenceIdx=\"1\" />"));
        // the best sentence's word is played, and grading again gives the same score
        playedBytes("<FlashGame Action=\"PLAY_TEACHER_WAVE\" WordIdx=\"1\" Speed=\"Normal\" />");
        // ISO-8859-1 maps each byte to one char, so contains checks that the played bytes form one
        // contiguous slice of TEACHER.
        assertTrue(new String(TEACHER, StandardCharsets.ISO_8859_1).contains(new String(played.toByteArray(), StandardCharsets.ISO_8859_1)));
        // Asking again without a new take returns the identical reply.
        assertEquals(score, host.send("<FlashGame Action=\"GETSCORE\" />"));
    }

    @Test
    public void silenceOrNoRecordingScoresMinusOne() {
        // Before any recording, the volume is 0.0 with status -1.
        assertEquals("<FlashGame APReturn=\"VOLUME\" Value=\"0.0\" Status=\"-1\" Type=\"1\" />", host.send("<FlashGame Action=\"GETSTATUS\" />"));
        preload();
        // With no take at all, the reply is -1 and carries no SentenceIdx.
        assertEquals("<FlashGame APReturn=\"SCORE\" Score=\"-1\" />", host.send("<FlashGame Action=\"GETSCORE\" />"));
        host.send("<FlashGame Action=\"RENEW\" SentenceIdxArray=\"1\" APSessionID=\"5\" />");
        // An empty feed gives a silent take, which also scores -1.
        assertEquals("<FlashGame APReturn=\"SCORE\" Score=\"-1\" />", record(new byte[0]));
        // Reaches core.recorder.recorder.audioRec by reflection to check that the microphone was
        // stopped after the silent take.
        Object capture = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "core"), "recorder"), "recorder");
        assertEquals("microphone stopped", AudioRecord.RECORDSTATE_STOPPED, ((AudioRecord) ReflectionHelpers.getField(capture, "audioRec")).getRecordingState());
        for (String action : new String[]{"MANUALREC", "DETECT_BG_NOISY"})
            assertEquals("<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"1\" />", host.send("<FlashGame Action=\"" + action + "\" />"));
        host.send("<FlashGame Action=\"STARTREC\" />");
        // STOPREC replies with state 0 immediately; the poll then waits until the automatic state
        // reads 0 as well.
        assertEquals("<FlashGame APReturn=\"AUTO_REC_STATE\" State=\"0\" />", host.send("<FlashGame Action=\"STOPREC\" />"));
        host.until(() -> host.send("<FlashGame Action=\"GET_AUTO_REC_STATE\" />").contains("State=\"0\""), 5000);
    }

    @Test
    public void playSoundPlaysToItsEndOrUntilStopped() throws Exception {
        content.files.put("/sounds/short.mp3", Host.tones(0, 1.0));
        content.files.put("/sounds/long.mp3", Host.tones(0, 30.0));
        long start = System.currentTimeMillis();
        // PLAY_SOUND replies only after playback ends, so the short sound takes at least 900 ms,
        // which currentTimeMillis measures.
        assertEquals("<FlashGame APReturn=\"PLAY_SOUND_OK\" />", host.send("<FlashGame Action=\"PLAY_SOUND\" File=\"short.mp3\" Url=\""
                + content.url("/sounds/short.mp3") + "\" IsEnableOffCache=\"true\" />"));
        assertTrue(System.currentTimeMillis() - start >= 900);
        // IsEnableOffCache true keeps a copy in storagePath under the File attribute's name.
        assertTrue(new File(MyETSetting.storagePath, "short.mp3").isFile());

        Future<String> longSound = Executors.newSingleThreadExecutor().submit(() -> host.request("<FlashGame Action=\"PLAY_SOUND\" File=\"long.mp3\" Url=\""
                + content.url("/sounds/long.mp3") + "\" IsEnableOffCache=\"false\" />"));
        // Waits for a second "Wait player complete" log line: the first was left by the short
        // sound, the second means the long sound is playing.
        host.until(() -> ShadowLog.getLogsForTag("MyETPlayerListener").stream().filter(l -> l.msg.startsWith("Wait player complete")).count() == 2, 10000);
        start = System.currentTimeMillis();
        // STOP_SOUND ends that wait, so the long request still replies PLAY_SOUND_OK, and does so
        // within 5000 ms of the stop.
        assertEquals("<FlashGame APReturn=\"STOP_SOUND_OK\" />", host.send("<FlashGame Action=\"STOP_SOUND\" />"));
        host.until(longSound::isDone, 10000);
        assertEquals("<FlashGame APReturn=\"PLAY_SOUND_OK\" />", longSound.get());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void onlyThePageIsAnswered() throws Exception {
        // Three queries that do not have the page's form (none at all, a callback alone, and a
        // callback with extra text around the command) must each get an empty body.
        String[] notThePage = {"", "?callback=cb1", URLEncoder.encode("?callback=alert(1)//&<FlashGame Action=\"IS_ALIVE\" />&_=1", "UTF-8").replace("%3F", "?")};
        for (String query : notThePage) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.port + "/" + query).openConnection();
            c.setReadTimeout(5000);
            assertEquals(query, "", Host.read(c.getInputStream()));
        }
        // The page's form is a callback, the encoded command and a trailing _ parameter; only the
        // response header is checked.
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + host.port + "/" + URLEncoder.encode(
                "?callback=cb1&<FlashGame Action=\"IS_ALIVE\" />&_=1", "UTF-8").replace("%3F", "?")).openConnection();
        assertEquals("https://www.vendor.example", page.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void otherCommandsAndPause() {
        assertEquals("<FlashGame APReturn=\"SET_SENTENCE_FORMAT_OK\" />", host.send("<FlashGame Action=\"SetSentenceFormat\" Value=\"zh_CN\" />"));
        assertEquals("<FlashGame APReturn=\"Yes\" />", host.send("<FlashGame Action=\"CLEAR\" />"));
        // Unknown actions get an empty reply.
        assertEquals("", host.send("<FlashGame Action=\"NO_SUCH_ACTION\" />"));
        // After pause and stop the server answers with nothing; restart, start and resume bring
        // the replies back.
        host.controller.pause().stop();
        assertEquals("", host.send("<FlashGame Action=\"IS_ALIVE\" />"));
        host.controller.restart().start().resume();
        assertTrue(host.send("<FlashGame Action=\"IS_ALIVE\" />").startsWith("<FlashGame APReturn=\"IS_ALIVE\""));
    }

    @Test
    public void logWritesBriefOrFullLines() throws Exception {
        // The log is deleted before each phase, so its contents show only that phase's lines.
        File log = new File(MyETSetting.storagePath, com.valbelia.utils.Logging.LOG_FILE_NAME);
        log.delete();
        // With Verbose 71 the lines are brief: the tag name and attributes without angle brackets,
        // and no callback wrapper.
        host.send("<FlashGame Action=\"LOG\" Verbose=\"71\" />");
        host.send("<FlashGame Action=\"IS_ALIVE\" />");
        String brief = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(brief, brief.contains("[Info] URL: " + host.url()));
        assertTrue(brief, brief.contains("[Info] Recv: FlashGame Action=\"IS_ALIVE\"\n"));
        assertTrue(brief, brief.contains("[Info] Send: FlashGame APReturn=\"IS_ALIVE\"\n"));
        assertFalse(brief, brief.contains("cb1("));
        // with logging on, a recording is also kept as a .stu file, here before any RENEW
        preload();
        host.feed(SPEECH);
        host.send("<FlashGame Action=\"STARTREC\" />");
        host.until(() -> host.send("<FlashGame Action=\"GET_AUTO_REC_STATE\" />").contains("State=\"0\""), 20000);
        assertTrue(new File(MyETSetting.storagePath, ".stu").length() > 0);
        assertEquals("<FlashGame APReturn=\"SCORE\" Score=\"-1\" />", host.send("<FlashGame Action=\"GETSCORE\" />"));

        log.delete();
        // With Verbose 8309 the lines are full: the raw XML, replies wrapped in the cb1 callback,
        // and the page's console messages.
        host.send("<FlashGame Action=\"LOG\" Verbose=\"8309\" />");
        host.send("<FlashGame Action=\"IS_ALIVE\" />");
        // The console message goes straight to the WebChromeClient, as the WebView would send it.
        shadowOf(host.activity.web_view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
        String full = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(full, full.contains("[Info] Recv: <FlashGame Action=\"IS_ALIVE\" />\n"));
        assertTrue(full, full.contains("[Info] Send: cb1(<FlashGame APReturn=\"IS_ALIVE\" Port=\"" + host.port + "\""));
        assertTrue(full, full.contains("[Info] Web: hello - @line 7 of page.js\n"));

        // Verbose 0 turns logging off, so a deleted log file is not created again.
        host.send("<FlashGame Action=\"LOG\" Verbose=\"0\" />");
        log.delete();
        host.send("<FlashGame Action=\"IS_ALIVE\" />");
        assertFalse(log.exists());
    }
}
