/*
 * Plays a set of timeline clips in step: each started clip gets a decoder on the pool, and one
 * render loop thread advances a shared position in microseconds. A decoder thread reports each
 * frame through onFrame, records it in clipStates and then blocks on the clip's monitor. The
 * render loop picks the earliest pending frame time over all playing clips, passes those frames to
 * the FrameListener, marks them consumed with index -1 and notifies the clips so their decoders go
 * on. The shared maps and position are guarded by lock, and the loop waits while state is 0 or 3.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.egl.EglSurface;
import com.dalnolin.mediakit.extractor.TextDecoder;
import com.dalnolin.mediakit.extractor.TextTrackItem;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class TimelineScheduler implements Decoder.DecoderListener {
    public final Size size;
    public android.opengl.EGLContext sharedContext;
    public EGLContext eglContext;
    /**
     * A cached pool runs the render loop plus one thread per running decoder.
     */
    public ExecutorService executor;
    public List<TrackItem> clips = new ArrayList<>();
    /**
     * Maps are keyed by TrackItem, whose monitor is also what decoder threads wait on in onFrame
     * and what the render loop, setPosition and release notify.
     */
    public Map<TrackItem, Decoder> players = new ConcurrentHashMap<>();
    // per clip: ((texture, next frame time), 0 = waiting / 1 = playing / 2 = stopped)
    public Map<TrackItem, Pair<Pair<Integer, Long>, Integer>> clipStates = new ConcurrentHashMap<>();
    /**
     * Per-clip (start, end) source range set in addClips, used for seek wrapping and end checks.
     */
    public Map<TrackItem, Pair<Long, Long>> clipRanges = new ConcurrentHashMap<>();
    /**
     * Clips already reported through onTextureAdded, with the value passed; stopClip removes the
     * entry through onTextureRemoved.
     */
    public Map<TrackItem, Integer> frameIndexes = new ConcurrentHashMap<>();
    /**
     * True while no render loop runs; startRenderLoop clears it to start one, and release or a
     * stopped base clip set it to end the loop.
     */
    public AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * Timeline time of the last mixed frame; -1 until the first one.
     */
    public long position = -1;
    /**
     * 0 after addClips and 3 after pause make the render loop wait on lock; start sets 1, and
     * resume sets 4 and wakes it.
     */
    public int state;
    public FrameListener callback;
    /**
     * Reset by start() and set by the first base frame; the render loop starts non-base clips only
     * once it is set.
     */
    public boolean loopStarted = false;

    public Object lock = new Object();
    public Context context;

    public TimelineScheduler(android.opengl.EGLContext sharedContext, Size size) {
        this.sharedContext = sharedContext;
        this.size = size;
        executor = Executors.newCachedThreadPool();
    }

    public TimelineScheduler(Size size) {
        this.sharedContext = null;
        this.size = size;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Positions are in microseconds. A base clip seeks straight to the position. Any other clip
     * seeks only while the position is inside its window, wrapping by its range length. For
     * example, total 2,000,000, range (500,000, 3,500,000) and position 4,000,000 seek to
     * 2,000,000 % 3,000,000 + startPosition. Equal range ends make the % throw
     * ArithmeticException.
     */
    public void setPosition(long position) {
        synchronized (lock) {
            if (position != this.position) {
                Decoder player;
                Pair<Long, Long> range;
                for (TrackItem clip : players.keySet()) {
                    player = players.get(clip);
                    range = clipRanges.get(clip);
                    if (player != null && range != null) {
                        if (clip.isBase()) {
                            player.seekTo(position);
                        } else if (position >= clip.getTimelineStart() && position < (clip.getEndPosition() < 0 ? range.second : clip.getEndPosition())) {
                            player.seekTo(((position - clip.getTimelineStart()) % (range.second - range.first)) + clip.getStartPosition());
                        }
                    }
                    // Wakes decoder threads blocked in onFrame for this clip so they continue
                    // after the seek.
                    synchronized (clip) {
                        clip.notifyAll();
                    }
                }
                this.position = position;
            }
        }
    }

    public void addClips(Context context, List<? extends TrackItem> trackItems) {
        synchronized (lock) {
            Decoder player;
            for (TrackItem clip : trackItems) {
                // Only one base clip is kept; later ones are skipped.
                if (clip.isBase() && hasBaseClip()) {
                    continue;
                }
                // Non-base text clips get a TextDecoder and a range from 0 to their end position,
                // or to the animation duration times 1000 when no end is set.
                if (clip instanceof TextTrackItem && !clip.isBase()) {
                    player = new TextDecoder(context, clip);
                    TextTrackItem textClip = (TextTrackItem) clip;
                    clipRanges.put(textClip, Pair.create(0L, textClip.getEndPosition() < 0 ? (textClip.getAnimationDurationMs() * 1000L) : textClip.getEndPosition()));
                } else {
                    player = new Decoder(context, clip);
                    // Other clips range from their start position to the trim end, or to the media
                    // duration times 1000 when the trim end is negative.
                    clipRanges.put(clip, Pair.create(clip.getStartPosition(), clip.getTrimEnd() < 0 ? MediaUtils.getDuration(context, clip.getUri()) * 1000L : clip.getTrimEnd()));
                }
                players.put(clip, player);
                // New clips wait with no frame (index -1) and time 0 until started.
                clipStates.put(clip, Pair.create(Pair.create(-1, 0L), 0));
                this.clips.add(clip);
            }
            // Starts a loop only if none runs; state 0 then keeps it waiting until resume.
            startRenderLoop(false);
            state = 0;
        }
    }

    public void startClip(TrackItem clip) {
        Decoder player = players.get(clip);
        if (player != null && clipStates.containsKey(clip)) {
            // Marked playing before the decoder thread opens, so the render loop does not start it
            // twice. A decoder error releases the decoder and stops the clip, so the timeline does
            // not wait for its frames.
            clipStates.put(clip, Pair.create(clipStates.get(clip).first, 1));
            // The decoder runs its whole stream on a pool thread; pumpToEnd calls onFrame and
            // onEndOfStream from that thread.
            executor.execute(() -> {
                try {
                    player.open();
                    player.prepare(sharedContext, size);
                    player.setListener(this);
                    player.pumpToEnd();
                    player.release();
                } catch (RuntimeException | IOException e) {
                    player.release();
                    synchronized (lock) {
                        stopClip(clip);
                    }
                }
            });
        }
    }

    /**
     * Replaces only the frame value and time and keeps the waiting, playing or stopped flag;
     * unknown clips are ignored.
     */
    public final void updateClipState(TrackItem clip, int frameIndex, long timeUs) {
        Pair<Pair<Integer, Long>, Integer> clipState = clipStates.get(clip);
        if (clipState != null) {
            clipStates.put(clip, Pair.create(Pair.create(frameIndex, timeUs), clipState.second));
        }
    }

    @Override
    public void onEndOfStream(TrackItem clip, Decoder player) {
        synchronized (lock) {
            // looping clips get a fresh decoder while the timeline still covers them
            if (!idle.get() && clip.getLooping() && this.position < Math.min(getDuration(), clip.getEndPosition() < 0 ? clipRanges.get(clip).second : clip.getEndPosition())) {
                if (player instanceof TextDecoder) {
                    player = new TextDecoder(context, clip);
                } else {
                    player = new Decoder(context, clip);
                }
                // Replacing the entry makes onFrame ignore late frames of the old decoder, since
                // it compares players.get(clip) with the caller; the clip stays playing and keeps
                // its frameIndexes entry, so no texture is added again.
                players.put(clip, player);
                Decoder finalPlayer = player;
                executor.execute(() -> {
                    try {
                        finalPlayer.open();
                        finalPlayer.prepare(sharedContext, size);
                        finalPlayer.setListener(this);
                        finalPlayer.pumpToEnd();
                        finalPlayer.release();
                    } catch (IOException | RuntimeException e) {
                        finalPlayer.release();
                        synchronized (lock) {
                            stopClip(clip);
                        }
                    }
                });
            } else {
                stopClip(clip);
            }
        }
    }

    @Override
    public void onFrame(TrackItem clip, Decoder player, int frameIndex, long timeUs) {
        boolean posted = false;
        synchronized (lock) {
            // The first frame of the base clip after start() lines text decoders up with its
            // time, once per start.
            if (clip.isBase() && !loopStarted) {
                // Non-base text clips hold a TextDecoder from addClips, so the cast holds; each is
                // set one microsecond past the base frame time.
                for (TrackItem t : players.keySet()) {
                    if (!t.isBase() && t instanceof TextTrackItem) {
                        ((TextDecoder) players.get(t)).setPosition(timeUs + 1);
                    }
                }
                loopStarted = true;
            }
            Pair<Pair<Integer, Long>, Integer> clipState = clipStates.get(clip);
            // Frames count only from the clip's current decoder while the clip is playing; others
            // skip posting and go straight to the wait below.
            if (players.get(clip) == player && clipState != null && clipState.second == 1) {
                if (callback != null && !frameIndexes.containsKey(clip)) {
                    // Called while holding lock and retried until it returns 2, once per clip,
                    // with the frame value as the texture and the clip's index in clips as the
                    // order.
                    while (callback.onTextureAdded(frameIndex, clips.indexOf(clip)) != 2) {
                    }
                    frameIndexes.put(clip, frameIndex);
                }
                // Source time is shifted by timelineStart minus startPosition but kept past the
                // position: timeUs 1,200,000, start 1,000,000 and timelineStart 500,000 give
                // 700,000, and with position 800,000 it becomes 800,001, so the render loop's
                // strictly-greater check still accepts it.
                updateClipState(clip, frameIndex, Math.max(timeUs - clip.getStartPosition() + clip.getTimelineStart(), position + 1));
                posted = true;
            }
        }
        // the decoder thread waits here until the render loop has consumed the frame. A posted
        // frame already consumed (index -1) or a decoder already cancelled had its notify before
        // this point, so it does not wait.
        synchronized (clip) {
            Pair<Pair<Integer, Long>, Integer> clipState = clipStates.get(clip);
            try {
                if (!player.stopped && (!posted || (clipState != null && clipState.first.first != -1))) {
                    clip.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void setCallback(FrameListener callback) {
        this.callback = callback;
    }

    public EGLContext getEglContext() {
        return this.eglContext;
    }

    public void setClips(Context context, List<? extends TrackItem> trackItems) {
        // Keeps the context for decoders made in onEndOfStream, then clears all per-clip state
        // before adding.
        this.context = context;
        players.clear();
        clipStates.clear();
        clipRanges.clear();
        frameIndexes.clear();
        clips.clear();
        addClips(context, trackItems);
    }

    /**
     * Marks the clip stopped (2) but keeps its entries, so the render loop never starts it again,
     * and removes its texture from the listener once; callers hold lock.
     */
    public void stopClip(TrackItem clip) {
        Decoder player = players.get(clip);
        Pair<Pair<Integer, Long>, Integer> clipState = clipStates.get(clip);
        if (player != null && clipState != null) {
            clipStates.put(clip, Pair.create(clipState.first, 2));
            if (callback != null && frameIndexes.containsKey(clip)) {
                while (callback.onTextureRemoved(frameIndexes.get(clip)) != 2) {
                }
                frameIndexes.remove(clip);
            }
        }
    }

    public final void startRenderLoop(boolean ensureThread) {
        // The idle check and set let only one loop run at a time.
        if (!idle.get()) {
            return;
        }
        idle.set(false);
        executor.execute(() -> {
            EglSurface surface = null;

            // Without a shared context, or when ensureThread is true, the loop thread makes and
            // binds its own EGL surface of the timeline size; its context becomes sharedContext,
            // which decoders started later pass to prepare.
            if (sharedContext == null || ensureThread) {
                surface = new EglSurface(EGL10.EGL_NO_CONTEXT, size.getWidth(), size.getHeight());
                surface.makeCurrent();
                TimelineScheduler.this.eglContext = surface.getEglContext();
                sharedContext = EGL14.eglGetCurrentContext();
            }
            Pair<Long, List<TrackItem>> nextClips;
            while (!idle.get()) {
                synchronized (lock) {
                    // Waits until notified, which resume() does after setting 4.
                    if (state == 0 || state == 3) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    for (TrackItem clip : players.keySet()) {
                        if (!clip.isBase() && clipStates.containsKey(clip) && loopStarted) {

                            // Example: duration 10,000,000, no end position and range end
                            // 3,000,000 give 3,000,000; at position 1,200,000 a waiting clip with
                            // timeline start 1,000,000 starts, and at 3,000,000 a playing one
                            // stops. Looping clips run to the base duration.
                            long endPosition = Math.min(getDuration(), clip.getEndPosition() < 0 ? clipRanges.get(clip).second : clip.getEndPosition());
                            if (clip.getLooping()) {
                                endPosition = getDuration();
                            }

                            if (Math.max(position, 0) >= endPosition && clipStates.get(clip).second == 1) {
                                stopClip(clip);
                            } else if (Math.max(position, 0) >= clip.getTimelineStart() && Math.max(position, 0) < endPosition && clipStates.get(clip).second == 0) {
                                startClip(clip);
                            }
                        }
                    }
                    nextClips = computeNextTime();
                    // When computeNextTime returns -1 or a time not past the position, nothing
                    // advances and the loop tries again.
                    if (nextClips.first > position) {
                        for (TrackItem tItem : nextClips.second) {
                            Pair<Pair<Integer, Long>, Integer> clipState = clipStates.get(tItem);
                            if (clipState != null) {
                                if (callback != null) {
                                    while (callback.onFrameMixed(clipState.first.first, clipState.first.second) != 2) {
                                    }
                                }
                                // Index -1 marks the frame consumed, so the woken decoder may post
                                // its next frame and computeNextTime waits for it.
                                updateClipState(tItem, -1, clipState.first.second);
                                synchronized (tItem) {
                                    tItem.notifyAll();
                                }
                            }
                        }
                        position = nextClips.first;
                    }
                }
            }
            // The loop ends only when idle is set, by release() or a stopped base clip. onEnd
            // is then reported as completion.
            if (surface != null) {
                surface.release();
            }
            if (callback != null) {
                callback.onEnd();
            }
        });
    }

    /**
     * Length of the base clip's range, or -1 when there is none.
     */
    public long getDuration() {
        for (TrackItem clip : clipRanges.keySet()) {
            if (clip.isBase() && clipRanges.containsKey(clip)) {
                return clipRanges.get(clip).second - clipRanges.get(clip).first;
            }
        }
        return -1;
    }

    public final boolean hasBaseClip() {
        for (TrackItem clip : clipRanges.keySet()) {
            if (clip.isBase()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the earliest pending frame time among playing clips and the playing clips
     * holding a frame for it; returns -1 while a playing clip has no frame ready.
     */
    public final Pair<Long, List<TrackItem>> computeNextTime() {
        // Example: A playing at 40,000 and B at 33,000 give (33,000, [B]); once B is consumed its
        // index is -1 and the result stays -1 until B posts again.
        long nextTime = -1;
        List<TrackItem> nextClips = new ArrayList<>();

        Pair<Pair<Integer, Long>, Integer> clipState;
        for (TrackItem clip : clipStates.keySet()) {
            clipState = clipStates.get(clip);
            if (clipState != null) {
                // A stopped base clip ends playback: setting idle stops the render loop, which
                // then reports onEnd.
                if (clipState.second == 2 && clip.isBase()) {
                    idle.set(true);
                    return Pair.create(-1L, Collections.emptyList());
                } else if (clipState.second == 1 && clipState.first.first == -1) {
                    return Pair.create(-1L, Collections.emptyList());
                } else if (clipState.second == 1 && (nextTime < 0 || clipState.first.second < nextTime)) {
                    nextTime = clipState.first.second;
                }
            }
        }

        for (TrackItem clip : clipStates.keySet()) {
            clipState = clipStates.get(clip);
            if (clipState != null && clipState.second == 1 && clipState.first.second == nextTime) {
                nextClips.add(clip);
            }
        }

        return Pair.create(nextTime, nextClips);
    }

    public void pause() {
        synchronized (lock) {
            // Only changes state; the loop waits at its next pass, and decoders stay blocked in
            // onFrame until notified.
            state = 3;
        }
    }

    public void release() {
        // Stops and cancels every decoder and wakes its thread while holding the clip's monitor,
        // then sets idle so the render loop exits, and clears the maps.
        synchronized (lock) {
            for (TrackItem clip : players.keySet()) {
                synchronized (clip) {
                    stopClip(clip);
                    players.get(clip).cancel();
                    clip.notifyAll();
                }
            }
            idle.set(true);
            players.clear();
            clipStates.clear();
            clipRanges.clear();
            frameIndexes.clear();
        }
    }

    public void resume() {
        synchronized (lock) {
            // 4 is outside the loop's wait states 0 and 3, and notifyAll wakes the loop from
            // lock.wait.
            state = 4;
            lock.notifyAll();
        }
    }

    /**
     * Only the base clip is started here; the render loop starts the others once its first
     * frame has set loopStarted.
     */
    public void start() {
        synchronized (lock) {
            for (TrackItem clip : players.keySet()) {
                if (clip.isBase()) {
                    loopStarted = false;
                    startClip(clip);
                    break;
                }
            }
            state = 1;
        }
    }

    /**
     * The scheduler repeats each call until it returns 2, except onEnd, whose result is ignored;
     * all but onEnd are called while holding lock.
     */
    public interface FrameListener {
        int onFrameMixed(int texture, long timeUs);
        int onTextureRemoved(int texture);
        int onTextureAdded(int texture, int index);
        int onEnd();
    }

    public long getPosition() {
        synchronized (lock) {
            return position;
        }
    }
}
