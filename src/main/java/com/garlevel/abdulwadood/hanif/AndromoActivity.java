package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout hook, the toolbar as action bar, the Up arrow to the
 * parent screen and the app-wide About menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be opened: one of the class names the screen gives is
     * an activity of this app.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(Context context, String navigationStyle) {
            return context instanceof AndromoActivity
                    && ((AndromoActivity) context).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(resId);
        else setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Called with the toolbar's background and text colours once they are known; -1 is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Adds the app-wide items to a screen's menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent parent = isParentReachable() ? getParentIntent() : null;
                if (parent == null) return false;
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** An intent for the first parent class that is an activity of this app, or null. */
    Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, name);
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) return intent;
        }
        return null;
    }
}
