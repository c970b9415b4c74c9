/*
 * Drives the main recording screen. It wires a waveform view, a transport panel, a cue list and an
 * edit controller to an audio engine proxy that arrives later through onEngineReady and is dropped
 * again in onPause or onServiceDisconnected. onResume first settles upgrade, licence and EULA
 * dialogs before the audio client is resumed. Once the engine is ready, onEngineReady opens a
 * pending URI, the most recent file from the file store, or a fresh recording file. Per-file zoom,
 * selection, position and cues are saved when a file is left or the activity pauses, and reloaded
 * when a file opens. Layout-dependent views are rebuilt by applyOrientation on creation and on
 * every orientation change.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.common.TextUtil;
import com.dorlalin.free.tapemachine.EditListener;
import com.dorlalin.free.tapemachine.dialog.ParameterDialog;
import com.dorlalin.free.tapemachine.dialog.DialogHost;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.engine.AudioStorage;
import com.dorlalin.free.tapemachine.engine.AudioUtil;
import com.dorlalin.free.tapemachine.engine.PositionListener;
import com.dorlalin.free.tapemachine.meta.FileProperties;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;
import com.dorlalin.free.tapemachine.meta.FileStoreError;
import com.dorlalin.free.tapemachine.scene.CueList;
import com.dorlalin.free.tapemachine.view.ClockView;
import com.dorlalin.free.tapemachine.view.OnToggleListener;
import com.dorlalin.free.tapemachine.view.Panel;
import com.dorlalin.free.tapemachine.view.PanelHost;
import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.SoundView;
import com.dorlalin.free.tapemachine.view.SoundViewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Main recorder screen. engineProxy is non-null only between onEngineReady and onPause or
 * onServiceDisconnected, and most actions check for it first.
 */
public class RecorderActivity extends AudioActivity implements EditListener,
	PlaybackView, ImportListener, UpgradeListener, RecorderControls,
	DialogHost, PositionListener, SoundViewListener,
	OnToggleListener {
    /**
     * Shared by all instances; onLoadChanged reuses textBuffer and charBuffer on every update.
     */
    private static final String TAG = RecorderActivity.class.getSimpleName();
    private static StringBuilder textBuffer = new StringBuilder();
    /**
     * onLoadChanged copies the builder's text into this array and passes an explicit length to
     * setText, so any stale characters past that length are never shown.
     */
    private static char[] charBuffer = new char[32];
    
    private SoundView soundView;
    private ProgressBar cpuUsageBar;
    private TextView cpuUsageText;
    private EditController editManager;
    private FileOperationController fileOperations;
    /**
     * Set by onError for engine error codes 7 and 8, and cleared on resume and after a purchase.
     * updateTitle shows the no-licence title from it only while no engine is attached.
     */
    private boolean licenseError;
    /**
     * Non-null only while an import is running. It is released in onImportResult or onPause, and
     * cancelWithReason(20) stops it.
     */
    private FileImporter fileImporter;
    private CueList cueList;
    private TransportPanel controlBox;
    private PowerManager.WakeLock wakeLock;
    /**
     * Non-null only while an upgrade check is in flight, which keeps onResume from starting a
     * second check.
     */
    private UpgradeChecker upgradeChecker;
    private PlaybackMonitor engineMonitor;
    private PanelHost panelHost;
    private ClockView clockView;
    private Parameter inputGainParam;
    private ToggleButton autoGainToggle;
    Parameter speedParam;
    AudioEngineProxy engineProxy;
    /**
     * URI to open once the engine is ready. It comes from the launch intent on a fresh start or
     * from the file browser result, and onEngineReady clears it after use.
     */
    private Uri pendingUri;
    
    @Override
    public void onCreate(Bundle savedState) {
	super.onCreate(savedState);
	
	Log.debug(TAG, "Creating");
	setContentView(R.layout.main);
	
	TextUtil.setSeparator(getString(R.string.colon));
	
	soundView = (SoundView) findViewById(R.id.soundview);
	soundView.setListener(this);
	cueList = new CueList();
	soundView.setCueList(cueList);
	cpuUsageText = (TextView) findViewById(R.id.cpuusage);
	cpuUsageBar = (ProgressBar) findViewById(R.id.cpu_usage_bar);
	controlBox = new TransportPanel(
	    findViewById(R.id.control_box), this);
	
	// The edit controller must exist before applyOrientation runs, because applyOrientation
	// attaches the edit panel to it.
	editManager = new EditController(soundView, dialogManager);
	editManager.setCallback(this);
	editManager.setCueList(cueList);
	
	// applyOrientation creates panelHost, clockView and the gain and speed parameters, so it has
	// to run before panelHost is used below.
	applyOrientation(getOrientation());
	
	// This wake lock is acquired in onResume and released in onPause, so the screen stays dimly
	// lit only while the screen is in the foreground.
	PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
	wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
		TAG);
	
	engineMonitor = new PlaybackMonitor();
	engineMonitor.setView(this);
	engineMonitor.setEditListener(editManager);
	
	fileOperations = new FileOperationController(this, dialogManager);
	
	// Only a fresh start takes the intent's data. A recreated activity therefore does not reopen
	// the launch URI over whatever file is open now.
	if (savedState == null) {
	    pendingUri = getIntent().getData();
	    Log.debug(TAG, "Intent uri:" + getIntent().toURI());
	}
	
	String panelTitle = settings.getPanel();
	if (panelTitle != null) {
	    panelHost.selectPanel(panelTitle);
	}
	// A restored session brings back an open panel without animation. Otherwise the waveform
	// controls are enabled and animated in, which matches onToggle's hidden-panel state.
	if (savedState != null && savedState.getBoolean("panel-visible")) {
	    panelHost.show(false);
	} else {
	    soundView.setControlsEnabled(true);
	    soundView.showControlsWithAnimation();
	}
	if (savedState != null) {
	    editManager.restoreState(savedState.getBundle("edit-manager"));
	}
	
	enableReverseLandscape();
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The cue list is released here and not in onPause, because onResume only clears it and keeps
	// reusing it.
	cueList.release();
	cueList = null;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
	super.onSaveInstanceState(bundle);
	bundle.putBoolean("restarted", true);
	// The panel visibility saved here is read back in onCreate, and the edit state goes through
	// editManager.restoreState.
	bundle.putBoolean("panel-visible", panelHost.isPanelVisible());
	bundle.putBundle("edit-manager", editManager.saveState());
    }
    
    @Override
    public final void onPanelChanged(View button, boolean longClick) {
	switch (button.getId()) {
	case R.id.panel_trigger:
	    panelHost.toggle();
	    break;
	
	case R.id.cue_button:
	    if (ensureEngineReady()) {
		if (!longClick) {
		    // A short press adds a cue at the tracked head position, and a long press removes the
		    // cue at that position. Both need a ready engine.
		    cueList.add(engineProxy.positionTracker.getPosition());
		} else {
		    cueList.remove(engineProxy.positionTracker.getPosition());
		}
	    }
	    break;
	    
	case R.id.new_file_button: {
	    // The stored format flag picks the extension for the suggested new file name and is passed
	    // to the dialog as its initial format.
	    int index = settings.getFormatFlag();
	    if (engineProxy != null) {
		dialogManager.setBitrate(engineProxy.getSampleRate(), 1);
		Log.debug(TAG,
		    "Creating new file dialog for samplerate: "
			+ engineProxy.getSampleRate() + "Hz");
		dialogManager.requestDialog(2,
		    newRecordingFile(index), index);
	    }
	    break;
	}
	    
	case R.id.open_button:
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setClass(this, FileBrowserActivity.class);
	    startActivityForResult(intent, 1);
	    break;
	
	case R.id.share_button:
	    if (engineProxy != null) {
		AudioFile file = engineProxy.storage.getCurrentFile();
		if (file != null) {
		    shareFile(file);
		}
	    }
	    break;
	
	case R.id.menu_button:
	    button.showContextMenu();
	    break;
	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	Intent data) {
	// Request codes: 1 is the file browser opened from open_button, 2 is settings, 3 is the folder
	// picker from chooseFolder.
	if (requestCode == 1 && resultCode == RESULT_OK) {
	    // The chosen URI is not opened here. onEngineReady picks it up after the engine reconnects
	    // on resume.
	    pendingUri = data.getData();
	} else if (requestCode == 3
	    && resultCode == RESULT_OK) {
	    Uri uri = data.getData();
	    // Only file-scheme results are turned into a chosen folder. Other schemes are ignored.
	    if (uri != null && ObjectUtil.equalsNullSafe(uri.getScheme(), "file")) {
		dialogManager.setChosenFile(new File(uri.getPath()));
	    }
	} else if (requestCode == 2
	    && resultCode == 14578) {
	    // Result 14578 from settings is passed on unchanged and the activity closes. This is the
	    // same code onEngineReady sets when it restarts.
	    setResult(14578);
	    finish();
	}
    }
    
    @Override
    public final void onUpgradeAvailable(int version, String versionName) {
	settings.saveLastVersion(version, versionName);
    }
    
    @Override
    public final void onUpgradeCheckFinished() {
	// Closing the checker and clearing the field lets a later onResume start a new check.
	if (upgradeChecker != null) {
	    upgradeChecker.close();
	    upgradeChecker = null;
	}
    }
    
    @Override
    protected void onResume() {
	// The returned value holds bit flags for actions to run after resume, and reading it consumes
	// them.
	int postResumeAction = settings.consumeUpgradeState();
	// The client is resumed immediately only when nothing is pending and the app is licensed.
	// Otherwise continueStartup or onEulaResult calls audioClient.resume later.
	super.resumeClient(postResumeAction == 0
		&& settings.isLicensed());
	Log.debug(TAG, "Resuming");
	soundView.setTheme(settings.getWaveformTheme());
	soundView.onResume();
	// Paired with the release in onPause.
	wakeLock.acquire();
	licenseError = false;
	updateTitle();
	// Cues from the previous session are dropped here. loadFileProperties reloads them from the
	// side file of whichever file onEngineReady opens.
	cueList.clear();
	openFileStore(3);
	fileOperations.attachFileStore(fileStore);
	// pending actions are bit flags
	if (postResumeAction > 0) {
	    // Bit 1 takes precedence over bit 2, and bit 4 only matters together with bit 2. For
	    // example, 6 (bits 2 and 4) shows the reinstall alert, while 2 alone shows dialog 7 with
	    // the stored version.
	    if ((postResumeAction & 1) > 0) {
		dialogManager.requestDialogNoFile(6);
	    } else if ((postResumeAction & 2) > 0) {
		if ((postResumeAction & 4) > 0) {
		    dialogManager.showAlertWithResource(3,
			R.string.err_reinstall, null,
			R.string.help_reinstall);
		} else {
		    dialogManager.setLastInstalledVersion(settings.getStoredVersion());
		    dialogManager.requestDialogNoFile(7);
		}
	    }
	} else if (settings.hasLastVersion()) {
	    dialogManager.requestDialogNoFile(14);
	} else {
	    continueStartup();
	}
	// The check only runs in the P2C flavour with the upgrade-dialog flag set, when no newer
	// version is already known and no check is running.
	if (Config.isP2cFlavour() && settings.isFlagSet("upgrade-dialog")
	    && !settings.hasLastVersion() && upgradeChecker == null) {
	    upgradeChecker = new UpgradeChecker(settings.versionCode, settings.versionName);
	    upgradeChecker.checkForUpgrade(this);
	}
    }
    
    @Override
    public final void continueStartup() {
	// The current version is recorded before the licence decides between resuming the engine
	// client and showing dialog 18.
	settings.recordCurrentVersion(this);
	if (settings.isLicensed()) {
	    audioClient.resume();
	} else {
	    dialogManager.requestDialogNoFile(18);
	}
    }
    
    @Override
    public final void onEulaResult(boolean accepted) {
	// Declining closes the screen without ever resuming the audio client.
	if (accepted) {
	    audioClient.resume();
	} else {
	    finish();
	}
    }
    
    /**
     * Title priority: the open file's name plus its sample rate, then the no-file text while an
     * engine is attached, then the no-licence text, and otherwise an empty title.
     */
    private void updateTitle() {
	TextView title = (TextView) findViewById(R.id.window_title);
	TextView samplerateLabel = (TextView) findViewById(R.id.samplerate);
	controlBox.setSessionActive(engineProxy != null);
	if (engineProxy != null && engineProxy.storage.hasFile()) {
	    title.setText(engineProxy.storage.getCurrentFile().getName());
	    samplerateLabel.setText(engineProxy.storage.getFileSampleRate()
		+ "Hz");
	    controlBox.setReady(true);
	} else {
	    controlBox.setReady(false);
	    if (engineProxy != null) {
		title.setText(R.string.nofile);
	    } else if (licenseError) {
		title.setText(R.string.nolicense);
	    } else {
		title.setText("");
	    }
	    samplerateLabel.setText("");
	}
	// The loading indicator shows only in the gap where the client is connected but onEngineReady
	// has not yet delivered the engine.
	findViewById(R.id.engine_loader).setVisibility(
	    engineProxy == null && audioClient.isConnected() ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected final boolean openFileWithFlags(AudioFile audioFile,
	int samplerateIndex, int samplerate, boolean autoDetect) {
	boolean isOpen = false;
	if (ensureEngineReady()) {
	    // The outgoing file's view state is saved before the superclass switches files, while
	    // soundView still shows that file's zoom and selection.
	    AudioFile previousFile = engineProxy.storage.getCurrentFile();
	    if (previousFile != null) {
		saveFileProperties(previousFile);
	    }
	    isOpen = super.openFileWithFlags(audioFile,
		samplerateIndex, samplerate, autoDetect);
	    if (isOpen) {
		// A newly opened file gets its stored playback position as well (isMostRecent is true).
		loadFileProperties(audioFile, true);
		// Edit state from the previous file does not carry over to the new one.
		editManager.resetEditState(false);
	    }
	    updateTitle();
	}
	return isOpen;
    }
    
    /**
     * Stored values are in seconds and are converted to chunks at the engine's current sample
     * rate. A negative stored time means no marker and becomes -1 in the view.
     */
    private void loadFileProperties(File file, boolean isMostRecent) {
	Log.debug(TAG, "Reading properties of " + file);
	int sampleRate = engineProxy.getSampleRate();
	if (openFileStore(3)) {
	    try {
		FileProperties properties = fileStore.getProperties(file);
		if (properties != null) {
		    soundView.setZoomLevel((int) properties
			.getZoomLevel(soundView.getZoomLevel()));
		    double startTime = properties.getSelectionStart();
		    soundView.setStartPosition(startTime >= 0 ? 
			AudioEngine.secondsToChunks(sampleRate, startTime) : -1);
		    double endTime = properties.getSelectionEnd();
		    soundView.setEndPosition(endTime >= 0 ? 
			AudioEngine.secondsToChunks(sampleRate, endTime) : -1);
		    // The stored position is applied only when isMostRecent is true. onEngineReady passes
		    // false for a file the engine already holds, so ongoing playback is not moved.
		    if (isMostRecent) {
			engineProxy.process.seekToFraction(properties.getPosition(), AudioProcess.WHENCE_SET);
		    }
		}
	    } catch (FileStoreError e) {
		Log.debugWithThrowable(TAG,
		    "Failed to read file properties", e);
	    }
	}
	// Cues load even if the file store failed, from a side file next to the audio. For example,
	// /x/take.wav reads /x/take.wav.cue.
	cueList.clear();
	cueList.load(file.getAbsolutePath() + ".cue", sampleRate);
    }
    
    private void saveFileProperties(File file) {
	// Mirrors loadFileProperties: chunk markers become seconds, and an unset marker (-1) is stored
	// as -1.0. Only files that already have a properties record are updated.
	int sampleRate = engineProxy.getSampleRate();
	if (openFileStore(3)) {
	    try {
		FileProperties properties = fileStore.getProperties(file);
		if (properties != null) {
		    fileStore.beginTransaction();
		    properties.setZoomLevel(soundView.getZoomLevel());
		    long startPosition = soundView.getStartPosition();
		    long endPosition = soundView.getEndPosition();
		    properties
			.setSelection((startPosition >= 0 ? AudioEngine.chunksToSeconds(
			    sampleRate, startPosition) : -1.0),
			    (endPosition >= 0 ? AudioEngine.chunksToSeconds(
				sampleRate, endPosition) : -1.0));
		    fileStore.commitTransaction();
		}
	    } catch (FileStoreError e) {
		// A failure inside the transaction rolls it back, so the zoom and selection are either
		// stored together or not at all.
		fileStore.rollbackTransaction();
		Log.debugWithThrowable(TAG,
		    "Failed to write file properties", e);
	    }
	}
	// Cues are written to the .cue side file even when the properties could not be stored.
	cueList.save(file.getAbsolutePath() + ".cue", sampleRate);
    }
    
    @Override
    protected void onPause() {
	Log.debug(TAG, "pausing");
	if (engineProxy != null) {
	    // While the screen is away, background tasks pause and playback stops at the end of the
	    // recording. onEngineReady turns pause-at-end off again.
	    engineProxy.pauseBgTasks();
	    engineProxy.setPauseAtEnd(true);
	}
	Log.debug(TAG, "Pausing sound view");
	soundView.onPause();
	Log.debug(TAG, "Detaching engine from edit manager");
	// The edit controller drops its engine before engineProxy is cleared below.
	editManager.setEngine(null);
	Log.debug(TAG, "Releasing wake lock");
	wakeLock.release();
	Log.debug(TAG, "Stopping engine monitor");
	engineMonitor.detach();
	Log.debug(TAG, "Pausing file manager");
	fileOperations.detachFileStore();
	if (engineProxy != null) {
	    AudioFile recentFile = engineProxy.storage.getCurrentFile();
	    if (recentFile != null) {
		Log.debug(TAG, "Writing file properties");
		// The current file's view state is written while the engine and soundView still hold it.
		saveFileProperties(recentFile);
	    }
	    // The storage is committed only when the transport is paused, not while recording or
	    // playing.
	    if (engineProxy.process.getProcessState() == AudioProcess.STATE_PAUSE) {
		Log.debug(TAG, "Performing storage commit");
		engineProxy.storage.commit();
	    }
	    // From here on, every engineProxy check fails until the next onEngineReady.
	    engineProxy = null;
	}
	if (upgradeChecker != null) {
	    Log.debug(TAG, "Detaching upgrade checker");
	    upgradeChecker.close();
	    upgradeChecker = null;
	}
	if (fileImporter != null) {
	    Log.debug(TAG, "Releasing importer");
	    fileImporter.release();
	    fileImporter = null;
	}
	Panel panel = panelHost.getCurrentPanel();
	// The open panel's title is stored so that onCreate can reselect the same panel.
	settings.setPanel(panel != null ? panel.getTitle() : null);
	super.onPause();
	Log.debug(TAG, "Done pausing");
    }
    
    @Override
    public final void onSeek(long position) {
	if (checkEngineReady(false)) {
	    // The seek is relative to the current head position (WHENCE_CUR).
	    engineProxy.process.seekTo(position, AudioProcess.WHENCE_CUR);
	}
    }
    
    @Override
    public final void onTogglePlay(boolean doubleTap) {
	// A double tap switches only between pause and playback. Recording and monitoring are left
	// alone, and a single tap just hides the panel.
	if (doubleTap) {
	    if (checkEngineReady(false)) {
		int state = engineProxy.process.getProcessState();
		if (state == AudioProcess.STATE_PAUSE) {
		    engineProxy.process.setMode(AudioProcess.STATE_PLAYBACK);
		} else if (state == AudioProcess.STATE_PLAYBACK) {
		    engineProxy.process.setMode(AudioProcess.STATE_PAUSE);
		}
	    }
	} else {
	    panelHost.hide();
	}
    }
    
    /**
     * Callers must ensure engineProxy is non-null. The read window spans the selection
     * inclusively: a selection from 100 to 199 gives a window starting at 100 with length 100.
     * Without both markers, (-1, -1) clears the window.
     */
    private void setLooping(boolean looping) {
	engineProxy.storage.setLoopEnabled(looping);
	controlBox.setLooping(looping);
	long selectionStart = soundView.getStartPosition();
	long selectionEnd = soundView.getEndPosition();
	if (looping && selectionStart >= 0 && selectionEnd >= 0) {
	    engineProxy.storage.setReadWindow(selectionStart,
		selectionEnd - selectionStart + 1);
	} else {
	    engineProxy.storage.setReadWindow(-1, -1);
	}
    }
    
    @Override
    public final void playPause(boolean useSelection) {
	if (ensureEngineReady()) {
	    int state = engineProxy.process.getProcessState();
	    if (state == AudioProcess.STATE_PAUSE) {
		long position = engineProxy.process.getHeadPosition();
		// The last playable chunk is length minus one. With a length of 1000 and the head at 999
		// or beyond, play starts again from 0.
		long recordingEnd = engineProxy.storage.getTotalLength() - 1;
		// rewind when paused at the end
		if (position >= recordingEnd) {
		    engineProxy.process.seekTo(0, AudioProcess.WHENCE_SET);
		}
		// Starting with useSelection also turns looping on, which limits playback to the selected
		// range.
		if (useSelection) {
		    setLooping(true);
		}
		engineProxy.process.setMode(AudioProcess.STATE_PLAYBACK);
	    } else if (state == AudioProcess.STATE_PLAYBACK && useSelection) {
		setLooping(!engineProxy.storage.isLoopEnabled());
	    } else if (state == AudioProcess.STATE_MONITOR) {
		// From monitoring, play switches into recording. Every other state, including recording
		// and plain playback, pauses.
		engineProxy.process.setMode(AudioProcess.STATE_RECORD);
	    } else {
		engineProxy.process.setMode(AudioProcess.STATE_PAUSE);
	    }
	}
    }
    
    @Override
    public final void toggleRecording(boolean inNewFile) {
	if (ensureEngineReady()) {
	    // While monitoring, the record button leaves monitoring and returns to pause.
	    if (engineProxy.process.getProcessState() == AudioProcess.STATE_MONITOR) {
		engineProxy.process.setMode(AudioProcess.STATE_PAUSE);
	    } else {
		// For example, an existing writable file of length 0 is reused even when inNewFile is
		// true. A file of length 5000 with inNewFile true leads to the new-file dialog.
		long position = engineProxy.storage.getTotalLength();
		// The current file is reused when it is empty and recordable, or when inNewFile is false.
		// Any other case asks for a new file.
		if (engineProxy.storage.hasFile()
		    && ((position <= 0 && engineProxy.storage.isStorageWritable()) || !inNewFile)) {
		    int stopMode = settings.isMonitoring() ? 1 : 0;
		    // The call with bit 4 added returns a position. Only when it equals the recording
		    // length is the call repeated without bit 4; a negative result does nothing. Bit 1 is
		    // set when the monitoring setting is on.
		    long previousPosition = prepareFileAccess(stopMode | 4);
		    if (previousPosition >= 0) {
			if (position == previousPosition) {
			    prepareFileAccess(stopMode);
			} else {
			    dialogManager.requestDialogNoFile(34);
			}
		    }
		} else {
		    // The suggested new file uses the stored format and the engine's sample rate.
		    int index = settings.getFormatFlag();
		    dialogManager.setBitrate(engineProxy.getSampleRate(), 1);
		    dialogManager.requestDialog(11,
			newRecordingFile(index), index);
		    if (inNewFile) {
			dialogManager
			    .showToast(R.string.recording_in_new_file);
		    }
		}
	    }
	}
    }
    
    @Override
    public final void startRecording() {
	// Starts recording with the same mode bits as toggleRecording's final call, without the
	// position check.
	prepareFileAccess(settings.isMonitoring() ? 1 : 0);
    }
    
    @Override
    public final void seekToPosition(long position) {
	super.seekToPosition(position);
	// Each jump to a position after 0 also becomes a cue.
	if (position > 0) {
	    cueList.add(position);
	}
    }
    
    @Override
    public final void seekToNextCue() {
	if (ensureEngineReady()) {
	    long nextCue = cueList.next(engineProxy.positionTracker.getPosition());
	    // A negative result means there is no later cue, so the head jumps to the end (offset 0
	    // from WHENCE_END).
	    if (nextCue >= 0) {
		engineProxy.process.seekTo(nextCue, AudioProcess.WHENCE_SET);
	    } else {
		engineProxy.process.seekTo(0, AudioProcess.WHENCE_END);
	    }
	}
    }
    
    @Override
    public final void seekToPreviousCue() {
	if (ensureEngineReady()) {
	    long previousCue = cueList.previous(engineProxy.positionTracker.getPosition());
	    // A result of zero or less means there is no earlier cue, so the head goes to the start.
	    engineProxy.process.seekTo(previousCue <= 0 ? 0 : previousCue,
		AudioProcess.WHENCE_SET);
	}
    }
    
    /**
     * An offset of -1 opens the previous file and +1 the next, in the user's current sort order.
     * Both file store steps report errors through onFileMetadataError and abort.
     */
    private void openAdjacentFile(int indexOffset) {
	if (ensureEngineReady()) {
	    if (openFileStore(4)) {
		AudioFile recentFile = engineProxy.storage.getCurrentFile();
		if (recentFile != null) {
		    int fileOrder = settings.getCurrentFileOrder();
		    try {
			// The order is set first because the file store resolves neighbours according to it.
			fileStore.setOrder(fileOrder,
			    sortDirectionFor(fileOrder));
		    } catch (FileStoreError e) {
			Log.debugWithThrowable(TAG,
			    "Failed to set file order", e);
			onFileMetadataError(e.getCode(), null, 4);
			return;
		    }
		    File nextFile;
		    try {
			nextFile = fileStore.getAdjacentFile(recentFile,
			    indexOffset);
		    } catch (FileStoreError e) {
			Log.debugWithThrowable(TAG,
			    "Failed to retrieve adjacent file path", e);
			onFileMetadataError(e.getCode(), null, 4);
			return;
		    }
		    if (nextFile != null) {
			if (openFile(new AudioFile(nextFile))) {
			    // After a successful open, the head is moved to the start regardless of the stored
			    // position.
			    engineProxy.process.seekTo(0, AudioProcess.WHENCE_SET);
			}
		    }
		}
	    }
	}
    }
    
    @Override
    public final void openPreviousFile() {
	openAdjacentFile(-1);
    }
    
    @Override
    public final void openNextFile() {
	openAdjacentFile(+1);
    }
    
    @Override
    public final void onServiceDisconnected() {
	// Unlike onPause, nothing is saved or committed here, because the engine connection is already
	// gone.
	engineProxy = null;
	soundView.onPause();
	editManager.setEngine(null);
	editManager.resetEditState(false);
    }
    
    private boolean openUri(Uri uri) {
	// Content URIs are not opened directly. Their format is sniffed and they go through the import
	// dialog (19). Other URIs that have a path are opened directly.
	boolean opened = true;
	int errorRef = 0;
	String scheme = uri.getScheme();
	String path = uri.getPath();
	Log.debug(TAG, "opening URI: " + uri);
	if (scheme != null && scheme.equals("content")) {
	    try {
		InputStream inputStream = getContentResolver()
		    .openInputStream(uri);
		AudioFormat format;
		try {
		    format = AudioFile.getFormatOf(inputStream);
		} finally {
		    // The stream is closed in finally, even if format detection throws.
		    inputStream.close();
		}
		if (format != null) {
		    int codecLevel = CodecInstaller
			.getCodecLevel(this, format.flag);
		    // Codec level 3 blocks the format with dialog 17, the same rule isActionAllowed
		    // applies.
		    if (codecLevel == 3) {
			dialogManager
			    .requestDialog(17,
				(AudioFile) null, format.flag);
			opened = false;
		    } else {
			dialogManager.setImportUri(uri);
			dialogManager.requestDialog(19,
			    newRecordingFile(format.flag), format.flag);
		    }
		} else {
		    opened = false;
		    errorRef = R.string.help_format;
		}
	    } catch (FileNotFoundException e) {
		opened = false;
		errorRef = R.string.help_nosuchfile;
	    } catch (IOException e) {
		Log.debugWithThrowable(TAG,
		    "Got IO Exception while importing", e);
		opened = false;
		errorRef = R.string.help_storage;
	    }
	    // errorRef stays 0 when the import dialog is shown or when the codec-level dialog has
	    // already explained the refusal, so no second alert appears.
	    if (errorRef > 0) {
		dialogManager.showAlertWithResource(2,
		    R.string.err_import, null, errorRef);
	    }
	} else if (path != null) {
	    openFileWithFlags(new AudioFile(path), 0, 0, false);
	} else {
	    opened = false;
	}
	return opened;
    }
    
    @Override
    public final void onEngineReady(AudioEngineProxy engine,
	int sampleRate, boolean justStarted) {
	// Engine callbacks that arrive after the client has disconnected are ignored.
	if (audioClient.isConnected()) {
	    Log.debug(TAG, "Connected to engine");
	    // On SDK 4, a freshly started engine makes the activity finish with result 14578 instead
	    // of attaching.
	    if (justStarted && Config.isSdk4()) {
		Log.debug(
		    TAG,
		    "Engine just started, restarting activity to workaround Donut issues");
		setResult(14578);
		finish();
	    } else {
		engineProxy = engine;
		engineProxy.ensurePositionTracker();
		engineProxy.positionTracker.setListener(this);
		// The clock follows the tracker's own updates too, not only the waveform's frames.
		engineProxy.positionTracker.startUpdates();
		soundView.setAudioEngine(engine);
		editManager.setEngine(engine);
		editManager.resetEditState(false);
		dialogManager.setBitrate(sampleRate, 1);
		// This undoes the pause-at-end setting made in onPause.
		engine.setPauseAtEnd(false);
		AudioFile existingFile = engine.storage.getCurrentFile();
		// The pending URI is opened only when it differs from the engine's current file.
		// Relaunching with the file that is already open keeps the running session.
		if (pendingUri != null
		    && (existingFile == null || !Uri.fromFile(
			existingFile).equals(pendingUri))) {
		    // The current file is closed and the service stopped before the URI is opened in place
		    // of the running session.
		    engine.storage.close();
		    engine.stopService();
		    boolean success = openUri(pendingUri);
		    if (!success) {
			updateTitle();
		    }
		} else if (existingFile == null) {
		    File recentFile = null;
		    if (openFileStore(3)) {
			try {
			    int mostRecentId = fileStore.getCurrentFileId();
			    // An id of 0 or less means the file store holds no current file, for example after
			    // onStorageError has cleared it.
			    if (mostRecentId > 0) {
				recentFile = fileStore.getFile(mostRecentId);
			    }
			} catch (FileStoreError e) {
			    Log.debugWithThrowable(TAG,
				"Failed to retrieve current file", e);
			}
		    }
		    // With no recent file, a new recording file is created from the saved format and its
		    // quality, with auto-detection on.
		    if (recentFile == null) {
			int index = settings.getFormatFlag();
			int samplerate = settings.getQualityFor(index);
			openFileWithFlags(newRecordingFile(index), index,
			    samplerate, true);
		    } else {
			openFileWithFlags(new AudioFile(recentFile),
			    0, 0, false);
		    }
		} else {
		    // The engine already holds a file, so only the view state and cues are restored. The
		    // playback position is left as it is.
		    loadFileProperties(existingFile, false);
		    updateTitle();
		}
		Log.debug(TAG, "max duration: "
		    + engine.storage.getMaxDuration());
		// Cleared so that the URI is not opened again on the next connect.
		pendingUri = null;
		engineMonitor.attach(engine);
		engine.resumeBgTasks();
		// The speed slider is set without notifying its listener, so the engine's value is not
		// sent back to the engine.
		speedParam.setValueNoNotify(engine.process.getSpeed());
	    }
	}
    }
    
    @Override
    public final void onError(AudioEngineError error) {
	super.onError(error);
	switch (error.errorCode) {
	case 7:
	case 8:
	    // Error codes 7 and 8 set licenseError, which updateTitle shows once no engine is
	    // attached.
	    licenseError = true;
	    break;
	}
	updateTitle();
    }
    
    @Override
    public final void acknowledgePurchase() {
	super.acknowledgePurchase();
	licenseError = false;
	updateTitle();
    }
    
    @Override
    protected final boolean checkEngineReady(boolean waitForReady) {
	// Ready means the superclass check passes and an engine proxy is attached. Callers can then
	// dereference engineProxy.
	return super.checkEngineReady(waitForReady)
	    && engineProxy != null;
    }
    
    @Override
    public final void onLoadChanged(int cpuUsage, int storageLoad) {
	// The shared buffers are reused on every load update to avoid allocating. Each value is padded
	// to two places around the "% / " separator.
	textBuffer.delete(0, textBuffer.length());
	TextUtil.appendPadded(textBuffer, cpuUsage, 2);
	textBuffer.append("% / ");
	TextUtil.appendPadded(textBuffer, storageLoad, 2);
	textBuffer.append("%");
	textBuffer.getChars(0, textBuffer.length(), charBuffer, 0);
	cpuUsageText.setText(charBuffer, 0, textBuffer.length());
	// The bar takes the larger of the two loads in tenths, rounded. For example, cpu 37 and
	// storage 42 gives (42 + 5) / 10 = 4.
	cpuUsageBar.setProgress((Math.max(cpuUsage, storageLoad) + 5) / 10);
    }
    
    @Override
    public final void onTransportStateChanged(int state) {
	controlBox.setState(state);
	if (state == AudioProcess.STATE_PAUSE) {
	    // Entering pause resets edit state, which mirrors the reset done when a file is opened.
	    editManager.resetEditState(false);
	}
	if (checkEngineReady(false)) {
	    // During playback, the loop button follows the storage's loop flag. Any other state turns
	    // looping off and clears the read window.
	    if (state == AudioProcess.STATE_PLAYBACK) {
		controlBox.setLooping(engineProxy.storage
		    .isLoopEnabled());
	    } else {
		setLooping(false);
	    }
	}
    }
    
    @Override
    public final void onRangeChanged() {
	if (checkEngineReady(false)
	    && engineProxy.process.getProcessState() == AudioProcess.STATE_PLAYBACK) {
	    // When the selection changes during looping playback, setLooping(true) reapplies the read
	    // window with the new bounds.
	    if (engineProxy.storage.isLoopEnabled()) {
		setLooping(true);
	    }
	}
    }
    
    @Override
    public final void onWarning(int errorState) {
	super.onWarning(errorState);
	
	if (errorState == AudioProcess.WARNING_SOFT_LIMIT) {
	    // The soft-limit warning turns looping off and clears the read window.
	    setLooping(false);
	}
    }
    
    @Override
    public final void onPlaybackEnded() {
	super.onPlaybackEnded();
	soundView.resetScroll();
    }
    
    /**
     * onPositionChanged does not touch views directly. It only posts message 1 to this handler.
     */
    Handler handler = new RecorderHandler(this);
    
    @Override
    public final void onPositionChanged(float seconds) {
	handler.sendEmptyMessage(1);
    }
    
    @Override
    public final void onDurationChanged(float length, float maxDuration) {
	clockView.setPositionAndDuration(length, maxDuration);
    }
    
    @Override
    public final void onInputGainChanged(float gain, boolean autoGain,
	boolean firstTime) {
	// The slider is overwritten only on the first report or under auto gain, so that a manual
	// setting is not replaced by later echoes. It is disabled while auto gain controls it.
	if (firstTime || autoGain) {
	    inputGainParam.setValueNoNotify(gain);
	}
	inputGainParam.setEnabled(!autoGain);
	autoGainToggle.setChecked(autoGain);
    }
    
    @Override
    public final void onStorageError(int index) {
	super.onStorageError(index);
	
	// After a storage error, edits are cancelled and the transport is marked not ready before the
	// title is refreshed.
	editManager.resetEditState(false);
	controlBox.setReady(false);
	updateTitle();
	if (index == AudioStorage.ERROR_INDEX) {
	    if (openFileStore(3)) {
		try {
		    fileStore.beginTransaction();
		    // Id 0 means no current file, so the next connect will not try to reopen this one (see
		    // the id > 0 check in onEngineReady).
		    fileStore.setCurrentFileId(0);
		    fileStore.commitTransaction();
		} catch (FileStoreError e) {
		    fileStore.rollbackTransaction();
		    Log.debugWithThrowable(TAG,
			"Failed to clear current file", e);
		}
	    }
	}
    }
    
    @Override
    public final void cancelWithReason(int id) {
	switch (id) {
	// Dialog 20 is the import progress shown in importFromUri. Cancelling it stops the running
	// importer.
	case 20:
	    if (fileImporter != null) {
		fileImporter.stop();
	    }
	    break;
	    
	case 12:
	    editManager.cancelEdit();
	    break;
	
	case 19:
	    // Dialog 19 is the import dialog from openUri. Cancelling it opens nothing, so only the
	    // title is refreshed.
	    updateTitle();
	    break;

	case 32:
	    // the file operation's progress dialog: stop the operation
	    fileOperations.cancelTask();
	    break;
	}
    }
    
    /**
     * Remembers which view opened the context menu so that onContextItemSelected can route the
     * item. It is cleared when the menu closes.
     */
    private View contextMenuView;
    
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
	ContextMenu.ContextMenuInfo info) {
	super.onCreateContextMenu(contextMenu, view, info);
	contextMenuView = view;
	if (contextMenuView.equals(soundView.getOpenButton())) {
	    contextMenu.setHeaderTitle(R.string.recent_files);
	    if (openFileStore(4)) {
		try {
		    AudioFile openFile = null;
		    if (ensureEngineReady()) {
			openFile = engineProxy.storage.getCurrentFile();
		    }
		    // The open file is left out of the recent list by its store id. An id of 0 is used
		    // when no file is open.
		    int openIndex = openFile != null ? fileStore.getFileId(openFile) : 0;
		    FileInfo[] files = fileStore.getRecentFiles();
		    for (int i = 0; i < files.length; i++) {
			if (files[i].id != openIndex) {
			    // Each item id is the file store id that onContextItemSelected looks up, and the
			    // item order follows the store's list.
			    contextMenu.add(0, files[i].id, i + 1,
				files[i].basename);
			}
		    }
		} catch (FileStoreError e) {
		    Log.debugWithThrowable(TAG,
			"Failed to retrieve recent files", e);
		    onFileMetadataError(e.getCode(), null, 4);
		}
	    }
	    // If nothing was listed, for example when the only recent file is the open one, a disabled
	    // "no file" item fills the menu.
	    if (contextMenu.size() == 0) {
		contextMenu.add(0, 0, 0, getString(R.string.nofile)).setEnabled(
		    false);
	    }
	} else if (contextMenuView.equals(soundView.getMenuButton())) {
	    getMenuInflater().inflate(R.menu.main, contextMenu);
	    // Rename, delete and transcode are enabled only when the engine has a file open.
	    boolean hasRecording = engineProxy != null
		&& engineProxy.storage.hasFile();
	    contextMenu.findItem(R.id.menu_transcode)
		.setEnabled(hasRecording);
	    contextMenu.findItem(R.id.menu_rename).setEnabled(
		hasRecording);
	    contextMenu.findItem(R.id.menu_delete).setEnabled(
		hasRecording);
	    if (settings.isLicensed()) {
		contextMenu.removeItem(R.id.menu_buy);
	    }
	    if (!Config.isP2cFlavour()) {
		contextMenu.removeItem(R.id.menu_upgrade);
	    }
	} else {
	    editManager.populateContextMenu(this, contextMenu,
		view);
	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	boolean handled = true;
	// The selected item id is the file store id that was set when the recent-files menu was built.
	if (contextMenuView.equals(soundView.getOpenButton())) {
	    if (ensureEngineReady()
		&& openFileStore(4)) {
		File recentFile = null;
		try {
		    recentFile = fileStore.getFile(item.getItemId());
		} catch (FileStoreError e) {
		    Log.debugWithThrowable(TAG,
			"Failed to retrieve recent file path", e);
		    onFileMetadataError(e.getCode(), null, 4);
		}
		if (recentFile != null) {
		    openFile(new AudioFile(recentFile));
		}
	    }
	} else if (contextMenuView.equals(soundView.getMenuButton())) {
	    switch (item.getItemId()) {
	    case R.id.menu_rename:
		if (engineProxy != null) {
		    AudioFile recentFile = engineProxy.storage.getCurrentFile();
		    if (recentFile != null) {
			dialogManager.requestDialog(
			    1,
			    recentFile,
			    engineProxy.storage.getFormat().flag);
		    }
		}
		break;
		
	    case R.id.menu_delete:
		if (engineProxy != null) {
		    AudioFile recentFile = engineProxy.storage.getCurrentFile();
		    if (recentFile != null) {
			fileOperations.deleteFile(recentFile,
			    settings.isFlagSet("delete-file-dialog"));
		    }
		}
		break;
		
	    case R.id.menu_transcode:
		if (engineProxy != null) {
		    AudioFile recentFile = engineProxy.storage.getCurrentFile();
		    if (recentFile != null) {
			// The transcode dialog gets the file's own sample rate and channel count, not the
			// engine's rate.
			dialogManager.setBitrate(
			    engineProxy.storage.getFileSampleRate(),
			    engineProxy.storage.getChannelCount());
			dialogManager.requestDialog(
			    15, recentFile,
			    settings.getTranscodeFormat());
		    }
		}
		break;
		
	    case R.id.menu_settings:
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		startActivityForResult(settingsIntent, 2);
		break;
		
	    case R.id.menu_manual:
		DocumentationActivity.launch(this);
		break;
		
	    case R.id.menu_buy:
		dialogManager.openLicenseOrStore();
		break;
		
	    case R.id.menu_upgrade:
		openUpgradePage();
		break;
		
	    case R.id.menu_credits:
		Intent intent = new Intent(this, CreditsActivity.class);
		startActivity(intent);
		break;
		
	    default:
		handled = false;
		break;
	    }
	} else {
	    // Items from any other view's menu are handled by the edit controller that populated that
	    // menu.
	    handled = editManager.handleMenuItem(contextMenuView,
		item);
	}
	return handled;
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
	contextMenuView = null;
    }
    
    @Override
    public final void createFile(AudioFile file, int formatFlag, int quality,
	int flags) {
	// The chosen format and quality are saved even if the engine is not ready and no file gets
	// opened.
	settings.saveFormatSettings(formatFlag, quality);
	boolean opened = false;
	if (ensureEngineReady()) {
	    opened = openFileWithFlags(file, formatFlag, quality, true);
	    if (opened) {
		// A new file always starts with the head at position 0.
		engineProxy.process.seekTo(0, AudioProcess.WHENCE_SET);
	    }
	}
	// Bit 1 of flags starts recording right after a successful open.
	if (opened && (flags & 1) > 0) {
	    prepareFileAccess(settings.isMonitoring() ? 1 : 0);
	}
    }
    
    @Override
    public final void renameFile(AudioFile fromFile, AudioFile toFile) {
	fileOperations.renameFile(fromFile, toFile);
    }
    
    @Override
    public final void confirmOverwrite(int dialogId, String token) {
	fileOperations.confirmOverwrite(dialogId, token);
    }

    @Override
    public final void chooseFolder(File folder) {
	Intent intent = new Intent(
	    "tapemachine.intent.action.GET_FOLDER");
	intent.setClass(this, FileBrowserActivity.class);
	intent.setData(Uri.fromFile(folder));
	// The folder comes back in onActivityResult under request code 3.
	startActivityForResult(intent, 3);
    }
    
    @Override
    public final void onFileSelected(File file) {
	updateTitle();
	// A cleared selection arrives after the calls that caused it: a file opened meanwhile keeps
	// its edits and cues.
	if (file == null && (engineProxy == null || engineProxy.storage.getCurrentFile() == null)) {
	    editManager.resetEditState(true);
	    dialogManager.showToast(R.string.file_deleted);
	    cueList.clear();
	}
    }
    
    @Override
    public final void convertFile(AudioFile target, int formatFlag,
	int quality, boolean deleteSource) {
	// Transcode choices are stored before delegating, so the next transcode dialog starts from
	// them.
	settings.saveTranscodeSettings(formatFlag, quality);
	settings.setDeleteAfterTranscode(deleteSource);
	editManager.convertFile(target, formatFlag, quality,
	    deleteSource);
    }
    
    @Override
    public final void onTranscodeDone() {
	updateTitle();
    }
    
    @Override
    public final void onExportRequested() {
	if (engineProxy != null) {
	    AudioFile recentFile = engineProxy.storage.getCurrentFile();
	    if (recentFile != null) {
		dialogManager.setBitrate(engineProxy
		    .storage.getFileSampleRate(),
		    engineProxy.storage.getChannelCount());
		// Picks the first free "-partN" sibling. For example, song.wav with song-part1.wav already
		// present gives song-part2.wav, and a file without an extension gets no dot.
		int suffix = 1;
		File parent = recentFile.getParentFile();
		String baseName = recentFile.getBaseName();
		String extension = recentFile.getExtension();
		String extText = extension != null ? "." + extension : "";
		AudioFile destinationFile = null;
		// first "-partN" name that does not exist yet
		while (true) {
		    destinationFile = new AudioFile(parent, baseName
			+ "-part"
			+ suffix
			+ extText);
		    if (!destinationFile.exists()) {
			break;
		    }
		    suffix++;
		}
		dialogManager.requestDialog(23,
		    destinationFile, engineProxy
			.storage.getFormat().flag);
	    }
	}
    }
    
    @Override
    public final void exportSelection(AudioFile target, int formatFlag,
	int quality, boolean openAfter) {
	settings.setOpenAfterExport(openAfter);
	editManager.exportSelection(target, formatFlag, quality,
	    openAfter);
    }
    
    @Override
    public final boolean isActionAllowed(int codecIndex) {
	// Level 2 codecs need a licence (dialog 16 otherwise), and level 3 is always refused with
	// dialog 17. Any other level is allowed.
	boolean allowed = false;
	int codecLevel = CodecInstaller.getCodecLevel(this,
	    codecIndex);
	if (codecLevel == 2 && !settings.isLicensed()) {
	    dialogManager.requestDialog(16,
		(AudioFile) null, codecIndex);
	} else if (codecLevel == 3) {
	    dialogManager.requestDialog(17,
		(AudioFile) null, codecIndex);
	} else {
	    allowed = true;
	}
	return allowed;
    }
    
    @Override
    public final void deleteByToken(String token) {
	fileOperations.deleteByToken(token);
    }

    @Override
    public final void importFromUri(Uri uri, AudioFile destinationFile) {
	// The importer is kept in a field so that onImportResult can read its file and
	// cancelWithReason(20) can stop it.
	fileImporter = new FileImporter(this);
	try {
	    fileImporter.start(this, uri, destinationFile);
	    // The progress dialog appears only after start succeeds. A missing source shows the
	    // no-such-file alert instead.
	    dialogManager.showProgressDialog(20,
		R.string.importing_file, -1);
	} catch (FileNotFoundException e) {
	    dialogManager.showAlertWithResource(2,
		R.string.err_import, null, R.string.help_nosuchfile);
	}
    }
    
    @Override
    public final void onImportResult(int result) {
	// The import progress is dismissed first for every result.
	dialogManager.dismissProgress(20);
	switch (result) {
	case 1:
	    if (fileImporter != null) {
		// Result 1 opens the imported file from its start state, without a sample-rate override.
		openFileWithFlags(fileImporter.getFile(), 0, 0, false);
	    }
	    break;
	    
	case 2:
	    dialogManager.showAlertWithResource(2,
		R.string.err_import, null, R.string.help_storage);
	    // falls through
	case 3:
	    updateTitle();
	    break;
	}
	// The importer is released after every result, and the field is cleared for the next import.
	fileImporter.release();
	fileImporter = null;
    }
    
    @Override
    public final void openUpgradePage() {
	Uri marketUri = Config.buildUpgradeUri("check", settings.versionCode,
	    settings.versionName);
	// A null upgrade URI does nothing.
	if (marketUri != null) {
	    startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
	}
    }
    
    @Override
    public final ParameterDialog createParameterDialog(String request) {
	return editManager.createDialog(this, request);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first closes an open panel. Only a second press reaches the default handling.
	if (keyCode == KeyEvent.KEYCODE_BACK
	    && panelHost.isPanelVisible()) {
	    panelHost.hide();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final void onToggle(boolean isVisible) {
	// While a panel is shown, the waveform's overlay controls are hidden and disabled, and they
	// are restored when it closes.
	if (isVisible) {
	    soundView.hideControls(false);
	    soundView.setControlsEnabled(false);
	} else {
	    soundView.setControlsEnabled(true);
	    soundView.showControls(false);
	}
    }
    
    private void applyOrientation(int orientation) {
	// Rebuilds the layout-dependent views each time. The old shortcut bar is removed and its
	// buttons are unregistered from the context menu, then a fresh bar is inflated and registered.
	// Panel state carries over from the previous panel host.
	ViewGroup layout = (ViewGroup) findViewById(R.id.sound_layout);
	
	// Portrait uses the portrait clock and shows the spacer. Any other orientation uses the
	// landscape clock without the spacer.
	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    findViewById(R.id.clock_landscape).setVisibility(
		View.GONE);
	    clockView = (ClockView) findViewById(R.id.clock_portrait);
	    clockView.setVisibility(View.VISIBLE);
	    findViewById(R.id.control_spacer).setVisibility(View.VISIBLE);
	} else {
	    findViewById(R.id.clock_portrait).setVisibility(View.GONE);
	    clockView = (ClockView) findViewById(R.id.clock_landscape);
	    clockView.setVisibility(View.VISIBLE);
	    findViewById(R.id.control_spacer).setVisibility(View.GONE);
	}
	
	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	View shortcuts = findViewById(R.id.shortcuts);
	if (shortcuts != null) {
	    ViewGroup container = (ViewGroup) shortcuts.getParent();
	    container.removeView(shortcuts);
	}
	View openButton = soundView.getOpenButton();
	if (openButton != null) {
	    unregisterForContextMenu(openButton);
	}
	View menuButton = soundView.getMenuButton();
	if (menuButton != null) {
	    unregisterForContextMenu(menuButton);
	}
	
	View newShortcuts = inflater.inflate(
	    R.layout.shortcuts, layout);
	soundView.attachControls((ViewGroup) newShortcuts
	    .findViewById(R.id.shortcuts));
	openButton = soundView.getOpenButton();
	if (openButton != null) {
	    registerForContextMenu(openButton);
	}
	menuButton = soundView.getMenuButton();
	if (menuButton != null) {
	    registerForContextMenu(menuButton);
	}
	
	boolean panelVisible = false;
	Panel panel = null;
	// panelHost is null on the first call from onCreate. Later calls carry the old host's
	// visibility and selected panel into the new one.
	if (panelHost != null) {
	    panelVisible = panelHost.isPanelVisible();
	    panel = panelHost.getCurrentPanel();
	    ((ViewGroup) panelHost.getParent()).removeView(panelHost);
	}
	panelHost = (PanelHost) inflater.inflate(R.layout.panels, layout)
	    .findViewById(R.id.panel_host);
	panelHost.setVisibilityListener(this);
	if (panel != null) {
	    panelHost.selectPanel(panel.getTitle());
	}
	if (panelVisible) {
	    panelHost.show(false);
	}
	
	editManager.attachView(this,
	    (ViewGroup) panelHost.findViewById(R.id.edit_panel));
	
	inputGainParam = (Parameter) findViewById(R.id.inputgain_param);
	// The gain slider runs from 1 (unity gain) up to the engine's maximum input gain converted
	// from dB.
	inputGainParam.setRange(1, AudioUtil.db2gain(AudioProcess.MAX_INPUT_GAINDB),
	    0);
	inputGainParam.setOnValueChangeListener(new RecorderGainChangeListener(this));
	
	autoGainToggle = (ToggleButton) findViewById(R.id.autogain);
	autoGainToggle.setOnCheckedChangeListener(new RecorderAutoGainToggleListener(this));
	
	speedParam = (Parameter) findViewById(R.id.speed_param);
	speedParam.setRange(AudioProcess.MIN_SPEED, AudioProcess.MAX_SPEED, 0);
	speedParam.setOnValueChangeListener(new RecorderSpeedChangeListener(this));
	// The speed slider is synced only when an engine is attached. onEngineReady syncs it
	// otherwise.
	if (engineProxy != null) {
	    speedParam.setValueNoNotify(engineProxy.process.getSpeed());
	}
	((Button) findViewById(R.id.speed1x)).setOnClickListener(new RecorderResetSpeedClickListener(this));
	
	// engineMonitor is still null on the first call, since onCreate creates it after
	// applyOrientation.
	if (engineMonitor != null) {
	    engineMonitor.reset();
	}
	updatePosition();
    }
    
    @Override
    public final void onOrientationChanged(int orientation) {
	super.onOrientationChanged(orientation);
	applyOrientation(orientation);
    }
    
    /**
     * Converts the tracker's chunk position to seconds at the engine's sample rate. It does
     * nothing until an engine is attached.
     */
    final void updatePosition() {
	if (checkEngineReady(false)) {
	    long position = engineProxy.positionTracker.getPosition();
	    clockView.setPosition((float) AudioEngine.chunksToSeconds(
		engineProxy.getSampleRate(), position));
	}
    }
}
