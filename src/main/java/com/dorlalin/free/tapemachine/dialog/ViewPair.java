/*
 * Keeps a portrait view and a landscape view in step. showView gives one of them the chosen
 * visibility mode and hides the other. Enabling and click listeners are applied to both views. A
 * new pair starts by showing the portrait view.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.res.Configuration;
import android.view.View;

class ViewPair {
	// 1 shows the portrait view, anything else the landscape view
	protected int activeIndex = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Visibility given to the shown view. setDisplayMode changes it and re-applies it to the
	 * active view; INVISIBLE keeps the view's space, while GONE removes it.
	 */
	protected int visibilityMode = View.VISIBLE;
	protected View portView;
	protected View landView;

	ViewPair(final View parent, final int portId, final int landId) {
		// Both ids must exist under parent, because every method uses both views without checking
		// for null.
		this(parent.findViewById(portId), parent.findViewById(landId));
	}

	private ViewPair(final View portView, final View landView) {
		this.portView = portView;
		this.landView = landView;
		showView(activeIndex);
	}

	final void setEnabled(final boolean enabled) {
		portView.setEnabled(enabled);
		landView.setEnabled(enabled);
	}

	final void setDisplayMode(final int visibility) {
		visibilityMode = visibility;
		showView(activeIndex);
	}

	final void showView(final int index) {
		activeIndex = index;
		if (index == Configuration.ORIENTATION_PORTRAIT) {
			landView.setVisibility(View.GONE);
			portView.setVisibility(visibilityMode);
		} else {
			portView.setVisibility(View.GONE);
			landView.setVisibility(visibilityMode);
		}
	}

	final void setOnClickListener(final View.OnClickListener listener) {
		portView.setOnClickListener(listener);
		landView.setOnClickListener(listener);
	}
}
