/*
 * Interface through which file dialogs both ask the host for a default quality and hand back their
 * results, each tagged with a request code.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;

/**
 * Callbacks a host implements to receive the outcomes of these dialogs.
 */
public interface FileDialogListener {
	int lookupQuality(int saveMode, int formatFlag);
	void onDialogCancel(int requestCode);
	void onDialogResult(int requestCode, AudioFile file, int formatFlag, int quality);
	void onBrowseFolder(File folder);
	void onDialogFiles(int requestCode, AudioFile source, AudioFile target);
	void onDialogOption(int requestCode, AudioFile file, int formatFlag, int quality, boolean toggleChecked);
}
