/*
 * Copies a codec package from a content URI into a fixed temporary file while computing its MD5.
 * Then, on the UI thread, it checks the package and hands it to the installer for extraction.
 * doInBackground sets downloadFile and onPostExecute reads it later; the field is volatile because
 * these two run on different threads. A package is accepted only when its metadata parses and its
 * hash matches an entry in CodecInstaller.knownHashes. Each failure is reported once to the
 * listener with a result code, and the temporary file is then deleted.
 */
package com.dorlalin.free.tapemachine.common;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Asynchronously retrieve the codec pack file to a temporary location.
 */
/* pp */ final class CodecDownloadTask extends AsyncTask {

	final CodecInstaller installer;
	private volatile File downloadFile;

	private CodecDownloadTask(CodecInstaller inst) {
		installer = inst;
	}

	/**
	 * The byte parameter is never read; it only selects this package-visible constructor.
	 */
	CodecDownloadTask(CodecInstaller inst, byte unused) {
		this(inst);
	}

	@Override
	protected final Object doInBackground(Object[] uris) {
		return downloadAndHash((Uri[]) uris);
	}

	@Override
	protected final void onPreExecute() {
		installer.listener.onInstallStarted();
	}

	@Override
	protected final void onPostExecute(Object result) {
		CodecInfo codecInfo = null;
		String md5hex = (String) result;
		// A null hash means the digest could not be created or the copy failed.
		if (md5hex != null) {
			Log.debug(CodecInstaller.logTag, "Codec package hash: " + md5hex);
			try {
				codecInfo = new CodecInfo(downloadFile);
				// Check hash
				boolean hashOk = false;
				for (int i = 0; i < CodecInstaller.knownHashes.length; i++) {
					if (CodecInstaller.knownHashes[i].equalsIgnoreCase(md5hex)) {
						hashOk = true;
						break;
					}
				}
				// A package whose metadata parses but whose hash is not in the list is still
				// rejected as bad data.
				if (!hashOk) {
					Log.debug(CodecInstaller.logTag, "Invalid codec hash");
					codecInfo = null;
					installer.listener.onInstallResult(CodecInstallListener.CODEC_BAD_DATA, null);
				}
			} catch (UnsupportedCodecVersionException e) {
				Log.debugWithThrowable(CodecInstaller.logTag, "Incompatible codec", e);
				installer.listener.onInstallResult(CodecInstallListener.CODEC_INCOMPATIBLE_VERSION, null);
			} catch (IOException e) {
				Log.debugWithThrowable(CodecInstaller.logTag, "Could not read codec info", e);
				installer.listener.onInstallResult(CodecInstallListener.CODEC_BAD_DATA, null);
			} catch (CodecPackageException e) {
				installer.listener.onInstallResult(CodecInstallListener.CODEC_BAD_PACKAGE, null);
			} catch (CodecInfoFormatException e) {
				installer.listener.onInstallResult(CodecInstallListener.CODEC_BAD_DATA, null);
			}
		} else {
			installer.listener.onInstallResult(CodecInstallListener.CODEC_FAILED, null);
		}
		if (codecInfo != null) {
			File codecFile = CodecInstaller.getCodecFile(codecInfo);
			// Deletes any cached archive with the same id before the download is moved into its
			// place.
			codecFile.delete();
			if (downloadFile.renameTo(codecFile)) {
				// Extraction goes on in a CodecCopyTask, which reports the final install result.
				installer.extractCodec(codecFile, codecInfo);
			} else {
				installer.listener.onInstallResult(CodecInstallListener.CODEC_FAILED, null);
				downloadFile.delete();
			}
		} else {
			downloadFile.delete();
		}
	}

	/** Copies a file to a temporary location and computes its MD5 hash. */
	private String downloadAndHash(Uri... uris) {
		MessageDigest hash;
		try {
			hash = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		Config.tmpDir.mkdirs();
		// The same temporary name is used every time, so a file left by an earlier run is deleted
		// first.
		downloadFile = new File(Config.tmpDir, "codec.tmp");
		downloadFile.delete();
		InputStream input = null;
		try {
			input = installer.context.getContentResolver().openInputStream(uris[0]);
			FileOutputStream fos = new FileOutputStream(downloadFile);
			int len;
			byte[] buf = new byte[1024*4];
			try {
				// The loop stops at the first read that returns 0 or -1. Each chunk goes both to
				// the digest and to the temporary file, so the hash matches exactly the bytes
				// written.
				while ((len = input.read(buf)) > 0) {
					hash.update(buf, 0, len);
					fos.write(buf, 0, len);
				}
			} catch (IOException e) {
				downloadFile.delete();
				return null;
			} finally {
				try {
					input.close();
					fos.close();
				} catch (IOException e) {
					downloadFile.delete();
					return null;
				}
			}
		} catch (FileNotFoundException e) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e1) {
					return null;
				}
			}
			return null;
		}
		// The hex string is compared case-insensitively against the known hashes in onPostExecute.
		return TextUtil.toHex(hash.digest());
	}

}
