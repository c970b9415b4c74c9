/*
 * Copies a content URI into an AudioFile. start opens both streams on the calling thread and hands
 * them to a CopyThread; the result code comes back through ImportHandler to the listener. stop and
 * release join the copy thread, so they block until it exits, and stopRequested is written while
 * holding the importer's monitor.
 */
package com.dorlalin.free.tapemachine;

import android.net.Uri;
import android.os.Handler;

import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* 
 * Copies audio data from a content URI into a target file on a
 * background thread and reports the outcome to a listener.
 */
public final class FileImporter {
	
	/**
	 * Built in the constructor, so results are delivered on the thread whose Looper was current
	 * when the importer was made.
	 */
	Handler handler;
	ImportListener listener;
	CopyThread copyThread;
	boolean stopRequested;
	
	AudioFile target;
	/**
	 * Opened by start and handed to the copy thread; after a successful start the importer itself
	 * does not close them.
	 */
	InputStream input;
	OutputStream output;	
	
	FileImporter(ImportListener listener) {
		handler = new ImportHandler(this);
		this.listener = listener;
	}
	
	/**
	 * Any running copy is stopped first. If the target can't be opened, the already opened source
	 * stream is closed before the exception is rethrown, so no stream is left open.
	 */
	final void start(AudioActivity activity,
			Uri source, AudioFile target) throws FileNotFoundException {
		if (copyThread != null) {
			stop();
		}
		this.target = target;
		input = activity.getContentResolver().openInputStream(source);
		try {
			// The mkdirs result is ignored; if the folder can't be made, FileOutputStream throws
			// and the catch below closes the input.
			target.getParentFile().mkdirs();
			output = new FileOutputStream(target);
		} catch (FileNotFoundException e) {
			try {
				input.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		copyThread = new CopyThread(this);
		copyThread.start();
	}
	
	/**
	 * Blocks until the copy thread has seen the flag and exited. The flag is cleared afterwards so
	 * a later start begins unflagged.
	 */
	final void stop() {
		if (copyThread != null) {
			if (copyThread.isAlive()) {
				synchronized (this) {
					stopRequested = true;
				}
				try {
					copyThread.join();
				} catch (InterruptedException ignore) {
				}
				stopRequested = false;
			}
			// Cleared even when the thread had already ended, so the next start doesn't call stop
			// again.
			copyThread = null;
		}
	}
	
	final void release() {
		stop();
		// With the listener gone, ImportHandler drops any result code still queued.
		listener = null;
	}
	
	final AudioFile getFile() {
		return target;
	}
}
