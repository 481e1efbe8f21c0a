/*
 * Runs HTTP requests on a shared thread pool, so a waiting request with a lower priority number
 * runs ahead of the others. enqeue wraps each request in a WorkerRunnable and hands it to the
 * pool, whose work queue is the priority queue below. It also records the runnable under its
 * request ID so that cancelRequest can pull a request out of the queue before it starts. The
 * worker removes the entry after the request's run method returns normally.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpRequestManager {
	
	/**
	 * The holder class is loaded only on the first getInstance call, and JVM class initialisation
	 * creates the single instance exactly once, even when threads race.
	 */
	private static class Holder {
		private static final HttpRequestManager INSTANCE = new HttpRequestManager();
	}
	 
	public static HttpRequestManager getInstance() {
        return Holder.INSTANCE;
    }
	
	private static final String LOG_TAG = "HttpRequestManager";
	
	ThreadPoolExecutor threadPool = null;
	
	// queue which orders runnables based on priority (see ComparePriority)
	final PriorityBlockingQueue<PriorityRunnable> workQueue = new PriorityBlockingQueue<PriorityRunnable>(1000, new ComparePriority());
	
	/**
	 * Maps a request ID to its WorkerRunnable. Each compound access holds the map's own lock.
	 */
	Map<Long, Runnable> runnablesMap = Collections.synchronizedMap(new HashMap<Long, Runnable>());
	
	private HttpRequestManager () {
		// The pool keeps 2 core threads. A PriorityBlockingQueue accepts every offer, so once
		// those threads are busy new tasks wait in priority order instead of opening extra
		// threads.
		threadPool = new ThreadPoolExecutor(2, 4, 2*HttpRequest.CONNECTION_TIMEOUT, TimeUnit.SECONDS, (BlockingQueue) workQueue);
		// rejected tasks are only logged
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor executor) {
				final String msg = "execution rejected. #queue" + workQueue.size()+ " #threads "
						+ threadPool.getActiveCount()
						+ " #completed " + threadPool.getCompletedTaskCount();
				new IllegalStateException(msg);
				MDVLogger.e(LOG_TAG, msg);
			}
		});

	}
	
	/**
	 * threadPool.remove succeeds only while the runnable still waits in the queue. A task that is
	 * already running goes on, and only its map entry is dropped. An unknown ID gives a null
	 * runnable and "removed: false".
	 */
	public void cancelRequest(long id) {
		synchronized (runnablesMap) {
			Runnable runnable = runnablesMap.get(id);
			runnablesMap.remove(id);
			boolean removed = threadPool.remove(runnable);
			threadPool.purge();
			Log.v(LOG_TAG, "Cancel request: "+id+" removed: " +removed);
		}
	}
	
	public void enqeue(HttpRequest request) {
		MDVLogger.v(LOG_TAG, "enqeueing request: "+request.getRequestID()+ " priority: "+request.getPriority()+" "+request.getClass());
		MDVLogger.v(LOG_TAG, "ThreadPool active tasks: "+workQueue.size()+" threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount()+ " runnable size: "+runnablesMap.size());
		final Runnable runnable = new WorkerRunnable(request);
		
		threadPool.execute(runnable);
		synchronized (runnablesMap) {
			runnablesMap.put(request.getRequestID(), runnable);
		}
	}
	
	
	/**
	 * The pool's queue hands out the smallest value first, so PRIORITY_HIGH (0) goes before
	 * PRIORITY_NORMAL (50) and PRIORITY_LOW (100).
	 */
	private static class ComparePriority<T extends PriorityRunnable> implements Comparator<T> {
		
		@Override
		public int compare(T o1, T o2) {
			return o1.getPriority().compareTo(o2.getPriority());
		
		}

		
	}
	
	private class WorkerRunnable extends PriorityRunnable {
		HttpRequest httpRequest;
		
		public WorkerRunnable(HttpRequest httpRequest) {
			this.httpRequest = httpRequest;
			// The priority is copied once, so changing the request's priority later does not
			// reorder a task that is already queued.
			priority = httpRequest.getPriority();
		}
		
		@Override
		public void run() {
			try {
				httpRequest.run();
				// The entry is removed only on a normal return; if run throws, the catch below
				// just logs the error.
				synchronized (runnablesMap) {
					runnablesMap.remove(httpRequest.getRequestID());
				}
				MDVLogger.v(LOG_TAG, "execution done: "+ httpRequest.getRequestID()+" "+httpRequest.getClass());
			} catch (Exception e) {
				MDVLogger.e(LOG_TAG, e.getLocalizedMessage()+" id: "+ httpRequest.getRequestID());
			}
		}
	}
}
