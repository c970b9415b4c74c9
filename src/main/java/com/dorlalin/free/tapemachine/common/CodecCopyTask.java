/*
 * Runs a codec package's zip extraction in the background and reports progress and the outcome to
 * the installer's listener. copyCodecFiles stores the metadata before starting so that
 * onPostExecute can send it with the result code.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.File;

final class CodecCopyTask
		extends ZipTask {

	private CodecInfo info;
	final CodecInstaller installer;

	private CodecCopyTask(CodecInstaller inst) {
		super();
		installer = inst;
	}

	CodecCopyTask(CodecInstaller inst, byte unused) {
		this(inst);
	}

	@Override
	protected final void onPostExecute(Object result) {
		long val = (Long) result;
		// ZipTask returns 0 on success and -1 on any zip or I/O error.
		if (val == 0) {
			installer.listener.onInstallResult(CodecInstallListener.CODEC_INSTALLED, info);
		} else {
			installer.listener.onInstallResult(CodecInstallListener.CODEC_COPY_FAILED, info);
		}
	}

	@Override
	protected final void onProgressUpdate(Object[] data) {
		Integer[] progress = (Integer[]) data;
		installer.listener.onInstallProgress(progress[0]);
	}

	public final void copyCodecFiles(CodecInfo info, File codecFile, File targetDir) {
		this.info = info;
		execute(new File[]{codecFile, targetDir});
	}

}
