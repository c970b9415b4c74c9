/*
 * Shows one FileStore folder as list rows and turns row taps into FileListListener calls. Folder
 * info is reloaded by refresh when the store or folder file changes. Count and rows are then read
 * from the store on each getCount and getView call, so a store error there is reported to the
 * listener and gives a count of 0 or a hidden row. Playing id, play state, cut ids and the
 * optional selection set only change how rows are drawn, and selection toggling happens inside the
 * click handling.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.common.TextUtil;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioProcess;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStore.FileInfo;
import com.dorlalin.free.tapemachine.meta.FileStore.FolderInfo;
import com.dorlalin.free.tapemachine.meta.FileStoreError;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists one folder's entries from a FileStore. It marks the playing file and the cut ids, and
 * in selection mode the selected ids. It is also the click listener of every row.
 */
public class FileListAdapter
	extends BaseAdapter implements OnClickListener, OnLongClickListener {

	/**
	 * One builder is shared by all adapters, and each row's info text is rebuilt in it from the
	 * start, so its contents last only until the next row is drawn.
	 */
	private static StringBuilder sizeBuilder = new StringBuilder();
	private static String logTag = FileListAdapter.class.getSimpleName();
	private Context context;
	private FileStore fileStore;
	private File folderFile;
	private FolderInfo folder;
	private boolean active = true, playEnabled;
	/**
	 * 0 when no file is set or its id lookup failed.
	 */
	private int playingId;
    private int playState; 
	/**
	 * selectedIds is null outside selection mode; both lists hold Integer ids without duplicates.
	 */
	private ArrayList selectedIds, cutIds = new ArrayList();
	private FileListListener listener;
	private int baseColor, selectedColor, otherColor;
	private String itemSuffix, itemsSuffix, unreachableText;
	
	public FileListAdapter(Context context) {
		this.context = context;
		Resources res = context.getResources();
		baseColor = res.getColor(R.color.file_basename);
		selectedColor = res.getColor(R.color.file_basename_selected);
		otherColor = res.getColor(R.color.other_file_basename);
		itemSuffix = " " + context.getString(R.string.item);
		itemsSuffix = " " + context.getString(R.string.items);
		unreachableText = context.getString(R.string.unreachable);
	}

	public final void setFolderFile(File folder) {
		Log.debug(logTag, "Set folder from " + folderFile + " to " + folder);
		if (!ObjectUtil.equalsNullSafe(folder, folderFile)) {
			folderFile = folder;
			refresh();
		}
	}
	
	public final File getFolderFile() {
		return folderFile;
	}

	public final void setFileStore(FileStore store) {
		if (!ObjectUtil.equalsNullSafe(store, fileStore)) {
			fileStore = store;
			refresh();
		}
	}

	/**
	 * On a store error folder stays null, so getCount returns 0 and clicks are ignored. The
	 * selection is emptied because its ids belonged to the old folder, and onSelectionChanged is
	 * called without a null check, so a listener must be set whenever selecting.
	 */
	final void refresh() {
		folder = null;
		try {
			if (fileStore != null && folderFile != null) {
				folder = fileStore.getFolderInfo(folderFile);
			}
		} catch (FileStoreError e) {
			Log.debugWithThrowable(logTag, "Failed to retrieve folder info", e);
			if (listener != null) {
				listener.onError(e.getCode());
			}
		}
		if (selectedIds != null) {
			selectedIds.clear();
			listener.onSelectionChanged();
		}
		notifyIfActive();
	}
	
	public final void setListener(FileListListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Redraws even when inactive, unlike notifyIfActive.
	 */
	public final void setPlayEnabled(boolean playing) {
		playEnabled = playing;
		notifyDataSetChanged();
	}
	
	/**
	 * A null file, a missing store or a failed lookup leave playingId at 0.
	 */
	public final void setPlayingFile(AudioFile file) {
		playingId = 0;
		if (fileStore != null && file != null) {
			try {
				playingId = fileStore.getFileId(file);
			} catch (FileStoreError e) {
				Log.debugWithThrowable(logTag, "Failed to retrieve id of current file", e);
				if (listener != null) {
					listener.onError(e.getCode());
				}
			}
		}
		notifyDataSetChanged();
	}
	
    /*
     * This is useful only to check whether process is playing or paused.
     */
	public final void setPlayState(int state) {
		// No redraw here; the new state shows on the next notify.
		this.playState = state;
	}

	public final void notifyIfActive() {
		if (active) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		try {
			// Counted afresh from the store on each call; an inactive adapter or an unloaded
			// folder reports 0 rows.
			if (fileStore != null && folder != null && active) {
				return fileStore.countEntries(folder.id);
			}
		} catch (FileStoreError e) {
			Log.debugWithThrowable(logTag, "Failed to count folder entries", e);
			if (listener != null) {
				listener.onError(e.getCode());
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		try {
			if (fileStore != null && folder != null) {
				return fileStore.getEntry(folder.id, position);
			}
		} catch (FileStoreError e) {
			Log.debugWithThrowable(logTag, "Failed to retrieve folder entry", e);
			if (listener != null) {
				listener.onError(e.getCode());
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// An entry that can't be read gives id 0.
		FileInfo fileInfo = (FileInfo) getItem(position);
		return fileInfo != null ? fileInfo.id : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView, subcontainer;
		// Only a new row is inflated here; a recycled row is reused and just rebound below.
		if (convertView == null) {
			view = ((LayoutInflater)context.getSystemService(
	    			  Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filerow, null);
		}
		FileInfo fileInfo = (FileInfo) getItem(position);
		if (fileInfo != null) {
			view.setVisibility(View.VISIBLE);
			TextView basenameText = (TextView) view.findViewById(R.id.filename);
			TextView infoText = (TextView) view.findViewById(R.id.fileinfo);
			basenameText.setText(fileInfo.basename);
			sizeBuilder.delete(0, sizeBuilder.length());
			// Example: an audio file gets timecode, size and date joined by " - "; a folder with
			// count 1 gets "1" plus the item suffix, with 3 the items suffix; a negative count
			// shows the unreachable text.
			if (!fileInfo.isFolder) {
				if (fileInfo.mimetype != null) {
					TextUtil.appendTimecode(sizeBuilder, fileInfo.duration, false);
					sizeBuilder.append(" - ");
				}
				sizeBuilder.append(TextUtil.formatSize(fileInfo.size));
				sizeBuilder.append(" - ");
				// Multiplying by 1000L makes the product a long before it is formatted.
				sizeBuilder.append(TextUtil.formatDateTime(context, fileInfo.modifyTime * 1000L));
			} else if (fileInfo.count >= 0) {
				sizeBuilder.append(fileInfo.count);
				sizeBuilder.append(fileInfo.count != 1 ? itemsSuffix : itemSuffix);
			} else {
				sizeBuilder.append(unreachableText);
			}
			infoText.setText(sizeBuilder);
			Integer fileId = fileInfo.id;
			boolean selected = false;
			if (selectedIds != null && selectedIds.contains(fileId)) {
				selected = true;
			}
			applyNameColor(fileInfo, basenameText, selected);
			ImageButton playButton = (ImageButton) view.findViewById(R.id.control_playpause);
			ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
			// Only entries with a mime type get a play button. It shows the level 0 image while
			// this is the playing file and the state is STATE_PLAYBACK, and level 1 otherwise, so
			// a paused playing file shows level 1.
			if (fileInfo.mimetype != null) {
				playButton.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				playButton.setEnabled(playEnabled);
				boolean onPlayNow = fileInfo.id == playingId &&
                                    playState == AudioProcess.STATE_PLAYBACK;
				playButton.setImageLevel(onPlayNow ? 0 : 1);
				// The tag lets handleClick find this row's entry when the button is pressed, even
				// after the view is recycled for another position.
				playButton.setTag(fileInfo);
			} else {
				playButton.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				// Level 0 for folders, 1 for other files without a mime type.
				imageView.setImageLevel(fileInfo.isFolder ? 0 : 1);
			}
			int fontStyle;
			// Bold marks the playing file and italic a cut one. A cut playing file gets
			// both.
			if (fileInfo.id == playingId) {
				fontStyle = cutIds.contains(fileId) ? Typeface.BOLD_ITALIC : Typeface.BOLD;
			} else {
				fontStyle = cutIds.contains(fileId) ? Typeface.ITALIC : Typeface.NORMAL;
			}
			basenameText.setTypeface(Typeface.DEFAULT, fontStyle);
			subcontainer = view.findViewById(R.id.subcontainer);
			subcontainer.setTag(fileInfo);
			// Listeners are attached only once, at inflation; a recycled view keeps them, and only
			// its tags are updated above.
			if (convertView == null) {
				playButton.setOnClickListener(this);
				subcontainer.setOnClickListener(this);
				subcontainer.setOnLongClickListener(this);
				if (listener != null) {
					listener.onItemCreated(subcontainer);
				}
			}
		} else {
			// A row whose entry can't be read keeps its place but is hidden.
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}
	
	/**
	 * Folders and audio entries use the base color and other files the other color; a selected row
	 * uses the selected color in either case.
	 */
	private void applyNameColor(FileInfo info, TextView view, boolean selected) {
		if (info.isFolder || info.mimetype != null) {
			view.setTextColor(selected ? selectedColor : baseColor);
		} else {
			view.setTextColor(selected ? selectedColor : otherColor);
		}
	}
	
	/**
	 * Rebuilds an AudioFile from the folder path and the entry's basename, then dispatches on the
	 * clicked view's id. In selection mode a tap on a non-folder toggles its id and recolors only
	 * that row without a full redraw. A folder tap, or any tap outside selection mode, goes to
	 * onItemClick.
	 */
	private void handleClick(View view, boolean longClick) {
		FileInfo fileInfo = (FileInfo) view.getTag();
		if (listener != null && folder != null && fileInfo != null) {
			AudioFile file = new AudioFile(new File(folder.path), fileInfo.basename);
			switch (view.getId()) {
			case R.id.control_playpause:
				if (!fileInfo.isFolder) {
					listener.onPlayPause(file);
				}
				break;
			case R.id.subcontainer:
				if (longClick) {
					listener.onItemLongClick(view, file, fileInfo);
				} else {
					if (selectedIds != null && !fileInfo.isFolder) {
						Integer fileId = fileInfo.id;
						boolean nowSelected = !selectedIds.contains(fileId);
						if (!nowSelected) {
							// fileId is an Integer, so remove(Object) drops that id rather than
							// the element at that index.
							selectedIds.remove(fileId);
						} else {
							selectedIds.add(fileId);
						}
						listener.onSelectionChanged();
						applyNameColor(
								fileInfo, (TextView) view.findViewById(R.id.filename), nowSelected);
					} else {
						listener.onItemClick(file, fileInfo);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		handleClick(v, false);
	}
	
	@Override
	public boolean onLongClick(View v) {
		handleClick(v, true);
		// Returning true marks the long press as handled.
		return true;
	}

	/**
	 * Turning selection on keeps any existing set; turning it off drops the set and redraws only
	 * if something was selected.
	 */
	public final void setSelecting(boolean selecting) {
		if (selecting) {
			if (selectedIds == null)
				selectedIds = new ArrayList();
		} else {
			if (selectedIds != null) {
				boolean notify = selectedIds.size() > 0;
				selectedIds = null;
				if (notify) {
					listener.onSelectionChanged();
					notifyIfActive();
				}
			}
		}
	}
	
	public final boolean isSelecting() {
		return selectedIds != null;
	}
	
	/**
	 * Returns null, not an empty array, when not selecting or when nothing is selected; ids come
	 * out in the order they were selected.
	 */
	public final int[] getSelectedIds() {
		int[] tmp = null;
		if (selectedIds != null) {
			int count = selectedIds.size();
			if (count > 0) {
				int i = 0;
				tmp = new int[count];
				for (Iterator it = selectedIds.iterator(); it.hasNext(); i++) {
					tmp[i] = ((Integer) it.next()).intValue();
				}
			}
		}
		return tmp;
	}
	
	/**
	 * Integer.valueOf picks remove(Object), so each id is removed by value and not by index. No
	 * listener call or redraw follows.
	 */
	public final void deselectIds(int[] ids) {
		if (selectedIds != null) {
			for (int i = 0; i < ids.length; i++) {
				selectedIds.remove(Integer.valueOf(ids[i]));
			}
		}
	}
	
	public final int getSelectedCount() {
		return selectedIds != null ? selectedIds.size() : 0;
	}
	
	/**
	 * Duplicate ids are skipped. The redraw runs once for each newly added id and once more at the
	 * end, so {5, 5, 7} stores [5, 7] and notifies three times.
	 */
	public final void setCutIds(int[] ids) {
		cutIds.clear();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				Integer id = ids[i];
				if (!cutIds.contains(id)) {
					cutIds.add(id);
					notifyIfActive();
				}
			}
		}
		notifyIfActive();
	}
}
