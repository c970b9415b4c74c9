/*
 * Base for checked codec package errors, so callers can catch them together.
 */
package com.dorlalin.free.tapemachine.common;

public class CodecException extends Exception {

	CodecException(String msg) {
		super(msg);
	}

}
