package com.dorlalin.free.tapemachine.dialog;

import android.view.View;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;

/**
 * Folder button present in both orientations; setText keeps their labels equal.
 */
final class TextPair extends ViewPair {
	TextPair(final View parent) {
		super(parent, R.id.folder_button_port, R.id.folder_button_land);
	}

	public final void setText(final CharSequence text) {
		((TextView) portView).setText(text);
		((TextView) landView).setText(text);
	}
}
