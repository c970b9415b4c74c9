/*
 * Carries out copy, move and delete requests that arrive as intents naming file ids, resolved
 * through a FileStore opened for each call. A planning pass first checks conflicts and totals.
 * Then either a warning asks for confirmation or the files are processed. Each warning carries a
 * random token, and a later intent with that token and the same action resumes without planning
 * again. Results go to the FileResultListener as intents with a code (1 done, 2 canceled, 3
 * confirmation needed, 4 error) plus the ids processed so far.
 */
package com.dorlalin.free.tapemachine.meta;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.FileConflictException;
import com.dorlalin.free.tapemachine.common.FileDeleteException;
import com.dorlalin.free.tapemachine.common.FileErrorException;
import com.dorlalin.free.tapemachine.common.FileOperationCanceledException;
import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.common.FolderCreateException;
import com.dorlalin.free.tapemachine.common.FolderNestingException;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ProgressListener;
import com.dorlalin.free.tapemachine.common.RenameFailedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class FileOperator {
	/**
	 * Set to 3 for a move and 2 for a copy just before the transfer loop starts.
	 */
	int transferMode;
	/**
	 * True once planning for the current token has passed; a new operation clears it, and a
	 * resumed one keeps it so the counts are not recomputed.
	 */
	private boolean prepared;
	private int[] fileIds;
	File currentFile;
	private UUID token;
	private boolean toFolder;
	private File destination;
	static final String tag = FileOperator.class
			.getSimpleName();
	Context context;
	FileResultListener listener;

	/**
	 * Planning results: the number of conflicting existing files, the estimated bytes for
	 * progress, and the last conflicting target seen.
	 */
	private int overwriteCount;
	private long bytesTotal;
	private File firstConflict;
	private ProgressListener progressCallback = new FileOperationListener(
			this);
	
	/**
	 * Boxed ids completed during the current intent, attached to every result the listener
	 * receives.
	 */
	private ArrayList processedIds = new ArrayList();
	private String action;

	MediaStoreUpdater mediaStore;

	FileStore store;

	public FileOperator(Context context, FileResultListener listener) {
		this.context = context;
		this.listener = listener;
		this.mediaStore = new MediaStoreUpdater(context);
	}

	public final void flushPendingScans() {
		mediaStore.flushPending();
	}

	public final void disconnectMediaStore() {
		mediaStore.disconnect();
	}

	public final void handleIntent(Intent intent) {
		boolean result = false;
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				String token = intent.getStringExtra("token");

				if (token != null) {

					// A token that does not match the stored one, or a different action, is
					// dropped after a log line, and no result is sent.
					if (this.token == null || !token.equals(this.token.toString()) || !action.equals(this.action)) {
						Log.debug(tag,
								"Bogus token, can't resume operation: "
										+ action);
						return;
					}
					Log.debug(tag, "Resuming operation: " + action);

				} else {
					Log.debug(tag, "Starting operation: "
							+ action);
					// A new operation gets a fresh token, ids and destination; a destination
					// folder takes precedence over a destination file.
					this.token = UUID.randomUUID();
					this.fileIds = intent
							.getIntArrayExtra("file-ids");
					String folder = intent.getStringExtra("destination-folder");
					this.destination = folder != null ? new File(
							folder) : null;
					this.toFolder = this.destination != null;
					if (!this.toFolder) {
						String file = intent
								.getStringExtra("destination-file");
						this.destination = file != null ? new File(file)
								: null;
					}
					this.action = action;
					this.prepared = false;
				}
				// Over-mode 2, the default, asks before overwriting; 1 replaces existing files;
				// any other value skips existing targets.
				int overMode = intent.getIntExtra("over-mode", 2);
				boolean confirmed = intent.getBooleanExtra(
						"confirmed", false);

				// Cleared even on resume, so the processed ids cover only this intent's work.
				processedIds.clear();
				try {

					// Gives the listener a chance to cancel before any file is looked up.
					checkCanceled(1, -1);
					// No ids means the call ends without a result.
					if (this.fileIds == null)
						return;

					this.store = new FileStore(Config.metadataDir);
					int id = this.store.getCurrentFileId();
					this.currentFile = id > 0 ? this.store.getFile(id)
							: null;

					// A copy or move without a destination falls through to the bogus-command log
					// and sends nothing.
					if ((action.equals("copy") || action
							.equals("move")) && this.destination != null) {
						result = transferFiles(action, overMode);

					} else if (action.equals("delete"))
						result = this.deleteFiles(confirmed);

					else
						Log.debug(tag, "Bogus command. Intent: "
								+ intent);
					// Only success is sent here; warnings and planning errors were already sent
					// from inside the helpers.
					if (result)
						broadcast(1, "done", action);
				} catch (FileOperationCanceledException cne) {
					broadcast(2,
							"canceled", action);
					return;
				} catch (FileStoreError fse) {
					broadcastError("error-database", action, null,
							null);
					return;
				} catch (IOException io) {
					broadcastError("error-io", action, null,
							null);
					return;
				} catch (FileConflictException ce) {
					broadcastError(
							"error-folder-overwrite",
							action, ce.sourceFile, ce.targetFile);
					return;
				} catch (FolderCreateException fce) {
					broadcastError("error-create-folder",
							action, fce.targetFile, null);
					return;
				} catch (FileDeleteException fde) {
					broadcastError("error-delete",
							action, fde.targetFile, null);
					return;
				} catch (RenameFailedException rfe) {
					broadcastError("error-rename",
							action, rfe.sourceFile, rfe.targetFile);
					return;
				} catch (FolderNestingException fre) {
					broadcastError(
							"error-recursive-transfer",
							action, fre.sourceFile, fre.targetFile);
					return;
				} catch (FileStoreUpdateException e) {
					broadcastPaths(
							4,
							"error-database",
							action,
							null,
							null,
							e.getStoreError().getCode());
					return;
				} catch (FileInfoException e) {
					broadcastError("error-bad-file-id",
							action, null, null);
					return;
				} catch (FileErrorException e) {
					return;
				} finally {
					// Closing here covers every exit path, including the returns in the catch
					// blocks.
					if (store != null) {
						store.close();
						store = null;
					}
				}
			}
		}
	}

	public final void onStart() {
	}

	public final void onStop() {
		mediaStore.disconnect();
	}

	public final void onPause() {
	}

	/**
	 * Copies the boxed ids into an int array so the result intent carries processed-file-ids.
	 */
	private void notifyListener(int code, Intent intent) {
		int size = processedIds.size();
		int[] ids = new int[size];
		for (int i = 0; i < size; i++)
			ids[i] = (Integer) processedIds.get(i);
		intent.putExtra("processed-file-ids", ids);
		listener.onIntentResult(code, intent);
	}

	private void broadcast(int code, String action, String operation) {
		broadcastPaths(code, action, operation, null, null,
				0);
	}

	/**
	 * The intent's action is the result name, and operation holds the request action; paths and
	 * errcode are added only when present or nonzero.
	 */
	private void broadcastPaths(int code, String action,
			String operation, File source, File destination, int errorCode) {
		Intent intent = new Intent(action);
		intent.putExtra("operation", operation);
		if (source != null)
			intent.putExtra("source-path",
					source.getAbsolutePath());
		if (destination != null)
			intent.putExtra("destination-path",
					destination.getAbsolutePath());
		if (errorCode != 0)
			intent.putExtra("errcode", errorCode);
		notifyListener(code, intent);
	}

	private void broadcastError(String action, String operation, File source,
			File target) {
		broadcastPaths(4, action, operation,
				source, target, 0);
	}

	/**
	 * Request code 1 with percent -1 is used for checks that have no percentage; code 4 with a
	 * percentage is used while deleting.
	 */
	private void checkCanceled(int requestCode, int percent)
			throws FileOperationCanceledException {
		boolean proceed = listener.reportProgress(requestCode, percent);
		if (!proceed)
			throw new FileOperationCanceledException(
					"Operation canceled");
	}

	/**
	 * Walks one source and its target recursively, adding to bytesTotal and overwriteCount. Any
	 * error is sent to the listener here, and false tells callers to stop.
	 */
	private boolean planTransfer(File source,
			File destination, String operation,
			int mode) {

		if (source.equals(destination))
			return true;

		// A folder may be transferred only when the target is not under it; otherwise
		// error-recursive-transfer is sent below.
		if (!source.isDirectory()
				|| !FileUtil.isUnder(destination, source)) {

			if (destination.exists()) {
				// An existing folder on either side is never overwritten; only a file onto a file
				// counts as a conflict.
				if (destination.isDirectory()
						|| source.isDirectory()) {
					broadcastError("error-folder-overwrite",
							operation, source, destination);
					return false;
				}
				overwriteCount++;
				// Holds the latest conflict; it is reported only when the count is 1, where it is
				// the only one.
				firstConflict = destination;
			}

			if (source.isDirectory()) {
				// Each folder counts 16 bytes. Example: copying a folder with two 500-byte files
				// plans 16 + 500 + 500 = 1016.
				bytesTotal += 16;
				File[] files = source.listFiles();
				if (files == null) {
					broadcastError("error-io", operation, source, null);
					return false;
				}
				for (File file : files)
					if (!planTransfer(file, new File(
							destination, file.getName()),
							operation, mode)) {
						return false;
					}
			} else if (operation.equals("copy"))
				bytesTotal += source.length();
			else {
				// A move counts the file's length only across file systems, plus 16 either way: a
				// 1000-byte file counts 1016 across file systems and 16 within one.
				if (FileUtil.getFileSystemIdFor(source) != FileUtil
						.getFileSystemIdFor(destination))
					bytesTotal += source.length();
				bytesTotal += 16;
			}
			return true;
		}

		broadcastError("error-recursive-transfer",
				operation, source, destination);
		return false;
	}

	private boolean transferFiles(String operation, int mode) 
			throws FolderCreateException, FileDeleteException,
			FileConflictException, FileOperationCanceledException,
			FolderNestingException, RenameFailedException,
			FileInfoException, FileStoreError, IOException, FileStoreUpdateException {
		boolean result;
		boolean isMove = operation.equals("move");

		// 0 - Check bogus move or copy
		if (!this.prepared) {
			// 1 - Get total files size and number of overwriting files
			boolean planResult;
			this.bytesTotal = 0;
			this.overwriteCount = 0;

			// Several ids can go only to a folder; several ids with a file destination log and
			// return false with no result sent.
			if (this.toFolder || fileIds.length == 1) {
				planResult = true;
				for (int i = 0; i < fileIds.length; i++) {
					File source = getFileById(fileIds[i]);
					File target = this.toFolder ?
							new File(destination, source.getName()) : destination;
					if (!planTransfer(source, target, operation, mode)) {
						planResult = false;
						break;
					}
					checkCanceled(1, -1);
				}
			} else {
				// There are more than one file, but destination is not a folder
				Log.debug(tag,
						"ERROR: Can't transfer several files to a single file");
				planResult = false;
			}

			if (!planResult)
				return false;
			// Set only after planning succeeds, so a failed plan is redone on the next intent.
			this.prepared = true;
		}

		// Ask for confirmation before overwriting existing files
		if (mode == 2
				&& this.overwriteCount > 0) {
			Intent intent = new Intent(
					"warning-overwrite");
			intent.putExtra("operation",
					operation);
			intent.putExtra("token", this.token.toString());
			intent.putExtra("file-num",
					this.overwriteCount);
			if (this.overwriteCount == 1)
				intent.putExtra(
						"destination-path",
						this.firstConflict.getAbsolutePath());
			notifyListener(
					3,
					intent);
			result = false;
		} else {
			// 1 - Proceed to effective transfer
			this.transferMode = isMove ? 3 : 2;
			this.progressCallback
					.setTotalBytes(this.bytesTotal);
			for (int i = 0; i < fileIds.length; i++) {

				File source = getFileById(fileIds[i]);
				File target = this.toFolder ?
						new File(this.destination, source.getName())
					: this.destination;

				// Skip source and target equality
				if (source.equals(target))
					continue;
				// Existing targets that were not approved are skipped silently and left out of
				// processedIds.
				if (target.exists()) {

					// An existing target is only replaced when both are
					// files and mode 1 allows overwriting
					if (!(target.isFile()
							&& source.isFile() && mode == 1)) {
						continue;
					}
				}
				if (isMove) {
					FileUtil.move(source,
							target, this.progressCallback);
				} else {
					FileUtil.copyTree(source,
							target, this.progressCallback);
				}
				// Recorded only after the move or copy returns; if one throws, earlier ids stay in
				// the list for the error result.
				processedIds.add(fileIds[i]);
			}
			result = true;
		}
		return result;
	}

	private File getFileById(int fileId)
			throws FileInfoException,
			FileStoreError {
		File file = store.getFile(fileId);
		if (file == null)
			throw new FileInfoException(fileId);
		return file;
	}

	private boolean deleteFiles(boolean confirmed)
			throws FileDeleteException,
			FileOperationCanceledException,
			FileInfoException,
			FileStoreError, FileStoreUpdateException {
		boolean result;
		if (!this.prepared) {
			int i = 0;
			while (i < fileIds.length) {
				File file = getFileById(fileIds[i]);
				// Any folder with entries stops the whole delete before anything is removed; a
				// folder whose listing is null is let through.
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					if (files != null && files.length > 0) {
						Intent intent = new Intent(
								"error-folder-not-empty");
						intent.putExtra("operation", "delete");
						intent.putExtra("source-path",
								file.getAbsolutePath());
						notifyListener(
								4,
								intent);
						return false;
					}
				}
				checkCanceled(1, -1);
				i++;
			}
			this.prepared = true;
		}

		// Without confirmation, a code 3 warning carries the token and file count, plus the path
		// when there is a single file.
		if (!confirmed) {
			Intent intent = new Intent("warning-delete");
			intent.putExtra("operation", "delete");
			intent.putExtra("token", this.token.toString());
			intent.putExtra("file-num",
					this.fileIds.length);
			if (this.fileIds.length == 1) {
				File file = getFileById(fileIds[0]);
				intent.putExtra("source-path",
						file != null ? file.getAbsolutePath() : null);
			}
			notifyListener(
					3,
					intent);
			result = false;
		} else {
			for (int i = 0; i < fileIds.length; i++) {
				File file = getFileById(fileIds[i]);
				final boolean isDir = file.isDirectory();
				Log.debug(tag, "Deleting " + file);
				// A failed delete throws, so files already removed stay in processedIds for the
				// error result.
				if (!file.delete())
					throw new FileDeleteException(file);
				if (isDir)
					this.progressCallback
							.onFileDone(file);
				else
					this.progressCallback
							.onFileDeleted(file);
				processedIds.add(fileIds[i]);
				// Reports the share done before this file: with 4 ids, the reports are 0, 25, 50
				// and 75.
				checkCanceled(
						4,
						i * 100 / fileIds.length);
			}
			result = true;
		}
		return result;
	}

	public static IntentFilter createFilter() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("current-file-deleted");
		intentfilter.addAction("current-file-renamed");
		intentfilter.addAction("current-file-relocated");
		return intentfilter;
	}
}
