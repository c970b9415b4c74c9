/*
 * Forwards a click on the dialog's path row to its callback, passing the parent folder of the file
 * currently shown; when no callback is set the click does nothing.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

final class BrowseClickListener implements View.OnClickListener {
	final FileSaveDialog dialog;
	
	BrowseClickListener(FileSaveDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		if (dialog.callback != null) {
			dialog.callback.onBrowseFolder(dialog.sourceFile.getParentFile());
		}
	}
	
}
