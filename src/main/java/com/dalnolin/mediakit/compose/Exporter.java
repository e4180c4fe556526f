package com.dalnolin.mediakit.compose;

import android.net.Uri;
import android.opengl.EGLContext;
import android.util.Size;

import java.io.IOException;
import java.util.List;

/**
 * Base with no-op defaults. Subclasses override only the steps they support, and isCancelled is
 * false unless overridden.
 */
public abstract class Exporter {
    public void prepareFile(Uri path, String operation) throws IOException {}

    public void prepareTrim(Uri path, String operation, MimeType mimeType, long duration) throws IOException {}

    public void prepareVideo(Uri path, String operation, MimeType mimeType, Size dimensions, int frameRate) throws IOException {}

    public void export(List<ExportConfig> tracks, Uri operation, String destinationPath, MimeType mimeType, Size dimensions, int frameRate, EGLContext context) throws IOException {}

    public boolean isCancelled() { return false; }

    public void onComplete() {}

    public void setProgressListener(Exporter.ProgressListener progressListener) {}

    public void setOutputPath(String path) {}

    public interface ProgressListener {
        void onProgress(double progress);
    }
}
