/*
 * Probes whether a media URI can be opened for reading, and keeps the URI. isLocalFile decides
 * whether the path is opened directly or through the ContentResolver.
 */
package com.dalnolin.mediakit.input;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dalnolin.mediakit.log.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaSource {
    public static final String TAG = "MediaSource";
    public Uri uri;

    /**
     * Opens the source read-only to check that it can be opened, then closes it. An IOException is
     * logged and sent to errorListener rather than thrown.
     */
    public MediaSource(Uri uri, Context context, Logger logger, ErrorListener errorListener) {
        try {
            // Assigned before the probe, so the URI is kept even when opening fails.
            this.uri = uri;

            if (isLocalFile(uri)) {
                RandomAccessFile source = new RandomAccessFile(uri.getPath(), "r");
                source.getFD();
                source.close();
            } else {
                // Other schemes, such as content:, go through the ContentResolver. The descriptor
                // is closed at once, so nothing stays open after the constructor.
                ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor source = parcelFileDescriptor.getFileDescriptor();
                parcelFileDescriptor.close();
            }
        } catch (IOException e) {
            logger.error(TAG, "Unable to find file", e);
            errorListener.onError(e);
        }
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A Uri with no scheme, such as a bare "/data/clip.mp4", counts as local, as does a file: Uri.
     * TextUtils.isEmpty also covers a null scheme.
     */
    public boolean isLocalFile(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }
}
