/*
 * Turns deletes, renames, copies and moves into action intents for a task service client, and
 * turns the intents sent back into dialogs, alerts and toasts through a DialogManager. Each
 * request carries file ids looked up in the FileStore or a token from an earlier warning, plus a
 * launcher intent. A result first dismisses the progress dialog (32), then maps its action name to
 * a message; progress reports redraw that dialog while attached. attachFileStore sets the store
 * that id lookups need and starts the client; detachFileStore undoes both.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.dialog.DialogManager;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.meta.FileResultListener;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStoreError;
import com.dorlalin.util.service.ITaskService;
import com.dorlalin.util.service.TaskClient;
import com.dorlalin.util.service.TaskClientListener;
import com.dorlalin.util.service.TaskServiceClient;

import java.io.File;

public class FileOperationController
	implements FileResultListener, TaskClientListener {
	
	private static final String logTag = FileOperationController.class.getSimpleName();

	private DialogManager uiListener;
	private FileStore fileStore;
	private TaskClient taskService;
	/**
	 * True between attachFileStore and detachFileStore, and gates progress display.
	 */
	private boolean attached;
	private Context context;
	
	public FileOperationController(Context context, DialogManager uiListener) {
		this.uiListener = uiListener;
		this.context = context;
		taskService = new TaskServiceClient(context, ITaskService.class.getName(), this);
	}

	/**
	 * An id of 0 or less is dropped without notice, and a store error shows the metadata error
	 * help.
	 */
	public final void deleteFile(File targetFile, boolean ask) {
		if (fileStore != null) {
			try {
				int fileId = fileStore.getFileId(targetFile);
				if (fileId > 0) {
					deleteIds(new int[] { fileId }, ask);
				}
			} catch (FileStoreError e) {
				Log.debugWithThrowable(logTag, "Can't retrieve id of file to delete", e);
				uiListener.showFileError(e.getCode(), null, R.string.err_file_metadata_fileop_help);
			}
		} else {
			Log.debug(logTag, "Can't delete, fileStore isn't set");
		}
	}
	
	public final void deleteIds(int[] fileIds, boolean ask) {
		Intent taskIntent = new Intent("delete");
		taskIntent.putExtra("file-ids", fileIds);
		// The "confirmed" extra is the inverse of ask: a request that asks gets the warning first.
		taskIntent.putExtra("confirmed", !ask);
		sendRequest(taskIntent);
	}
	
	/**
	 * Resends a delete named by a token, already marked confirmed.
	 */
	public final void deleteByToken(String token) {
		Intent taskIntent = new Intent("delete");
		taskIntent.putExtra("token", token);
		taskIntent.putExtra("confirmed", true);
		sendRequest(taskIntent);
	}
	
	/**
	 * Sent as a move with a destination-file path instead of a destination folder. Without a
	 * store, or with an id of 0 or less, nothing is sent.
	 */
	public final void renameFile(File oldFile, File newFile) {
		if (fileStore != null) {
			try {
				int fileId = fileStore.getFileId(oldFile);
				if (fileId > 0) {
					Intent taskIntent = new Intent("move");
					taskIntent.putExtra("file-ids", new int[] { fileId });
					taskIntent.putExtra("destination-file", newFile.getAbsolutePath());
					sendRequest(taskIntent);
				}
			} catch (FileStoreError e) {
				Log.debugWithThrowable(logTag, "Can't retrieve id of file to rename", e);
				uiListener.showFileError(e.getCode(), null, R.string.err_file_metadata_fileop_help);
			}
		}
	}
	
	private void transferFiles(int[] fileIds, File destDir, boolean moved) {
		Intent taskIntent = new Intent(moved ? "move" : "copy");
		taskIntent.putExtra("file-ids", fileIds);
		taskIntent.putExtra("destination-folder", destDir.getAbsolutePath());
		sendRequest(taskIntent);
	}
	
	public final void copyFiles(int[] fileIds, File destDir) {
		transferFiles(fileIds, destDir, false);
	}

	public final void moveFiles(int[] fileIds, File destDir) {
		transferFiles(fileIds, destDir, true);
	}
	
	// dialog 28 confirms a copy, any other a move
	public final void confirmOverwrite(int dialogId, String token) {
		String operation = dialogId == 28 ? "copy" : "move";
		Intent taskIntent = new Intent(operation);
		taskIntent.putExtra("token", token);
		taskIntent.putExtra("over-mode", 1);
		sendRequest(taskIntent);
	}
	
	private void sendRequest(Intent fileFwdIntent) {
		// Every request carries the launcher intent under file-notification-intent.
		Intent launchIntent = Config.buildLauncherIntent(context); 
		fileFwdIntent.putExtra("file-notification-intent", launchIntent);
		taskService.sendIntent(fileFwdIntent);
	}
	
	@Override
	public void onIntentResult(int operationCode, Intent intent) {
		String action = intent.getAction();
		// Results without an action are ignored; for all others the progress dialog is dismissed
		// before the action is examined.
		if (action != null) {
			String opname = null;
			String srcPath = intent.getStringExtra("source-path");
			File sourceFile = srcPath != null ? new File(srcPath) : null;
			String destPath = intent.getStringExtra("destination-path");
			File destFile = destPath != null ? new File(destPath) : null;
			// 32: file operation progress
			uiListener.dismissProgress(32);
			if (action.equals("canceled")) {
				uiListener.showToast(R.string.operation_canceled);
			} else if (action.equals("done")) {
				// nothing to report
			} else if (action.equals("warning-overwrite")) {
				// The file count and token are given to the dialog manager before the dialog is
				// requested.
				uiListener.setFileNum(intent.getIntExtra("file-num", 0));
				uiListener.setToken(intent.getStringExtra("token"));
				opname = intent.getStringExtra("operation");
				// 28: copy confirmation, 29: move confirmation
				int what = "copy".equals(opname) ? 28 : 29;
				uiListener.requestDialog(what, destFile != null ? new AudioFile(destFile) : null, 0);
				
			} else if (action.equals("warning-delete")) {
				uiListener.setFileNum(intent.getIntExtra("file-num", 0));
				uiListener.setToken(intent.getStringExtra("token"));
				uiListener.requestDialog(4,
						sourceFile != null ? new AudioFile(sourceFile) : null, 0);
			} else if (action.equals("error-create-folder")) {
				reportFolderError(sourceFile);
			} else if (action.equals("error-database") || action.equals("error-bad-file-id")) {
				uiListener.showFileError(intent.getIntExtra("errcode", 0), null, R.string.err_file_metadata_fileop_help);
			} else if (action.equals("error-delete")) {
				uiListener.showAlertWithResource(2,
						R.string.err_delete_file, sourceFile.getName(), R.string.err_file_perm_help);
			} else if (action.equals("error-folder-not-empty")) {
				uiListener.showAlertWithResource(2,
						R.string.err_delete_file, sourceFile.getName(), R.string.err_non_empty_folder_help);
			} else if (action.equals("error-folder-overwrite")) {
				// The wording follows what is on disk now: a directory at the destination gets the
				// folder message, anything else the file message.
				if (destFile.isDirectory()) {
					uiListener.showAlertWithResource(2,
							R.string.err_folder_overwrite, destFile.getName(), R.string.err_folder_overwrite_help);
				} else {
					uiListener.showAlertWithResource(2,
							R.string.err_file_overwrite, destFile.getName(), R.string.err_folder_over_file_help);
				}
			} else if (action.equals("error-io")) {
				uiListener.showAlertWithResource(2,
						R.string.err_file_io, null, R.string.err_file_perm_space_help);				
			} else if (action.equals("error-rename")) {
				// Folder or file wording is chosen by whether the source path is a directory now.
				int resId = sourceFile.isDirectory() ? R.string.err_rename_move_folder : R.string.err_rename_move_file;
				uiListener.showAlertWithResource(2,
					    resId, destFile.getAbsolutePath(), R.string.err_file_perm_help);	
			} else if (action.equals("error-recursive-transfer")) {
				uiListener.showAlertWithResource(2,
					    R.string.err_recursive_transfer, null, R.string.err_other_destination_help);
			}
		}
	}
	
	public final void reportFolderError(File folderFile) {
		uiListener.showAlertWithResource(2,
			R.string.err_create_folder, folderFile.getName(), R.string.err_file_perm_space_help);
	}

	/**
	 * Codes 1 to 4 map to a message, and any other code passes resource id 0. Every code returns
	 * true.
	 */
	@Override
	public final boolean reportProgress(int opCode, int percent) {
		int opResId;
		switch (opCode) {
		case 1:
			opResId = R.string.preparing_to_process;
			break;
		case 2:
			opResId = R.string.copying_file_s;
			break;
		case 3:
			opResId = R.string.moving_file_s;
			break;
		case 4:
			opResId = R.string.deleting_file_s;
			break;
		default:
			opResId = 0;
			break;
		}
		uiListener.showProgressOptional(32, opResId, percent, true);
		return true;
	}

	@Override
	public final void onProgress(int opCode, int progress) {
		// Progress goes through the same dialog call, with the progress value passed as percent,
		// and only while attached: what arrives after detachFileStore shows no dialog.
		if (attached)
			reportProgress(opCode, progress);
	}

	@Override
	public final void onIntent(Intent intent) {
		// The result code comes from the file-result-code extra, or 0 when it is absent.
		onIntentResult(intent.getIntExtra("file-result-code", 0), intent);
	}

	public final void cancelTask() {
		taskService.stopRemoteTask();
	}

	/**
	 * Only the first call with a non-null store takes effect until detachFileStore, and null is
	 * ignored.
	 */
	public final void attachFileStore(FileStore destFs) {
		if (!attached) {
			if (destFs != null) {
				fileStore = destFs;
				taskService.start();
				attached = true;
			}
		}
	}
	
	public final void detachFileStore() {
		if (attached) {
			// Dismissed here because onProgress stops redrawing the dialog once attached is false.
			uiListener.dismissProgress(32);
			fileStore = null;
			taskService.stop();
			attached = false;
		}
	}
}
