package it.quarovex.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Like AsyncTask, but every task starts at once on a thread of its own pool, so that a task that
 * polls for ever does not hold up the others. Progress and result are delivered on the main thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	private static final ExecutorService m_oExecutor = Executors.newCachedThreadPool();
	private final Handler m_oHandler = new Handler(Looper.getMainLooper());
	private volatile boolean m_bCancelled = false;
	private Future<?> m_oFuture = null;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		m_oFuture = m_oExecutor.submit(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				m_oHandler.post(new Runnable() {
					public void run() {
						if (!m_bCancelled) onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	public final boolean cancel(boolean bMayInterruptIfRunning) {
		m_bCancelled = true;
		return m_oFuture != null && m_oFuture.cancel(bMayInterruptIfRunning);
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		m_oHandler.post(new Runnable() {
			public void run() {
				if (!m_bCancelled) onProgressUpdate(values);
			}
		});
	}
}
