/*
 * The timecode for 100 * 3600 + 62 seconds keeps all three hour digits: 62 s is one minute and two
 * seconds, giving 100:01:02.
 */
package com.dorlalin.free.tapemachine.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtilTest {

    @Test public void timecodeKeepsHoursPastNinetyNine() {
        StringBuilder sb = new StringBuilder();
        TextUtil.appendTimecode(sb, 100 * 3600 + 62, false);
        assertEquals("100:01:02", sb.toString());
    }
}
