/*
 * Logger that passes each call straight to android.util.Log: errors at error level with their
 * exception, and messages at info level.
 */
package com.dalnolin.mediakit.log;

import android.util.Log;

public class DefaultLogger implements Logger {
    @Override
    public void error(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }
}
