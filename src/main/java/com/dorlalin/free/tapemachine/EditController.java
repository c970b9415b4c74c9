/*
 * Drives audio editing from a row of buttons and two context menus, with selection marks taken
 * from the engine's play position and edits run on the region the sound view has selected. Edits,
 * effects, undo, conversion and export are started on the engine, and their progress and results
 * come back later through onEditProgress, which PlaybackMonitor calls when it polls a change. That
 * handler shows or dismisses progress dialog 12, moves cues, selection and play head to fit the
 * edited audio, and shows errors as alerts. Before each region edit the cue list is saved to an
 * undo file, which a finished undo loads back. The exporting and openAfterExport flags outlast the
 * call that sets them so a finished transcode is handled as it was started, and they are kept
 * across recreation through saveState and restoreState.
 */
package com.dorlalin.free.tapemachine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.dialog.ApplyCallback;
import com.dorlalin.free.tapemachine.dialog.DialogManager;
import com.dorlalin.free.tapemachine.dialog.ParameterDialog;
import com.dorlalin.free.tapemachine.engine.AudioEditor;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.scene.CueList;
import com.dorlalin.free.tapemachine.view.SoundView;

import java.io.File;

public class EditController
  implements View.OnClickListener, ApplyCallback, EditStateListener
{
  private static final String TAG = EditController.class.getSimpleName();
  /**
   * Holds the cue list as it was before the latest region edit; a finished undo loads and deletes
   * it, and resetEditState deletes it.
   */
  private static final File UNDO_FILE = new File(Config.tmpDir, "edit.old.cue");
  /**
   * Buttons whose click listener and enabled state this controller manages.
   */
  private static final int[] BUTTON_IDS = new int[] {
    R.id.select_start,
    R.id.select_end,
    R.id.select_none,
    R.id.edit_menu,
    R.id.effect_menu,
    R.id.edit_undo
  };

  private EditListener callback;
  private DialogManager host;
  private SoundView soundView;
  private View view;
  private AudioEngineProxy engine;
  private CueList cueList;
  /**
   * exporting tells a finished transcode whether exportSelection or convertFile started it;
   * openAfterExport tells whether the export output was loaded.
   */
  private boolean exporting, openAfterExport;

  EditController(SoundView view, DialogManager dialogHost)
  {
    host = dialogHost;
    soundView = view;
  }

  final void setEngine(AudioEngineProxy engine)
  {
    this.engine = engine;
  }

  final void setCallback(EditListener callback)
  {
    this.callback = callback;
  }

  final void setCueList(CueList cueList)
  {
    this.cueList = cueList;
  }

  /**
   * Unhooks listeners and context menus from a previously attached view before hooking the new
   * one, so a replaced layout no longer calls back here. The view must be attached before
   * updateButtons or onUndoCountChanged run, since both use it.
   */
  final void attachView(Activity activity, View view)
  {
    if (this.view != null)
    {
      activity.unregisterForContextMenu(this.view.findViewById(R.id.edit_menu));
      activity.unregisterForContextMenu(this.view.findViewById(R.id.effect_menu));
      for (int buttonId: BUTTON_IDS)
        this.view.findViewById(buttonId).setOnClickListener(null);
    }
    this.view = view;
    for (int buttonId: BUTTON_IDS)
      view.findViewById(buttonId).setOnClickListener(this);
    activity.registerForContextMenu(view.findViewById(R.id.edit_menu));
    activity.registerForContextMenu(view.findViewById(R.id.effect_menu));
    updateButtons();
  }

  /**
   * Does nothing and returns false unless an engine with a loaded file is set. Menu items pass v
   * as null, which only the two menu-button cases dereference.
   */
  private boolean handleAction(int itemId, View v)
  {
    if (engine != null && engine.storage.hasFile())
    {
      long pos = engine.positionTracker.getPosition();
      long oldStart;
      long oldEnd;
      switch (itemId)
      {
        // Start goes to the play position; with no end yet the end goes to the last sample, and an
        // end before the new start is pushed up to it, e.g. end 50 and position 80 give 80 to 80.
        case R.id.select_start:
          oldStart = soundView.getStartPosition();
          oldEnd = soundView.getEndPosition();
          soundView.setStartPosition(pos);
          if (oldEnd < 0)
            soundView.setEndPosition(engine.storage.getTotalLength() - 1);
          else if (pos > oldEnd)
            soundView.setEndPosition(pos);
          updateButtons();
          return true;

        // Mirrors select_start: with no start the start goes to 0, and a start past the new end is
        // pulled down to it.
        case R.id.select_end:
          oldStart = soundView.getStartPosition();
          oldEnd = soundView.getEndPosition();
          soundView.setEndPosition(pos);
          if (oldStart < 0)
            soundView.setStartPosition(0);
          else if (pos < oldStart)
            soundView.setStartPosition(pos);
          updateButtons();
          return true;

        case R.id.select_none:
          // -1 in both marks means no selection.
          soundView.setStartPosition(-1);
          soundView.setEndPosition(-1);
          updateButtons();
          return true;

        case R.id.edit_menu:
          v.showContextMenu();
          return true;

        case R.id.effect_menu:
          v.showContextMenu();
          return true;

        case R.id.edit_undo:
          // Undo goes straight to the engine, skipping the selection check, pause, temp folder and
          // cue save in performEdit.
          engine.performEdit(AudioEditor.ACTION_UNDO, 0);
          return true;

        case R.id.edit_copy:
          performEdit(AudioEditor.ACTION_COPY);
          return true;

        case R.id.edit_cut:
          performEdit(AudioEditor.ACTION_CUT);
          return true;

        case R.id.edit_paste:
          performEdit(AudioEditor.ACTION_PASTE);
          return true;

        case R.id.edit_export:
          callback.onExportRequested();
          return true;

        case R.id.edit_delete:
          performEdit(AudioEditor.ACTION_DELETE);
          return true;

        case R.id.edit_mute:
          performEdit(AudioEditor.ACTION_SILENCE);
          return true;

        case R.id.edit_crop:
          performEdit(AudioEditor.ACTION_CROP);
          return true;

        case R.id.edit_normalize:
          // Hands the target to the dialog host; createDialog builds the matching dialog and
          // onApply runs the edit.
          host.setParameterSetting("internal:normalize");
          return true;

        case R.id.edit_gain:
          host.setParameterSetting("internal:gain");
          return true;

        case R.id.edit_fade_in:
          // Sets the two edit gains to 0 and 1 before an amplify edit; fade out swaps them, and
          // the gain dialog sets both equal.
          engine.setEditGain(0, 1);
          performEdit(AudioEditor.ACTION_AMP);
          return true;

        case R.id.edit_fade_out:
          engine.setEditGain(1, 0);
          performEdit(AudioEditor.ACTION_AMP);
          return true;

        case R.id.edit_reverse:
          performEdit(AudioEditor.ACTION_REVERSE);
          return true;
      }
    }
    return false;
  }

  /**
   * Gate before each edit that changes or writes audio: needs a loaded file and the callback's
   * approval, then pauses the transport. Callers pass a format flag here, not an edit action.
   */
  private boolean pauseForEdit(int op)
  {
    if (engine == null || !engine.storage.hasFile() )
      return false;
    if (!callback.isActionAllowed(op))
      return false;
    engine.process.setMode(AudioProcess.STATE_PAUSE);
    return true;
  }

  /**
   * Paste inserts at the play head with length 0; other edits use the inclusive selection, e.g.
   * start 100 and end 199 give length 100. No selection gives -1 and returns before anything runs.
   */
  private void performEdit(int op)
  {
    long start, length;
    if (op == AudioEditor.ACTION_PASTE)
    {
      start = engine.process.getHeadPosition();
      length = 0;
    }
    else
    {
      start = soundView.getStartPosition();
      long end = soundView.getEndPosition();
      if (start < 0 || end < 0)
        length = -1;
      else
        length = end - start + 1;
    }

    if (length < 0)
      return;
    // The transport is paused only after the region is known to be valid.
    if (!pauseForEdit(engine.storage.getFormat().flag))
      return;

    // Dialog 12 is the one onEditProgress updates and dismisses; negative progress is the
    // undetermined case it logs as ~~.
    host.showProgressDialog(12, R.string.preparing_to_process, -1);
    engine.setEditRegion(start, length);
    File tmp = Config.getTmpDir(engine.storage.getCurrentFile());
    // A temp folder that can't be made is reported as a write error through onEditProgress, which
    // also dismisses the dialog just shown.
    if (!tmp.exists() && !tmp.mkdirs())
    {
      onEditProgress(op, AudioEditor.STATE_ERR_WRITE, 0);
    }
    else
    {
      // Cues are saved before the edit starts so an undo can restore their positions along with
      // the audio.
      UNDO_FILE.getParentFile().mkdirs();
      cueList.save(UNDO_FILE, engine.getSampleRate());
      engine.setEditTmpDir(tmp);
      engine.performEdit(op, 0);
    }
  }

  @Override
  public void onClick(View v)
  {
    handleAction(v.getId(), v);
  }

  /**
   * Only items from the edit or effects menu views are handled, and they reach handleAction with a
   * null view.
   */
  public final boolean handleMenuItem(View view, MenuItem item)
  {
    int resId = menuResourceFor(view);
    if (resId > 0 && engine != null && engine.storage.hasFile() )
      return handleAction(item.getItemId(), null);
    return false;
  }

  private static int menuResourceFor(View v)
  {
    switch (v.getId())
    {
      case R.id.edit_menu:
        return R.menu.edit;

      case R.id.effect_menu:
        return R.menu.effects;
    }
    return 0;
  }

  /**
   * Returns false for any view other than the two menu buttons so the caller can handle it.
   */
  public final boolean populateContextMenu(Activity activity, ContextMenu menu, View view)
  {
    int resId = menuResourceFor(view);
    if (resId > 0)
    {
      activity.getMenuInflater().inflate(resId, menu);
      // In the edit menu, paste is enabled only when getClipboardLength() is above 0. Every other item
      // needs a non-empty selection.
      if (resId == R.menu.edit)
      {
        int count = menu.size();
        boolean needSelection = soundView.getSelectionLength() > 0;
        for (int i = 0; i < count; i++)
        {
          MenuItem item = menu.getItem(i);
          if (item.getItemId() == R.id.edit_paste)
            item.setEnabled(engine != null && engine.getClipboardLength() > 0);
          else
            item.setEnabled(needSelection);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * While processing, op picks the message shown in dialog 12; any other status dismisses the
   * dialog and applies the outcome.
   */
  @Override
  public final void onEditProgress(int op, int status, int progress)
  {
    if (status == AudioEditor.STATE_PROCESSING)
    {
      int msgId = 0;
      if (op == AudioEditor.ACTION_DELETE)
        msgId = R.string.deleting_selection;
      else if (op == AudioEditor.ACTION_CROP)
        msgId = R.string.cropping_selection;
      else if (op == AudioEditor.ACTION_SILENCE)
        msgId = R.string.muting_selection;
      else if (op == AudioEditor.ACTION_UNDO)
        msgId = R.string.undoing;
      else if (op == AudioEditor.ACTION_TRANSCODE)
        msgId = exporting ? R.string.exporting_selection : R.string.converting_file;
      else if (op == AudioEditor.ACTION_AMP || op == AudioEditor.ACTION_NORMALIZE || op == AudioEditor.ACTION_REVERSE)
        msgId = R.string.applying_effect;
      else if (op == AudioEditor.ACTION_COPY)
        msgId = R.string.copying_selection;
      else if (op == AudioEditor.ACTION_CUT)
        msgId = R.string.cutting_selection;
      else if (op == AudioEditor.ACTION_PASTE)
        msgId = R.string.pasting;

      host.showProgressDialog(12, msgId, progress);
      if (progress >= 0)
        Log.debug(TAG, "Performing edit, " + progress + "%");
      else
        Log.debug(TAG, "Performing edit, ~~");
    }
    else
    {
      host.dismissProgress(12);
      if (status == AudioEditor.STATE_DONE)
      {
        long start = soundView.getStartPosition();
        long end = soundView.getEndPosition();
        // Inclusive length of the selection as it stood for the edit, matching performEdit.
        long length = (end - start) + 1;

        long oldPos = engine.process.getHeadPosition();
        long total = engine.storage.getTotalLength();
        // The selection collapses to start and cues shift back by length. A play position past the
        // region moves back by length; one inside it moves to start. E.g. start 100, end 199
        // and position 250 give 150.
        if (op == AudioEditor.ACTION_DELETE || op == AudioEditor.ACTION_CUT)
        {
          soundView.setEndPosition(start);
          cueList.shift(start, -length);
          if (oldPos > end)
            engine.process.seekTo(-length, AudioProcess.WHENCE_CUR);
          else if (oldPos >= start)
            engine.process.seekTo(start, AudioProcess.WHENCE_SET);
        }
        else if (op == AudioEditor .ACTION_CROP)
          cropSelection(oldPos, start, length);
        else if (op == AudioEditor .ACTION_UNDO)
        {
          long editStart = engine.getEditRegionOffset();
          soundView.setStartPosition(editStart);
          soundView.setEndPosition(editStart + engine.getEditRegionLength() - 1);
          // total was read after the undo, so a play position past the restored length moves to
          // the end.
          if (oldPos >= total)
            engine.process.seekTo(0, AudioProcess.WHENCE_END);
          if (UNDO_FILE.exists())
          {
            cueList.load(UNDO_FILE, engine.getSampleRate());
            UNDO_FILE.delete();
          }
        }
        else if (op == AudioEditor .ACTION_TRANSCODE)
        {
          // Only an export crops or toasts; a conversion from convertFile falls through to
          // onTranscodeDone alone.
          if (exporting)
          {
            if (openAfterExport)
              cropSelection(oldPos, start, length);
            else
              host.showToast(R.string.file_exported);
          }
          if (callback != null)
            callback.onTranscodeDone();
        }
        else if (op == AudioEditor .ACTION_PASTE)
        {
          // total becomes the pasted length. Cues from the play position, where paste inserted,
          // move by it; the selection moves only when that position lay before it.
          total = engine.getClipboardLength();
          cueList.shift(oldPos, total);
          if (oldPos < start)
          {
            soundView.setStartPosition(start + total);
            soundView.setEndPosition(end + total);
          }
        }
        updateButtons();
      }
      else if (status == AudioEditor.STATE_CANCELED)
        host.showToast(R.string.processing_canceled);
      else if (status == AudioEditor.STATE_ERR_READ)
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_read_help);
      else if (status == AudioEditor.STATE_ERR_WRITE)
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_write_help);
      else if (status == AudioEditor.STATE_ERR_INTERNAL)
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_internal_help);
      else if (status == AudioEditor.STATE_ERR_HISTORY)
      {
        // Only this error also refreshes the buttons.
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_history_help);
        updateButtons();
      }
      else if (status == AudioEditor.STATE_ERR_SAMPLERATE)
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_samplerate_help);
      else if (status == AudioEditor.STATE_ERR_CHANNELS)
        host.showAlertWithResource(2, R.string.err_processing, null, R.string.err_edit_channels_help);
    }
  }

  /**
   * Remaps after the file holds only the old region: the selection spans all of it, cues move back
   * by start, and the head keeps its place in the region or goes to its start or end, e.g. start
   * 100, length 50 and head 120 give 20.
   */
  private void cropSelection(long oldPos, long start, long length)
  {
    soundView.setStartPosition(0);
    soundView.setEndPosition(length - 1);
    cueList.shift(0, -start);
    cueList.shift(length, 0);
    if (oldPos < start)
      engine.process.seekTo(0, AudioProcess.WHENCE_SET);
    else if (oldPos >= start + length)
      engine.process.seekTo(0, AudioProcess.WHENCE_END);
    else
      engine.process.seekTo(-start, AudioProcess.WHENCE_CUR);
  }

  /**
   * Uses the attached view, so attachView must run before the first poll reports a count.
   */
  @Override
  public final void onUndoCountChanged(int count)
  {
    view.findViewById(R.id.edit_undo).setEnabled(count > 0);
  }

  /**
   * Clamps both marks to the last sample, then enables each button by its rule; with no engine or
   * an empty file all of them are disabled. The edit menu stays enabled with only a clipboard so
   * paste can be reached.
   */
  private void updateButtons()
  {
    if (engine != null)
    {
      long sampleCount = engine.storage.getTotalLength();
      if (sampleCount > 0)
      {
        if (soundView.getStartPosition() >= sampleCount)
          soundView.setStartPosition(sampleCount - 1);
        if (soundView.getEndPosition() >= sampleCount)
          soundView.setEndPosition(sampleCount - 1);
        for (int buttonId: BUTTON_IDS)
        {
          boolean enabled;
          if (buttonId == R.id.edit_undo)
            enabled = engine.getEditHistoryLength() > 0;
          else if (buttonId == R.id.edit_menu)
            enabled = soundView.getSelectionLength() > 0 || engine.getClipboardLength() > 0;
          else if (buttonId == R.id.select_none || buttonId == R.id.effect_menu)
            enabled = soundView.getSelectionLength() > 0;
          else
            enabled = true;
          view.findViewById(buttonId).setEnabled(enabled);
        }
        return;
      }
    }

    /* disable all buttons */
    for (int buttonId: BUTTON_IDS)
      view.findViewById(buttonId).setEnabled(false);
  }

  public final void cancelEdit()
  {
    if (engine != null)
      engine.cancelEdit();
  }

  /**
   * Clears both kinds of undo data together, the engine history and the saved cues, so a later
   * undo cannot load cues from an earlier file.
   */
  public final void resetEditState(boolean resetSelection)
  {
    if (engine != null)
      engine.clearEditHistory();
    UNDO_FILE.delete();
    if (resetSelection)
    {
      soundView.setStartPosition(-1);
      soundView.setEndPosition(-1);
    }
    updateButtons();
  }

  /**
   * Converts from 0 with length -1 into target and loads the result. exporting false keeps the
   * completion handler from cropping or toasting.
   */
  public final void convertFile(AudioFile target, int formatFlag, int quality, boolean deleteSource)
  {
    if (pauseForEdit(formatFlag))
    {
      exporting = false;
      host.showProgressDialog(12, R.string.preparing_to_process, -1);
      engine.setEditRegion(0, -1);
      engine.setEditOutfile(target.getAbsolutePath(), formatFlag, quality);
      // The output is always loaded afterwards; deleteSource adds the flag to remove the original.
      engine.performEdit(AudioEditor.ACTION_TRANSCODE,
              (deleteSource ? AudioEditor.FLAG_DELETE_ORIGINAL : 0) |
              AudioEditor.FLAG_LOAD_OUTFILE);
    }
  }

  /**
   * Writes the selection to target; with no selection the length is -1. openAfterExport tells the
   * completion handler whether to crop the view to the loaded output.
   */
  public final void exportSelection(AudioFile target, int formatFlag, int quality, boolean openAfter)
  {
    if (pauseForEdit(formatFlag))
    {
      long start = soundView.getStartPosition();
      long length;
      long end = soundView.getEndPosition();
      if (start < 0 || end < 0)
        length = -1;
      else
        length = end - start + 1;

      // Set before the transcode starts, since its finish is only seen later when onEditProgress
      // reads these flags.
      exporting = true;
      host.showProgressDialog(12, R.string.preparing_to_process, -1);
      engine.setEditRegion(start, length);
      engine.setEditOutfile(target.getAbsolutePath(), formatFlag, quality);
      openAfterExport = openAfter;
      engine.performEdit(AudioEditor.ACTION_TRANSCODE,
                (openAfter ? AudioEditor.FLAG_LOAD_OUTFILE : 0));
    }

  }

  /**
   * A null bundle leaves both flags as they are.
   */
  public final void restoreState(Bundle icicle)
  {
    if (icicle != null)
    {
      exporting = icicle.getBoolean("is-export");
      openAfterExport = icicle.getBoolean("open-after-export");
    }
  }

  /**
   * Builds a dialog only for the two internal targets, returning null for any other, and routes
   * Apply back to onApply.
   */
  public final ParameterDialog createDialog(Context context, String target)
  {
    ParameterDialog created = null;
    if (target.equals("internal:gain"))
    {
      created = new ParameterDialog(context, target, R.layout.gain_dialog);
      created.setApplyCallback(this);
    }
    else if (target.equals("internal:normalize"))
    {
      created = new ParameterDialog(context, target, R.layout.normalize_dialog);
      created.setApplyCallback(this);
    }

    return created;
  }

  /**
   * Gain sets both edit gains to the slider value for an even amplify; normalize passes its level
   * the same way to a normalize edit.
   */
  @Override
  public final void onApply(ParameterDialog sender, String target)
  {
    if (engine != null && engine.storage.hasFile())
    {
      if (target.equals("internal:gain"))
      {
        float gain = sender.findParameter(R.id.gain_param).getValue();
        engine.setEditGain(gain, gain);
        performEdit(AudioEditor.ACTION_AMP);
      }
      else if (target.equals("internal:normalize"))
      {
        float level = sender.findParameter(R.id.normalize_param).getValue();
        engine.setEditGain(level, level);
        performEdit(AudioEditor.ACTION_NORMALIZE);
      }
    }
  }

  /**
   * Pairs with restoreState under the same two keys.
   */
  public final Bundle saveState()
  {
    Bundle icicle = new Bundle();
    icicle.putBoolean("is-export", exporting);
    icicle.putBoolean("open-after-export", openAfterExport);
    return icicle;
  }
}
