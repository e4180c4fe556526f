/*
 * Checks that AudioTranscodeEngine sets up resampling from the format its decoder puts out rather
 * than from the extractor's track format. The registered AAC decoder turns a 44100 Hz mono track
 * into stereo. Since the AudioConfig is also 44100 Hz stereo, the speed stays 1. The test runs the
 * engine's setup steps by hand and then pumps once.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.util.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioTranscodeEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resamplesFromTheFormatTheDecoderPutsOut() throws Exception {
        // Register the mono-to-stereo decoder; the finally block clears it so that other tests get
        // no such codec.
        TrackDecoderTest.addMonoToStereoDecoder();
        try {
            Uri uri = Uri.parse("/sdcard/Movies/mono.mp4");
            DataSource source = DataSource.toDataSource(context, uri);
            // The retriever reports an audio track for this source, and the extractor gets a
            // single mono AAC track of 16 bytes.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[16]);
            AudioTranscodeEngine engine = new AudioTranscodeEngine(context, uri, new DefaultLogger());
            // prepareFile's steps up to its loop
            engine.encoderFormat = MediaUtils.createAudioFormat();
            engine.audioConfig = new AudioConfig(44100, 2);
            engine.initExtractor();
            engine.configureDecoder();
            assertEquals(1, engine.pumpSink(0));
            // The decoder's stereo output matches the 44100 Hz stereo sink, so no rate change is
            // set.
            assertEquals(1f, engine.audioConfig.getSpeed(), 0f);
        } finally {
            ShadowMediaCodec.clearCodecs();
        }
    }
}
