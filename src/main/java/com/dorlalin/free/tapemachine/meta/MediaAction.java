/*
 * Queued media-store request; type 1 asks for a media scan of file.
 */
package com.dorlalin.free.tapemachine.meta;

import java.io.File;

final class MediaAction {
    public int  type;
    public File file;

    public MediaAction(File file_) {
        type = 1; // scan file
        file = file_;
    }

}
