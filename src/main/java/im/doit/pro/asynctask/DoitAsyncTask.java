package im.doit.pro.asynctask;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground off the main thread, the results on it.
 */
public abstract class DoitAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
