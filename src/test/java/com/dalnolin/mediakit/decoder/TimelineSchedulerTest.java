/*
 * Tests how TimelineScheduler tracks clips. clipStates maps each clip to ((frame, time), state),
 * and players maps each clip to its Decoder. The cases check which clips computeNextTime mixes,
 * that a clip whose file cannot be opened reaches state 2, and the frame handshake that onFrame
 * and the render loop carry out on the clip's monitor. Each test ends by releasing the scheduler
 * and shutting down its executor.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.util.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TimelineSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimelineScheduler scheduler = new TimelineScheduler(new Size(16, 16));
    /**
     * The Uri points to a file that is never created, so the clip cannot be opened.
     */
    private final TrackItem clip = new TrackItem.TrackItemBuilder()
            .setUri(Uri.fromFile(new File(context.getCacheDir(), "missing.mp4"))).setBase(true).build();

    @After
    public void release() {
        scheduler.release();
        scheduler.executor.shutdown();
    }

    private void play(Decoder decoder, int frame) {
        scheduler.players.put(clip, decoder);
        // Registers the decoder and puts the clip in state 1 with the given frame at time 0.
        scheduler.clipStates.put(clip, Pair.create(Pair.create(frame, 0L), 1));
    }

    @Test
    public void mixesOnlyPlayingClips() {
        play(new Decoder(context, clip), 5);
        // A second clip in state 0 with frame -1 does not appear in the mixed list.
        scheduler.clipStates.put(new TrackItem.TrackItemBuilder().build(), Pair.create(Pair.create(-1, 0L), 0));
        assertEquals(Collections.singletonList(clip), scheduler.computeNextTime().second);
    }

    @Test
    public void aClipThatCannotBeOpenedStops() throws InterruptedException {
        play(new Decoder(context, clip), -1);
        scheduler.startClip(clip);
        // startClip finishes on another thread, so the test polls 100 times every 20 ms, about 2 s
        // in all.
        for (int i = 0; i < 100 && scheduler.clipStates.get(clip).second != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, (int) scheduler.clipStates.get(clip).second);
    }

    @Test
    public void aFrameConsumedBeforeItsDecoderWaitsLetsItGoOn() throws InterruptedException {
        Decoder decoder = new Decoder(context, clip);
        play(decoder, -1);
        Thread thread = new Thread(() -> scheduler.onFrame(clip, decoder, 5, 0));
        // The test holds the clip's monitor while waiting for frame 5. onFrame must therefore post
        // the frame without that monitor and then block on it.
        synchronized (clip) {
            thread.start();
            for (int i = 0; i < 100 && scheduler.clipStates.get(clip).first.first != 5; i++) {
                Thread.sleep(20);
            }
            // the render loop's part, between the frame's post and the decoder's wait
            scheduler.updateClipState(clip, -1, 0);
            clip.notifyAll();
        }
        // Waits at most 2 s; a thread still alive means onFrame went into a wait for a frame that
        // was already consumed.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
