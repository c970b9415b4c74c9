/*
 * Drives the recorder screen through its views while the real engine and its service run, with
 * Start.boot setting things up and Start.pump advancing time and the loopers. setUp clears the
 * tapes and metadata folders and hooks every AudioTrack write to keep the loudest output sample in
 * outputPeak; tearDown stops the activity and shuts the engine down. Most tests first call open,
 * which goes through welcome and the EULA until the engine is bound with a file, then use helpers
 * that press views and pump 40 ms. Engine state is read through engineProxy, and view state
 * through private fields read by reflection.
 */
package com.dorlalin.free.tapemachine;

import static com.dorlalin.free.tapemachine.engine.AudioProcess.STATE_MONITOR;
import static com.dorlalin.free.tapemachine.engine.AudioProcess.STATE_PAUSE;
import static com.dorlalin.free.tapemachine.engine.AudioProcess.STATE_PLAYBACK;
import static com.dorlalin.free.tapemachine.engine.AudioProcess.STATE_RECORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.dialog.ParameterDialog;
import com.dorlalin.free.tapemachine.engine.AudioStorageFacade;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.scene.CueList;
import com.dorlalin.free.tapemachine.meta.FileStoreTest;
import com.dorlalin.free.tapemachine.view.PanelHost;
import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.SoundView;
import com.dorlalin.free.tapemachine.view.WaveRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The recorder screen driven through its views, with the engine and its service running. */
@RunWith(RobolectricTestRunner.class)
public class RecorderScreenTest {
    private Application app;
    private RecorderActivity ra;
    private ActivityController<RecorderActivity> rc;
    /** The loudest sample written to an AudioTrack since it was last reset. */
    private volatile int outputPeak;

    @Before public void setUp() {
        app = Start.boot();
        // The listener is called for every AudioTrack write: it reads the bytes as little-endian
        // 16-bit samples and raises outputPeak to the largest absolute value, which the tests
        // reset to 0 before listening for a tone.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            ShortBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (samples.hasRemaining()) outputPeak = Math.max(outputPeak, Math.abs(samples.get()));
        });
        // The app's folders are fixed for the whole run: each test starts without files.
        delete(Config.tapesDir);
        delete(Config.metadataDir);
    }

    /**
     * Depth-first, so every directory is emptied before its own delete; listFiles returns null for
     * a plain or missing file, which is then just deleted.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    @After public void tearDown() {
        // Called unconditionally, so every test must have built rc, whether through open or by
        // hand.
        rc.pause().stop().destroy();
        Start.shutdown();
    }

    /** First run: welcome, then the EULA accepted through its dialog, then the engine connects. */
    private void open(Intent intent) throws Exception {
        // The chained assignment keeps the controller in rc for tearDown and the activity in ra.
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class, intent).setup()).get();
        press(R.string.start);
        press(R.string.accept);
        // Finishes only once the service is bound and storage has a file, the new auto-named one
        // when the intent carries no data.
        until(() -> ra.engineProxy != null && rec().hasFile());
    }

    /** Presses the button with this text on the latest dialog, once it shows. */
    private void press(int text) throws Exception {
        // Retries until a dialog exists and a button with that text was clicked, so it also waits
        // for a dialog that opens later.
        until(() -> ShadowDialog.getLatestDialog() != null
                && Start.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(text)));
    }

    /** Waits for the condition, evaluated once per step. */
    private void until(BooleanSupplier c) throws Exception {
        // Checked once before any pumping, so a condition already met costs no time; otherwise up
        // to 200 steps of 40 ms, about 8 seconds, before the assertion fails.
        boolean met = c.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Start.pump(40);
            met = c.getAsBoolean();
        }
        assertTrue(met);
    }

    private void click(int id) throws Exception {
        ra.findViewById(id).performClick();
        Start.pump(40);
    }

    /** Taps the middle of the view through the window, as a finger would. */
    private void tap(View v) throws Exception {
        // Location and size are only valid after layout, so a pending layout is waited out first.
        until(() -> !v.getRootView().isLayoutRequested());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner, so half the width and height are added to
        // reach the centre in window coordinates.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch goes to the decor view so the event is routed through the whole view tree;
        // down and up at one spot 50 ms apart count as a tap, not a long press.
        ra.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ra.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Start.pump(40);
    }

    private void longClick(int id) throws Exception {
        ra.findViewById(id).performLongClick();
        Start.pump(40);
    }

    private AudioStorageFacade rec() {
        return ra.engineProxy.storage;
    }

    private int state() {
        return ra.engineProxy.process.getProcessState();
    }

    private String text(int id) {
        return ((TextView) ra.findViewById(id)).getText().toString();
    }

    /** Records into the current file, which must be empty or paused at its end. */
    private void record(int ms) throws Exception {
        click(R.id.control_rec);
        // Recording starts on the engine's side, so the state is waited for instead of assumed.
        until(() -> state() == STATE_RECORD);
        // The recording time is pumped rather than slept, so the engine produces about ms worth of
        // input.
        Start.pump(ms);
        click(R.id.control_playpause);
        // Pause also waits for a non-zero length, since the take reaches storage asynchronously.
        until(() -> state() == STATE_PAUSE && rec().getTotalLength() > 0);
    }

    private void menu(int anchor, boolean longPress, int itemId) throws Exception {
        View v = ra.findViewById(anchor);
        if (longPress) v.performLongClick(); else v.performClick();
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog's list is searched; while the menu is not up yet, the
            // condition returns false and is tried again.
            ListView list = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getListView() : null;
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof MenuItem
                        && ((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) return list.performItemClick(null, i, 0) || true;
            return false;
        });
    }

    private static String dialogText() {
        return Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Moves the parameter's slider as a user would. */
    private static void drag(Parameter p, float fraction) {
        // The slider is a private field of Parameter, so it is read by reflection.
        SeekBar bar = ReflectionHelpers.getField(p, "seekBar");
        // The fraction of the maximum is truncated: with a max of 100, 0.75 gives progress 75.
        bar.setProgress((int) (bar.getMax() * fraction));
        // setProgress alone would report the change as not from the user, so the callback is
        // invoked again with fromUser true, as a real drag does.
        p.onProgressChanged(bar, bar.getProgress(), true);
    }

    /** Chooses the format in the latest file dialog's format list. */
    private void choose(int format) throws Exception {
        Spinner formats = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_formats_port);
        // Every entry whose flag matches is selected in turn, so the last match wins; the pump
        // lets the selection's callback run.
        for (int i = 0; i < formats.getCount(); i++)
            if (((AudioFormat) formats.getItemAtPosition(i)).flag == format) formats.setSelection(i);
        Start.pump(40);
    }

    @Test public void welcomeThenEulaDeclineCloses() throws Exception {
        // No open() here, since declining the EULA must stop before the engine is bound.
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class).setup()).get();
        press(R.string.start);
        press(R.string.decline);
        // Declining finishes the activity and leaves engineProxy null, so nothing was connected.
        assertTrue(ra.isFinishing());
        assertNull(ra.engineProxy);
    }

    @Test public void newAutoNamedFileOpens() throws Exception {
        open(new Intent());
        AudioFile file = rec().getCurrentFile();
        assertTrue(file.getParentFile().isDirectory());
        // The title shows the file name, and the rate label is the file's sample rate followed by
        // "Hz".
        assertEquals(file.getName(), text(R.id.window_title));
        assertEquals(rec().getFileSampleRate() + "Hz", text(R.id.samplerate));
        assertNotNull(scanner()); // the waveform is fed by default
    }

    private Object scanner() {
        // Reaches the SoundView's private renderer and, from that, its private scanner field, null
        // when the waveform is not fed.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ra.findViewById(R.id.soundview), "waveRenderer"), "scanner");
    }

    /** An engine handed over again while resumed is bound with its new scanner at the next frame. */
    @Test public void waveformRebindsANewEngine() throws Exception {
        open(new Intent());
        SoundView view = (SoundView) ra.findViewById(R.id.soundview);
        WaveRenderer renderer = ReflectionHelpers.getField(view, "waveRenderer");
        // A GL10 whose every call returns null and draws nothing, so frames can run without a GL
        // context.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (o, m, a) -> null);
        // The first frame binds the engine the activity already gave; handing the same proxy over
        // again must cause a fresh bind on the next frame.
        renderer.onDrawFrame(gl);
        view.setAudioEngine(ra.engineProxy);
        renderer.onDrawFrame(gl);
        // The scene must then hold the very scanner the renderer now has, not an older one.
        assertSame(scanner(), ReflectionHelpers.getField(renderer.getScene(), "scanner"));
    }

    /** J53: with the waveform setting off, the waveform gets no scanner. */
    @Test public void waveformSettingOffFeedsNothing() throws Exception {
        // Written and committed before open(), so the screen reads it as it creates its views.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_waveform_enabled_key), false).commit();
        open(new Intent());
        assertNull(scanner());
    }

    @Test public void recordPlayPauseAndClock() throws Exception {
        open(new Intent());
        String clock = text(R.id.clock_position);
        record(600);
        // The clock label must have changed after 600 ms of recording.
        assertNotEquals(clock, text(R.id.clock_position));
        // The file must be longer than the 44-byte header of a plain WAV file, so samples were
        // written.
        assertTrue(new File(rec().getCurrentFile().getPath()).length() > 44);
        assertFalse(ra.engineProxy.process.isAutoGainEnabled()); // the default setting
        // Reset just before playback, so only samples played from now count.
        outputPeak = 0;
        click(R.id.control_playpause);
        assertEquals(STATE_PLAYBACK, state());
        // the recorded tone is played to the output
        until(() -> outputPeak > 4000);
        click(R.id.control_playpause);
        assertEquals(STATE_PAUSE, state());
        // The trial allows 3 minutes per file.
        assertTrue(text(R.id.clock_duration), text(R.id.clock_duration).contains("00:03:00"));
    }

    @Test public void loopSelection() throws Exception {
        open(new Intent());
        record(400);
        // A long press on play/pause starts playback with looping switched on.
        longClick(R.id.control_playpause);
        assertEquals(STATE_PLAYBACK, state());
        assertTrue(rec().isLoopEnabled());
    }

    @Test public void recordIntoNewFile() throws Exception {
        open(new Intent());
        record(400);
        AudioFile first = rec().getCurrentFile();
        // A long press on record starts a fresh file rather than recording into the current one,
        // and says so with a toast.
        longClick(R.id.control_rec);
        until(() -> state() == STATE_RECORD);
        assertNotEquals(first, rec().getCurrentFile());
        assertEquals(app.getString(R.string.recording_in_new_file), ShadowToast.getTextOfLatestToast());
    }

    @Test public void cuesAndJumps() throws Exception {
        open(new Intent());
        record(600);
        // The head sits at the end of the take, where the cue button then puts a cue.
        long end = ra.engineProxy.process.getHeadPosition();
        click(R.id.cue_button);
        // Previous goes back to the start, since no cue lies before the head; next then returns to
        // the cue at the old end.
        click(R.id.control_prev);
        until(() -> ra.engineProxy.process.getHeadPosition() == 0);
        click(R.id.control_next);
        until(() -> ra.engineProxy.process.getHeadPosition() == end);
    }

    @Test public void panelsShowAndBackHides() throws Exception {
        open(new Intent());
        record(300);
        // The panel trigger shows the panel host with its controls.
        click(R.id.panel_trigger);
        assertEquals(View.VISIBLE, ra.findViewById(R.id.panel_host).getVisibility());
        // the panels' controls lie below the switch row, where a finger reaches them
        tap(ra.findViewById(R.id.select_end));
        // Select-end must have set an end beyond 0, since the head stood at the end of the take.
        assertTrue(((SoundView) ra.findViewById(R.id.soundview)).getEndPosition() > 0);
        // Switches to the input panel by clicking the view that shows that panel's name.
        Start.click(ra.findViewById(R.id.panel_host), app.getString(R.string.panel_input));
        tap(ReflectionHelpers.getField(ra.findViewById(R.id.inputgain_param), "seekBar"));
        assertTrue(ra.engineProxy.process.getInputGain() > 1.5f);
        // Back is sent straight to onKeyDown; it must hide the panel rather than leave the screen.
        ra.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.pump(40);
        assertFalse(((PanelHost) ra.findViewById(R.id.panel_host)).isPanelVisible());
    }

    @Test public void shareSendsFile() throws Exception {
        open(new Intent());
        record(300);
        click(R.id.share_button);
        Intent chooser = shadowOf(ra).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(rec().getCurrentFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void launchOpensFileUri() throws Exception {
        // A 44100-sample WAV in external storage, to be opened by a view intent.
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "launch.wav", 44100);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)).setClass(app, StartActivity.class);
        // StartActivity passes the view on to the recorder with startActivityForResult; that
        // intent is what open() uses.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, view).setup().get();
        open(shadowOf(start).getNextStartedActivityForResult().intent);
        assertEquals(in.getPath(), rec().getCurrentFile().getPath());
        assertEquals("launch.wav", text(R.id.window_title));
        // 44100 samples at 8000 Hz: the file's rate and length, whatever the engine's rate
        assertEquals("8000Hz", text(R.id.samplerate));
        // 44100 samples at 8000 Hz last 5.5 seconds, so the duration starts at 00:00:05.
        assertTrue(text(R.id.clock_duration), text(R.id.clock_duration).startsWith("00:00:05"));
    }

    @Test public void settingsRestartRelaunchesRecorder() throws Exception {
        // The launcher is built first so it can receive the recorder's result later.
        ActivityController<StartActivity> sc = Robolectric.buildActivity(StartActivity.class).setup();
        Intent recorder = shadowOf(sc.get()).getNextStartedActivityForResult().intent;
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class, recorder).setup()).get();
        menu(R.id.menu_button, false, R.id.menu_settings);
        // The settings activity's result is fed back with this result code, as it stands, and the
        // recorder must finish.
        shadowOf(ra).receiveResult(shadowOf(ra).getNextStartedActivity(), 14578, null);
        assertTrue(ra.isFinishing());
        // The recorder's own result code goes back to StartActivity, which on its next resume must
        // relaunch the recorder with the restarted extra.
        shadowOf(sc.get()).receiveResult(recorder, shadowOf(ra).getResultCode(), null);
        sc.pause().resume();
        Intent again = shadowOf(sc.get()).getNextStartedActivityForResult().intent;
        assertEquals(RecorderActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("restarted", false));
    }

    @Test public void fullscreenWakeLockAndRotation() throws Exception {
        // No open(): fullscreen, the wake lock and the portrait clock are set up at creation,
        // before any dialog is answered.
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class).setup()).get();
        assertTrue((ra.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, ra.findViewById(R.id.clock_portrait).getVisibility());
        // Switching to landscape and applying it as a configuration change must swap the visible
        // clock.
        RuntimeEnvironment.setQualifiers("+land");
        rc.configurationChange();
        assertEquals(View.VISIBLE, ra.findViewById(R.id.clock_landscape).getVisibility());
        assertEquals(View.GONE, ra.findViewById(R.id.clock_portrait).getVisibility());
    }

    @Test public void adjacentFileOpensOnLongPress() throws Exception {
        open(new Intent());
        record(300);
        AudioFile first = rec().getCurrentFile();
        // The second file is recorded for 300 ms and paused, so both files hold audio.
        longClick(R.id.control_rec);
        until(() -> state() == STATE_RECORD);
        Start.pump(300);
        click(R.id.control_playpause);
        // A long press on previous opens the adjacent file before the current one, which must be
        // the first take.
        longClick(R.id.control_prev);
        until(() -> first.equals(rec().getCurrentFile()));
    }

    /**
     * J13 in the tapes folder, never browsed, from the new empty file; J24: the file opened next
     * keeps its cues when the empty one is dropped.
     */
    @Test public void nextFileFromNewEmptyFileKeepsItsCues() throws Exception {
        // The folder was deleted in setUp, so it is made again before the file is written into it.
        Config.tapesDir.mkdirs();
        File next = FileStoreTest.wav(Config.tapesDir, "zz.wav", 44100);
        CueList saved = new CueList();
        saved.add(10);
        saved.add(20);
        // Cues at 10 and 20 are saved beside the file in its .cue file, given with the rate 44100.
        saved.save(next.getPath() + ".cue", 44100);
        open(new Intent());
        File empty = rec().getCurrentFile();
        longClick(R.id.control_next);
        // A long press on next leaves the new empty file, which is deleted, and opens zz.wav.
        until(() -> next.equals(rec().getCurrentFile()) && !empty.exists());
        // The cues load after the file opens, so time is pumped before they are read.
        Start.pump(300);
        assertEquals(Arrays.asList(10L, 20L), cues());
    }

    @Test public void gainAutoGainAndSpeed() throws Exception {
        open(new Intent());
        click(R.id.panel_trigger);
        // The current auto-gain state is read first, so the toggle is checked in either direction;
        // the second click restores it.
        boolean auto = ra.engineProxy.process.isAutoGainEnabled();
        click(R.id.autogain);
        assertEquals(!auto, ra.engineProxy.process.isAutoGainEnabled());
        click(R.id.autogain);
        // Dragging to the top of the gain slider must give a gain above 1.5.
        drag((Parameter) ra.findViewById(R.id.inputgain_param), 1);
        assertTrue(ra.engineProxy.process.getInputGain() > 1.5f);
        drag((Parameter) ra.findViewById(R.id.speed_param), 1);
        assertTrue(ra.engineProxy.process.getSpeed() > 1.1f);
        // The 1x button resets the speed to 1 within 0.01.
        click(R.id.speed1x);
        assertEquals(1f, ra.engineProxy.process.getSpeed(), 0.01f);
    }

    @Test public void unmountedStorageIsReported() throws Exception {
        open(new Intent());
        record(300);
        // Storage is unmounted after the take, so the long press that needs a new file must show
        // the storage help text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longClick(R.id.control_rec);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.help_sdcard)));
    }

    @Test public void scrubAndZoom() throws Exception {
        open(new Intent());
        record(800);
        long end = ra.engineProxy.process.getHeadPosition();
        SoundView view = (SoundView) ra.findViewById(R.id.soundview);
        // Zooming in halves the zoom level; with 8, say, it becomes 4.
        int zoom = view.getZoomLevel();
        click(R.id.zoom_in);
        assertEquals(zoom / 2, view.getZoomLevel());
        // the waveform scene follows, and a 10 px drag moves the playhead by 10 lines of that zoom
        assertEquals(zoom / 2, ((WaveRenderer) ReflectionHelpers.getField(view, "waveRenderer")).getScene().getChunksPerLine());
        long t = SystemClock.uptimeMillis();
        // A 10-pixel drag to the right from x 100 to 110, with the move and up one second after
        // the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 110, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 110, 100, 0));
        // The head must move back from the end by 10·zoom/2 samples: with a zoom of 8 that is 40,
        // one line of 4 per pixel.
        until(() -> ra.engineProxy.process.getHeadPosition() == end - 10 * zoom / 2);
        click(R.id.zoom_out);
        assertEquals(zoom, view.getZoomLevel());
    }

    @Test public void selectDeleteAndUndo() throws Exception {
        open(new Intent());
        record(800);
        // The length before the delete is kept to check that undo restores it exactly.
        long length = rec().getTotalLength();
        click(R.id.panel_trigger);
        // With the head at the end and no start set, the selection runs from 0 to the end.
        click(R.id.select_end);
        SoundView view = (SoundView) ra.findViewById(R.id.soundview);
        assertEquals(0, view.getStartPosition());
        // Delete is picked from the edit menu by item id; the engine does the edit in the
        // background.
        menu(R.id.edit_menu, false, R.id.edit_delete);
        // the selection collapses to its start once the screen has seen the edit finish
        until(() -> rec().getTotalLength() < length && view.getEndPosition() == 0);
        click(R.id.edit_undo);
        // the undone region comes back selected
        until(() -> rec().getTotalLength() == length && view.getEndPosition() > 0);
        click(R.id.select_none);
        // Clearing the selection sets the end to -1, which stands for no end.
        assertEquals(-1, view.getEndPosition());
    }

    /** Moves the playhead to pos, as the screen sees it. */
    private void at(long pos) throws Exception {
        // WHENCE_SET makes pos an absolute position; the wait lasts until the screen's position
        // tracker has seen it, so later clicks use this position.
        ra.engineProxy.process.seekTo(pos, AudioProcess.WHENCE_SET);
        until(() -> ra.engineProxy.positionTracker.getPosition() == pos);
    }

    private List<Long> cues() {
        // The screen's private cue list is read by reflection.
        CueList cues = ReflectionHelpers.getField(ra, "cueList");
        List<Long> all = new ArrayList<>();
        // next(-1) gives the first cue and next(c) the one after c, until a negative value ends
        // the list.
        for (long c = cues.next(-1); c >= 0; c = cues.next(c)) all.add(c);
        return all;
    }

    /** J26 and J27: a paste moves the cues after the play position, where it went in; undo brings them back. */
    @Test public void pasteShiftsLaterCuesAndUndoRestoresThem() throws Exception {
        // A 100000-sample file opened by a view intent, long enough for cues at 100 to 400.
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "cues.wav", 100000);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)));
        long length = rec().getTotalLength();
        for (long c = 100; c <= 400; c += 100) {
            at(c);
            click(R.id.cue_button);
        }
        click(R.id.panel_trigger);
        at(0);
        click(R.id.select_start);
        at(100);
        click(R.id.select_end);
        menu(R.id.edit_menu, false, R.id.edit_copy);
        // Copying 0 through 100 includes both ends, so the clipboard holds 101 samples once the
        // edit state is back to 0.
        until(() -> ra.engineProxy.getEditState() == 0 && ra.engineProxy.getClipboardLength() == 101);
        click(R.id.select_none);
        at(250);
        // The paste goes in at 250, so 100 and 200 stay, while 300 and 400 move by 101 to 401 and
        // 501.
        menu(R.id.edit_menu, false, R.id.edit_paste);
        // The progress dialog must also be closed, so the cue update after the edit has run.
        until(() -> rec().getTotalLength() == length + 101 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(100L, 200L, 401L, 501L), cues());
        click(R.id.edit_undo);
        // the pasted region comes back selected
        until(() -> rec().getTotalLength() == length && ((SoundView) ra.findViewById(R.id.soundview)).getEndPosition() >= 0);
        assertEquals(Arrays.asList(100L, 200L, 300L, 400L), cues());
    }

    /** Crop keeps the selection, and a play position inside it keeps its place in that audio. */
    @Test public void cropKeepsPositionWithinSelection() throws Exception {
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "crop.wav", 100000);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)));
        click(R.id.panel_trigger);
        // Selecting 100 through 199 covers 100 samples, and the head is put at 150, inside them.
        at(100);
        click(R.id.select_start);
        at(199);
        click(R.id.select_end);
        at(150);
        menu(R.id.edit_menu, false, R.id.edit_crop);
        until(() -> rec().getTotalLength() == 100 && !ShadowDialog.getLatestDialog().isShowing());
        // After the crop the file is those 100 samples, and the head keeps its place: 150 − 100 =
        // 50.
        until(() -> ra.engineProxy.positionTracker.getPosition() == 50);
    }

    /** J66 on a file already at the trial limit: Record (over it) is refused with the buy offer (d5). */
    @Test public void recordOnAFullFileOffersBuy() throws Exception {
        // 8000 × 180 samples at 8000 Hz last 180 seconds, the 3-minute trial limit.
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "full.wav", 8000 * 180);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)));
        long length = rec().getTotalLength();
        click(R.id.control_rec);
        // Record on a file with content asks first; choosing overwrite must still be refused by
        // the limit.
        press(R.string.overwrite);
        until(() -> shadowOf(ra).getDialogById(5) != null && shadowOf(ra).getDialogById(5).isShowing());
        // The refusal leaves the engine paused and the file's length as it was.
        assertEquals(STATE_PAUSE, state());
        assertEquals(length, rec().getTotalLength());
    }

    @Test public void cancelledEditLeavesFile() throws Exception {
        // 44100 × 600 samples at 8000 Hz are over 50 minutes of audio, so the reverse is still
        // running when cancel is pressed.
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "long.wav", 44100 * 600);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)));
        long length = rec().getTotalLength();
        click(R.id.panel_trigger);
        // Next moves the head forward, and select-end then selects from 0 up to it.
        click(R.id.control_next);
        click(R.id.select_end);
        menu(R.id.effect_menu, false, R.id.edit_reverse);
        assertTrue(Start.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.cancel)));
        until(() -> app.getString(R.string.processing_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling leaves the length as it was and adds nothing to the edit history.
        assertEquals(length, rec().getTotalLength());
        assertEquals(0, ra.engineProxy.getEditHistoryLength());
    }

    @Test public void gainEffectThroughParameterDialog() throws Exception {
        open(new Intent());
        record(500);
        click(R.id.panel_trigger);
        click(R.id.select_end);
        menu(R.id.effect_menu, false, R.id.edit_gain);
        // 3/4 of -20..+20 dB is +10 dB
        drag(((ParameterDialog) ShadowDialog.getLatestDialog()).findParameter(R.id.gain_param), 0.75f);
        press(R.string.apply);
        until(() -> ra.engineProxy.getEditState() == 0 && !ShadowDialog.getLatestDialog().isShowing());
        // One applied effect is one entry in the edit history.
        assertEquals(1, ra.engineProxy.getEditHistoryLength());
        // the level is offered again
        menu(R.id.effect_menu, false, R.id.edit_gain);
        // The dialog opens again with the last level applied, 3.1623, about 10^(10/20), the gain
        // for +10 dB.
        assertEquals(3.1623f, ((ParameterDialog) ShadowDialog.getLatestDialog()).findParameter(R.id.gain_param).getValue(), 1e-3f);
    }

    @Test public void exportSelectionWritesPart() throws Exception {
        open(new Intent());
        record(500);
        AudioFile file = rec().getCurrentFile();
        click(R.id.panel_trigger);
        click(R.id.select_end);
        menu(R.id.edit_menu, false, R.id.edit_export);
        press(R.string.ok);
        // Exported parts go beside the file, named from its base name with "-part1" and the .wav
        // extension.
        File part = new File(file.getParentFile(), file.getBaseName() + "-part1.wav");
        until(part::exists);
        // the dialog is prepared again on the next export, with the next free name
        menu(R.id.edit_menu, false, R.id.edit_export);
        press(R.string.ok);
        // The second export must pick "-part2", the next name not yet taken.
        until(new File(file.getParentFile(), file.getBaseName() + "-part2.wav")::exists);
    }

    /** J31: a conversion loads its result; Ogg Vorbis needs the full version. */
    @Test public void convertToFlacThenOggOffersPurchase() throws Exception {
        open(new Intent());
        record(300);
        long length = rec().getTotalLength();
        menu(R.id.menu_button, false, R.id.menu_transcode);
        // FLAC is chosen in the transcode dialog, and once converted the result is loaded with the
        // same length.
        choose(AudioFile.FORMAT_FLAC);
        press(R.string.ok);
        until(() -> rec().getCurrentFile().getName().endsWith(".flac") && rec().getTotalLength() == length);
        menu(R.id.menu_button, false, R.id.menu_transcode);
        choose(AudioFile.FORMAT_OGG);
        press(R.string.ok);
        // Choosing Ogg Vorbis in the trial shows an offer naming that format, whose buy button
        // opens a view intent.
        assertTrue(dialogText(), dialogText().contains("Ogg Vorbis"));
        press(R.string.buy_tapemachine);
        until(() -> shadowOf(ra).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(ra).getNextStartedActivity().getAction());
    }

    @Test public void newEmptyRecording() throws Exception {
        open(new Intent());
        record(300);
        AudioFile first = rec().getCurrentFile();
        // New file asks for a name with OK; the current file changes to an empty one.
        click(R.id.new_file_button);
        press(R.string.ok);
        until(() -> !first.equals(rec().getCurrentFile()));
        assertEquals(0, rec().getTotalLength());
    }

    /** J50: MP3 without its codec offers to install it (d17). */
    @Test public void mp3WithoutCodecOffersInstall() throws Exception {
        open(new Intent());
        click(R.id.new_file_button);
        // MP3 is chosen for the new file; with no codec present, OK leads to the install offer.
        choose(AudioFile.FORMAT_MP3);
        press(R.string.ok);
        press(R.string.install_codec);
        until(() -> shadowOf(ra).peekNextStartedActivity() != null);
        // The install button opens a link whose path is /codecs.
        assertEquals("/codecs", shadowOf(ra).getNextStartedActivity().getData().getPath());
    }

    /** J10 with the monitoring setting on: record first monitors the input, then play records. */
    @Test public void monitorThenRecord() throws Exception {
        // Monitoring and auto-gain are saved before open(), so the engine starts with both on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_monitoring_key), true).putBoolean("autogain", true).commit();
        open(new Intent());
        assertTrue(ra.engineProxy.process.isAutoGainEnabled()); // as saved
        click(R.id.control_rec);
        // With monitoring on, record first enters the monitor state and plays the input to the
        // output, which the peak check confirms.
        until(() -> state() == STATE_MONITOR);
        outputPeak = 0;
        until(() -> outputPeak > 4000);
        // Play/pause then turns monitoring into recording.
        click(R.id.control_playpause);
        until(() -> state() == STATE_RECORD);
    }

    /** J42: delete from the menu asks (d4); once its don't-ask box was ticked, it no longer asks. */
    @Test public void deleteAsksUntilToldNotTo() throws Exception {
        open(new Intent());
        record(300);
        File first = rec().getCurrentFile();
        menu(R.id.menu_button, false, R.id.menu_delete);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_skip) != null);
        // Ticking the don't-ask box before confirming stops the next delete from asking.
        ShadowDialog.getLatestDialog().findViewById(R.id.error_skip).performClick();
        press(R.string.delete);
        // After the delete the file is gone and the title shows the no-file text.
        until(() -> !first.exists() && app.getString(R.string.nofile).equals(text(R.id.window_title)));
        // A long press on record makes a fresh file, since none is open.
        longClick(R.id.control_rec);
        until(() -> state() == STATE_RECORD);
        click(R.id.control_playpause);
        File second = rec().getCurrentFile();
        menu(R.id.menu_button, false, R.id.menu_delete);
        // The second delete removes the file at once, with no dialog to press.
        until(() -> !second.exists() && app.getString(R.string.nofile).equals(text(R.id.window_title)));
    }

    /** J35, and J24: the file comes back with its zoom, selection and position. */
    @Test public void recentFileReopensWithItsView() throws Exception {
        open(new Intent());
        record(300);
        AudioFile first = rec().getCurrentFile();
        long end = ra.engineProxy.process.getHeadPosition();
        SoundView view = (SoundView) ra.findViewById(R.id.soundview);
        // The first file's zoom, selection and head position are changed and noted, to check them
        // after reopening.
        click(R.id.zoom_in);
        int zoom = view.getZoomLevel();
        click(R.id.panel_trigger);
        click(R.id.select_end);
        long selected = view.getEndPosition();
        // A new file opens and the view is changed, so the old values can only come back from what
        // was saved for the first file.
        longClick(R.id.control_rec);
        until(() -> state() == STATE_RECORD && !first.equals(rec().getCurrentFile()));
        click(R.id.zoom_out);
        click(R.id.select_none);
        // The recent-files menu uses the file store's id for the file as the menu item id.
        int id = ra.fileStore.getFileId(first);
        // The recent list is opened by a long press on the open button.
        menu(R.id.open_button, true, id);
        until(() -> first.equals(rec().getCurrentFile()));
        assertEquals(zoom, view.getZoomLevel());
        assertEquals(selected, view.getEndPosition());
        assertEquals(end, ra.engineProxy.process.getHeadPosition());
    }

    @Test public void contentUriIsImported() throws Exception {
        File in = FileStoreTest.wav(Environment.getExternalStorageDirectory(), "import.wav", 22050);
        Uri uri = Uri.parse("content://media/audio/1");
        // The content URI is backed by a stream over the WAV file; an IOException fails the test
        // at once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(in);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Built with the content URI, so the import runs once the EULA is accepted.
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup()).get();
        press(R.string.start);
        press(R.string.accept);
        // An imported stream has no file of its own, so a save dialog asks for a name.
        until(() -> ShadowDialog.getLatestDialog() instanceof com.dorlalin.free.tapemachine.dialog.FileSaveDialog);
        press(R.string.ok);
        until(() -> ra.engineProxy != null && rec().getTotalLength() > 0);
        // The saved file may differ from the source in its header, so the sizes must agree only
        // within 1000 bytes.
        assertEquals(new File(rec().getCurrentFile().getPath()).length(), in.length(), 1000);
    }
    @Test public void widgetFollowsServiceStateAndFiresNextAction() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A compact widget is created before the screen opens, so it first shows the no-file text.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_compact);
        TextView name = shadowOf(widgets).getViewFor(id).findViewById(R.id.filename);
        until(() -> app.getString(R.string.nofile).contentEquals(name.getText()));
        open(new Intent());
        until(() -> rec().getCurrentFile().getName().contentEquals(name.getText())); // the opened file
        click(R.id.control_rec);
        until(() -> state() == STATE_RECORD && rec().getCurrentFile().getName().contentEquals(name.getText()));
        // The widget's record button during recording sends the PAUSE action, started as an
        // activity.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.record).performClick();
        assertEquals("tapemachine.intent.action.PAUSE", shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A widget button's intent, behind the same EULA gate. */
    private RemoteActivity remote(String action, AudioFile file) throws Exception {
        // The action is the widget's prefix with the given name; with no file the intent carries
        // no data.
        Intent intent = new Intent("tapemachine.intent.action." + action, file == null ? null : Uri.fromFile(file));
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        // The engine is not bound until the EULA is accepted in the dialog shown by this activity.
        assertNull(remote.getEngineProxy());
        press(R.string.accept);
        until(() -> remote.getEngineProxy() != null);
        return remote;
    }

    /** J80 plays another file from its saved spot (kept in seconds, played in chunks); J82 pauses. */
    @Test public void remotePlayFromSavedSpotThenPause() throws Exception {
        open(new Intent());
        record(300);
        // A cue marks the head after 300 ms, and the next second of recording goes after it.
        click(R.id.cue_button);
        long spot = ra.engineProxy.process.getHeadPosition();
        record(1000);
        // Previous jumps back to that cue, which becomes the first file's saved spot.
        click(R.id.control_prev);
        until(() -> ra.engineProxy.process.getHeadPosition() == spot);
        AudioFile first = rec().getCurrentFile();
        longClick(R.id.control_rec);
        until(() -> state() == STATE_RECORD && !first.equals(rec().getCurrentFile()));
        // The new file is paused, so the remote play must leave it and open the first.
        click(R.id.control_playpause);
        remote("PLAY", first);
        until(() -> state() == STATE_PLAYBACK && first.equals(rec().getCurrentFile()));
        // The spot is saved in seconds and played in chunks, so the head may be one below it.
        assertTrue(ra.engineProxy.process.getHeadPosition() >= spot - 1);
        RemoteActivity pause = remote("PAUSE", null);
        // The pause intent pauses playback and finishes its activity.
        until(() -> state() == STATE_PAUSE && pause.isFinishing());
    }

    @Test public void remoteRecordAppends() throws Exception {
        open(new Intent());
        record(300);
        long length = rec().getTotalLength();
        // A remote record on a file that already holds audio asks how to record into it.
        remote("RECORD", rec().getCurrentFile());
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rec_append) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.rec_append).performClick();
        // Choosing append records after the existing audio, so the length grows.
        until(() -> state() == STATE_RECORD && rec().getTotalLength() > length);
    }
}
