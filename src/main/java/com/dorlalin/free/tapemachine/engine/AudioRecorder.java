/*
 * Wraps an android AudioRecord for 16-bit mono capture. When Config.isMotorola() is true, the
 * recorder opens with the minimum buffer size, and read fetches chunks a quarter of that size,
 * holding back any leftover from a partial request for the next call. Otherwise read goes straight
 * to AudioRecord. Call startRecording before reading and release when done.
 */
package com.dorlalin.free.tapemachine.engine;

import android.media.AudioRecord;

import com.dorlalin.free.tapemachine.common.Config;

public final class AudioRecorder {
	private AudioRecord recorder;
	private short buffer[];
	/**
	 * Samples left in the internal buffer from the last chunk read, starting at bufferOffset; both
	 * values carry over between read calls.
	 */
	private int pendingCount;

	private int chunkSize;
	private int bufferOffset;

	public AudioRecorder(int sampleSource, int sampleRate,
			int bufferSizeBytes) {

		if (Config.isMotorola()) {
			// Split readings into chunks of a quarter of the minimum buffer
			// size. This results in several readings per loop, followed by
			// appends.
			int BUF_SIZE = AudioRecord.getMinBufferSize(sampleRate,
					android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
					android.media.AudioFormat.ENCODING_PCM_16BIT);

			recorder = new AudioRecord(sampleSource, sampleRate,
					android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
					android.media.AudioFormat.ENCODING_PCM_16BIT, BUF_SIZE);
			this.chunkSize = BUF_SIZE / 4;
			buffer = new short[this.chunkSize];
		} else
			// Read directly into the caller's buffer with the whole required
			// amount.

			recorder = new AudioRecord(sampleSource, sampleRate,
					android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
					android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes);
	}

	public final int getState() {
		return recorder.getState();
	}

	public final void startRecording() {
		recorder.startRecording();
	}

	public final void stopRecording() {
		recorder.stop();
	}

	public final int read(short[] buffer, int offset, int calculatedSampleSize) {
		int copied = 0;
		int totalCopied = 0;

		if (this.buffer == null)
			return recorder.read(buffer, offset, calculatedSampleSize);

		boolean shouldRead = true;
		// Example with chunkSize 256 and a request for 600: two full chunks go straight into the
		// caller's array and 88 remain, so a whole chunk is read into the internal buffer, 88 are
		// copied out and 168 stay pending for the next call.
		while (calculatedSampleSize > 0 && shouldRead) {

			if (pendingCount == 0) {
				if (calculatedSampleSize >= chunkSize)
					copied = recorder.read(buffer, offset, chunkSize);
				else {
					copied = recorder.read(this.buffer, 0, chunkSize);
					pendingCount = copied > 0 ? copied : 0;
				}

				// A negative error code is returned as is, dropping any count already copied in
				// this call.
				if (copied < 0)
					return copied;
				// A short read ends the loop, so the call can return fewer samples than asked.
				shouldRead = copied >= chunkSize;
			}

			if (pendingCount > 0) {
				int len = pendingCount < calculatedSampleSize ? pendingCount : calculatedSampleSize;
				for (int i = 0; i < len; ++i)
					buffer[offset + i] = this.buffer[bufferOffset + i];
				pendingCount -= len;
				if (pendingCount > 0)
					bufferOffset += len;
				else
					bufferOffset = 0;
				copied = len;
			}

			totalCopied += copied;
			calculatedSampleSize -= copied;
			offset += copied;
		}
		return totalCopied;
	}

	public final int getSampleRate() {
		return recorder.getSampleRate();
	}

	public final void release() {
		recorder.release();
	}
}
