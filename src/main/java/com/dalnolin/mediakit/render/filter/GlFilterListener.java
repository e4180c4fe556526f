/*
 * Four callbacks: progress as a double, completion, cancellation, and failure with its exception.
 */
package com.dalnolin.mediakit.render.filter;

/**
 * Receives the events of a MediaKit job, on the job's worker thread.
 */
public interface GlFilterListener {
    void onProgress(double progress);

    void onCompleted();

    void onCanceled();

    void onFailed(Exception e);
}
