/*
 * Web view client for the documentation screen: load errors become a long toast, and http or https
 * links are handed to an ACTION_VIEW intent instead of loading in the view.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class DocumentationWebClient
  extends WebViewClient
{
  final DocumentationActivity activity;

  DocumentationWebClient(DocumentationActivity o)
  {
    activity = o;
  }

  /**
   * Load errors are shown as a long toast.
   */
  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    activity.dialogManager.showToastText(description, true);
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    // Returning true tells the web view the load is handled; false lets it load any other scheme
    // itself.
    if (scheme.equals("http") || scheme.equals("https"))
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(intent);
      return true;
    }
    return false;
  }
}
