/*
 * General file operation failure that carries only a message; it is logged when created.
 */
package com.dorlalin.free.tapemachine.common;

public class FileErrorException extends FileOperationException {

	public FileErrorException(String msg) {
		super(msg);
	}

}
