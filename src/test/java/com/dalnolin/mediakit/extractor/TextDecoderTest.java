/*
 * Checks that TextDecoder.seekTo turns a time in microseconds into animation progress and clears a
 * reached end of stream.
 */
package com.dalnolin.mediakit.extractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TextDecoderTest {

    // 5,000 µs into a 1,000 ms animation is half a percent of it; a seek after the end draws again
    @Test
    public void seekSetsTheAnimationProgressFromMicrosecondsAndEndsNoMore() {
        TextDecoder decoder = new TextDecoder(RuntimeEnvironment.getApplication(),
                new TextTrackItem.TextTrackItemBuilder().setAnimationDurationMs(1000).build());
        // Marks the stream as ended, as if the animation had already run out.
        decoder.endOfStream = true;
        decoder.seekTo(5000);
        assertEquals(0.005f, decoder.progress, 1e-6f);
        assertFalse(decoder.isEndOfStream());
    }
}
