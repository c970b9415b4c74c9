/*
 * Creates, prepares and tracks one activity's dialogs, and turns their results into calls on a
 * DialogHost or into writes to AppPreferences. requestDialog stores a file, a format and a quality
 * in fields and then shows a dialog. Dialogs in managedDialogIds, and dismissable alerts, are
 * built and cached here. All other dialogs go through the activity. createDialog builds a dialog
 * for an id, and prepareDialog fills it from the fields each time it is shown. The dialogs report
 * back through the listener interfaces this class implements, and each result is routed by dialog
 * id. Setters such as setFileNum, setToken, setPendingFlag and setBitrate must run before the
 * request whose dialog reads them. saveState and restoreState carry the fields across recreation
 * of the activity.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalin.free.tapemachine.AppPreferences;
import com.dorlalin.free.tapemachine.LicenseActivity;
import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.view.Parameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DialogManager implements DialogInterface.OnDismissListener, FileDialogListener, ParameterStore, ConfirmCallback, ErrorDialogListener {

    static final String TAG = DialogManager.class.getSimpleName();
    // Dialogs shown directly and cached here instead of through the activity
    private static final int[] managedDialogIds = new int[]{4, 28, 29, 34, 25, 35};

    Activity activity;
    DialogHost dialogHost;
    AppPreferences settings;
    /**
     * Starts as the landscape orientation constant. It is pushed to each DialogStateHolder in
     * prepareDialog and again by setDialogMode.
     */
    private int dialogMode = Configuration.ORIENTATION_LANDSCAPE;
    private CancellableProgressDialog progressDialog;
    /**
     * The request that last showed the progress dialog. dismissProgress only closes the dialog
     * when the caller passes this same value, so a finished earlier request cannot close a newer
     * progress display.
     */
    int progressRequest;
    private AudioFile audioFile;
    private int audioFormat;
    private int audioQuality;
    private int bitrateSampleRate;
    private int bitrateChannels;
    /**
     * The version installed before the upgrade. The changelog dialog uses it as the threshold for
     * highlights.
     */
    private int lastInstalledVersion;
    private ErrorDialog alertDialog;
    private Uri importUri;
    private String paramRequest;
    /**
     * The number of files an operation affects. A value of 1 selects the single-file message for
     * the delete and overwrite confirmations and allows requestDialog to skip the delete dialog.
     */
    private int fileNum;
    /**
     * Passed to deleteByToken, and set as the payload of the overwrite confirmations, which hand
     * it back in onResult.
     */
    private String token;
    private boolean pendingFlag;
    /**
     * Dialogs that have been prepared and not yet dismissed. prepareDialog adds them and onDismiss
     * removes them. The list is used to push mode changes, to find the open file dialog in
     * setChosenFile and to close dismissable dialogs.
     */
    private ArrayList openDialogs = new ArrayList();
    /**
     * Maps an Integer dialog id to the Dialog that showDialog built directly, so later requests
     * for that id reuse the same instance.
     */
    private HashMap cachedDialogs = new HashMap();

    public DialogManager(Activity activity, AppPreferences settings) {
        super();
        this.activity = activity;
        this.settings = settings;
    }

    /**
     * Runs each time a dialog is about to be shown and refills it from the current fields. Ids
     * without a case here only get the mode and the tracking at the end.
     */
    public final void prepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
            case 2:
            case 11:
            case 19:
            case 30:
            case 31: {
                FileSaveDialog fileDialog = (FileSaveDialog) dialog;
                fileDialog.setSourceAndFormat(audioFile, audioFormat);
                fileDialog.setRequestCode(id);
                // Only the new-recording ids 2 and 11 show quality, using the values last given to
                // setBitrate.
                if (id == 2 || id == 11) {
                    fileDialog.enableQuality(bitrateSampleRate, bitrateChannels);
                }
                break;
            }
            case 5: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                // The placeholder TIME_LIMIT is replaced by the number returned by
                // getLicenseState.
                String msg = activity.getString(R.string.soft_limit_warning).replace(
                        "TIME_LIMIT", "" + settings.getLicenseState()
                );
                confirm.setConfirm(id, msg, R.string.soft_limit_help);
                confirm.setButtonTexts(R.string.buy_tapemachine, R.string.not_now);
                break;
            }
            case 4: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                String msg;
                // With fileNum 1 the message names audioFile. With, say, fileNum 3, "FILENUM"
                // becomes "3" and audioFile is not read.
                if (fileNum == 1) {
                    msg = activity.getString(R.string.delete_recording_question)
                            .replace("FILENAME", audioFile.getName());
                } else {
                    msg = activity.getString(R.string.delete_multi_recording_question)
                            .replace("FILENUM", "" + fileNum);
                }
                confirm.setConfirm(id, msg, R.string.delete_recording_help);
                // The don't-show box is only offered for a single file, which matches
                // requestDialog: it can only skip this dialog when fileNum is 1.
                confirm.setDontShowVisible(fileNum == 1);
                confirm.setButtonTexts(R.string.delete, 0);
                confirm.setPayload(audioFile);
                break;
            }
            case 14: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id,
                        activity.getString(R.string.upgrade_available),
                        R.string.upgrade_available_help);
                confirm.setDontShowVisible(true);
                confirm.setButtonTexts(R.string.upgrade, R.string.not_now);
                break;
            }
            case 16: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id,
                        activity.getString(R.string.format_restricted_warning).replace(
                                "FORMAT_NAME", AudioFile.getFormatByFlag(audioFormat).label),
                        R.string.trial_feature_help);
                confirm.setButtonTexts(R.string.buy_tapemachine, R.string.not_now);
                break;
            }
            case 17: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                String msg = activity.getString(R.string.format_not_installed_warning);
                AudioFormat format = AudioFile.getFormatByFlag(audioFormat);
                confirm.setConfirm(id, msg.replace("FORMAT_NAME", format.label),
                        R.string.format_not_installed_help);
                confirm.setButtonTexts(R.string.install_codec, R.string.not_now);
                // The AudioFormat goes along as payload so that onResult can build the codec link
                // from its code.
                confirm.setPayload(format);
                break;
            }
            case 22: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id, activity.getString(R.string.err_external_codec),
                        R.string.trial_feature_help);
                confirm.setButtonTexts(R.string.buy_tapemachine, R.string.not_now);
                break;
            }
            case 28:
            case 29: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                String msg;
                if (fileNum == 1) {
                    msg = activity.getString(R.string.file_overwrite_warning).replace(
                            "FILENAME", audioFile.getName());
                    confirm.setConfirm(id, msg, R.string.file_overwrite_warning_help);
                } else {
                    msg = activity.getString(R.string.file_multi_overwrite_warning).replace(
                            "FILENUM", "" + fileNum);
                    confirm.setConfirm(id, msg, R.string.file_multi_overwrite_warning_help);
                }
                confirm.setButtonTexts(R.string.overwrite, R.string.cancel);
                // The token comes back as the extra in onResult and is passed to
                // confirmOverwrite.
                confirm.setPayload(token);
                break;
            }
            case 34: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id,
                        activity.getString(R.string.warning_record_overwrite),
                        R.string.warning_record_overwrite_help
                );
                confirm.setButtonTexts(R.string.overwrite, R.string.cancel);
                confirm.setDontShowVisible(true);
                break;
            }
            // pendingFlag, set through setPendingFlag, decides whether the append option is
            // enabled.
            case 27:
                ((RecordModeDialog) dialog).setAppendEnabled(pendingFlag);
                break;
            // The choice is cleared on each showing, so a cached dialog does not keep the earlier
            // answer.
            case 35: {
                ((LicenseWarningDialog) dialog).resetChoice();
                break;
            }
            case 25: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id, activity.getString(R.string.license_invalid),
                        R.string.license_invalid_help);
                confirm.setButtonTexts(R.string.send_report, R.string.close);
                break;
            }
            case 36: {
                ConfirmDialog confirm = (ConfirmDialog) dialog;
                confirm.setConfirm(id, activity.getString(R.string.err_integrity),
                        R.string.help_integrity);
                confirm.setButtonTexts(R.string.reinstall, R.string.close);
                break;
            }
            case 23: {
                FileSaveDialog fileDialog = (FileSaveDialog) dialog;
                fileDialog.setSourceAndFormat(audioFile, audioFormat);
                fileDialog.setRequestCode(id);
                // The toggle starts from the stored preference each time the dialog is shown, not
                // from the last value the user picked.
                fileDialog.setToggleChecked(settings.isOpenAfterExport());
                break;
            }
            case 15: {
                FileSaveDialog fileDialog = (FileSaveDialog) dialog;
                fileDialog.setSourceAndFormat(audioFile, audioFormat);
                fileDialog.setRequestCode(id);
                fileDialog.setToggleChecked(settings.isDeleteAfterTranscode());
                break;
            }
        }
        // The mode is applied after the per-id setup for every dialog that holds state, whatever
        // its id.
        if (dialog instanceof DialogStateHolder) {
            ((DialogStateHolder) dialog).setMode(dialogMode);
        }
        // prepareDialog runs on every showing, so the contains check keeps a reused dialog from
        // being listed twice.
        if (!openDialogs.contains(dialog)) {
            openDialogs.add(dialog);
        }
    }

    /**
     * Returns null for an unknown id, for id 26 when there is no host, for id 3 before any alert
     * exists, and when the changelog cannot be read. Every dialog it does return gets its id and
     * this manager as its dismiss listener.
     */
    public final Dialog createDialog(int id) {
        Dialog dialog = null;
        ConfirmDialog confirm;
        FileSaveDialog fileDialog;
        switch (id) {
            case 18: {
                TextDialog eula = new TextDialog(activity);
                eula.setTitle("TapeMachine End User License Agreement");
                eula.showEula();
                eula.shrinkContentText();
                eula.setCancelable(false);
                // The EULA cannot be cancelled, so its two buttons are the only way to close it.
                eula.addButton(R.string.accept, new EulaAcceptListener(this, eula));
                eula.addButton(R.string.decline, new EulaDeclineListener(this, eula));
                dialog = eula;
                break;
            }
            case 7: {
                dialog = createChangelogDialog();
                break;
            }
            case 2:
            case 11: {
                // Ids 2 and 11 build the same dialog. The last argument is true only here. The
                // saving mode set on the next line is 1, which lookupQuality maps to recording
                // quality.
                fileDialog = createFileDialog(R.string.new_recording, 0, true);
                fileDialog.setModeSimple(1);
                dialog = fileDialog;
                break;
            }
            case 19: {
                fileDialog = createFileDialog(R.string.import_file, R.string.import_help, false);
                fileDialog.setModeSimple(2);
                dialog = fileDialog;
                break;
            }
            case 1:
            case 31: {
                fileDialog = createFileDialog(R.string.rename_file, 0, false);
                // Ids 1 and 31 share a rename dialog. The second applyMode argument is true only
                // for id 31.
                fileDialog.applyMode(2, id == 31);
                fileDialog.disablePath();
                dialog = fileDialog;
                break;
            }
            case 15: {
                fileDialog = createFileDialog(R.string.convert_file, 0, false);
                fileDialog.setModeSimple(3);
                fileDialog.showToggle(R.string.delete_after_convert);
                fileDialog.setExtraLabel(R.string.convert_to);
                fileDialog.enableQuality(bitrateSampleRate, bitrateChannels);
                dialog = fileDialog;
                break;
            }
            case 23: {
                fileDialog = createFileDialog(R.string.export_selection, 0, false);
                fileDialog.setModeSimple(3);
                fileDialog.showToggle(R.string.open_exported_file);
                fileDialog.setExtraLabel(R.string.export_to);
                fileDialog.enableQuality(bitrateSampleRate, bitrateChannels);
                dialog = fileDialog;
                break;
            }
            case 30: {
                fileDialog = createFileDialog(R.string.create_folder, 0, false);
                fileDialog.applyMode(1, true);
                dialog = fileDialog;
                break;
            }
            case 5: {
                confirm = new ConfirmDialog(activity, R.string.soft_limit_reached);
                confirm.setConfirmCallback(this);
                dialog = confirm;
                break;
            }
            case 4: {
                confirm = new ConfirmDialog(activity, R.string.delete_recording);
                confirm.setConfirmCallback(this);
                dialog = confirm;
                break;
            }
            case 3: {
                // Returns the shared alert that showAlertDialog or restoreState created. The alert
                // is not built here.
                dialog = alertDialog;
                break;
            }
            case 14:
            case 16:
            case 17:
            case 22:
            case 25:
            case 28:
            case 29:
            case 34:
            case 36: {
                // These confirmations are created without a title. prepareDialog sets their text
                // on each showing.
                confirm = new ConfirmDialog(activity, 0);
                confirm.setConfirmCallback(this);
                dialog = confirm;
                break;
            }
            case 27: {
                dialog = new RecordModeDialog(this);
                break;
            }
            case 35: {
                dialog = new LicenseWarningDialog(this);
                break;
            }
            case 26: {
                if (dialogHost != null) {
                    // The host builds the dialog for the pending paramRequest. This manager
                    // becomes its ParameterStore, so loadParameter and saveParameter below read
                    // and write the settings.
                    dialog = dialogHost.createParameterDialog(paramRequest);
                    ((ParameterDialog) dialog).setParameterStore(this);
                }
                break;
            }
            case 6: {
                // Being unlicensed selects the trial warning and the install thanks text.
                boolean freeFlavor = !settings.isLicensed();
                FullscreenDialogBuilder builder = new FullscreenDialogBuilder(activity);
                LayoutInflater factory = (LayoutInflater)activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = factory.inflate(R.layout.welcome, null);
                builder.setView(layout);
                builder.setIcon(R.drawable.icon);
                builder.setTitle(settings.getAppLabel());
                builder.setCancelable(false);
                TextView warning = (TextView) layout.findViewById(R.id.trial_warning);
                if (freeFlavor && id != 7) {
                    String msg = activity.getString(R.string.welcome_trial_warning).replace(
                            "TIME_LIMIT", "" + settings.getLicenseState());
                    warning.setText(msg);
                    warning.setVisibility(View.VISIBLE);
                } else {
                    warning.setVisibility(View.GONE);
                }
                TextView msg = (TextView) layout.findViewById(R.id.welcome_msg);
                if (id == 6) {
                    msg.setText(freeFlavor ? R.string.thanks_install
                            : R.string.thanks_buy);
                } else {
                    msg.setText(R.string.thanks_upgrade);
                }
                // Start is the only button and the dialog cannot be cancelled, so leaving it
                // always goes through continueStartup when a host is set.
                builder.setPositiveButton(R.string.start, new StartClickListener(this));
                dialog = builder.create();
                break;
            }
        }
        if (dialog != null) {
            // The id is stored on the dialog so that onDismiss can tell which dialog closed.
            if (dialog instanceof DialogStateHolder) {
                ((DialogStateHolder) dialog).setDialogId(id);
            }
            // Without this listener, a dialog would stay in openDialogs after it closed.
            dialog.setOnDismissListener(this);
        }
        return dialog;
    }

    /**
     * The shared setup for file dialogs. This manager is the callback, so results, cancels, folder
     * browsing and quality lookups for every file dialog come back to the methods below.
     */
    private FileSaveDialog createFileDialog(int title, int help, boolean addNone) {
        FileSaveDialog fileDialog = new FileSaveDialog(activity, title, help, addNone);
        fileDialog.setCallback(this);
        fileDialog.setStartFolder(Config.rootDir);
        return fileDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Id 26 is also removed from the activity. The next parameter request then builds a new
        // dialog for the new paramRequest instead of reusing the old one.
        openDialogs.remove(dialog);
        if (dialog instanceof DialogStateHolder) {
            DialogStateHolder holder = (DialogStateHolder) dialog;
            if (holder.getDialogId() == 26) {
                activity.removeDialog(holder.getDialogId());
            }
        }
    }

    /**
     * Updates the dialogs that are already open and stores the mode for dialogs prepared later.
     */
    public final void setDialogMode(int mode) {
        int count = openDialogs.size();
        for (int i = 0 ; i < count ; i++) {
            DialogInterface dialog = (DialogInterface) openDialogs.get(i);
            if (dialog instanceof DialogStateHolder) {
                ((DialogStateHolder) dialog).setMode(mode);
            }
        }
        dialogMode = mode;
    }

    /**
     * If the previous version was 37 and the app is licensed, a fixed help text replaces the
     * changelog. Otherwise the raw changelog is read with lastInstalledVersion as the threshold.
     * If reading fails, the error is logged and null is returned, which createDialog passes on.
     */
    private Dialog createChangelogDialog() {
        TextDialog dialog = new TextDialog(activity);
        dialog.setCancelable(false);
        if (lastInstalledVersion == 37
                && settings.isLicensed()) {
            dialog.setTitle(R.string.mp3_gone);
            dialog.showGoneHelp();
        } else {
            InputStream changelog = activity.getResources().openRawResource(R.raw.changelog);
            try {
                ChangelogReader reader = new ChangelogReader(changelog, lastInstalledVersion);
                dialog.setTitle(activity.getString(R.string.upgraded_to).replace(
                        "VERSION", settings.versionName));
                StringBuilder buffer = new StringBuilder();
                boolean hasHighlights = reader.appendNewHighlights(buffer);
                // The highlights section is only filled when at least one bullet was added.
                if (hasHighlights) {
                    dialog.setHighlights(Html.fromHtml(buffer.toString()));
                }
                // The buffer is emptied and reused, so the content does not repeat the highlights.
                buffer.delete(0, buffer.length());
                reader.appendRemaining(buffer);
                changelog.close();
                dialog.setContent(Html.fromHtml(buffer.toString()));
            } catch (IOException ex) {
                Log.debugWithThrowable(TAG, "Failed to build changelog dialog", ex);
                return null;
            }
        }
        dialog.setCloseButton(new ChangelogClickListener(this));
        return dialog;
    }

    public final void setLastInstalledVersion(int version) {
        this.lastInstalledVersion = version;
    }

    public final void setImportUri(Uri importUri) {
        this.importUri = importUri;
    }

    public final void setDialogHost(DialogHost dialogHost) {
        this.dialogHost = dialogHost;
    }

    /**
     * On the cached path, the dialog is built on first use and marked dismissable. It is shown if
     * it is not already showing, and then prepared. Because it is prepared even when already
     * visible, a repeated request refreshes its text. Other ids go to the activity's own
     * managed-dialog handling.
     */
    private void showDialog(int dialogId, boolean cacheable) {
        if (cacheable) {
            Integer key = dialogId;
            Dialog dialog = (Dialog) cachedDialogs.get(key);
            if (dialog == null) {
                dialog = createDialog(key);
                cachedDialogs.put(key, dialog);
                // Being dismissable lets dismissDismissableDialogs close cached dialogs.
                if (dialog instanceof DialogStateHolder) {
                    ((DialogStateHolder) dialog).setDismissable(true);
                }
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            prepareDialog(dialogId, dialog);
        } else {
            activity.showDialog(dialogId);
        }
    }

    /**
     * A linear search of managedDialogIds. For example, 28 is found and the dialog is cached here,
     * while 17 is not found and goes through the activity.
     */
    private void showManagedDialog(int dialogId) {
        boolean cacheable = false;
        for (int id : managedDialogIds) {
            if (id == dialogId) {
                cacheable = true;
                break;
            }
        }
        showDialog(dialogId, cacheable);
    }

    /**
     * Id 15 uses the transcode quality for the format, and every other id uses the recording
     * quality. Id 11 shows no dialog and goes straight to the codec and license check. Ids 4, 14
     * and 34 can be skipped, depending on the preference flags that onDontShowChanged writes.
     */
    public final void requestDialog(int dialogId, AudioFile file, int formatFlag) {
        int quality;
        if (dialogId == 15) {
            quality = settings.getTranscodeQualityFor(formatFlag);
        } else {
            quality = settings.getQualityFor(formatFlag);
        }
        if (dialogId == 11) {
            handleFormatRequest(dialogId, file, formatFlag, quality);
        } else if (fileNum == 1 && dialogId == 4
                && !settings.isFlagSet("delete-file-dialog")) {
            // Deletes the file at once by token, with no confirmation shown.
            dialogHost.deleteByToken(token);
        } else if (dialogId == 14
                && !settings.isFlagSet("upgrade-dialog")) {
            // upgrade dialog disabled by the user
        } else if (dialogId == 34
                && !settings.isFlagSet("record-overwrite-warning-dialog")) {
            // Starts recording with no overwrite warning shown.
            dialogHost.startRecording();
        } else {
            // Stored before showing because prepareDialog reads these fields.
            audioFile = file;
            audioFormat = formatFlag;
            audioQuality = quality;
            showManagedDialog(dialogId);
        }
    }

    /**
     * The file is null and the format is 0. A quality is still looked up for format 0 before it is
     * stored.
     */
    public final void requestDialogNoFile(int dialogId) {
        requestDialog(dialogId, null, 0);
    }

    /**
     * Id 26 is not in managedDialogIds, so the dialog is shown through the activity.
     */
    public final void setParameterSetting(String param) {
        paramRequest = param;
        showManagedDialog(26);
    }

    public final void showProgressDialog(int request, int lockId, int progress) {
        showProgressOptional(request, lockId, progress, true);
    }

    public final void showProgressOptional(int request, int lockId, int progress,
                                           boolean addCancel) {
        showProgressFull(request, lockId, progress, addCancel, false);
    }

    /**
     * The existing progress dialog is reused unless its cancel button or spinner mode differs from
     * the request. In that case it is dismissed and replaced. A negative progress means
     * indeterminate: -1 spins, while 40 shows a bar at 40.
     */
    public final void showProgressFull(int request, int lockId, int progress,
                                       boolean addCancel, boolean spinnerMode) {
        if (progressDialog == null
                || progressDialog.isCancelButtonAdded() != addCancel
                || progressDialog.isSpinnerMode() != spinnerMode) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new CancellableProgressDialog(this, activity, spinnerMode);
            if (addCancel) {
                progressDialog.addCancelButton();
            }
        }
        progressDialog.setMessageResId(lockId);
        progressRequest = request;
        if (progress >= 0) {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(progress);
        } else {
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    /**
     * The progress is reset to 0 before dismissing, so a reused dialog does not open at the old
     * value.
     */
    public final void dismissProgress(int request) {
        if (request == progressRequest && progressDialog != null) {
            progressDialog.setProgress(0);
            progressDialog.dismiss();
        }
    }

    public final void showAlertWithResource(int level, int errResId, String arg, int helpResId) {
        showAlert(level, activity.getString(errResId), arg, helpResId);
    }

    public final void showAlert(int level, String err, String arg, int helpResId) {
        showAlertDialog(false, level, err, arg, helpResId);
    }

    /**
     * Info alerts are always level 1 and dismissable. This means they are cached and shown
     * directly, while other alerts go through the activity.
     */
    public final void showInfoAlert(int errResId, String extra, int helpResId) {
        showAlertDialog(true, 1, activity.getString(errResId), extra, helpResId);
    }

    /**
     * One ErrorDialog serves every alert and is created on first use. A non-dismissable alert is
     * shown through the activity, where createDialog case 3 returns this same instance.
     */
    private void showAlertDialog(boolean dismissable, int level, String err, String arg,
                                 int helpResId) {
        if (alertDialog == null) {
            alertDialog = new ErrorDialog(activity, (byte) 0);
            alertDialog.setListener(this);
        }
        alertDialog.setError(level, 3, err, arg, helpResId);
        alertDialog.setDismissable(dismissable);
        showDialog(3, dismissable);
    }

    public final void showToast(int msgResId) {
        Toast.makeText(activity, msgResId, Toast.LENGTH_SHORT).show();
    }

    public final void showToastText(CharSequence text, boolean longDuration) {
        Toast.makeText(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public final void showToastMessage(CharSequence msg) {
        showToastText(msg, false);
    }

    /**
     * A file-system error with a known folder shows the folder path. Any other status shows the
     * metadata error with the caller's help text. Both are level 2.
     */
    public final void showFileError(int status, File destDir, int idResId) {
        if (status == FileStore.ERROR_FS && destDir != null) {
            showAlertWithResource(2, R.string.err_folder_access, destDir.getAbsolutePath(),
                    R.string.err_folder_access_help);
        } else {
            showAlertWithResource(2, R.string.err_file_metadata, null, idResId);
        }
    }

    /**
     * Read by the file dialogs 2, 11, 15 and 23 for their quality options, so it must be called
     * before they are created or prepared.
     */
    public final void setBitrate(int sampleRate, int channels) {
        bitrateSampleRate = sampleRate;
        bitrateChannels = channels;
    }

    /**
     * Codec level 3 asks to install the codec, and level 2 without a license shows the
     * restricted-format offer. Otherwise the file is created, with flags 1 for request 11 and 0 for
     * anything else.
     */
    private void handleFormatRequest(int dialogId, AudioFile file, int formatFlag, int quality) {
        // Requests for 17 and 16 reach the last branch of requestDialog, so they show a dialog and
        // do not come back here. Note that they set audioFile to null.
        int format_avail = CodecInstaller.getCodecLevel(activity, formatFlag);
        if (format_avail == 3) {
            requestDialog(17, (AudioFile) null, formatFlag);
        } else if (!settings.isLicensed() && format_avail == 2) {
            requestDialog(16, (AudioFile) null, formatFlag);
        } else if (dialogHost != null) {
            dialogHost.createFile(file, formatFlag, quality, dialogId == 11 ? 1 : 0);
        }
    }

    /**
     * Id 30 creates a folder with flags 2 and no format. Every other result goes through the codec
     * and license check, so saving in a format that is not installed opens dialog 17 instead.
     */
    @Override
    public final void onDialogResult(int id, AudioFile file, int formatFlag, int quality) {
        if (id == 30) {
            if (dialogHost != null) {
                dialogHost.createFile(file, 0, 0, 2);
            }
        } else {
            handleFormatRequest(id, file, formatFlag, quality);
        }
    }

    @Override
    public final void onDialogOption(int id, AudioFile file, int formatFlag, int quality,
                                     boolean toggleChecked) {
        if (dialogHost != null) {
            // Convert (15) calls convertFile and export (23) calls exportSelection. Any other id is
            // ignored.
            if (id == 15) {
                dialogHost.convertFile(file, formatFlag, quality, toggleChecked);
            } else if (id == 23) {
                dialogHost.exportSelection(file, formatFlag, quality, toggleChecked);
            }
        }
    }

    /**
     * Ids 1 and 31 rename. Id 19 imports from importUri, which setImportUri or restoreState must
     * have set. Other ids do nothing.
     */
    @Override
    public final void onDialogFiles(int id, AudioFile src, AudioFile dst) {
        if (dialogHost == null) {
            return;
        }
        switch (id) {
            case 1:
            case 31:
                dialogHost.renameFile(src, dst);
                break;
            case 19:
                dialogHost.importFromUri(importUri, dst);
                break;
        }
    }

    @Override
    public final void onDialogCancel(int requestCode) {
        if (dialogHost != null) {
            dialogHost.cancelWithReason(requestCode);
        }
    }

    /**
     * Stores the checkbox value for ids 4, 14 and 34 under the same keys that requestDialog
     * checks. Other ids are ignored.
     */
    @Override
    public final void onDontShowChanged(int dialogId, boolean value) {
        switch (dialogId) {
            case 4:
                settings.putPreferenceFlag("delete-file-dialog", value);
                break;
            case 14:
                settings.putPreferenceFlag("upgrade-dialog", value);
                break;
            case 34:
                settings.putPreferenceFlag("record-overwrite-warning-dialog", value);
                break;
        }
    }

    /**
     * Save mode 1 gives the recording quality and mode 3 gives the transcode quality, matching the
     * setModeSimple values of the new-recording and convert/export dialogs. Any other mode returns
     * -1.
     */
    @Override
    public final int lookupQuality(int saveMode, int formatFlag) {
        if (saveMode == 1) {
            return settings.getQualityFor(formatFlag);
        } else if (saveMode == 3) {
            return settings.getTranscodeQualityFor(formatFlag);
        } else {
            return -1;
        }
    }

    @Override
    public final void onBrowseFolder(File folder) {
        if (dialogHost != null) {
            dialogHost.chooseFolder(folder);
        }
    }

    /**
     * When the Config flag is on, LicenseActivity is opened. Otherwise the buy link from the
     * settings is viewed.
     */
    public final void openLicenseOrStore() {
        if (Config.isP2cEnabled()) {
            activity.startActivity(new Intent(activity, LicenseActivity.class));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            settings.buildBuyUri()
                    )
            );
        }
    }

    /**
     * Only a confirmed result (status true) acts. A declined confirmation does nothing here.
     */
    @Override
    public final void onResult(boolean status, int id, Object extra) {
        switch (id) {
            case 5:
            case 16:
            case 22:
                if (status) {
                    openLicenseOrStore();
                }
                break;
            case 4:
                if (status && dialogHost != null) {
                    dialogHost.deleteByToken(token);
                }
                break;
            case 14:
                if (status && dialogHost != null) {
                    dialogHost.openUpgradePage();
                }
                break;
            case 34:
                if (status) {
                    dialogHost.startRecording();
                }
                break;
            case 25:
                if (status) {
                    // Builds an email report with the license log text as its body. A missing log
                    // gives an empty body, and a read error puts the error message in the body
                    // instead, so the chooser still opens.
                    Context app = activity;
                    String subject = activity.getString(R.string.mail_license_error);
                    File zipFile = Config.getLicenseLogFile(activity);
                    final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "[" + app.getText(R.string.app_name) + "] " + subject);
                    String body;
                    try {
                        body = zipFile==null ? "" : FileUtil.readText(zipFile);
                    } catch (IOException ex) {
                        body = "Warning: failed to retrieve log: " + ex.getMessage();
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT,
                            app.getText(R.string.mail_report_body) + body + "\n"
                    );
                    app.startActivity(Intent.createChooser(i, app.getText(R.string.send_report)));
                }
                break;
            case 36:
                if (status) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            settings.buildGetUri()));
                }
                break;
            case 17: {
                if (status) {
                    // The extra is the AudioFormat that prepareDialog set as payload for id 17.
                    AudioFormat format = (AudioFormat) extra;
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Config.buildCodecsUri(format.code));
                    activity.startActivity(i);
                }
                break;
            }
            case 28:
            case 29: {
                if (status && dialogHost != null) {
                    dialogHost.confirmOverwrite(id, (String) extra);
                }
                break;
            }
        }
    }

    /**
     * The alert's OK is forwarded to the host when one is set.
     */
    @Override
    public final void onOk() {
        if (dialogHost != null) {
            dialogHost.onAlertAccepted();
        }
    }

    @Override
    public final void onCancel(int id) {
        if (dialogHost != null) {
            dialogHost.cancelWithReason(id);
        }
    }

    public final void setFileNum(int num) {
        this.fileNum = num;
    }

    public final void setToken(String title) {
        this.token = title;
    }

    /**
     * Passes the chosen file to the first open file dialog and keeps the AudioFile it returns as
     * audioFile. If no file dialog is open, nothing changes.
     */
    public final void setChosenFile(File file) {
        for (Object obj : openDialogs) {
            if (obj instanceof FileSaveDialog) {
                FileSaveDialog dialog = (FileSaveDialog) obj;
                audioFile = dialog.saveAs(file);
                break;
            }
        }
    }

    public final void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    /**
     * The parameter's title is the storage key for both load and save. Its current value is passed
     * as the third argument of the settings lookup.
     */
    @Override
    public final void loadParameter(String section, Parameter param) {
        CharSequence key = param.getTitle();
        param.setValueNoNotify(settings.getParameterValue(section, key, param.getValue()));
    }

    @Override
    public final void saveParameter(String section, Parameter param) {
        settings.setParameterValue(section, param.getTitle(), param.getValue());
    }

    /**
     * A null bundle is ignored. The keys mirror saveState. fileNum keeps its current value when
     * absent, while the other ints default to 0. When alert state is present, the shared alert is
     * rebuilt if needed and restored, so the activity-managed id 3 has content again.
     */
    public final void restoreState(Bundle bundle) {
        if (bundle != null) {
            audioFile = (AudioFile) bundle.getParcelable("audio-file");
            audioFormat = bundle.getInt("audio-format");
            audioQuality = bundle.getInt("audio-quality");
            bitrateSampleRate = bundle.getInt("bitrate-samplerate");
            bitrateChannels = bundle.getInt("bitrate-channels");
            lastInstalledVersion = bundle.getInt("last-installed-version");
            importUri = (Uri) bundle.getParcelable("import-uri");
            paramRequest = bundle.getString("param-dialog-request");
            fileNum = bundle.getInt("file-num", fileNum);
            token = bundle.getString("token");
            Bundle alertState = bundle.getBundle("alert");
            if (alertState != null) {
                if (alertDialog == null) {
                    alertDialog = new ErrorDialog(activity, (byte) 0);
                    alertDialog.setListener(this);
                }
                alertDialog.restoreState(alertState);
            }
        }
    }

    /**
     * The progress dialog, dialogMode, pendingFlag, openDialogs and the cache are not saved.
     */
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("audio-file", audioFile);
        bundle.putInt("audio-format", audioFormat);
        bundle.putInt("audio-quality", audioQuality);
        bundle.putInt("bitrate-samplerate", bitrateSampleRate);
        bundle.putInt("bitrate-channels", bitrateChannels);
        bundle.putInt("last-installed-version", lastInstalledVersion);
        bundle.putBundle("alert", alertDialog == null ? null : alertDialog.saveState());
        bundle.putParcelable("import-uri", importUri);
        bundle.putString("param-dialog-request", paramRequest);
        bundle.putInt("file-num", fileNum);
        bundle.putString("token", token);
        return bundle;
    }

    public static void noOp() {
    }

    /**
     * Only dialogs that report themselves as dismissable are closed: the cached dialogs and
     * dismissable alerts.
     */
    public final void dismissDismissableDialogs() {
        int count = openDialogs.size();
        for (int i = 0; i < count; i++) {
            DialogInterface dialog = (DialogInterface) openDialogs.get(i);
            if (dialog instanceof DialogStateHolder
                    && ((DialogStateHolder) dialog).isDismissable()) {
                dialog.dismiss();
            }
        }
    }

}
