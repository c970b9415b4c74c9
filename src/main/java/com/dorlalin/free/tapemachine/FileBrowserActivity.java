/*
 * Lists the folders under Config.rootDir through a FileStore-backed adapter, plays files through
 * the audio engine, keeps a clipboard of file ids for copy, cut and paste, and hands disk
 * operations to a FileOperationController. It also serves as a picker for GET_CONTENT requests
 * (intent mode 1) and GET_FOLDER requests (mode 2). onCreate resolves the start folder, and each
 * onResume opens the store and applies the sort order before showFolder lists the folder. That
 * listing comes either from stored metadata or from a service scan, which finishes in
 * onScanProgress. onPause detaches the store and clears sortApplied, so the next resume attaches
 * it again.
 */
package com.dorlalin.free.tapemachine;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.dialog.DialogHost;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.engine.PositionListener;
import com.dorlalin.free.tapemachine.engine.IAudioService;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;
import com.dorlalin.free.tapemachine.meta.FileStore.FolderInfo;
import com.dorlalin.free.tapemachine.meta.FileStoreError;
import com.dorlalin.free.tapemachine.view.IconButton;
import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.ParameterListener;

import java.io.File;

public class FileBrowserActivity extends AudioActivity implements View.OnClickListener,
    DialogHost, FileListListener, PositionListener, ParameterListener {
  static final String TAG = FileBrowserActivity.class.getSimpleName();

  private ListView fileList;
  private TextView titleView;
  /**
   * Attached to the engine in onEngineReady and detached in onPause.
   */
  private PlaybackMonitor controller;
  /**
   * Seek slider, visible only while the transport is in playback.
   */
  private Parameter positionParam;
  /**
   * Folder being listed; showFolder replaces any folder outside rootDir with rootDir.
   */
  private File currentFolder;
  /**
   * File to scroll to after the next listing; focusPendingFile uses it once and then clears it.
   */
  private File focusFile;
  FileListAdapter adapter;

  /**
   * Folder that was current when the clipboard was set; pasting back into it is refused.
   */
  private File clipboardFolder;
  int[] clipboardIds;
  /**
   * True makes paste move the files, false makes it copy them.
   */
  boolean clipboardCut;

  private FileOperationController fileOperations;
  /**
   * True only between onResume and onPause; onServiceConnected lists the folder only while it is
   * set.
   */
  private boolean resumed;
  /**
   * Cleared in onPause so that the next applySortOrder sets the order again and reattaches the
   * store.
   */
  private boolean sortApplied;

  /**
   * 0 means no recognized action (the activity finishes), 1 means GET_CONTENT and 2 means
   * GET_FOLDER.
   */
  private int intentMode;
  private Intent resultIntent;

  /**
   * First visible row saved in onPause; -1 means there is nothing to restore.
   */
  private int savedScrollPosition = -1;

  /**
   * Set by a long click and consumed by onContextItemSelected; null selects the folder menu
   * instead.
   */
  private AudioFile contextFile;
  private FileInfo contextFileInfo;

  /**
   * Drops the given file ids from the clipboard, keeping the remaining ones.
   */
  static void removeFromClipboard(FileBrowserActivity activity, int[] removedIds) {
    // Works in two passes: the first counts the survivors so the second can fill an array of exact
    // size. Example: clipboard {4, 7, 9} with removed {7} gives remaining 2 and kept {4, 9}.
    if (activity.clipboardIds != null) {
      int remaining = activity.clipboardIds.length;
      for (int i = 0; i < activity.clipboardIds.length; i++) {
        for (int j = 0; j < removedIds.length; j++) {
          if (activity.clipboardIds[i] == removedIds[j]) {
            remaining--;
            break;
          }
        }
      }
      // When no id matched, the clipboard is left untouched. Otherwise setClipboard also sets
      // clipboardFolder to the current folder and refreshes the cut marks.
      if (remaining != activity.clipboardIds.length) {
        int[] kept = new int[remaining];
        int k = 0;
        for (int i = 0; i < activity.clipboardIds.length; i++) {
          boolean removed = false;
          for (int j = 0; j < removedIds.length; j++) {
            if (activity.clipboardIds[i] == removedIds[j]) {
              removed = true;
              break;
            }
          }
          if (!removed) {
            kept[k] = activity.clipboardIds[i];
            k++;
          }
        }
        activity.setClipboard(kept, activity.clipboardCut);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.filebrowser);

    titleView = (TextView) findViewById(R.id.window_title);
    positionParam = (Parameter) findViewById(R.id.position_param);
    positionParam.setOnValueChangeListener(this);

    adapter = new FileListAdapter(this);
    adapter.setListener(this);

    fileList = (ListView) findViewById(R.id.filelist);
    fileList.setAdapter(adapter);
    fileList.setItemsCanFocus(true);

    // Each of these buttons is routed to onClick.
    for (int id : new int[] {
        R.id.file_parent, R.id.file_sort, R.id.file_select, R.id.file_menu, R.id.file_copy,
        R.id.file_cut, R.id.file_paste, R.id.file_delete, R.id.result_ok, R.id.result_cancel,}) {
      findViewById(id).setOnClickListener(this);
    }

    // The file_menu button opens the folder-level context menu (see onCreateContextMenu).
    registerForContextMenu(findViewById(R.id.file_menu));

    controller = new PlaybackMonitor();
    controller.setView(this);

    fileOperations = new FileOperationReceiver(this, this, dialogManager);

    File cursor = null;
    // The result stays canceled until a pick in one of the picker modes sets RESULT_OK.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(Intent.ACTION_GET_CONTENT)) {
          intentMode = 1;
        } else if (action.equals("tapemachine.intent.action.GET_FOLDER")) {
          intentMode = 2;
          // Only folder picking shows the OK and cancel buttons.
          findViewById(R.id.result_buttons).setVisibility(View.VISIBLE);
        }

        Uri uri = intent.getData();
        // Only file: URIs supply a start location; any other scheme is ignored.
        if (uri != null && ObjectUtil.equalsNullSafe(uri.getScheme(), "file")) {
          cursor = new File(uri.getPath());
        }

        // The reply carries the same action as the request.
        resultIntent = new Intent(action);
      }
    }

    if (intentMode != 0) {
      if (cursor == null) {
        // With no URI given, the store's current file is used if the store opens; an id of 0 or
        // below means there is none.
        if (openFileStore(3)) {
          try {
            int id = fileStore.getCurrentFileId();
            if (id > 0) {
              cursor = fileStore.getFile(id);
            }
          } catch (FileStoreError e) {
            Log.debugWithThrowable(TAG, "Failed to retrieve current file", e);
          }
        }
      }

      // With nothing found, the start is tapesDir; a location outside rootDir is replaced by
      // rootDir.
      if (cursor == null) {
        cursor = Config.tapesDir;
      } else if (!FileUtil.isSameOrUnder(cursor, Config.rootDir)) {
        cursor = Config.rootDir;
      }

      // A file start opens its parent folder and, if the file exists, it gets focus once the
      // listing is shown.
      if (cursor.isDirectory()) {
        currentFolder = cursor;
      } else {
        currentFolder = cursor.getParentFile();
        if (cursor.exists()) {
          focusFile = cursor;
        }
      }

      // Nothing is listed yet; onResume calls showFolder.
      updateButtons();
    } else {
      finish();
    }
  }

  /**
   * Opens the file store and, once per resume, applies the configured sort order to it.
   * 
   * @return true if the file store was open, false otherwise
   */
  private boolean applySortOrder() {
    // Each caller relies on this to open the store before using fileStore.
    boolean okToUse = openFileStore(2);

    // Runs once per resume: it sets the order with the direction for that mode, then attaches the
    // store to the adapter and to the file operations. A failure to set the order is only logged,
    // and the store is still attached.
    if (okToUse && !sortApplied) {
      int mode = settings.getCurrentFileOrder();
      try {
        fileStore.setOrder(mode, sortDirectionFor(mode));
      } catch (FileStoreError e) {
        Log.debugWithThrowable(TAG, "Failed to set file order", e);
      }

      adapter.setFileStore(fileStore);

      fileOperations.attachFileStore(fileStore);

      sortApplied = true;
    }

    return okToUse;
  }

  /** {@inheritDoc} */
  @Override
  public void onResume() {
    super.onResume();

    // Play buttons stay disabled until onEngineReady reports an engine.
    adapter.setPlayEnabled(false);

    // On the first resume there is no listing yet, so the folder is shown. Later resumes keep the
    // listing and restore the scroll row saved in onPause.
    if (applySortOrder() && currentFolder != null) {
      if (adapter.getFolderFile() == null) {
        showFolder(currentFolder, false);
      } else if (savedScrollPosition >= 0) {
        fileList.setSelection(savedScrollPosition);
        savedScrollPosition = -1;
      }
    }
    resumed = true;
  }

  @Override
  public void onPause() {
    // Calls stop on the bound service, if there is one.
    stopAudioService();
    controller.detach();
    savedScrollPosition = fileList.getFirstVisiblePosition();

    fileOperations.detachFileStore();
    adapter.setFileStore(null);
    adapter.setPlayingFile(null);

    // Forces applySortOrder to run in full on the next resume.
    sortApplied = false;

    super.onPause();
    resumed = false;
  }

  private void stopAudioService() {
    IAudioService service = audioClient.getService();
    if (service != null) {
      try {
        service.stop();
      } catch (RemoteException e) {
        Log.debugWithThrowable(TAG, "Got remote exception", e);
      }
    }
  }

  /**
   * Converts an absolute path to a relative (to tapes root dir) path.
   * 
   * @param file absolute path
   * @return path relative to root dir, or null if not under root dir
   */
  public static String toRelativePath(File file) {
    String relativePath;

    // Cuts the root's path length off the front of the file's path. Example: with root
    // /sdcard/tapes, /sdcard/tapes/a/x.wav becomes "/a/x.wav", and the root itself leaves "",
    // which becomes "/".
    if (FileUtil.isSameOrUnder(file, Config.rootDir)) {
      // A root with no parent is the filesystem root, so the absolute path already serves as the
      // relative one.
      if (Config.rootDir.getParent() == null) {
        relativePath = file.getAbsolutePath();
      } else {
        String rootPath = Config.rootDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        relativePath = filePath.substring(rootPath.length(), filePath.length());
        if (relativePath.length() <= 0) {
          relativePath = "/";
        }
      }
    } else {
      relativePath = null;
    }
    return relativePath;
  }

  /**
   * Displays list of files in given folder.
   */
  private void showFolder(File folder, boolean forceScan) {
    // Listing is never allowed above rootDir.
    if (!FileUtil.isSameOrUnder(folder, Config.rootDir)) {
      folder = Config.rootDir;
    }

    if (applySortOrder()) {
      if (!forceScan) {
        try {
          FolderInfo info = fileStore.getFolderInfo(folder);
          long mtime = folder.lastModified();
          Log.debug(TAG, "Folder mtime=" + mtime + ", scantime="
              + (info != null ? info.scanTime : 0L));
          // A rescan is needed when there is no record, when lastModified returns 0 (missing or
          // unreadable folder), or when the folder changed after the last scan. scanTime is in
          // seconds, so it is scaled to milliseconds. Example: scanTime 1700 gives 1,700,000 ms,
          // and an mtime of 1,700,500 forces a scan.
          if (info == null || mtime == 0 || mtime > info.scanTime * 1000L) {
            forceScan = true;
          }
        } catch (FileStoreError e) {
          Log.debugWithThrowable(TAG, "Failed to retrieve folder scan time", e);
          // After an error forceScan stays false, so the cached listing is shown.
          onFileMetadataError(e.getCode(), folder, 2);
        }
      }

      currentFolder = folder;

      titleView.setText(toRelativePath(folder));

      if (forceScan) {
        // Clearing the folder file empties the list until the scan completes and focusPendingFile
        // sets it again.
        adapter.setFolderFile(null);
        IAudioService service = audioClient.getService();
        // Without a service nothing is scanned now; onServiceConnected calls showFolder again.
        if (service != null) {
          findViewById(R.id.loader).setVisibility(View.VISIBLE);
          try {
            service.scanFolder(folder.getAbsolutePath());
          } catch (RemoteException e) {
            Log.debugWithThrowable(TAG, "Got remote exception", e);
          }
        }
      } else {
        // The stored metadata is fresh, so the list is shown at once.
        focusPendingFile();
      }

      updateButtons();
    }
  }

  @Override
  public final void onServiceConnected(IAudioService service) {
    super.onServiceConnected(service);

    // Covers the case where the service binds after onResume, when the scan could not start yet.
    if (resumed && currentFolder != null) {
      showFolder(currentFolder, false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onEngineReady(AudioEngineProxy engine, int sampleRate, boolean justStarted) {
    // Play buttons become active, and position updates from the engine's tracker flow to
    // onPositionChanged.
    adapter.setPlayEnabled(true);
    controller.attach(engine);
    engine.ensurePositionTracker();
    engine.positionTracker.setListener(this);
    engine.positionTracker.startUpdates();
  }

  private void focusPendingFile() {
    // Setting the folder file is what makes the adapter show this folder's entries.
    adapter.setFolderFile(currentFolder);

    if (focusFile != null) {
      File cursor = focusFile;
      File parent = cursor.getParentFile();
      // The file is focused only if it lies directly in the current folder; its row comes from the
      // store's current sort order.
      if (fileStore != null && parent != null && parent.equals(currentFolder)) {
        try {
          int fileId = fileStore.getFileId(cursor);
          if (fileId > 0) {
            int position = fileStore.getPosition(fileId);
            if (position >= 0) {
              fileList.setSelection(position);
            }
          }
        } catch (FileStoreError e) {
          Log.debugWithThrowable(TAG, "Can't retrieve position of file to focus", e);
        }
      }
      // Cleared even when no row was found, so a stale focus does not carry over to a later
      // folder.
      focusFile = null;
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onScanProgress(int state) {
    switch (state) {
      // -1000 means the scan was canceled and 1000 means it is done; states of 0 or more are
      // progress, and other negative states dismiss the dialog. Dialog 33 is also the one that
      // cancelWithReason handles.
      case -1000:
        Log.debug(TAG, "Folder scan canceled");
        dialogManager.dismissProgress(33);
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);
        break;

      case 1000:
        Log.debug(TAG, "Folder scan done");
        dialogManager.dismissProgress(33);
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);
        if (applySortOrder()) {
          // The store is reloaded so that the newly scanned entries are listed.
          fileStore.reload();
        }
        focusPendingFile();
        adapter.notifyIfActive();
        break;

      default:
        if (state >= 0) {
          dialogManager.showProgressOptional(33, R.string.scanning_folder, state, true);
        } else {
          dialogManager.dismissProgress(33);
        }
        break;
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onError(int error) {
    // Errors without a file are reported with a null file.
    onFileMetadataError(error, null, 2);
  }

  /** {@inheritDoc} */
  @Override
  public final void onScanError(File file, int error) {
    onFileMetadataError(error, file, 2);
  }

  /** {@inheritDoc} */
  @Override
  public final void onItemClick(AudioFile file, FileInfo info) {
    // Entries with a mimetype are only picked in GET_CONTENT mode; in any other mode the click
    // does nothing.
    if (info.mimetype != null) {
      if (intentMode == 1) {
        resultIntent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, resultIntent);
        finish();
      }
    } else if (info.isFolder) {
      showFolder(file, false);
    } else {
      // Other files go to an external viewer through a chooser, with a type taken from the
      // extension when one is known.
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      String mimeType = null;
      String extension = file.getExtension();
      if (extension != null) {
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        mimeType = mimeTypes.getMimeTypeFromExtension(extension);
      }
      Uri uri = Uri.fromFile(file);
      if (mimeType != null) {
        intent.setDataAndType(uri, mimeType);
      } else {
        intent.setData(uri);
      }
      startActivity(Intent.createChooser(intent, getString(R.string.view_document)));
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onPlayPause(AudioFile file) {
    AudioEngineProxy engine = getEngineProxy();
    if (ensureEngineReady()) {
      // Looping is turned off and the read window is cleared before the transport is toggled.
      engine.storage.setLoopEnabled(false);
      engine.storage.setReadWindow(-1L, -1L);
      // Clicking the loaded file toggles between playback and pause. Another file is opened,
      // played from the start, and the monitor is reset.
      if (file.equals(engine.storage.getCurrentFile())) {
        if (engine.process.getProcessState() == AudioProcess.STATE_PLAYBACK) {
          engine.process.setMode(AudioProcess.STATE_PAUSE);
        } else {
          engine.process.setMode(AudioProcess.STATE_PLAYBACK);
        }
      } else {
        if (openFile(file)) {
          engine.process.seekTo(0L, AudioProcess.WHENCE_SET);
          engine.process.setMode(AudioProcess.STATE_PLAYBACK);
          controller.reset();
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onItemCreated(View view) {
    registerForContextMenu(view);
  }

  /** {@inheritDoc} */
  @Override
  public final void onItemLongClick(View view, AudioFile file, FileInfo fileInfo) {
    // Stored for onCreateContextMenu and onContextItemSelected.
    this.contextFile = file;
    this.contextFileInfo = fileInfo;
    view.showContextMenu();
  }

  private void updateButtons() {
    IconButton button = (IconButton) findViewById(R.id.file_select);
    if (adapter.isSelecting()) {
      button.setImageResource(R.drawable.file_select_checked);
    } else {
      button.setImageResource(R.drawable.file_select);
    }

    // Enabled only strictly below rootDir, so navigation cannot climb above it.
    findViewById(R.id.file_parent).setEnabled(
        currentFolder != null && FileUtil.isUnder(currentFolder, Config.rootDir));
  }

  private void updateEditCommands() {
    if (adapter.isSelecting()) {
      setEditPanelVisible(true);

      boolean hasSelection = adapter.getSelectedCount() > 0;
      findViewById(R.id.file_copy).setEnabled(hasSelection);
      findViewById(R.id.file_cut).setEnabled(hasSelection);
      findViewById(R.id.file_delete).setEnabled(hasSelection);

      // The FILENUM placeholder gets the clipboard count; with 3 ids the caption shows 3.
      final int clipboardSize = clipboardIds != null ? clipboardIds.length : 0;
      String pasteCaption = getString(R.string.paste_n).replace("FILENUM",
          Integer.toString(clipboardSize));
      TextView pasteButton = (TextView) findViewById(R.id.file_paste);
      pasteButton.setText(pasteCaption);
      pasteButton.setEnabled(clipboardSize > 0);
    } else {
      setEditPanelVisible(false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onSelectionChanged() {
    updateEditCommands();
  }

  /** {@inheritDoc} */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    // The file_menu button always gives the folder menu, even after a file's menu was dismissed.
    if (view.getId() == R.id.file_menu) {
      contextFile = null;
    }
    // The item ids 1 to 6 added below are the ones handled in onContextItemSelected.
    if (contextFile == null) {
      getMenuInflater().inflate(R.menu.filebrowser, menu);

      MenuItem paste = menu.findItem(R.id.menu_paste);
      if (paste != null) {
        paste.setEnabled(clipboardIds != null && clipboardIds.length > 0);
      }
    } else {
      if (!contextFileInfo.isFolder) {
        // Sharing is offered for files only.
        menu.add(0, 1, 0, R.string.share);
      }
      menu.add(0, 2, 0, R.string.rename);
      menu.add(0, 3, 0, R.string.delete);
      menu.add(0, 4, 0, R.string.copy);
      menu.add(0, 5, 0, R.string.cut);
      if (contextFileInfo.isFolder) {
        MenuItem paste = menu.add(0, 6, 0, R.string.paste_into);
        // Enabled whenever a clipboard array exists, even an empty one.
        paste.setEnabled(clipboardIds != null);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    if (contextFile == null) {
      switch (item.getItemId()) {
        case R.id.menu_new_folder:
          // find a default name not yet used in the current folder
          String baseName = getString(R.string.new_folder_name);
          // Appends _2, _3 and so on until a name is free: if the base name and base_2 both exist,
          // base_3 is offered.
          int count = 2;
          String name = baseName;
          AudioFile destFile;
          do {
            destFile = new AudioFile(currentFolder, name);
            if (destFile.exists()) {
              name = baseName + "_" + count;
              count++;
            } else {
              break;
            }
          } while (true);
          // Dialog 30 receives the proposed folder.
          dialogManager.requestDialog(30, destFile, 0);
          handled = true;
          break;

        case R.id.menu_paste:
          pasteInto(currentFolder);
          handled = true;
          break;

        case R.id.menu_import:
          // let the user pick an audio file to import
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("audio/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          // Request code 1 is handled in onActivityResult.
          startActivityForResult(Intent.createChooser(intent, getString(R.string.import_from)), 1);

          handled = true;
          break;

        case R.id.menu_refresh:
          if (currentFolder != null) {
            showFolder(currentFolder, true);
          }
          handled = true;
          break;
      }
    } else {
      // The target is cleared before acting, so a later menu cannot reuse it.
      AudioFile currentFile = contextFile;
      contextFile = null;
      FileInfo fileInfo = contextFileInfo;
      contextFileInfo = null;

      if (currentFile != null) {
        handled = true;
        switch (item.getItemId()) {
          case 1:
            shareFile(currentFile);
            break;

          case 2:
            // Folders use rename dialog 31; files use dialog 1 with a format flag taken from their
            // extension.
            if (currentFile.isDirectory()) {
              dialogManager.requestDialog(31, currentFile, 0);
            } else {
              dialogManager.requestDialog(1, currentFile,
                  AudioFile.getFormatFlagForExtension(currentFile.getExtension()));
            }
            break;

          case 3:
            deleteFiles(new int[] {fileInfo.id});
            break;

          case 4:
            selectForClipboard(fileInfo.id, false);
            break;

          case 5:
            selectForClipboard(fileInfo.id, true);
            break;

          case 6:
            pasteInto(currentFile);
            break;

          default:
            handled = false;
            break;
        }
      }
    }

    if (!handled) {
      return super.onContextItemSelected(item);
    } else {
      return handled;
    }
  }

  private void deleteFiles(int[] idList) {
    // Confirmation is asked for multiple files, or for a single one when the delete-file-dialog
    // flag is set.
    boolean confirmDeletions = idList.length > 1 || settings.isFlagSet("delete-file-dialog");
    fileOperations.deleteIds(idList, confirmDeletions);
  }

  private void pasteInto(File dest) {
    // Pasting into the folder the clipboard came from shows an alert instead. Otherwise a cut
    // clipboard is moved and a copied one is copied.
    if (!dest.equals(clipboardFolder)) {
      if (clipboardCut) {
        fileOperations.moveFiles(clipboardIds, dest);
      } else {
        fileOperations.copyFiles(clipboardIds, dest);
      }
    } else {
      dialogManager.showAlertWithResource(3,
          R.string.err_paste_same_folder, null, R.string.err_paste_same_folder_help);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void deleteByToken(String token) {
    fileOperations.deleteByToken(token);
  }

  @Override
  public final void renameFile(AudioFile src, AudioFile dest) {
    fileOperations.renameFile(src, dest);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1:
        // The chosen URI becomes the activity's own result, and the activity closes.
        if (resultCode == RESULT_OK) {
          Uri uri = data != null ? data.getData() : null;
          if (uri != null) {
            resultIntent.setData(uri);
            setResult(RESULT_OK, resultIntent);
            finish();
          }
        }
        break;
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void onTransportStateChanged(int state) {
    AudioFile activeFile = getEngineProxy().storage.getCurrentFile();
    // The position slider is shown only in the playback state.
    adapter.setPlayingFile(activeFile);
    adapter.setPlayState(state);
    if (state == AudioProcess.STATE_PLAYBACK) {
      setPanelVisible(positionParam, true);
    } else {
      setPanelVisible(positionParam, false);
    }
  }

  private void setPanelVisible(View panel, boolean visible) {
    if (visible) {
      // It animates only on a real change, so repeated calls do not replay the animation; hidden
      // panels are GONE.
      if (panel.getVisibility() != View.VISIBLE) {
        panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.panel_in));
        panel.setVisibility(View.VISIBLE);
      }
    } else {
      if (panel.getVisibility() == View.VISIBLE) {
        panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.panel_out));
        panel.setVisibility(View.GONE);
      }
    }
  }

  private void setEditPanelVisible(boolean visible) {
    setPanelVisible(findViewById(R.id.edit_commands), visible);
  }

  /** {@inheritDoc} */
  @Override
  public final void onDurationChanged(float length, float maxDuration) {
    // The slider's range follows the file length.
    positionParam.setMaxValue(length);
  }

  /** {@inheritDoc} */
  @Override
  public final void onPositionChanged(float seconds) {
    // Setting the value without notifying keeps engine updates from coming back as a user seek in
    // onParameterChanged.
    positionParam.setValueNoNotify(seconds);
  }

  /** {@inheritDoc} */
  @Override
  public final void onParameterChanged(Parameter param, float value, boolean fromUser) {
    // Only user drags seek, with the slider value passed as a fraction.
    if (param.getId() == R.id.position_param && fromUser) {
      AudioEngineProxy engine = getEngineProxy();
      engine.process.seekToFraction(value, AudioProcess.WHENCE_SET);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.file_parent:
        if (currentFolder != null) {
          // The parent is null at the filesystem root; showFolder also clamps the result to
          // rootDir.
          File parentFolder = currentFolder.getParentFile();
          if (parentFolder != null) {
            showFolder(parentFolder, false);
          }
        }
        break;

      case R.id.file_sort: {
        SortOrderItem[] items = new SortOrderItem[] {
            new SortOrderItem(this, FileStore.FILE_BASENAME, R.string.name),
            new SortOrderItem(this, FileStore.FILE_MODIFY_TIME, R.string.change_time),
            new SortOrderItem(this, FileStore.FILE_DURATION, R.string.duration),
            new SortOrderItem(this, FileStore.FILE_SIZE, R.string.size),
        };
        ArrayAdapter<SortOrderItem> adapter =
            new SortOrderAdapter(this, this, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int currentOrder = settings.getCurrentFileOrder();

        // It stays -1 when the stored order matches no item, so no choice is checked.
        int currentIndex = -1;
        for (int i = 0; i < items.length; i++) {
          if (items[i].sortOrder == currentOrder) {
            currentIndex = i;
            break;
          }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_by);
        builder.setSingleChoiceItems(adapter, currentIndex, new SortOrderClickListener(this, items,
            currentOrder));
        AlertDialog alert = builder.create();
        alert.show();
        break;
      }

      case R.id.file_select:
        // Toggles selection mode and refreshes the select icon and the edit panel.
        boolean selecting = !adapter.isSelecting();
        adapter.setSelecting(selecting);
        updateButtons();
        updateEditCommands();
        break;

      case R.id.file_menu:
        v.showContextMenu();
        break;

      case R.id.file_copy:
        setClipboard(adapter.getSelectedIds(), false);
        break;

      case R.id.file_cut:
        setClipboard(adapter.getSelectedIds(), true);
        break;

      case R.id.file_paste:
        pasteInto(currentFolder);
        break;

      case R.id.file_delete:
        deleteFiles(adapter.getSelectedIds());
        break;

      case R.id.result_ok:
        // With a folder, it sets RESULT_OK and falls through to finish. Without one, break keeps
        // the activity open.
        if (currentFolder != null) {
          resultIntent.setData(Uri.fromFile(currentFolder));
          setResult(RESULT_OK, resultIntent);
        } else {
          break;
        }
        // fall through

      case R.id.result_cancel:
        finish();
        break;
    }
  }

  private void selectForClipboard(int fileId, boolean cut) {
    int[] selection = new int[] {fileId};
    setClipboard(selection, cut);
  }

  private void setClipboard(int[] selection, boolean cut) {
    // The array is kept as given. The current folder is recorded for the same-folder paste check,
    // and a copy clears the adapter's cut marks.
    clipboardIds = selection;
    clipboardFolder = currentFolder;
    clipboardCut = cut;
    adapter.setCutIds(cut ? selection : null);
    updateEditCommands();
  }

  /** {@inheritDoc} */
  @Override
  public final void cancelWithReason(int reason) {
    // 32 stops the file operation. 33 is the scan progress dialog, and canceling it stops
    // the audio service.
    if (reason == 32) {
      fileOperations.cancelTask();
    } else if (reason == 33) {
      stopAudioService();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void createFile(AudioFile file, int formatFlag, int quality, int flags) {
    // Only bit 2 (folder creation) is handled here; for example, flags 3 gives 3 & 2 = 2. A false
    // return from mkdir is reported through the file operations.
    if ((flags & 2) > 0) {
      if (file.mkdir()) {
        if (applySortOrder()) {
          try {
            // The store is refreshed so the new folder appears in the listing.
            fileStore.refreshFile(file);
          } catch (FileStoreError e) {
            Log.debugWithThrowable(TAG, "Failed to scan created folder", e);
            onFileMetadataError(e.getCode(), null, 2);
          }
          adapter.notifyIfActive();
        }
      } else {
        fileOperations.reportFolderError(file);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void confirmOverwrite(int dialogId, String token) {
    fileOperations.confirmOverwrite(dialogId, token);
  }
}
