package de.rendavia.mticket.request;

import android.os.AsyncTask;

import de.rendavia.mticket.Cancelable;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.HttpTaskResult;

/**
 * Base Object for request handling and callback on task result.
 *
 * @param <T> Type of the response model (response.getResponseObject())
 */
public abstract class RequestHandler<T> implements HttpRequestTask.OnRequestResultListener<T>, Cancelable {

    private static final String TAG = "RequestHandler";
    /**
     * Set only while a request runs. It is cleared on result, on auth-required and on cancel.
     */
    private HttpRequestTask<T> mTask;

    private RequestResultCallback<T> mRequestResultCallback;
    /**
     * Once set it is never reset, so a cancelled handler cannot run another request.
     */
    private boolean mCancelled = false;

    /**
     * Creates a new instance.
     *
     * @param requestResultCallback Callback notified on success or on HTTP error.
     */
    protected RequestHandler(final RequestResultCallback<T> requestResultCallback) {
        mRequestResultCallback = requestResultCallback;
    }

    /**
     * Starts the requesting.
     *
     * @param request The request object for the execution.
     * @param logName Name of the request.
     * @return Returns this instance.
     */
    public RequestHandler<T> executeWithName(final BaseHttpRequest<T> request, String logName) {
        // One request per handler at a time. Starting one after cancel() throws.
        if (mTask != null) {
            throw new IllegalStateException("A request is already running");
        }
        else if (mCancelled) {
            throw new IllegalStateException("Task is cancelled");
        }
        HttpRequestTask<T> task = new HttpRequestTask<>(this);
        task.executeWithName(request, logName);
        mTask = task;
        return this;
    }

    /**
     * Cancel the task.
     *
     * If a task was running, {@link #doCleanup()} is called as well.
     */
    @Override
    public void cancel() {
        // The flag is set first so a result arriving afterwards is dropped by onRequestResult or
        // onAuthRequired.
        mCancelled = true;
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
            // Cleanup runs only if a task was active. Cancelling an idle handler just marks it
            // cancelled.
            doCleanup();
        }
    }

    /**
     * Represents the running state.
     *
     * @return True if this is loading any data.
     */
    public boolean isRunning() {
        // The task may still be referenced after it finished but before the callback cleared it,
        // hence the status check.
        return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Gets the executing Task, if present.
     *
     * @return The current Task or null if not present.
     */
    public HttpRequestTask<T> getTask() {
        return mTask;
    }

    @Override
    public final void onRequestResult(HttpTaskResult<T> taskResult) {
        // After cancel() results are swallowed and no callback fires.
        if (!mCancelled) {
            // The task is cleared before cleanup and the callback, so the callback may start a new
            // request on this handler.
            mTask = null;
            doCleanup();
            handleResult(taskResult);
        }
    }

    @Override
    public final void onAuthRequired() {
        if (!mCancelled) {
            mTask = null;
            doCleanup();
            doAuth();
        }
    }

    /**
     * Handles the returned Result.
     *
     * @param httpTaskResult The object returned from the task running.
     */
    protected void handleResult(HttpTaskResult<T> httpTaskResult) {
        // Outcomes: 200 with a body calls onSuccess. 200 without a body calls onRequestFailed. 204
        // calls onSuccess(null). Any other status calls onError, then onRequestFailed.
        if (handleResponseStatus(httpTaskResult.getResponse())) {
            if (httpTaskResult.getResponseObject() != null) {
                if (mRequestResultCallback != null) {
                    mRequestResultCallback.onSuccess(httpTaskResult.getResponseObject());
                }
            } else {
                onRequestFailed(httpTaskResult);
            }
        } else {
            if (httpTaskResult.getResponse().getHttpResponseStatus().getStatusCode() == HttpResponseStatus.OK_NO_CONTENT) {
                if (mRequestResultCallback != null) {
                    mRequestResultCallback.onSuccess(null);
                }
            } else {
                onRequestFailed(httpTaskResult);
            }
        }
    }

    /**
     * Returns true only for 200. A 204 returns false without reporting an error; every other code
     * is reported through handleHttpError first.
     */
    private boolean handleResponseStatus(BaseHttpResponse response) {
        int statusCode = response.getHttpResponseStatus().getStatusCode();

        switch (statusCode) {
            case HttpResponseStatus.OK:
                return true;
            case HttpResponseStatus.OK_NO_CONTENT:
                return false;
            default:
                handleHttpError(response);
                return false;
        }
    }

    protected void onRequestFailed(HttpTaskResult<T> httpTaskResult) {
        // NO OP
        // Handle failures here if needed.
    }

    /**
     * Called when the server responds with an error status.
     *
     * <p>Is not called when an exception occurs.</p>
     *
     * @param httpResponse The response with an HTTP status other than 200 and 204.
     */
    protected void handleHttpError(BaseHttpResponse httpResponse) {
        if (mRequestResultCallback != null) {
            mRequestResultCallback.onError(httpResponse.getHttpResponseStatus());
        }
    }

    /**
     * Override this to start the desired auth after cleanup.
     */
    protected void doAuth() {
        //NO OP
    }

    /**
     * Cancel all ongoing operation, e.g. loading fragments, progress handlers.
     */
    protected void doCleanup() {
        //NO OP
    }
}
