/*
 * Decides whether a license check runs and reports its outcome through a LicenseListener. The
 * constructor builds a client only for the full flavour, from the salt, the package name and a
 * SHA-1 device hash. Without that client, every check reports onError(1) at once. checkLicense may
 * skip at random; otherwise it either reports an error, or reports allowed and starts a further
 * check whose result arrives through LicenseCallback. destroy releases that checker and the log
 * writer.
 */
package com.dorlalin.free.tapemachine.engine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.a.c;
import com.android.vending.licensing.u;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.TextUtil;

import java.io.IOException;
import java.util.Random;

public class LicenseChecker
{
	static void log(String message)
	{
		// Tags each message with this class's simple name.
		c.a(3, LicenseChecker.class.getSimpleName(), message);
	}

	public LicenseChecker(Context context)
	{
		// Outside the full flavour licenseClient stays null. As a result, checkLicense reports
		// onError(1) and isLicensed returns false.
		if(Config.isFullFlavour())
		{
			Config.isDisabledFeature();

			// Computed before the client because the policy object is keyed by it.
			final String deviceId = getDeviceHash(context);

			String packageName = context.getPackageName();

			AESObfuscator policy = new AESObfuscator(salt, packageName, deviceId);

			licenseClient = new u(context, policy);
		}
		else
			licenseClient = null;
	}

	public final void checkLicense(Context context, final LicenseListener callback)
	{
		if(licenseClient == null)
			callback.onError(1);
		else
		{
			Config.isDisabledFeature();

			if(licenseClient.c())
			{
				Random random;
				int nextInt;

				random = new Random();

				// nextInt(5) yields 0 to 4, so four calls in five return here with no callback at
				// all.
				nextInt = random.nextInt(5);

				// only one check in five is repeated once the client reports c()
				if(nextInt != 0)
				{
					return;
				}
			}

			if(licenseClient.b())
			{
				callback.onError(1);
			}
			else
			{
				callback.onAllowed();

				// Kept in a field so that destroy can call a() on it and drop it.
				licenseChecker = new com.android.vending.licensing.h(context, licenseClient, "BASE64_PUBLIC_KEY_PLACEHOLDER");
			  // The callback closes this object's log writer once a result arrives.
			  licenseChecker.a(new LicenseCallback(this, callback));
			}
		}
	}

	public final void setDebugMode(boolean debug)
	{
		if(licenseClient != null)
			licenseClient.a(debug);
	}

	public final boolean isLicensed()
	{
		// Returns false whenever no client exists, as in builds without the full flavour.
		return licenseClient != null && licenseClient.c();
}

	/**
	 * Concatenates ANDROID_ID, the telephony device id and the build properties, then hex-encodes
	 * their SHA-1. The hash stays stable while those values do, and a null part joins as the text
	 * null.
	 */
	public static String getDeviceHash(Context context)
	{
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, androidId, buildIds;

		tmDevice = tm.getDeviceId();
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		buildIds = android.os.Build.MODEL + Build.PRODUCT
				+ Build.DEVICE + Build.ID + Build.FINGERPRINT
				+ Build.DISPLAY + Build.BOARD + Build.BRAND
				+ Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL;

		return TextUtil.sha1Hex(androidId + tmDevice + buildIds);
	}

	/**
	 * Prefers the SHA-1 of the telephony device id and falls back to the SHA-1 of the Wi-Fi MAC
	 * address. It returns null when neither is present and non-empty.
	 */
	public static String getDeviceIdentifier(Context context)
	{
		String deviceId = null;

		// try to read a true device identifier
		final android.telephony.TelephonyManager tmgr = (android.telephony.TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
		if (tmgr != null) {
			deviceId = tmgr.getDeviceId();
		}
		// An empty id is treated like a missing one.
		if (deviceId != null && deviceId.length() > 0) {
			deviceId = TextUtil.sha1Hex(deviceId);
		}
		else {
			// no true identifier available: use the MAC address
			final android.net.wifi.WifiManager wMgr = (android.net.wifi.WifiManager)context.getSystemService(context.WIFI_SERVICE);
			android.net.wifi.WifiInfo wInfo = wMgr != null ? wMgr.getConnectionInfo() : null;
			String macAddress = wInfo != null ? wInfo.getMacAddress() : null;
			if (macAddress != null && macAddress.length() > 0) {
				deviceId = TextUtil.sha1Hex(macAddress);
			}
			else {
				// last resort: no identifier
				deviceId = null;
			}
		}

		return deviceId;
	}

	public final void destroy()
	{
		// Clearing the field afterwards means a second destroy skips this block.
		if(licenseChecker != null)
		{
			licenseChecker.a();
			licenseChecker = null;
		}

		closeLogWriter();
	}

	final void closeLogWriter()
	{
		// Acts only while a writer is held. The field is cleared afterwards, so later calls do
		// nothing.
		if(logWriter != null)
		{
			c.a();
			try
			{
				logWriter.flush();
				logWriter.close();
			}
			catch(IOException ioException)
			{
			}

			// Dropped even when flush or close threw, since that IOException is ignored.
			logWriter = null;
		}
	}

	/**
	 * Set by checkLicense and cleared by destroy.
	 */
	private com.android.vending.licensing.h licenseChecker;
	/**
	 * Null outside the full flavour. Each method that uses it checks for null first.
	 */
	private u licenseClient;

	// placeholder salt: replace with application-specific random bytes
	private static final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private java.io.Writer logWriter;
}
