package com.garlevel.abdulwadood.hanif;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Left empty and final, so subclasses cannot supply a body.
     */
    @Override
    public final void a() {
    }
}
