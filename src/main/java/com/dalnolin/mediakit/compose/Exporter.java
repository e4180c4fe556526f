/*
 * Defines an export contract in which every method, including the file, trim and video preparation
 * steps and the export itself, does nothing by default, so a subclass overrides only the steps it
 * supports; progress goes out through a single-method listener.
 */
package com.dalnolin.mediakit.compose;

import android.net.Uri;
import android.opengl.EGLContext;
import android.util.Size;

import java.io.IOException;
import java.util.List;

public abstract class Exporter {
    public void prepareFile(Uri outputUri, String outputPath) throws IOException {}

    public void prepareTrim(Uri outputUri, String outputPath, MimeType mimeType, long durationMs) throws IOException {}

    public void prepareVideo(Uri outputUri, String outputPath, MimeType mimeType, Size outputSize, int bitrate) throws IOException {}

    public void export(List<ExportConfig> configs, Uri outputUri, String outputPath, MimeType mimeType, Size outputSize, int bitrate, EGLContext shareContext) throws IOException {}

    /**
     * The base never reports cancellation and its cancel does nothing, so a subclass that supports
     * cancelling must override both.
     */
    public boolean isCancelled() { return false; }

    public void cancel() {}

    public void setProgressListener(Exporter.ProgressListener progressListener) {}

    public void setOutputPath(String path) {}

    public interface ProgressListener {
        void onProgress(double progress);
    }
}
