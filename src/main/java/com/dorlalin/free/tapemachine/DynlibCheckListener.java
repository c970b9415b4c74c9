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
    // Saves the checkbox state first, then calls the loader's finish with true.
    activity.settings.setEnabled(activity.enabledBox.isChecked());
    activity.libLoader.finish(true);
  }
}
