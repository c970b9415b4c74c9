/*
 * Entry point for installing, removing and querying codecs, and holder of the context and listener
 * that the install tasks call back into. installFromUri starts a CodecDownloadTask; on success
 * that task calls extractCodec, which starts a CodecCopyTask. Results reach the listener from
 * those tasks. The static helpers rate each audio format by checking whether a codec's unpacked
 * directory holds readable metadata.
 */
package com.dorlalin.free.tapemachine.common;

import android.content.Context;
import android.net.Uri;

import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;

import java.io.File;
import java.io.IOException;

/**
 *	Installs codecs.
 * <p>
 *	Codec installation is done in following steps:<br>
 *	1. Copy the codec zip file to a temporary file, computing its MD5 sum<br>
 *	2. Extract codec info from the copied file<br>
 *	3. Verify the MD5 sum against the known hashes<br>
 *	4. Move the file into the codec cache<br>
 *	5. Unpack the codec files into the codec dir, replacing the existing one<br>
 */
public class CodecInstaller {

	/**
	 * Hex MD5 values of accepted packages; the download task compares them case-insensitively.
	 */
	final static String[] knownHashes = new String[] {
		"870b50933dcafa5553e0bbf64d86a27c",
	};

	static final String logTag = CodecInstaller.class.getSimpleName(); 

	Context context;
	CodecInstallListener listener;

	public CodecInstaller(Context ctx, CodecInstallListener lstn) {
		context = ctx;
		listener = lstn;
	}

	/**
	 * Creates the cache directory when needed and names the cached archive after the codec id.
	 */
	public static File getCodecFile(CodecInfo info) {
		if (!Config.cacheCodecDir.exists()) {
			Config.cacheCodecDir.mkdirs();
		}
		return new File(Config.cacheCodecDir, info.id + ".zip");
	}

	/**
	 * Returns false without deleting anything when the path lies outside the codec directory, or
	 * when FileUtil.delete fails.
	 */
	private boolean deletePackage(File package_) {
		// Allow only removing package in the codec directory
		if (!FileUtil.isUnder(package_, Config.getCodecDir(context))) {
			return false;
		}
		try {
			FileUtil.delete(package_);
			return true;
		} catch (FileDeleteException e) {}
		return false;
	}

	public final boolean uninstallCodec(File file, CodecInfo codec) {
		// The cached archive is deleted in every case. The return value reflects only the removal
		// of the unpacked package.
		getCodecFile(codec).delete();
		return deletePackage(file);
	}

	public final void installFromUri(Uri uri) {
		Log.debug(logTag, "External codec install: " + uri);
		new CodecDownloadTask(this, (byte) 0).execute(new Uri[]{uri});
	}

	public final void extractCodec(File file, CodecInfo codec) {
		File targetDir = new File(Config.getCodecDir(context), codec.id);
		// Clears any earlier unpack of the same id so that old files do not mix with the new ones.
		if (targetDir.exists()) deletePackage(targetDir);
		new CodecCopyTask(this, (byte) 0).copyCodecFiles(codec, file, targetDir);
	}

	/** Level 1: supported, full quality; 2: supported, reduced quality; 3: could be
	 * supported by installing codec; 4: can't be supported on this device
	 */
	public static int getCodecLevel(Context ctx, int format) {
		// Ogg is always level 2. MP3 without a valid mpeg codec is 3 or 4, depending on
		// Config.codecsEnabled. Every other case, including MP3 with the codec installed, is level
		// 1.
		if (format == AudioFile.FORMAT_OGG) {
			return 2;
		}
		if (format == AudioFile.FORMAT_MP3 && !isValidCodec(ctx, "mpeg")) {
			if (Config.codecsEnabled) {
				return 3;
			} else {
				return 4;
			}
		}
		return 1;
	}

	/** Returns the audio MIME types for a given codec, or null if unknown. */
	public static String[] getMimeTypes(String codecId) {
		if ("mpeg".equals(codecId)) {
			AudioFormat format = AudioFile.getFormatByFlag(AudioFile.FORMAT_MP3);
			if (format != null) {
				return new String[]{format.mimetype};
			}
		}
		return null;
	}

	public static AudioFormat[] getSupportedFormats(Context ctx, boolean realtimeOnly) {
		AudioFormat[] allFormats = AudioFile.listFormats();
		int count = 0;
		// Two passes use the same filter: the first sizes the array and the second fills it in the
		// order listFormats gives. Level 4 formats are left out.
		for (int i = 0; i < allFormats.length; i++) {
			if ((!realtimeOnly || allFormats[i].realtimeRecord)
					&& getCodecLevel(ctx, allFormats[i].flag) != 4) {
				count++;
			}
		}
		AudioFormat[] result = new AudioFormat[count];
		int n = 0;
		for (int i = 0; i < allFormats.length; i++) {
			if ((!realtimeOnly || allFormats[i].realtimeRecord)
					&& getCodecLevel(ctx, allFormats[i].flag) != 4) {
				result[n] = allFormats[i];
				n++;
			}
		}
		return result;
	}

	private static boolean isValidCodec(Context ctx, String codecId) {
		// A codec counts as installed when its directory yields parseable metadata; any codec or
		// I/O error counts as not installed.
		File path = new File(Config.getCodecDir(ctx), codecId);
		try {
			new CodecInfo(path);
		} catch (CodecException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static File getCodecLibDir(Context ctx, String codecId) {
		return new File(Config.getCodecDir(ctx), codecId + "/lib");
	}

}
