/*
 * Checks that constructing a MediaSource for a file path or a content Uri leaves no file
 * descriptors open. It counts the entries of /proc/self/fd before and after twenty constructions.
 */
package com.dalnolin.mediakit.input;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dalnolin.mediakit.log.DefaultLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {
    private static final File FILE = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");

    /**
     * Serves the same cache file read-only for every Uri. The other provider methods are empty
     * because the test only opens files.
     */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(FILE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static int openFiles() {
        // Counts the descriptors this process has open, using the Linux /proc file system of the
        // JVM that runs the test.
        return new File("/proc/self/fd").list().length;
    }

    // The check opens each source once; twenty sources must not leave twenty files open.
    @Test
    public void closesWhatItOpensToCheckTheSource() throws IOException {
        // An empty file is enough, and it may already exist from an earlier run.
        assertTrue(FILE.createNewFile() || FILE.exists());
        Robolectric.setupContentProvider(Provider.class, "media");
        for (Uri uri : new Uri[]{Uri.parse(FILE.getPath()), Uri.parse("content://media/clip")}) {
            int before = openFiles();
            for (int i = 0; i < 20; i++) {
                // Any error the source reports fails the test at once.
                new MediaSource(uri, RuntimeEnvironment.getApplication(), new DefaultLogger(), e -> {
                    throw new AssertionError(e);
                });
            }
            // The slack under 20 allows for descriptors opened elsewhere in the meantime.
            assertTrue(uri.toString(), openFiles() - before < 20);
        }
    }
}
