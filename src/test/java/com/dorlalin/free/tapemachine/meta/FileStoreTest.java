/*
 * Robolectric tests of the metadata store. One test points FolderScanner at a folder that does not
 * exist and polls until its listener gets a nonzero error code. The other writes WAV files, scans
 * them into a FileStore, sets playback positions, and then renames, copies and moves files and a
 * folder on disk, telling the store about each transfer. A second FileStore on the same metadata
 * folder then checks that the records followed the files. setUp gives each test its own folder
 * under Config.tapesDir, and wav() writes the audio.
 */
package com.dorlalin.free.tapemachine.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlalin.free.tapemachine.common.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The metadata store, as the audio service and the recorder use it. */
@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {
    /**
     * This is a fresh folder for each test; the nanoTime suffix keeps runs from finding each
     * other's files.
     */
    private File dir;

    @Before public void setUp() {
        // Robolectric's environment reports external storage as mounted before any file under
        // Config.tapesDir is made.
        ShadowEnvironment.setExternalStorageState("mounted");
        dir = new File(Config.tapesDir, "store" + System.nanoTime());
        dir.mkdirs();
    }

    /** A 16-bit mono 8000 Hz WAV file of the given number of samples. */
    public static File wav(File dir, String name, int samples) throws Exception {
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(0x00010001)); // PCM, one channel
            out.writeInt(Integer.reverseBytes(8000));
            // The byte rate is 8000 samples a second times 2 bytes a sample.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(0x00100002)); // block 2, 16 bits
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            out.write(new byte[samples * 2]);
        }
        return file;
    }

    /** The audio service's scanner reports a folder it can't read with the file system error. */
    @Test public void scanOfAMissingFolderFails() throws Exception {
        // The anonymous listener can write into an array element. A value of 0 means no result has
        // arrived yet.
        final int[] error = {0};
        new FolderScanner(new ScanListener() {
            public boolean onProgress(int progress) {
                return true;
            }

            public void onFileResult(File file, int errorCode) {
                error[0] = errorCode;
            }
        }).startScan(new File(dir, "missing"));
        // Runs whatever is posted to the main looper and sleeps between rounds. It gives up after
        // 500 rounds of about 10 ms, or stops as soon as a nonzero code arrives.
        for (int i = 0; i < 500 && error[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(FileStore.ERROR_FS, error[0]);
    }

    /** A move keeps the file's record (a folder's, its entries' too), so it stays current with its properties; a copy gets them too. */
    @Test public void movesAndCopiesKeepProperties() throws Exception {
        File a = wav(dir, "a.wav", 800);
        File c = wav(dir, "c.wav", 800);
        FileStore store = new FileStore(Config.metadataDir);
        // The scan gives a and c records, so a's id exists before it is made current.
        store.scanFolder(dir, progress -> true);
        store.setCurrentFileId(store.getFileId(a));
        store.getProperties(a).setPosition(1.5);
        File sub = new File(dir, "f");
        sub.mkdirs();
        File b = wav(sub, "b.wav", 800);
        // b is made after the scan, so it gets its record through openFile.
        store.openFile(b);
        store.getProperties(b).setPosition(2.5);

        File renamed = new File(dir, "z.wav");
        // The file is renamed on disk first and only then reported to the store as a move.
        a.renameTo(renamed);
        store.transferFile(a, renamed, FileStore.TRANSFER_MOVE);
        File copy = new File(dir, "copy.wav");
        com.dorlalin.free.tapemachine.common.FileUtil.copy(renamed, copy);
        // The flag 0 makes a copy: renamed keeps its record, and the copy is expected to get the
        // same position.
        store.transferFile(renamed, copy, 0);
        File folder = new File(dir, "g");
        sub.renameTo(folder);
        // This moves the whole folder; b's position is expected at g/b.wav afterwards.
        store.transferFile(sub, folder, FileStore.TRANSFER_MOVE);

        // A second store on the same folder checks what the first one left there.
        FileStore other = new FileStore(Config.metadataDir);
        assertEquals(renamed, other.getFile(other.getCurrentFileId()));
        assertEquals(1.5, other.getProperties(renamed).getPosition(), 0);
        assertEquals(1.5, other.getProperties(copy).getPosition(), 0);
        // c was never given a position, so it reads back the default 0.
        assertEquals(0, other.getProperties(c).getPosition(), 0);
        // After the move, the old path of a is expected to have no record at all.
        assertNull(other.getProperties(a));
        assertEquals(2.5, other.getProperties(new File(folder, "b.wav")).getPosition(), 0);
        other.close();
        store.close();
    }
}
