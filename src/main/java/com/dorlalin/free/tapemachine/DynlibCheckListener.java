package com.dorlalin.free.tapemachine;

import android.view.View;

final class DynlibCheckListener
  implements View.OnClickListener
{
  final DynlibActivity activity;

  DynlibCheckListener(DynlibActivity o)
  {
    activity = o;
  }

  @Override
  public final void onClick(View v)
  {
    // Saves the checkbox state first, then restarts the engine so the libraries are loaded again.
    activity.settings.setUserLibs(activity.enabledBox.isChecked());
    activity.audioClient.applyFlags(true);
  }
}
