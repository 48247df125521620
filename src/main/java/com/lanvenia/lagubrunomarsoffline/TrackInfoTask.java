package com.lanvenia.lagubrunomarsoffline;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details; its callback is told from the background thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
