/*
 * Two calls: an error with its exception, and an informational message, both under a tag.
 */
package com.dalnolin.mediakit.log;

/**
 * Log sink handed through the composer and its engines.
 */
public interface Logger {
    void error(String tag, String message, Exception e);

    void info(String tag, String message);
}
