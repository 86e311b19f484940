package com.zenleto.songs.beehits;

import android.os.AsyncTask;

/**
 * A lookup of what can be read about a song, run off the main thread; the activity keeps the
 * running one so it can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
