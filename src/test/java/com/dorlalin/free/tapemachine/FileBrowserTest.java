/*
 * Drives FileBrowserActivity under Robolectric the way a user reaches it. The recorder is set up,
 * its start and accept dialogs are pressed, and its open button starts the browser. The browser is
 * then led row by row into a folder the test made under Config.tapesDir. Scans, file jobs and the
 * engine finish asynchronously, so the helpers poll with await while Start.pump runs the app. Rows
 * are read through browser.adapter and tapped on their subcontainer view, and dialogs are found
 * with ShadowDialog. browse sets rc and bc, which tearDown and the tests use to close the
 * activities.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.dialog.ConfirmDialog;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;
import com.dorlalin.free.tapemachine.meta.FileStoreTest;
import com.dorlalin.free.tapemachine.view.Parameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The file jobs, reached from the recorder as a user does, on files the test makes: browse, sort,
 * select and view; scan; copy, cut, paste and delete; cancel and notifications; new folder;
 * rename; open.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private Application app;
    /**
     * The recorder's controller and activity, set by browse; tearDown stops and destroys rc, so
     * every test must call browse first.
     */
    private ActivityController<RecorderActivity> rc;
    private RecorderActivity ra;
    /**
     * The browser's controller and activity, set by browse; tests pause, resume or destroy it
     * themselves.
     */
    private ActivityController<FileBrowserActivity> bc;
    private FileBrowserActivity browser;

    @Before public void setUp() throws Exception {
        // The app's folders are fixed for the whole run: each test starts without files, so the
        // recorder makes a new file in the tapes folder and the browser opens there.
        for (File dir : new File[] {Config.tapesDir, Config.metadataDir}) {
            if (dir.exists()) FileUtil.delete(dir);
        }
        // Boots the app only after the deletion, so it starts with empty tapes and metadata
        // folders.
        app = Start.boot();
    }

    @After public void tearDown() {
        Start.shutdown(); // the recorder, left below the browser, hears the engine go down
        // The recorder was only paused by browse or pick, so it is stopped and destroyed here.
        rc.stop().destroy();
    }

    /** Zero bytes of the given length; a large file takes no room until it is copied. */
    static File write(File dir, String name, long size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength grows the new empty file to size bytes without writing them; for example
            // 1L << 30 gives a 1 GiB file.
            out.setLength(size);
        }
        return file;
    }

    /** Runs the app until done (asked once per round: it may act, as press does). */
    private static void await(BooleanSupplier done) throws Exception {
        boolean ok = false;
        // At most 250 rounds of Start.pump(20); done is asked before each pump, so a true first
        // answer costs no pump, and assertTrue fails if done never held.
        for (int i = 0; i < 250 && !(ok = done.getAsBoolean()); i++) Start.pump(20);
        assertTrue(ok);
    }

    /**
     * As the user gets there: the recorder (past its welcome and the EULA, d18 on first run), its
     * open button, then the folder's row in the tapes folder; waits for the folder's scan.
     */
    private void browse(File folder, int entries) throws Exception {
        // setup runs create through resume; the controller is kept so tearDown and pick can drive
        // the recorder's lifecycle.
        ra = (rc = Robolectric.buildActivity(RecorderActivity.class).setup()).get();
        // press waits until a dialog with that button text exists, so these two lines also wait
        // for the welcome and licence dialogs to appear.
        press(R.string.start);
        press(R.string.accept);
        // The recorder is ready once its engine has a current file; with an empty tapes folder it
        // makes a new one.
        await(() -> current(ra) != null);
        ra.findViewById(R.id.open_button).performClick();
        // The intent the open button started; the browser is built from it, so it gets the
        // recorder's request as is.
        Intent intent = shadowOf(ra).getNextStartedActivity();
        // Paused, as a real recorder would be while the browser covers it.
        rc.pause();
        browser = (bc = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup()).get();
        // The browser opens in the tapes folder; the wait ends once its scan lists the test's
        // folder by name.
        await(() -> Arrays.asList(names()).contains(folder.getName()));
        tap(Arrays.asList(names()).indexOf(folder.getName()));
        // entries counts every row of the folder, files and subfolders alike.
        shown(folder, entries);
    }

    private void shown(File folder, int entries) throws Exception {
        // Both must match: until the scan ends, the adapter may still show the previous folder or
        // only part of this one.
        await(() -> folder.equals(browser.adapter.getFolderFile())
                && browser.adapter.getCount() == entries);
    }

    private void click(int id) {
        browser.findViewById(id).performClick();
    }

    private String message() {
        // Reads the latest dialog's error_msg text; it throws if that dialog has no such view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_msg)).getText()
                .toString();
    }

    private void confirm() throws Exception {
        // The confirm dialog can appear a few rounds after the job starts, so the wait polls for
        // it before OK is pressed.
        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ok((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] names() {
        // Basenames in adapter order, used to find rows by name and to check the sort.
        String[] names = new String[browser.adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((FileInfo) browser.adapter.getItem(i)).basename;
        }
        return names;
    }

    private View row(int position) {
        // A new row view on each call, built by the adapter with no view to reuse.
        return browser.adapter.getView(position, null, browser.findViewById(R.id.filelist));
    }

    private void tap(int position) {
        // Depending on the mode, this click opens a folder, views or picks a file, or toggles its
        // selection.
        row(position).findViewById(R.id.subcontainer).performClick();
    }

    /** The row's own menu (long press): 2 rename, 3 delete, 4 copy, 6 paste into. */
    private void rowMenu(int position, int item) {
        // The long press opens the row's context menu for that row; the item id is then passed
        // straight to onContextItemSelected.
        row(position).findViewById(R.id.subcontainer).performLongClick();
        browser.onContextItemSelected(new RoboMenuItem(item));
    }

    /** The path the system media store was last told to forget. */
    private String mediaStoreDeleted() {
        // The first selection argument of the last delete statement is the file's absolute path,
        // as the asserts compare it.
        List<ShadowContentResolver.DeleteStatement> all =
                shadowOf(app.getContentResolver()).getDeleteStatements();
        return all.get(all.size() - 1).getSelectionArgs()[0];
    }

    /** Browse, sort and select; a file that isn't audio is offered to other apps for viewing. */
    @Test public void browsesSortsAndSelects() throws Exception {
        File dir = new File(Config.tapesDir, "browse");
        write(dir, "b.txt", 3);
        write(dir, "c.txt", 5);
        write(dir, "a.txt", 1);
        new File(dir, "sub").mkdir();
        browse(dir, 4);
        // Default order: folders first, then files by name.
        assertArrayEquals(new String[] {"sub", "a.txt", "b.txt", "c.txt"}, names());
        // a.txt isn't audio, so tapping it starts a chooser wrapping a VIEW intent for the file.
        tap(1);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(dir, "a.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        click(R.id.file_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 sorts by size, largest first: sizes 5, 3 and 1 give c, b, a, with the folder
        // still on top.
        shadowOf(sort).clickOnItem(3);
        assertEquals(FileStore.FILE_SIZE, browser.settings.getCurrentFileOrder());
        assertArrayEquals(new String[] {"sub", "c.txt", "b.txt", "a.txt"}, names());

        click(R.id.file_select);
        tap(1);
        tap(3);
        tap(1); // tapped twice: no longer selected
        tap(2);
        // Rows are sub, c, b, a; c was tapped on and off, so a and b remain, 2 selected, which
        // enables copy.
        assertEquals(2, browser.adapter.getSelectedCount());
        assertTrue(browser.findViewById(R.id.file_copy).isEnabled());
        tap(0); // a folder opens even while selecting
        shown(new File(dir, "sub"), 0);
    }

    @Test public void folderScanFillsInDurations() throws Exception {
        File dir = new File(Config.tapesDir, "scan");
        dir.mkdirs();
        // long.wav has 8000 frames and reads as 1.0 s below, and short.wav's 4000 reads as 0.5 s,
        // so the helper writes 8000 frames per second.
        FileStoreTest.wav(dir, "long.wav", 8000);
        write(dir, "notes.txt", 4);
        browse(dir, 2);
        FileStoreTest.wav(dir, "short.wav", 4000); // found when the user refreshes
        row(0).findViewById(R.id.subcontainer).performLongClick(); // a row's menu, left unused
        click(R.id.file_menu);
        // Refresh is reached through onContextItemSelected, as the file menu's items are.
        browser.onContextItemSelected(new RoboMenuItem(R.id.menu_refresh));
        shown(dir, 3);
        // In name order: long.wav, notes.txt, short.wav.
        FileInfo[] rows = {info(0), info(1), info(2)};
        assertEquals(1.0f, rows[0].duration, 0.001f);
        // The text file has no MIME type after the scan.
        assertEquals(null, rows[1].mimetype);
        assertEquals("audio/x-wav", rows[2].mimetype);
        assertEquals(0.5f, rows[2].duration, 0.001f);
    }

    /** A row's play button previews the file; the position bar seeks it. */
    @Test public void previewPlaysAndSeeks() throws Exception {
        File dir = new File(Config.tapesDir, "preview");
        dir.mkdirs();
        // 60 seconds at 8000 frames per second.
        FileStoreTest.wav(dir, "minute.wav", 8000 * 60);
        browse(dir, 1);
        await(() -> row(0).findViewById(R.id.control_playpause).isEnabled());
        row(0).findViewById(R.id.control_playpause).performClick();
        Parameter position = (Parameter) browser.findViewById(R.id.position_param);
        await(() -> position.getVisibility() == View.VISIBLE);
        AudioEngineProxy engine = browser.getEngineProxy();
        // The bound is 20 s of 8000 frames divided by 256, which is 625, so playback is still near
        // its start.
        assertTrue(engine.process.getHeadPosition() < 8000 * 20 / 256);
        SeekBar bar = ReflectionHelpers.getField(position, "seekBar");
        // 9/10 of the bar, that is 54 s of the 60; fromUser true passes it on as a user move.
        bar.setProgress(bar.getMax() * 9 / 10);
        position.onProgressChanged(bar, bar.getProgress(), true);
        // The head is now past 40 s by the same measure (1250), so the seek took effect.
        assertTrue(engine.process.getHeadPosition() > 8000 * 40 / 256);
    }

    private FileInfo info(int position) {
        return (FileInfo) browser.adapter.getItem(position);
    }

    /** Copy, cut, paste and delete; the system media store forgets moved and deleted files. */
    @Test public void copiesCutsPastesAndDeletes() throws Exception {
        File dir = new File(Config.tapesDir, "ops");
        File src = new File(dir, "src"), dst = new File(dir, "dst");
        // src holds x.txt (1 byte) and y.txt (2 bytes); dst has its own 9-byte y.txt, so pasting
        // there asks before overwriting.
        write(src, "x.txt", 1);
        write(src, "y.txt", 2);
        write(dst, "y.txt", 9);
        // Folders sort by name, so row 0 is dst and row 1 is src.
        browse(dir, 2);
        tap(1);
        shown(src, 2);
        click(R.id.file_select);
        tap(0);
        tap(1);
        // Both src files are copied and then pasted into src itself, which is refused with an
        // error dialog.
        click(R.id.file_copy);
        click(R.id.file_paste);
        assertEquals(browser.getString(R.string.err_paste_same_folder), message());

        click(R.id.file_parent);
        shown(dir, 2);
        // Row 0 is dst, which holds its single y.txt.
        tap(0);
        shown(dst, 1);
        click(R.id.file_paste);
        confirm(); // overwrite y.txt
        shown(dst, 2);
        // y.txt is now 2 bytes, so src's copy replaced the 9-byte file, while copying kept the
        // originals.
        assertEquals(2, new File(dst, "y.txt").length());
        assertTrue(new File(dst, "x.txt").exists() && new File(src, "x.txt").exists());

        // In dst, row 0 is x.txt; with select mode still on, the tap selects it for the cut.
        tap(0);
        click(R.id.file_cut);
        click(R.id.file_parent);
        shown(dir, 2);
        click(R.id.file_paste);
        // dir now lists dst, src and the moved x.txt.
        shown(dir, 3);
        assertTrue(new File(dir, "x.txt").exists() && !new File(dst, "x.txt").exists());
        // A move has the media store forget the file's old path.
        assertEquals(new File(dst, "x.txt").getAbsolutePath(), mediaStoreDeleted());

        // a folder that isn't empty is refused
        rowMenu(1, 3);
        // Row 1 is src and item 3 deletes; the refusal dialog must name the folder, and src keeps
        // its files.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null
                && message().contains("src"));
        assertTrue(new File(src, "y.txt").exists());

        // Row 2 is x.txt, selected here for the toolbar's delete.
        tap(2);
        click(R.id.file_delete);
        confirm();
        shown(dir, 2);
        assertTrue(!new File(dir, "x.txt").exists());
        assertEquals(new File(dir, "x.txt").getAbsolutePath(), mediaStoreDeleted());
    }

    /**
     * A long copy is shown in the status bar while it runs and stops on Cancel (d32); one that ends
     * after the user left the screen is reported there as done.
     */
    @Test public void cancelsAndNotifies() throws Exception {
        File dir = new File(Config.tapesDir, "cancel");
        new File(dir, "to").mkdirs();
        write(dir, "big.bin", 1L << 30); // its copy runs for a second or more: Cancel lands in it
        write(dir, "mid.bin", 64L << 20);
        // Folders come first, so the rows are to, big.bin, mid.bin.
        browse(dir, 3);
        ShadowNotificationManager status = shadowOf(app.getSystemService(NotificationManager.class));
        // Copies big.bin through its row menu, then pastes into the to folder through that
        // folder's row menu.
        rowMenu(1, 4);
        rowMenu(0, 6);
        // Notification 2 marks the running job and carries FLAG_ONGOING_EVENT; the progress dialog
        // is up too.
        await(() -> status.getNotification(2) != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue((status.getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        press(R.string.cancel);
        await(() -> app.getString(R.string.operation_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // After Cancel no partial copy is left and no done notification (id 1) is posted.
        assertTrue(!new File(dir, "to/big.bin").exists() && status.getNotification(1) == null);

        // Now mid.bin, 64 MiB, is copied into to.
        rowMenu(2, 4);
        rowMenu(0, 6);
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        bc.pause(); // the copy goes on with no screen to report to
        // With the browser paused, the finished copy posts notification 1 and removes the ongoing
        // notification 2.
        await(() -> status.getNotification(1) != null && status.getNotification(2) == null);
        assertEquals(app.getString(R.string.status_details_file_done),
                shadowOf(status.getNotification(1)).getContentText());
        // The full 64 MiB arrived.
        assertEquals(64L << 20, new File(dir, "to/mid.bin").length());
        bc.resume(); // back on the screen, no progress is left showing
        Start.pump(100);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void createsAFolder() throws Exception {
        File dir = new File(Config.tapesDir, "mkdir");
        String name = app.getString(R.string.new_folder_name);
        new File(dir, name).mkdirs(); // the default name is taken, so the next one is offered
        browse(dir, 1);
        click(R.id.file_menu);
        browser.onContextItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        // OK accepts the offered name, the default with _2 appended because the default is taken.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(new File(dir, name + "_2").isDirectory());
        assertEquals(2, browser.adapter.getCount());
        // an empty folder counts 0 items
        assertTrue(((TextView) row(1).findViewById(R.id.fileinfo)).getText().toString().startsWith("0 items"));
        // asked again, the dialog offers the next free name
        browser.onContextItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(new File(dir, name + "_3").isDirectory());
    }

    @Test public void renamesKeepingTheLoadedFileOpen() throws Exception {
        File dir = new File(Config.tapesDir, "rename");
        dir.mkdirs();
        File a = FileStoreTest.wav(dir, "a.wav", 8000);
        FileStoreTest.wav(dir, "b.wav", 8000);
        browse(dir, 2);
        await(() -> row(0).findViewById(R.id.control_playpause).isEnabled());
        // Playing a.wav loads it into the engine, so the rename has to deal with an open file.
        row(0).findViewById(R.id.control_playpause).performClick();
        await(() -> a.equals(browser.getEngineProxy().storage.getCurrentFile()));

        rowMenu(0, 2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.dlg_filename);
        // b is taken by b.wav, so a toast reports err_file_exists and the same dialog is used
        // again.
        name.setText("b");
        ok(rename);
        assertEquals(browser.getString(R.string.err_file_exists), ShadowToast.getTextOfLatestToast());
        name.setText("c");
        ok(rename);
        File c = new File(dir, "c.wav");
        // The engine's current file follows the rename to c.wav.
        await(() -> c.exists() && c.equals(browser.getEngineProxy().storage.getCurrentFile()));
        assertTrue(!a.exists());

        // J90: deleted after the rename, it closes and stays deleted
        rowMenu(Arrays.asList(names()).indexOf("c.wav"), 3);
        confirm();
        await(() -> browser.getEngineProxy().storage.getCurrentFile() == null);
        // With the browser paused and the app left to run, c.wav must not come back.
        bc.pause();
        Start.pump(200);
        assertTrue(!c.exists());
    }

    /** Picked in the browser, the file goes back to the recorder as its result. */
    private void pick(File file) throws Exception {
        // The folder holds 3 files, so it shows 3 rows.
        browse(file.getParentFile(), 3);
        // The request the browser was started with, needed to route its result back to the
        // recorder.
        Intent request = bc.getIntent();
        tap(Arrays.asList(names()).indexOf(file.getName()));
        // Tapping an audio file in a browser opened for a result finishes it.
        assertTrue(browser.isFinishing());
        bc.pause().stop().destroy();
        // Robolectric doesn't deliver the result between activities by itself, so it is handed to
        // the recorder here.
        shadowOf(ra).receiveResult(request, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        rc.resume();
        press(R.string.accept); // the licence is asked for on every return to the recorder
        await(() -> file.equals(current(ra)));
    }

    private void press(int text) throws Exception {
        // Start.click returns whether it found and clicked a view with that text, so the wait
        // retries until the button exists.
        await(() -> ShadowDialog.getLatestDialog() != null && Start.click(ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), app.getString(text)));
    }

    private static File current(RecorderActivity recorder) {
        // null until the recorder has its engine proxy.
        return recorder.engineProxy != null ? recorder.engineProxy.storage.getCurrentFile() : null;
    }

    /** From the recorder: picked in the browser, then a recent file, then by name order. */
    @Test public void opensFilesIntoTheRecorder() throws Exception {
        File dir = new File(Config.tapesDir, "open");
        dir.mkdirs();
        File a = FileStoreTest.wav(dir, "a.wav", 8000);
        File b = FileStoreTest.wav(dir, "b.wav", 8000);
        FileStoreTest.wav(dir, "c.wav", 8000);
        pick(a);
        ra.findViewById(R.id.control_prev).performLongClick(); // a.wav is the first: it stays
        // A long press on next steps to the next file by name, b.wav.
        ra.findViewById(R.id.control_next).performLongClick();
        await(() -> b.equals(current(ra)));

        // A long press on open lists recent files; a.wav is chosen by its title.
        ra.findViewById(R.id.open_button).performLongClick();
        ListView recent = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            if ("a.wav".equals(((MenuItem) recent.getAdapter().getItem(i)).getTitle().toString())) {
                recent.performItemClick(null, i, 0);
            }
        }
        await(() -> a.equals(current(ra)));
        // The recorder is left paused before tearDown stops it.
        rc.pause();
    }
}
