package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Shows a bundled HTML page given as the Intent's data URI in a WebView. Started without a URI, it
 * finishes at once.
 */
public class DocumentationActivity extends BaseActivity {
  private static final String TAG = DocumentationActivity.class.getSimpleName();

  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.docview);
    webView = (WebView) findViewById(R.id.webview);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setBackgroundColor(Color.BLACK);
    webView.setWebViewClient(new DocumentationWebClient(this));

    // On recreation the WebView's saved page and history are restored, so the start page is not
    // loaded again and Back still works after rotation.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      Uri url = getIntent().getData();
      if (url != null) {
        String path = url.toString();
        Log.debug(TAG, "Showing: " + path);
        webView.loadUrl(path);
      } else {
        finish();
      }
    }
  }

  /**
   * Builds the asset URI of the subfolder of the given asset folder that matches the current
   * country, falling back to "en" when there is none.
   * 
   * @param ctx context used to access the assets
   * @param folder asset folder to look in
   * @return URI builder pointing at the localized folder, null if the folder can't be listed
   */
  private static Uri.Builder buildLocalizedUri(Context ctx, String folder) {
    AssetManager assets = ctx.getAssets();
    String[] children;
    try {
      children = assets.list(folder);
    } catch (IOException e) {
      Log.debugWithThrowable(TAG, e.getMessage(), e);
      return null;
    }
    Uri.Builder uriBuilder = Uri.fromFile(new File("/android_asset", folder)).buildUpon();
    // Subfolders are matched against the country code, ignoring case, so "DE" matches "de". The
    // first match wins. With no match "en" is appended without checking that it exists.
    String country = Locale.getDefault().getCountry();
    int i = 0;
    while (true) {
      if (i >= children.length) {
        uriBuilder.appendPath("en");
        break;
      }
      if (children[i].equalsIgnoreCase(country)) {
        uriBuilder.appendPath(children[i]);
        break;
      }
      i++;
    }
    return uriBuilder;
  }

  /**
   * Opens the localized manual in this activity, if the manual assets can be found.
   * 
   * @param ctx context used to start the activity
   */
  public static void launch(Context ctx) {
    Uri.Builder uriBuilder = buildLocalizedUri(ctx, "manual");

    if (uriBuilder != null) {
      uriBuilder.appendPath("index.html");
      Intent in = new Intent(ctx, DocumentationActivity.class);
      in.setData(uriBuilder.build());
      ctx.startActivity(in);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    // Only the first Back press steps back through page history. Repeats, or Back with no history,
    // go to the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && webView.canGoBack()) {
      webView.goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keeps the WebView state for onCreate to restore.
    webView.saveState(outState);
  }
}
