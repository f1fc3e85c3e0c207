/*
 * Shows a plain text list whose labels come from string resources and, on a tap, starts the
 * activity named by the package name plus the matching SCREENS entry. SCREENS and TITLES are
 * parallel arrays, so a row's position picks both the label shown and the class launched. The
 * layout is supplied through the setContentView() override.
 */
package com.garlevel.abdulwadood.hanif;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, the parent that R.array.activity_000_classes names: it lists the audio
 * screens and opens the chosen one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Must keep the same order and length as TITLES, because a row's position indexes SCREENS
     * directly.
     */
    private static final String[] SCREENS = {"Audio451248", "Audio452577", "Audio452580", "Audio456174"};
    private static final int[] TITLES = {R.string.Audio451248_activity_title, R.string.Audio452577_activity_title,
            R.string.Audio452580_activity_title, R.string.Audio456174_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        String[] titles = new String[TITLES.length];
        // Each title resource is resolved once, so the adapter gets plain strings.
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, position 1 opens <package>.Audio452577 by class name, so a missing screen
        // class shows up only when its row is tapped.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
