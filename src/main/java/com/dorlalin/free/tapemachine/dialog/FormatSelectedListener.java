/*
 * Copies the flag and first extension of the format picked in the save dialog's spinner into the
 * dialog, then refreshes the quality control to match that format.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.dorlalin.free.tapemachine.engine.AudioFormat;

final class FormatSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final FileSaveDialog dialog;
	final AudioFormat[] formats;
	
	FormatSelectedListener(FileSaveDialog dialog, AudioFormat[] formats) {
		this.dialog = dialog;
		this.formats = formats;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// In mode 2 a selection is ignored, so the flag set by setSourceAndFormat and the
		// extension taken from the source file stay unchanged.
		if (dialog.saveMode != 2) {
			// The position indexes the array directly because the spinner's adapter was built from
			// this same array.
			dialog.formatFlag = formats[position].flag;
			dialog.extension = formats[position].extensions[0];
			
			dialog.refreshQuality();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
};
