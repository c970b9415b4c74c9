/*
 * Signals a package that is not a zip or has no CodecInfo.json.
 */
package com.dorlalin.free.tapemachine.common;

public final class CodecPackageException extends CodecException {

	CodecPackageException(String msg) {
		super(msg);
	}

}
