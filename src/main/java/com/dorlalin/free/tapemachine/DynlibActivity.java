/*
 * Shows the engine storage's status text and a checkbox bound to the user-libs setting. Each time
 * the engine becomes ready the text is refreshed, and engine errors appear as short toasts.
 */
package com.dorlalin.free.tapemachine;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;

public class DynlibActivity extends AudioActivity {
  private TextView versionsText;
  CheckBox enabledBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dynlib);

    versionsText = (TextView) findViewById(R.id.dynlib_versions);
    enabledBox = (CheckBox) findViewById(R.id.dynlib_enabled);
    // The box starts from the stored setting; clicks go to a DynlibCheckListener that is given
    // this activity.
    enabledBox.setChecked(settings.isUserLibs());
    enabledBox.setOnClickListener(new DynlibCheckListener(this));
  }

  /** {@inheritDoc} */
  @Override
  public final void onEngineReady(AudioEngineProxy engine, int sampleRate, boolean justStarted) {
    // The text is refreshed each time the engine is ready.
    versionsText.setText(engine.storage.getStatusText());
  }

  /** {@inheritDoc} */
  @Override
  public final void onError(AudioEngineError error) {
    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show();
  }
}
