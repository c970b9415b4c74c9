/*
 * Opens the credits and manual screens from the recorder's menu through
 * SettingsScreenTest.recorderMenu, and follows their links under Robolectric. Credits rows open a
 * web page or DynlibActivity. That screen's checkbox turns on user libraries, and the engine then
 * reports its library versions again. The manual loads a page bundled in the app's assets and
 * sends outside links to another activity. Start.shutdown runs after every test.
 */
package com.dorlalin.free.tapemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Credits rows and links, the library screen's switch, and the manual with its links, each opened from the recorder's menu. */
@RunWith(RobolectricTestRunner.class)
public class CreditsManualTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        Start.shutdown();
    }

    @Test public void creditRowsOpenLinksAndLibraryScreen() throws Exception {
        // recorderMenu picks the menu item on a recorder; the credits screen is then built from
        // the intent the recorder started.
        Intent open = shadowOf(SettingsScreenTest.recorderMenu(R.id.menu_credits).get()).getNextStartedActivity();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, open).setup().get();
        ListView list = credits.findViewById(R.id.creditlist);
        // Row 1 opens the acid_ludic_url page.
        list.performItemClick(null, 1, 1);
        assertEquals(Uri.parse(credits.getString(R.string.acid_ludic_url)),
                shadowOf(credits).getNextStartedActivity().getData());
        // Row 3 starts DynlibActivity within this app, checked by class name.
        list.performItemClick(null, 3, 3);
        Intent lib = shadowOf(credits).getNextStartedActivity();
        assertEquals(DynlibActivity.class.getName(), lib.getComponent().getClassName());

        // not setup(): the service gets its start command (Start.pump) before the binding
        DynlibActivity dynlib = Robolectric.buildActivity(DynlibActivity.class, lib).create().start().resume().get();
        TextView versions = dynlib.findViewById(R.id.dynlib_versions);
        // Polls up to 250 rounds of Start.pump(40) until the engine's version text arrives, and
        // stops early once any text shows.
        for (int i = 0; i < 250 && versions.getText().length() == 0; i++) Start.pump(40);
        assertTrue(versions.getText().toString().contains("libsndfile"));
        // Cleared so the next wait is met only by a new report.
        versions.setText("");
        // The click checks the box and also stores isUserLibs in AppPreferences, as the two
        // asserts below show.
        dynlib.findViewById(R.id.dynlib_enabled).performClick();
        assertTrue(((CheckBox) dynlib.findViewById(R.id.dynlib_enabled)).isChecked());
        assertTrue(new AppPreferences(app).isUserLibs());
        // the engine restarts with the user libraries and reports its versions again
        for (int i = 0; i < 250 && versions.getText().length() == 0; i++) Start.pump(40);
        assertTrue(versions.getText().toString().contains("libsndfile"));
    }

    @Test public void manualShowsAssetAndLinksOpenBrowser() throws Exception {
        Intent open = shadowOf(SettingsScreenTest.recorderMenu(R.id.menu_manual).get()).getNextStartedActivity();
        // The recorder menu opens the English manual as a file URL inside the app's assets.
        assertEquals("file:///android_asset/manual/en/index.html", open.getData().toString());
        DocumentationActivity doc = Robolectric.buildActivity(DocumentationActivity.class, open).setup().get();
        WebView web = doc.findViewById(R.id.webview);
        // The WebView was told to load exactly that URL.
        assertEquals(open.getData().toString(), shadowOf(web).getLastLoadedUrl());
        // the page the WebView loads, read from the app's package
        try (java.io.InputStream page = doc.getAssets().open(open.getData().getPath().substring("/android_asset/".length()))) {
            // Reading the asset proves the URL names a real HTML page in the package.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html"));
        }
        // true means the WebView doesn't load the link itself; the activity starts a VIEW intent
        // for it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/help"));
        assertEquals(Uri.parse("http://app.example/help"), shadowOf(doc).getNextStartedActivity().getData());
    }
}
