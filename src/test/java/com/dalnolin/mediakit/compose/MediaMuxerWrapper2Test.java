/*
 * Tests how MediaMuxerWrapper2 gates the real muxer. Once a track is declared with expectTrack,
 * start leaves the wrapper idle and holds samples until that track has a format. When the format
 * arrives, start goes through and the held samples are written ahead of the new ones. Stop still
 * writes what arrived even if an expected track never got a format. Every sample lands in the same
 * cache file, so the file's bytes show the order of writes.
 */
package com.dalnolin.mediakit.compose;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.util.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Robolectric's MediaMuxer writes the sample bytes as they come, and like the real one refuses a
 * track after start and a sample before it, so the file shows the order.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapper2Test {
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");

    private MediaMuxerWrapper2 wrapper() throws IOException {
        return new MediaMuxerWrapper2(new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), new DefaultLogger());
    }

    /**
     * Offset 1 and size 2 pick out only the two middle bytes, so each sample adds its value twice
     * to the file.
     */
    private static void write(MediaMuxerWrapper2 muxer, TrackType type, int value, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(1, 2, ptsUs, 0);
        muxer.writeSampleData(type, ByteBuffer.wrap(new byte[]{0, (byte) value, (byte) value, 0}), info);
    }

    private static MediaFormat video() {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
    }

    @Test
    public void holdsStartAndSamplesUntilTheExpectedAudioHasItsFormat() throws IOException {
        MediaMuxerWrapper2 muxer = wrapper();
        muxer.expectTrack(TrackType.AUDIO);
        muxer.setOutputFormat(TrackType.VIDEO, video());
        // Audio is expected but has no format yet, so this start stays idle, the video sample is
        // held, and the file is still empty.
        muxer.start();
        write(muxer, TrackType.VIDEO, 7, 0);
        assertEquals(MediaMuxerWrapper2.STATE_IDLE, muxer.getState());
        assertEquals(0, file.length());

        muxer.setOutputFormat(TrackType.AUDIO, MediaUtils.createAudioFormat());
        // With both formats known, start now goes through, and the held video sample is written
        // before the audio one, giving 7,7,9,9.
        muxer.start();
        assertEquals(MediaMuxerWrapper2.STATE_STARTED, muxer.getState());
        write(muxer, TrackType.AUDIO, 9, 100);
        muxer.stop();
        assertArrayEquals(new byte[]{7, 7, 9, 9}, Files.readAllBytes(file.toPath()));
        assertEquals(MediaMuxerWrapper2.STATE_STOPPED, muxer.getState());
    }

    @Test
    public void aSingleTrackStartsAtOnceAndStopWritesWhatArrived() throws IOException {
        MediaMuxerWrapper2 muxer = wrapper();
        // With no track expected beforehand, adding one track is enough for start to take effect
        // at once.
        muxer.addTrack(TrackType.VIDEO, video());
        muxer.start();
        assertEquals(MediaMuxerWrapper2.STATE_STARTED, muxer.getState());
        // Release before the next wrapper reopens the same file.
        muxer.release();

        muxer = wrapper();
        muxer.expectTrack(TrackType.AUDIO);
        muxer.setOutputFormat(TrackType.VIDEO, video());
        muxer.start();
        write(muxer, TrackType.VIDEO, 5, 0);
        // Audio never got a format, but stop still writes the held video sample.
        muxer.stop();
        assertArrayEquals(new byte[]{5, 5}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anExportDoesNotStartOnTheAudioFormatBeforeTheVideoOne() throws IOException {
        MediaMuxerWrapper2 muxer = wrapper();
        // Only the VideoEncoder has been created here, and the idle state below shows that an
        // audio format alone does not start the muxer while the video format is missing.
        new VideoEncoder(muxer, new DefaultLogger());
        muxer.expectTrack(TrackType.AUDIO);
        muxer.setOutputFormat(TrackType.AUDIO, MediaUtils.createAudioFormat());
        muxer.start();
        assertEquals(MediaMuxerWrapper2.STATE_IDLE, muxer.getState());
        muxer.setOutputFormat(TrackType.VIDEO, video());
        muxer.start();
        assertEquals(MediaMuxerWrapper2.STATE_STARTED, muxer.getState());
        muxer.stop();
    }
}
