package com.dorlalin.free.tapemachine.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.view.Parameter;

import java.io.File;

/**
 * This dialog is used for various "Save As" settings.
 */
public final class FileSaveDialog extends FullscreenDialog implements DialogInterface.OnClickListener {
	//---- Constructors -----------------------------------------------
	
	protected FileSaveDialog(Context ctx, int titleId, int message, boolean isMainFormat) {
		super(ctx);
		
		setTitle(ctx.getString(titleId));
		setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getText(R.string.cancel), this);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.file_dialog, null);
		setView(dialogView);
		
		filenameField = (EditText) dialogView.findViewById(R.id.dlg_filename);
		
		TextView msg = (TextView) dialogView.findViewById(R.id.dlg_message);
		// A message id of zero or less hides the message line.
		if (message > 0) {
			msg.setText(message);
		} else msg.setVisibility(View.GONE);

		formatSpinner = new SpinnerPair(dialogView);
		// The spinner lists this array in order, and FormatSelectedListener indexes it by
		// position.
		AudioFormat[] supported = CodecInstaller.getSupportedFormats(getContext(), isMainFormat);
		ArrayAdapter<AudioFormat> formats = new ArrayAdapter<AudioFormat>(ctx,
						android.R.layout.simple_spinner_item, supported);
		formats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(formats);
		formatSpinner.setOnItemSelectedListener(new FormatSelectedListener(this, supported));
		
		toggleBox = (CheckBox) dialogView.findViewById(R.id.dlg_toggle);
		
		qualityParam = (Parameter) dialogView.findViewById(R.id.quality_param);
		// Stays hidden until enableQuality is called and the format has a qualityMax above zero.
		qualityParam.setVisibility(View.GONE);
		
		landLabel = (TextView) dialogView.findViewById(R.id.input_label_land);
		portLabel = (TextView) dialogView.findViewById(R.id.input_label_port);
		
		pathView = new TextPair(dialogView);
		pathView.setOnClickListener(new BrowseClickListener(this));
		
		applyLayout(getMode());
		
		// Starts in mode 1; onClick shows which callback each mode fires.
		saveMode = 1;
	}
	
	//---- Fields -------------------------------------------------------------

	/** The listener to call after the user finishes with this dialog. */
	FileDialogListener callback;
	
	private EditText filenameField;

	/** Format-specific quality setting. */
	private Parameter qualityParam;

	/** Spinner that lists available audio formats. */
	private SpinnerPair formatSpinner;
	
	private TextView portLabel, landLabel;
	private TextPair pathView;
	private CheckBox toggleBox;

	/** Quality setting value. */
	int quality;

	/** The file whose folder and name are shown in the dialog. */
	AudioFile sourceFile;

	/** Extension of the desired target format. */
	String extension;

	private File startFolder = null;
	
	/** Sample rate and channels set by {@link #enableQuality(int, int)}. */
	int sampleRate, channels;
	
	private int extraLabelId;

	/** Flag to disable auto-closing for error. */
	private boolean errorShown;
	
	/** AudioFormat.flag value for desired target format. */
	int formatFlag;
	
	/**
	 * The id to pass in the callback to identify the purpose
	 * of this request.
	 * 
	 * @see FileDialogListener#onDialogFiles(int, AudioFile, AudioFile)
	 */
	int requestCode;

	private boolean qualityEnabled;
	
	private boolean folderMode;
	
	/**
	 * 1, 2 or 3, selecting the callback in onClick; in mode 2 the format cannot be changed.
	 */
	int saveMode;
	
	//---- Public behaviour --------------------------------------------------------------
	
	/** Associates this dialog with the object that will be notified of the user's choice. */
	public final void setCallback(FileDialogListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Shows the slider only when quality is enabled and the format has a qualityMax above zero.
	 */
	final void refreshQuality() {
		
		if (qualityEnabled) {
			
			AudioFormat fe = AudioFile.getFormatByFlag(formatFlag);
			if (fe != null && fe.qualityMax > 0) {
				qualityParam.setVisibility(View.VISIBLE);
				// Steps of 1 from 0, so a qualityMax of 10 gives 11 positions.
				qualityParam.setRange(0, fe.qualityMax, 1);
				
				quality = fe.qualityDefault;
				if (callback != null) {
					// The callback's stored value for this mode and format overrides the format
					// default.
					quality = callback.lookupQuality(saveMode, formatFlag);
				}
				qualityParam.setValueNoNotify(quality);
			} else qualityParam.setVisibility(View.GONE);
		} else qualityParam.setVisibility(View.GONE);
	}

	/**
	 * Sets the {@link AudioFile} that will be converted, and the target format.
	 * The spinner selects the entry whose flag matches {@code formatFlag}, if any.
	 */
	public final void setSourceAndFormat(AudioFile sourceFile, int formatFlag) {
		this.sourceFile = sourceFile;
		this.formatFlag = formatFlag;
		
		// If no spinner entry matches, the selection stays where it was while formatFlag keeps the
		// passed value.
		refreshFields();
		
		Adapter adapter = formatSpinner.getAdapter();
		int limit = adapter.getCount();
		for (int i = 0; i < limit; ++i) {
			if (((AudioFormat) adapter.getItem(i)).flag == formatFlag) {
				formatSpinner.setSelection(i);
				break;
			}
		}
		
		refreshQuality();
	}

	/**
	 * In folder mode the full name is shown and extension is untouched; otherwise the base name is
	 * shown, with extension from formatFlag in mode 3 or from the source file.
	 */
	private void refreshFields() {
		if (!folderMode) {
			if (saveMode == 3) {
				AudioFormat chosenFormat = AudioFile.getFormatByFlag(formatFlag);
				if (chosenFormat != null) {
					extension = chosenFormat.extensions[0];
				}
				
			} else {
				extension = sourceFile.getExtension();
			}
			filenameField.setText(sourceFile.getBaseName());
		} else {
			filenameField.setText(sourceFile.getName());
		}
		File parent = sourceFile.getParentFile();
		// A parent named Music shows "Music", but "/" when it equals startFolder or there is no
		// parent.
		pathView.setText((parent != null && (startFolder == null || !startFolder.equals(parent))) ? parent.getName() : "/");
	}

	/**
	 * Moves the displayed {@link AudioFile} into the given folder, keeping its name.
	 */
	public final AudioFile saveAs(File filePath) {
		sourceFile = new AudioFile(filePath, sourceFile.getName());
		refreshFields();
		return sourceFile;
	}

	/** Sets the root folder; a file directly inside it shows "/" as its path. */
	public final void setStartFolder(File startFolder) {
		this.startFolder = startFolder;
	}

	/**
	 * Enables quality setting for a stream of {@code sampleRate} and {@code channels}
	 */
	public final void enableQuality(int sampleRate, int channels) {
		qualityEnabled = true;
		this.sampleRate = sampleRate;
		this.channels = channels;
		// Quality changes are only tracked after this call installs the formatter and listener.
		qualityParam.setFormatter(new BitrateScale(this));
		qualityParam.setOnValueChangeListener(new IntValueListener(this));
		
		applyQuality(getMode());
		refreshQuality();
	}

	public final void setModeSimple(int mode) {
		applyMode(mode, false);
	}

	/**
	 * Folder mode hides spinner and path; mode 2 shows the spinner disabled, and modes outside 1
	 * to 3 leave it as it was.
	 */
	public final void applyMode(int mode, boolean folderMode) {
		saveMode = mode;
		this.folderMode = folderMode;

		if (!folderMode) {
			switch (mode) {
			case 1: formatSpinner.setEnabled(true); break;
			case 2: formatSpinner.setEnabled(false); break;
			case 3: formatSpinner.setEnabled(true); break;
			}
			formatSpinner.setDisplayMode(View.VISIBLE);
		} else {
			formatSpinner.setDisplayMode(View.GONE);
			pathView.setDisplayMode(View.GONE);
		}
		
		refreshQuality();
	}
	
	public final void disablePath() {
		pathView.setEnabled(false);
	}
	
	/**
	 * Each call unchecks the box; its state is only passed on in mode 3.
	 */
	public final void showToggle(int id) {
		toggleBox.setText(id);
		toggleBox.setVisibility(View.VISIBLE);
		toggleBox.setChecked(false);
	}
	
	public final void setToggleChecked(boolean check) {
		toggleBox.setChecked(check);
	}
	
	/**
	 * At most one extra label shows, matching the orientation, and none without a label id.
	 */
	private void updateLabels(int mode) {
		if (extraLabelId > 0 && mode == Configuration.ORIENTATION_PORTRAIT) {
			portLabel.setVisibility(View.VISIBLE);
		} else {
			portLabel.setVisibility(View.GONE);
		}
		if (extraLabelId > 0 && mode == Configuration.ORIENTATION_LANDSCAPE) {
			landLabel.setVisibility(View.VISIBLE);
		} else {
			landLabel.setVisibility(View.GONE);
		}
	}
	
	private void applyQuality(int mode) {
		ParameterDialog.bindParameters(qualityParam, mode);
	}
	
	//---- FullscreenDialog overrides ----------------------------------------------------------------
	
	@Override
	protected final void onModeChanged(int mode) {
		updateLabels(mode);
		applyQuality(mode);
		applyLayout(mode);
	}
	
	//---- Utilities -------------------------------------------------------
	
	public final void setExtraLabel(int extraLabelId) {
		this.extraLabelId = extraLabelId;
		portLabel.setText(extraLabelId);
		landLabel.setText(extraLabelId);
		updateLabels(getMode());
	}

	private void applyLayout(int mode) {
		formatSpinner.showView(mode);
		pathView.showView(mode);
	}
	
	//---- Dialog overrides ------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * The "Cancel" button notifies the {@link FileDialogListener} through
	 * {@link FileDialogListener#onDialogCancel(int)}. Otherwise the target file is built from the
	 * entered name; if it already exists an error is shown, else the callback for the
	 * current mode is fired.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			if (this.callback != null) {
				this.callback.onDialogCancel(requestCode);
			}
		} else {
			// The extension is appended unless already present, ignoring case: with extension wav,
			// "take.WAV" stays and "take" becomes "take.wav".
			String name = filenameField.getText().toString().trim();
			if (extension != null) {
				String ext = "." + extension;
				if (!name.toLowerCase().endsWith(ext.toLowerCase())) {
					name += ext;
				}
			}
			AudioFile dstFile = new AudioFile(sourceFile.getParentFile(), name);
			
			if (dstFile.exists()) {
				// An existing name is rejected; the mode 2 exception below fires no callback and
				// simply closes.
				if (sourceFile.equals(dstFile) && saveMode == 2) {
					// keeping the same name in mode 2 is accepted without error
				} else {
					// Makes the dismiss that follows this click skip once, so the dialog stays
					// open to correct the name.
					errorShown = true;
					Toast.makeText(getContext(), folderMode ? R.string.err_folder_exists : R.string.err_file_exists, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (this.callback != null) {
					switch (saveMode) {
					case 1: this.callback.onDialogResult(requestCode, dstFile, formatFlag, quality); break;
					case 2: this.callback.onDialogFiles(requestCode, sourceFile, dstFile); break;
					case 3: this.callback.onDialogOption(requestCode, dstFile, formatFlag, quality, toggleBox.isChecked()); break;
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Skips dismissing once after an error was shown, so the dialog stays open.
	 */
	@Override
	public final void dismiss() {
		if (!errorShown) {
			super.dismiss();
		}
		errorShown = false;
	}

	//---- Properties ----------------------------------------------

	/** Sets the callback id so each fired event can be routed to the correct handler. */
	public final void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
}
