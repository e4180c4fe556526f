/*
 * Describes one audio source for mixing as an immutable value: URI, volume, time bounds, clip
 * bounds and loop and mute flags. ClipBuilder's public fields and chainable setters feed its
 * constructor.
 */
package com.dalnolin.mediakit.track;

import android.net.Uri;

public class Clip {

    public final Uri uri;
    public final float volume;
    public final long startTime;
    public final long endTime;
    public final long clipStart;
    public final long clipEnd;
    public final boolean loop;
    public final boolean muted;

    /**
     * Values are stored unchecked. TrackProcessor uses startTime as the extractor seek point and
     * as the start of the audible window, where times before it are scaled to silence. It treats
     * an endTime of -1 as no upper bound and a volume of 0 or below as a clip that is never
     * decoded.
     */
    public Clip(Uri uri, float volume, long startTime, long endTime, long clipStart, long clipEnd, boolean loop, boolean muted) {

        this.uri = uri;
        this.volume = volume;
        this.startTime = startTime;
        this.endTime = endTime;
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        this.loop = loop;
        this.muted = muted;
    }

    public long getClipEnd() {
        return clipEnd;
    }

    public long getClipStart() {
        return clipStart;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public Uri getUri() {
        return uri;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isMuted() {
        return muted;
    }

    public static class ClipBuilder {
        public Uri uri;
        /**
         * Defaults give full volume, a startTime of 0 with no end bound (-1), and the same 0 and
         * -1 pair for clipStart and clipEnd. loop and muted default to false.
         */
        public float volume = 1f;
        public long startTime = 0;
        public long endTime = -1;
        public long clipStart = 0;
        public long clipEnd = -1;
        public boolean loop;
        public boolean muted;

        public ClipBuilder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        public ClipBuilder setClipEnd(long clipEnd) {
            this.clipEnd = clipEnd;
            return this;
        }

        public ClipBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public ClipBuilder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        /**
         * A field left unset keeps its default. uri stays null unless setUri is called or the
         * field is assigned, and nothing here rejects a null uri.
         */
        public Clip build() {
            return new Clip(uri, volume, startTime, endTime, clipStart, clipEnd, loop, muted);
        }

        public ClipBuilder setClipStart(long clipStart) {
            this.clipStart = clipStart;
            return this;
        }

        public ClipBuilder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public ClipBuilder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public ClipBuilder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }
    }
}
