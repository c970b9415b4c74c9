/*
 * Unzips files[0] into files[1] on a background thread through FileUtil.unzip and forwards its
 * progress values with publishProgress. The result is 0 on success and -1 when unzipping throws.
 */
package com.dorlalin.free.tapemachine.common;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Provides asynchronous extraction of zip archives.
 */
public class ZipTask extends AsyncTask implements ProgressCallback {

	@Override
	protected Object doInBackground(Object[] files) {
		return processFiles((File) files[0], (File) files[1]);
	}

	private Long processFiles(File... files) {
		File src = files[0];
		File dst = files[1];
		try {
			FileUtil.unzip(src, dst, this);
		} catch (ZipException e) {
			Log.debugWithThrowable(FileUtil.TAG, "unzip error", e);
			return (long) (-1);
		} catch (IOException e) {
			Log.debugWithThrowable(FileUtil.TAG, "zip io error", e);
			return (long) (-1);
		}
		return (long) 0;
	}

	@Override
	public final boolean onProgress(int value, long bytes) {
		publishProgress(new Integer[]{value});
		// Always returns true, so extraction is never cancelled from here.
		return true;
	}

}
