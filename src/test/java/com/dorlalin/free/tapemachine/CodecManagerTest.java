/*
 * Tests CodecManagerActivity under Robolectric. setUp puts a zipped codec package named vorbis and
 * a plain text file into Config.codecDir, and listsPackagesAndUninstalls also adds an installed
 * package, mpeg, under Config.getCodecDir. The tests check several behaviours. The list shows
 * installed entries first, then importable ones, then one last row that opens a link. A file that
 * isn't a zip is reported by toast and left off the list. Asking to install, either from the list
 * or through a VIEW intent, and following a codec challenge link both show dialog 22 and install
 * nothing. Uninstall removes the package's folder and its row.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlalin.free.tapemachine.common.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Codec manager: installed and importable packages, the licence gate, uninstall and links. */
@RunWith(RobolectricTestRunner.class)
public class CodecManagerTest {
    /**
     * CodecInfo.json text; format fills id, name and the last part of uri in that order, while
     * revision and codecPackageVersion stay fixed.
     */
    private static final String INFO = "{\"codecPackageVersion\":1,\"id\":\"%s\",\"revision\":\"2\","
            + "\"name\":\"%s\",\"uri\":\"http://codecs.example/%s\"}";
    private File pkg;

    @Before public void setUp() throws Exception {
        // Binding the audio engine service is declared to fail, so the activity comes up without
        // the engine.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.dorlalin.free.tapemachine.engine.IAudioService");
        Config.codecDir.mkdirs();
        // vorbis.zip holds a single entry, CodecInfo.json, with id vorbis.
        pkg = new File(Config.codecDir, "vorbis.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("CodecInfo.json"));
            zip.write(String.format(INFO, "vorbis", "Vorbis", "vorbis").getBytes("UTF-8"));
        }
        // not a codec package: reported, not listed
        new FileOutputStream(new File(Config.codecDir, "notes.txt")).close();
    }

    /**
     * Builds a context menu item whose menu info points at a list position, as a long press on
     * that row would; the row view is left null.
     */
    private static RoboMenuItem menuItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test public void listsPackagesAndUninstalls() throws Exception {
        // An installed package is a folder under Config.getCodecDir holding its own
        // CodecInfo.json, unlike the zip files waiting in Config.codecDir.
        File installed = new File(Config.getCodecDir(RuntimeEnvironment.getApplication()), "mpeg");
        installed.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(installed, "CodecInfo.json"))) {
            out.write(String.format(INFO, "mpeg", "MPEG", "mpeg").getBytes("UTF-8"));
        }
        // setup runs create through resume, so the folders are scanned and the toast is shown
        // before the checks.
        CodecManagerActivity activity = Robolectric.buildActivity(CodecManagerActivity.class).setup().get();
        // The toast joins the err_invalid_codec text, the rejected file name and the reason, with
        // the separators shown.
        assertEquals(activity.getString(R.string.err_invalid_codec) + " notes.txt - Codec package file is not a zip archive",
                ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.codeclist);
        // 3 rows: installed mpeg at 0, importable vorbis at 1, and the link row at 2; notes.txt
        // gets no row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("MPEG", ((CodecItem) list.getAdapter().getItem(0)).info.name);

        // Item 1 on row 1 (vorbis) shows dialog 22 and unpacks nothing, so no vorbis folder
        // appears.
        activity.onContextItemSelected(menuItem(1, 1));
        assertTrue(shadowOf(activity).getDialogById(22).isShowing());
        assertFalse(new File(Config.getCodecDir(activity), "vorbis").exists());
        // Item 3 opens the uri from the package's own CodecInfo.json.
        activity.onContextItemSelected(menuItem(3, 1));
        assertEquals(Uri.parse("http://codecs.example/vorbis"), shadowOf(activity).getNextStartedActivity().getData());
        // Row 2 is the last row; clicking it starts a VIEW intent whose path is /codecs.
        list.performItemClick(null, 2, 2);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("/codecs", more.getData().getPath());

        // Item 2 on row 0 uninstalls mpeg: a toast confirms it, the folder is gone and the list
        // drops from 3 rows to 2.
        activity.onContextItemSelected(menuItem(2, 0));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.codec_uninstalled)));
        assertFalse(installed.exists());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** An import folder that can't be listed (here a file in its place) adds nothing to the list. */
    @Test public void unlistableImportFolderAddsNothing() throws Exception {
        // Empties and removes the import folder so a plain file can take its path.
        for (File f : Config.codecDir.listFiles()) f.delete();
        Config.codecDir.delete();
        try {
            // A plain file at the folder's path makes File.listFiles return null there.
            new FileOutputStream(Config.codecDir).close();
            CodecManagerActivity activity = Robolectric.buildActivity(CodecManagerActivity.class).setup().get();
            // A count of 1 means the import folder added no row.
            assertEquals(1, ((ListView) activity.findViewById(R.id.codeclist)).getAdapter().getCount());
        } finally {
            // Removes the plain file so the next setUp can make the folder again.
            Config.codecDir.delete();
        }
    }

    @Test public void installNeedsLicence() {
        // Opening the package file through a VIEW intent is how an install is asked for from
        // outside.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pkg));
        CodecManagerActivity activity = Robolectric.buildActivity(CodecManagerActivity.class, open).setup().get();
        assertTrue(shadowOf(activity).getDialogById(22).isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
        assertFalse(new File(Config.getCodecDir(activity), "vorbis").exists());
    }

    @Test public void challengeNeedsLicence() {
        // A link carrying a challenge and a percent-encoded redirect URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tapemachine://codecs?challenge=42&redirect=http%3A%2F%2Fapp.example%2Fcodecs"));
        CodecManagerActivity activity = Robolectric.buildActivity(CodecManagerActivity.class, link).setup().get();
        Dialog offer = shadowOf(activity).getDialogById(22);
        assertTrue(offer.isShowing());
        // Start.texts collects the dialog's texts, and the offer must include err_external_codec.
        assertTrue(Start.texts(offer.getWindow().getDecorView()).contains(activity.getString(R.string.err_external_codec)));
        // No activity was started, so the redirect URL wasn't opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
