/*
 * Central place for fixed storage paths, device and OS version checks, key hashing and the server
 * URIs the app calls. The directory fields are computed once at class load from external storage.
 * getDataDir, getCodecDir, getLicenseLogFile and getCacheDir resolve per-context locations through
 * the package manager. The URI builders all start from serverUri, which is reread on every call,
 * and two of the three append a random no-cache parameter. makeShortKey and makeSha1Key depend on
 * keyPrefix being set beforehand and on the native library, which they load first.
 */
package com.dorlalin.free.tapemachine.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dorlalin.free.tapemachine.StartActivity;

import java.io.File;

public class Config
{
	// App-internal directories
	private static final File externalStorageDir = Environment.getExternalStorageDirectory();
	
	/**
	 * The app directory is hidden by its leading dot at the external storage root; cache, tmp,
	 * lib, codec, metadata, dump and the logging flag all sit beneath it.
	 */
	private static final File appDir = new File(externalStorageDir, ".tapemachine");
	
	private static final File cacheDir = new File(appDir, "cache");

	/**
	 * Alias of cacheDir; cacheCodecDir hangs off it, so that path stays under the external cache
	 * whatever getCacheDir returns.
	 */
	private static final File defaultCacheDir = cacheDir;
	
	public static final File rootDir = new File("/");
	
	public static final File tmpDir = new File(appDir, "tmp");
	public static final File libDir = new File(appDir, "lib");
	
	/**
	 * Tapes live outside the app directory, under media/tapes on external storage.
	 */
	public static final File tapesDir = new File(new File(externalStorageDir, "media"), "tapes");

	public static final File codecDir = new File(appDir, "codec");

	// Codec dir under the default cache dir
	public static final File cacheCodecDir = new File(defaultCacheDir, "codec");
	
	public static final File metadataDir = new File(appDir, "metadata");
	
	// (Debugging parameters)
	public static final File LOG_FLAG = new File(appDir, ".logging");

	/**
	 * Directory used to store dump files.
	 */
	public static final File dumpDir = new File(appDir, "dump");
	
	/**
	 * Build.VERSION.SDK is a string; it is parsed once at class load, so every isSdk check below
	 * compares this cached int.
	 */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	public static boolean isSdk4()
	{
		return sdkVersion == 4;
	}
	
	public static boolean isSdk3()
	{
		return sdkVersion == 3;
	}

	public static boolean isSdk5To7()
	{
		return sdkVersion >= 5 && sdkVersion <= 7;
	}
	
	/**
	 * Check for the 2.1-update1 release
	 */
	public static boolean isUpdate1Release()
	{
		// The release string only counts within API 5 to 7; a null release yields false instead of
		// throwing.
		String v = Build.VERSION.RELEASE;
		return isSdk5To7() && (v != null) && v.equals("2.1-update1");
	}

	public static boolean isSdk8()
	{
		return sdkVersion == 8;
	}
	
	/**
	 * The device checks match Build.MODEL exactly, so any case or suffix difference in the model
	 * string makes them false.
	 */
	public static boolean isDroidX()
	{
		return Build.MODEL.equals("DROIDX");
	}

	public static boolean isDroidRazr()
	{
		return Build.MODEL.equals("DROID RAZR") || Build.MODEL.equals("XT910");
	}
	
	public static boolean isGalaxyS()
	{
		return Build.MODEL.equals("GT-I9000") || Build.MODEL.equals("SHW-M110S");
	}

	public static boolean isMb860()
	{
		return Build.MODEL.equals("MB860");
	}
	
	public static boolean isDellStreak()
	{
		return Build.MODEL.equals("Dell Streak");
	}

	public static boolean isX10i()
	{
		return Build.MODEL.equals("X10i");
	}

	public static boolean isTransformerTf101()
	{
		return Build.MODEL.equals("Transformer TF101");
	}

	/**
	 * Matches Build.MANUFACTURER rather than the model, so it covers every model whose
	 * manufacturer string is exactly this lowercase value.
	 */
	public static boolean isMotorola()
	{
		return Build.MANUFACTURER.equals("motorola");
	}
	
	/**
	 * Must be set before makeShortKey or makeSha1Key; a null prefix is concatenated as the text
	 * "null", giving a different hash rather than an error.
	 */
	public static String keyPrefix;

	/**
	 * Version of the EULA; AppPreferences stores it on acceptance, and a stored 0 means none.
	 */
	public static final int eulaVersion = 1;
	
	/**
	 * The result is eight uppercase letters taken from the SHA-1 of keyPrefix + ":" + key; see
	 * TextUtil.toShortCode.
	 */
	public static String makeShortKey(String key)
	{
		return TextUtil.toShortCode(makeSha1Key(key));
	}
	
	public static String makeSha1Key(String key)
	{
		NativeLibraryLoader.loadNative();
		return TextUtil.sha1Hex(keyPrefix + ":" + key);
	}
	
	/**
	 * Compares two fixed strings, so the answer is settled at build time; with the flavour "lite"
	 * it is false, and isP2cEnabled follows it.
	 */
	public static boolean isP2cFlavour()
	{
		return "lite".equals("p2c");
	}
	
	// Remote platforms details
	
	// Read on each use: the system property tapemachine.server points runs and tests at another
	// server, e.g. the licence server stand-in in stubs/java/licenseserver.
	public static Uri serverUri()
	{
		// Falls back to the built-in server when the property is unset; since the property is read
		// anew on each call, changing it at runtime affects the next URI built.
		return Uri.parse(System.getProperty("tapemachine.server", "http://app.example"));
	}
	
	public static Uri buildUpgradeUri(String action, int currentVersionCode, String currentVersionName)
	{
		// Only the p2c flavour gets an upgrade URI; every other flavour returns null, so callers
		// must handle null.
		if (isP2cFlavour())
		{
			Uri.Builder uriBuilder = Config.serverUri().buildUpon();
			uriBuilder.appendPath("upgrade");
			uriBuilder.appendQueryParameter("action", action);
			// Add distribution channel
			uriBuilder.appendQueryParameter("flavour", "lite");
			// Example: action "check", code 12 and a null name give
			// upgrade?action=check&flavour=lite&version_code=12&_nocache=<uuid>; a code of 0 or
			// less is left out.
			if (currentVersionCode > 0)
			{
				uriBuilder.appendQueryParameter("version_code", ""+currentVersionCode);
			}
			if (currentVersionName != null)
			{
				uriBuilder.appendQueryParameter("version_name", currentVersionName);
			}
			TextUtil.appendNoCacheParam(uriBuilder);
			return uriBuilder.build();
		}
		else
		{
			return null;
		}
	}
	
	public static boolean isP2cEnabled()
	{
		return isP2cFlavour();
	}
	
	public static File getDataDir(Context context)
	{
		// Returns the app's private data directory from ApplicationInfo.dataDir, or null if the
		// package manager cannot find this package.
		PackageManager packageMgr = context.getPackageManager();
		File result = null;
		try
		{
			ApplicationInfo appInfo = packageMgr.getApplicationInfo(context.getPackageName(), 0);
			result = new File(appInfo.dataDir);
		}
		catch (PackageManager.NameNotFoundException e)
		{}
		return result;
	}

	public static File getCodecDir(Context context)
	{
		File result = null;
		File dataDir = getDataDir(context);
		if (dataDir != null)
		{
			result = new File(dataDir, "codec");
			// The mkdirs result is not checked, so the returned File may not exist if creation
			// failed.
			if (!result.exists())
			{
				result.mkdirs();
			}
		}
		return result;
	}
	
	public static File getLicenseLogFile(Context context)
	{
		File result = null;
		File dataDir = getDataDir(context);
		if (dataDir != null)
		{
			// Only builds the path; the log file itself is not created here.
			result = new File(dataDir, "license.log");
		}
		return result;
	}
	
	/**
	 * Returns the most suitable dir to use as caches (one that is /data-based if possible).
	 */
	public static File getCacheDir(Context context)
	{
		// Check data size: if more than 3Go, assume there is a /data partition
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Casting before the multiply keeps the product in long; an int product would overflow
		// past 2 GiB.
		long bTotal = (long) stat.getBlockCount() * stat.getBlockSize();
		// MB502 always uses the /data-based cache
		boolean hasBigData = bTotal > 3 * 1024 * 1024 * 1024L || Build.MODEL.equals("MB502");
		File result = null;
		// Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, above the 3 GiB limit of
		// 3,221,225,472, so the cache goes under the data dir.
		if (hasBigData)
		{
			File dataDir = Config.getDataDir(context);
			if (dataDir != null)
			{
				result = new File(dataDir, "cache");
			}
		}

		// Falls back to the external cache when the partition is small or the data dir cannot be
		// resolved.
		if (result == null)
		{
			result = Config.cacheDir;
		}
		
		return result;
	}

	public static Uri getCodecsUri()
	{
		return buildCodecsUri(null);
	}
	
	/**
	 * Always adds the flavour and a fresh no-cache value; format is appended only when non-null,
	 * so getCodecsUri yields the URI without it.
	 */
	public static Uri buildCodecsUri(String format)
	{
		Uri.Builder builder = serverUri().buildUpon()
				.appendPath("codecs")
				.appendQueryParameter("flavour", "lite");
		if (format != null)
		{
			builder.appendQueryParameter("format", format);
		}
		TextUtil.appendNoCacheParam(builder);
		return builder.build();
	}

	public static Uri buildRpcUri()
	{
		// Unlike the other builders, this adds no no-cache parameter, so repeated calls against
		// the same server give equal URIs.
		return serverUri().buildUpon().appendPath("rpc").appendPath("index.php").build();
	}

	public static boolean isFullFlavour()
	{
		return "lite".equals("full");
	}
	
	/**
	 * Mutable public static; any code may change it for the whole process.
	 */
	public static int maxRetries = 2;
	
	public static boolean isDisabledFeature()
	{
        return false;
	}
	
	public static Intent buildLauncherIntent(Context context)
	{
        // Builds an explicit intent to StartActivity with the same MAIN action and LAUNCHER
        // category a launcher uses to start the app.
        Intent intent = new Intent(context, StartActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
	}
	
	public static boolean codecsEnabled = true;

	/**
	 * Returns the standard tmp dir for the storage root on which the passed file is.
	 */
	public static File getTmpDir(File inDir)
	{
		// If no storage root is found, File treats the null parent as absent and the result is the
		// relative path .tapemachine/tmp.
		File storageRoot = FileUtil.findStorageRoot(inDir);
		return new File(new File(storageRoot, ".tapemachine"), "tmp");
	}
}
