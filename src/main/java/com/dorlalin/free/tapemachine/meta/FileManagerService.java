/*
 * The operator is built in onCreate, after the base service is set up, and handles one intent per
 * onHandleIntent call. Each result intent gets its code added and is queued back out. Done and
 * error statuses are sent only when no listeners are attached, but the progress status is sent on
 * the first report of every operation.
 */
package com.dorlalin.free.tapemachine.meta;

import android.content.Intent;
import android.os.Handler;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.util.service.TaskService;

/**
 * Runs FileOperator on queued intents and turns its results and progress into status messages sent
 * through its NotificationHandler.
 */
public class FileManagerService extends TaskService implements FileResultListener {
	
    private static final String TAG = FileManagerService.class.getSimpleName();
	private FileOperator operator;
	volatile Intent notificationIntent;
	private Handler notificationHandler;
	private boolean progressShown;

	public FileManagerService() {
		notificationHandler = new NotificationHandler(this);
	}
	
	@Override
	public void onCreate() {
		Log.debug(TAG, "Creating file manager service");
		super.onCreate();
		this.operator = new FileOperator(this, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		operator.disconnectMediaStore();
	}

	@Override
	protected final void onIdle() {
		this.operator.flushPendingScans();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// Volatile, so reads from other threads see the value set for the current intent.
		notificationIntent = intent.getParcelableExtra("file-notification-intent");
		// Reset for each intent. reportProgress sets it on the first progress report, so the progress
		// status is sent once per operation.
		progressShown = false;
		operator.handleIntent(intent);
		// Message 2 with argument 2 targets the progress status id that reportProgress used.
		if (progressShown)
			notificationHandler.sendMessage(notificationHandler.obtainMessage(
					2, 2,
					0));
	}

	@Override
	public final void onIntentResult(int code, Intent intent) {
		// Codes 1 and 4 post done or error statuses under ids 1 and 3; other codes, such as 2 or
		// 3, post none.
		if (!hasListeners())
			if (code == 1) {
				sendStatus(1,
						R.string.status_details_file_done);
			} else if (code == 4)
				sendStatus(3,
						R.string.status_details_file_error);
		intent.putExtra("file-result-code", code);
		queueIntent(intent);
	}

	@Override
	public final boolean reportProgress(int requestCode, int percent) {
		if (!progressShown) {
			sendStatus(2,
					R.string.status_details_file_progress);
			progressShown = true;
		}
		// The result goes back to FileOperator.checkCanceled, where false cancels the operation.
		return sendProgress(requestCode, percent);
	}

	private void sendStatus(int notificationId, int detailsId) {
		// Message 1 carries the status id, the title string and, as its object, the details string
		// resource id.
		notificationHandler.sendMessage(notificationHandler.obtainMessage(
				1,
				notificationId,
				R.string.status_file_management,
				detailsId));
	}
}
