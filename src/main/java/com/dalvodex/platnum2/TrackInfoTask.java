package com.dalvodex.platnum2;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups started from the track context menu. The lookup runs in the
 * background. On the main thread a found result goes to the subclass's listener, a lookup that
 * found no info runs the fallback, and a lookup that failed runs the error task.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	private final Runnable fallback;
	private final Runnable error;
	/**
	 * Written in the background and read on the main thread; it tells a failed load from an empty
	 * one, since both return null.
	 */
	private volatile boolean failed;

	TrackInfoTask(Runnable fallback, Runnable error)
	{
		this.fallback = fallback;
		this.error = error;
	}

	/**
	 * Runs in the background. Null means the source has no info; an exception means the lookup
	 * failed.
	 */
	abstract Result load(Params source) throws Exception;

	/**
	 * Runs on the main thread with a found result.
	 */
	abstract void deliver(Result result);

	@Override
	protected final Result doInBackground(Params... sources)
	{
		try
		{
			// Only the first source is read; with none, the index exception is caught and error
			// runs.
			return load(sources[0]);
		}
		catch (Exception e)
		{
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// failed is checked before null, because a failed load also returns null.
		if (failed)
			error.run();
		else if (result == null)
			fallback.run();
		else
			deliver(result);
	}
}
