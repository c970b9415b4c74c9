/*
 * Interface the dialogs call into once the user confirms, picks or cancels; each dialog reports
 * its outcome here and the host carries out the work.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.net.Uri;

import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;

/**
 * Host callbacks for the dialogs; the listeners here call onEulaResult, acknowledgePurchase,
 * onRecordModeChosen and cancelWithReason.
 */
public interface DialogHost {
	void convertFile(AudioFile target, int formatFlag, int quality, boolean deleteSource);
	void startRecording();
	void renameFile(AudioFile source, AudioFile target);
	void continueStartup();
	void createFile(AudioFile file, int formatFlag, int quality, int flags);
	void openUpgradePage();
	void importFromUri(Uri uri, AudioFile tempFile);
	void exportSelection(AudioFile target, int formatFlag, int quality, boolean openAfter);
	void onAlertAccepted();
	/**
	 * 1 for a new file, 2 for append.
	 */
	void onRecordModeChosen(int result);
	void deleteByToken(String token);
	void onEulaResult(boolean accept);
	void acknowledgePurchase();
	void cancelWithReason(int errCode);
	/**
	 * The only member that returns a value: the host builds the ParameterDialog for the given
	 * request string.
	 */
	ParameterDialog createParameterDialog(String request);
	void confirmOverwrite(int dialogId, String token);
	void chooseFolder(File folder);
}
