/*
 * Plays 8 kHz mono 16-bit PCM taken from a CustomBuffer on a background thread. AudioPlayStart
 * starts one playback thread unless playback is already running. That thread polls the buffer and
 * writes each chunk to an AudioTrack until AudioPlayStop clears the flag, then stops and releases
 * the track.
 */
package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	private static final int SAMPLE_RATE = 8000;

	private CustomBuffer audioBuffer;
	private boolean bAudioPlaying = false;
	private Thread playThread = null;

	public AudioPlayer(CustomBuffer buffer) {
		audioBuffer = buffer;
	}

	public boolean isAudioPlaying() {
		return bAudioPlaying;
	}

	public void AudioPlayStart() {
		synchronized (this) {
			if (bAudioPlaying) {
				return;
			}
			bAudioPlaying = true;
			playThread = new Thread() {
				@Override
				public void run() {
					play();
				}
			};
			playThread.start();
		}
	}

	public void AudioPlayStop() {
		Thread thread;
		synchronized (this) {
			bAudioPlaying = false;
			thread = playThread;
			playThread = null;
		}
		if (thread != null) {
			try {
				// Waiting here means the track is stopped and released before AudioPlayStop
				// returns, so calling it from the playback thread itself would wait forever.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void play() {
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200),
				AudioTrack.MODE_STREAM);
		track.play();
		while (bAudioPlaying) {
			CustomBufferData data = audioBuffer.RemoveData();
			// RemoveData returns null instead of blocking, so the loop sleeps 10 ms and re-checks
			// the flag.
			if (data == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			track.write(data.data, 0, data.head.length);
		}
		track.stop();
		track.release();
	}
}
