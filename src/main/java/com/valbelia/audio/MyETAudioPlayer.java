/*
 * Plays 16-bit PCM audio through a streaming AudioTrack that is set to mono, or to stereo when
 * Channel is 2. playArray takes the static lock, starts the track and feeds the input in chunks of
 * at most minBufferSize elements through writeSamples. It then flushes, stops and releases the
 * track. stop(), called from another thread, clears inPlaying so that the loop ends after the
 * current chunk. It then blocks on the same lock until playArray has returned.
 */
package com.valbelia.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class MyETAudioPlayer	{
	int minBufferSize = 0;
	/**
	 * Static, so every player instance shares it: only one playArray runs at a time across all
	 * players, and stop() on any instance waits for whichever one holds it.
	 */
	public static Object lock = new Object();
	/**
	 * Volatile so that the playback loop sees the write made by stop() on another thread.
	 */
	volatile Boolean inPlaying = false;
	public Boolean interrupt = false;
	AudioTrack audioTrack;

	public MyETAudioPlayer(int SampleRate, int Channel) {

		int nChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		if (Channel==2)
		{
			nChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		minBufferSize = AudioTrack.getMinBufferSize(SampleRate, nChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
				nChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);
	}
	
	public void playArray(byte[] inputSamples)
	{
		if (inputSamples.length<=0) {
			audioTrack.release(); // nothing to play, so the track is let go at once
			return;
		}
		
		Log.i("inputSamples", "length = " +inputSamples.length);
		synchronized (lock) {
			
			play();
			inPlaying = true;
			
			Log.i("AudioPlayer", "playArray start");
			int iLength = inputSamples.length;
			ByteBuffer byteBuffer = ByteBuffer.wrap(inputSamples);
			
			// Example: with minBufferSize 4096 and 10000 input bytes, the chunks are 4096, 4096
			// and 1808, and the loop exits when iLength reaches 0.
			while(inPlaying && iLength>0)
			{
				int iReadSamples = minBufferSize;
				if (iReadSamples>iLength) iReadSamples = iLength;
				byte[] tmpBuffer= new byte[iReadSamples];
				byteBuffer.get(tmpBuffer, 0, iReadSamples);
				
				iLength -= iReadSamples;
				
				writeSamples(tmpBuffer);
			}
			
			Log.i("AudioPlayer", "playArray sample end");
			// A released AudioTrack cannot be played again, so each instance serves a single
			// playArray call.
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
		}
		
	}



	public void playArray(short[] inputSamples) {

		if (inputSamples.length<=0) {
			audioTrack.release(); // nothing to play, so the track is let go at once
			return;
		}
		
		
		synchronized (lock) {
			
			play();
			inPlaying = true;
			
			Log.i("AudioPlayer", "playArray start");
			int iLength = inputSamples.length;
			ShortBuffer shortsBuffer = ShortBuffer.wrap(inputSamples);
			
			// Same chunking as the byte version, with minBufferSize taken as a count of shorts.
			while(inPlaying && iLength>0)
			{
				int iReadSamples = minBufferSize;
				if (iReadSamples>iLength) iReadSamples = iLength;
				short[] tmpBuffer= new short[iReadSamples];
				shortsBuffer.get(tmpBuffer, 0, iReadSamples);
				
				iLength -= iReadSamples;

				writeSamples(tmpBuffer);
				
			}
			
			Log.i("AudioPlayer", "playArray sample end");
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
		}

	}

	public void play() {
		audioTrack.play();
	}

	public void pause() {
		audioTrack.pause();
	}

	public void stop() {
		inPlaying = false;
		interrupt = true;
		// wait until a running playArray has finished
		synchronized (lock) {
		}
	}

	public void writeSamples(short[] audioSamples) {
		if (audioSamples != null) {
			audioTrack.write(audioSamples, 0, audioSamples.length);
		} else {
			Log.d("audio track", " not ready");
		}
	}

	public int getMinBufferSize() {
		return minBufferSize;
	}
	
	public void writeSamples(byte[] audioSamples) {
		// Unlike the short overload, this writes only while the track is in the PLAYING state;
		// playArray calls play() first, so its writes pass this check.
		if (isPlaying() && audioSamples != null) {
			audioTrack.write(audioSamples, 0, audioSamples.length);
		} else {
			Log.d("audio track", " not ready");
		}
	}
	
	public Boolean isPlaying()
	{
		return audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING;
	}

}
