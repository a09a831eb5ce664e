// Stand-in for Google Analytics v4's ExceptionReporter (com.google.android.gms.analytics), which no
// registry serves. An uncaught exception is described by the parser, sent to the tracker as a fatal
// exception hit (to the log), and then handed to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.exceptionParser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
