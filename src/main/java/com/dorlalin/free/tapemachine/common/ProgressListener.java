/*
 * Turns raw byte counts from a file operation into a running percentage and offers per-file hooks
 * that subclasses may override. onProgress adds each increment to bytesDone and passes its share
 * of totalBytes to onPercent. The return value of onPercent becomes the cancel signal.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

/**
 * A {@link ProgressCallback} implementation with a built-in callback delegate. The
 * delegate provides callbacks for processed files.
 * <p>
 * The listener has to be initialized by calling {@link #setTotalBytes(long)}
 * before use.
 */
public abstract class ProgressListener implements ProgressCallback {

	private long totalBytes;
	private long bytesDone;

	/** Creates an un-initialized delegate. */
	public ProgressListener() {
		// A zero total leaves the listener unusable until setTotalBytes is called with the real
		// size, because onProgress divides by it.
		setTotalBytes(0);
	}

	/**
	 * Initializes the delegate. This must be called after operation initialization
	 * and before execution. The delegate may be re-used between operations.
	 * @param totalBytes The total amount of bytes involved in the operation.
	 */
	public final void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
		bytesDone = 0;
	}

	public abstract boolean onPercent(int percent);

	/** Called before starting processing of each file. */
	public void onFileStart(File file) {};

	/**
	 * Called after each file is processed.
	 * @param file The file that has been processed.
	 */
	public void onFileDone(File file) {};

	/**
	 * Called after each file is copied.
	 * @param src The file that has been processed.
	 * @param target The target file.
	 */
	public void onFileCopied(File src, File target) {};

	/**
	 * Called after each file is moved.
	 * @param src The file that has been processed.
	 * @param target The target file.
	 * @param renamed True if the file was renamed on its file system rather than copied and deleted.
	 */
	public void onFileMoved(File src, File target, boolean renamed) {};

	/**
	 * Called after each file is deleted.
	 * @param file The file that has been processed.
	 */
	public void onFileDeleted(File file) {};

	@Override
	public final boolean onProgress(int value, long bytes) {
		bytesDone += bytes;
		// With a total of 2000 bytes and increments of 500 and then 700, onPercent receives 25 and
		// then 60. The value argument is ignored.
		return onPercent((int) (bytesDone * 100 / this.totalBytes));
	}

}
