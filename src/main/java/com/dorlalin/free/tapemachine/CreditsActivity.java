/*
 * Shows an about screen whose list has three credit rows linked to URL resources and a last row
 * carrying an intent for DynlibActivity. Tapping a row starts its intent if it has one. Otherwise
 * the row's detail text is parsed as a URI and opened with ACTION_VIEW.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class CreditsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private CreditsAdapter creditsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_title);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.app_label)).setText(this.settings.getAppLabel());
        this.creditsAdapter = new CreditsAdapter(this);
        this.creditsAdapter.addRow(R.string.development, "Northwind Studio", R.string.homepage_url);
        this.creditsAdapter.addRow(R.string.logo_design, "Bluepine Design", R.string.acid_ludic_url);
        this.creditsAdapter.addRow(R.string.icon_design, "Kestrel Icons", R.string.nendomatt_url);
        // This is the only row built with an intent, so tapping it starts DynlibActivity directly
        // and never parses detail.
        this.creditsAdapter.addIntentRow(new Intent(this, DynlibActivity.class));
        ListView listView = (ListView) findViewById(R.id.creditlist);
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.creditsAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CreditEntry entry = (CreditEntry) this.creditsAdapter.getItem(position);
        if (entry.intent != null) {
            startActivity(entry.intent);
        } else {
            // Rows without an intent depend on detail holding a parseable URI.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(entry.detail)));
        }
    }
}
