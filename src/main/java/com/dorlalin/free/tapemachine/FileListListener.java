/*
 * Receives what FileListAdapter reports: a newly inflated row, taps and long presses on entries,
 * play button presses, selection changes and FileStore error codes.
 */
package com.dorlalin.free.tapemachine;

import android.view.View;

import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;

public interface FileListListener {
	
	void onItemCreated(View view);
	
	void onItemLongClick(View view, AudioFile file, FileInfo fileInfo);
	
	void onItemClick(AudioFile file, FileInfo fileInfo);
	
	void onPlayPause(AudioFile file);
	
	void onSelectionChanged();
	
	void onError(int code);
}
