/*
 * Carries out PLAY, RECORD and PAUSE intent actions for a local file URI once the audio engine is
 * ready. onNewIntent stores the action and file, onResume checks the license or requests dialog
 * 18, and onEulaResult resumes the audio client and schedules a delayed loading message.
 * onEngineReady cancels that message, attaches the PlaybackMonitor and dispatches on the action.
 * Playback resumes the loaded file or opens it, recording goes through dialog 27 and
 * onRecordModeChosen or createFile, and PAUSE, other actions or PLAY without a file finish.
 * startListening registers a receiver for further PLAY and RECORD intents, and onPause unregisters
 * it and detaches the monitor.
 */
package com.dorlalin.free.tapemachine;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.meta.FileProperties;
import com.dorlalin.free.tapemachine.meta.FileStoreError;

/**
 * Handles play, record and pause intents for local files.
 */
public class RemoteActivity extends AudioActivity {

    static final String TAG = RemoteActivity.class.getSimpleName();
    private Handler handler = new RemoteLoadingHandler(this);
    private BroadcastReceiver receiver = new RemoteStateReceiver(this);
    /**
     * Pairs each registerReceiver with exactly one unregisterReceiver, since unregistering a
     * receiver that is not registered throws.
     */
    private boolean receiverRegistered;
    /**
     * Null when the intent carried no action; onResume then finishes the activity.
     */
    private String action;
    /**
     * Null when the intent had no data URI, which is enough for PAUSE but makes PLAY just finish.
     */
    private AudioFile audioFile;
    private PlaybackMonitor engineLink;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is parsed the same way as later ones; if that parse calls finish,
        // onCreate still goes on to create engineLink.
        onNewIntent(getIntent());
        engineLink = new PlaybackMonitor();
        engineLink.setView(this);
    }

    
    @Override
    protected void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        // A missing URI is accepted with a null file, but any scheme other than "file" ends the
        // activity without storing the action.
        if (uri == null || uri.getScheme().equals("file")) {
            action = intent.getAction();
            audioFile = uri != null ? new AudioFile(uri.getPath()) : null;
        } else {
            finish();
        }
    }

    
    @Override
    protected void onResume() {
        super.resumeClient(false);
        if (action != null) {
            // Licensed users skip dialog 18 and go straight to the accepted path.
            if (settings.isLicensed()) {
                onEulaResult(true);
            } else {
                dialogManager.requestDialogNoFile(18);
            }
        } else {
            finish();
        }
    }
    
    
    @Override
    protected void onPause() {
        if (receiverRegistered) {
            // Unregistering here and clearing the flag lets the next startListening register
            // again.
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        engineLink.detach();
        super.onPause();
    }
    
    
    @Override
    public final void onEulaResult(boolean accept) {
        if (accept) {
            audioClient.resume();
            scheduleLoadingDialog();
        } else {
            finish();
        }
    }

    
    private void scheduleLoadingDialog() {
        // Message 1 fires after 1000 ms unless abort removes it first, so an engine that is ready
        // within a second never triggers it.
        handler.sendEmptyMessageDelayed(1, 1000);
    }
    
    
    /**
     * This is called after both success and failure. It cancels the pending message and dismisses
     * dialog 24.
     */
    final void abort() {
        handler.removeMessages(1);
        dialogManager.dismissProgress(24);
    }


    
    @Override
    public final void onEngineReady(AudioEngineProxy engineProxy, int sampleRate,
            boolean justStarted) {
        abort();
        engineLink.attach(engineProxy);
        if (action.equals("tapemachine.intent.action.RECORD")) {
            boolean canRecord = false;
            AudioFile current = engineProxy.storage.getCurrentFile();
            // Recording is allowed when the engine is already recording this same file; otherwise
            // it depends on the file format's randomWrite, and it is false when there is no file
            // or no known format.
            if (current != null && current.equals(audioFile) && engineProxy.process.getProcessState() == AudioProcess.STATE_RECORD) {
                canRecord = true;
            } else {
                AudioFormat fmt = audioFile != null ? audioFile.getFormat() : null;
                canRecord = fmt != null ? fmt.randomWrite : false;
            }
            // The flag is set before dialog 27 is requested.
            dialogManager.setPendingFlag(canRecord);
            dialogManager.requestDialogNoFile(27);
        } else if (action.equals("tapemachine.intent.action.PLAY") && audioFile != null) {
            startListening();
            // Same file already loaded: it is paused first and rewound if the head is on the last
            // chunk. For example, with a total length of 1000 a head at 999 seeks to 0, while 998
            // resumes where it stands.
            if (ObjectUtil.equalsNullSafe(engineProxy.storage.getCurrentFile(), audioFile)) {
                engineProxy.process.setMode(AudioProcess.STATE_PAUSE);
                if (engineProxy.process.getHeadPosition() >= engineProxy.storage.getTotalLength() - 1L) {
                    engineProxy.process.seekTo(0, AudioProcess.WHENCE_SET);
                }
                engineProxy.process.setMode(AudioProcess.STATE_PLAYBACK);
            } else if (openFile(audioFile)) {
                long startPos = 0;
                // The saved position is converted from seconds to chunks, with the same near-end
                // restart. If it cannot be read, playback starts from 0.
                boolean succeeded = openFileStore(3);
                if (succeeded) {
                    try {
                        FileProperties props = fileStore.getProperties(audioFile);
                        if (props != null) {
                            startPos = AudioEngine.secondsToChunks(engineProxy.getSampleRate(), props.getPosition());
                            if (startPos >= engineProxy.storage.getTotalLength() - 1) {
                                startPos = 0;
                            }
                        }
                    } catch (FileStoreError e) {
                        Log.debugWithThrowable(TAG, "Failed to read and restore file position", e);
                    }
                }
                // The seek happens before playback mode is set, so playback starts at startPos.
                engineProxy.process.seekTo(startPos, AudioProcess.WHENCE_SET);
                engineProxy.process.setMode(AudioProcess.STATE_PLAYBACK);
            } else {
                abort();
            }
        } else {
            // Only PAUSE touches the engine here; other unknown actions, and PLAY with a null
            // file, just finish.
            if (action.equals("tapemachine.intent.action.PAUSE")) {
                engineProxy.process.setMode(AudioProcess.STATE_PAUSE);
            }
            finish();
        }
    }

    
    @Override
    public final void onRecordModeChosen(int which) {
        // 1 starts a new recording through dialog 11 using the stored format flag, 2 records into
        // the intent's file, and any other value finishes.
        if (which == 1) {
            int currentItem = settings.getFormatFlag();
            dialogManager.requestDialog(11, newRecordingFile(currentItem), currentItem);
        } else if (which == 2) {
            if (ensureEngineReady() && audioFile != null) {
                startListening();
                AudioFile current = getEngineProxy().storage.getCurrentFile();
                // The file is reopened only when a different one is loaded, so a file that is
                // already open stays as it is.
                if (!ObjectUtil.equalsNullSafe(current, audioFile)) {
                    if (!openFile(audioFile)) {
                        abort();
                        return;
                    }
                }
                // A negative status from prepareFileAccess means failure and aborts.
                long status = prepareFileAccess(2);
                if (status < 0) {
                    abort();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    
    private void startListening() {
        // The flag keeps repeated calls from registering twice, scheduling another loading dialog or
        // binding again. The filter accepts file URIs only, like onNewIntent.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("tapemachine.intent.action.PLAY");
            filter.addAction("tapemachine.intent.action.RECORD");
            filter.addDataScheme("file");
            registerReceiver(receiver, filter);
            receiverRegistered = true;
            scheduleLoadingDialog();
            audioClient.resume();
        }
    }


    
    @Override
    public final void createFile(AudioFile file, int formatFlag, int quality, int flags) {
        if (ensureEngineReady()) {
            // Only bit 0 of flags triggers the work: flags 1 or 3 proceed, flags 2 or 0 do
            // nothing. The same happens when ensureEngineReady returns false.
            if ((flags & 1) > 0) {
                Log.debug(TAG, "Creating file: show progress");
                startListening();
                Log.debug(TAG, "Creating file: open file");
                if (openFileWithFlags(file, formatFlag, quality, true)) {
                    Log.debug(TAG, "Creating file: start recording");
                    // A non-negative status returns with the receiver still registered; a failure
                    // to open or to prepare both reach abort.
                    if (prepareFileAccess(0) >= 0) {
                        return;
                    }
                }
                abort();
            }
        }
    }

    
    @Override
    public final void onError(AudioEngineError error) {
        // Engine errors also cancel the pending message and dialog 24.
        super.onError(error);
        abort();
    }
    
    
    @Override
    public final void onAlertAccepted() {
        Log.debug("RemoteActivity", "Alert accepted");
        finish();
    }

    
    @Override
    public final void cancelWithReason(int what) {
        // The reason code is ignored; every cancellation finishes the activity.
        finish();
    }

}
