/*
 * Events a controller listener receives. The notifiers posted by AudioEngineCallbacks call these
 * methods, for example onError after the controller state is reset, and onFileSelected with a File
 * or null.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.IAudioService;

import java.io.File;

public interface AudioEventListener {
	void onServiceStateChanged(int state);

	void onError(AudioEngineError fatalError);

	void onEngineReady(AudioEngineProxy engine, int sampleRate, boolean justStarted);

	void onServiceConnected(IAudioService service);

	void onFileSelected(File file);

	void onScanError(File folder, int error);

	void onNonFatalError(AudioEngineError error);

	void onServiceDisconnected();

	void onScanProgress(int progress);

	void onStorageError(int error);

	void onWarning(int warning);
}
