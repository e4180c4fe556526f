/*
 * Tests TrackDecoder across a list of ExportConfig tracks. The cases are timeline offsets from
 * trims, durations and open-ended speed ranges, silence for a muted track, resampling from the
 * decoder's output format, and a clip that cannot be read. Tracks come from the track builder and
 * are wrapped by decoder with a 44100 Hz stereo AudioConfig. The tests then call prepareTrack,
 * then startCodec, then readOutput, in that order. addMonoToStereoDecoder is shared with
 * AudioTranscodeEngineTest, and each test that registers it clears ShadowMediaCodec itself.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.track.Clip;
import com.dalnolin.mediakit.util.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackDecoderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openEndsRunToTheEndOfTheTrack() {
        TrackDecoder decoder = decoder(track().setTrim(1_000_000, 4_000_000),
                track().setDuration(2_000_000).setSpeedSegments(Collections.singletonList(Pair.create(2f, Range.create(-1L, -1L)))),
                track());
        // the 3 s kept of the first track, then the second's 2 s played at double speed
        assertEquals(3_000_000, decoder.totalOffsetUs(1));
        // 3_000_000 µs from the first track plus 2_000_000 / 2 = 1_000_000 µs from the second
        // gives 4_000_000.
        assertEquals(4_000_000, decoder.totalOffsetUs(2));
        // Half a second into track 1 the speed is the 2f of its segment.
        assertEquals(2f, decoder.speedAt(1, 500_000), 0f);
    }

    @Test
    public void silenceMovesThePositionByTheSamplesWritten() throws IOException {
        // No track was registered for this path, so the extractor has no audio to read.
        MediaExtractor noAudio = new MediaExtractor();
        noAudio.setDataSource(context, Uri.parse("/sdcard/Movies/silent.mp4"), null);
        // Muted and with no audio, the track is filled with silence instead of decoded samples.
        TrackDecoder decoder = decoder(track().setAudioExtractor(noAudio).setMute(true).setDuration(1_000_000));
        decoder.prepareTrack();
        decoder.startCodec();
        // Integer division makes the position 1024 * 1_000_000 / 88200 = 11_609 µs.
        assertEquals(2, decoder.readOutput(0));
        // 1024 shorts of 44100 Hz stereo
        assertEquals(1024 * 1_000_000L / 88200, decoder.getTimeUs());
    }

    @Test
    public void resamplesFromTheFormatTheDecoderPutsOut() throws IOException {
        addMonoToStereoDecoder();
        try {
            Uri uri = Uri.parse("/sdcard/Movies/mono.mp4");
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[16]);
            MediaExtractor audio = new MediaExtractor();
            audio.setDataSource(context, uri, null);
            TrackDecoder decoder = decoder(track().setAudioExtractor(audio).setDuration(1_000_000));
            decoder.prepareTrack();
            decoder.startCodec();
            assertEquals(1, decoder.readOutput(0));
            // The decoder's stereo output matches the stereo sink, so the sink's speed stays 1.
            assertEquals(1f, decoder.getSink().sink.getSpeed(), 0f);
        } finally {
            ShadowMediaCodec.clearCodecs();
        }
    }

    @Test
    @Config(shadows = UnreadableFile.class)
    public void aClipThatCannotBeReadFailsTheTrackWithItsCause() {
        Clip clip = new Clip.ClipBuilder().setUri(Uri.parse("/sdcard/Music/gone.mp3")).build();
        TrackDecoder decoder = decoder(track().setAudioExtractor(new MediaExtractor()).setClips(Collections.singletonList(clip)));
        // prepareTrack wraps the IOException from opening the clip in an IllegalStateException.
        IllegalStateException e = assertThrows(IllegalStateException.class, decoder::prepareTrack);
        assertTrue(e.getCause() instanceof IOException);
        // The failed clip leaves no clip player behind.
        assertNull(decoder.clipPlayer);
    }

    /** MediaExtractor as it fails on a file it cannot read. */
    @Implements(MediaExtractor.class)
    public static class UnreadableFile {
        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            throw new IOException("cannot read " + uri);
        }
    }

    /** An AAC decoder that puts a mono track out as stereo; ShadowMediaCodec.clearCodecs removes it. */
    static void addMonoToStereoDecoder() {
        // Input and output buffers are 64 bytes each, and process copies the bytes through
        // unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Rewriting the configured format's channel count to 2 is what makes this decoder
                // report stereo for a mono track.
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            }
        }));
    }

    /**
     * Every track is built with a FilterProcessor as its encoder, and the tests add their own
     * settings on top.
     */
    private ExportConfig.ExportBuilder track() {
        return new ExportConfig.ExportBuilder().setEncoder(new FilterProcessor(context.getResources(), null));
    }

    private TrackDecoder decoder(ExportConfig.ExportBuilder... tracks) {
        List<ExportConfig> configs = new ArrayList<>();
        for (ExportConfig.ExportBuilder track : tracks) configs.add(track.build());
        // All tracks share the default audio format from MediaUtils and one 44100 Hz stereo sink.
        return new TrackDecoder(context, configs, MediaUtils.createAudioFormat(), new AudioConfig(44100, 2));
    }
}
