/*
 * Lists codec files from two folders, installed ones from Config.getCodecDir and available ones
 * from Config.codecDir. It installs, uninstalls or opens info for them through a context menu
 * backed by CodecInstaller. A tapemachine-scheme intent is handled only on a fresh start: for a
 * licensed user with a redirect on the codec site, it opens the redirect with a hashed challenge
 * response and finishes. Other intent data can start an install from that URI. onInstallResult
 * refreshes the list, reapplies engine flags and clears cached metadata for the new codec's mime
 * types.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlalin.free.tapemachine.common.CodecInfo;
import com.dorlalin.free.tapemachine.common.CodecException;
import com.dorlalin.free.tapemachine.common.CodecInstallListener;
import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.TextUtil;
import com.dorlalin.free.tapemachine.meta.FileStoreError;

import java.io.File;
import java.io.IOException;

public class CodecManagerActivity extends AudioActivity implements AdapterView.OnItemClickListener, CodecInstallListener {
    private static final String TAG = CodecManagerActivity.class.getSimpleName();
    CodecListAdapter codecAdapter;
    CodecInstaller installer;
    /**
     * Set when onCreate finishes the activity, so the layout is not built and onResume does not
     * resume audio.
     */
    private boolean finishing;
    /**
     * Set after a successful install and carried across recreation through the saved state.
     */
    boolean installSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean openIntent = true;
        super.onCreate(savedInstanceState);
        if (Config.codecsEnabled) {
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                Log.debug(TAG, "Received data: " + data);
            }
            String scheme = intent.getScheme();
            // openIntent is false only when launched without data, and it decides whether the
            // close button is shown.
            if (data == null) {
                openIntent = false;
            }
            // Runs only on a fresh start with no saved state, a tapemachine scheme and non-null
            // data.
            if (!(savedInstanceState != null || scheme == null || !scheme.equals("tapemachine") || data == null)) {
                if (this.settings.isLicensed()) {
                    // Answer the server's challenge and hand the response to the redirect URL on the codec site
                    String redirect = TextUtil.getQueryParam(data.toString(), "redirect");
                    Uri redirectUri = redirect != null ? Uri.parse(redirect) : null;
                    // The response goes only to an http or https URL whose host matches the
                    // configured codec site. Any other redirect is logged and ignored.
                    if (redirectUri != null && isCodecSiteUri(redirectUri)) {
                        String challenge = data.getQueryParameter("challenge");
                        // The response is the SHA-1 hex of the challenge joined with a fixed
                        // suffix after a colon.
                        String response = TextUtil.sha1Hex(challenge + ":CHALLENGE_SECRET_PLACEHOLDER");
                        Uri.Builder responseBuilder = redirectUri.buildUpon();
                        responseBuilder.appendQueryParameter("response", response);
                        TextUtil.appendNoCacheParam(responseBuilder);
                        startActivity(new Intent("android.intent.action.VIEW", responseBuilder.build()));
                        this.finishing = true;
                        finish();
                    } else {
                        Log.debug(TAG, "Ignoring challenge with unexpected redirect: " + redirect);
                    }
                } else {
                    this.dialogManager.requestDialogNoFile(22);
                }
                // Clearing data keeps the install branch below from treating the challenge URL as
                // a codec source.
                data = null;
            }
            if (!this.finishing) {
                setContentView(R.layout.codecs);
                if (savedInstanceState != null) {
                    this.installSuccess = savedInstanceState.getBoolean("installSuccess", false);
                }
                this.installer = new CodecInstaller(this, this);
                this.codecAdapter = new CodecListAdapter(this);
                ListView listView = (ListView) findViewById(R.id.codeclist);
                listView.setOnItemClickListener(this);
                listView.setAdapter(this.codecAdapter);
                registerForContextMenu(listView);
                refreshCodecs();
                // Only a fresh start with non-challenge data installs from the URI, and only for
                // licensed users. Others get dialog 22.
                if (!(savedInstanceState != null || data == null)) {
                    Log.debug(TAG, "External codec install: " + data);
                    if (this.settings.isLicensed()) {
                        this.installer.installFromUri(data);
                    } else {
                        this.dialogManager.requestDialogNoFile(22);
                    }
                }
                if (openIntent) {
                    View button = findViewById(R.id.close);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new BackClickListener(this));
                }
            }
        } else {
            this.finishing = true;
            this.dialogManager.showToastMessage("External codecs not enabled in this build");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.resumeClient(!this.finishing);
    }

    private static boolean isCodecSiteUri(Uri uri) {
        Uri site = Config.getCodecsUri();
        String scheme = uri.getScheme();
        // The host comparison ignores case. A null configured URI or host rejects every redirect.
        return site != null && site.getHost() != null && site.getHost().equalsIgnoreCase(uri.getHost())
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("installSuccess", this.installSuccess);
    }

    private void refreshCodecs() {
        // The adapter is cleared first, so a refresh never duplicates rows. Installed codecs are
        // listed before available ones.
        this.codecAdapter.clear();
        loadCodecsFrom(Config.getCodecDir(this), true);
        loadCodecsFrom(Config.codecDir, false);
        this.codecAdapter.notifyDataSetChanged();
    }

    private void loadCodecsFrom(File codecDir, boolean installed) {
        // listFiles returns null for a missing or unreadable folder, which is treated as empty.
        File[] codecs = codecDir.listFiles();
        if (codecs != null) {
            for (File codec : codecs) {
                try {
                    this.codecAdapter.addCodec(new CodecItem(codec, installed));
                } catch (CodecException e) {
                    // A bad file is reported by toast and skipped, so one invalid codec does not
                    // stop the rest from loading.
                    this.dialogManager.showToastMessage(((getString(R.string.err_invalid_codec) + " " + codec.getName()) + " - ") + e.getMessage());
                } catch (IOException e2) {
                    this.dialogManager.showToastMessage(((getString(R.string.err_invalid_codec) + " " + codec.getName()) + " - ") + e2.getMessage());
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The trailing "more" row gets no menu. Other rows offer uninstall or install depending on
        // their state, plus info when the codec has a URI.
        if (!this.codecAdapter.isMoreItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position)) {
            CodecItem item = (CodecItem) this.codecAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (item.installed) {
                menu.add(0, 2, 0, R.string.uninstall);
            } else {
                menu.add(0, 1, 0, R.string.install);
            }
            if (item.info.uri != null) {
                menu.add(0, 3, 0, R.string.info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        CodecItem codec = (CodecItem) this.codecAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case 1:
                // Installing needs a license, but uninstalling does not.
                if (this.settings.isLicensed()) {
                    this.installer.extractCodec(codec.file, codec.info);
                } else {
                    this.dialogManager.requestDialogNoFile(22);
                }
                return true;
            case 2:
                if (this.installer.uninstallCodec(codec.file, codec.info)) {
                    this.dialogManager.showToast(R.string.codec_uninstalled);
                    refreshCodecs();
                    this.audioClient.applyFlags(true);
                } else {
                    this.dialogManager.showToast(R.string.err_uninstall_codec);
                }
                return true;
            case 3:
                startActivity(new Intent("android.intent.action.VIEW", codec.info.uri));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The "more" row opens the codec site, and a codec row opens the same context menu as a
        // long press.
        if (this.codecAdapter.isMoreItem(position)) {
            startActivity(new Intent("android.intent.action.VIEW", Config.getCodecsUri()));
        } else {
            view.showContextMenu();
        }
    }

    @Override
    public final void onInstallResult(int result, CodecInfo codecInfo) {
        String[] mimetypes = null;
        this.dialogManager.dismissProgress(21);
        // Each negative result maps to its own alert and 1 means success. Any other value only
        // dismisses the progress dialog.
        switch (result) {
            case -5:
                this.dialogManager.showAlertWithResource(2, R.string.err_not_a_codec, null, R.string.err_not_a_codec_help);
                return;
            case -4:
                this.dialogManager.showAlertWithResource(2, R.string.err_incompatible_codec, null, R.string.err_upgrade_help);
                return;
            case -3:
                this.dialogManager.showAlertWithResource(2, R.string.err_install_codec, null, R.string.err_install_codec_help);
                return;
            case -2:
                this.dialogManager.showAlertWithResource(2, R.string.err_verify_codec, null, R.string.err_verify_codec_help);
                return;
            case -1:
                this.dialogManager.showAlertWithResource(2, R.string.err_import_codec, null, R.string.err_import_codec_help);
                return;
            case 1:
                this.dialogManager.showToast(R.string.codec_installed);
                refreshCodecs();
                this.audioClient.applyFlags(true);
                if (codecInfo != null) {
                    mimetypes = CodecInstaller.getMimeTypes(codecInfo.id);
                }
                // openFileStore(3) fails without a message, so a missing store just skips
                // clearing. Each mime type is cleared separately, and failures are only logged.
                if (mimetypes != null && openFileStore(3)) {
                    for (String mimetype : mimetypes) {
                        try {
                            this.fileStore.clearMimetype(mimetype);
                        } catch (FileStoreError e) {
                            Log.debugWithThrowable(TAG, "Failed to clear by mimetype " + mimetype + " upon codec installation", e);
                        }
                    }
                }
                this.installSuccess = true;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onInstallStarted() {
        // Dialog 21 is shared: this shows "verifying" with no progress (-1), progress switches it
        // to "installing", and the result dismisses it.
        this.dialogManager.showProgressOptional(21, R.string.verifying_codec, -1, false);
    }

    @Override
    public final void onInstallProgress(int progress) {
        this.dialogManager.showProgressOptional(21, R.string.installing_codec, progress, false);
    }
}
