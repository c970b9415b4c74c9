package com.dorlalin.free.tapemachine.view;

import android.view.View;

/**
 * The Interface SoundViewListener.
 */
public interface SoundViewListener {

	/**
	 * On toggle play.
	 *
	 * @param showControls the show controls
	 */
	public void onTogglePlay(boolean showControls);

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
	 * @param panelView the panel view
	 * @param visible the visible
	 */
	void onPanelChanged(View panelView, boolean visible);
	
}
