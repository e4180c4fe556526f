/*
 * Tests AudioConfig as a sink of interleaved stereo shorts that resamples by the speed ratio and
 * holds back its last frame until flush.
 */
package com.dalnolin.mediakit.compose;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AudioConfigTest {
    @Test
    public void resamplesAtTheSpeedRatioAndReleasesTheLastFrameOnFlush() {
        // At ratio 2, five frames in give two frames out, (0,0) and (20,-20). After ratio 0.5 and
        // a flush, 40 and 50 are joined by the interpolated 45, and 50 is repeated as the last
        // frame.
        AudioConfig sink = new AudioConfig(44100, 2);
        sink.setSpeedRatio(2f);
        sink.writeSamples(new short[]{0, 0, 10, -10, 20, -20, 30, -30, 40, -40}, 5);
        assertEquals(2, sink.getPendingSamples());
        short[] out = new short[4];
        sink.fillSamples(out, 2);
        assertArrayEquals(new short[]{0, 0, 20, -20}, out);

        sink.writeSamples(new short[]{50, -50}, 1);
        sink.setSpeedRatio(0.5f);
        assertEquals(2, sink.getPendingSamples());
        sink.flush();
        sink.setEndOfStream(true);
        assertEquals(4, sink.getPendingSamples());
        out = new short[8];
        sink.fillSamples(out, 4);
        assertArrayEquals(new short[]{40, -40, 45, -45, 50, -50, 50, -50}, out);
        assertEquals(0, sink.getPendingSamples());
        assertTrue(sink.hasInput() && sink.isDone());
    }
}
