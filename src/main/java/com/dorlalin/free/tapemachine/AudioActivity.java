/*
 * Base for screens that drive the audio engine through an AudioServiceController: onResume resumes
 * the client, and onPause pauses it, disconnects the media-store helper and closes any open
 * FileStore. Engine callbacks such as errors, service state, storage errors, warnings and indexing
 * progress are turned into dialogs through the inherited dialogManager. openFileWithFlags and
 * prepareFileAccess first pass through checkEngineReady, which needs a connected engine with no
 * storage error, before touching engine.storage or engine.process. fileStore is opened lazily by
 * openFileStore and is null again after every pause.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.engine.AudioStorage;
import com.dorlalin.free.tapemachine.engine.IAudioService;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStoreError;
import com.dorlalin.free.tapemachine.meta.MediaStoreUpdater;

import java.io.File;

public abstract class AudioActivity extends BaseActivity implements PlaybackView, AudioEventListener {
    private static final String logTag = AudioActivity.class.getSimpleName();
    /**
     * Created in onCreate and used by every engine call. getEngine() can return null, so callers
     * check it or go through checkEngineReady.
     */
    protected AudioServiceController audioClient;
    /**
     * Null until openFileStore succeeds. It is closed and reset to null in onPause, so each resume
     * cycle reopens it on demand.
     */
    protected FileStore fileStore;
    protected MediaStoreUpdater mediaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.audioClient = new AudioServiceController(this, this.settings, this);
        this.mediaHelper = new MediaStoreUpdater(this);
    }

    @Override
    protected void onResume() {
        resumeClient(true);
    }

    /**
     * Calls super.onResume() itself, so onResume overrides route through here instead of calling
     * super a second time. Passing false runs the base resume without resuming audio.
     */
    protected final void resumeClient(boolean resumeAudio) {
        super.onResume();
        if (resumeAudio) {
            this.audioClient.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.debug(logTag, "Pausing audio client");
        this.audioClient.pause();
        Log.debug(logTag, "Performing system media cleanup");
        this.mediaHelper.disconnect();
        if (this.fileStore != null) {
            Log.debug(logTag, "Releasing file store");
            this.fileStore.close();
            this.fileStore = null;
        }
        Log.debug(logTag, "Done pausing");
    }

    @Override
    public void onServiceConnected(IAudioService service) {
        Log.debug(logTag, "Starting engine");
        // The first flag application after binding passes false, while onStorageError and codec
        // changes pass true.
        this.audioClient.applyFlags(false);
    }

    public final AudioEngineProxy getEngineProxy() {
        return this.audioClient.getEngine();
    }

    @Override
    public void onError(AudioEngineError error) {
        // Fatal errors are shown only while the activity is in the foreground. onNonFatalError
        // below shows them regardless.
        if (isResumed()) {
            showEngineError(error);
        }
    }

    @Override
    public final void onNonFatalError(AudioEngineError error) {
        showEngineError(error);
    }

    @Override
    public final void onServiceStateChanged(int state) {
        // All states share progress id 24, so state 2 or 1000 replaces the previous message and
        // state 0 removes it. Any other state leaves the dialog unchanged.
        switch (state) {
            case 0:
                this.dialogManager.dismissProgress(24);
                return;
            case 2:
                this.dialogManager.showProgressFull(24, R.string.opening_input, -1, false, true);
                return;
            case 1000:
                this.dialogManager.showProgressFull(24, R.string.license_verifying, -1, false, true);
                return;
            default:
                return;
        }
    }

    private void showEngineError(AudioEngineError error) {
        // Only codes 1 and 3 pass details into the alert, the library name and the message.
        // Unknown codes show nothing.
        switch (error.errorCode) {
            case 1:
                this.dialogManager.showInfoAlert(R.string.err_loadlibrary, error.libraryName, 0);
                return;
            case 2:
                this.dialogManager.showInfoAlert(R.string.err_sdcard, null, R.string.help_sdcard);
                return;
            case 3:
                this.dialogManager.showInfoAlert(R.string.err_internal, error.message, R.string.help_report);
                return;
            case 4:
                this.dialogManager.showInfoAlert(R.string.err_inputstream, null, R.string.help_stream);
                return;
            case 5:
                this.dialogManager.showInfoAlert(R.string.err_outputstream, null, R.string.help_stream);
                return;
            case 6:
                this.dialogManager.showInfoAlert(R.string.err_engine_locked, null, R.string.err_engine_locked_help);
                return;
            case 7:
            // Codes 7 and 8 both end in dialog 35.
            case 8:
                Config.isDisabledFeature();
                this.dialogManager.requestDialogNoFile(35);
                return;
            default:
                return;
        }
    }

    protected final void shareFile(AudioFile f) {
        AudioEngineProxy engine = this.audioClient.getEngine();
        // If the shared file is the engine's current file, its storage is committed before the
        // intent is built.
        if (engine != null && ObjectUtil.equalsNullSafe(engine.storage.getCurrentFile(), f)) {
            engine.storage.commit();
        }
        AudioFormat format = f.getFormat();
        // A file with no known format is not shared and nothing is shown.
        if (format != null) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType(format.mimetype);
            Log.debug(logTag, "Sending mail with mime type: " + format.mimetype);
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(f));
            startActivity(Intent.createChooser(intent, getText(R.string.share)));
        }
    }

    protected final boolean openFile(AudioFile file) {
        // Offset and length are 0 and overwrite is false, so no folder is created and FLAG_CREATE
        // is not set.
        return openFileWithFlags(file, 0, 0, false);
    }

    protected boolean openFileWithFlags(AudioFile file, int offset, int length, boolean overwrite) {
        boolean opened = false;
        if (checkEngineReady(true)) {
            AudioEngineProxy engine = this.audioClient.getEngine();
            int state = engine.process.getProcessState();
            // Any process state other than playback or pause is forced to pause before storage
            // opens a new file.
            if (!(state == AudioProcess.STATE_PLAYBACK || state == AudioProcess.STATE_PAUSE)) {
                engine.process.setMode(AudioProcess.STATE_PAUSE);
            }
            File folder = file.getParentFile();
            // Short-circuit order matters. Without overwrite the folder is never checked. With
            // overwrite, mkdirs runs only if the folder is missing, and a false result shows the
            // create-folder alert.
            if (!overwrite || folder.exists() || folder.mkdirs()) {
                Log.debug(logTag, "Opening file: " + file);
                int mode = AudioStorage.FLAG_SCAN;
                if (overwrite) {
                    mode |= AudioStorage.FLAG_CREATE;
                }
                // FLAG_SCAN is always set and FLAG_CREATE is added only for overwrite. For
                // example, creating a recording passes FLAG_SCAN | FLAG_CREATE.
                int ret = engine.storage.openFile(file, offset, length, mode);
                if (ret == AudioStorage.ERROR_NONE) {
                    if (overwrite) {
                        // The folder of a newly created file becomes the default that
                        // newRecordingFile uses.
                        this.settings.setNewFileFolder(folder);
                    }
                    opened = true;
                } else {
                    int errmsg = 0;
                    int errhelp = 0;
                    if (ret == AudioStorage.ERROR_NO_SUCH_FILE) {
                        errmsg = R.string.err_nosuchfile;
                        errhelp = R.string.help_nosuchfile;
                    } else if (ret == AudioStorage.ERROR_BAD_FORMAT) {
                        AudioFormat format = file.getFormat();
                        // A bad format whose codec level is 3 asks for dialog 17 instead. errmsg
                        // stays 0 there, so the generic alert below is skipped.
                        if (format == null || CodecInstaller.getCodecLevel(this, format.flag) != 3) {
                            errmsg = R.string.err_badformat;
                            errhelp = R.string.help_format;
                        } else {
                            this.dialogManager.requestDialog(17, null, format.flag);
                        }
                    } else if (ret == AudioStorage.ERROR_WRONG_NCHANNELS) {
                        errmsg = R.string.err_wrongnchannels;
                        errhelp = R.string.help_nchannels;
                    } else if (ret == AudioStorage.ERROR_NOT_MOUNTED) {
                        errmsg = R.string.err_sdcard;
                        errhelp = R.string.help_sdcard;
                    } else if (ret == AudioStorage.ERROR_OPEN) {
                        errmsg = R.string.err_unknown;
                        errhelp = R.string.err_read_help;
                    } else {
                        errmsg = R.string.err_unknown;
                        errhelp = R.string.help_report;
                    }
                    // errmsg is 0 only in the codec-level-3 branch, so every other failure shows
                    // exactly one alert titled with the file name.
                    if (errmsg > 0) {
                        this.dialogManager.showAlert(2, (getString(R.string.err_open) + " ") + file.getName(), getString(errmsg), errhelp);
                    }
                }
            } else {
                this.dialogManager.showAlertWithResource(2, R.string.err_create_folder, folder.getName(), R.string.err_file_perm_space_help);
            }
        }
        return opened;
    }

    protected final AudioFile newRecordingFile(int format) {
        return AudioFile.createRecordingFile(this.settings.getNewFileFolder(), format);
    }

    /**
     * Returns true only when an engine exists and its storage reports ERROR_NONE. showErrors
     * decides whether a failure also raises the matching alert.
     */
    protected boolean checkEngineReady(boolean showErrors) {
        boolean ready = false;
        AudioEngineProxy engine = this.audioClient.getEngine();
        if (engine == null) {
            if (showErrors) {
                this.dialogManager.showAlertWithResource(1, R.string.err_engine, null, R.string.help_engine);
            }
        } else {
            int storageError = engine.storage.getStorageError();
            if (storageError != AudioStorage.ERROR_NONE) {
                if (showErrors) {
                    showStorageError(storageError);
                }
            } else {
                ready = true;
            }
        }
        return ready;
    }

    protected final boolean ensureEngineReady() {
        return checkEngineReady(true);
    }

    @Override
    public void onPlaybackEnded() {
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * Returns true if a store exists or was just opened. On FileStoreError, fileStore stays null,
     * state decides how onFileMetadataError reports it, and false is returned.
     */
    protected final boolean openFileStore(int state) {
        if (this.fileStore == null) {
            Log.debug(logTag, "Opening filestore");
            try {
                this.fileStore = new FileStore(Config.metadataDir);
            } catch (FileStoreError e) {
                onFileMetadataError(e.getCode(), null, state);
                Log.debugWithThrowable(logTag, "Couldn't open file store", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onEngineReady(AudioEngineProxy engine, int sampleRate, boolean justStarted) {
    }

    @Override
    public void onStorageError(int error) {
        showStorageError(error);
        // An index error also closes the storage and reapplies flags with true after the read
        // alert. Other errors only show the alert.
        if (error == AudioStorage.ERROR_INDEX) {
            AudioEngineProxy engine = this.audioClient.getEngine();
            if (engine != null) {
                engine.storage.close();
                this.audioClient.applyFlags(true);
            }
        }
    }

    @Override
    public void onWarning(int warning) {
        if (warning == AudioProcess.WARNING_SOFT_LIMIT) {
            this.dialogManager.requestDialogNoFile(5);
        }
    }

    @Override
    public final void onIndexProgressChanged(int progress) {
        // Positive progress shows or updates dialog 13, and zero or negative dismisses it.
        if (progress > 0) {
            this.dialogManager.showProgressOptional(13, R.string.indexing_file, progress, false);
        } else {
            this.dialogManager.dismissProgress(13);
        }
    }

    @Override
    public void onFileSelected(File f) {
    }

    @Override
    public void onScanError(File folder, int error) {
    }

    @Override
    public void onScanProgress(int progress) {
    }

    @Override
    public void onTransportStateChanged(int state) {
    }

    @Override
    public void onLoadChanged(int cpuUsage, int storageLoad) {
    }

    public final void onFileMetadataError(int errorcode, File f, int state) {
        // State 4 toasts, state 3 is silent, state 2 shows the refresh hint and any other state
        // shows the retry hint. openFileStore(3) failures therefore show nothing.
        if (state == 4) {
            this.dialogManager.showToast(R.string.err_file_metadata);
        } else if (state != 3) {
            int resid = state == 2 ? R.string.err_file_metadata_refresh_help : R.string.err_file_metadata_retry_help;
            this.dialogManager.showFileError(errorcode, f, resid);
        }
    }

    protected static int sortDirectionFor(int order) {
        // Base-name order sorts with direction 1, and every other order with -1.
        return order == FileStore.FILE_BASENAME ? 1 : -1;
    }

    @Override
    public void acknowledgePurchase() {
        this.settings.acknowledgePurchase();
        this.audioClient.applyFlags(false);
    }

    @Override
    public void onInputGainChanged(float gain, boolean autoGain, boolean firstTime) {
    }

    @Override
    public void onDurationChanged(float length, float maxDuration) {
    }

    /**
     * Returns the position from prepareRecord, or -1 when the engine is not ready, prepareRecord
     * fails, or an alert or dialog blocks recording. Bit 2 of flags goes to prepareRecord, and bit
     * 4 leaves the process mode unchanged.
     */
    protected final long prepareFileAccess(int flags) {
        if (checkEngineReady(true)) {
            AudioEngineProxy engine = this.audioClient.getEngine();
            boolean autoresume = true;
            long currentPos = engine.process.prepareRecord((flags & 2) > 0);
            if (currentPos >= 0) {
                AudioFormat fmt = engine.storage.getFormat();
                if (engine.storage.isStorageWritable()) {
                    // Writing anywhere but the end needs a randomWrite format. For example, total
                    // length 1000 with position 400 on a format without randomWrite is refused.
                    if (engine.storage.getTotalLength() != currentPos && !fmt.randomWrite) {
                        this.dialogManager.showAlertWithResource(3, R.string.err_overwrite, null, R.string.err_overwrite_help);
                        return -1;
                    }
                    int codecLevel = CodecInstaller.getCodecLevel(this, fmt.flag);
                    // Codec level 2 blocks only unlicensed users, with dialog 16. Level 3 blocks
                    // everyone, with dialog 17.
                    if (!this.settings.isLicensed() && codecLevel == 2) {
                        this.dialogManager.requestDialog(16, (AudioFile) null, fmt.flag);
                        return -1;
                    } else if (codecLevel == 3) {
                        this.dialogManager.requestDialog(17, (AudioFile) null, fmt.flag);
                        return -1;
                    }
                    // Flags 1 means monitor, flags 0 means seek then record, and flags 4 leaves
                    // the mode as it is.
                    if ((flags & 4) == 0) {
                        if ((flags & 1) <= 0) {
                            autoresume = false;
                        }
                        if (autoresume) {
                            engine.process.setMode(AudioProcess.STATE_MONITOR);
                        } else {
                            seekToPosition(currentPos);
                            engine.process.setMode(AudioProcess.STATE_RECORD);
                        }
                    }
                    return currentPos;
                } else if (!fmt.compressed) {
                    this.dialogManager.showAlertWithResource(3, R.string.err_readonly, null, R.string.err_readonly_help);
                    return -1;
                } else {
                    this.dialogManager.showAlertWithResource(3, R.string.err_compressed_readonly, null, R.string.err_compressed_readonly_help);
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Empty hook called before recording starts at the prepared position. Subclasses override it
     * to follow that seek.
     */
    protected void seekToPosition(long p) {
    }

    private void showStorageError(int errcode) {
        // Read and index errors share one message, and integrity errors open dialog 36 instead of
        // an alert.
        if (errcode == AudioStorage.ERROR_WRITE) {
            this.dialogManager.showAlertWithResource(1, R.string.err_write, null, R.string.help_storage);
        } else if (errcode == AudioStorage.ERROR_READ || errcode == AudioStorage.ERROR_INDEX) {
            this.dialogManager.showAlertWithResource(1, R.string.err_read, null, R.string.err_read_help);
        } else if (errcode == AudioStorage.ERROR_INTEGRITY) {
            this.dialogManager.requestDialogNoFile(36);
        } else {
            this.dialogManager.showAlertWithResource(1, R.string.err_unknown, null, R.string.help_storage);
        }
    }
}
