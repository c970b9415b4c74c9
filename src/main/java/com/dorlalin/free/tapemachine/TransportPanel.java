/*
 * Wires the play/pause, record, previous and next buttons to listener objects that call
 * RecorderControls, with separate short-press and long-press actions. Every setter stores one flag
 * and then redraws all the buttons from state, looping, ready and sessionActive. The class is also
 * a Handler: in monitor state it reposts message 1 to itself so that the play icon alternates, and
 * each redraw cancels that loop first.
 */
package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.view.ExponentButton;

/**
 * Panel to handle buttons and their listeners to control the {@link AudioProcess}
 *
 */
public final class TransportPanel extends Handler {
	/**
	 * Package-visible so that the listener classes can reach it as owner.controller.
	 */
	RecorderControls controller;
	private ExponentButton playPauseButton;
	private ExponentButton recordButton;
	private ExponentButton prevButton;
	private ExponentButton nextButton;
	/**
	 * Whether the blinking play icon currently shows its "on" image.
	 */
	private boolean blinking;
	private boolean looping;
	/**
	 * Starts false, so until setReady(true) only the record button can be enabled, and only while
	 * the session is active and the state is pause.
	 */
	private boolean ready;
	private boolean sessionActive = true;
	/**
	 * Starts in pause, which with ready false leaves only the record button enabled.
	 */
	private int state = AudioProcess.STATE_PAUSE;

	/**
	 * The view must contain all four button ids; each one gets a click listener and a long-click
	 * listener.
	 */
	public TransportPanel(View v, RecorderControls controller) {
		this.controller = controller;
		playPauseButton = (ExponentButton) v
				.findViewById(R.id.control_playpause);
		recordButton = (ExponentButton) v.findViewById(R.id.control_rec);
		prevButton = (ExponentButton) v.findViewById(R.id.control_prev);
		nextButton = (ExponentButton) v.findViewById(R.id.control_next);

		playPauseButton.setOnClickListener(new PlayClickListener(this));
		playPauseButton.setOnLongClickListener(new PlayLongClickListener(this));
		recordButton.setOnClickListener(new RecordClickListener(this));
		recordButton.setOnLongClickListener(new RecordLongClickListener(this));
		prevButton.setOnClickListener(new PrevClickListener(this));
		prevButton.setOnLongClickListener(new PrevLongClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));
		nextButton.setOnLongClickListener(new NextLongClickListener(this));
	}

	public void setState(int value) {
		state = value;
		updateButtons();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		updateButtons();
	}

	public void setSessionActive(boolean active) {
		sessionActive = active;
		updateButtons();
	}

	/**
	 * Rebuilds every button from state, looping, ready and sessionActive; blinking is reset first
	 * and restarted only in monitor state.
	 */
	private void updateButtons() {
		// Cancels any pending blink tick and restores the plain play icon before the state
		// branches below redraw the buttons.
		setBlinking(false);
		playPauseButton.setEnabled(true);
		// Pause and playback show the looping flag as the play button's badge; they differ only in
		// the play or pause icon.
		if (state == AudioProcess.STATE_PAUSE) {
			playPauseButton.setIconResource(R.drawable.media_play);
			playPauseButton.setBadgeEnabled(true);
			playPauseButton.setBadgeSelected(looping);
			recordButton.setIconResource(R.drawable.media_rec);
			recordButton.setEnabled(true);
			recordButton.setBadgeEnabled(true);
			recordButton.setPressed(false);
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
		} else if (state == AudioProcess.STATE_PLAYBACK) {
			playPauseButton.setIconResource(R.drawable.media_pause);
			playPauseButton.setBadgeEnabled(true);
			playPauseButton.setBadgeSelected(looping);
			recordButton.setIconResource(R.drawable.media_rec);
			recordButton.setEnabled(true);
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
		} else if (state == AudioProcess.STATE_RECORD) {
			playPauseButton.setIconResource(R.drawable.media_pause);
			playPauseButton.setBadgeEnabled(false);
			recordButton.setIconResource(R.drawable.media_rec_on);
			recordButton.setEnabled(false);

			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		} else if (state == AudioProcess.STATE_MONITOR) {
			recordButton.setIconResource(R.drawable.media_rec_on);
			recordButton.setBadgeEnabled(false);
			playPauseButton.setIconResource(R.drawable.media_play);
			playPauseButton.setBadgeEnabled(false);
			setBlinking(true);
			recordButton.setEnabled(true);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}

		// Overrides the branches above: for example, in playback with ready false, play, previous
		// and next are disabled and record is disabled too, because the state is not pause.
		if (!sessionActive || !ready) {
			playPauseButton.setEnabled(false);
			recordButton.setEnabled(sessionActive
					&& state == AudioProcess.STATE_PAUSE);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		updateButtons();

	}

	// Resets the blinking; when the flag is set, blinking starts again
	private void setBlinking(final boolean blink) {
		// Dropping pending message 1 stops an earlier blink loop, so two loops never run at the
		// same time.
		removeMessages(1);
		playPauseButton.setIconResource(R.drawable.media_play);
		blinking = false;
		if (blink) {
			// Calling the handler directly flips the icon to "on" at once and schedules the next
			// tick; the null message is never read.
			handleMessage(null);
		}
	}

	@Override
	public void handleMessage(final Message msg) {
		if (blinking) {
			playPauseButton.setIconResource(R.drawable.media_play);
			blinking = false;
		} else {
			playPauseButton.setIconResource(R.drawable.media_play_on);
			blinking = true;
		}
		// Aligns each tick to the next multiple of 450 ms of uptime: at uptime 1000 the next tick
		// is at (2+1)*450 = 1350, which is 350 ms later. Each icon therefore stays up to 450 ms,
		// and one full blink takes about 900 ms.
		sendEmptyMessageAtTime(
				1,
				((SystemClock.uptimeMillis() / 450L) + 1L)
						* 450L);
	}
}
