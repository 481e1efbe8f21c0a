package de.rendavia.ticketkauf.exceptionhandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uncaught-exception handler that hands each crash to every added listener in order, then to the
 * handler that was the default when this composite was created, so the crash still ends the app.
 */
public class EosExceptionHandlerComposite implements Thread.UncaughtExceptionHandler {

    private final List<Thread.UncaughtExceptionHandler> mListeners = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public void addExceptionListener(Thread.UncaughtExceptionHandler listener) {
        mListeners.add(listener);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        for (Thread.UncaughtExceptionHandler listener : mListeners) {
            try {
                listener.uncaughtException(t, e);
            } catch (Throwable ignored) {
                // A failing listener must not keep the others or the previous handler from running.
            }
        }
        if (mPreviousHandler != null && mPreviousHandler != this) {
            mPreviousHandler.uncaughtException(t, e);
        }
    }
}
