package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;

/**
 * Callbacks a host implements to receive the outcomes of these dialogs.
 */
public interface FileDialogListener {
	int lookupQuality(int bSave, int resKey);
	void onDialogCancel(int action);
	void onDialogResult(int result, AudioFile af, int param1, int param2);
	void onBrowseFolder(File file);
	void onDialogFiles(int action, AudioFile af1, AudioFile af2);
	void onDialogOption(int action, AudioFile af, int param1, int param2, boolean bFlag);
}
