/*
 * Callback that receives the final status of one file import.
 */
package com.dorlalin.free.tapemachine;

/**
 * Receives the codes posted by the copy thread: 1 written, 2 failed, 3 stopped.
 */
interface ImportListener {
	void onImportResult(int result);
}
