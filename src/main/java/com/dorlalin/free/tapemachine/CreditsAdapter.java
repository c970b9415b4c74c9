/*
 * Supplies credit rows to a list view. Each CreditEntry is shown either as its own layout, when
 * its layoutId is positive, or as the shared creditrow layout filled with its title, subtitle and
 * optional detail line. Rows are only appended, through addRow and addIntentRow, and each item id
 * equals its position.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CreditsAdapter extends BaseAdapter {

    /**
     * A raw list that holds only CreditEntry objects; getView casts each one back.
     */
    private List rows = new ArrayList();
    Context context;

    public CreditsAdapter(Context ctx) {
        context = ctx;
    }

    @Override
    public final int getCount() {
        return rows.size();
    }

    @Override
    public final Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        CreditEntry row = (CreditEntry) rows.get(position);
        View view;
        // convertView is not reused, so every call inflates a new view.
        if (row.layoutId > 0)
            view = inflater.inflate(row.layoutId, null);
        else {
            view = inflater.inflate(R.layout.creditrow, null);
            TextView roleView = (TextView) view.findViewById(R.id.credit_role);
            TextView nameView = (TextView) view.findViewById(R.id.credit_name);
            TextView urlView = (TextView) view.findViewById(R.id.credit_url);
            roleView.setText(row.title);
            nameView.setText(row.subtitle);
            // A null detail hides the third line with GONE, so it takes no space in the row.
            if (row.detail != null) {
                urlView.setVisibility(View.VISIBLE);
                urlView.setText(row.detail);
            }
            else
                urlView.setVisibility(View.GONE);
        }
        return view;
    }

    public final void addRow(int resid, String name, int url) {
        rows.add(new CreditEntry(this, resid, name, url));
    }

    public final void addIntentRow(Intent intent) {
        rows.add(new CreditEntry(this, intent));
    }
}
