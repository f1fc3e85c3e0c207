/*
 * Exercises the app's shell screens under Robolectric: the launcher list and the screen it opens,
 * the about screen reached from the menu, and the sizing rules of AspectRatioImageView. Activities
 * are built with setupActivity, and started intents are read from the shadow instead of being
 * launched. The about screen is then built from the captured intent.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** The app's start: the launcher screen lists the audio screens and opens the chosen one. */
    @Test
    public void startScreenListsAndOpensTheAudioScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ListView list = main.findViewById(R.id.list);
        // Prints the toolbar title and the list entries to the test output; the assertions below
        // do not depend on these lines.
        System.out.println("Screen: " + toolbar.getTitle());
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));

        assertEquals("Abdul Wadood Hanif", toolbar.getTitle().toString());
        assertEquals(4, list.getCount());
        // The list has four entries, and the last one, at index 3, is the title string of the
        // Audio456174 screen.
        assertEquals(main.getString(R.string.Audio456174_activity_title), list.getItemAtPosition(3));

        // Clicking position 0 should start the activity named by the package name plus
        // ".Audio451248".
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getPackageName() + ".Audio451248", started.getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenuShowsItsFieldsAndUpClosesIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // Building from the captured intent runs the about screen with the same extras the menu
        // would pass.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Abdul Wadood Hanif", about.getSupportActionBar().getTitle());
        assertTrue((about.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertEquals("Developed by App Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));

        // The home item, shown as up in the action bar, must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /**
     * Reads a TextView's text by id as a plain String, for comparison.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The sizes that AspectRatioImageView's comments give as examples. */
    @Test
    public void aspectRatioImageViewSizesFromTheDrawable() {
        // The drawable is 200 by 100, a 2:1 ratio. With both sides adjustable, a 300 by 300 box
        // gives 300 by 150. Keeping the 400 width gives 200 high, and keeping the 300 height gives
        // 600 wide; in each of these, the other spec's 999 is ignored.
        assertMeasured("width|height", 300, 300, 300, 150);
        assertMeasured("width", 400, 999, 400, 200);
        assertMeasured("height", 999, 300, 600, 300);
    }

    private static void assertMeasured(String adjust, int specWidth, int specHeight, int width, int height) {
        // A fresh activity serves only as the view's context for each measurement.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AspectRatioImageView view = new AspectRatioImageView(main,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so any size other than the one given comes from the view's own
        // adjustment.
        view.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
