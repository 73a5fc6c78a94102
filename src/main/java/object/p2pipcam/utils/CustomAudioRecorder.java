/*
 * Records 8 kHz mono 16-bit PCM from the microphone on a background thread and hands each chunk it
 * reads to an AudioRecordResult callback on that thread. StartRecord starts one recording thread
 * unless recording is already running. StopRecord clears the flag and waits for the thread to stop
 * and release the recorder.
 */
package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CustomAudioRecorder {
	private static final int SAMPLE_RATE = 8000;

	public interface AudioRecordResult {
		void AudioRecordData(byte[] data, int len);
	}

	private AudioRecordResult result;
	private boolean bRecording = false;
	private Thread recordThread = null;

	public CustomAudioRecorder(AudioRecordResult result) {
		this.result = result;
	}

	public void StartRecord() {
		synchronized (this) {
			if (bRecording) {
				return;
			}
			bRecording = true;
			recordThread = new Thread() {
				@Override
				public void run() {
					record();
				}
			};
			recordThread.start();
		}
	}

	public void StopRecord() {
		Thread thread;
		synchronized (this) {
			bRecording = false;
			thread = recordThread;
			recordThread = null;
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void record() {
		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int size = Math.max(minSize, 640);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size * 2);
		recorder.startRecording();
		byte[] buffer = new byte[640];
		while (bRecording) {
			int len = recorder.read(buffer, 0, buffer.length);
			if (len > 0) {
				// Each chunk is copied because the next read reuses buffer, so the callback may
				// keep data.
				byte[] data = new byte[len];
				System.arraycopy(buffer, 0, data, 0, len);
				result.AudioRecordData(data, len);
			}
		}
		recorder.stop();
		recorder.release();
	}
}
