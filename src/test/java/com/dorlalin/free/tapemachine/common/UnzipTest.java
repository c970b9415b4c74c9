/*
 * Builds archives with one entry each in a temporary folder. It extracts them both through
 * FileUtil.unzip and through ZipTask, then reads the extracted file back as text to check its
 * three bytes.
 */
package com.dorlalin.free.tapemachine.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Archives extracted as the codec install does it. */
@RunWith(RobolectricTestRunner.class)
public class UnzipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a single entry holding "abc" in UTF-8. The finally block closes the stream even when
     * writing fails, and closing also finishes the archive.
     */
    private File zip(String entry) throws Exception {
        File zip = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.putNextEntry(new ZipEntry(entry));
            out.write("abc".getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return zip;
    }

    /** An entry whose folder the archive doesn't list as an entry of its own. */
    @Test public void extractsIntoAnUnlistedFolder() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        FileUtil.unzip(zip("lib/libcodec.so"), out, null);
        assertEquals("abc", FileUtil.readText(new File(out, "lib/libcodec.so")));
    }

    @SuppressWarnings("unchecked")
    @Test public void taskRunWithTwoFilesExtracts() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // ZipTask takes the archive and the target folder as its two arguments. get() blocks until
        // the task has finished, and its result must be 0.
        assertEquals(0L, new ZipTask().execute(zip("codec.txt"), out).get());
        assertEquals("abc", FileUtil.readText(new File(out, "codec.txt")));
    }
}
