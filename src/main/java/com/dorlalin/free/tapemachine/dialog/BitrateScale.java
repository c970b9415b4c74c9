package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.view.FloatFormatter;

final class BitrateScale extends FloatFormatter {
	private final FileSaveDialog dialog;

	BitrateScale(final FileSaveDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * The slider value is truncated to int, and the bitrate for the current format, sample rate
	 * and channels is divided by 1000, e.g. 128000 shows as 128.
	 */
	public final float convert(final float value) {
		return AudioFile.getFormatBitrate(dialog.formatFlag, (int)value, dialog.sampleRate, dialog.channels) / 1000;
	}
}
