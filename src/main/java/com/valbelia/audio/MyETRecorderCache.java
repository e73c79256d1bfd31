/*
 * Caches recorded speech as files in a folder under the app's external files directory and returns
 * them for upload. saveFileFromWavHeaderAndData writes WAV bytes under a given file name. The two
 * getters take an index string and first re-encode <index>.wav to <index>.m4a through
 * encodeWavToM4A, because the upload format is M4A. They then return the M4A either as raw bytes
 * or as upper-case hex text capped at maxUploadLen input bytes. Encoding uses an Android
 * MediaCodec AAC encoder and a MediaMuxer, taking turns feeding PCM chunks and draining packets
 * until end of stream; the constructor sets the cache path that every method shares.
 */
package com.valbelia.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.valbelia.MyETSetting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MyETRecorderCache{
	public static final int CODEC_TIMEOUT_IN_US = 5000;
	/**
	 * Size of the array PCM is read into; each read asks for the codec input buffer's limit, not
	 * this size.
	 */
	public static final int BUFFER_SIZE = 48000;
	public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	public static final int COMPRESSED_AUDIO_FILE_BIT_RATE = 64000;
	public static final int SAMPLING_RATE = MyETSetting.FileSampleRate;
	public static final int CHANNEL_COUNT = MyETSetting.Channel;
	public static final String COMPRESSED_AUDIO_FILE_NAME = "convertedmp4.m4a";

	public static final int BITS_PER_SAMPLE = MyETSetting.WavBitPerSample;

	public static final String SPEECH_UPLOAD_FORMAT_M4A = ".m4a";
	public static final String SPEECH_UPLOAD_FORMAT_WAV = ".wav";

	public static final String MYET_HTTP_MULTI_PART_BOUNDARY = "---MyETContestAudioFiles---";
	
	/**
	 * Cap, in file bytes, on what getAsciiEncodedFileOfIndexStr encodes; the hex text is twice
	 * that, up to 882000 bytes.
	 */
	public static final int maxUploadLen = 441000;
	
	public static final String mstrRecCacheFolder = "studentWavCache";
	/**
	 * Sets the extension both getters read and, being M4A, makes both run encodeWavToM4A before
	 * reading.
	 */
	public static final String STUDENT_SPEECH_UPLOAD_FORMAT = SPEECH_UPLOAD_FORMAT_M4A;
	public String mStrRecCachePath;
	String LOGTAG = "CONVERT AUDIO";


	/**
	 * Converts index "1" at background thread priority; an IOException is only logged.
	 */
	Runnable convert = new Runnable() {
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				encodeWavToM4A("1");
			} catch (IOException ex) {
				Log.e(LOGTAG, "IO exception!", ex);
			}
		}
	};

	public MyETRecorderCache(Context ctx){
		// The path ends in a slash so file names can be appended directly.
		mStrRecCachePath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + MyETSetting.RecorderCache +"/";
		Boolean res = true;
		File recCacheFolder = new File(mStrRecCachePath);
		Log.d("recCache", "recCachePath = " + mStrRecCachePath + " " + res);

		if (!recCacheFolder.exists()){
			// mkdirs also creates missing parent folders; res only feeds the log line.
			res = res & recCacheFolder.mkdirs();
			Log.d("checkFiles ", "mkdir " + mStrRecCachePath + " " + res);
		}

	}

	public Boolean clearCache(){
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
	 * false.
	 */
	public boolean isExternalStorageWritable() { 
		String state = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
			return true; 
		} 
		return false; 
	}
	/**
	 * Deletes any existing file at the cache path plus fileName, then writes the header before the
	 * data, so the file is a WAV only if wavHeaderArr is a complete header. Returns false if
	 * opening or writing fails.
	 */
	public Boolean saveFileFromWavHeaderAndData(byte[] wavHeaderArr, byte[] wavDataArray, String fileName){
		String strSaveFilePath = mStrRecCachePath + fileName;
		Log.d("saveWav ", "dst path= " + strSaveFilePath);
		File saveFile = new File(strSaveFilePath);
		if (saveFile.exists()){
			saveFile.delete();
			Log.d("saveWav", "Target save file name exists. Deleted");
		}
		Boolean ret = true;

		try{
			FileOutputStream output = new FileOutputStream(saveFile);

			output.write(wavHeaderArr);
			output.write(wavDataArray);
			output.close();
		} catch(FileNotFoundException fe){
			fe.printStackTrace();
			ret = false;
		} catch(IOException ie){
			ie.printStackTrace();
			ret = false;
		}

		File recCacheFolder = new File(mStrRecCachePath);
		// Logs every file in the cache folder with its size.
		for (int i = 0; i < recCacheFolder.listFiles().length; i++){
			Log.d("recCache", "saved filename: " + recCacheFolder.listFiles()[i].getAbsolutePath());
			Log.d("recCache", "length: " + recCacheFolder.listFiles()[i].length());
		}
		return ret;
	}

	/**
	 * Returns null when the M4A is absent after conversion, which includes a failed conversion
	 * that deleted it, and when reading fails.
	 */
	public byte[] getAsciiEncodedFileOfIndexStr(String indexStr) throws IOException{
		String filename = indexStr + STUDENT_SPEECH_UPLOAD_FORMAT;
		String path = mStrRecCachePath + filename;
		byte[] r;

		if (SPEECH_UPLOAD_FORMAT_M4A.equals(STUDENT_SPEECH_UPLOAD_FORMAT)){
			try {
				encodeWavToM4A(indexStr);
			} catch (IOException ex) {
				Log.e("encodeWavToM4A", "IOException!");
			}
		}

		Log.d("recCache", "getAscii path= " + path);
		File file = new File(path);

		if (file.exists() == false){
			return null;
		}
		int dataLen;
		// A longer file is cut to its first 441000 bytes.
		if (file.length() > maxUploadLen){
			dataLen = maxUploadLen;
		}else{
			dataLen = (int)file.length();
		}
		byte[] dataBuf = new byte[dataLen];
		Log.d("recCache", "dataLen = " + dataLen + ". maxUploadLen = " + maxUploadLen);

		InputStream in = null;

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			in.read(dataBuf, 0, dataLen);
			// Upper-case hex text, two characters per byte
			byte[] tmp = new byte[dataLen*2];
			for (int i=0;i<dataBuf.length; i++){
				byte th = (byte)((dataBuf[i] & 0xff) >> 4);
				byte tl = (byte)((dataBuf[i] & 0x0f));

				// Adding 55 maps 10..15 to 'A'..'F' (65..70); e.g. byte 0xAF gives th=10, so 'A',
				// and tl=15, so 'F'. The 0xff mask stops the negative byte from sign-extending, so
				// 0xAF shifts to 10 instead of -6.
				byte c1 = (th<10)?(byte)(th + '0'):(byte)(th + 55);
				byte c2 = (tl<10)?(byte)(tl + '0'):(byte)(tl + 55);

				tmp[i*2] = c1;
				tmp[i*2+1] = c2;
			}

			r = tmp;
		} catch (FileNotFoundException ex) {
			r = null;
			ex.printStackTrace();
			Log.d("file not found", filename);
		}catch (IOException ex) {
			r = null;
			ex.printStackTrace();
		}finally{
			if (in != null){
				in.close();
			}
		}

		return r;
	}

	/**
	 * Unlike the hex getter, this reads the whole file with no size cap.
	 */
	public byte[] getBytesOfFileOfIndexStr(String indexStr) throws IOException{
		String filename = indexStr + STUDENT_SPEECH_UPLOAD_FORMAT;
		String path = mStrRecCachePath + filename;
		byte[] r;

		if (SPEECH_UPLOAD_FORMAT_M4A.equals(STUDENT_SPEECH_UPLOAD_FORMAT)){
			try {
				encodeWavToM4A(indexStr);
			} catch (IOException ex) {
				Log.e("encodeWavToM4A", "IOException!");
			}
		}

		Log.d("recCache", "getHex path= " + path);
		File file = new File(path);

		if (file.exists() == false){
			return null;
		}
		int dataLen = (int) file.length();
		byte[] dataBuf = new byte[dataLen];
		Log.d("recCache", "dataLen = " + dataLen);

		InputStream in = null;

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			in.read(dataBuf, 0, dataLen);
			r = dataBuf;
		} catch (FileNotFoundException ex) {
			// When reading fails, the buffer sized to the file is still returned, not null.
			r = dataBuf;
			ex.printStackTrace();
			Log.d("file not found", filename);
		}catch (IOException ex) {
			r = dataBuf;
			ex.printStackTrace();
		}finally{
			if (in != null){
				in.close();
			}
		}

		return r;
	}

	/**
	 * Reads <indexStr>.wav and writes <indexStr>.m4a, replacing it; a failed conversion leaves no
	 * .m4a. Always returns 0, and file errors are logged, not thrown.
	 */
	public int encodeWavToM4A(String indexStr) throws IOException {

		Boolean bEos = false;
		File inputFile = null;
		File outputFile = null;
		int outputBufIdx = 0;
		int inputBufIdx = 0;
		MediaFormat fmtOutput = null;
		ByteBuffer inputBuf = null;
		ByteBuffer outputBuf = null;
		MediaCodec codec = null;
		MediaMuxer muxer = null;
		FileInputStream fi = null;
		double presentationTimeUs = 0;
		int audioInputLength = 0;
		int audioTrackIdx = 0;
		int totalBytesRead = 0;
		int percentComplete = 0;

		try {

			inputFile = new File(mStrRecCachePath + indexStr + SPEECH_UPLOAD_FORMAT_WAV);
			fi = new FileInputStream(inputFile);

			outputFile = new File(mStrRecCachePath + indexStr + SPEECH_UPLOAD_FORMAT_M4A);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// Created with one channel; KEY_CHANNEL_COUNT below replaces that with CHANNEL_COUNT.
			fmtOutput = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, 1);
			fmtOutput.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			fmtOutput.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
			fmtOutput.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			fmtOutput.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
			codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
			codec.configure(fmtOutput, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();


			// Both arrays are fetched once and indexed by the indices that the dequeue calls
			// return.
			ByteBuffer[] inputBuffers   = codec.getInputBuffers();
			ByteBuffer[] outputBuffers  = codec.getOutputBuffers();
			MediaCodec.BufferInfo info  = new MediaCodec.BufferInfo();
			byte[] inputChunk = new byte[BUFFER_SIZE];


			// Each pass feeds input and then drains output, repeating until a drained packet
			// carries the end-of-stream flag.
			do {
				// Feed input until the codec has no free buffer or the file is exhausted
				inputBufIdx = 0;
				while (inputBufIdx != -1 && !bEos) {
					inputBufIdx = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_US);
					if (inputBufIdx >= 0) {
						inputBuf = inputBuffers[inputBufIdx];
						inputBuf.clear();
						audioInputLength = fi.read(inputChunk, 0, inputBuf.limit());
						Log.e("bytesRead", "Readed " + audioInputLength);
						// At end of file an empty buffer flagged end-of-stream is queued; after
						// that, feeding stops and only draining continues.
						if (audioInputLength == -1) {
							bEos = true;
							codec.queueInputBuffer(inputBufIdx,
								0,
								0,
								(long) presentationTimeUs,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							totalBytesRead += audioInputLength;
							inputBuf.put(inputChunk, 0, audioInputLength);
							codec.queueInputBuffer(inputBufIdx,
								0,
								audioInputLength,
								(long) presentationTimeUs,
								0);
							// Timestamp for the next chunk, counting two bytes per sample. E.g.
							// 32000 bytes read at a 16000 Hz rate give 1000000 × 16000 / 16000 =
							// 1000000 µs. The first chunk is stamped 0.
							presentationTimeUs = 1000000L * (totalBytesRead / 2) / SAMPLING_RATE;

						}
					}
				}

				// Drain output until the codec reports nothing more for now
				outputBufIdx = 0;
				while (outputBufIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
					outputBufIdx = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_IN_US);
					if (outputBufIdx >= 0) {
						outputBuf = outputBuffers[outputBufIdx];
						outputBuf.position(info.offset);
						outputBuf.limit(info.offset + info.size);
						// Codec-config packets are dropped because the muxer takes that data from
						// the format passed to addTrack.
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0) {
							codec.releaseOutputBuffer(outputBufIdx, false);
						} else {
							muxer.writeSampleData(audioTrackIdx, outputBuffers[outputBufIdx], info);
							codec.releaseOutputBuffer(outputBufIdx, false);
						}
					} else if (outputBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						fmtOutput = codec.getOutputFormat();
						Log.v(LOGTAG, "Output format changed - " + fmtOutput);
						// The track must be added and the muxer started before any
						// writeSampleData; the codec reports this format change before its first
						// output packet.
						audioTrackIdx = muxer.addTrack(fmtOutput);
						muxer.start();
					} else if (outputBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.e(LOGTAG, "Output buffers changed during encode!");
					} else if (outputBufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// NO OP
					} else {
						Log.e(LOGTAG, "Unknown return code from dequeueOutputBuffer - " + outputBufIdx);
					}
				}

				// Progress as a share of the WAV's length; e.g. 24000 of 48000 bytes gives 50.
				percentComplete = (int) Math.round(((float) totalBytesRead / (float) inputFile.length()) * 100.0);
				Log.v(LOGTAG, "Conversion % - " + percentComplete);
			} while (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			fi.close();
			// stop writes out the finished MP4 container.
			muxer.stop();
			muxer.release();
			Log.v(LOGTAG, "Compression done ...");
		} catch (FileNotFoundException e) {
			Log.e(LOGTAG, "File not found!", e);
			new File(mStrRecCachePath + indexStr + SPEECH_UPLOAD_FORMAT_M4A).delete(); // no older M4A goes up instead
		} catch (IOException e) {
			Log.e(LOGTAG, "IO exception!", e);
			new File(mStrRecCachePath + indexStr + SPEECH_UPLOAD_FORMAT_M4A).delete(); // nor a partial one
		} finally {
			// the encoder and the WAV are let go whether the conversion worked or not
			if (codec != null)
				codec.release();
			if (fi != null)
				fi.close();
		}
		return 0;
	}
}
