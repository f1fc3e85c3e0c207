package com.garlevel.abdulwadood.hanif;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

        // Initialize the toolbar if there is one
        toolbar = findViewById(R.id.toolbar);
        // When the layout has no toolbar, the action bar below may be null, and the null check
        // there skips its setup instead of crashing.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The app name is passed as the format argument of about_dialog_title, so the title
            // follows whatever pattern that string resource defines.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

		TextView tv = findViewById(R.id.app_version);
		// The version text goes through Html.fromHtml, so any markup in the
		// about_dialog_app_version resource is rendered rather than shown literally.
		if (tv != null) tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));

		tv = findViewById(R.id.app_developer);
		if (tv != null) {
			// LinkMovementMethod makes the anchor in the HTML-rendered text respond to taps;
			// without it the link would be shown but would do nothing.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://appdeveloper.example\">App Developer</a></b>")));
			tv.setVisibility(View.VISIBLE);
		}

		tv = findViewById(R.id.build_version);
		if (tv != null) tv.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));

		tv = findViewById(R.id.copyright);
		if (tv != null) tv.setText(getString(R.string.about_dialog_copyright, "2018"));

        View v = findViewById(R.id.analytics_notice);
        if (v != null) v.setVisibility(View.GONE);

        v = findViewById(R.id.about_separator);
        if (v != null) v.setVisibility(View.VISIBLE);
        v = findViewById(R.id.about_andromo);
        if (v != null) v.setVisibility(View.GONE);
        v = findViewById(R.id.andromo_logo);
        if (v != null) v.setVisibility(View.GONE);
        v = findViewById(R.id.andromo_banner);
        if (v != null) v.setVisibility(View.GONE);

        v = findViewById(R.id.custom_text);
        if (v != null) v.setVisibility(View.GONE);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Close the activity when the "up" arrow is clicked
                this.finish();
                break;
            default:
                break;
        }

        // The home item still reaches the superclass after finish(), and the superclass result is
        // returned for every item.
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
