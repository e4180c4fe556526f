/*
 * Feeds an ordered list of export segments to one output surface, one segment at a time. A
 * segment's video track is decoded by a MediaCodec, or, when the segment has video or text
 * effects, composited with GL by a TimelineScheduler. The export thread calls feedInput and
 * drainOutput in a loop. The scheduler's frame callbacks post their events into pendingCommand and
 * wait briefly on the commandDone monitor until drainOutput handles them. Source timestamps are
 * mapped through per-segment speed ranges and offsets, so presentationTimeUs keeps rising across
 * segments. When a segment ends, drainOutput either switches to the next one, first plays a
 * transition of about two seconds from cached frames, or, after the last segment, calls onEnd and
 * sets finished.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.decoder.TimelineScheduler;
import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.extractor.TextTrackItem;
import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.transition.TransitionBase;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;
import com.dalnolin.mediakit.util.TextureUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages a sequence of decoded video segments with optional
 * GL-based compositing, transitions, and speed-controlled playback.
 */
public class SegmentDecoder implements TimelineScheduler.FrameListener {

    /**
     * Segments in export order; segmentIndex points at the one being decoded and only grows,
     * through advanceToNextSegment.
     */
    public final List<ExportConfig> segments = new ArrayList<>();
    public int segmentIndex = 0;
    /**
     * Set to totalDurationBefore(segmentIndex), so it includes the 2 s allowance for every earlier
     * transition.
     */
    public long segmentOffsetUs = 0;      // fixed at segment start
    public long presentationTimeUs;       // timeline pts of the latest frame

    public MediaFormat trackFormat;
    public MediaCodec decoderCodec;

    public TimelineScheduler scheduler;
    public Surface outputSurface;
    public EGLContext eglContext;

    public boolean started;
    public boolean usesGlRendering;
    public boolean transitioning;
    public boolean finished;
    public boolean inputEnded;

    public int selectedTrack;

    public DecoderCallback callback;

    /**
     * Transition texture ids: slot 0 holds the next segment's head frame and slot 1 the current
     * segment's tail frame; -1 means no texture.
     */
    public int[] transitionTextures = new int[2];
    /**
     * Grows by 1/120 on each drainOutput call during a transition; the transition ends once it
     * passes 1.
     */
    public float transitionProgress;

    /**
     * Used as the lock for every state change in this class. It is also the flag that drainOutput
     * sets once it has handled pendingCommand; posting a command clears it.
     */
    public AtomicBoolean commandDone = new AtomicBoolean();
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public final Context context;

    /**
     * Events a scheduler callback can post for drainOutput to carry out.
     */
    public enum DecoderCommand {
        ADD, MIX, REMOVE, EOS
    }

    /**
     * Return codes of feedInput and drainOutput. RETRY asks the caller to drain again at once, as
     * VideoExporter.drainDecoder does; DONE means nothing more can be done on this call.
     */
    public static final int FEED_INPUT_DONE = 0;
    public static final int FEED_INPUT_AVAILABLE = 2;

    public static final int DRAIN_OUTPUT_DONE = 0;
    public static final int DRAIN_OUTPUT_RETRY = 1;
    public static final int DRAIN_OUTPUT_AVAILABLE = 2;

    /**
     * In this class every callback method is reached from drainOutput, so it runs on the export
     * thread while holding commandDone.
     */
    public interface DecoderCallback {
        void onSegmentChanged(ExportConfig from, ExportConfig to);
        void onPosition(long timestampUs);
        void onMix(int textureId, long pts);
        void onMixProgress(int textureId, long pts);
        void onAdd(int textureId, int index);
        void onRemove(int textureId);
        void onEnd();
    }

    public SegmentDecoder(Context context, List<ExportConfig> segments, Logger logger) {
        this.context = context;
        this.segments.addAll(segments);
        // Starts both texture slots at -1, the marker for no transition texture.
        Arrays.fill(transitionTextures, -1);
    }

    /**
     * Posts EOS and waits up to 10 ms for drainOutput; wait releases the lock so drainOutput can
     * run meanwhile. Returns 1 if the command is still unhandled after the wait and 2 once it was
     * handled.
     */
    @Override
    public int onEnd() {
        synchronized (commandDone) {
            // The end is posted as EOS, which drainOutput turns into onSegmentEnd.
            Pair<Integer, DecoderCommand> p = Pair.create(-1, DecoderCommand.EOS);
            // Only one command can be pending: a newer post overwrites one that drainOutput has
            // not handled yet.
            pendingCommand = Pair.create(-1, p);
            commandDone.set(false);

            try { commandDone.wait(10); } catch (InterruptedException e) {}
            if (!commandDone.get()) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Posts REMOVE for uid, which drainOutput turns into onRemove(uid), with the same 10 ms wait
     * and 1 or 2 result as onEnd.
     */
    @Override
    public int onTextureRemoved(int uid) {
        synchronized (commandDone) {
            Pair<Integer, DecoderCommand> p = Pair.create(-1, DecoderCommand.REMOVE);
            pendingCommand = Pair.create(uid, p);
            commandDone.set(false);
            try { commandDone.wait(10); } catch (InterruptedException e) {}
            if (!commandDone.get()) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Posts ADD carrying textureId, so drainOutput can call onAdd(uid, textureId).
     */
    @Override
    public int onTextureAdded(int uid, int textureId) {
        synchronized (commandDone) {
            Pair<Integer, DecoderCommand> p = Pair.create(textureId, DecoderCommand.ADD);
            pendingCommand = Pair.create(uid, p);
            commandDone.set(false);
            try { commandDone.wait(10); } catch (InterruptedException e) {}
            if (!commandDone.get()) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public int onFrameMixed(int uid, long pts) {
        synchronized (commandDone) {
            ExportConfig config = segments.get(segmentIndex);
            // Updated before MIX is posted, so the onMixProgress call made by drainOutput carries
            // this frame's timeline time; pts is mapped the same way as decoded frames.
            presentationTimeUs = segmentOffsetUs + (toTimelineUs(segmentIndex, pts)
                    - toTimelineUs(segmentIndex, config.getTrimStart()));

            Pair<Integer, DecoderCommand> p = Pair.create(-1, DecoderCommand.MIX);
            pendingCommand = Pair.create(uid, p);
            commandDone.set(false);
            try { commandDone.wait(10); } catch (InterruptedException e) {}
            if (!commandDone.get()) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Outer first is the uid, inner first the texture id (or -1), inner second the command; null
     * when nothing is pending.
     */
    public Pair<Integer, Pair<Integer, DecoderCommand>> pendingCommand;

    /**
     * Initialize the decoder with the current segment.
     * Called before starting the export drain loops and on each segment change.
     */
    public void prepare(Surface inputSurface, EGLContext eglContext) {

        this.outputSurface = inputSurface;
        this.eglContext = eglContext;

        ExportConfig config = segments.get(segmentIndex);

        List<TrackItem> videoEffectList = config.getVideoEffects();
        List<TextTrackItem> textEffectList = config.getTextEffects();
        // A segment takes the GL path when either list is non-null, even if empty; empty lists
        // just add no clips.
        boolean hasEffects = videoEffectList != null || textEffectList != null;

        if (!hasEffects) {
            // Direct decoder path
            selectedTrack = MediaUtils.findVideoTrack(config.getVideoExtractor());
            config.getVideoExtractor().selectTrack(selectedTrack);
            // Seeking to the previous sync frame starts decoding on a key frame, so frames before
            // the trim start are decoded too; drainOutput keeps their position from being
            // reported.
            config.getVideoExtractor().seekTo(config.getTrimStart(),
                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            trackFormat = config.getVideoExtractor().getTrackFormat(selectedTrack);
            // From API 23 the codec is built here by MIME type and bound to the surface; older
            // versions go through MediaUtils.createDecoder.
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    decoderCodec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
                    decoderCodec.configure(trackFormat, inputSurface, null, 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                decoderCodec = MediaUtils.createDecoder(trackFormat, inputSurface);
            }
            usesGlRendering = false;
        } else {
            // GL-based compositing path
            scheduler = new TimelineScheduler(eglContext, config.getOutputSize());
            if (videoEffectList != null && videoEffectList.size() > 0) {
                scheduler.setClips(context, videoEffectList);
            }
            if (textEffectList != null && textEffectList.size() > 0) {
                scheduler.addClips(context, textEffectList);
            }
            // The scheduler's frame callbacks come back to this object's onEnd, onTextureAdded,
            // onTextureRemoved and onFrameMixed.
            scheduler.setCallback(this);
            usesGlRendering = true;
        }
    }

    /**
     * Set the decoder callback for export progress events.
     */
    public void setCallback(DecoderCallback callback) {
        this.callback = callback;
    }

    /**
     * Compute the timeline timestamp for a given source pts,
     * accounting for speed variations.
     */
    public long toTimelineUs(int segmentIndex, long sourcePtsUs) {
        ExportConfig config = segments.get(segmentIndex);
        // Walks the speed ranges in order, each clamped to the trim window, and adds the timeline
        // length of every range that lies before sourcePtsUs; the range holding it adds (pts -
        // start) / speed. Example: ranges (2.0, 0..4 s) and (0.5, 4 s..open), trim 0..6 s, pts 5
        // s: the first adds 4 / 2 = 2 s, the second returns 2 + 1 / 0.5 = 4 s.
        if (config.getSpeedSegments() != null) {
            long sum = 0;
            for (Pair<Float, Range<Long>> p : config.getSpeedSegments()) {
                long start = Math.min(Math.max(p.second.getLower(), config.getTrimStart()), config.getTrimEnd());
                // A negative upper bound means the range runs to the trim end.
                long end = Math.min(p.second.getUpper() < 0 ? config.getTrimEnd() : p.second.getUpper(), config.getTrimEnd());
                long currPts = sourcePtsUs - start;
                if (sourcePtsUs >= start && sourcePtsUs <= end) {
                    return (long) (sum + currPts / p.first);
                }
                sum = (long) (sum + (end - start) / p.first);
            }
        }
        // With no speed ranges, or a pts outside all of them, the source time is returned
        // unchanged.
        return sourcePtsUs;
    }

    /**
     * Picks what follows the current segment: a transition when its processor has one and another
     * segment follows, a direct switch otherwise, and onEnd plus finished after the last segment.
     */
    public void onSegmentEnd() {
        ExportConfig config = segments.get(segmentIndex);
        if (segmentIndex < segments.size() - 1) {
            if (((FilterProcessor) config.getEncoder()).hasTransition()) {
                transitioning = true;
                startTransition();
            } else {
                advanceToNextSegment();
            }
        } else {
            if (callback != null) {
                callback.onEnd();
            }
            finished = true;
        }
    }

    /**
     * Load head/tail JPEG frames for transition.
     */
    public Bitmap[] loadTransitionFrames(int retryCount) {
        // Slot 0 gets the next segment's head frame and slot 1 the current segment's tail frame,
        // read from each one's cache directory. If either is missing, it sleeps 100 ms and tries
        // again, up to retryCount more times; a slot may still be null on return.
        ExportConfig currentConfig = segments.get(segmentIndex);
        ExportConfig nextConfig = segments.get(segmentIndex + 1);
        Bitmap[] frames = new Bitmap[2];
        try {
            frames[0] = BitmapFactory.decodeFile(
                    nextConfig.getCacheDir() + "/frame_cache/frame_" + nextConfig.getMediaId() + "_head.jpg");
            frames[1] = BitmapFactory.decodeFile(
                    currentConfig.getCacheDir() + "/frame_cache/frame_" + currentConfig.getMediaId() + "_tail.jpg");
            if ((frames[0] == null || frames[1] == null) && retryCount > 0) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                return loadTransitionFrames(retryCount - 1);
            }
        } catch (Exception e) {
            // Frames not available, return what was loaded
        }
        return frames;
    }

    /**
     * Holds the effect at 0 for the first quarter of progress, then stretches the rest to 0..1:
     * 0.2 gives 0, 0.5 gives 0.333, 1 gives 1.
     */
    public float mapProgress(float progress) {
        float delay = 0.25f;
        return progress < delay ? 0 : (progress - delay) / (1 - delay);
    }

    /**
     * Drain decoder output. Call from the export thread.
     *
     * @return DRAIN_OUTPUT_AVAILABLE, DRAIN_OUTPUT_DONE, or DRAIN_OUTPUT_RETRY
     */
    public int drainOutput() {
        synchronized (commandDone) {
            if (finished) {
                return DRAIN_OUTPUT_DONE;
            }

            // Each call during a transition emits one mixed frame with the tail texture and moves
            // time by 1/60 s (16666 us) while progress grows by 1/120. About 120 frames then cover
            // about 2 s, the length that totalDuration adds per transition.
            if (transitioning) {
                if (callback != null) {
                    if (transitionProgress <= 1) {
                        callback.onMix(transitionTextures[1], presentationTimeUs);
                        transitionProgress += 1.0f / 120;
                        presentationTimeUs += 1000000 / 60;
                        return DRAIN_OUTPUT_AVAILABLE;
                    } else {
                        transitioning = false;
                        transitionProgress = 0;
                    }
                }
                return DRAIN_OUTPUT_DONE;
            }

            // Transition finished: release its textures and move to the next segment
            if (transitionTextures[0] != -1 && transitionTextures[1] != -1) {
                // Also reached when startTransition could not load both frames and turned
                // transitioning off, so the segment switches without animation.
                TextureUploader.deleteTextures(transitionTextures);
                advanceToNextSegment();
                return DRAIN_OUTPUT_AVAILABLE;
            }

            if (usesGlRendering) {
                // Without a callback or a pending command nothing is done; a command stays
                // pending, so the poster's wait times out and it returns 1.
                if (callback != null && pendingCommand != null) {
                    if (pendingCommand.second.second == DecoderCommand.ADD) {
                        callback.onAdd(pendingCommand.first, pendingCommand.second.first);
                    } else if (pendingCommand.second.second == DecoderCommand.REMOVE) {
                        callback.onRemove(pendingCommand.first);
                    } else if (pendingCommand.second.second == DecoderCommand.MIX) {
                        callback.onMixProgress(pendingCommand.first, presentationTimeUs);
                    } else if (pendingCommand.second.second == DecoderCommand.EOS) {
                        onSegmentEnd();
                    }
                } else {
                    return DRAIN_OUTPUT_DONE;
                }
                // The command is cleared and the flag set before notifyAll, so the waking poster
                // sees it handled and returns 2.
                pendingCommand = null;
                commandDone.set(true);
                commandDone.notifyAll();
                return DRAIN_OUTPUT_AVAILABLE;
            } else {
                // A zero timeout never blocks; format and buffer change notices fall through to
                // DRAIN_OUTPUT_RETRY.
                int decoderStatus = CodecBuffers.dequeueOutputBuffer(decoderCodec, bufferInfo, 0);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return DRAIN_OUTPUT_DONE;
                } else if (decoderStatus != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        && decoderStatus != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    ExportConfig config = segments.get(segmentIndex);
                    // An end-of-stream buffer is dropped without rendering and ends the segment.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        bufferInfo.size = 0;
                        CodecBuffers.releaseOutputBuffer(decoderCodec, decoderStatus, false);
                        onSegmentEnd();
                    } else {
                        // A frame is shown when it has data and lies at or before the trim end, or
                        // in every case when the trim end is -1.
                        boolean doRender = (bufferInfo.size > 0 && bufferInfo.presentationTimeUs <= config.getTrimEnd()) || config.getTrimEnd() == -1;
                        // Released before onPosition, so the frame reaches the renderer's surface first.
                        CodecBuffers.releaseOutputBuffer(decoderCodec, decoderStatus, doRender);
                        if (doRender) {
                            presentationTimeUs = segmentOffsetUs + (toTimelineUs(segmentIndex, bufferInfo.presentationTimeUs)
                                    - toTimelineUs(segmentIndex, config.getTrimStart()));
                            // Frames decoded from the earlier sync point are rendered but report
                            // no position.
                            boolean isEarly = bufferInfo.presentationTimeUs < config.getTrimStart();
                            if (callback != null && !isEarly) {
                                callback.onPosition(presentationTimeUs);
                            }
                        } else {
                            // Once a dropped frame is past both the trim end and the duration, the
                            // track is unselected so the extractor yields no more of its samples
                            // and feedInput then queues end of stream.
                            if (bufferInfo.presentationTimeUs > Math.max(config.getTrimEnd(), config.getDuration())) {
                                config.getVideoExtractor().unselectTrack(selectedTrack);
                            }
                        }
                    }
                    return DRAIN_OUTPUT_AVAILABLE;
                }
            }
            return DRAIN_OUTPUT_RETRY;
        }
    }

    /**
     * Get total timeline duration of all segments before the given index (up to but not including).
     */
    public long totalDurationBefore(int ceiling) {
        // Adds each earlier segment's timeline length plus 2 s for each one with a transition.
        // Example: 3 s with a transition, then 5 s: totalDurationBefore(1) = 3 + 2 = 5 s, where
        // segment 1 starts.
        long sum = 0;
        for (int j = 0; j < ceiling; j++) {
            ExportConfig config = segments.get(j);
            sum += toTimelineUs(j, segments.get(j).getTrimEnd()) - toTimelineUs(j, segments.get(j).getTrimStart());
            if (((FilterProcessor) config.getEncoder()).hasTransition()) {
                sum += 2000000;
            }
        }
        return sum;
    }

    /**
     * Feed encoded data to the decoder from the current segment.
     *
     * @return FEED_INPUT_AVAILABLE or FEED_INPUT_DONE
     */
    public int feedInput() {
        synchronized (commandDone) {
            // The GL path has no codec input; the scheduler produces its own frames.
            if (inputEnded || usesGlRendering) {
                return FEED_INPUT_DONE;
            }

            ExportConfig config = segments.get(segmentIndex);

            int trackIndex = config.getVideoExtractor().getSampleTrackIndex();
            // A sample from another track is left unread and the call reports done.
            if (trackIndex >= 0 && trackIndex != selectedTrack) {
                return FEED_INPUT_DONE;
            }

            int inputBufIndex = CodecBuffers.dequeueInputBuffer(decoderCodec, 0L);
            if (inputBufIndex < 0) {
                return FEED_INPUT_DONE;
            }

            // A negative index means the extractor has no more samples: an empty end-of-stream
            // buffer is queued and inputEnded stops further feeding for this segment.
            if (trackIndex < 0) {
                config.getVideoExtractor().unselectTrack(selectedTrack);
                inputEnded = true;
                CodecBuffers.queueInputBuffer(decoderCodec, inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                int chunkSize = config.getVideoExtractor().readSampleData(
                        CodecBuffers.getInputBuffer(decoderCodec, inputBufIndex), 0);
                // The sync flag is passed on as the key frame flag, together with the sample's own
                // time.
                boolean isKeyFrame = (config.getVideoExtractor().getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                CodecBuffers.queueInputBuffer(
                        decoderCodec, inputBufIndex, 0, chunkSize,
                        config.getVideoExtractor().getSampleTime(),
                        isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                config.getVideoExtractor().advance();
                return FEED_INPUT_AVAILABLE;
            }
            return FEED_INPUT_DONE;
        }
    }

    /**
     * Move to the next segment: tear down current decoder, set up new one.
     */
    public void advanceToNextSegment() {
        // The index grows before the old codec or scheduler is released, so prepare sets up the
        // new segment.
        segmentIndex++;
        
        if (scheduler != null) {
            scheduler.release();
            scheduler = null;
        }
        if (decoderCodec != null) {
            decoderCodec.release();
            decoderCodec = null;
        }
        
        prepare(outputSurface, eglContext);
        
        // Started directly because startCodec would skip it: started stays true after the first
        // segment starts.
        if (usesGlRendering) {
            scheduler.start();
        } else {
            decoderCodec.start();
        }
        
        // Computed after prepare; it includes the 2 s allowance of each earlier transition.
        segmentOffsetUs = totalDurationBefore(segmentIndex);
        // Reset so feedInput feeds the new segment.
        inputEnded = false;
        
        if (callback != null) {
            callback.onSegmentChanged(segments.get(segmentIndex - 1), segments.get(segmentIndex));
        }
    }

    /**
     * Start transition playback between current and next segment.
     */
    public void startTransition() {
        // Thirty retries at 100 ms give the frame cache about 3 s to supply both frames.
        Bitmap[] frames = loadTransitionFrames(30);
        
        if (frames[0] != null) {
            transitionTextures[0] = TextureUploader.loadTexture(frames[0], -1, true);
        }
        if (frames[1] != null) {
            transitionTextures[1] = TextureUploader.loadTexture(frames[1], -1, true);
        }
        
        // If either frame is missing, both slots get 1x1 placeholder textures and transitioning is
        // turned off, so the next drainOutput call deletes them and switches segment without
        // animation.
        if (transitionTextures[0] == -1 || transitionTextures[1] == -1) {
            TextureUploader.deleteTextures(transitionTextures);
            transitionTextures[0] = TextureUploader.loadTexture(
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), -1, true);
            transitionTextures[1] = TextureUploader.loadTexture(
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), -1, true);
            transitioning = false;
        }
        
        ((FilterProcessor) segments.get(segmentIndex).getEncoder()).setTransitionListener(new FilterProcessor.TransitionListener() {
            @Override
            public boolean isTransiting() {
                // Read by the current segment's FilterProcessor; it depends on transitioning and
                // the head texture, which drainOutput and startTransition change.
                return transitioning && transitionTextures[0] != -1;
            }

            @Override
            public void doTransiting(Encoder e) {
                // Only a TransitionBase effect gets the next segment's head texture and the
                // delayed progress from mapProgress.
                if (isTransiting() && e instanceof TransitionBase) {
                    TransitionBase effect = (TransitionBase) e;
                    effect.setTextureId(transitionTextures[0]);
                    effect.setProgress(mapProgress(transitionProgress));
                }
            }
        });
    }

    /**
     * Get the total duration of all segments combined.
     */
    public long totalDuration() {
        // Same sum as totalDurationBefore over all segments, but a transition on the last segment
        // adds nothing, since no segment follows. Example: 3 s with a transition, then 5 s, gives
        // 10 s.
        long sum = 0;
        for (int i = 0; i < segments.size(); i++) {
            sum += toTimelineUs(i, segments.get(i).getTrimEnd()) - toTimelineUs(i, segments.get(i).getTrimStart());
            if (((FilterProcessor) segments.get(i).getEncoder()).hasTransition() && i < segments.size() - 1) {
                sum += 2000000;
            }
        }
        return sum;
    }

    /**
     * Get the current presentation time in microseconds.
     */
    public long getPresentationTime() {
        return presentationTimeUs;
    }

    /**
     * Check if decoder has finished processing all segments.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Release all decoder resources.
     */
    public void release() {
        if (scheduler != null) {
            scheduler.release();
            scheduler = null;
        }
        if (decoderCodec != null) {
            // stop is called only on a codec that was started.
            if (started) {
                decoderCodec.stop();
            }
            decoderCodec.release();
            started = false;
            decoderCodec = null;
        }
        // Frees any transition textures still held.
        TextureUploader.deleteTextures(transitionTextures);
    }

    /**
     * Start the decoder codec (call after prepare).
     */
    public void startCodec() {
        // Only the first call starts the codec or scheduler; later calls do nothing.
        if (!started) {
            if (usesGlRendering) {
                scheduler.start();
            } else {
                decoderCodec.start();
            }
            started = true;
        }
    }

    /**
     * Restart decoder codec after an error.
     */
    public void restartCodec() {
        if (decoderCodec != null) {
            decoderCodec.release();
        }
        // Reuses the current segment's trackFormat and output surface; VideoExporter.drainDecoder
        // calls this after an IllegalStateException.
        decoderCodec = MediaUtils.createDecoder(trackFormat, outputSurface);
        decoderCodec.start();
    }
}
