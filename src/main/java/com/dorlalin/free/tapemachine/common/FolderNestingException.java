/*
 * Raised when copying or moving a folder into one of its own subfolders; both paths are kept.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public final class FolderNestingException extends FileOperationException {

	public FolderNestingException(File src, File dst) {
		super("Can't copy/move a folder into one of its subfolders; "
				+ "src=" + src.getAbsolutePath() + ", target=" + dst.getAbsolutePath());
		this.sourceFile = src;
		this.targetFile = dst;
	}

}
