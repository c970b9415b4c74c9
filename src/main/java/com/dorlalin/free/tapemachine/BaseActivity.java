/*
 * Common base for all screens: it reads AppPreferences, applies the fullscreen and orientation
 * preferences, and owns the DialogManager that creates, prepares, saves and restores dialogs
 * across recreation. Orientation is tracked as only portrait or landscape, and a change reaches
 * the dialog manager through onOrientationChanged. The empty DialogHost methods are defaults that
 * subclasses override as needed.
 */
package com.dorlalin.free.tapemachine;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.dialog.DialogManager;
import com.dorlalin.free.tapemachine.dialog.FullscreenDialog;
import com.dorlalin.free.tapemachine.dialog.ParameterDialog;
import com.dorlalin.free.tapemachine.dialog.DialogHost;
import com.dorlalin.free.tapemachine.engine.AudioFile;

import java.io.File;

public abstract class BaseActivity extends Activity implements DialogHost {
    /**
     * Static, so logging is configured from preferences only by the first activity created in the
     * process.
     */
    private static boolean loggingInitialized = false;
    private boolean resumed;
    private boolean reverseLandscapeAllowed;
    protected DialogManager dialogManager;
    private int orientation;
    protected AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = new AppPreferences(this);
        if (!loggingInitialized) {
            Log.setEnabled(this.settings.isLoggingEnabled());
            loggingInitialized = true;
        }
        // The same fullscreen choice is passed to FullscreenDialog so dialogs follow the window
        // setting.
        if (!this.settings.isShowStatusBar()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            FullscreenDialog.setFullscreen(true);
        } else {
            FullscreenDialog.setFullscreen(false);
        }
        this.dialogManager = new DialogManager(this, this.settings);
        this.dialogManager.setDialogHost(this);
        // Restores the bundle that onSaveInstanceState stored under the same "dialogs" key.
        if (savedInstanceState != null) {
            this.dialogManager.restoreState(savedInstanceState.getBundle("dialogs"));
        }
        this.orientation = getOrientationFor(getResources().getConfiguration());
        this.dialogManager.setDialogMode(this.orientation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissable dialogs are closed on every pause, before resumed turns false.
        this.dialogManager.dismissDismissableDialogs();
        this.resumed = false;
    }

    protected final void enableReverseLandscape() {
        this.reverseLandscapeAllowed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogManager.noOp();
        String orientationReq = this.settings.getOrientationRequest();
        // Unrecognised preference values leave the requested orientation untouched. Landscape uses
        // the sensor variant only after enableReverseLandscape.
        if (orientationReq.equals("auto")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (orientationReq.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientationReq.equals("landscape")) {
            setRequestedOrientation(this.reverseLandscapeAllowed ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        this.resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle("dialogs", this.dialogManager.saveState());
    }

    @Override
    protected void onPrepareDialog(int tag, Dialog oldDialog) {
        this.dialogManager.prepareDialog(tag, oldDialog);
    }

    @Override
    protected Dialog onCreateDialog(int tag) {
        return this.dialogManager.createDialog(tag);
    }

    private static int getOrientationFor(Configuration config) {
        // Maps every non-portrait value, including square or undefined, to ORIENTATION_LANDSCAPE,
        // so only two values ever reach the dialog manager.
        return config.orientation == Configuration.ORIENTATION_PORTRAIT ? config.orientation : Configuration.ORIENTATION_LANDSCAPE;
    }

    public final int getOrientation() {
        return this.orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = getOrientationFor(newConfig);
        // Configuration changes that keep the orientation, such as a keyboard change, do not call
        // onOrientationChanged.
        if (newOrientation != this.orientation) {
            this.orientation = newOrientation;
            onOrientationChanged(this.orientation);
        }
    }

    /**
     * Overrides keep the dialog manager in step only if they call super.
     */
    public void onOrientationChanged(int configuration) {
        this.dialogManager.setDialogMode(configuration);
    }

    @Override
    public void acknowledgePurchase() {
    }

    @Override
    public void startRecording() {
    }

    @Override
    public void cancelWithReason(int resid) {
    }

    @Override
    public void exportSelection(AudioFile target, int formatFlag, int quality, boolean openAfter) {
    }

    @Override
    public void convertFile(AudioFile target, int formatFlag, int quality, boolean deleteSource) {
    }

    @Override
    public void importFromUri(Uri source, AudioFile dest) {
    }

    @Override
    public void onEulaResult(boolean accepted) {
    }

    @Override
    public ParameterDialog createParameterDialog(String request) {
        // The default host returns no parameter dialog.
        return null;
    }

    @Override
    public void continueStartup() {
    }

    @Override
    public void renameFile(AudioFile oldPath, AudioFile newPath) {
    }

    @Override
    public void openUpgradePage() {
    }

    @Override
    public void onRecordModeChosen(int flags) {
    }

    @Override
    public void chooseFolder(File folder) {
    }

    @Override
    public void deleteByToken(String token) {
    }

    @Override
    public void confirmOverwrite(int dialogId, String token) {
    }

    @Override
    public void createFile(AudioFile file, int formatFlag, int quality, int flags) {
    }

    @Override
    public void onAlertAccepted() {
    }
}
