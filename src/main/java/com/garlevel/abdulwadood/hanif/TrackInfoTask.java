package com.garlevel.abdulwadood.hanif;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (stream status, file tags, asset tags), so a screen holds the
 * running one in one field and can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
