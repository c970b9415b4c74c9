/*
 * Exercises the small native helpers through the Java classes that call them: gain and decibel
 * conversion, value formatting into a char buffer, strftime-style time formatting, and file-system
 * ids for paths that may not exist. Each test stands alone and shares no state.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.common.TextUtil;
import com.dorlalin.free.tapemachine.engine.AudioUtil;
import com.dorlalin.free.tapemachine.view.DecibelFormat;
import com.dorlalin.free.tapemachine.view.FloatFormatter;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small natives of the recorderenginejni stand-in, through the classes that use them. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    /**
     * Sets the formatter's precision and unit, then formats into a 32-char scratch buffer;
     * formatTo returns the count of chars written, and only that many are turned into the String.
     */
    private static String format(FloatFormatter f, int precision, String unit, float value) {
        char[] buf = new char[32];
        f.setFormat(precision, unit);
        return new String(buf, 0, f.formatTo(buf, value));
    }

    @Test
    public void decibelsRoundTripAndLabels() {
        // -6 dB to gain and back must land within 1e-4, and 20 dB is a gain of exactly 10, since
        // 20·log10(10) = 20.
        assertEquals(-6f, AudioUtil.gain2db(AudioUtil.db2gain(-6f)), 1e-4f);
        assertEquals(10f, AudioUtil.db2gain(20f), 1e-4f);
        // A gain of 1.9953 is about 10^(6/20), so at one decimal it prints as 6.0 followed by the
        // unit.
        assertEquals("6.0 dB", format(new DecibelFormat(), 1, " dB", 1.9953f));
        // The plain formatter prints the value itself, 50 at no decimals, with "%" appended.
        assertEquals("50%", format(new FloatFormatter(), 0, "%", 50f));
    }

    @Test
    public void timeIsFormattedStrftimeStyle() {
        // The expected result treats this instant as falling in the year 2020.
        assertEquals("2020", TextUtil.formatTime("%Y", 1593561600000L));
        // formatDuration is given only a pattern, and each field must come out zero-padded to its
        // width.
        assertTrue(TextUtil.formatDuration("%Y-%m-%d_%H-%M").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-[0-9]{2}"));
    }

    @Test
    public void missingPathTakesTheDeviceOfItsAncestor() {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // An existing directory must get a non-zero id, so a zero id can be told apart as a
        // failure.
        long id = FileUtil.getFileSystemIdFor(dir);
        assertNotEquals(0, id);
        // The path below does not exist, so its id must be taken from its nearest existing
        // ancestor, here the temp directory itself.
        assertEquals(id, FileUtil.getFileSystemIdFor(new File(dir, "no/such/file")));
    }
}
