package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;
import android.util.Range;

import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;
import com.dalnolin.mediakit.track.Clip;
import com.dalnolin.mediakit.track.ClipPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the audio of each ExportConfig in turn into an AudioFeeder. Audio comes either from a
 * MediaCodec fed by the track's extractor or from ClipPlayer callbacks. Muted tracks, tracks
 * without audio, and transitions are filled with generated silence. Public entry points
 * synchronize on this object.
 */
public class TrackDecoder implements ClipPlayer.Listener {
    public final Context context;
    public final List<ExportConfig> tracks = new ArrayList<>();
    public int currentTrack = 0;
    public MediaFormat inputFormat;
    public MediaFormat outputFormat;
    public MediaCodec codec;
    public final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    public final AudioFeeder sink;
    public long trackOffsetUs = 0;
    public int trackIndex;
    public ClipPlayer clipPlayer;
    public boolean inputDone;
    public boolean finished;
    /**
     * Shorts per second across all channels (rate times channels), so 48000 Hz stereo is 96000.
     */
    public int sampleRate = 0;
    public long sampleLimit = 0;
    public long sampleCount = 0;
    public long timeUs;
    public boolean switching = false;
    public boolean usingClipPlayer = false;
    public boolean started;

    public TrackDecoder(Context context, List<ExportConfig> tracks, MediaFormat inputFormat, AudioConfig output) {
        this.context = context;
        this.tracks.addAll(tracks);
        this.inputFormat = inputFormat;
        this.sink = new AudioFeeder(output);
    }

    /**
     * Read output from the decoder
     *
     * @param timeoutUs - timeout for codec dequeue
     *
     * @return 0 if no output is produced, 1 is skipped, and 2 for
     * producing data
     */
    public int readOutput(long timeoutUs) {
        synchronized (this) {
            // While a ClipPlayer supplies audio, samples arrive through onDecodedBuffer instead;
            // only the transition silence after it is fed here.
            if (finished || (usingClipPlayer && !switching)) return 0;
            ExportConfig track = tracks.get(currentTrack);
            // No decoder output applies here, so silence is generated until sampleLimit is
            // reached.
            if (track.isMute() || trackIndex < 0 || switching) {
                return feedSamples();
            }

            int status = CodecBuffers.dequeueOutputBuffer(codec, mBufferInfo, timeoutUs);
            switch (status) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // Resampling is reconfigured once the decoder reports its actual output
                    // format.
                    outputFormat = codec.getOutputFormat();
                    sink.configureResample(outputFormat,
                                           inputFormat,
                                           speedAt(currentTrack, mBufferInfo.presentationTimeUs));
                    return 1;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    return 1;
                default:
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mBufferInfo.size = 0;
                        CodecBuffers.releaseOutputBuffer(codec, status, false);
                        if (currentTrack < tracks.size() - 1) {
                            if (((FilterProcessor) track.getEncoder()).hasTransition()) {
                                // Two seconds of silence for the transition. At 96000 shorts per
                                // second this is 192000, matching the 2000000 µs per transition
                                // added in totalOffsetUs.
                                sampleLimit = 2000 * sampleRate / 1000;
                                sampleCount = 0;
                                switching = true;
                                // sampleCount is 0 here, so this writes the first silence block at
                                // once.
                                feedSamples();
                            } else {
                                advanceTrack();
                            }
                        } else {
                            finished = true;
                            sink.onOutputBuffer(-1);
                        }
                    } else {
                        if (mBufferInfo.size > 0) {
                            // Only buffers inside the trim window reach the sink. A trim end of -1
                            // means no upper bound.
                            if (mBufferInfo.presentationTimeUs >= track.getTrimStart() &&
                                (mBufferInfo.presentationTimeUs <= track.getTrimEnd() ||
                                         track.getTrimEnd() == -1)) {
                                sink.configureResample(outputFormat,
                                                       inputFormat,
                                                       speedAt(currentTrack, mBufferInfo.presentationTimeUs));
                                sink.onOutputBuffer(status);
                            } else if (mBufferInfo.presentationTimeUs > Math.max(track.getTrimEnd(), track.getDuration())) {
                                track.getAudioExtractor().unselectTrack(trackIndex);
                            }
                            // Position on the export timeline: offset of earlier tracks plus
                            // speed-adjusted time within this one.
                            timeUs = trackOffsetUs + trackTimeUs(currentTrack, mBufferInfo.presentationTimeUs);
                        }
                        CodecBuffers.releaseOutputBuffer(codec, status, false);
                    }
                    return 2;
            }
            return 0;
        }
    }

    /**
     * Receive decoded samples from the clip player
     *
     * @param data - PCM samples
     * @param info - buffer info for the samples
     * @return 1 if the sink is done, 2 otherwise
     */
    @Override
    public int onDecodedBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (this) {
            ExportConfig track = tracks.get(currentTrack);
            // A negative trim end means the window runs to the track duration.
            if (info.presentationTimeUs >= track.getTrimStart() &&
                info.presentationTimeUs <= (track.getTrimEnd() < 0 ?
                                            track.getDuration() :
                                            track.getTrimEnd())) {
                // Returning 1 tells the clip player the sink is done.
                if (sink.isDone()) return 1;
                sink.configureResample(outputFormat,
                                       inputFormat,
                                       speedAt(currentTrack, info.presentationTimeUs));
                sink.writeBuffer(data);
                timeUs = trackOffsetUs + trackTimeUs(currentTrack, info.presentationTimeUs);
            }
            return 2;
        }
    }

    /**
     * Calculate initial time offset for a track
     *
     * @param track - track that will be processed
     * @return offset in microseconds
     */
    public long totalOffsetUs(int track) {
        // Example: two earlier 5 s tracks at normal speed, the first with a transition, give 5 + 2
        // + 5 = 12 s.
        long offset = 0;
        for (int i = 0; i < track; i++) {
            ExportConfig t = tracks.get(i);
            // The kept span, from trim start to trim end or, for a trim end of -1, the duration.
            offset += trackTimeUs(i, t.getTrimEnd() < 0 ? t.getDuration() : t.getTrimEnd()) -
                    trackTimeUs(i, t.getTrimStart());
            if (((FilterProcessor) t.getEncoder()).hasTransition()) offset += 2000000L;
        }
        return offset;
    }

    /**
     * Calculate time within a track (accounting for speed changes)
     *
     * @param track - track index
     * @param time  - current time in microseconds
     * @return time in microseconds
     */
    public long trackTimeUs(int track, long time) {
        // Segments are walked in list order, each clamped to the trim window. A negative upper
        // bound means trim end. Segments 0–4 s at 2x then 4–10 s at 1x map 6 s to 4/2 + 2/1 = 4 s.
        // Times outside every segment come back unchanged.
        ExportConfig t = tracks.get(track);
        // A trim end of -1 means the track duration.
        long trimEnd = t.getTrimEnd() < 0 ? t.getDuration() : t.getTrimEnd();
        if (t.getSpeedSegments() != null) {
            // need to offset for earlier speed segments and subtract the gap
            long offset = 0;
            for (Pair<Float, Range<Long>> periods : t.getSpeedSegments()) {
                long start = Math.min(Math.max(periods.second.getLower(), t.getTrimStart()), trimEnd);
                long end = Math.min((periods.second.getUpper() < 0? trimEnd :
                                      periods.second.getUpper()), trimEnd);
                long delta = time - start;
                if (time >= start && time <= end) {
                    return (long)(offset + delta / periods.first);
                }
                offset += (long)((end - start) / periods.first);
            }
        }
        return time;
    }

    /**
     * The clip player has reached the end.  Start the next track or finish.
     */
    @Override
    public void onEndOfStream() {
        synchronized (this) {
            ExportConfig track = tracks.get(currentTrack);
            if (currentTrack < tracks.size() - 1) {
                if (((FilterProcessor) track.getEncoder()).hasTransition()) {
                    sampleLimit = 2000 * sampleRate / 1000;
                    sampleCount = 0;
                    switching = true;
                    feedSamples();
                } else {
                    advanceTrack();
                }
            } else {
                finished = true;
                sink.finish();
            }
        }
    }

    /**
     * Get the speed factor at the given time
     *
     * @param track   - track index
     * @param time    - current time in microseconds
     * @return the speed factor of the matching segment, or 1
     */
    public final float speedAt(int track, long time) {
        ExportConfig t = tracks.get(track);
        if (t.getSpeedSegments() != null) {
            for (Pair<Float, Range<Long>> periods : t.getSpeedSegments()) {
                // Ranges are half-open [lower, upper), and the first match wins. A negative upper
                // bound runs to the end, as in trackTimeUs. Ranges are not clamped to the trim
                // window here.
                if (time < periods.second.getLower() ||
                    (periods.second.getUpper() >= 0 && time >= periods.second.getUpper())) continue;
                return periods.first;
            }
        }
        return 1;
    }

    /**
     * Create audio samples for transitions / end of track
     *
     * @return value like readOutput
     */
    public int feedSamples() {
        if (finished) return 0;
        ExportConfig track = tracks.get(currentTrack);
        // When the budget is used up, a two-second transition starts if the track has one and none
        // is running yet. Otherwise the next track starts, or the stream ends after the last
        // track.
        if (sampleCount >= sampleLimit) {
            if (currentTrack < tracks.size() - 1) {
                if (!switching && ((FilterProcessor) track.getEncoder()).hasTransition()) {
                    sampleLimit = 2000 * sampleRate / 1000;
                    sampleCount = 0;
                    switching = true;
                    // switching is now true, so this nested call writes silence and cannot start
                    // another transition.
                    feedSamples();
                } else {
                    switching = false;
                    advanceTrack();
                }
            } else {
                finished = true;
                sink.onInputBuffer(-1);
            }
        } else {
            sink.configureResample(outputFormat, inputFormat, speedAt(currentTrack, mBufferInfo.presentationTimeUs));
            // The value only has to differ from -1; adding 1 keeps it in 1..3.
            sink.onInputBuffer((int)(sampleCount % 3 + 1));
            // Counted in shorts across all channels, like sampleLimit and sampleRate.
            sampleCount += 1024;
            timeUs = trackOffsetUs + trackTimeUs(currentTrack, sampleCount * 1000000 / sampleRate);
        }
        return 2;
    }

    /**
     * Transfer extractor samples to the decoder
     *
     * @param codecTimeoutUs - timeout for codec dequeue
     * @return a value like readOutput
     */
    public int feedInput(long codecTimeoutUs) {
        synchronized (this) {
            ExportConfig track = tracks.get(currentTrack);
            // Only the extractor path feeds the codec.
            if (inputDone || track.isMute() || trackIndex < 0 || usingClipPlayer) return 0;
            int sampleTrackIndex = track.getAudioExtractor().getSampleTrackIndex();
            // The next sample belongs to another track; nothing is consumed.
            if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) return 0;
            int inputBufIndex = CodecBuffers.dequeueInputBuffer(codec, codecTimeoutUs);
            if (inputBufIndex < 0) return 0;
            // Extractor is exhausted: an empty end-of-stream buffer is queued, and inputDone
            // blocks further feeding.
            if (sampleTrackIndex < 0) {
                track.getAudioExtractor().unselectTrack(trackIndex);
                inputDone = true;
                CodecBuffers.queueInputBuffer(codec, inputBufIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            } else {
                ByteBuffer srcBuffer = CodecBuffers.getInputBuffer(codec, inputBufIndex);
                int sampleSize = track.getAudioExtractor().readSampleData(srcBuffer, 0);
                boolean isKeyFrame = (track.getAudioExtractor().getSampleFlags()
                        & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                CodecBuffers.queueInputBuffer(codec, inputBufIndex, 0, sampleSize,
                        track.getAudioExtractor().getSampleTime(),
                        isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                track.getAudioExtractor().advance();
            }
            return 2;
        }
    }

    /**
     * Move to the next track in the list
     */
    public void advanceTrack() {
        // The previous track's player and codec are released before the next track is prepared.
        // The new one is started at once.
        currentTrack++;
        if (clipPlayer != null) {
            clipPlayer.release();
            clipPlayer = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
        prepareTrack();
        if (usingClipPlayer) {
            // The ClipPlayer path never sees INFO_OUTPUT_FORMAT_CHANGED, so resampling is set
            // here.
            sink.configureResample(outputFormat, inputFormat, speedAt(currentTrack, 0));
            clipPlayer.start();
        } else {
            codec.start();
        }
        trackOffsetUs = this.totalOffsetUs(currentTrack);
        inputDone = false;
    }

    public AudioFeeder getSink() {
        return sink;
    }

    public long getTimeUs() {
        return timeUs;
    }

    public boolean isFinished() {
        return finished;
    }

    public void releaseCodec() {
        if (clipPlayer != null) {
            clipPlayer.stop();
            clipPlayer = null;
        }
        if (codec != null) {
            if (started) {
                codec.stop();
            }
            codec.release();
            started = false;
            codec = null;
        }
    }

    public void prepareTrack() {
        ExportConfig track = tracks.get(currentTrack);
        // A negative index means the track has no audio and is filled with silence.
        trackIndex = MediaUtils.findAudioTrack(track.getAudioExtractor());
        if (track.isMute()) {
            outputFormat = MediaUtils.createAudioFormat();
            sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                    outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Duration is in microseconds: 3000000 µs at 96000 shorts per second gives 288000
            // shorts of silence.
            sampleLimit = track.getDuration() * sampleRate / 1000000;
            sampleCount = 0;
            usingClipPlayer = false;
        } else {
            List<Clip> clips = track.getClips();
            if (clips != null && clips.size() > 0) {
                try {
                    clipPlayer = new ClipPlayer();
                    clipPlayer.prepare(context, clips);
                    clipPlayer.setListener(this);
                    outputFormat = MediaUtils.createAudioFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                            outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sink.setCodec(null);
                    usingClipPlayer = true;
                } catch (IOException e) {
                    // A clip that cannot be opened fails the track, like a decoder that cannot be
                    // created below; the clips opened so far are released.
                    clipPlayer.release();
                    clipPlayer = null;
                    throw new IllegalStateException(e);
                }
            } else {
                if (trackIndex >= 0) {
                    track.getAudioExtractor().selectTrack(trackIndex);
                    // Seeking to the previous sync sample may start decoding before trim start.
                    // readOutput drops those buffers by timestamp.
                    track.getAudioExtractor().seekTo(track.getTrimStart(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    outputFormat = track.getAudioExtractor().getTrackFormat(trackIndex);
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                                outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Decoded tracks get no silence budget; sampleLimit is set again when a
                    // transition starts.
                    sampleLimit = 0;
                } else {
                    outputFormat = MediaUtils.createAudioFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                                outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sampleLimit = track.getDuration() * sampleRate / 1000000L;
                    sampleCount = 0;
                }
                usingClipPlayer = false;
            }
        }
        // A decoder is created from outputFormat on every path, so codec is non-null when this
        // returns normally.
        try {
            codec = MediaCodec.createDecoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codec.configure(outputFormat, null, null, 0);
        sink.setCodec(codec);
    }

    public void startCodec() {
        // Repeated calls do nothing.
        if (started) return;
        if (usingClipPlayer) clipPlayer.start();
        else codec.start();
        started = true;
    }
};
