/*
 * Exports by copying bytes, with no re-encoding: setOutputPath does all the work, then reports
 * progress 1 once. Both sources are read as local files through Uri.getPath.
 */
package com.dalnolin.mediakit.convert;

import com.dalnolin.mediakit.compose.Exporter;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a video with a chosen cover: the media is copied to the output path and the cover image
 * beside it as [output].jpg, since MediaMuxer carries no cover art. The work runs in
 * setOutputPath.
 */
public class MediaConverter extends Exporter {
    public final Uri media;
    public final Uri cover;
    public ProgressListener progressListener;

    public MediaConverter(Uri media, Uri cover) {
        this.media = media;
        this.cover = cover;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setOutputPath(String path) {
        try {
            copy(media, new File(path));
            if (cover != null) {
                // Example: path "/out/v.mp4" writes the cover to "/out/v.mp4.jpg".
                copy(cover, new File(path + ".jpg"));
            }
        } catch (IOException e) {
            // setOutputPath declares no checked exception, so failures are rethrown unchecked;
            // progress is then never reported.
            throw new IllegalStateException(e);
        }
        if (progressListener != null) {
            progressListener.onProgress(1);
        }
    }

    private static void copy(Uri from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from.getPath()); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            // read returns -1 at end of stream, which ends the loop; each chunk is written as it
            // arrives.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
