/*
 * Listener shared by both spinners of a SpinnerPair. It passes each selection to the caller's
 * listener, then selects the same index on the other spinner.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

final class SpinnerSelectionSync implements AdapterView.OnItemSelectedListener {
	private final SpinnerPair pair;

	SpinnerSelectionSync(final SpinnerPair pair) {
		this.pair = pair;
	}

	public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (pair.userSelectionListener != null) {
			pair.userSelectionListener.onItemSelected(arg0, arg1, arg2, arg3);
		}

		final Spinner other;
		if (arg0 == pair.portView) {
			other = (Spinner) pair.landView;
		} else {
			other = (Spinner) pair.portView;
		}
		// Mirroring can make the other spinner report its own selection, so the caller's listener
		// may see the same index from both spinners.
		other.setSelection(arg2);
	}

	public final void onNothingSelected(AdapterView<?> arg0) {}
}
