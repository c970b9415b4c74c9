package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.dialog.ConfirmDialog;
import com.dorlalin.free.tapemachine.engine.AudioService;
import com.dorlalin.free.tapemachine.engine.IAudioService;
import com.dorlalin.free.tapemachine.meta.FileManagerService;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;
import com.dorlalin.free.tapemachine.meta.FileStoreTest;
import com.dorlalin.util.service.ITaskService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The file jobs, started from the file browser or the recorder as a user does, on files the test
 * makes: browse, sort and select; scan; copy, cut, paste and delete; new folder; rename; open.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private FileBrowserActivity browser;
    private ServiceController<?> audio, files;

    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState("mounted");
        // the audio service scans folders, the file manager service runs file operations
        audio = host(AudioService.class, IAudioService.class.getName());
        files = host(FileManagerService.class, ITaskService.class.getName());
        // spinners report a selection only when it changes, as on Android (the rename dialog's
        // two format spinners follow each other)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        audio.destroy();
        files.destroy();
    }

    /** Builds the service and registers its binder for its action, as the system would. */
    static ServiceController<?> host(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<?> sc = Robolectric.buildService(cls).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(app.getPackageName()),
                new ComponentName(app, cls), sc.get().onBind(new Intent(action)));
        return sc;
    }

    static File write(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private void await(BooleanSupplier done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
            // as Android does, the services get the start commands their clients send
            for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                (start.getAction().equals(ITaskService.class.getName()) ? files : audio).get()
                        .onStartCommand(start, 0, 2);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10); // the app's own timers run too
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    /** Opened as the recorder's open button does, starting in the folder; waits for its scan. */
    private void browse(File folder, int entries) throws Exception {
        start(new Intent(Intent.ACTION_GET_CONTENT, Uri.fromFile(folder)).setClass(
                RuntimeEnvironment.getApplication(), FileBrowserActivity.class));
        shown(folder, entries);
    }

    private ActivityController<FileBrowserActivity> start(Intent intent) {
        ActivityController<FileBrowserActivity> controller =
                Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        browser = controller.get();
        return controller;
    }

    private void shown(File folder, int entries) throws Exception {
        await(() -> folder.equals(browser.adapter.getFolderFile())
                && browser.adapter.getCount() == entries);
    }

    private void click(int id) {
        browser.findViewById(id).performClick();
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_msg)).getText()
                .toString();
    }

    private void confirm() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ok((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] names() {
        String[] names = new String[browser.adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((FileInfo) browser.adapter.getItem(i)).basename;
        }
        return names;
    }

    private View row(int position) {
        return browser.adapter.getView(position, null, browser.findViewById(R.id.filelist));
    }

    private void tap(int position) {
        row(position).findViewById(R.id.subcontainer).performClick();
    }

    @Test public void browsesSortsAndSelects() throws Exception {
        File dir = new File(Config.tapesDir, "browse" + System.nanoTime());
        write(dir, "b.txt", 3);
        write(dir, "c.txt", 5);
        write(dir, "a.txt", 1);
        new File(dir, "sub").mkdir();
        browse(dir, 4);
        assertArrayEquals(new String[] {"sub", "a.txt", "b.txt", "c.txt"}, names());

        click(R.id.file_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort).clickOnItem(3);
        assertEquals(FileStore.FILE_SIZE, browser.settings.getCurrentFileOrder());
        assertArrayEquals(new String[] {"sub", "c.txt", "b.txt", "a.txt"}, names());

        click(R.id.file_select);
        tap(1);
        tap(3);
        tap(1); // tapped twice: no longer selected
        tap(2);
        assertEquals(2, browser.adapter.getSelectedCount());
        assertTrue(browser.findViewById(R.id.file_copy).isEnabled());
        tap(0); // a folder opens even while selecting
        shown(new File(dir, "sub"), 0);
    }

    @Test public void folderScanFillsInDurations() throws Exception {
        File dir = new File(Config.tapesDir, "scan" + System.nanoTime());
        dir.mkdirs();
        FileStoreTest.wav(dir, "long.wav", 8000);
        write(dir, "notes.txt", 4);
        browse(dir, 2);
        FileStoreTest.wav(dir, "short.wav", 4000); // found when the user refreshes
        click(R.id.file_menu);
        browser.onContextItemSelected(new RoboMenuItem(R.id.menu_refresh));
        shown(dir, 3);
        FileInfo[] rows = {info(0), info(1), info(2)};
        assertEquals(1.0f, rows[0].duration, 0.001f);
        assertEquals(null, rows[1].mimetype);
        assertEquals("audio/x-wav", rows[2].mimetype);
        assertEquals(0.5f, rows[2].duration, 0.001f);
    }

    private FileInfo info(int position) {
        return (FileInfo) browser.adapter.getItem(position);
    }

    @Test public void copiesCutsPastesAndDeletes() throws Exception {
        File dir = new File(Config.tapesDir, "ops" + System.nanoTime());
        File src = new File(dir, "src"), dst = new File(dir, "dst");
        write(src, "x.txt", 1);
        write(src, "y.txt", 2);
        write(dst, "y.txt", 9);
        browse(src, 2);
        click(R.id.file_select);
        tap(0);
        tap(1);
        click(R.id.file_copy);
        click(R.id.file_paste);
        assertEquals(browser.getString(R.string.err_paste_same_folder), message());

        click(R.id.file_parent);
        shown(dir, 2);
        tap(0);
        shown(dst, 1);
        click(R.id.file_paste);
        confirm(); // overwrite y.txt
        shown(dst, 2);
        assertEquals(2, new File(dst, "y.txt").length());
        assertTrue(new File(dst, "x.txt").exists() && new File(src, "x.txt").exists());

        tap(0);
        click(R.id.file_cut);
        click(R.id.file_parent);
        shown(dir, 2);
        click(R.id.file_paste);
        shown(dir, 3);
        assertTrue(new File(dir, "x.txt").exists() && !new File(dst, "x.txt").exists());

        // a folder that isn't empty is refused
        row(1).findViewById(R.id.subcontainer).performLongClick();
        browser.onContextItemSelected(new RoboMenuItem(3));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null
                && message().contains("src"));
        assertTrue(new File(src, "y.txt").exists());

        tap(2);
        click(R.id.file_delete);
        confirm();
        shown(dir, 2);
        assertTrue(!new File(dir, "x.txt").exists());
    }

    @Test public void createsAFolder() throws Exception {
        File dir = new File(Config.tapesDir, "mkdir" + System.nanoTime());
        String name = RuntimeEnvironment.getApplication().getString(R.string.new_folder_name);
        new File(dir, name).mkdirs(); // the default name is taken, so the next one is offered
        browse(dir, 1);
        click(R.id.file_menu);
        browser.onContextItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(new File(dir, name + "_2").isDirectory());
        assertEquals(2, browser.adapter.getCount());
    }

    @Test public void renamesKeepingTheLoadedFileOpen() throws Exception {
        File dir = new File(Config.tapesDir, "rename" + System.nanoTime());
        dir.mkdirs();
        File a = FileStoreTest.wav(dir, "a.wav", 8000);
        FileStoreTest.wav(dir, "b.wav", 8000);
        browse(dir, 2);
        await(() -> row(0).findViewById(R.id.control_playpause).isEnabled());
        row(0).findViewById(R.id.control_playpause).performClick();
        await(() -> a.equals(browser.getEngineProxy().recording.getCurrentFile()));

        row(0).findViewById(R.id.subcontainer).performLongClick();
        browser.onContextItemSelected(new RoboMenuItem(2));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.dlg_filename);
        name.setText("b");
        ok(rename);
        assertEquals(browser.getString(R.string.err_file_exists), ShadowToast.getTextOfLatestToast());
        name.setText("c");
        ok(rename);
        File c = new File(dir, "c.wav");
        await(() -> c.exists() && c.equals(browser.getEngineProxy().recording.getCurrentFile()));
        assertTrue(!a.exists());
    }

    private void pick(ActivityController<RecorderActivity> recorder, File file) throws Exception {
        recorder.get().findViewById(R.id.open_button).performClick();
        Intent intent = shadowOf(recorder.get()).getNextStartedActivityForResult().intent;
        recorder.pause();
        ActivityController<FileBrowserActivity> bc = start(intent);
        await(() -> browser.adapter.getCount() > 0);
        if (!file.getParentFile().equals(browser.adapter.getFolderFile())) {
            tap(Arrays.asList(names()).indexOf(file.getParentFile().getName()));
            shown(file.getParentFile(), 3);
        }
        tap(Arrays.asList(names()).indexOf(file.getName()));
        assertTrue(browser.isFinishing());
        bc.pause().stop().destroy();
        shadowOf(recorder.get()).receiveResult(intent, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        recorder.resume();
        press(R.string.accept); // the licence is asked for on every return to the recorder
        await(() -> file.equals(current(recorder.get())));
    }

    private void press(int text) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && Start.click(ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(text)));
    }

    private static File current(RecorderActivity recorder) {
        return recorder.engineProxy != null ? recorder.engineProxy.recording.getCurrentFile() : null;
    }

    /** From the recorder: picked in the browser, then a recent file, then by name order. */
    @Test public void opensFilesIntoTheRecorder() throws Exception {
        File dir = new File(Config.tapesDir, "open" + System.nanoTime());
        dir.mkdirs();
        File a = FileStoreTest.wav(dir, "a.wav", 8000);
        File b = FileStoreTest.wav(dir, "b.wav", 8000);
        FileStoreTest.wav(dir, "c.wav", 8000);
        ActivityController<RecorderActivity> rc = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity ra = rc.get();
        press(R.string.start); // first run: welcome, then the licence
        press(R.string.accept);
        await(() -> current(ra) != null);
        pick(rc, a);
        ra.findViewById(R.id.control_prev).performLongClick(); // a.wav is the first: it stays
        ra.findViewById(R.id.control_next).performLongClick();
        await(() -> b.equals(current(ra)));

        ra.findViewById(R.id.open_button).performLongClick();
        ListView recent = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            if ("a.wav".equals(((MenuItem) recent.getAdapter().getItem(i)).getTitle().toString())) {
                recent.performItemClick(null, i, 0);
            }
        }
        await(() -> a.equals(current(ra)));
        rc.pause().stop().destroy();
    }
}
