/*
 * Base for file operation errors, with optional source and target files. By default each instance
 * logs itself through Log.debugWithThrowable when it is created.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public class FileOperationException extends Exception {

	public File sourceFile;
	public File targetFile;

	public FileOperationException(String msg) {
		this(msg, true);
	}

	public FileOperationException(String msg, boolean logError) {
		super(msg);
		if (logError) Log.debugWithThrowable(FileUtil.TAG, "File operation error", this);
	}

}
