/*
 * Downloads one URL to a file on a background thread. The constructor escapes spaces in the URL as
 * %20 and turns spaces in the file name into underscores. run opens a GET connection with the
 * given MIME type as Accept and streams the body to path plus file name in 2 KB reads. While it
 * does so it updates a percentage that other threads can poll through progress, and stopDownload
 * disconnects from another thread to cut the download short. A file whose length already matches
 * the server's Content-Length is left as it is.
 */
package com.valbelia.http;

import android.util.Log;

import com.valbelia.asas.ASASEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MyETHTTPLoader extends Thread {

    String NAME = "MyETHTTPLoader";
    String urlstr = null;
    String filename = "1.owv";
    String MIME_TYPE = "audio/owv";
    double progress = 0.0;
    HttpURLConnection httpConnection;
    Boolean enableOWVCheck = false;
    String path;

	
	/**
	 * Shared by every loader, so only one at a time runs the audio check on an existing file.
	 */
	public static Object lock = new Object();

    public MyETHTTPLoader(String url, String path, String filename, String mimetype) {
        super();
        urlstr = url.replace(" ", "%20");
        this.filename = filename.replace(" ", "_");
        this.path = path;
        this.MIME_TYPE = mimetype;
    }

    public int progress() {
        return (int)(this.progress);
    }

    public String getFileName() {
        return this.filename;
    }

    /**
     * Path and name are joined without a separator, so path must already end with one; the file is
     * written under the same joined name.
     */
    public String getPath() {
        return path + this.filename;
    }

    public void stopDownload(){
    	
    	if (httpConnection != null)
    		httpConnection.disconnect();
    }

    /**
     * Only checks that the file exists, so a partial file left by a cut download also counts.
     */
    public boolean hasDownloadedBefore() {
        File f = new File(path, filename);
        return f.exists();
    }

    @Override
        public void run() {
            try {
                httpConnection = createConnection(urlstr, "GET", MIME_TYPE);
                readStream(httpConnection);
            } catch (IOException e) {
                Log.e("HTTP Download", "createConnection");
                e.printStackTrace();
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();//close connection of this download-mission
                }
            }

        }

    private HttpURLConnection createConnection(String url, String method, String type) 
        throws IOException, MalformedURLException 
    {

        httpConnection = (HttpURLConnection) (new URL(url).openConnection());
        httpConnection.setRequestMethod(method);
        httpConnection.setRequestProperty("Accept", type);

        return httpConnection;

    }

    private void readStream(HttpURLConnection httpConnection) throws IOException {

        InputStream ins = httpConnection.getInputStream();
        FileOutputStream fos = null;

        int len = httpConnection.getContentLength();

        // Content-Length is -1 when the server doesn't send it; such responses, like empty ones,
        // are skipped without creating a file.
        if (len <= 0) {
            Log.d(NAME, " Target URL " + httpConnection.getURL().toString()+" size is 0.");
            return;
        }

        /*Skip the download if a file of the same length is already there*/
        File f = new File(path, filename);       		
        // A missing file has length 0, which never equals the positive len here, so a missing file
        // always goes on to download.
        if (f.length() == len) {
            if (enableOWVCheck == false) {
                ins.close();
                return;
            } else {
            	synchronized(lock){
            		// A non-empty result from the engine counts as a usable file, and the download
            		// is skipped.
            		byte[] buf=ASASEngine.ASASPlayTeacherAudio(path + filename);
            		if(buf!=null&&buf.length>0){
            			ins.close();
            			return;
            		}
            	}
            }
        }

        int packstart = 1;
        int unit = 1024 * 2; //2k
        byte[] buf = null;
        int rtsum = 0;

        try {
            fos = new FileOutputStream(path + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // read returns -1 at the end of the stream, which ends the loop; each positive count is
        // appended as it is.
        while (packstart > 0) {
            buf = new byte[unit];
            packstart = ins.read(buf, 0, buf.length);

            if (fos != null && packstart > 0) {
                rtsum += packstart;
                fos.write(buf, 0, packstart);
                // Percent of Content-Length done, computed in long to avoid int overflow: for len
                // 10000 and 4096 bytes so far, 409600 / 10000 gives 40.
                progress =(rtsum* 100L / len);
            }
        }

        // Set to 100 once the stream ends, whether or not every byte arrived; only the log below
        // compares the counts.
        progress=100;

        fos.close();
        ins.close();

        if (len == rtsum) {
        	Log.d(NAME, "Download "+filename+" complete with length "+len/1024 +" KB");
        }

    }
}
