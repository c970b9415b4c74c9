/*
 * Raised when a file would replace a folder or a folder would replace a file; both paths are kept
 * for the handler.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public final class FileConflictException extends FileOperationException {

	public FileConflictException(File src, File dst) {
		super("Can't overwrite file with folder or folder with file: "
				+ "src=" + src.getAbsolutePath() + ", target=" + dst.getAbsolutePath());
		this.sourceFile = src;
		this.targetFile = dst;
	}

}
