/*
 * Signals codec metadata that is not valid JSON or lacks a required field.
 */
package com.dorlalin.free.tapemachine.common;

public final class CodecInfoFormatException extends CodecException {

	CodecInfoFormatException(String msg) {
		super(msg);
	}

}
