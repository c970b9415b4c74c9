/*
 * Pair of format spinners, one per orientation, that share one adapter and stay on the same
 * selection. One SpinnerSelectionSync is installed on both spinners. It forwards selections to the
 * caller's listener and copies the index to the other spinner.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.dorlalin.free.tapemachine.R;

final class SpinnerPair extends ViewPair {
	AdapterView.OnItemSelectedListener userSelectionListener;
	private AdapterView.OnItemSelectedListener syncListener = new SpinnerSelectionSync(this);

	SpinnerPair(final View parent) {
		super(parent, R.id.dlg_formats_port, R.id.dlg_formats_land);
	}

	final void setAdapter(final SpinnerAdapter adapter) {
		((Spinner) portView).setAdapter(adapter);
		((Spinner) landView).setAdapter(adapter);
	}

	/**
	 * Reads the portrait spinner only. After setAdapter it holds the same adapter as the landscape
	 * spinner.
	 */
	final SpinnerAdapter getAdapter() {
		return ((Spinner) portView).getAdapter();
	}

	/**
	 * The caller's listener is stored rather than installed, so it is reached only through the
	 * sync listener on either spinner.
	 */
	final void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener l) {
		userSelectionListener = l;
		((Spinner) portView).setOnItemSelectedListener(syncListener);
		((Spinner) landView).setOnItemSelectedListener(syncListener);
	}

	final void setSelection(final int index) {
		((Spinner) portView).setSelection(index);
		((Spinner) landView).setSelection(index);
	}
}
