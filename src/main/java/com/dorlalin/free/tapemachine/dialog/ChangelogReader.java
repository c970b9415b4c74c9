/*
 * Reads a UTF-8 changelog stream in two steps: appendNewHighlights turns highlight lines newer
 * than a given version into bulleted text, and appendRemaining copies the rest of the stream. Both
 * read from the same reader, so if the highlights call is made it must come first.
 */
package com.dorlalin.free.tapemachine.dialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

public final class ChangelogReader {
    private BufferedReader reader;
    private int minVersion;
    /**
     * Set once the highlight header has been read, so that appendRemaining does not skip again
     * past the first empty line of the body.
     */
    private boolean headerSkipped;

    ChangelogReader(InputStream source, int minVersion) throws UnsupportedEncodingException {
        reader = new BufferedReader(new InputStreamReader(source, "UTF-8"));
        this.minVersion = minVersion;
    }

    final boolean appendNewHighlights(Appendable result) throws IOException {
        String line;
        boolean nl = false;
        while ((line = reader.readLine()) != null) {
            // The first line that does not start with HIGHLIGHT ends the header and is dropped, so
            // it never reaches appendRemaining.
            if (line.indexOf("HIGHLIGHT") != 0) {
                break;
            }
            if (minVersion > 0) {
                // A line needs exactly three fields. For minVersion 38, HIGHLIGHT|40|Foo gives "*
                // Foo", and a HIGHLIGHT-MINOR|41|Bar after it is dropped.
                String[] parts = line.split("\\|");
                boolean minor = line.indexOf("HIGHLIGHT-MINOR") == 0;
                // Minor highlights are only shown when no other highlight precedes them
                if (parts.length==3 && Integer.parseInt(parts[1]) > minVersion && !( nl && minor )) {
                    if (nl) {
                        result.append("<br/>\n");
                    }
                    result.append("* ");
                    result.append(parts[2]);
                    nl = true;
                }
            }
        }
        headerSkipped = true;
        return nl;
    }

    final void appendRemaining(Appendable result) throws IOException {
        if (!headerSkipped) {
            // Skip the highlight header up to the first empty line
            String line;
            do {
                line = reader.readLine();
            } while (line != null && line.length() != 0);
        }
        CharBuffer buf = CharBuffer.allocate(1024);
        int nread;
        while (true) {
            buf.clear();
            nread = reader.read(buf);
            if (nread > 0) {
                buf.flip();
                result.append(buf);
            } else {
                break;
            }
        }
    }
}
