package com.valbelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;
import com.android.vending.billing.PlayBillingStandIn;
import com.valbelia.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


/**
 * Plays the host's part around the app under Robolectric, for the launcher and the tests: the
 * device (microphone, speaker, media player, AAC encoder, audio effects, Play billing), the user who grants
 * the permissions, Android starting MyETView, and the page sending JSONP requests to the local
 * server. The main looper runs in step with real time while the host waits.
 */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS};

    public final Application app = RuntimeEnvironment.getApplication();
    public PlayBillingStandIn billing;
    public ActivityController<MyETView> controller;
    public MyETView activity;
    public int port;
    private ActivityController<WXEntryActivity> weChat;
    private HandlerThread javaBridge;
    private int weChatRequest;
    private final ExecutorService page = Executors.newCachedThreadPool();
    private static final Pattern HPORT = Pattern.compile("&HPort=(\\d+)&");
    private byte[] microphone = new byte[0];
    private int microphoneRead;
    private long clock = System.currentTimeMillis();

    static {
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSAXParserFactory.class.getName());
    }

    /**
     * Android's SAX parser gives element and attribute names as local names even with namespaces
     * off, as MyETXMLHandler reads them; the JDK's parser, which runs under Robolectric, only with
     * namespaces on.
     */
    public static class AndroidSAXParserFactory extends SAXParserFactory {
        private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

        public AndroidSAXParserFactory() {
            jdk.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return jdk.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jdk.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jdk.getFeature(name);
        }
    }

    /** A device with Play installed, a microphone that is silent until fed, a speaker that plays in real time, AGC and a noise suppressor. */
    public Host device() {
        billing = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (Host.this) {
                    for (int i = 0; i < size; i++)
                        data[offset + i] = microphoneRead < microphone.length ? microphone[microphoneRead++] : 0;
                }
                inRealTime(size);
                return size;
            }
        });
        // a write to the speaker returns once its samples have played
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> inRealTime(data.length));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (new File((String) ReflectionHelpers.getField(source, "dataSource")).length() * 1000
                        / (MyETSetting.FileSampleRate * 2)), 0));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        effect(AudioEffect.EFFECT_TYPE_AGC);
        effect(AudioEffect.EFFECT_TYPE_NS);
        return this;
    }

    public static void effect(UUID type) {
        org.robolectric.shadows.ShadowAudioEffect.addEffect(
                new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), "", "", ""));
    }

    /** What the microphone hears next, after which it is silent again. */
    public synchronized void feed(byte[] pcm) {
        microphone = pcm;
        microphoneRead = 0;
    }

    public Host grant() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return this;
    }

    /** Starts MyETView as Android does, and waits until the WebView loads the page with HPort. */
    public Host start(Intent intent) {
        launch(intent);
        return waitForPage();
    }

    public Host launch(Intent intent) {
        controller = Robolectric.buildActivity(MyETView.class, intent).setup();
        activity = controller.get();
        return this;
    }

    public Host waitForPage() {
        until(() -> HPORT.matcher(String.valueOf(url())).find(), 20000);
        Matcher m = HPORT.matcher(url());
        m.find();
        port = Integer.parseInt(m.group(1));
        return this;
    }

    public String url() {
        return shadowOf(activity.web_view).getLastLoadedUrl();
    }

    /** The page's JSONP request for a FlashGame element; returns the reply's value, "" when it has none. */
    public String send(String xml) {
        return call(() -> request(xml));
    }

    /** send without running the main looper, for a request made while another waits. */
    public String request(String xml) throws Exception {
        String query = URLEncoder.encode("?callback=cb1&" + xml + "&_=1", "UTF-8").replace("%3F", "?");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + query).openConnection();
        String json;
        try (InputStream in = c.getInputStream()) {
            json = read(in);
        }
        if (json.isEmpty())
            return "";
        if (!json.startsWith("cb1(") || !json.endsWith(")"))
            throw new AssertionError("not JSONP: " + json);
        return new JSONObject(json.substring(4, json.length() - 1)).getString("value");
    }

    /** A call through AndroidInterface, made on a looper thread of its own as the WebView's JavaBridge thread makes it. */
    public void bridge(Runnable call) {
        if (javaBridge == null) {
            javaBridge = new HandlerThread("JavaBridge");
            javaBridge.start();
        }
        Future<?> done = page.submit(() -> {
            CountDownLatch ran = new CountDownLatch(1);
            new Handler(javaBridge.getLooper()).post(() -> {
                call.run();
                ran.countDown();
            });
            ran.await();
            return null;
        });
        until(done::isDone, 120000);
        run(done::get);
    }

    /** Runs a call off the main thread, as the page or a remote server would, keeping the main looper going. */
    public <T> T call(Callable<T> call) {
        Future<T> result = page.submit(call);
        until(result::isDone, 120000);
        return run(result::get);
    }

    /** Keeps the main looper going in step with real time until the condition holds. */
    public void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            sleep(5);
        }
        idle();
    }

    public void idle() {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(Math.max(1, now - clock), java.util.concurrent.TimeUnit.MILLISECONDS);
        clock = now;
    }

    /**
     * Android's activity manager for what MyETView starts of the app's own: WXEntryActivity gets
     * started, is handed WeChat's answer, and its result goes back to MyETView once it finishes.
     * Returns every intent started since the last call.
     */
    public List<Intent> route() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(WXEntryActivity.class.getName()))
                continue;
            if (weChat == null) {
                weChatRequest = shadowOf(activity).getNextStartedActivityForResult().requestCode;
                weChat = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
            } else {
                weChat.newIntent(intent);
            }
        }
        if (weChat != null && weChat.get().isFinishing()) {
            shadowOf(activity).callOnActivityResult(weChatRequest, shadowOf(weChat.get()).getResultCode(), shadowOf(weChat.get()).getResultIntent());
            weChat.pause().stop().destroy();
            weChat = null;
        }
        return started;
    }

    public boolean signingIn() {
        return weChat != null;
    }

    /** The 16-bit samples of a WAV file, or the bytes as they are when it has no RIFF header. */
    public static byte[] pcm(byte[] wav) {
        if (wav.length < 12 || !new String(wav, 0, 4).equals("RIFF"))
            return wav;
        for (int pos = 12; pos + 8 <= wav.length; ) {
            int size = wav[pos + 4] & 0xFF | (wav[pos + 5] & 0xFF) << 8 | (wav[pos + 6] & 0xFF) << 16 | (wav[pos + 7] & 0xFF) << 24;
            if (new String(wav, pos, 4).equals("data"))
                return Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
            pos += 8 + size + (size & 1);
        }
        return new byte[0];
    }

    /** Silence and tone bursts, alternating, each given in seconds: 16-bit samples at the app's rate. */
    public static byte[] tones(double... seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int part = 0; part < seconds.length; part++)
            for (int i = 0; i < seconds[part] * MyETSetting.FileSampleRate; i++) {
                int v = part % 2 == 0 ? 0 : (int) (7000 * Math.sin(2 * Math.PI * (200 + 100 * part) * i / MyETSetting.FileSampleRate));
                out.write(v);
                out.write(v >> 8);
            }
        return out.toByteArray();
    }

    /**
     * The vendor's content server, played by a small server on 127.0.0.1: it serves files by path
     * and keeps the bodies posted to it.
     */
    public static class Content {
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final List<byte[]> posts = new CopyOnWriteArrayList<>();
        private final HttpServer server = run(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));

        public Content() {
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestMethod().equals("POST") ? exchange.getRequestBody().readAllBytes() : null;
                if (body != null)
                    posts.add(body);
                byte[] file = body != null ? new byte[0] : files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null || file.length == 0 ? -1 : file.length);
                if (file != null && file.length > 0)
                    exchange.getResponseBody().write(file);
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void stop() {
            server.stop(0);
        }
    }

    public void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (javaBridge != null)
            javaBridge.quit();
        page.shutdownNow();
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    public static <T> T run(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits as long as that many bytes of 16-bit mono audio at the app's rate take to play. */
    static void inRealTime(int bytes) {
        sleep(bytes * 1000L / (MyETSetting.FileSampleRate * 2));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
