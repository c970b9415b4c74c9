/*
 * Writes log messages only while the static flag b is true. When a Writer is installed in a, each
 * message becomes one line of timestamp, tag and message, and the method returns that line's
 * length. Otherwise the message goes to Log.println, and its result is returned. A disabled flag
 * returns 0.
 */
package com.android.vending.licensing.a;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class c {
    private static Writer a = null;
    private static boolean b = false;

    public static synchronized void a() {
        // Clearing the writer sends later messages back to Log.println.
        a = null;
    }

    public static synchronized int a(int priority, String tag, String message) {
        int written = 0;
        if (b) {
            if (a != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                stringBuilder.append(' ').append(tag).append(':').append(' ');
                stringBuilder.append(message).append('\n');
                try {
                    a.write(stringBuilder.toString());
                    // Counts the whole formatted line, not just the message. A failed write leaves
                    // the result at 0.
                    written = stringBuilder.length();
                } catch (IOException e) {
                }
            } else {
                written = Log.println(priority, tag, message);
            }
        }
        return written;
    }
}
