/*
 * When an uncaught exception arrives, its stack trace goes to logcat, is appended to a file
 * together with a timestamp and the thread name, and is then passed on to the saved delegate so
 * that the platform's usual crash handling still runs. The constructor only works out the delegate
 * and does not install the handler; the caller passes the new instance to
 * Thread.setDefaultUncaughtExceptionHandler, and it should build it right before doing so.
 */
package com.zalratec.pip.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends uncaught exceptions to crash.log in the app's files directory, then hands them on to
 * the handler that was the default before any CrashHandler was installed. Installing one per
 * screen therefore replaces the previous CrashHandler instead of chaining to it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String LOG_FILE = "crash.log";

    /**
     * The application context is kept when available, so a handler that outlives a screen does not
     * hold that Activity.
     */
    private final Context context;
    private final Thread.UncaughtExceptionHandler delegate;

    public CrashHandler(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;

        // Unwrapping a CrashHandler that is already installed keeps the chain one level deep:
        // after three installs the newest handler still delegates straight to the original default
        // handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).delegate;
        }
        this.delegate = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // Locale.US keeps the digits and separators of the timestamp the same whatever the device
        // locale is.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        // Logcat is written before the file, so the trace can still be seen when writing the file
        // fails.
        Log.e(TAG, "Uncaught exception in thread " + thread.getName() + "\n" + trace);
        writeLog(timestamp + " [" + thread.getName() + "]\n" + trace + "\n");

        // With no earlier default handler, the exception is not passed on from here.
        if (delegate != null) {
            delegate.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(String entry) {
        FileWriter writer = null;
        try {
            // The second argument opens the file in append mode, so earlier entries are kept.
            writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
            writer.write(entry);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + LOG_FILE, e);
        } finally {
            // Closing happens in finally so the file handle is released whether or not the write
            // failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
