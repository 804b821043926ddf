package com.mivorio.dev547329.app584078;

import android.os.AsyncTask;

/**
 * A track-info lookup, kept by a screen in one field so that the progress dialog and onDestroy
 * can cancel it. Each subclass reports to its listener from onPostExecute, on the main thread;
 * a cancelled task reports nothing. Screens hold it as the raw type, which takes
 * execute(String...) as well as the subclasses' own parameters.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
