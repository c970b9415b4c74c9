/*
 * List adapter showing one row per codec item plus one extra "more codecs" row at the end.
 * addCodec skips duplicates, and getView fills a recycled or newly inflated codecrow layout with
 * the name, the revision and install status, and the components.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class CodecListAdapter extends BaseAdapter {
	/**
	 * Holds CodecItem objects in insertion order; the raw List needs a cast on each read.
	 */
	private List codecs = new ArrayList();
	private Context context;

	public CodecListAdapter(final Context context) {
		this.context = context;
	}

	public void clear() {
		codecs.clear();
	}

	public int getCount() {
		// One row more than there are codecs, for the trailing "more" row; with 2 codecs there are
		// 3 rows and position 2 is the more row, and an empty list still shows that one row.
		return codecs.size() + 1;
	}

	public Object getItem(final int position) {
		if (position < codecs.size()) {
			return codecs.get(position);
		}
		// The extra row has no item behind it.
		return null;
	}

	public long getItemId(final int position) {
		return position;
	}

	public boolean isMoreItem(final int position) {
		return position == codecs.size();
	}

	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// Recycled rows keep their old visibility, so every branch below sets the visibility of
		// all three text views.
		final View row = convertView == null ? ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.codecrow, null) : convertView;

		TextView name = (TextView) row.findViewById(R.id.name);
		TextView status = (TextView) row.findViewById(R.id.status);
		TextView info = (TextView) row.findViewById(R.id.about);

		if (position < codecs.size()) {
			final CodecItem codec = (CodecItem) codecs.get(position);
			name.setText(codec.info.name);
			name.setVisibility(View.VISIBLE);
			// The status is built as HTML so that the install state is shown in bold through
			// Html.fromHtml.
			String statusText = context.getString(R.string.revision) + " "
					+ codec.info.revision + " - <b>";
			if (codec.installed) {
				statusText += context.getString(R.string.installed);
			} else {
				statusText += context.getString(R.string.not_installed);
			}
			statusText += "</b>";

			status.setText(Html.fromHtml(statusText));
			status.setVisibility(View.VISIBLE);
			// With no components the about view is removed from the layout rather than left empty.
			if (codec.info.components != null) {
				info.setVisibility(View.VISIBLE);
				String html = "<b>" + context.getString(R.string.components)
						+ "</b>";
				for (int i = 0; i < codec.info.components.length; i++) {
					html += "<br/>" + "- " + codec.info.components[i];
				}
				info.setText(Html.fromHtml(html));
			} else {
				info.setVisibility(View.GONE);
			}
		} else {
			name.setText(R.string.more_codecs);
			name.setVisibility(View.VISIBLE);
			status.setVisibility(View.INVISIBLE);
			info.setVisibility(View.GONE);
		}
		return row;
	}

	public void addCodec(final CodecItem codec) {
		// Two items count as duplicates only when both id and revision match, so the same id with
		// a new revision is added as a separate row.
		for (int i = 0; i < codecs.size(); i++) {
			CodecItem existing = (CodecItem) codecs.get(i);
			if (existing.info.revision.equals(codec.info.revision)
					&& existing.info.id.equals(codec.info.id)) {
				return;
			}
		}
		codecs.add(codec);
	}
}
