/*
 * Lets the user activate a license key and shows whether the app is licensed, switching among
 * three panels: choice, key editor and success. A key from a "register" link's key query parameter
 * is sent at once. activateKey sends the key, device identifier and app version as an "activate"
 * RPC while progress dialog 21 shows. The RPC client answers through onResponse or onError, and
 * both dismiss that dialog. A returned code is stored through settings.activateLicense, and the
 * audio client's flags are then applied either at once or later in onServiceConnected through
 * pendingActivation.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.engine.IAudioService;
import com.dorlalin.free.tapemachine.engine.LicenseChecker;
import com.dorlalin.util.rpc.RpcClient;
import com.dorlalin.util.rpc.RpcException;
import com.dorlalin.util.rpc.RpcIoException;
import com.dorlalin.util.rpc.RpcListener;
import com.dorlalin.util.rpc.RpcProtocolException;
import com.dorlalin.util.rpc.RpcRequest;
import com.dorlalin.util.rpc.RpcServerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage license key registration
 */
public class LicenseActivity extends AudioActivity implements RpcListener {
    
    private static final String TAG = LicenseActivity.class.getSimpleName();
    
    private TextView licenseKeyText;
    private TextView licenseErrorText;
    EditText licenseKeyEdit;
    private View successView;
    private View editView;
    private View choiceView;
    
    private RpcClient licenseClient;
    /**
     * Set to true only when the activity was opened by a URI whose last path segment is
     * "register".
     */
    boolean fromRegisterLink;
    /**
     * Set when activation succeeds before the audio client is ready; onServiceConnected applies
     * the flags and clears it.
     */
    private boolean pendingActivation;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before any request is sent, so every answer reaches onResponse or
        // onError here.
        licenseClient = new RpcClient(Config.buildRpcUri());
        licenseClient.setListener(this);
        setContentView(R.layout.license);
        licenseKeyEdit = (EditText) findViewById(R.id.license_key_edit);
        licenseKeyText = (TextView) findViewById(R.id.license_key);
        licenseErrorText = (TextView) findViewById(R.id.license_error);
        successView = findViewById(R.id.license_success);
        editView = findViewById(R.id.license_edit);
        choiceView = findViewById(R.id.license_choice);
        findViewById(R.id.license_register).setOnClickListener(new LicenseSubmitListener(this));
        findViewById(R.id.close).setOnClickListener(new LicenseCloseListener(this));
        findViewById(R.id.license_open_editor).setOnClickListener(new LicenseOpenEditorListener(this));
        findViewById(R.id.license_buy).setOnClickListener(new LicenseBuyListener(this));
        findViewById(R.id.license_recover_key).setOnClickListener(new RecoverKeyListener(this));
        Intent i = getIntent();
        Uri uri = i.getData();
        String urlKey = null;
        // For a register link, the editor is first filled with the link's key, or left empty with
        // no error shown, and a present key is activated immediately.
        if (uri != null && uri.getLastPathSegment().equals("register")) {
            fromRegisterLink = true;
            urlKey = uri.getQueryParameter("key");
            showEditPanel(urlKey, 0);
            if (urlKey != null) {
                activateKey(urlKey);
            }
        }
        // A register link without a key also falls through here, so the editor it opened is
        // replaced by the success or choice panel.
        if (urlKey == null) {
            String licenseKey = settings.getLicenseKey();
            // The success panel needs both a stored key and the licensed state; a stored key alone
            // still shows the choice panel.
            if (licenseKey != null && settings.isLicensed()) {
                showSuccess(licenseKey);
            } else {
                successView.setVisibility(View.GONE);
                editView.setVisibility(View.GONE);
                choiceView.setVisibility(View.VISIBLE);
            }
        }
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        licenseClient.stop();
    }

    
    /**
     * Every parameter is a string, so the version code is converted by concatenation, for example
     * 42 becomes "42"; dialog 21 stays up until onResponse or onError dismisses it.
     */
    final void activateKey(String licenseKey) {
        RpcRequest request = new RpcRequest("activate");
        request.addParam("license_key", licenseKey);
        request.addParam("device_id", LicenseChecker.getDeviceIdentifier(this));
        request.addParam("version_name", settings.versionName);
        request.addParam("version_code", settings.versionCode + "");
        licenseClient.send(request);
        dialogManager.showProgressDialog(21, R.string.license_activating, -1);
    }
    
    
    /**
     * errorMessage is a string resource id, and 0 means no error; the error text is then made
     * INVISIBLE, not GONE, so the panel keeps its space.
     */
    final void showEditPanel(String key, int errorMessage) {
        successView.setVisibility(View.GONE);
        editView.setVisibility(View.VISIBLE);
        choiceView.setVisibility(View.GONE);
        licenseKeyEdit.setText(key == null ? "" : key);
        if (errorMessage != 0) {
            licenseErrorText.setText(errorMessage);
            licenseErrorText.setVisibility(View.VISIBLE);
        } else {
            licenseErrorText.setVisibility(View.INVISIBLE);
        }
    }

    
    private void showSuccess(String key) {
        successView.setVisibility(View.VISIBLE);
        editView.setVisibility(View.GONE);
        choiceView.setVisibility(View.GONE);
        licenseKeyText.setText(key);
    }

    
    /**
     * Finishes an activation that onResponse could not complete because the audio client was not
     * ready yet.
     */
    @Override
    public final void onServiceConnected(IAudioService service) {
        if (pendingActivation) {
            audioClient.applyFlags(true);
            pendingActivation = false;
        }
    }
    

    /**
     * Success needs a non-null answer, a "code" string and a true result from
     * settings.activateLicense; a JSONException, for example when "code" is absent, leaves success
     * false and leads to the internal-error alert.
     */
    @Override
    public final void onResponse(RpcRequest request, JSONObject answer) {
        dialogManager.dismissProgress(21);
        boolean success = false;
        if (answer != null) {
            try {
                String signature = answer.getString("code");
                if (signature != null) {
                    // The key is read back from the request, not the editor, so the stored key is
                    // exactly the one that was sent.
                    String key = request.getParam("license_key");
                    success = settings.activateLicense(key, signature);
                    if (success) {
                        // When the client is not ready, only the flag is set here and the success
                        // panel is not shown by this method.
                        if (audioClient.isReady()) {
                            showSuccess(key);
                            audioClient.applyFlags(true);
                        } else {
                            pendingActivation = true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        if (!success) {
            dialogManager.showAlertWithResource(2, R.string.license_internal_error, null, 
                    R.string.license_internal_error_help);
        }
    }

    
    /**
     * rethrowTyped turns the generic exception into its specific type so the matching catch picks
     * the message: I/O gives the network alert and protocol gives the internal alert.
     */
    @Override
    public final void onError(RpcRequest request, RpcException e) {
        dialogManager.dismissProgress(21);
        try {
            e.rethrowTyped();
        } catch (RpcIoException ex) {
            dialogManager.showAlertWithResource(2, R.string.license_net_error, null, 
                    R.string.license_net_error_help);
        } catch (RpcProtocolException ex) {
            dialogManager.showAlertWithResource(2, R.string.license_internal_error, null, 
                    R.string.license_internal_error_help);
        } catch (RpcServerException ex) {
            // xlateSuccess records whether the server's error name was recognised; a null or
            // unknown name falls back to the internal-error alert.
            boolean xlateSuccess = true;
            String name = ex.getMessage();
            if (name != null) {
                if (name.equals("KEY_ERROR")) {
                    // A rejected key reopens the editor with the key that was sent and the bad-key
                    // message, instead of an alert.
                    showEditPanel(request.getParam("license_key"), R.string.license_bad_key);
                } else if (name.equals("QUOTA_ERROR")) {
                    dialogManager.showAlertWithResource(2, R.string.license_over_quota, null, 
                            R.string.license_over_quota_help);
                } else if (name.equals("VERSION_ERROR")) {
                    dialogManager.showAlertWithResource(2, R.string.license_version_error, null, 
                            R.string.license_version_error_help);
                } else {
                    xlateSuccess = false;
                }
            } else {
                xlateSuccess = false;
            }
            if (!xlateSuccess) {
                dialogManager.showAlertWithResource(2, R.string.license_internal_error, null, 
                        R.string.license_internal_error_help);
            }
        }
    }
    
}
