/*
 * Signals that renaming a file or folder failed, and keeps both paths.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

public final class RenameFailedException extends FileOperationException {

	public RenameFailedException(File src, File target) {
		super("Can't rename file/folder '" + src + "' to '" + target);
		// These fields are inherited and are set after the message-only super call.
		this.sourceFile = src;
		this.targetFile = target;
	}

}
