/*
 * Logging helpers that write verbose lines to the Android log under one fixed tag, or append a
 * line to a log file. outForce and outAll label their output with the caller's simple class name,
 * method and line number, taken from the current thread's stack trace at index 3.
 */
package com.norraria.util;

import android.util.Log;

import com.norraria.GridApplication;
import com.norraria.lib.model.FileProxy;

import java.io.FileWriter;
import java.io.IOException;

/**
 *  ALog
 *
 *  Wrapper class for Android logging.
 *
 */
public class ALog {
    private static final String LOG_ID = "JDIOUT";

    static final boolean LOG_DEBUG = false;
    static final boolean LOG_RELEASE = false;

    public static void out(String... messages) {
        if (GridApplication.currentApp().isDebugging()) {
        }
    }

    public static void out() {
        if (GridApplication.currentApp().isDebugging()) {
        }
    }

    public static void stackTraceOut() {
        if (GridApplication.currentApp().isDebugging()) {
        }
    }

    public static void stackTraceElementsOut(StackTraceElement[] ste) {
        if (GridApplication.currentApp().isDebugging()) {
        }
    }

    public static void outForce() {
        Log.v(LOG_ID, "-------------------------------------");
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // On Android the first frames belong to the stack capture itself and then this method, so
        // index 3 is the direct caller; calling through another helper would report that helper
        // instead.
        String className = ste[3].getClassName().substring(
                ste[3].getClassName().lastIndexOf(".") + 1);
        Log.v(LOG_ID, "[" + className + " | " + ste[3].getMethodName() + "()][" + ste[3].getLineNumber() + "]");

        Log.v(LOG_ID, "-------------------------------------");
    }

    public static void outAll(String output) {
        // Uses the same index 3 as outForce, so this must also be called directly from the code
        // being logged.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String className = ste[3].getClassName().substring(
                ste[3].getClassName().lastIndexOf(".") + 1);
        Log.v(LOG_ID,
                "[" + className + " | " + ste[3].getMethodName() + "()][" + ste[3].getLineNumber() + "] - " + output);
    }

    public static void outToFile(final String message) {
        FileWriter fw = null;
        // An IOException while opening or writing is swallowed, so a failed file write never
        // reaches the caller.
        try {
            // Append mode adds to the existing file, and a new writer per call means no file
            // handle stays open between messages.
            fw = new FileWriter(FileProxy.getLogFile(), true);
            // Each message ends with a CRLF line break.
            fw.append(message + "\r\n");
            fw.flush();
        } catch (IOException ex) {
        } finally {
            // Closing in finally releases the file even when the write fails; fw stays null if the
            // constructor threw, hence the check.
            try {
                if (fw != null)
                    fw.close();
            } catch (IOException finalexc) {
            }
        }
    }
}
