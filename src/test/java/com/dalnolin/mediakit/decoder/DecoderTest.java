package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dalnolin.mediakit.gl.SurfaceRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertTrue;

/**
 * Robolectric's codec has ten buffers: a sample comes out under its input buffer's index, and that
 * input buffer is free again only once the output is released.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int queued;

    private Decoder decoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        // Each call of process copies one sample and adds one to queued, so queued counts the
        // samples the codec took.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4, 4, (in, out) -> {
            out.put(in);
            queued++;
        }));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), format, new byte[400]);
        Decoder decoder = new Decoder(context, null);
        decoder.extractor = new MediaExtractor();
        decoder.extractor.setDataSource("clip");
        decoder.extractor.selectTrack(0);
        // Duration is set directly because the helper skips the decoder's own setup.
        decoder.durationUs = 1000000;
        decoder.codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        decoder.codec.configure(format, null, null, 0);
        decoder.codec.start();
        return decoder;
    }

    @Test
    public void keepsDecodingWithoutAListener() throws IOException {
        Decoder decoder = decoder();
        for (int i = 0; i < 30; i++) {
            decoder.pump();
        }
        // Only ten input buffers exist, so more than ten samples means outputs were released even
        // though no listener was set.
        assertTrue(queued > 10);
    }

    @Test
    public void drawsAFrameAfterItsBufferWentToTheSurface() throws IOException {
        Decoder decoder = decoder();
        boolean[] released = new boolean[1];
        decoder.surfaceRenderer = new SurfaceRenderer(context.getResources()) {
            @Override
            public boolean drawFrame() {
                // all ten buffers are in the codec: one is free only if this frame's went back
                released[0] = decoder.codec.dequeueInputBuffer(0) >= 0;
                return true;
            }

            @Override
            public int getOutputTextureId() {
                return 1;
            }
        };
        // The listener does nothing; it is set so that decoded frames go on to drawFrame.
        decoder.setListener(new Decoder.DecoderListener() {
            @Override
            public void onFrame(TrackItem item, Decoder d, int outputTextureId, long presentationTimeUs) {
            }

            @Override
            public void onEndOfStream(TrackItem item, Decoder d) {
            }
        });
        decoder.pump();
        decoder.pump();
        assertTrue(released[0]);
    }

    @Test
    public void decodesAgainAfterASeekPastTheEndOfStream() throws IOException {
        Decoder decoder = decoder();
        // what feedInput and drainOutput leave at the end of the stream
        decoder.extractor.unselectTrack(0);
        decoder.inputEnded = true;
        decoder.endOfStream = true;
        // pump queues input again only if seekTo undoes the unselected track and both end flags.
        decoder.seekTo(0);
        decoder.pump();
        // A positive count shows the codec took a sample after the seek.
        assertTrue(queued > 0);
    }
}
