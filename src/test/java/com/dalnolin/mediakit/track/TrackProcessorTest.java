/*
 * Verifies that a muted clip's TrackProcessor stamps the silent buffer it writes with a time
 * derived from the sample count. The test seeds a duration for the clip's URI in the metadata
 * shadow and builds a processor for a volume-0 clip. It records every presentation time passed to
 * the listener, then calls openSource, startCodec and writeSilence in that order.
 */
package com.dalnolin.mediakit.track;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackProcessorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void silenceIsStampedByTheSamplesWritten() throws Exception {
        Uri uri = Uri.parse("/sdcard/Movies/rec.mp4");
        // Seeds a 1000 ms duration for this URI in the metadata shadow, keyed by the same data
        // source the clip's URI maps to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        TrackProcessor processor = new TrackProcessor(context, new Clip.ClipBuilder().setUri(uri).setVolume(0).build());
        List<Long> times = new ArrayList<>();
        processor.setListener(new TrackProcessor.ProcessorListener() {
            // Only the presentation time is kept, so the list shows how many samples arrived and
            // in what order.
            @Override public void onSample(Clip clip, TrackProcessor p, ByteBuffer buffer, MediaCodec.BufferInfo info) { times.add(info.presentationTimeUs); }
            @Override public void onFinished(Clip clip, TrackProcessor p) { }
        });
        processor.openSource();
        processor.startCodec();
        // One call must emit exactly one sample. 44100 Hz with two channels is 88200 shorts per
        // second, so 1024 * 1000000 / 88200 truncates to 11609 µs.
        processor.writeSilence();
        // 1024 shorts of 44100 Hz stereo
        assertEquals(List.of(1024 * 1_000_000L / 88200), times);
    }
}
