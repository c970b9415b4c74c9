/*
 * Text dialog built on BaseDialog's text_dialog layout. It has a title, an optional highlights
 * line, a body that holds a resource string or the raw EULA text, and up to two buttons. addButton
 * fills button1 and then button2 in call order and ignores any later calls. setCloseButton adds a
 * button that dismisses the dialog before forwarding the click.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.TextUtil;

import java.io.IOException;

public class TextDialog extends BaseDialog {
	private static final String TAG = TextDialog.class.getSimpleName();
	/**
	 * Number of buttons filled so far, from 0 to 2.
	 */
	int buttonCount;

	TextDialog(final Context context) {
		super(context, R.layout.text_dialog);
	}

	/**
	 * Resolves the string and goes through the CharSequence overload, so the title appears in the
	 * layout's title view and not in the window title.
	 */
	public void setTitle(final int resId) {
		setTitle(getContext().getString(resId));
	}

	public void setTitle(final CharSequence title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}
	
	final void setHighlights(final CharSequence msg) {
		final TextView highlights = (TextView) findViewById(R.id.highlights);
		highlights.setText(msg);
		highlights.setVisibility(View.VISIBLE);
	}
	
	final void setContent(final CharSequence msg) {
		((TextView) findViewById(R.id.content)).setText(msg);
	}
	
	final void showGoneHelp() {
		setContent(getContext().getString(R.string.mp3_gone_help));
	}
	
	final void showEula() {
		// Read failures are only logged, and the body keeps its previous text.
		try {
			setContent(TextUtil.readAll(getContext().getResources().openRawResource(R.raw.eula)));
		} catch (Resources.NotFoundException e) {
			Log.debug(TAG, "Couldn't find raw resource with id " + R.raw.eula);
		} catch (IOException e) {
			Log.debug(TAG, "An error occured while reading raw resource with id" + R.raw.eula);
		}
	}

	final void setCloseButton(final View.OnClickListener listener) {
		addButton(R.string.close, new DismissClickListener(this, listener));
	}
	
	final void addButton(final int textId, final View.OnClickListener listener) {
		final Button button;
		// buttonCount + 1 picks the next free slot. After one button, the second call gets
		// button2. A third call finds no button and leaves the count at 2.
		switch(buttonCount + 1) {
		case 1: 
			button = (Button) findViewById(R.id.button1);
			break;
		case 2: 
			button = (Button) findViewById(R.id.button2);
			break;
		default:
			button = null;
		}
		if (button != null) {
			button.setText(textId);
			button.setOnClickListener(listener);
			button.setVisibility(View.VISIBLE);
			buttonCount++;
		}
	}
	
	final void shrinkContentText() {
		((TextView) findViewById(R.id.content)).setTextSize(12f);
	}
}
