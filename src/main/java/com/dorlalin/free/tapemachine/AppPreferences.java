/*
 * Wraps the app's default SharedPreferences as typed getters and setters, and every write is
 * committed right away. The constructor does four things in order: it compares the package version
 * with the stored "version" to set an upgrade state, clears a finished last-version record, loads
 * the preference keys from string resources, and writes a default for each key that is missing.
 * Getters that parse stored strings depend on those defaults. License checks compare stored codes
 * with hashes of a device identity and keep a positive result in memory. Callers read the upgrade
 * state once through consumeUpgradeState and persist the version through recordCurrentVersion.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.TextUtil;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioSources;
import com.dorlalin.free.tapemachine.engine.LicenseChecker;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.scene.WaveScene;

import java.io.File;
import java.util.Locale;

public final class AppPreferences {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Set to true once a license check succeeds. After that, isLicensed returns true without
     * rereading the stored codes.
     */
    private boolean licensed;
    /**
     * Set only inside the flavour check in the constructor and null otherwise. Every license
     * method treats null as having no device identity.
     */
    private String deviceId;
    private String licenseStampSource;
    
    public int versionCode;
    public String versionName;
    
    /**
     * Preference keys read from string resources in the constructor. Every getter and setter that
     * uses them relies on the constructor having run.
     */
    private String showStatusBarKey;
    private String monitoringKey;
    private String formatKey;
    private String qualityKey;
    private String inputSourceKey;
    private String waveformEnabledKey;
    private String pauseOnInCallKey;
    private String latencyKey;
    private String cycleSizeKey;
    private String readBufferSizeKey;
    private String agcDisabledKey;
    private String loggingKey;
    private String orientationRequestKey;
    private String ioDumpKey;
    private String waveformColorKey;
    
    /**
     * Bit set: 1 means first run, 2 means upgrade, and 4 is added to an upgrade from stored
     * version 11 or lower when Config.isSdk3() holds. For example, stored 9 on such a device gives
     * 2|4 = 6, and 0 means nothing to report.
     */
    private int upgradeState;
    
    public AppPreferences(Context _context) {
        context = _context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PackageManager packageManager = context.getPackageManager();
        upgradeState = 0;
        try {
            // If the package lookup throws, versionCode stays 0, versionName stays null,
            // upgradeState stays 0, and the last-version record is left unchanged.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            // This is 0 when recordCurrentVersion has never stored a version.
            int storedVersion = getStoredVersion();
            if (versionCode > storedVersion) {
                // 1: first run, 2: upgrade from an earlier version
                String currentFilename = prefs.getString("current-filename", null);
                // A stored "current-filename" counts as earlier use even when no version was
                // stored, so the case is treated as an upgrade rather than a first run.
                upgradeState = (storedVersion > 0 || currentFilename != null)
                    ? 2 : 1;
                if (upgradeState == 2 && storedVersion <= 11 && Config.isSdk3()) {
                    upgradeState |= 4;
                }
            }
            // The record is cleared once the running version reaches or passes it. For example,
            // with a stored last version of 20, running 20 or 21 clears it and running 19 keeps
            // it. A stored 0 is left as is.
            int lastVersionCode = prefs.getInt("last-version-code", 0);
            if (versionCode >= lastVersionCode && lastVersionCode > 0) {
                saveLastVersion(0, null);
            }
        } catch (PackageManager.NameNotFoundException e) { }
        
        // Device identity for license handling
        if ("lite".equals("p2c")) {
            deviceId = LicenseChecker.getDeviceIdentifier(context);
            licenseStampSource = LicenseChecker.getDeviceHash(context);
        }

        // Keys to config values
        Resources resources = context.getResources();
        showStatusBarKey = resources.getString(R.string.pref_show_status_bar_key);
        monitoringKey = resources.getString(R.string.pref_monitoring_key);
        formatKey = resources.getString(R.string.pref_audio_format_key);
        qualityKey = resources.getString(R.string.pref_audio_quality_key);
        inputSourceKey = resources.getString(R.string.pref_audio_source_key);
        waveformEnabledKey = resources.getString(R.string.pref_waveform_enabled_key);
        pauseOnInCallKey = resources.getString(R.string.pref_pause_on_incall_key);
        latencyKey = resources.getString(R.string.pref_latency_key);
        cycleSizeKey = resources.getString(R.string.pref_cycle_size_key);
        readBufferSizeKey = resources.getString(R.string.pref_read_buffer_size_key);
        agcDisabledKey = resources.getString(R.string.pref_agc_disabled_key);
        loggingKey = resources.getString(R.string.pref_logging_key);
        orientationRequestKey = resources.getString(R.string.pref_orientation_request_key);
        ioDumpKey = resources.getString(R.string.pref_io_dump_key);
        waveformColorKey = resources.getString(R.string.pref_waveform_color_key);
        
        // Set up defaults
        if (!prefs.contains(showStatusBarKey)) {
            prefs.edit().putBoolean(showStatusBarKey, false).commit();
        }
        if (!prefs.contains(monitoringKey)) {
            prefs.edit().putBoolean(monitoringKey, false).commit();
        }
        if (!prefs.contains(formatKey)) {
            // The format is stored as its code string, and getFormatFlag maps it back to a flag.
            prefs.edit().putString(formatKey, AudioFile.getFormatByFlag(AudioFile.getDefaultFormat()).code).commit();
        }
        if (!prefs.contains(qualityKey)) {
            // Quality is stored as a string, and getQualityFor and the settings listeners parse it
            // with Integer.parseInt.
            prefs.edit().putString(qualityKey, "" + AudioFile.getFormatByFlag(AudioFile.getDefaultFormat()).qualityDefault).commit();
        }
        if (!prefs.contains(waveformEnabledKey)) {
            prefs.edit().putBoolean(waveformEnabledKey, true).commit();
        }
        if (!prefs.contains(pauseOnInCallKey)) {
            prefs.edit().putBoolean(pauseOnInCallKey, true).commit();
        }
        if (!prefs.contains(latencyKey)) {
            prefs.edit().putString(latencyKey, "0").commit();
        }
        if (!prefs.contains(cycleSizeKey)) {
            prefs.edit().putString(cycleSizeKey, "0").commit();
        }
        if (!prefs.contains(readBufferSizeKey)) {
            prefs.edit().putString(readBufferSizeKey, "0").commit();
        }
        if (!prefs.contains(agcDisabledKey)) {
            // AGC starts disabled when the voice-recognition source is not allowed.
            prefs.edit().putBoolean(agcDisabledKey, !AudioSources.isVoiceRecognitionAllowed()).commit();
        }
        if (!prefs.contains(orientationRequestKey)) {
            prefs.edit().putString(orientationRequestKey, "auto").commit();
        }
        if (!prefs.contains(ioDumpKey)) {
            prefs.edit().putBoolean(ioDumpKey, false).commit();
        }
        if (!prefs.contains(waveformColorKey)) {
            prefs.edit().putString(waveformColorKey, "grey").commit();
        }
        if (!prefs.contains(inputSourceKey)) {
            // Back mic if the old back-mic flag is set or the device calls for it
            if (prefs.getBoolean("back-mic", false) || (Config.isMb860() && Config.isSdk8())) {
                prefs.edit().putString(inputSourceKey, "back").commit();
            } else {
                prefs.edit().putString(inputSourceKey, "front").commit();
            }
        }
    }
    
    /**
     * Succeeds only when a device identity exists and the code equals its SHA-1 key. On success
     * the code and key are saved and a license stamp is written. Otherwise nothing is stored and
     * false is returned.
     */
    public final boolean activateLicense(String key, String code) {
        boolean activated = false;
        if (deviceId != null && code.equals(Config.makeSha1Key(deviceId))) {
            licensed = true;
            activated = true;
            prefs.edit()
                .putString("license-code", code)
                .putString("license-key", key)
                .commit();
            saveLicenseStamp();
        }
        return activated;
    }
    
    public final String getLicenseKey() {
        return prefs.getString("license-key", null);
    }
    
    /**
     * Writes the stamp only when licensed and a stamp source exists. The stamp lets isLicensed
     * succeed later through the stamp branch when deviceId is null.
     */
    private void saveLicenseStamp() {
        if (licensed && licenseStampSource != null) {
            prefs.edit()
                .putString("license-stamp", Config.makeSha1Key(licenseStampSource))
                .commit();
        }
    }

    /**
     * The constant flavour comparisons choose the branch: the first returns true outright, the
     * second runs the stored-license checks, and if neither matches the result is false.
     */
    public final boolean isLicensed() {
        boolean result = false;
        if ("lite".equals("full")) {
            result = true;
        } else if ("lite".equals("p2c")) {
            if (!licensed) {
                // Either a hashed license code or a short license key
                if (deviceId != null) {
                    String licenseCode = prefs.getString("license-code", null);
                    if (licenseCode != null) {
                        licensed = licenseCode.equals(Config.makeSha1Key(deviceId));
                    } else {
                        String licenseKey = prefs.getString("license-key", null);
                        licensed = Config.makeShortKey(deviceId).equals(licenseKey);
                    }
                    if (licensed) {
                        saveLicenseStamp();
                    }
                } else if (licenseStampSource != null) {
                    String licenseStamp = prefs.getString("license-stamp", null);
                    if (licenseStamp != null) {
                        licensed = licenseStamp.equals(Config.makeSha1Key(licenseStampSource));
                    }
                }
            }
            result = licensed;
        }
        return result;
    }
    
    /**
     * Returns 0 when licensed and 3 otherwise.
     */
    public final int getLicenseState() {
        return isLicensed() ? 0 : 3;
    }
    
    // Check EULA acceptance
    public final boolean isEulaAccepted() {
        // Requires an exact match, so raising Config.eulaVersion makes an earlier acceptance
        // invalid. A missing entry reads as 0.
        int storedVersion = prefs.getInt("eula-accepted-version", 0);
        return storedVersion == Config.eulaVersion;
    }
    
    public final void acceptEula() {
        prefs.edit().putInt("eula-accepted-version", Config.eulaVersion).commit();
    }
    
    public final float getGain() {
        return prefs.getFloat("gain", 1.0f);
    }
    
    public final void setGain(float value) {
        prefs.edit().putFloat("gain", value).commit();
    }
    
    public final boolean isAutoGain() {
        return prefs.getBoolean("autogain", false);
    }
    
    public final void setAutoGain(boolean enabled) {
        prefs.edit().putBoolean("autogain", enabled).commit();
    }
    
    public final boolean isShowStatusBar() {
        return prefs.getBoolean(showStatusBarKey, false);
    }
    
    public final boolean isMonitoring() {
        return prefs.getBoolean(monitoringKey, false);
    }

    public final boolean isUserLibs() {
        return prefs.getBoolean("user-libs", false);
    }
    
    public final void setUserLibs(boolean enabled) {
        prefs.edit().putBoolean("user-libs", enabled).commit();
    }

    public final boolean isWaveformEnabled() {
        return prefs.getBoolean(waveformEnabledKey, false);
    }
    
    /**
     * Returns the state and resets it to 0, so only the first caller after construction sees it.
     */
    public final int consumeUpgradeState() {
        int result = upgradeState;
        upgradeState = 0;
        return result;
    }
    
    /**
     * Stores the current versionCode as "version", so the next construction reports no upgrade. If
     * the package lookup fails, the stored version is left unchanged, although the in-memory state
     * is still cleared.
     */
    public final void recordCurrentVersion(Context ctx) {
        upgradeState = 0;
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            prefs.edit().putInt("version", packageInfo.versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) { }
    }
    
    public final int getStoredVersion() {
        return prefs.getInt("version", 0);
    }

    public final String getAppLabel() {
        return context.getString(R.string.app_name) + " " + versionName;
    }

    /**
     * Adds a device_id only when a device identity exists, and adds a no-cache parameter through
     * TextUtil.
     */
    public final Uri buildBuyUri() {
        Uri.Builder builder = Config.serverUri().buildUpon();
        builder.appendEncodedPath("buy");
        builder.appendQueryParameter("flavour", "lite");
        builder.appendQueryParameter("distributor", "mkt");
        builder.appendQueryParameter("version_name", versionName);
        builder.appendQueryParameter("version_code", "" + versionCode);
        builder.appendQueryParameter("locale", Locale.getDefault().getCountry());
        if (deviceId != null) {
            builder.appendQueryParameter("device_id", deviceId);
        }
        TextUtil.appendNoCacheParam(builder);
        return builder.build();
    }
    
    /**
     * Builds the same query as buildBuyUri except for the path, and without the device_id and
     * no-cache parameters.
     */
    public final Uri buildGetUri() {
        Uri.Builder builder = Config.serverUri().buildUpon();
        builder.appendEncodedPath("get");
        builder.appendQueryParameter("flavour", "lite");
        builder.appendQueryParameter("distributor", "mkt");
        builder.appendQueryParameter("version_name", versionName);
        builder.appendQueryParameter("version_code", "" + versionCode);
        builder.appendQueryParameter("locale", Locale.getDefault().getCountry());
        return builder.build();
    }
    
    // Start flag-left-on prefs
    
    public final void putPreferenceFlag(String flagName, boolean value) {
        prefs.edit().putBoolean(flagName, value).commit();
    }
    
    /**
     * Defaults to true, so a flag counts as set until it is explicitly stored as false.
     */
    public final boolean isFlagSet(String name) {
        return prefs.getBoolean(name, true);
    }
    
    /**
     * Removing these entries puts each of those dialog flags back to its default of true.
     */
    public final void clearDialogFlags() {
        prefs.edit()
            .remove("append-warning-dialog")
            .remove("delete-file-dialog")
            .remove("upgrade-dialog")
            .remove("record-overwrite-warning-dialog")
            .commit();
    }
    
    // End flag-left-on prefs
    
    // Default quality of a format, or -1 if the format is unknown
    private static int defaultQualityFor(int format) {
        int c = -1;
        AudioFormat f = AudioFile.getFormatByFlag(format);
        if (f != null) {
            c = f.qualityDefault;
        }
        return c;
    }
    
    // Start recording format prefs
    
    public final void saveFormatSettings(int format, int quality) {
        AudioFormat f = AudioFile.getFormatByFlag(format);
        if (f != null) {
            prefs.edit()
                .putString(formatKey, f.code)
                .putString(qualityKey, "" + quality) 
                .commit();
        }
    }
    
    /**
     * Both a missing code and an unknown code fall back to the default format.
     */
    public final int getFormatFlag() {
        int flag;
        String formatCode = prefs.getString(formatKey, null);
        if (formatCode == null) {
            flag = AudioFile.getDefaultFormat();
        } else {
            AudioFormat f = AudioFile.getFormatByCode(formatCode);
            flag = f == null ? AudioFile.getDefaultFormat() : f.flag;
        }
        return flag;
    }

    /**
     * The stored quality applies only to the format currently stored. For example, with format X
     * and quality "5" stored, X returns 5 while any other format returns its default. A negative
     * stored value also falls back to the default.
     */
    public final int getQualityFor(int format) {
        int c = -1;
        if (format == getFormatFlag()) {
            String strVal = prefs.getString(qualityKey, "-1");
            c = Integer.parseInt(strVal);
        }
        if (c < 0) {
            c = defaultQualityFor(format);
        }
        return c;
    }
    
    // End recording format prefs
    
    // Start compressed audio transcode settings

    public final void saveTranscodeSettings(int flag, int quality) {
        prefs.edit()
            .putInt("transcode-format", flag)
            .putInt("transcode-quality2", quality)
            .commit();
    }
    
    /**
     * -1 means no transcode format has been saved yet.
     */
    public final int getTranscodeFormat() {
        int flag = prefs.getInt("transcode-format", -1);
        if (flag < 0) {
            // First time: find first compressed format supported
            AudioFormat[] formats = CodecInstaller.getSupportedFormats(context, false);
            // Takes the first compressed format in the order returned by the supported list. This
            // choice is not stored, so it is recomputed on each call until saveTranscodeSettings
            // runs.
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].compressed) {
                    flag = formats[i].flag;
                    break;
                }
            }
            if (flag < 0) {
                // No compressed format available
                flag = AudioFile.getDefaultFormat();
            }
        }
        return flag;
    }
    
    /**
     * Follows the same rule as getQualityFor, using the saved transcode format and the
     * "transcode-quality2" entry.
     */
    public final int getTranscodeQualityFor(int format) {
        int c = -1;
        if (format == getTranscodeFormat()) {
            c = prefs.getInt("transcode-quality2", -1);
        }
        if (c < 0) {
            c = defaultQualityFor(format);
        }
        return c;
    }
    
    public final boolean isDeleteAfterTranscode() {
        return prefs.getBoolean("delete-after-transcode", false);
    }
    
    public final void setDeleteAfterTranscode(boolean value) {
        prefs.edit().putBoolean("delete-after-transcode", value).commit();
    }
    
    public final boolean isOpenAfterExport() {
        return prefs.getBoolean("open-after-export", false);
    }
    
    public final void setOpenAfterExport(boolean value) {
        prefs.edit().putBoolean("open-after-export", value).commit();
    }
    
    // End compressed audio transcode settings
    
    // Start last version prefs
    
    public final void saveLastVersion(int versionCode, String versionName) {
        prefs.edit()
            .putInt("last-version-code", versionCode)
            .putString("last-version-name", versionName)
            .commit();
    }
    
    public final boolean hasLastVersion() {
        int lastVersionCode = prefs.getInt("last-version-code", 0);
        return lastVersionCode > 0;
    }
    
    // End last version prefs
    
    // Start device configuration toggle preferences
    
    public final int getInputSource() {
        // Maps "back" to 2 and "bluetooth" to 3. "front" and any other value map to 1.
        String source = prefs.getString(inputSourceKey, "front");
        return source.equals("back")
            ? 2
            : source.equals("bluetooth")
            ? 3 
            : 1;
    }
    
    public final void setInputSource(String inputSource) {
        prefs.edit().putString(inputSourceKey, inputSource).commit();
    }
    
    /**
     * Returns the inverse of the stored disabled flag. A missing key counts as disabled, so this
     * returns false.
     */
    public final boolean isAgcEnabled() {
        return !prefs.getBoolean(agcDisabledKey, true);
    }
    
    public final void setAgcEnabled(boolean value) {
        prefs.edit().putBoolean(agcDisabledKey, !value).commit();
    }
    
    /**
     * Returns 0 when no sample rate has been saved.
     */
    public final int getEngineSampleRate() {
        return prefs.getInt("engine-samplerate2", 0);
    }
    
    public final void setEngineSampleRate(int value) {
        prefs.edit().putInt("engine-samplerate2", value).commit();
    }
    
    public final boolean isPauseOnInCall() {
        return prefs.getBoolean(pauseOnInCallKey, true);
    }
    
    // End device configuration toggle preferences
    
    // Start underlying compatibility prefs
    
    public final int getLatency() {
        String value = prefs.getString(latencyKey, "0");
        return Integer.parseInt(value);
    }
    
    public final void setLatency(int value) {
        prefs.edit().putString(latencyKey, "" + value).commit();
        // A latency of 0 also resets the cycle size to 0, using a second commit.
        if (value == 0) {
            setCycleSize(0);
        }
    }
    
    public final int getCycleSize() {
        String value = prefs.getString(cycleSizeKey, "0");
        return Integer.parseInt(value);
    }

    public final void setCycleSize(int value) {
        prefs.edit().putString(cycleSizeKey, "" + value).commit();
    }

    public final int getReadBufferSize() {
        String value = prefs.getString(readBufferSizeKey, "0");
        return Integer.parseInt(value);
    }
    
    public final void setReadBufferSize(int value) {
        prefs.edit().putString(readBufferSizeKey, "" + value).commit();
    }
    
    // End underlying compatibility prefs
    
    // Start dev tools prefs
    
    public final boolean isLoggingEnabled() {
        return prefs.getBoolean(loggingKey, false);
    }
    
    public final String getOrientationRequest() {
        return prefs.getString(orientationRequestKey, "auto");
    }
    
    public final boolean isIoDumpEnabled() {
        return prefs.getBoolean(ioDumpKey, false);
    }
    
    // End dev tools prefs
    
    // Start other ui properties
    
    public final float getParameterValue(CharSequence panelId, CharSequence parameterId, float defaultValue) {
        // Values are stored under the key "parameter::" + panelId + "::" + parameterId.
        return prefs.getFloat("parameter::" + panelId + "::" + parameterId, defaultValue);
    }
    
    public final void setParameterValue(CharSequence panelId, CharSequence parameterId, float value) {
        prefs.edit().putFloat("parameter::" + panelId + "::" + parameterId, value).commit();    
    }
    
    public final String getPanel() {
        return prefs.getString("panel", null);
    }
    
    public final void setPanel(String panelId) {
        prefs.edit().putString("panel", panelId).commit();
    }
    
    /**
     * Falls back to Config.tapesDir when no folder has been stored. setNewFileFolder stores the
     * absolute path.
     */
    public final File getNewFileFolder() {
        File folder;
        String folderName = prefs.getString("new-file-folder", null);
        if (folderName == null) {
            folder = Config.tapesDir;
        } else {
            folder = new File(folderName);
        }
        return folder;
    }
    
    public final void setNewFileFolder(File folder) {
        prefs.edit().putString("new-file-folder", folder.getAbsolutePath()).commit();
    }
    
    public final void setCurrentFileOrder(int type) {
        prefs.edit().putInt("current-file-order", type).commit();
    }
    
    public final int getCurrentFileOrder() {
        return prefs.getInt("current-file-order", FileStore.FILE_BASENAME);
    }

    // End ui properties
    
    // Start purchase detection
    
    public final void acknowledgePurchase() {
        prefs.edit().putBoolean("purchase-acknowledged", true).commit();
    }

    public final boolean isPurchaseAcknowledged() {
        return prefs.getBoolean("purchase-acknowledged", false);
    }
    
    // End purchase detection
    
    public final int getWaveformTheme() {
        // Maps the four colour names to WaveScene themes, and any other value gives 0. It relies
        // on the constructor having stored the "grey" default.
        int theme = 0;
        String color = prefs.getString(waveformColorKey, null);
        if (color.equals("cyan")) {
            theme = WaveScene.THEME_CYAN;
        } else if (color.equals("pink")) {
            theme = WaveScene.THEME_PINK;
        } else if (color.equals("gold")) {
            theme = WaveScene.THEME_GOLD;
        } else if (color.equals("grey")) {
            theme = WaveScene.THEME_GREY;
        }
        return theme;
    }
}
