/*
 * Copies the importer's input stream to its output in 64 KiB chunks on its own thread and reports
 * the result through the importer's handler. When a stop request or a read or write error
 * interrupts a copy that has written bytes, it deletes the partial target.
 */
package com.dorlalin.free.tapemachine;

import java.io.IOException;

final class CopyThread extends Thread {
	final FileImporter outer;
	CopyThread(FileImporter outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		long writtenBytes = 0;
		byte[] buf = new byte[64*1024];
		// messages: 1 = file written, 2 = copy failed, 3 = stopped
		for (;;) {
			// stopRequested is read under the importer's lock once per chunk, so a stop takes
			// effect only between reads.
			synchronized (outer) {
				if (outer.stopRequested) {
					outer.handler.sendEmptyMessage(3);
					if (writtenBytes > 0) {
						outer.target.delete();
					}
					break;
				}
			}
			try {
				int count = outer.input.read(buf);
				if (count < 0) {
					break;
				}
				outer.output.write(buf, 0, count);
				writtenBytes += count;
			} catch (IOException e) {
				outer.handler.sendEmptyMessage(2);
				// remove the partially written file
				if (writtenBytes > 0) {
					outer.target.delete();
				}
				break;
			}
		}
		// Both streams are closed after every exit from the loop, and message 1 goes out if the
		// target file still exists afterwards.
		try {
			outer.input.close();
			outer.output.close();
			if (outer.target.exists()) {
				outer.handler.sendEmptyMessage(1);
			}
		} catch (IOException e) {
			if (outer.target.exists()) {
				// copy incomplete
				if (writtenBytes > 0) {
					outer.handler.sendEmptyMessage(2);
					outer.target.delete();
				}
			}
		}
	}
};
