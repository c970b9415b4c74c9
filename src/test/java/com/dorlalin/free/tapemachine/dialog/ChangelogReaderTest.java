/*
 * Feeds a fixed changelog text to ChangelogReader with different minimum versions. Each highlight
 * line carries a version number, and only those above the minimum are appended as "* " items. The
 * blank line then separates them from the body that appendRemaining returns.
 */
package com.dorlalin.free.tapemachine.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangelogReaderTest {
    private static final String LOG = "HIGHLIGHT|41|Old mixer\nHIGHLIGHT|42|New mixer\n"
            + "HIGHLIGHT-MINOR|43|Small fix\n\nVersion 42: body\n";

    private static ChangelogReader reader(int minVersion) throws Exception {
        return new ChangelogReader(new ByteArrayInputStream(LOG.getBytes(StandardCharsets.UTF_8)), minVersion);
    }

    @Test
    public void newerHighlightsThenBody() throws Exception {
        // With minimum 41, version 41 is left out and 42 is kept, and the minor highlight at 43 is
        // not appended next to it. appendRemaining then yields only the body line after the blank
        // one.
        ChangelogReader r = reader(41);
        StringBuilder sb = new StringBuilder();
        assertTrue(r.appendNewHighlights(sb));
        assertEquals("* New mixer", sb.toString());
        sb.setLength(0);
        r.appendRemaining(sb);
        assertEquals("Version 42: body\n", sb.toString());
    }

    @Test
    public void minorHighlightShownAlone() throws Exception {
        StringBuilder sb = new StringBuilder();
        // With minimum 42 only the minor highlight at 43 is newer, so it appears on its own.
        // Minimum 0 makes appendNewHighlights return false.
        assertTrue(reader(42).appendNewHighlights(sb));
        assertEquals("* Small fix", sb.toString());
        assertFalse(reader(0).appendNewHighlights(new StringBuilder()));
    }
}
