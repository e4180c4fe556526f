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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapper2Test {
    private final List<String> calls = new ArrayList<>();

    private MediaMuxerWrapper2 wrapper() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");
        return new MediaMuxerWrapper2(new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
            @Override
            public int addTrack(MediaFormat format) {
                calls.add("add " + format.getString(MediaFormat.KEY_MIME));
                return super.addTrack(format);
            }

            @Override
            public void start() {
                calls.add("start");
                super.start();
            }

            @Override
            public void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
                calls.add("write " + track + " at " + info.presentationTimeUs + ": " + data.get(data.position()));
                super.writeSampleData(track, data, info);
            }

            @Override
            public void stop() {
                calls.add("stop");
                super.stop();
            }
        }, new DefaultLogger());
    }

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
        muxer.start();
        write(muxer, TrackType.VIDEO, 7, 0);
        assertEquals(0, calls.size());
        assertEquals(MediaMuxerWrapper2.STATE_IDLE, muxer.getState());

        muxer.setOutputFormat(TrackType.AUDIO, MediaUtils.createAudioFormat());
        muxer.start();
        write(muxer, TrackType.AUDIO, 9, 100);
        muxer.stop();
        assertEquals(Arrays.asList("add video/avc", "add audio/mp4a-latm", "start", "write 0 at 0: 7", "write 1 at 100: 9", "stop"), calls);
        assertEquals(MediaMuxerWrapper2.STATE_STOPPED, muxer.getState());
    }

    @Test
    public void aSingleTrackStartsAtOnceAndStopWritesWhatArrived() throws IOException {
        MediaMuxerWrapper2 muxer = wrapper();
        muxer.addTrack(TrackType.VIDEO, video());
        muxer.onSetOutputFormat();
        assertEquals(MediaMuxerWrapper2.STATE_STARTED, muxer.getState());
        muxer.release();

        calls.clear();
        muxer = wrapper();
        muxer.expectTrack(TrackType.AUDIO);
        muxer.setOutputFormat(TrackType.VIDEO, video());
        muxer.start();
        write(muxer, TrackType.VIDEO, 5, 0);
        muxer.stop();
        assertEquals(Arrays.asList("add video/avc", "start", "write 0 at 0: 5", "stop"), calls);
    }
}
