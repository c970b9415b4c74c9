/*
 * Raised when a file or folder cannot be deleted; the path is kept as targetFile.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public final class FileDeleteException extends FileOperationException {

	public FileDeleteException(File file) {
		super("Can't delete file/folder: " + file.getAbsolutePath());
		this.targetFile = file;
	}

}
