/*
 * Created with logging turned off, so a cancel writes only a short debug line instead of the error
 * log.
 */
package com.dorlalin.free.tapemachine.common;

/** Thrown when an operation cancels mid-way. */
public final class FileOperationCanceledException extends FileOperationException {

	public FileOperationCanceledException(String msg) {
		super(msg, false);
		Log.debug(FileUtil.TAG, "File operation canceled");
	}

}
