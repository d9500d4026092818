package com.welbera.itwinkle.wifi.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handler for uncaught exceptions: logs the crash under the app's log tag, appends it to a dated
 * file in the app's files folder (Log/crash-yyyy-MM-dd.log), then hands it on to the handler
 * that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mLogDir;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * A repeated call keeps the handler found the first time, so a crash is never handed back
     * to this one.
     */
    public void init(Context context) {
        mLogDir = new File(context.getFilesDir(), "Log");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("sys111", "uncaught exception in thread " + thread.getName(), ex);
        save(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void save(Thread thread, Throwable ex) {
        Date now = new Date();
        // A fixed locale keeps the file names independent of device settings, as in LogService.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(now);
        PrintWriter writer = null;
        try {
            if (!mLogDir.exists()) {
                mLogDir.mkdirs();
            }
            writer = new PrintWriter(new FileWriter(new File(mLogDir, "crash-" + day + ".log"), true));
            writer.println(time + " " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("sys111", "crash not saved", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
