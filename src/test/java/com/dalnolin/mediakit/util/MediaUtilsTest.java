/*
 * Exercises MediaUtils' metadata readers, track finders and encoder-format helpers under
 * Robolectric shadows. The first test seeds the metadata shadow for one URI and checks each
 * reader, then checks the fallbacks for a URI with no metadata. The second registers two tracks
 * with the extractor shadow and checks the indexes found, the size rounding and the keys
 * buildFormat writes into a video format.
 */
package com.dalnolin.mediakit.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheRecordingsMetadataAndDefaultsWhenThereIsNone() {
        Uri uri = Uri.parse("/sdcard/Movies/rec.mp4");
        // The shadow keys metadata by DataSource, so the readers see these values when they open
        // the same URI with this context.
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5300");
        // HAS_AUDIO is given as "yes", and the test expects hasAudio to report true for it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");

        assertEquals("video/mp4", MediaUtils.getMimeType(context, uri));
        assertEquals(new Size(1920, 1080), MediaUtils.getVideoSize(context, uri));
        assertEquals(90, MediaUtils.getRotation(context, uri));
        assertEquals(5300, MediaUtils.getDuration(context, uri));
        assertTrue(MediaUtils.hasAudio(context, uri));

        // No metadata is registered for this path, so each reader's fallback is checked: an empty
        // MIME type, a null size, zero duration and no audio.
        Uri unknown = Uri.parse("/sdcard/Movies/missing");
        assertEquals("", MediaUtils.getMimeType(context, unknown));
        assertNull(MediaUtils.getVideoSize(context, unknown));
        assertEquals(0, MediaUtils.getDuration(context, unknown));
        assertFalse(MediaUtils.hasAudio(context, unknown));
    }

    @Test
    public void findsTracksAndBuildsTheEncoderFormats() throws Exception {
        Uri uri = Uri.parse("/sdcard/Movies/two_tracks.mp4");
        DataSource source = DataSource.toDataSource(context, uri);
        // The audio track is added first, so findAudioTrack must return index 0 and findVideoTrack
        // index 1.
        ShadowMediaExtractor.addTrack(source, MediaUtils.createAudioFormat(), new byte[16]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 720, 1280), new byte[16]);
        MediaExtractor extractor = new MediaExtractor();
        // The extractor reads the tracks registered for this URI's data source.
        extractor.setDataSource(context, uri, null);
        assertEquals(1, MediaUtils.findVideoTrack(extractor));
        assertEquals(0, MediaUtils.findAudioTrack(extractor));

        // without a known encoder, sizes are made even
        assertEquals(new Size(720, 1280), MediaUtils.getSupportedSize("video/avc", 721, 1281));
        // buildFormat keeps the given size: 540x1200 and the 3000000 bit rate come back unchanged,
        // and the frame rate is set to 30 without being passed in.
        MediaFormat format = MediaUtils.buildFormat("video/avc", 3000000, new Size(540, 1200));
        assertEquals(540, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1200, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(3000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
