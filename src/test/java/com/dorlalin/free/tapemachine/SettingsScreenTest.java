package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings screen with the audio service bound: each change reaches the preferences and the engine or screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SettingsActivity activity;

    @Before public void setUp() throws Exception {
        Start.boot();
        activity = Robolectric.buildActivity(SettingsActivity.class).create().start().resume().get();
        waitForEngine();
    }

    @After public void tearDown() {
        Start.shutdown();
    }

    private void waitForEngine() throws InterruptedException {
        for (int i = 0; i < 250 && activity.sampleRate == 0; i++) Start.pump(40);
    }

    private Preference click(int key) {
        Preference pref = activity.findPreference(activity.getString(key));
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                screen.onItemClick(activity.getListView(), null, i, i);
            }
        }
        return pref;
    }

    private ListPreference choose(int key, String value) {
        ListPreference pref = (ListPreference) click(key);
        int index = pref.findIndexOfValue(value);
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.dismiss(); // what the list's posted dismiss does
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    @Test public void sampleRateAndSourceRestartEngine() throws Exception {
        assertEquals(44100, activity.sampleRate);
        activity.sampleRate = 0;
        ListPreference rate = choose(R.string.pref_engine_samplerate_key_ui, "22050");
        waitForEngine();
        assertEquals(22050, activity.sampleRate);
        assertEquals(22050, activity.prefs.getEngineSampleRate());
        assertTrue(rate.getSummary().toString().contains("22050Hz"));

        activity.sampleRate = 0;
        ListPreference source = choose(R.string.pref_audio_source_key, "back");
        waitForEngine();
        assertEquals(2, activity.prefs.getInputSource());
        assertTrue(source.getSummary().toString().contains(activity.getString(R.string.back_mic)));
        assertEquals(22050, activity.sampleRate);
    }

    @Test public void licenceGatesOggAndInstalledCodecGivesMp3Bitrates() throws Exception {
        ListPreference format = (ListPreference) activity.findPreference(activity.getString(R.string.pref_audio_format_key));
        String wav = format.getValue();
        choose(R.string.pref_audio_format_key, AudioFile.getFormatByFlag(AudioFile.FORMAT_OGG).code);
        assertTrue(shadowOf(activity).getDialogById(16).isShowing());
        assertEquals(wav, format.getValue());

        File mpeg = new File(Config.getCodecDir(activity), "mpeg");
        mpeg.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(mpeg, "CodecInfo.json"))) {
            out.write("{\"codecPackageVersion\":1,\"id\":\"mpeg\",\"revision\":\"1\",\"name\":\"MP3\",\"uri\":\"x\"}".getBytes());
        }
        choose(R.string.pref_audio_format_key, AudioFile.getFormatByFlag(AudioFile.FORMAT_MP3).code);
        assertEquals(AudioFile.FORMAT_MP3, activity.prefs.getFormatFlag());
        ListPreference quality = choose(R.string.pref_audio_quality_key, "9");
        assertTrue(quality.getSummary().toString().matches(".* [0-9]+Kbps"));
        assertEquals(9, activity.prefs.getQualityFor(AudioFile.FORMAT_MP3));
    }

    @Test public void orientationFolderAndResetDialogs() {
        activity.prefs.putPreferenceFlag("delete-file-dialog", false);
        ListPreference orientation = choose(R.string.pref_orientation_request_key, "landscape");
        assertEquals("landscape", activity.prefs.getOrientationRequest());
        assertTrue(orientation.getSummary().toString().contains(orientation.getEntry()));
        click(R.string.pref_new_file_folder_key);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("tapemachine.intent.action.GET_FOLDER", pick.getAction());
        File folder = new File(activity.getFilesDir(), "takes");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(pick.getAction(), Uri.fromFile(folder)));
        assertEquals(folder, activity.prefs.getNewFileFolder());

        click(R.string.pref_reset_dialogs_key);
        assertTrue(activity.prefs.isFlagSet("delete-file-dialog"));
        assertEquals(activity.getString(R.string.dialogs_reseted), ShadowToast.getTextOfLatestToast());
    }
}
