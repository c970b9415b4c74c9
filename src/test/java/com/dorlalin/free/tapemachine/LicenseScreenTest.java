/*
 * Starts a local licence server on a system-chosen port for each test, points the app at it
 * through the tapemachine.server system property, and opens the licence screen from an ACTION_VIEW
 * link to that server's /register path. Each test then drives the screen's buttons and checks the
 * refusal message, the tidied key, and the buy, recover-key and reinstall links, whose URIs must
 * all begin with the server's base URI. tearDown clears the property and stops the server, so
 * every test gets its own server.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.engine.AudioStorage;

import licenseserver.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Licence screen, opened by a register link, against the licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseScreenTest {
    private LicenseServer server;
    private LicenseActivity activity;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which baseUri() then reports; the other two
        // arguments are passed as they stand.
        server = LicenseServer.start(0, 1, "1.0");
        // Set before the activity is built, because setup() below runs its creation at once and
        // the links it composes use this base.
        System.setProperty("tapemachine.server", server.baseUri());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric then refuses any bind to the engine service action, so the licence screen
        // runs here without the engine.
        shadowOf(app).declareActionUnbindable("com.dorlalin.free.tapemachine.engine.IAudioService");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUri() + "/register"));
        // The link intent is handed to the activity as its launch intent, as a register link
        // opened from a browser would be.
        activity = Robolectric.buildActivity(LicenseActivity.class, link).setup().get();
    }

    @After public void tearDown() {
        System.clearProperty("tapemachine.server");
        server.stop();
    }

    @Test public void submittedKeyIsRefused() throws Exception {
        // The key editor must be opened first, or the key field and register button are not the
        // ones in use.
        activity.findViewById(R.id.license_open_editor).performClick();
        ((EditText) activity.findViewById(R.id.license_key_edit)).setText(" abcd-efgh ");
        activity.findViewById(R.id.license_register).performClick();
        TextView error = activity.findViewById(R.id.license_error);
        // The server answers on another thread, so this polls up to 250 times at 20 ms, about 5
        // seconds, and idles the main looper each time so the reply posted back to the UI is
        // handled.
        for (int i = 0; i < 250 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.license_bad_key), error.getText().toString());
        // The typed " abcd-efgh " comes back trimmed and upper-cased, so the key is tidied before
        // it is sent and is left in the field after the refusal.
        assertEquals("ABCD-EFGH", ((EditText) activity.findViewById(R.id.license_key_edit)).getText().toString());
    }

    /**
     * With nothing typed, register does nothing: no dialog opens, the editor stays visible, and
     * the error line stays invisible rather than gone, keeping its place in the layout.
     */
    @Test public void emptyKeyIsIgnored() {
        activity.findViewById(R.id.license_open_editor).performClick();
        activity.findViewById(R.id.license_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_edit).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.license_error).getVisibility());
    }

    @Test public void buyAndRecoverKeyOpenBuyPage() {
        activity.findViewById(R.id.license_buy).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The buy link carries the flavour and distributor query parameters, and then the
        // installed version code read from the activity's settings.
        assertTrue(uri.toString().startsWith(server.baseUri() + "/buy?flavour=lite&distributor=mkt"));
        assertEquals("" + activity.settings.versionCode, uri.getQueryParameter("version_code"));
        // Recover-key opens the same buy page, told apart only by its action parameter.
        activity.findViewById(R.id.license_recover_key).performClick();
        Uri recover = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(recover.toString().startsWith(server.baseUri() + "/buy?flavour=lite&distributor=mkt"));
        assertEquals("recover-key", recover.getQueryParameter("action"));
    }

    @Test public void integrityErrorOffersReinstall() {
        // The storage error is fed in directly, and the reinstall offer is then looked up under
        // dialog id 36.
        activity.onStorageError(AudioStorage.ERROR_INTEGRITY);
        Dialog offer = shadowOf(activity).getDialogById(36);
        assertTrue(Start.texts(offer.getWindow().getDecorView()).contains(activity.getString(R.string.err_integrity)));
        assertTrue(Start.click(offer.getWindow().getDecorView(), activity.getString(R.string.reinstall)));
        // The reinstall click is handled through the main looper, so it is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Uri get = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(get.toString().startsWith(server.baseUri() + "/get?flavour=lite&distributor=mkt"));
    }
}
