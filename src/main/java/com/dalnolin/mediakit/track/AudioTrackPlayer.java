/*
 * start() opens a 44100 Hz, 16-bit stereo streaming AudioTrack and then calls prepare(). Every
 * prepare or seek replaces the ClipPlayer with a new one over all clips so far, positioned and
 * started, which pushes PCM into the track through onDecodedBuffer. start() must come before play,
 * pause, setSpeed, seekTo or release, which all use the track.
 */
package com.dalnolin.mediakit.track;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;

import com.dalnolin.mediakit.render.models.ScaleItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio of a list of clips (the preview's music) through an AudioTrack, fed by a
 * ClipPlayer. Decoding starts with start(), sound with play().
 */
public class AudioTrackPlayer implements ClipPlayer.Listener {
    private static final int SAMPLE_RATE = 44100;

    public final List<Clip> clips = new ArrayList<>();
    public Context context;
    public AudioTrack track;
    public ClipPlayer clipPlayer;

    public void start(Context context, List<Clip> clips) throws IOException {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // A buffer of twice the minimum lets more decoded audio queue before writes start
        // returning 0.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
        prepare(context, clips);
    }

    /** Adds clips to the ones playing and restarts decoding from the start. */
    public void prepare(Context context, List<Clip> clips) throws IOException {
        this.context = context;
        // Clips accumulate across calls, and all of them restart from 0, including the ones added
        // earlier.
        this.clips.addAll(clips);
        restart(0);
    }

    private void restart(long positionUs) throws IOException {
        // The old player is released first, which stops it and waits for its thread, so two
        // players never write to the track at once.
        if (clipPlayer != null) {
            clipPlayer.release();
        }
        clipPlayer = new ClipPlayer();
        clipPlayer.prepare(context, clips);
        clipPlayer.setListener(this);
        clipPlayer.seekTo(positionUs);
        clipPlayer.start();
    }

    @Override
    public int onDecodedBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Non-blocking writes with a short wait keep the decoder at playback pace and let
        // stop() end the loop while paused.
        ClipPlayer player = clipPlayer;
        while (data.hasRemaining() && player != null && !player.stopped) {
            if (track.write(data, data.remaining(), AudioTrack.WRITE_NON_BLOCKING) <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 1;
                }
            }
        }
        return 2;
    }

    @Override
    public void onEndOfStream() {
    }

    /** Plays at the speed of the first time-scale segment. */
    public void setSpeed(List<ScaleItem> items) {
        if (!items.isEmpty()) {
            // An empty list leaves the speed as it is.
            track.setPlaybackParams(track.getPlaybackParams().setSpeed(items.get(0).getTimeScale()));
        }
    }

    public void play() {
        track.play();
    }

    public void pause() {
        track.pause();
    }

    public void seekTo(long positionMs) {
        // Stopping before the flush keeps the old player's writes out of the emptied track.
        clipPlayer.stop();
        track.flush();
        try {
            restart(positionMs * 1000L);
        } catch (IOException ignored) {
            // the clips opened before; a failure now leaves the music silent
        }
    }

    public void release() {
        clipPlayer.stop();
        track.release();
        clipPlayer.release();
    }
}
