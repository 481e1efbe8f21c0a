package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;

/**
 * Runs one {@link BaseHttpRequest} off the main thread and reports its result on the main thread.
 *
 * @param <T> type of the response object
 */
public class HttpRequestTask<T> extends AsyncTask<Void, Void, HttpTaskResult<T>> {

    /**
     * Receives the outcome on the main thread.
     */
    public interface OnRequestResultListener<T> {
        void onRequestResult(HttpTaskResult<T> taskResult);

        void onAuthRequired();
    }

    private final OnRequestResultListener<T> mListener;
    private BaseHttpRequest<T> mRequest;
    private String mLogName;
    private volatile boolean mAuthRequired;

    public HttpRequestTask(OnRequestResultListener<T> listener) {
        mListener = listener;
    }

    public HttpRequestTask<T> executeWithName(BaseHttpRequest<T> request, String logName) {
        mRequest = request;
        mLogName = logName;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    protected HttpTaskResult<T> doInBackground(Void... voids) {
        try {
            T responseObject = mRequest.executeWithName(mLogName);
            return new HttpTaskResult<>(mRequest.getResponse(), responseObject);
        } catch (AuthRequiredException e) {
            mAuthRequired = true;
            return null;
        } catch (Throwable t) {
            // Every other failure becomes a response whose status tells the kind of failure.
            return new HttpTaskResult<>(new BaseHttpResponse(t), null);
        }
    }

    @Override
    protected void onPostExecute(HttpTaskResult<T> result) {
        if (mListener == null) {
            return;
        }
        if (mAuthRequired) {
            mListener.onAuthRequired();
        } else {
            mListener.onRequestResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }
}
