package com.dorlalin.free.tapemachine.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;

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
    private File dir;

    @Before public void setUp() {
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
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(0x00100002)); // block 2, 16 bits
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            out.write(new byte[samples * 2]);
        }
        return file;
    }

    private FileInfo[] entries(FileStore store, File folder) throws Exception {
        int id = store.getFolderInfo(folder).id;
        FileInfo[] entries = new FileInfo[store.countEntries(id)];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = store.getEntry(id, i);
        }
        return entries;
    }

    /** The audio service's scanner fills in the folder; another store instance then sees it. */
    @Test public void folderScanFillsInDurations() throws Exception {
        wav(dir, "long.wav", 8000);
        wav(dir, "short.wav", 4000);
        new FileOutputStream(new File(dir, "notes.txt")).close();
        final int[] last = {0};
        FolderScanner scanner = new FolderScanner(new ScanListener() {
            public boolean isCancelled(int progress) {
                last[0] = progress;
                return true;
            }

            public void onFileResult(File file, int errorCode) {
                last[0] = errorCode;
            }
        });
        scanner.startScan(dir);
        for (int i = 0; i < 500 && last[0] != 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1000, last[0]);

        FileStore store = new FileStore(Config.metadataDir);
        store.setOrder(FileStore.FILE_DURATION, -1);
        FileInfo[] entries = entries(store, dir);
        assertEquals("long.wav", entries[0].basename);
        assertEquals(1.0f, entries[0].duration, 0.001f);
        assertEquals("audio/x-wav", entries[0].mimetype);
        assertEquals(0.5f, entries[1].duration, 0.001f);
        assertNull(entries[2].mimetype);

        // a folder that can't be read is reported with the store's file system error
        scanner.startScan(new File(dir, "missing"));
        for (int i = 0; i < 500 && last[0] != FileStore.ERROR_FS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(FileStore.ERROR_FS, last[0]);
        store.close();
    }

    /** Opened files become recent and current; a move keeps the record, a copy its properties. */
    @Test public void remembersOpenedFilesAndTheirProperties() throws Exception {
        File a = wav(dir, "a.wav", 800);
        File b = wav(dir, "b.wav", 800);
        File c = wav(dir, "c.wav", 800);
        FileStore store = new FileStore(Config.metadataDir);
        store.scanFolder(dir, progress -> true);
        store.openFile(b);
        store.openFile(a);
        store.setCurrentFileId(store.getFileId(a));
        store.getProperties(a).setPosition(1.5);

        File renamed = new File(dir, "z.wav");
        a.renameTo(renamed);
        store.transferFile(a, renamed, FileStore.TRANSFER_MOVE);
        File copy = new File(dir, "copy.wav");
        com.dorlalin.free.tapemachine.common.FileUtil.copy(renamed, copy);
        store.transferFile(renamed, copy, 0);

        FileStore other = new FileStore(Config.metadataDir);
        assertEquals(renamed, other.getFile(other.getCurrentFileId()));
        FileInfo[] recent = other.getRecentFiles();
        assertArrayEquals(new String[] {"z.wav", "b.wav"},
                new String[] {recent[0].basename, recent[1].basename});
        assertEquals(1.5, other.getProperties(renamed).getPosition(), 0);
        assertEquals(1.5, other.getProperties(copy).getPosition(), 0);
        assertEquals(0, other.getProperties(c).getPosition(), 0);
        // by name: b, c, copy, z; the last one has no next file
        assertEquals(c, other.getAdjacentFile(b, 1));
        assertEquals(copy, other.getAdjacentFile(renamed, -1));
        assertNull(other.getAdjacentFile(renamed, 1));
        other.close();
        store.close();
    }
}
