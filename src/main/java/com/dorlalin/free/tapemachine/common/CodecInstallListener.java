/*
 * Result codes and callbacks for codec installation; negative codes are failures and 1 is success.
 */
package com.dorlalin.free.tapemachine.common;

/** Listener interface for CodecInstaller callbacks */
public interface CodecInstallListener {

	/**
	 * Reported when the file is not a zip or has no CodecInfo.json.
	 */
	int CODEC_BAD_PACKAGE = -5;
	/** Codec is incompatible with the current implementation. */
	int CODEC_INCOMPATIBLE_VERSION = -4;
	int CODEC_COPY_FAILED = -3;
	int CODEC_BAD_DATA = -2;
	/** Download or file move failed. */
	int CODEC_FAILED = -1;
	int CODEC_INSTALLED = 1;

	void onInstallStarted();

	void onInstallResult(int result, CodecInfo info);

	void onInstallProgress(int progress);

}
