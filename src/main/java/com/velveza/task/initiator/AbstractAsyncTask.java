package com.velveza.task.initiator;

import android.os.AsyncTask;

/**
 * Base of the task module's background jobs: doInBackground runs off the main thread and
 * onPostExecute on it, exactly as android.os.AsyncTask, whose Status getStatus() reports.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
