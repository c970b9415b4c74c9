/*
 * Raised when a folder cannot be created; the folder is kept as targetFile.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public final class FolderCreateException extends FileOperationException {

	public FolderCreateException(File folder) {
		super("Can't create folder: " + folder.getAbsolutePath());
		this.targetFile = folder;
	}

}
