/*
 * Shows a playback clock as two text views inflated from a layout: one shows the position alone,
 * and the other shows "position / duration". Both setters format into one static StringBuilder,
 * copy it into a static char array and pass that array to the TextView. Every instance shares
 * these buffers, so calls must not overlap across threads.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.TextUtil;

public class ClockView extends LinearLayout {
  /**
   * Fixed capacities: the formatted position must fit in 16 chars and the combined
   * position/duration text in 32, or getChars throws IndexOutOfBoundsException.
   */
  private static char[] positionChars = new char[16];
  private static char[] durationChars = new char[32];
  private static StringBuilder textBuilder = new StringBuilder();

  private TextView positionView;
  private TextView durationView;

  public ClockView(Context context) {
    this(context, null);
  }
  
  public ClockView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.clock, this);
    positionView = (TextView)findViewById(R.id.clock_position);
    durationView = (TextView)findViewById(R.id.clock_duration);
  }
  

  public final void setPosition(float secs) {
    // The shared builder still holds text from the previous call of either setter on any instance,
    // so it is emptied first.
    textBuilder.delete(0, textBuilder.length());
    TextUtil.appendTimecode(textBuilder, secs, true);
    textBuilder.getChars(0, textBuilder.length(), positionChars, 0);
    // Only the first length() chars are shown, because the array tail may still hold text from a
    // longer earlier value.
    positionView.setText(positionChars, 0, textBuilder.length());
  }

  public final void setPositionAndDuration(float pos, float dur) {
    textBuilder.delete(0, textBuilder.length());
    TextUtil.appendTimecode(textBuilder, pos, false);
    textBuilder.append(" / ");
    // A negative duration is shown as a dashed placeholder instead of being formatted.
    if (dur < 0.f) {
      textBuilder.append("--:--:--");
    } else {
      TextUtil.appendTimecode(textBuilder, dur, false);
    }
    textBuilder.getChars(0, textBuilder.length(), durationChars, 0);
    durationView.setText(durationChars, 0, textBuilder.length());
  }
}
