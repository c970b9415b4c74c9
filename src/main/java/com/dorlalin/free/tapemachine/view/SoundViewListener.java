package com.dorlalin.free.tapemachine.view;

import android.view.View;

/**
 * The Interface SoundViewListener.
 */
public interface SoundViewListener {

	/**
	 * On toggle play.
	 *
	 * @param doubleTap true for a double tap, false for a single tap
	 */
	public void onTogglePlay(boolean doubleTap);

    /**
     * Seek by an offset.
     * 
     * @param amount the amount
     */
	void onSeek(long amount);

	/**
	 * On range changed.
	 */
	void onRangeChanged();

	/**
	 * On panel changed.
	 *
	 * @param button the control button clicked
	 * @param longClick true for a long click
	 */
	void onPanelChanged(View button, boolean longClick);
	
}
