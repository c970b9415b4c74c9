/*
 * Handler made by FileImporter that passes each posted result code to the importer's listener,
 * read when the message is handled, on the handler's thread.
 */
package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards message codes to the session's listener. Codes are dropped once release() has cleared
 * the listener.
 */
final class ImportHandler extends Handler {
	final FileImporter outer;
	
	ImportHandler(FileImporter outer) {
		this.outer = outer;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (outer.listener != null)
			outer.listener.onImportResult(msg.what);
	}
}
