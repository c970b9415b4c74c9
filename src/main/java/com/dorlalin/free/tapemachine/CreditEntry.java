/*
 * Holds one row of a credits list: either a title and detail resolved from string resources plus a
 * plain subtitle, or an intent shown with the library row layout.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.content.res.Resources;

public final class CreditEntry
{
  final CreditsAdapter owner;
  public String title;
  public String subtitle;
  public String detail;
  public Intent intent;
  public int layoutId;

  /**
   * This form leaves intent null and layoutId at 0.
   */
  public CreditEntry(CreditsAdapter o, int title, String subtitle, int detail)
  {
    owner = o;
    Resources res = owner.context.getResources();
    this.title = res.getString(title);
    this.subtitle = subtitle;
    this.detail = res.getString(detail);
  }

  public CreditEntry(CreditsAdapter o, Intent intent)
  {
    owner = o;
    layoutId = R.layout.credits_lib;
    this.intent = intent;
  }
}
