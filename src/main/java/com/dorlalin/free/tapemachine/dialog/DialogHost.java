package com.dorlalin.free.tapemachine.dialog;

import android.net.Uri;

import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;

/**
 * Host callbacks for the dialogs; the listeners here call onEulaResult, acknowledgePurchase,
 * onRecordModeChosen and cancelWithReason.
 */
public interface DialogHost {
	void encodeAudio(AudioFile file, int mode, int format, boolean previous);
	void startRecording();
	void renameFile(AudioFile source, AudioFile target);
	void continueStartup();
	void startPlayback(AudioFile file, int samplePosition, int markPosition, int operation);
	void openUpgradePage();
	void importFromUri(Uri uri, AudioFile tempFile);
	void convertAudio(AudioFile source, int format, int quality, boolean overwrite);
	void onAlertAccepted();
	/**
	 * 1 for a new file, 2 for append.
	 */
	void onRecordModeChosen(int result);
	void deleteByToken(String token);
	void onEulaResult(boolean accept);
	void acknowledgePurchase();
	void cancelWithReason(int errCode);
	ParameterDialog createParameterDialog(String request);
	void confirmOverwrite(int dialogId, String token);
	void chooseFolder(File folder);
}
