/*
 * Drives the settings screen end to end under Robolectric. Each test starts from a recorder that
 * has passed its opening dialogs and bound the audio engine, then opens settings through the
 * recorder's menu and changes one preference at a time as a user would. It then checks the stored
 * preference and what that change did to the engine, the bound service, files on disk or later
 * screens. setUp builds SettingsActivity from the intent the recorder started for a result, so the
 * settings result can later be handed back to that same recorder. The shared Start helpers supply
 * the host and the pumping loop, and tearDown destroys their services after every test.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings screen with the audio service bound: each change reaches the preferences and the engine or screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The recorder stays paused behind settings; the last test hands it the settings result.
     */
    private ActivityController<RecorderActivity> recorder;
    /**
     * Kept so receiveResult can match the request the recorder started.
     */
    private Intent opened;
    private SettingsActivity activity;

    @Before public void setUp() throws Exception {
        // menu_settings must start an activity for a result; if it does not,
        // getNextStartedActivityForResult gives null and the next line throws.
        recorder = recorderMenu(R.id.menu_settings);
        opened = shadowOf(recorder.get()).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(SettingsActivity.class, opened).create().start().resume().get();
        // sampleRate stays 0 until the engine reports, so every test begins with the engine
        // running.
        waitForEngine();
    }

    /** The recorder behind the gate (welcome, then the EULA d18 accepted) and connected, its main menu item chosen; paused as the next screen comes up. */
    static ActivityController<RecorderActivity> recorderMenu(int itemId) throws Exception {
        // boot comes before the activity is built so the permissions, mounted storage, microphone
        // and service binders already exist when it connects.
        Application app = Start.boot();
        ActivityController<RecorderActivity> rc = Robolectric.buildActivity(RecorderActivity.class).setup();
        // Two dialogs come up in turn. Each pass pumps first so the dialog is showing before its
        // button is looked up by text. assertTrue fails the test if no visible view carries that
        // text.
        for (int button : new int[] {R.string.start, R.string.accept}) {
            Start.pump(40);
            assertTrue(Start.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(button)));
        }
        // Waits up to 200 pumps of 40 ms, about eight seconds, for engineProxy; a timeout does not
        // fail here, the later steps do.
        for (int i = 0; i < 200 && rc.get().engineProxy == null; i++) Start.pump(40);
        rc.get().findViewById(R.id.menu_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) list.performItemClick(null, i, 0);
        // Pausing mirrors what Android does to the recorder once the chosen item's screen takes
        // over.
        return rc.pause();
    }

    @After public void tearDown() {
        Start.shutdown();
    }

    private void waitForEngine() throws InterruptedException {
        // Up to 250 pumps of 40 ms, about ten seconds. Callers set sampleRate to 0 first so this
        // waits for the rate reported by the restarted engine instead of returning at once.
        for (int i = 0; i < 250 && activity.sampleRate == 0; i++) Start.pump(40);
    }

    /**
     * Finds the row by comparing the root adapter's items by identity with the preference the key
     * names, then clicks that position as a tap would; a key not on the screen gives a null
     * preference and no click.
     */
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
        // The dialog exists only after the click above has shown it.
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.dismiss(); // what the list's posted dismiss does
        // Runs the main looper's queued tasks so the change listener and any posted work finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    @Test public void sampleRateSourceAndDumpRestartEngine() throws Exception {
        // The engine starts at 44100 Hz before any change.
        assertEquals(44100, activity.sampleRate);
        // Reset so waitForEngine waits for the rate reported after the restart the change causes.
        activity.sampleRate = 0;
        ListPreference rate = choose(R.string.pref_engine_samplerate_key_ui, "22050");
        waitForEngine();
        assertEquals(22050, activity.sampleRate);
        assertEquals(22050, activity.prefs.getEngineSampleRate());
        assertTrue(rate.getSummary().toString().contains("22050Hz"));

        activity.sampleRate = 0;
        ListPreference source = choose(R.string.pref_audio_source_key, "back");
        waitForEngine();
        // The "back" entry is stored as input source 2.
        assertEquals(2, activity.prefs.getInputSource());
        assertTrue(source.getSummary().toString().contains(activity.getString(R.string.back_mic)));
        // Changing the source restarts the engine at the stored 22050 Hz, not at the default.
        assertEquals(22050, activity.sampleRate);

        activity.sampleRate = 0;
        // A dump folder that does not exist yet counts as zero files; the dump click must add
        // exactly one file once the engine restarts.
        int dumps = Config.dumpDir.exists() ? Config.dumpDir.list().length : 0;
        click(R.string.pref_io_dump_key);
        waitForEngine();
        assertEquals(dumps + 1, Config.dumpDir.list().length);
    }

    @Test public void callPauseAndLoggingReachService() {
        // Reads the private service field of the bound service by reflection to see the flag the
        // preference drives.
        Object service = ReflectionHelpers.getField(activity.serviceController.getService(), "service");
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "handleCalls"));
        // The check box starts checked, so one click turns pause-on-call off in both the
        // preferences and the service.
        click(R.string.pref_pause_on_incall_key);
        assertFalse(activity.prefs.isPauseOnInCall());
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "handleCalls"));

        CheckBoxPreference logging = (CheckBoxPreference) click(R.string.pref_logging_key);
        // Turning logging on also creates the Config.LOG_FLAG file; the second click below must
        // uncheck the box and remove the file.
        assertTrue(activity.prefs.isLoggingEnabled() && Config.LOG_FLAG.exists());
        click(R.string.pref_logging_key);
        assertFalse(logging.isChecked() || Config.LOG_FLAG.exists());
    }

    @Test public void licenceGatesOggAndInstalledCodecGivesMp3Bitrates() throws Exception {
        ListPreference format = (ListPreference) activity.findPreference(activity.getString(R.string.pref_audio_format_key));
        // Remembered so the test can show that a refused format change leaves the stored value
        // alone.
        String wav = format.getValue();
        choose(R.string.pref_audio_format_key, AudioFile.getFormatByFlag(AudioFile.FORMAT_OGG).code);
        // Without a licence, choosing OGG shows the activity's dialog with id 16 and the format
        // value stays as it was.
        assertTrue(shadowOf(activity).getDialogById(16).isShowing());
        assertEquals(wav, format.getValue());

        // A CodecInfo.json under the mpeg folder of the codec directory makes MP3 count as an
        // installed codec.
        File mpeg = new File(Config.getCodecDir(activity), "mpeg");
        mpeg.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(mpeg, "CodecInfo.json"))) {
            out.write("{\"codecPackageVersion\":1,\"id\":\"mpeg\",\"revision\":\"1\",\"name\":\"MP3\",\"uri\":\"x\"}".getBytes());
        }
        choose(R.string.pref_audio_format_key, AudioFile.getFormatByFlag(AudioFile.FORMAT_MP3).code);
        assertEquals(AudioFile.FORMAT_MP3, activity.prefs.getFormatFlag());
        ListPreference quality = choose(R.string.pref_audio_quality_key, "9");
        // The summary must end in a space, digits and Kbps; a summary ending in " 128Kbps" would
        // match.
        assertTrue(quality.getSummary().toString().matches(".* [0-9]+Kbps"));
        // The quality is stored per format, here 9 for MP3.
        assertEquals(9, activity.prefs.getQualityFor(AudioFile.FORMAT_MP3));
    }

    @Test public void orientationFolderResetDialogsAndStatusBar() {
        // Clears the flag so that reset dialogs has something to restore.
        activity.prefs.putPreferenceFlag("delete-file-dialog", false);
        ListPreference orientation = choose(R.string.pref_orientation_request_key, "landscape");
        assertEquals("landscape", activity.prefs.getOrientationRequest());
        assertTrue(orientation.getSummary().toString().contains(orientation.getEntry()));
        // Screens without reverse landscape hold landscape; the recorder turns with the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(CreditsActivity.class).setup().get().getRequestedOrientation());
        // The folder row starts a picker with the GET_FOLDER action. A result carrying a file: uri
        // for files/takes must become the new-file folder.
        click(R.string.pref_new_file_folder_key);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("tapemachine.intent.action.GET_FOLDER", pick.getAction());
        File folder = new File(activity.getFilesDir(), "takes");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(pick.getAction(), Uri.fromFile(folder)));
        assertEquals(folder, activity.prefs.getNewFileFolder());

        // Resetting sets the cleared flag again and shows the dialogs_reseted toast.
        click(R.string.pref_reset_dialogs_key);
        assertTrue(activity.prefs.isFlagSet("delete-file-dialog"));
        assertEquals(activity.getString(R.string.dialogs_reseted), ShadowToast.getTextOfLatestToast());

        // The status bar shows once the recorder, closed by the settings' result, is opened again.
        click(R.string.pref_show_status_bar_key);
        // The settings result code is passed back under the original request; the recorder must
        // finish itself on receiving it.
        activity.finish();
        shadowOf(recorder.get()).receiveResult(opened, shadowOf(activity).getResultCode(), null);
        assertTrue(recorder.get().isFinishing());
        RecorderActivity again = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // A clear FLAG_FULLSCREEN bit means the window leaves the status bar visible.
        assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The landscape choice made earlier reaches the recorder as sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
    }
}
