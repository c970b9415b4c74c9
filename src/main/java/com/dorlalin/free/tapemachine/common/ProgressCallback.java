package com.dorlalin.free.tapemachine.common;

/** Callback interface for tracking file operation progress. */
public interface ProgressCallback {

	/**
	 * Called periodically during file operation processing to report on the
	 * progress.
	 *
	 * @param value The current progress value.
	 * @param bytes The number of bytes processed since the last callback.
	 * @return False to request a cancel, results unspecified.
	 */
	boolean onProgress(int value, long bytes);

}
