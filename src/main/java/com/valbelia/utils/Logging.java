package com.valbelia.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to one file in a folder. Mode 2 writes the brief text, mode 3 the full text,
 * any other mode nothing.
 */
public class Logging {
    public static final String LOG_FILE_NAME = "MyETLog.txt";

    private final String path;
    private int mode = 0;

    public Logging(String folder) {
        path = folder + LOG_FILE_NAME;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void Log(String brief, String full, String level) {
        String text = mode == 2 ? brief : mode == 3 ? full : null;
        if (text == null)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(MyETTime.now()));
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(time + " [" + level + "] " + text + "\n");
        } catch (IOException e) {
            Log.e("Logging", "cannot write " + path);
        }
    }
}
