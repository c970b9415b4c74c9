/*
 * Builds the settings screen and fills list choices at runtime from the supported formats, the
 * available microphones, the engine sample rates and the engine frame sizes, attaching a listener
 * to each entry. The AudioServiceController is resumed and paused along with the activity.
 * updateLatencyPrefs, updateCycleSizePrefs and updateReadBufferPrefs take an engine, or null, and
 * enable or disable their lists, resetting a stored value to 0 when it falls out of range.
 * DialogManager state is saved and restored under the "dialogs" key.
 */
package com.dorlalin.free.tapemachine;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.dialog.DialogManager;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioSources;
import com.dorlalin.free.tapemachine.engine.AudioStorage;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {

    private ListPreference audioSourcePref;
    private ListPreference sampleRatePref;
    private ListPreference latencyPref;
    private ListPreference cycleSizePref;
    private ListPreference readBufferPref;
    ListPreference audioFormatPref;
    private ListPreference audioQualityPref;
    private Resources resources;
    DialogManager dialogManager;
    /**
     * Stays null until populateQualities builds labels for a format; updateQualitySummary checks
     * for this.
     */
    private String[] qualityLabels;
    /**
     * Only read here; a value of 0 or less disables the quality list and shows N/A as the sample
     * rate.
     */
    int sampleRate;
    int requestedSampleRate;
    AppPreferences prefs;
    AudioServiceController serviceController;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        serviceController = new AudioServiceController(this, prefs, new SettingsEngineCallback(this));
        addPreferencesFromResource(R.xml.prefs);
        dialogManager = new DialogManager(this, prefs);
        // Dialog state is restored before any listener can request a dialog.
        if (savedInstanceState != null)
            dialogManager.restoreState(savedInstanceState.getBundle("dialogs"));
        resources = getResources();
        Preference pref = findPref(R.string.pref_show_status_bar_key);
        pref.setOnPreferenceClickListener(new ExitResultClickListener(this));
        pref = findPref(R.string.pref_dynlib_screen_key);
        pref.setOnPreferenceClickListener(new OpenDynlibClickListener(this));
        pref = findPref(R.string.pref_codecs_screen_key);
        // The codecs screen may be missing from the preference XML, so null is allowed here. When
        // Config.codecsEnabled is false it is shown but disabled.
        if (pref != null)
            if (Config.codecsEnabled)
                pref.setOnPreferenceClickListener(new OpenCodecManagerClickListener(this));
            else
                pref.setEnabled(false);
        findPref(R.string.pref_reset_dialogs_key).setOnPreferenceClickListener(
            new ResetPreferenceListener(this));
        bindCheckBox((CheckBoxPreference) findPref(R.string.pref_waveform_enabled_key));
        bindCheckBox((CheckBoxPreference) findPref(R.string.pref_io_dump_key));
        // The label and code arrays are parallel: entry i is shown with labels[i] and stored as
        // codes[i].
        AudioFormat[] formats = CodecInstaller.getSupportedFormats(this, true);
        String[] formatLabels = new String[formats.length];
        String[] formatCodes = new String[formats.length];
        for (int i = 0; i < formats.length; ++i) {
            formatLabels[i] = formats[i].label;
            formatCodes[i] = formats[i].code;
        }
        audioFormatPref = (ListPreference) findPref(R.string.pref_audio_format_key);
        audioFormatPref.setEntries(formatLabels);
        audioFormatPref.setEntryValues(formatCodes);
        audioFormatPref.setOnPreferenceChangeListener(new AudioFormatChangeListener(this));
        audioQualityPref = (ListPreference) findPref(R.string.pref_audio_quality_key);
        audioQualityPref.setOnPreferenceChangeListener(new QualityChangeListener(this));
        // Must run after audioQualityPref is assigned, because applying the format can fill the
        // quality list.
        populateFormatsPreference();
        audioSourcePref = (ListPreference) findPref(R.string.pref_audio_source_key);
        // The front mic is always offered, the back mic only with camcorder support and Bluetooth
        // only with SCO support; with both supported there are 3 entries.
        int audioSourceCount = AudioSources.isCamcorderSupported() ? 2 : 1;
        if (AudioSources.isBluetoothScoSupported())
            ++audioSourceCount;
        CharSequence[] labels = new CharSequence[audioSourceCount];
        CharSequence[] values = new CharSequence[labels.length];
        int i = 0;
        values[i] = "front";
        labels[i++] = getString(R.string.front_mic);
        if (AudioSources.isCamcorderSupported()) {
            values[i] = "back";
            labels[i++] = getString(R.string.back_mic);
        }
        if (AudioSources.isBluetoothScoSupported()) {
            values[i] = "bluetooth";
            labels[i++] = getString(R.string.bluetooth);
        }
        audioSourcePref.setEntries(labels);
        audioSourcePref.setEntryValues(values);
        // With only the front mic, i is 1 and the list is disabled because there is nothing to
        // choose.
        audioSourcePref.setEnabled(i > 1);
        audioSourcePref.setOnPreferenceChangeListener(new InputSourceChangeListener(this));
        updateAudioSourceSummary();
        Preference agc = findPref(R.string.pref_agc_disabled_key);
        agc.setEnabled(AudioSources.isVoiceRecognitionSupported());
        agc.setOnPreferenceClickListener(new AgcClickListener(this));
        sampleRatePref = (ListPreference) findPref(R.string.pref_engine_samplerate_key_ui);
        sampleRatePref.setOnPreferenceChangeListener(new SampleRateChangeListener(this));
        // One slot more than sampleRates, for "automatic" with the value "0".
        labels = new String[AudioEngine.sampleRates.length + 1];
        values = new String[labels.length];
        i = 0;
        labels[i] = getString(R.string.automatic);
        values[i] = "0";
        // Rate i goes into slot i + 1 behind "automatic"; for rates {44100, 48000} the values
        // become "0", "44100" and "48000".
        for (; i < AudioEngine.sampleRates.length; ++i) {
            labels[i + 1] = AudioEngine.sampleRates[i] + "Hz";
            values[i + 1] = "" + AudioEngine.sampleRates[i];
        }
        sampleRatePref.setEntries(labels);
        sampleRatePref.setEntryValues(values);
        updateSampleRateSummary();
        latencyPref = (ListPreference) findPref(R.string.pref_latency_key);
        latencyPref.setOnPreferenceChangeListener(new LatencyChangeListener(this));
        // No engine exists yet, so these three lists start disabled with N/A summaries.
        updateLatencyPrefs(null);
        cycleSizePref = (ListPreference) findPref(R.string.pref_cycle_size_key);
        cycleSizePref.setOnPreferenceChangeListener(new CycleSizeChangeListener(this));
        updateCycleSizePrefs(null);
        readBufferPref = (ListPreference) findPref(R.string.pref_read_buffer_size_key);
        readBufferPref.setOnPreferenceChangeListener(new ReadBufferSizeChangeListener(this));
        updateReadBufferPrefs(null);
        findPref(R.string.pref_pause_on_incall_key)
            .setOnPreferenceClickListener(new PauseOnInCallClickListener(this));
        findPref(R.string.pref_logging_key)
            .setOnPreferenceClickListener(new DebugLoggingClickListener(this));
        ListPreference listPref = (ListPreference) findPref(R.string.pref_orientation_request_key);
        listPref.setOnPreferenceChangeListener(new OrientationChangeListener(this));
        setSummaryForValue(listPref, R.string.pref_orientation_request_summary, listPref.getValue());
        pref = findPref(R.string.pref_new_file_folder_key);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new FolderPickClickListener(this));
        }
        updateFolderSummary();
    }

    /**
     * A stored flag that matches no format leaves the format and quality preferences untouched.
     */
    final void populateFormatsPreference() {
        AudioFormat currentFormat = AudioFile.getFormatByFlag(prefs.getFormatFlag());
        if (currentFormat != null)
            applyAudioFormat(currentFormat.code);
    }

    private void bindCheckBox(CheckBoxPreference pref) {
        pref.setOnPreferenceClickListener(new EngineRestartClickListener(this));
    }

    @Override protected void onResume() {
        super.onResume();
        serviceController.resume();
        dialogManager.noOp();
    }

    @Override protected void onPause() {
        super.onPause();
        serviceController.pause();
        dialogManager.dismissDismissableDialogs();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the picker returns nothing, so action is null and the call goes to
        // super.
        String action = data != null ? data.getAction() : null;
        if (ObjectUtil.equalsNullSafe(action, "tapemachine.intent.action.GET_FOLDER")) {
            // Only request code 1 with RESULT_OK is handled; a null Uri is ignored.
            if (requestCode == 1
                && resultCode == RESULT_OK
            ) {
                Uri newFolder = data.getData();
                if (newFolder != null) {
                    // The Uri's path component is used directly as the file path.
                    prefs.setNewFileFolder(new File(newFolder.getPath()));
                    updateFolderSummary();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle("dialogs", dialogManager.saveState());
    }

    /**
     * Returns false and leaves the summary as it is when no labels exist or quality is past the
     * last label.
     */
    final boolean updateQualitySummary(int quality) {
        boolean result = false;
        if (qualityLabels != null && quality < qualityLabels.length) {
            audioQualityPref.setSummary(resources.getString(R.string.pref_audio_quality_summary)
                + " " + qualityLabels[quality]);
            result = true;
        }
        return result;
    }

    private void populateQualities(AudioFormat format) {
        // When the format has no quality levels or the sample rate is unknown, the list is
        // disabled and any earlier entries stay.
        if (format.qualityMax <= 0 || sampleRate <= 0)
            audioQualityPref.setEnabled(false);
        else {
            String[] values = new String[format.qualityMax + 1];
            qualityLabels = new String[values.length];
            for (int i = 0; i <= format.qualityMax; ++i) {
                long bitrate = AudioFile.getFormatBitrate(format.flag, i, sampleRate, 1);
                values[i] = "" + i;
                // Integer division to Kbps: a bitrate of 128000 gives "128Kbps". The values are
                // "0" through qualityMax.
                qualityLabels[i] = "" + (bitrate / 1000L) + "Kbps";
            }
            audioQualityPref.setEntries(qualityLabels);
            audioQualityPref.setEntryValues(values);
            // Preselects the quality stored for this format.
            int desiredQuality = prefs.getQualityFor(format.flag);
            audioQualityPref.setValue("" + desiredQuality);
            updateQualitySummary(desiredQuality);
            audioQualityPref.setEnabled(true);
        }
    }

    /**
     * Returns true only for a usable format. Codec level 2 without a license requests dialog 16,
     * and level 3 requests dialog 17; in those cases the summary and qualities stay unchanged.
     */
    final boolean applyAudioFormat(String formatCode) {
        boolean result = false;
        AudioFormat format = AudioFile.getFormatByCode(formatCode);
        if (format != null) {
            int codecLevel = CodecInstaller.getCodecLevel(this, format.flag);
            if (!prefs.isLicensed() && codecLevel == 2)
                dialogManager.requestDialog(16, (AudioFile) null, format.flag);
            else if (codecLevel == 3)
                dialogManager.requestDialog(17, (AudioFile) null, format.flag);
            else {
                audioFormatPref.setSummary(resources.getString(R.string.pref_audio_format_summary)
                    + " " + format.label);
                populateQualities(format);
                result = true;
            }
        }
        return result;
    }

    // Sets the source title in the audio source preference summary.
    final void updateAudioSourceSummary() {
        String summary = getString(R.string.pref_audio_source_summary);
        switch (prefs.getInputSource()) {
          // default falls into case 1, so any unknown source is shown as the front mic.
          default:
          case 1:
                summary = summary.replace("CURRENT", getString(R.string.front_mic));
                break;
          case 2:
                summary = summary.replace("CURRENT", getString(R.string.back_mic));
                break;
          case 3:
                summary = summary.replace("CURRENT", getString(R.string.bluetooth));
                break;
        }
        audioSourcePref.setSummary(summary);
    }

    // Updates the sample rate preference summary and value.
    final void updateSampleRateSummary() {
        String summary = getString(R.string.pref_engine_samplerate_summary);
        summary = summary.replace("CURRENT", sampleRate > 0 ? sampleRate + "Hz" : "N/A");
        sampleRatePref.setSummary(summary);
        // Selects the stored engine rate, "0" for automatic, whatever rate the engine is actually
        // running at.
        sampleRatePref.setValue("" + prefs.getEngineSampleRate());
    }

    /**
     * All three engine values must be positive to enable the list. A stored latency outside
     * [minLatency, AudioEngine.maxBufferSize] is reset to 0, meaning automatic.
     */
    final void updateLatencyPrefs(AudioEngineProxy engine) {
        int latency = 0;
        int minLatency = 0;
        int engineSampleRate = 0;
        if (engine != null) {
            latency = engine.getLatency();
            minLatency = engine.getMinLatency();
            engineSampleRate = engine.getSampleRate();
        }
        // A null engine leaves all three values at 0, which takes the disabled branch.
        if (minLatency > 0 && latency > 0 && engineSampleRate > 0) {
            setFramesSummary(latencyPref, R.string.pref_latency_summary,
                latency, true);
            fillFrameChoices(latencyPref, minLatency, AudioEngine.maxBufferSize);
            latencyPref.setEnabled(true);
            int bufferSize = prefs.getLatency();
            // For example, with minLatency 256 a stored 128 is reset to 0, meaning automatic.
            if (bufferSize < minLatency || bufferSize > AudioEngine.maxBufferSize) {
                prefs.setLatency(bufferSize = 0);
            }
            latencyPref.setValue("" + bufferSize);
        }
        else {
            setFramesSummary(latencyPref, R.string.pref_latency_summary, 0, false);
            latencyPref.setEnabled(false);
        }
    }

    private void setFramesSummary(ListPreference pref, int titleId,
        int minimumBufferSize, boolean showDuration
    ) {
        String summary;
        String frames = getString(R.string.frames);
        if (minimumBufferSize > 0) {
            summary = minimumBufferSize + " " + frames;
            if (showDuration) {
                // Integer milliseconds: 512 frames at 48000 Hz gives 10 ms.
                int duration = minimumBufferSize * 1000 / sampleRate;
                summary += " (" + duration + "ms)";
            }
        }
        else
            summary = "N/A";
        pref.setSummary(getString(titleId).replace("CURRENT", summary));
    }

    // Offers "automatic" plus every doubling of the frame count up to the maximum.
    private void fillFrameChoices(ListPreference choicePref,
        int softwareBufferSize, int maxBufferSize
    ) {
        int numChoices = 0;
        // Counts the doublings: from 256 to 2048 there are 256, 512, 1024 and 2048, so 4 choices
        // plus "automatic". A start above the maximum gives only "automatic".
        for (int i = softwareBufferSize; i <= maxBufferSize; i *= 2)
            ++numChoices;
        String[] choices = new String[numChoices + 1];
        String[] values = new String[choices.length];
        int i = 0;
        choices[i] = getString(R.string.automatic);
        values[i++] = "0";
        String frames = getString(R.string.frames);
        int latency = softwareBufferSize;
        while (latency <= maxBufferSize) {
            values[i] = "" + latency;
            choices[i++] = latency + " " + frames;
            latency *= 2;
        }
        choicePref.setEntries(choices);
        choicePref.setEntryValues(values);
    }

    final void updateCycleSizePrefs(AudioEngineProxy engine) {
        int latency = prefs.getLatency();
        int maxLatency;
        if (engine != null && latency > 0) {
            cycleSizePref.setEnabled(true);
            // The upper bound is the read buffer's chunk count times the frames per chunk, capped
            // by the stored latency; the choices start at chunkFrames.
            maxLatency = engine.storage.getReadBufferSize() * AudioEngine.CHUNK_NFRAMES;
            if (latency < maxLatency)
                maxLatency = latency;
            fillFrameChoices(cycleSizePref, AudioEngine.chunkFrames, maxLatency);
            int cycleSize = prefs.getCycleSize();
            // Only the upper bound is checked; a stored size above it is reset to 0.
            if (cycleSize > maxLatency)
                prefs.setCycleSize(cycleSize = 0);
            cycleSizePref.setValue("" + cycleSize);
            cycleSizePref.setEnabled(true);
        }
        else {
            cycleSizePref.setEnabled(false);
        }
        // The summary shows the cycle size the engine is using, or N/A when there is no engine.
        int cycleSize = engine != null ? engine.getCycleSize() : 0;
        setFramesSummary(cycleSizePref, R.string.pref_cycle_size_summary, cycleSize, false);
    }

    /**
     * Choices run from the cycle size up to READ_BUFFER_NCHUNKS_MAX chunks. A stored size
     * outside that range is reset to 0.
     */
    final void updateReadBufferPrefs(AudioEngineProxy engine) {
        int cycleSize = 0;
        int maxCount = 0;
        if (engine != null) {
            cycleSize = engine.getCycleSize();
            // maxCount first bounds the choices, then is reused so the summary shows the engine's
            // actual read buffer size in frames.
            maxCount = AudioStorage.READ_BUFFER_NCHUNKS_MAX * AudioEngine.CHUNK_NFRAMES;
            fillFrameChoices(readBufferPref, cycleSize, maxCount);
            int readBufferSize = prefs.getReadBufferSize();
            if (readBufferSize < cycleSize || readBufferSize > maxCount)
                prefs.setReadBufferSize(readBufferSize = 0);
            readBufferPref.setValue("" + readBufferSize);
            readBufferPref.setEnabled(true);
            maxCount = engine.storage.getReadBufferSize() * AudioEngine.CHUNK_NFRAMES;
        }
        else
            readBufferPref.setEnabled(false);
        // Without an engine maxCount is 0, so the summary reads N/A.
        setFramesSummary(readBufferPref, R.string.pref_read_buffer_size_summary, maxCount, false);
    }

    /**
     * If no entry value matches, the summary is left unchanged.
     */
    final void setSummaryForValue(ListPreference listPref, int titleId, String value) {
        CharSequence[] values = listPref.getEntryValues();
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(value)) {
                CharSequence[] labels = listPref.getEntries();
                listPref.setSummary(getString(titleId).replace("CURRENT", labels[i]));
                break;
            }
        }
    }

    private void updateFolderSummary() {
        String title = getString(R.string.pref_new_file_folder_summary);
        Preference pref = findPref(R.string.pref_new_file_folder_key);
        String folderName = FileBrowserActivity.toRelativePath(prefs.getNewFileFolder());
        // toRelativePath returns null for a folder it cannot express, and the summary then shows
        // N/A.
        if (folderName == null)
            folderName = "N/A";
        pref.setSummary(title.replace("CURRENT", folderName));
    }

    private Preference findPref(int prefKey) {
        // Keys are string resources; findPreference returns null for a key that is not in the
        // screen.
        return findPreference(resources.getString(prefKey));
    }

    @Override protected void onPrepareDialog(int id, Dialog d) {
        dialogManager.prepareDialog(id, d);
    }

    @Override protected Dialog onCreateDialog(int id) {
        return dialogManager.createDialog(id);
    }
}
