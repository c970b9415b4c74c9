/*
 * Message-only codec exception whose package-private constructor limits creation to this package.
 */
package com.dorlalin.free.tapemachine.common;

public final class UnsupportedCodecVersionException extends CodecException {

	UnsupportedCodecVersionException(String msg) {
		super(msg);
	}

}
