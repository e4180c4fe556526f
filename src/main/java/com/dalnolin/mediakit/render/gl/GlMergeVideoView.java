/*
 * Shows an ordered list of videos and images as one edited preview. ExoPlayer decodes each item
 * into a FrameRenderer surface, and each item's filter config decides crop, rotation, colour,
 * overlays, extra audio and timing. Image items are first converted into mp4 files in a cache
 * folder, so the player only ever plays video. State for each item sits in four maps keyed by
 * media id. The inner renderer reacts to player events: it moves to the next item, runs an
 * optional transition animation and calls applyFilter to rebuild the surface settings for the new
 * item. Frames are drawn only on request, through a wait and notify on a shared lock. openVideo
 * does nothing until media has been added and the GL surface exists; it then rebuilds the surface
 * on the GL thread and the player on the main thread.
 */
package com.dalnolin.mediakit.render.gl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.compose.FrameRenderer;
import com.dalnolin.mediakit.decoder.TimelineRenderer;
import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.extractor.TextTrackItem;
import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.layer.OesTextureLayer;
import com.dalnolin.mediakit.queue.FrameQueue;
import com.dalnolin.mediakit.queue.OnceQueue;
import com.dalnolin.mediakit.queue.TextureQueue;
import com.dalnolin.mediakit.util.MediaUtils;
import com.dalnolin.mediakit.util.TextureUploader;
import com.dalnolin.mediakit.track.AudioTrackPlayer;
import com.dalnolin.mediakit.track.Clip;
import com.dalnolin.mediakit.transition.TransitionBase;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
import static android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
import static android.media.AudioManager.AUDIOFOCUS_NONE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_BACKGROUND;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CANVAS;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CLIP;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_COLOR;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CROP;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_DECORATION;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_FLIP_HORIZONTAL;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_FLIP_VERTICAL;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_MOSAIC;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_MUSIC;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_ROTATE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TEXT;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TIMESCALE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TRANSFORM;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_VIDEO;
import static com.dalnolin.mediakit.render.gl.GlMediaItem.GlMediaType.TYPE_HEADER;
import static com.dalnolin.mediakit.render.gl.GlMediaItem.GlMediaType.TYPE_TAILER;

public class GlMergeVideoView extends GLSurfaceView {
    private static final String TAG = "GlMergeVideoView";

    /**
     * Length of the transition animator in milliseconds. With the interpolator set in the
     * constructor, progress stays at 0 for the first 500 ms and then rises linearly over the
     * remaining 1500 ms.
     */
    private static final int ANIMATION_DURATION = 2000;

    /**
     * GL-side renderer that the decoded video and all filters are drawn through. initializeSurface
     * creates it and releaseSurface releases it, both on the GL thread. It is null in between, so
     * the draw and render-request paths check it first.
     */
    private FrameRenderer surface;
    /**
     * Set true in onSurfaceCreated and false in onStop. openVideo returns at once while it is
     * false, and the next onSurfaceCreated calls openVideo again.
     */
    private boolean surfaceCreated = false;
    /**
     * Null until initializePlayer runs on the main handler, and null again after releasePlayer.
     * Public methods that touch it check for null first.
     */
    private SimpleExoPlayer player;

    public interface OnLoadedListener {
        public void onLoadStarted(GlMergeVideoView mergeVideoView, long loadTaskId);
        public void onLoadCompleted(GlMergeVideoView mergeVideoView, long loadTaskId);
    }

    public interface OnPreparedListener {
        void onPrepared(GlMergeVideoView mergeVideoView);
    }

    public interface OnCompletionListener {
        void onCompletion(GlMergeVideoView mergeVideoView);
    }

    public interface OnErrorListener {
        /**
         * Called when the player reports an error that is not handled by reopening the video.
         *
         * @param mergeVideoView the GlMergeVideoView
         * @param errorType      the {@link ExoPlaybackException} type
         */
        public void onError(GlMergeVideoView mergeVideoView, int errorType);
    }

    /**
     * Base interval in milliseconds at which tunningSpeed polls for the speed at the current
     * position. It is divided by that speed, so at 2.0x speed the poll runs every 100 ms.
     */
    public static final int DEFAULT_MIN_UPDATE_INTERVAL_MS = 200;
    /**
     * Target width/height ratio for onMeasure. The default 0 leaves the measured size unchanged.
     * It changes only through setAspectRatio.
     */
    private float aspectRatio;
    /**
     * The playback state this view asks for, not the player's actual state. onDrawFrame uses it to
     * choose between the paused snapshot and live frames, and item switches give it back to the
     * player.
     */
    private boolean playWhenReady = false;
    /**
     * When true, playback moves through the whole list. pause(String) and start(String) set it
     * false so that only one item plays: onMediaItemTransition then seeks back to curMediaId
     * instead of following the player.
     */
    private boolean playMediaList = true;
    /**
     * Kept across player rebuilds, because releasePlayer reads the player's volume back before
     * releasing it. It starts at 0, so playback is silent until setVolume is called.
     */
    private float volume = 0;

    /**
     * Items keyed by media id in insertion order. toMediaIndex uses that order as the player
     * index, and getDuration, getCurrentPosition and seekTo walk items in that same order.
     */
    private Map<String, GlMediaItem> mediaItemList = new LinkedHashMap<>();
    /**
     * Clip range of each item as (startMs, endMs) in source time. The clip length is second minus
     * first; a clip of 1000..4000 lasts 3000 ms.
     */
    private Map<String, Pair<Long, Long>> clippingList = new LinkedHashMap<>();
    /**
     * Source frame size of each item. For a video whose rotation metadata is 90 or 270 degrees,
     * width and height are stored swapped.
     */
    private Map<String, Size> sizeList = new LinkedHashMap<>();
    /**
     * Display aspect of each item after crop, rotate and canvas have been applied. minAspect takes
     * the smallest value here, and a canvas setting overwrites every entry.
     */
    private Map<String, Float> aspectList = new LinkedHashMap<>();

    /**
     * Id of the item being shown. getMediaItems sets it to the first id when it is empty, and item
     * switches, start(String) and the end-of-list handling update it.
     */
    private String curMediaId;
    /**
     * 0 until the first player is built; after that, its session id is reapplied to every rebuilt
     * player so the session stays the same.
     */
    private int audioSession;
    /**
     * Mix of the item's muted audio with music clips, built in applyFilter. While it exists,
     * onIsPlayingChanged mutes the player and plays this mix in its place.
     */
    private AudioTrackPlayer audioTrackPlayer;
    /**
     * Timeline renderer for overlay video and text tracks, built in applyFilter. While it exists,
     * onDrawFrame draws through it, frame callbacks pace themselves to its position, and
     * updateCurTexture does nothing.
     */
    private TimelineRenderer videoTrackPlayer;

    /**
     * Gain type passed to the focus request in openVideo. AUDIOFOCUS_NONE skips both the request
     * and the abandon in releasePlayer.
     */
    private int audioFocusType = AUDIOFOCUS_GAIN;
    private AudioManager audioManager;
    /**
     * Presentation time in microseconds of the last frame the player reported. It is written under
     * the frameAvailable lock and passed to the surface on each draw.
     */
    private long curPresentationTimeUs;

    private OnLoadedListener onLoadedListener;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    /**
     * Transition textures: slot 0 holds the next item's first frame and slot 1 the current item's
     * last frame. Both start at -1, meaning no texture.
     */
    private int [] textures = new int [2];
    /**
     * Single texture holding the still frame shown while paused; -1 means none, and then
     * onDrawFrame falls through to the live paths.
     */
    private int [] curTextures = new int[1];

    private VideoDecoderRenderer renderer;
    /**
     * Drives transition progress from 0 to 1. The same animator is reused for every transition,
     * and its listeners are replaced before each start.
     */
    private ValueAnimator valueAnimator;
    /**
     * Kept as one Runnable instance so that each postDelayed in tunningSpeed reschedules the same
     * action.
     */
    private Runnable tunningAction;

    private OnceQueue onceQueue;
    private FrameQueue frameQueue;
    /**
     * Takes (item, (size, time in ms)) requests from updateCurTexture and answers through the
     * bitmap callback set there.
     */
    private TextureQueue textureQueue;
    private MediaKit mediaKit;
    /**
     * Folder where each image item is converted to an mp4 named by its media id. getMediaItem
     * points the player at that file instead of the image.
     */
    private File cacheDir;

    public GlMergeVideoView(Context context) {
        this(context, null);
    }

    public GlMergeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onceQueue = new OnceQueue(context);
        frameQueue = new FrameQueue(context);
        textureQueue = new TextureQueue(context);
        // Used to request audio focus in openVideo and to abandon it in releasePlayer.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tunningAction = this::tunningSpeed;

        renderer = new VideoDecoderRenderer();
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, so these two calls must stay ahead of it.
        setEGLContextClientVersion(2);
        // Asks for 8-bit red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(renderer);
        // Frames are drawn only after requestRender. Every caller pairs that call with the
        // frameAvailable flag, because onDrawFrame ignores requests while the flag is false.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        valueAnimator = ValueAnimator.ofFloat(.0f, 1.0f);
        valueAnimator.setDuration(ANIMATION_DURATION);
        // Holds progress at 0 for the first quarter, then maps the rest linearly onto 0..1. Input
        // 0.25 gives 0, 0.625 gives 0.5, 1.0 gives 1.0; over 2000 ms that means no visible change
        // for 500 ms.
        valueAnimator.setInterpolator(input -> {
            if (input < .25f) {
                return 0f;
            } else {
                return (input - .25f) / .75f;
            }
        });
        valueAnimator.setCurrentPlayTime(0L);

        // -1 marks an empty texture slot. onDrawFrame and isTransiting test for it before using a
        // slot.
        Arrays.fill(textures, -1);
        Arrays.fill(curTextures, -1);
        mediaKit = MediaKit.instance(getContext());
        // Created once per view. Image conversions in addMediaSource and setFilter write their mp4
        // files here.
        cacheDir = new File(getContext().getExternalCacheDir() + "/image2video");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * A single object serves as the GL renderer, the player's event and analytics listener and its
     * frame metadata listener; initializePlayer registers it for all three. Its frameAvailable
     * monitor is shared by every thread that asks for a draw.
     */
    public class VideoDecoderRenderer implements GLSurfaceView.Renderer, Player.EventListener, AnalyticsListener, VideoFrameMetadataListener {
        /**
         * Serves as both flag and lock. A requester sets it true and waits on it; onDrawFrame
         * draws only while it is true, then clears it and calls notifyAll, which wakes the waiter
         * before its timeout runs out.
         */
        private final AtomicBoolean frameAvailable = new AtomicBoolean();
        /**
         * Output size from the last onSurfaceChanged, passed to setOutputSize before every draw.
         */
        private Size surfaceSize;
        private Size videoSize;
        /**
         * Set whenever playback moves to another item. The next frame callback clears it and
         * returns without asking for a render, after still recording that frame's time.
         */
        private boolean skipFirstFrame = false;
        /**
         * Maps each attached OES texture id to the order it was added with; layerList maps that
         * order to its overlay view.
         */
        private Map<Integer, Integer> texList = new HashMap<>();
        private Map<Integer, OesTextureLayer> layerList = new HashMap<>();

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread, also after the EGL context is lost and recreated. openVideo
            // queues its surface work back onto this thread and posts the player rebuild to the
            // main handler.
            surfaceCreated = true;
            openVideo();
        }

        @Override
        public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
            if (videoTrackPlayer != null) {
                long position = videoTrackPlayer.getPosition();
                if (presentationTimeUs > position) {
                    try {
                        Thread.sleep((presentationTimeUs - position) / 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                synchronized (frameAvailable) {
                    curPresentationTimeUs = presentationTimeUs;
                    if (skipFirstFrame) {
                        skipFirstFrame = false;
                        return;
                    }
                    if (playWhenReady) {
                        onRequestRender(100);
                    }
                }
            }
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height);
            videoSize = new Size(width, height);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged: " + width + ", " + height);
            surfaceSize = new Size(width, height);
            if (videoSize != null) {
                getHandler().post(() -> {
                    for (int i = 0; i < 3; ++i) {
                        onRequestRender(300);
                    }
                });
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (frameAvailable) {
                if (frameAvailable.get() && surface != null) {
                    surface.setOutputSize(surfaceSize);
                    if (!playWhenReady && curTextures[0] != -1) {
                        surface.drawTexture(curTextures[0], true, true, true, curPresentationTimeUs);
                    } else if (null != valueAnimator && valueAnimator.isStarted()) {
                        surface.drawTexture(textures[1], false, false, false, curPresentationTimeUs);
                    } else {
                        if (videoTrackPlayer != null) {
                            videoTrackPlayer.drawMixedTexture(surface);
                        } else {
                            if (surface.isReady()) {
                                surface.drawFrame(curPresentationTimeUs);
                            }
                        }
                    }
                    // Clearing the flag and notifying under the same lock releases whichever
                    // thread is blocked in onRequestRender or in an animator tick.
                    frameAvailable.set(false);
                    frameAvailable.notifyAll();
                }
            }
        }

        /**
         * Blocks the calling thread for up to timeout ms, until onDrawFrame has drawn and
         * notified. It returns at once while the surface is null. If it were called on the GL
         * thread, onDrawFrame could not run during the wait, so it would always run out the full
         * timeout.
         */
        public void onRequestRender(int timeout) {
            synchronized (frameAvailable) {
                if (surface != null) {
                    requestRender();
                    // Setting the flag after requestRender is harmless: onDrawFrame needs this
                    // lock to read it, and wait below is what releases the lock.
                    frameAvailable.set(true);
                    try {
                        frameAvailable.wait(timeout);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait is rethrown as an unchecked exception
                        // instead of being ignored.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        @Override
        public void onLoadStarted(
                EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            // Forwards load start together with the player's load task id; the matching completion
            // carries the same id.
            if (onLoadedListener != null) {
                onLoadedListener.onLoadStarted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        @Override
        public void onLoadCompleted(
                EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            if (onLoadedListener != null) {
                onLoadedListener.onLoadCompleted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged: " + isPlaying);
            if (player != null) {
                AudioTrackPlayer audioTrack = audioTrackPlayer;
                if (isPlaying) {
                    if (audioTrack != null) {
                        player.setVolume(.0f);
                        audioTrackPlayer.play();
                    }
                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.play();
                    }
                } else {
                    if (audioTrack != null) {
                        player.setVolume(volume);
                        audioTrackPlayer.pause();
                    }
                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.pause();
                    }
                }
            }

            // Fires only when the current item has played to or past its duration, its position is
            // above 0, and a later item exists in the player's list.
            if (!isPlaying && player != null &&
                    player.getCurrentPosition() > 0 &&
                    player.getCurrentPosition() >= player.getDuration() &&
                    player.getCurrentWindowIndex() + 1 < player.getMediaItemCount()) {
                GlMediaItem glMediaItem = mediaItemList.get(curMediaId);
                if (glMediaItem == null) {
                    return;
                }
                // getNextWindowIndex returns C.INDEX_UNSET (-1) when there is no next item, and
                // this clamps it to 0.
                final int nextIndex = Math.max(player.getNextWindowIndex(), 0);
                // Whether a transition runs depends on the config of the outgoing item, not the
                // incoming one.
                if (new FilterProcessor(getResources(), glMediaItem.getConfig()).hasTransition()) {
                    // Clears listeners from the previous transition so the end and cancel handlers
                    // and the tick's render request don't run once per earlier transition.
                    valueAnimator.removeAllListeners();
                    valueAnimator.removeAllUpdateListeners();
                    // The handlers below run on the main thread, where the animator was started.
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once the animation has finished, the transition textures are freed
                            // and the view switches to the next item. skipFirstFrame stops the
                            // first frame callback of the new item from requesting a draw, the
                            // next item's filter is applied, and the player seeks to it and
                            // resumes with the requested play state.
                            TextureUploader.deleteTextures(textures);
                            skipFirstFrame = true;
                            if (player != null && nextIndex < player.getMediaItemCount()) {
                                applyFilter(player.getMediaItemAt(nextIndex).mediaId);
                                player.seekToDefaultPosition(nextIndex);
                                player.setPlayWhenReady(playWhenReady);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Android calls onAnimationCancel and then onAnimationEnd when a
                            // running animator is cancelled, as setFilter does for the current
                            // item. So the switch in onAnimationEnd still follows this.
                            TextureUploader.deleteTextures(textures);
                            if (player != null) {
                                player.setPlayWhenReady(playWhenReady);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // On each animator tick, asks for a draw and waits up to 300 ms for it. During
                    // the draw, the FilterProcessor's transition listener reads the head texture
                    // and this tick's progress.
                    valueAnimator.addUpdateListener(animation -> {
                        synchronized (frameAvailable) {
                            requestRender();
                            frameAvailable.set(true);
                            try {
                                frameAvailable.wait(300);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                    // The next item's first frame and the current item's last frame are read from
                    // JPEG files named by media id. decodeFile returns null for a missing file,
                    // which leaves that texture slot as it was.
                    Bitmap headBitmap = BitmapFactory.decodeFile(getContext().getExternalCacheDir() + "/frame_cache/frame_" + player.getMediaItemAt(nextIndex).mediaId + "_head.jpg");
                    Bitmap tailBitmap = BitmapFactory.decodeFile(getContext().getExternalCacheDir() + "/frame_cache/frame_" + curMediaId + "_tail.jpg");
                    // Bitmaps are decoded here, but the textures are uploaded on the GL thread,
                    // where the context is current. The animator is then started back on the main
                    // handler, so its ticks and listeners run on that thread.
                    queueEvent(() -> {
                        if (headBitmap != null) {
                            textures[0] = TextureUploader.loadTexture(headBitmap, -1, true);
                        }
                        if (tailBitmap != null) {
                            textures[1] = TextureUploader.loadTexture(tailBitmap, -1, true);
                        }

                        getHandler().post(() -> valueAnimator.start());
                    });
                } else {
                    // Without a transition, the switch happens at once, in the same order as in
                    // onAnimationEnd.
                    skipFirstFrame = true;
                    applyFilter(player.getMediaItemAt(nextIndex).mediaId);
                    if (player != null) {
                        player.seekToDefaultPosition(nextIndex);
                        player.setPlayWhenReady(playWhenReady);
                    }
                }
            }
        }

        @Override
        public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
            Log.d(TAG, "onMediaItemTransition from " + curMediaId + " to " + (mediaItem != null ? mediaItem.mediaId : null));
            synchronized (frameAvailable) {
                if (mediaItem != null) {
                    if (!playMediaList) {
                        seekToDefaultPosition(curMediaId);
                    } else {
                        curMediaId = mediaItem.mediaId;
                    }
                    skipFirstFrame = true;
                    applyFilter(curMediaId);
                } else {
                    if (mediaItemList.size() > 0) {
                        curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                        seekToDefaultPosition(curMediaId);
                        skipFirstFrame = true;
                        applyFilter(curMediaId);
                    } else {
                        curMediaId = null;
                    }
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            Log.d(TAG, "onPlaybackStateChanged: " + state);
            if (state == Player.STATE_READY) {
                player.setPlayWhenReady(playWhenReady);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(GlMergeVideoView.this);
                }
            } else if (state == Player.STATE_ENDED) {
                if (playMediaList) {
                    if (mediaItemList.size() > 0) {
                        curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                        applyFilter(curMediaId);
                        seekToDefaultPosition(curMediaId);
                    } else {
                        // With nothing left to play, the requested state goes back to paused in
                        // list mode.
                        playWhenReady = false;
                        playMediaList = true;
                    }
                } else {
                    if (!mediaItemList.containsKey(curMediaId)) {
                        if (mediaItemList.size() > 0) {
                            curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                            seekToDefaultPosition(curMediaId);
                            applyFilter(curMediaId);
                        }
                    } else {
                        seekToDefaultPosition(curMediaId);
                        applyFilter(curMediaId);
                    }
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(GlMergeVideoView.this);
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(EventTime eventTime, int reason) {
            Log.d(TAG, "onPositionDiscontinuity: " + eventTime.currentPlaybackPositionMs + ", " + reason);
            if (audioTrackPlayer != null) {
                audioTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
            if (videoTrackPlayer != null) {
                videoTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.w(TAG, "ExoPlaybackException, error: " + e.type + ", " + e.getMessage());
            if (e.type == ExoPlaybackException.TYPE_RENDERER || e.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                Log.w(TAG, "Exo player render error or unexpected error, reopen video!");
                openVideo();
            } else {
                if (onErrorListener != null) {
                    onErrorListener.onError(GlMergeVideoView.this, e.type);
                }
            }
        }

        /**
         * Always leaves the view paused and in list mode. It restores the player volume, seeks to
         * the item's default position (index 0 for an unknown id), and asks for a snapshot at the
         * item's clip start so the paused view shows its first clipped frame.
         */
        private void seekToDefaultPosition(String mediaId) {
            playWhenReady = false;
            playMediaList = true;
            player.setVolume(volume);
            player.seekToDefaultPosition(toMediaIndex(mediaId));
            player.setPlayWhenReady(playWhenReady);
            if (mediaItemList.containsKey(mediaId)) {
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                updateCurTexture(mediaItem, clippingList.get(mediaId).first, true);
            }
        }

        /**
         * Posted to the main thread because it adds a view to the parent, which must be a
         * ViewGroup. The layer takes this view's current size, centred. A texture id that is
         * already attached is ignored; a new texture with an order already in use replaces that
         * order's entry in layerList.
         */
        public void addOesTex(int oesTex, int order) {
            getHandler().post(() -> {
                if (!texList.containsKey(oesTex)) {
                    OesTextureLayer layer = new OesTextureLayer(getContext(), videoTrackPlayer, videoTrackPlayer.getEglContext());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getWidth(), getHeight());
                    layoutParams.gravity = Gravity.CENTER;
                    ((ViewGroup) getParent()).addView(layer, layoutParams);
                    layer.attach(oesTex, 0);
                    layerList.put(order, layer);
                    texList.put(oesTex, order);
                }
            });
        }

        public void removeOesTex(int oesTex) {
            // Also posted to the main thread: it removes the layer view, detaches the texture,
            // releases the layer and drops both map entries. An id that was never added is
            // ignored.
            getHandler().post(() -> {
                Integer order = texList.get(oesTex);
                if (order != null) {
                    OesTextureLayer layer = layerList.get(order);
                    ((ViewGroup) getParent()).removeView(layer);
                    layer.detach(oesTex);
                    layer.release();
                    layerList.remove(texList.get(oesTex));
                    texList.remove(oesTex);
                }
            });
        }

        /**
         * Runs on the calling thread without posting, and does nothing for an id or order with no
         * layer.
         */
        public void mixOesTex(int oesTex) {
            Integer order = texList.get(oesTex);
            if (order != null) {
                OesTextureLayer layer = layerList.get(order);
                if (layer != null) {
                    layer.mix(oesTex);
                }
            }
        }
    }

    /**
     * Position of the id in mediaItemList order, found by a linear scan. An unknown or null id
     * gives 0, so callers land on the first item, not an error.
     */
    private int toMediaIndex(String mediaId) {
        List<String> mediaIds = new ArrayList<>(mediaItemList.keySet());
        for (int i = 0; i < mediaIds.size(); ++i) {
            if (mediaIds.get(i).equals(mediaId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the player item for one id: image items point at their converted mp4, and a clip
     * config sets the clipping start and end in ms. With toApply, the renderer is given the source
     * size and a snapshot at the clip start is queued, so the paused view has a frame before
     * playback. Returns null for an unknown id.
     */
    private com.google.android.exoplayer2.MediaItem getMediaItem(String mediaId, boolean toApply) {
        GlMediaItem item = mediaItemList.get(mediaId);
        if (item != null) {
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem
                    .Builder()
                    .setMediaId(item.getMediaId());
            String mimeType = MediaUtils.getMimeType(getContext(), item.getMediaUri());
            if (mimeType.startsWith("image/")) {
                builder.setUri(cacheDir + File.separator + item.getMediaId() + ".mp4");
            } else {
                builder.setUri(item.getMediaUri());
            }
            long presentationTimeMs = 0;
            // Runs once; both breaks just leave the block, whether or not a clip config exists.
            do {
                if (item.getConfig() != null) {
                    FilterParams.ClipConfig config = (FilterParams.ClipConfig) item.getConfig().getConfigs().get(EDITOR_CLIP);
                    if (config != null) {
                        presentationTimeMs = config.getStartMs();
                        builder.setClipStartPositionMs(config.getStartMs());
                        builder.setClipEndPositionMs(config.getEndMs());
                        break;
                    }

                    break;
                }
            } while (false);
            if (toApply) {
                renderer.onVideoSizeChanged(null, getWidth(mediaId), getHeight(mediaId), 0, 0.0f);
                updateCurTexture(item, presentationTimeMs, true);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Builds the player list with the header item first, the tailer item last and all others in
     * map order. When curMediaId is empty it becomes the first id, and only that item is built
     * with toApply. If several items share the header or tailer type, the later one replaces the
     * earlier one, so only one of each is kept.
     */
    private List<com.google.android.exoplayer2.MediaItem> getMediaItems() {
        List<com.google.android.exoplayer2.MediaItem> mediaItems = new ArrayList<>();
        com.google.android.exoplayer2.MediaItem head = null, tailer = null;
        for (String mediaId : mediaItemList.keySet()) {
            if (TextUtils.isEmpty(curMediaId)) {
                curMediaId = mediaId;
            }
            com.google.android.exoplayer2.MediaItem item = getMediaItem(mediaId, mediaId.equals(curMediaId));
            if (item != null) {
                if (mediaItemList.get(mediaId).getMediaType() == TYPE_HEADER) {
                    head = item;
                } else if (mediaItemList.get(mediaId).getMediaType() == TYPE_TAILER){
                    tailer = item;
                } else {
                    mediaItems.add(item);
                }
            }
        }
        if (head != null) {
            mediaItems.add(0, head);
        }
        if (tailer != null) {
            mediaItems.add(tailer);
        }
        return mediaItems;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio != .0f) {
            float width = getMeasuredWidth(), height = getMeasuredHeight();
            float aspectDeformation = aspectRatio / (width / height) - 1.0f;
            if (Math.abs(aspectDeformation) > 0.01f) {
                if (aspectDeformation > 0.0f) {
                    heightMeasureSpec = (int) (width / aspectRatio);
                } else {
                    widthMeasureSpec = (int) (height * aspectRatio);
                }
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Resumes the GL thread, then calls openVideo. If the surface has not been created yet, that
     * call returns early, and onSurfaceCreated calls it again.
     */
    public void onStart() {
        super.onResume();
        resume();
    }

    /**
     * Pauses the GL thread and clears surfaceCreated, so nothing reopens until the next
     * onSurfaceCreated. suspend then releases the player and queues the surface release.
     */
    public void onStop() {
        super.onPause();
        surfaceCreated = false;
        suspend();
    }

    /**
     * Runs on the main thread and needs a surface, because it hands the surface's video Surface to
     * the player. From Android M on, the default renderers are used. On older versions, a custom
     * codec selector is built, using the current item (or the first one) to limit H.264 decoders
     * to those listed for its source size, so the list must not be empty.
     */
    private void initializePlayer() {
        SimpleExoPlayer.Builder playerBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playerBuilder = new SimpleExoPlayer.Builder(getContext())
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setPrioritizeTimeOverSizeThresholds(true)
                            .build());
        } else {
            String mediaId = curMediaId;
            if (mediaId == null) {
                mediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
            }
            final List supported = MediaUtils.getCodecsForMime("video/avc", sizeList.get(mediaId));
            playerBuilder = new SimpleExoPlayer.Builder(getContext(),
                    new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true)
                            .setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                                List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> codecs = new ArrayList<>();
                                for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                                    // Encoders and secure decoders are never offered.
                                    if (codec.isEncoder() || codec.getName().endsWith(".secure")) {
                                        continue;
                                    }
                                    // A codec qualifies if it declares the mime type, or if it is
                                    // the named software H.264 decoder.
                                    if (Arrays.asList(codec.getSupportedTypes()).contains(mimeType) || codec.getName().equals("OMX.google.h264.decoder")) {
                                        if ("video/avc".equals(mimeType)) {
                                            // For H.264, only decoders that remain in the filtered
                                            // list for this item's size are kept.
                                            if (!MediaUtils.filterDecoders(supported).contains(codec.getName())) {
                                                continue;
                                            }
                                        }
                                        MediaCodecInfo.CodecCapabilities capabilities = null;
                                        try {
                                            // getCapabilitiesForType throws
                                            // IllegalArgumentException for a type the codec lacks;
                                            // capabilities then stay null.
                                            capabilities = codec.getCapabilitiesForType(mimeType);
                                        } catch (IllegalArgumentException ignore) {
                                        }
                                        com.google.android.exoplayer2.mediacodec.MediaCodecInfo info = com.google.android.exoplayer2.mediacodec.MediaCodecInfo.newInstance(
                                                codec.getName(), mimeType, mimeType, capabilities, false, false, false, false, false);
                                        codecs.add(info);
                                    }
                                }
                                return codecs;
                            }))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setPrioritizeTimeOverSizeThresholds(true)
                            .build());
        }
        player = playerBuilder.build();
        // The first player's session id is kept and reused by each later player, so an effect or
        // visualizer tied to it keeps working after a rebuild.
        if (audioSession != 0) {
            player.setAudioSessionId(audioSession);
        } else {
            audioSession = player.getAudioSessionId();
        }
        // The same renderer object receives player events, analytics events and the per-frame
        // callbacks.
        player.addListener(renderer);
        player.addAnalyticsListener(renderer);
        player.setVideoFrameMetadataListener(renderer);
        player.setVideoSurface(surface.getVideoSurface());
        // The player then throws if it is used off the thread that built it, which is why player
        // work is posted to the main handler.
        player.setThrowsWhenUsingWrongThread(true);
        // Playback starts at curMediaId's index; C.TIME_UNSET means that item's default position.
        player.setMediaItems(getMediaItems(), toMediaIndex(curMediaId), C.TIME_UNSET);
        // The player pauses at the end of every item, so onIsPlayingChanged can run the transition
        // and switch items itself.
        player.setPauseAtEndOfMediaItems(true);
        AudioAttributes.Builder audioAttributesBuilder =
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.CONTENT_TYPE_MOVIE);
        // false keeps the player from handling audio focus; openVideo requests focus itself.
        player.setAudioAttributes(audioAttributesBuilder.build(), false);
        player.setVolume(volume);
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    /**
     * Abandons focus unless the type is AUDIOFOCUS_NONE, and saves the player's volume so the next
     * player starts at the same level.
     */
    private void releasePlayer() {
        if (audioFocusType != AUDIOFOCUS_NONE) {
            audioManager.abandonAudioFocus(null);
        }
        if (player != null) {
            volume = player.getVolume();
            player.pause();
            player.release();
            player = null;
        }
    }

    /**
     * Runs on the GL thread. The old snapshot texture is deleted and the slot reset to -1, then
     * the current item's filter is applied to the new surface. applyFilter does nothing while the
     * surface is null.
     */
    private void initializeSurface() {
        surface = new FrameRenderer(getResources());
        surface.init();
        TextureUploader.deleteTextures(curTextures);
        Arrays.fill(curTextures, -1);
        applyFilter(curMediaId);
    }

    /**
     * Must run on the GL thread, where the surface's GL objects live; callers use queueEvent.
     */
    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Does nothing while a timeline renderer exists. Otherwise it queues a request for the item's
     * frame at presentationTime, given in source ms, then uploads the returned bitmap on the GL
     * thread as the snapshot texture. With tryToRender, the draw is requested from the main
     * thread. The item must have a size entry, since its size is read right away.
     */
    private void updateCurTexture(GlMediaItem mediaItem, long presentationTime, boolean tryToRender) {
        if (videoTrackPlayer == null) {
            Log.d(TAG, "UpdateCurTexture for media: " + mediaItem.getMediaId() + ", positionMs: " + presentationTime);
            Size size = sizeList.get(mediaItem.getMediaId());
            textureQueue.enqueue(Pair.create(mediaItem, Pair.create(new Size(size.getWidth(), size.getHeight()), presentationTime)));
            // The callback is set again on every call and captures this call's tryToRender, so the
            // latest caller decides whether a draw follows.
            textureQueue.setBitmapCallback(bitmap -> {
                if (bitmap != null) {
                    queueEvent(() -> {
                        TextureUploader.deleteTextures(curTextures);
                        curTextures[0] = TextureUploader.loadTexture(bitmap, curTextures[0], true);
                        getHandler().post(() -> {
                            if (tryToRender) {
                                renderer.onRequestRender(300);
                            }
                        });
                    });
                }
            });
        }
    }

    /**
     * Add video or image, or the media list
     *
     * @param mediaItem single video or image item
     */
    public void addMediaSource(GlMediaItem mediaItem) {
        addMediaSource(Collections.singletonList(mediaItem));
    }

    /**
     * Add video, image item, or the media list
     *
     * @param mediaItems video, image item, or the media list
     */
    public void addMediaSource(List<GlMediaItem> mediaItems) {
        // Local list, deliberately named like the field, of the items resolved in this call only.
        // The loop at the end queues frame work for these items alone.
        List<GlMediaItem> mediaItemList = new ArrayList<>();
        // Integer.MAX_VALUE means no item in this call had a canvas; the check after the loop
        // relies on that value.
        float minAspect = Integer.MAX_VALUE;
        for (GlMediaItem mediaItem : mediaItems) {
            Size videoSize; long durationMs;
            String mimeType = MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri());
            // Image items get their bitmap size and a fixed 2000 ms duration, and are converted
            // into an mp4 of that length before continuing. The image uri is read as a file path.
            if (mimeType.startsWith("image/")) {
                Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.getMediaUri().getPath());
                videoSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                durationMs = 2000L;
                GlFilterListener listener = new GlFilterListener() {
                    @Override
                    public void onCompleted() {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onCanceled() {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onProgress(double progress) {

                    }
                };
                mediaKit.addRenderListener(listener);
                // image2Video is started while holding the mediaKit monitor, and each end callback
                // needs that same monitor to notify. So the notify can't land before wait() has
                // released it. Blocks the calling thread until the 2000 ms clip for the image has
                // been written, or its conversion failed or was canceled.
                synchronized (mediaKit) {
                    mediaKit.image2Video(mediaItem.getMediaUri(), cacheDir + File.separator + mediaItem.getMediaId() + ".mp4", 2000L);
                    try {
                        mediaKit.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                mediaKit.removeRenderListener(listener);
            } else {
                videoSize = MediaUtils.getVideoSize(getContext(), mediaItem.getMediaUri());
                int rotation = MediaUtils.getRotation(getContext(), mediaItem.getMediaUri());
                // A 1920x1080 video with rotation 90 is stored as 1080x1920, so its aspect is
                // computed from the size as displayed.
                if (rotation == 90 || rotation == 270) {
                    videoSize = new Size(videoSize.getHeight(), videoSize.getWidth());
                }
                durationMs = MediaUtils.getDuration(getContext(), mediaItem.getMediaUri());
            }
            if (videoSize != null) {
                // Source aspect, for example 1080 / 1920 = 0.5625. The filter config below can
                // override it.
                float aspectRatio = 1.0f * videoSize.getWidth() / videoSize.getHeight();
                long presentationTimeMs = 0;
                do {
                    GlFilterConfig config = mediaItem.getConfig();
                    if (config != null) {
                        Map<GlFilterType, FilterParams> configs = config.getConfigs();
                        // Crop replaces the aspect, a 90 or 270 degree rotation inverts it, and a
                        // canvas replaces it and tracks the smallest canvas seen. A clip keeps its
                        // start at 0 or more and caps its end at the duration: a clip of 500..9000
                        // on a 6000 ms video is stored as (500, 6000).
                        if (configs.containsKey(EDITOR_CROP)) {
                            FilterParams.CropConfig cropConfig = (FilterParams.CropConfig) configs.get(EDITOR_CROP);
                            aspectRatio = 1.0f * cropConfig.getWidth() / cropConfig.getHeight();
                        }
                        if (configs.containsKey(EDITOR_ROTATE)) {
                            FilterParams.ValueConfig<Integer> rotateConfig = (FilterParams.ValueConfig) configs.get(EDITOR_ROTATE);
                            int rotateValue = rotateConfig.getValue();
                            if (rotateValue == 90 || rotateValue == 270) {
                                aspectRatio = 1.0f / aspectRatio;
                            }
                        }
                        if (configs.containsKey(EDITOR_CANVAS)) {
                            FilterParams.ValueConfig<Float> canvasConfig = (FilterParams.ValueConfig) configs.get(EDITOR_CANVAS);
                            aspectRatio = canvasConfig.getValue();
                            if (minAspect > aspectRatio) {
                                minAspect = aspectRatio;
                            }
                        }
                        if (configs.containsKey(EDITOR_CLIP)) {
                            FilterParams.ClipConfig clipConfig = (FilterParams.ClipConfig) configs.get(EDITOR_CLIP);
                            presentationTimeMs = Math.max(clipConfig.getStartMs(), 0);
                            durationMs = Math.min(clipConfig.getEndMs(), durationMs);
                        }
                    }
                } while (false);
                // The item is recorded only when its size could be found. Each map gets an entry
                // under the same id, so lookups by id stay consistent across them.
                mediaItemList.add(mediaItem);
                this.mediaItemList.put(mediaItem.getMediaId(), mediaItem);
                clippingList.put(mediaItem.getMediaId(), Pair.create(presentationTimeMs, durationMs));
                sizeList.put(mediaItem.getMediaId(), videoSize);
                aspectList.put(mediaItem.getMediaId(), aspectRatio);
            } else {
                Log.e(TAG, "Failed to resolve the video item: " + mediaItem.getMediaUri());
            }
        }
        // If any item in this call set a canvas, the smallest canvas aspect is written to every
        // id, including items added earlier.
        if (minAspect < Integer.MAX_VALUE) {
            for (String mediaId : aspectList.keySet()) {
                aspectList.put(mediaId, minAspect);
            }
        }
        layoutAspect();
        // Frame work for the new items is queued with the current minimum aspect across all items.
        float targetAspect = minAspect();
        for (GlMediaItem mediaItem : mediaItemList) {
            Size size = sizeList.get(mediaItem.getMediaId());
            if (size != null) {
                frameQueue.enqueue(Pair.create(mediaItem, Pair.create(new Size(size.getWidth(), size.getHeight()), targetAspect)));
            }
        }
        // An existing player just gets a new list; otherwise openVideo builds one, once the
        // surface exists.
        if (player != null) {
            player.setMediaItems(getMediaItems());
        } else {
            openVideo();
        }
    }

    /**
     * Clear data source
     */
    public void clearMediaSource() {
        // Empties all four maps and the player list. curMediaId and the other playback state are
        // kept.
        Log.d(TAG, "clearMediaSource: " + mediaItemList.keySet());
        mediaItemList.clear();
        clippingList.clear();
        sizeList.clear();
        aspectList.clear();
        if (player != null) {
            player.clearMediaItems();
        }
    }

    /**
     * Set video, image item, or the media list
     *
     * @param mediaItem video, image item, or the media list
     */
    public void setMediaSource(GlMediaItem mediaItem) {
        // Clears first, so the given item replaces the whole list.
        clearMediaSource();
        addMediaSource(mediaItem);
    }

    /**
     * Set video, image item, or the media list
     *
     * @param mediaItems video, image item, or the media list
     */
    public void setMediaSource(List<GlMediaItem> mediaItems) {
        clearMediaSource();
        addMediaSource(mediaItems);
    }

    /**
     * Remove single video or image.
     *
     * @param mediaId video or image id
     */
    public void removeMediaSource(String mediaId) {
        removeMediaSource(Collections.singletonList(mediaId));
    }

    /**
     * Remove video or image items.
     *
     * @param mediaIds video or image item id list
     */
    public void removeMediaSource(List<String> mediaIds) {
        // Each index is taken before its item is removed, so it matches the player's list at that
        // moment. Later indices come from the updated map, so they stay aligned with the player.
        // Afterwards, if curMediaId is still the same id, it is selected again; for a removed id
        // that resolves to index 0.
        Log.d(TAG, "removeMediaSource: " + mediaItemList.keySet());
        String mediaId = this.curMediaId;
        for (int i = 0;i < mediaIds.size(); ++i) {
            if (mediaItemList.containsKey(mediaIds.get(i))) {
                int index = toMediaIndex(mediaIds.get(i));
                mediaItemList.remove(mediaIds.get(i));
                clippingList.remove(mediaIds.get(i));
                sizeList.remove(mediaIds.get(i));
                aspectList.remove(mediaIds.get(i));
                if (player != null) {
                    player.removeMediaItem(index);
                }
            }
        }
        if (Objects.equals(mediaId, curMediaId)) {
            if (this.curMediaId != null) {
                current(this.curMediaId);
            }
        }
    }

    /**
     * Switch to the given media item.
     * @param mediaId video or image item id
     */
    public void current(String mediaId) {
        // toMediaIndex never returns a negative value, so an unknown id seeks to the first item. A
        // snapshot at the clip start is queued only while paused.
        Log.d(TAG, "Current to the media: " + mediaId);
        if (player != null) {
            int mediaIndex = toMediaIndex(mediaId);
            if (mediaIndex >= 0) {
                player.seekToDefaultPosition(mediaIndex);
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null && !playWhenReady) {
                    updateCurTexture(mediaItem, clippingList.get(mediaId).first, true);
                }
            }
        }
    }

    /**
     * Move video or image item
     *
     * @param fromIndex Source index
     * @param toIndex Target index
     */
    public void move(int fromIndex, int toIndex) {
        // Rebuilds the map order to match player.moveMediaItem. For [A,B,C,D], move(3,1) gives
        // [A,D,B,C], and move(0,2) gives [B,C,A,D]. toIndex is clamped to the list; fromIndex is
        // used as given. Without a player, nothing changes.
        if (player != null) {
            List<String> mediaIds = new ArrayList<>(mediaItemList.keySet());
            Map<String, GlMediaItem> mediaItemMap = new LinkedHashMap<>();
            if (toIndex < 0) {
                toIndex = 0;
            } else if (toIndex >= mediaIds.size()) {
                toIndex = mediaIds.size() - 1;
            }
            for (int i = 0; i < mediaIds.size(); ++i) {
                if (toIndex < fromIndex) {
                    if (i == toIndex) {
                        mediaItemMap.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                    if (i == fromIndex) {
                        continue;
                    }
                    mediaItemMap.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                } else {
                    if (i != fromIndex) {
                        mediaItemMap.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                    }
                    if (i == toIndex) {
                        mediaItemMap.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                }
            }
            mediaItemList.clear();
            mediaItemList.putAll(mediaItemMap);
            player.moveMediaItem(fromIndex, toIndex);
        }
    }

    /**
     * Set filter for the media item
     * @param mediaId the media id
     * @param filter the filter config for the video or image item.
     */
    public void setFilter(String mediaId, GlFilterConfig filter) {
        // Holds the view's lock, the same one openVideo and suspend use, so a filter change and a
        // surface or player rebuild do not interleave.
        synchronized (this) {
            dumpFilter(mediaId, filter);
            GlMediaItem item = mediaItemList.get(mediaId);
            if (item != null) {
                Map<GlFilterType, FilterParams> filterMap = filter.getConfigs();
                if (filterMap != null) {
                    if (filterMap.containsKey(EDITOR_CLIP)) {
                        boolean clipChanged = false;
                        FilterParams.ClipConfig config = (FilterParams.ClipConfig) filterMap.get(EDITOR_CLIP);
                        String mimeType = MediaUtils.getMimeType(getContext(), item.getMediaUri());
                        // Image items have no source duration, so 10000 ms serves as the upper
                        // bound for their clip end.
                        long durationMs = 10000L;
                        if (!mimeType.startsWith("image/")) {
                            durationMs = MediaUtils.getDuration(getContext(), item.getMediaUri());
                        }
                        // The clip counts as changed only if its start (floored at 0) or its end
                        // (capped by the duration) differs from the stored pair. With (0, 6000)
                        // stored and a new clip of 0..4000, the end differs.
                        if (Math.max(config.getStartMs(), 0) != clippingList.get(mediaId).first) {
                            clipChanged = true;
                        }
                        if (Math.min(config.getEndMs(), durationMs) != clippingList.get(mediaId).second) {
                            clipChanged = true;
                        }
                        if (clipChanged) {
                            // The stored end is also floored at 100 ms: an end of 50 is stored as
                            // 100, unless the duration is shorter.
                            clippingList.put(mediaId, Pair.create(
                                    Math.max(config.getStartMs(), 0),
                                    Math.min(Math.max(config.getEndMs(), 100), durationMs)));
                            if (mimeType.startsWith("image/")) {
                                GlFilterListener listener = new GlFilterListener() {
                                    @Override
                                    public void onCompleted() {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onCanceled() {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onProgress(double progress) {

                                    }
                                };
                                mediaKit.addRenderListener(listener);
                                // Same handshake as addMediaSource: blocks until the image has
                                // been rendered again as an mp4 whose length is the new clip
                                // length, or its conversion failed or was canceled.
                                synchronized (mediaKit) {
                                    mediaKit.image2Video(item.getMediaUri(),
                                            cacheDir + File.separator + item.getMediaId() + ".mp4",
                                            clippingList.get(mediaId).second - clippingList.get(mediaId).first);
                                    try {
                                        mediaKit.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                mediaKit.removeRenderListener(listener);
                            }
                            // Keeps the surface but rebuilds the player, so the new clipping takes
                            // effect.
                            openVideo(false);
                        }
                    } else {
                        // Without a clip the player plays the whole file it is given: the video,
                        // or the mp4 an image was rendered to. A clip stored before goes with it.
                        Pair<Long, Long> clipping = clippingList.get(mediaId);
                        boolean image = MediaUtils.getMimeType(getContext(), item.getMediaUri()).startsWith("image/");
                        long durationMs = MediaUtils.getDuration(getContext(),
                                image ? Uri.parse(cacheDir + File.separator + mediaId + ".mp4") : item.getMediaUri());
                        // The stored clip is reset when it does not cover the whole file. For a
                        // 6000 ms video stored as (500, 6000), the start is above 0, so it becomes
                        // (0, 6000). For an image, only the start is checked.
                        if (clipping.first > 0 || (!image && clipping.second != durationMs)) {
                            clippingList.put(mediaId, Pair.create(0L, durationMs));
                            openVideo(false);
                        }
                    }
                    // The stored item is rebuilt with the new config, keeping uri, icon and type.
                    mediaItemList.put(mediaId, new GlMediaItem
                            .Builder()
                            .setMediaId(mediaId)
                            .setMediaUri(item.getMediaUri())
                            .setIconUri(item.getIconUri())
                            .setIconBitmap(item.getIconBitmap())
                            .setMediaType(item.getMediaType())
                            .setConfig(filter)
                            .build());

                    // Only the item on screen has its running transition cancelled, its filter
                    // reapplied and the layout aspect recalculated.
                    if (mediaId.equals(curMediaId)) {
                        valueAnimator.cancel();
                        applyFilter(mediaId);
                        layoutAspect();
                    }
                    Size size = sizeList.get(mediaId);
                    // Queues work for the updated item with its source size and the current
                    // minimum aspect.
                    onceQueue.enqueue(Pair.create(
                            mediaItemList.get(mediaId),
                            Pair.create(new Size(size.getWidth(), size.getHeight()), minAspect())));
                    // Posted, so the caller does not block while waiting for the redraw.
                    getHandler().post(() -> renderer.onRequestRender(300));
                }
            }
        }
    }

    /**
     * Does nothing unless the id is known, the surface exists and the item has a config. Every
     * surface setting gets an explicit value, and a default when its key is missing, so nothing
     * from the previous item stays. The mix and timeline players are rebuilt, and the item's final
     * aspect is stored.
     */
    private void applyFilter(String mediaId) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig filter = mediaItem.getConfig();
            if (surface != null) {
                if (filter != null) {
                    Map<GlFilterType, FilterParams> filterMap = filter.getConfigs();
                    // Starts from the source aspect, for example 1920 / 1080 = 1.78. Crop, rotate
                    // and canvas below may replace it.
                    float aspectRatio = 1.0f * getWidth(mediaId) / getHeight(mediaId);
                    surface.setSourceSize(sizeList.get(mediaId));

                    // Apply crop for the pre-rotate
                    do {
                        if (filterMap.containsKey(EDITOR_CROP)) {
                            FilterParams.CropConfig cropConfig = (FilterParams.CropConfig) filterMap.get(EDITOR_CROP);
                            aspectRatio = 1.0f * cropConfig.getWidth() / cropConfig.getHeight();
                        }
                    } while (false);

                    // Apply rotate
                    do {
                        if (filterMap.containsKey(EDITOR_ROTATE)) {
                            FilterParams.ValueConfig<Integer> rotateConfig = (FilterParams.ValueConfig) filterMap.get(EDITOR_ROTATE);
                            int rotateValue = rotateConfig.getValue();
                            surface.setRotation(rotateValue);
                            if (rotateValue == 90 || rotateValue == 270) {
                                aspectRatio = 1.0f / aspectRatio;
                            }
                        } else {
                            surface.setRotation(0);
                        }
                    } while (false);

                    // Apply canvas, shared by all items
                    do {
                        if (filterMap.containsKey(EDITOR_CANVAS)) {
                            FilterParams.ValueConfig<Float> canvasConfig = (FilterParams.ValueConfig) filterMap.get(EDITOR_CANVAS);
                            aspectRatio = canvasConfig.getValue();
                            // A canvas aspect is written to every item, so all items share one
                            // layout aspect.
                            for (String id : aspectList.keySet()) {
                                aspectList.put(id, aspectRatio);
                            }
                        }
                    } while (false);
                    // Stores the aspect that remains after crop, rotate and canvas for this item.
                    aspectList.put(mediaId, aspectRatio);

                    // Apply background
                    if (filterMap.containsKey(EDITOR_BACKGROUND)) {
                        FilterParams.BackgroundConfig backgroundConfig = (FilterParams.BackgroundConfig) filterMap.get(EDITOR_BACKGROUND);
                        surface.setBackground(backgroundConfig.getImage(), backgroundConfig.getColor());
                    } else {
                        // Without a background config: no image and opaque white.
                        surface.setBackground(null, 0xFFFFFFFF);
                    }

                    if (filterMap.containsKey(EDITOR_DECORATION)) {
                        FilterParams.DecorationConfig decorationConfig = (FilterParams.DecorationConfig) filterMap.get(EDITOR_DECORATION);
                        surface.setDecoration(decorationConfig.getBitmap());
                    } else {
                        surface.setDecoration(null);
                    }

                    if (filterMap.containsKey(EDITOR_MOSAIC)) {
                        FilterParams.MosaicConfig mosaicConfig = (FilterParams.MosaicConfig) filterMap.get(EDITOR_MOSAIC);
                        // Each entry is (type, (paths, time range in µs)). A negative end means
                        // the whole source: start 1000 and end -1 on an 8000 ms source gives a
                        // range of 1,000,000..8,000,000 µs.
                        List mosaicInfos = new ArrayList<>();
                        for (MosaicItem mosaicItem : mosaicConfig.getMosaicItems()) {
                            mosaicInfos.add(Pair.create(
                                    mosaicItem.getType(),
                                    Pair.create(mosaicItem.getPaths(),
                                            Range.create(
                                                    mosaicItem.getStartPositionMs() * 1000L,
                                                    mosaicItem.getEndPositionMs() < 0 ? MediaUtils.getDuration(getContext(), mediaItem.getMediaUri()) * 1000L : mosaicItem.getEndPositionMs() * 1000L))));
                        }
                        surface.setMosaic(mosaicInfos);
                    } else {
                        surface.setMosaic(null);
                    }

                    // Apply music
                    if (audioTrackPlayer != null) {
                        // The previous mix is released before a new one is built, so only one
                        // exists at a time.
                        audioTrackPlayer.release();
                        audioTrackPlayer = null;
                    }
                    if (filterMap.containsKey(EDITOR_MUSIC)) {
                        FilterParams.MusicConfig musicConfig = (FilterParams.MusicConfig) filterMap.get(EDITOR_MUSIC);
                        List<Clip> clipList = new ArrayList<>();
                        // The first clip is the item's own audio, muted and limited to its clip
                        // range in µs. Each music entry then adds its volume, looping, trim range
                        // and placement on the timeline.
                        clipList.add(new Clip.ClipBuilder()
                                .setUri(mediaItem.getMediaUri())
                                .setVolume(musicConfig.getVolume())
                                .setMuted(true)
                                .setStartTime(clippingList.get(mediaId).first * 1000L)
                                .setEndTime(clippingList.get(mediaId).second * 1000L)
                                .build());
                        for (MediaItem value : musicConfig.getMediaItems()) {
                            clipList.add(new Clip.ClipBuilder()
                                    .setUri(value.getUri())
                                    .setVolume(value.getVolume())
                                    .setLoop(value.isLoop())
                                    .setMuted(false)
                                    .setStartTime(value.getTrimStartMs() * 1000L)
                                    .setEndTime(value.getTrimEndMs() * 1000L)
                                    .setClipStart(value.getStartPositionMs() * 1000L)
                                    .setClipEnd(value.getEndPositionMs() * 1000L)
                                    .build());
                        }

                        try {
                            audioTrackPlayer = new AudioTrackPlayer();
                            audioTrackPlayer.start(getContext(), clipList);
                            if (filterMap.containsKey(EDITOR_TIMESCALE)) {
                                FilterParams.TimeScaleConfig timeScaleConfig = (FilterParams.TimeScaleConfig) filterMap.get(EDITOR_TIMESCALE);
                                // Speed changes from the timescale config apply to the mix as
                                // well.
                                audioTrackPlayer.setSpeed(timeScaleConfig.getScaleItems());
                            }
                        } catch (IOException | IllegalArgumentException ignore) {
                            // A track that can't be opened leaves no mix: the item's audio plays.
                            audioTrackPlayer.release();
                            audioTrackPlayer = null;
                        }
                    }

                    // Apply video tracks
                    if (videoTrackPlayer != null) {
                        // As with the mix, the previous timeline renderer is released first.
                        videoTrackPlayer.release();
                        videoTrackPlayer = null;
                    }
                    if (filterMap.containsKey(EDITOR_VIDEO)) {
                        FilterParams.MusicConfig musicConfig = (FilterParams.MusicConfig) filterMap.get(EDITOR_VIDEO);
                        List<TrackItem> trackItems = new ArrayList<>();
                        // The base track is the item itself over its clip range. Each overlay adds
                        // its trim, its placement on the timeline and a five-value transform.
                        trackItems.add(new TrackItem.TrackItemBuilder()
                                .setUri(mediaItem.getMediaUri())
                                .setBase(true)
                                .setStartPosition(clippingList.get(mediaId).first * 1000L)
                                .setTrimEnd(clippingList.get(mediaId).second * 1000L)
                                .build());
                        for (MediaItem item : musicConfig.getMediaItems()) {
                            trackItems.add(new TrackItem.TrackItemBuilder()
                                    .setUri(item.getUri())
                                    .setLooping(item.isLoop())
                                    .setBase(false)
                                    .setStartPosition(item.getTrimStartMs() * 1000L)
                                    .setTrimEnd(item.getTrimEndMs() * 1000L)
                                    .setTimelineStart(item.getStartPositionMs() * 1000L)
                                    .setEndPosition(item.getEndPositionMs() * 1000L)
                                    .setTransform(
                                            item.getTransform()[0],
                                            item.getTransform()[1],
                                            item.getTransform()[2],
                                            item.getTransform()[3],
                                            item.getTransform()[4])
                                    .build());
                        }
                        try {
                            // Built with this renderer and the item's source size. If start throws
                            // IllegalArgumentException, the renderer stays assigned.
                            videoTrackPlayer = new TimelineRenderer(renderer, sizeList.get(mediaId));
                            videoTrackPlayer.start(getContext(), trackItems);
                        } catch (IllegalArgumentException ignore) {
                        }

                        // The overlay videos' audio joins the mix. If no music mix exists, a new
                        // one is started with the item's muted audio plus the overlay audio;
                        // otherwise the overlay clips are added to the existing mix through
                        // prepare.
                        List<Clip> clipList = new ArrayList<>();
                        if (audioTrackPlayer == null) {
                            clipList.add(new Clip.ClipBuilder()
                                    .setUri(mediaItem.getMediaUri())
                                    .setVolume(musicConfig.getVolume())
                                    .setMuted(true)
                                    .setStartTime(clippingList.get(mediaId).first * 1000L)
                                    .setEndTime(clippingList.get(mediaId).second * 1000L)
                                    .build());
                        }
                        for (MediaItem value : musicConfig.getMediaItems()) {
                            clipList.add(new Clip.ClipBuilder()
                                    .setUri(value.getUri())
                                    .setVolume(value.getVolume())
                                    .setLoop(value.isLoop())
                                    .setMuted(false)
                                    .setStartTime(value.getTrimStartMs() * 1000L)
                                    .setEndTime(value.getTrimEndMs() * 1000L)
                                    .setClipStart(value.getStartPositionMs() * 1000L)
                                    .setClipEnd(value.getEndPositionMs() * 1000L)
                                    .build());
                        }
                        try {
                            if (audioTrackPlayer == null) {
                                audioTrackPlayer = new AudioTrackPlayer();
                                audioTrackPlayer.start(getContext(), clipList);
                                if (filterMap.containsKey(EDITOR_TIMESCALE)) {
                                    FilterParams.TimeScaleConfig timeScaleConfig = (FilterParams.TimeScaleConfig) filterMap.get(EDITOR_TIMESCALE);
                                    audioTrackPlayer.setSpeed(timeScaleConfig.getScaleItems());
                                }
                            } else {
                                audioTrackPlayer.prepare(getContext(), clipList);
                            }
                        } catch (IOException | IllegalArgumentException ignore) {
                            audioTrackPlayer.release();
                            audioTrackPlayer = null;
                        }
                    }

                    if (filterMap.containsKey(EDITOR_TEXT)) {
                        FilterParams.TextConfig textConfig = (FilterParams.TextConfig) filterMap.get(EDITOR_TEXT);
                        List<TextTrackItem> textTrackItems = new ArrayList<>();
                        // Same layout as the video tracks: a base entry for the item, then one
                        // entry per text item carrying its style, animation, timeline range and
                        // transform. An existing timeline renderer takes them through prepare;
                        // otherwise a new one is started with only the text tracks.
                        textTrackItems.add(new TextTrackItem.TextTrackItemBuilder()
                                .setUri(mediaItem.getMediaUri())
                                .setBase(true)
                                .setStartPosition(clippingList.get(mediaId).first * 1000L)
                                .setTrimEnd(clippingList.get(mediaId).second * 1000L)
                                .build());
                        for (TextItem item : textConfig.getTextItems()) {
                            textTrackItems.add(new TextTrackItem.TextTrackItemBuilder()
                                    .setRatioToScreen(item.isRatioToScreen())
                                    .setSize(item.getSize())
                                    .setColor(item.getColor())
                                    .setTypeface(item.getTypeface())
                                    .setTypefaceName(item.getTypefaceName())
                                    .setText(item.getText())
                                    .setHasShadow(item.isHasShadow())
                                    .setShadowColor(item.getShadowColor())
                                    .setShadowRadius(item.getShadowRadius())
                                    .setAnimation(item.getAnimation())
                                    .setAnimationDurationMs(item.getAnimationDurationMs())
                                    .setHasStroke(item.isHasStroke())
                                    .setStrokeColor(item.getStrokeColor())
                                    .setStrokeWidth(item.getStrokeWidth())
                                    .setHasBgColor(item.isHasBgColor())
                                    .setBgColor(item.getBgColor())
                                    .setSpacePadding(item.getSpacePadding())
                                    .setTimelineStart(item.getStartPositionMs() * 1000L)
                                    .setEndPosition(item.getEndPositionMs() * 1000L)
                                    .setLooping(item.isLoop())
                                    .setTransform(
                                            item.getTransform()[0],
                                            item.getTransform()[1],
                                            item.getTransform()[2],
                                            item.getTransform()[3],
                                            item.getTransform()[4])
                                    .setBase(false)
                                    .build());
                        }

                        try {
                            if (videoTrackPlayer != null) {
                                videoTrackPlayer.prepare(getContext(), textTrackItems);
                            } else {
                                videoTrackPlayer = new TimelineRenderer(renderer, sizeList.get(mediaId));
                                videoTrackPlayer.start(getContext(), textTrackItems);
                            }
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    if (filterMap.containsKey(EDITOR_COLOR)) {
                        FilterParams.ColorConfig colorConfig = (FilterParams.ColorConfig) filterMap.get(EDITOR_COLOR);
                        // Row-major 3x3 colour matrix taken from the config. Without a colour
                        // config, an all-zero matrix is passed.
                        surface.setColorMatrix(new float[] {
                                colorConfig.getM00(), colorConfig.getM01(), colorConfig.getM02(),
                                colorConfig.getM10(), colorConfig.getM11(), colorConfig.getM12(),
                                colorConfig.getM20(), colorConfig.getM21(), colorConfig.getM22()
                        });
                    } else {
                        surface.setColorMatrix(new float[] {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f});
                    }
                    if (filterMap.containsKey(EDITOR_TRANSFORM)) {
                        FilterParams.TransformConfig transformConfig = (FilterParams.TransformConfig) filterMap.get(EDITOR_TRANSFORM);
                        // Order is translateX, translateY, scaleX, scaleY, rotation.
                        surface.setTransformMatrix(new float[] {
                                transformConfig.getTranslateX(), transformConfig.getTranslateY(),
                                transformConfig.getScaleX(), transformConfig.getScaleY(), transformConfig.getRotation()
                        });
                    } else {
                        surface.setTransformMatrix(new float[] {0f, 0f, 0f, 0f, 0f});
                    }
                    if (filterMap.containsKey(EDITOR_FLIP_VERTICAL)) {
                        FilterParams.ValueConfig<Boolean> flipConfig = (FilterParams.ValueConfig) filterMap.get(EDITOR_FLIP_VERTICAL);
                        surface.setFlipVertical(flipConfig.getValue());
                    } else {
                        surface.setFlipVertical(false);
                    }
                    if (filterMap.containsKey(EDITOR_FLIP_HORIZONTAL)) {
                        FilterParams.ValueConfig<Boolean> flipConfig = (FilterParams.ValueConfig) filterMap.get(EDITOR_FLIP_HORIZONTAL);
                        surface.setFlipHorizontal(flipConfig.getValue());
                    } else {
                        surface.setFlipHorizontal(false);
                    }
                    // A new processor is built on every apply. Its transition listener ties it to
                    // this view's head texture and animator progress.
                    FilterProcessor processor = new FilterProcessor(getResources(), filter);
                    processor.setTransitionListener(new FilterProcessor.TransitionListener() {
                        @Override
                        public void doTransiting(Encoder encoder) {
                            // During a transition, the effect gets the next item's first frame and
                            // the current eased progress on each draw.
                            if (isTransiting() && encoder instanceof TransitionBase) {
                                TransitionBase transitionBase = (TransitionBase) encoder;
                                transitionBase.setTextureId(textures[0]);
                                transitionBase.setProgress((float) valueAnimator.getAnimatedValue());
                            }
                        }

                        @Override
                        public boolean isTransiting() {
                            // A transition counts as running only while the animator runs and a
                            // head texture has been loaded.
                            return null != valueAnimator && valueAnimator.isRunning() && textures[0] != -1;
                        }
                    });
                    surface.setEncoder(processor);
                }
            }
        }
    }

    /**
     * Remove filter
     *
     * @param filter the src filter
     * @param type filter type
     * @return the removed filter
     */
    public GlFilterConfig removeFilter(GlFilterConfig filter, GlFilterType type) {
        // Removes the type from the map returned by getConfigs, then builds a new config from that
        // map.
        Map<GlFilterType, FilterParams> filterMap = filter.getConfigs();
        filterMap.remove(type);
        return new GlFilterConfig.Builder(filterMap).build();
    }

    /**
     * Reset filter
     *
     * @return the filter
     */
    public GlFilterConfig resetFilter() {
        // A config with no entries; passed to setFilter, it resets the item to its unfiltered
        // state.
        return new GlFilterConfig.Builder().build();
    }

    /**
     * Dump the filter information
     *
     * @param mediaId the media id
     * @param filterConfig the filter config for the video or image item.
     */
    public void dumpFilter(String mediaId, GlFilterConfig filterConfig) {
        StringBuilder builder = new StringBuilder();
        builder.append("Set filter for media: ").append(mediaId).append("\n");
        for (Map.Entry<GlFilterType, FilterParams> entry : filterConfig.getConfigs().entrySet()) {
            builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        Log.d(TAG, builder.toString());
    }

    /**
     * Set listener to handle the case when the media is ready.
     *
     * @param listener the listener
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * Set listener to handle the case when the media completed.
     *
     * @param listener the listener
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Set listener to handle the case when the media error.
     *
     * @param listener the listener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * Set listener to handle the case when loading of a media source starts or completes.
     *
     * @param listener the listener
     */
    public void setOnLoadedListener(OnLoadedListener listener) {
        this.onLoadedListener = listener;
    }

    /**
     * Get audio session id
     *
     * @return the audio session id
     */
    public int getAudioSessionId() {
        // 0 until the first player has been built.
        if (audioSession != 0) {
            return audioSession;
        }
        return 0;
    }

    /**
     * Set the audio focus type.
     *
     * @param audioFocusType Focus gain type for {@link android.media.AudioFocusRequest}
     */
    public void setAudioFocusRequest(int audioFocusType) {
        // Only the five listed focus types are accepted; any other value throws before the field
        // is changed.
        if (audioFocusType != AUDIOFOCUS_NONE
                && audioFocusType != AUDIOFOCUS_GAIN
                && audioFocusType != AUDIOFOCUS_GAIN_TRANSIENT
                && audioFocusType != AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                && audioFocusType != AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        ) {
            throw new IllegalArgumentException("Illegal audio focus type " + audioFocusType);
        }
        this.audioFocusType = audioFocusType;
    }

    public void openVideo() {
        openVideo(true);
    }

    /**
     * Needs at least one item and a created surface. Focus is requested first, through a focus
     * request on API 26 and later or the stream API before that. The surface is then rebuilt on
     * the GL thread, if asked, and afterwards the player is rebuilt on the main thread. Each step
     * holds the view's lock.
     */
    public void openVideo(boolean reinitializeSurface) {
        if (mediaItemList.size() == 0 || !surfaceCreated)
            return;

        if (audioFocusType != AUDIOFOCUS_NONE) {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest focusGainRequest = new AudioFocusRequest.Builder(audioFocusType)
                        .setAudioAttributes(
                                new android.media.AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE)
                                        .build())
                        .build();
                audioManager.requestAudioFocus(focusGainRequest);
            } else {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, audioFocusType);
            }
        }

        // Surface work is queued to the GL thread, where the FrameRenderer's GL objects must be
        // created and released.
        queueEvent(() -> {
            synchronized (this) {
                if (reinitializeSurface) {
                    releaseSurface();
                    initializeSurface();
                }
                // The player is rebuilt on the main thread, since the player accepts calls only
                // from the thread that built it.
                getHandler().post(() -> {
                    synchronized (this) {
                        releasePlayer();
                        initializePlayer();
                    }
                });
            }
        });
    }

    /**
     * Change the video size to fit the aspect ratio.
     *
     * @param aspectRatio the aspect ratio.
     */
    public void setAspectRatio(float aspectRatio) {
        // Relayout happens only when the value changes; onMeasure applies the new ratio.
        Log.d(TAG, "setAspectRatio from " + this.aspectRatio + " to " + aspectRatio);
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Get the min aspect ratio in current list.
     *
     * @return the min aspect ratio.
     */
    public float minAspect() {
        // Returns Integer.MAX_VALUE when no item has an aspect.
        float minAspect = Integer.MAX_VALUE;
        for (float aspect : aspectList.values()) {
            if (minAspect > aspect) {
                minAspect = aspect;
            }
        }
        return minAspect;
    }

    /**
     * Change the view aspect ratio to the min aspect ratio of all items.
     */
    public void layoutAspect() {
        setAspectRatio(minAspect());
    }

    /**
     * Change the view aspect ratio to the aspect ratio of the given item.
     */
    public void layoutAspect(String mediaId) {
        if (aspectList.containsKey(mediaId)) {
            setAspectRatio(aspectList.get(mediaId));
        }
    }

    /**
     * Stop playback.
     */
    public void stopPlayback() {
        // Releases the player and queues the surface release, but only if a player exists; either
        // way the requested state becomes paused.
        Log.d(TAG, "Stop playback");
        if (player != null) {
            releasePlayer();
            queueEvent(this::releaseSurface);
        }
        playWhenReady = false;
    }

    /**
     * Pause play.
     */
    public void pause() {
        // Switches to list mode and queues a snapshot of the paused frame without requesting a
        // draw. The player position is clip-relative, so the clip start is added: start 1000 and
        // position 2500 give a snapshot at 3500 ms of source time.
        Log.d(TAG, "Pause the current media: " + curMediaId);
        playMediaList = true;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(curMediaId), player.getCurrentPosition() + clippingList.get(curMediaId).first, false);
        }
        playWhenReady = false;
    }

    /**
     * Pause to play the specified media.
     */
    public void pause(String mediaId) {
        Log.d(TAG, "Pause the media: " + mediaId);
        // Same as pause(), but switches to single-item mode and takes the snapshot for the given
        // id.
        playMediaList = false;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(mediaId), player.getCurrentPosition() + clippingList.get(mediaId).first, false);
        }
        playWhenReady = false;
    }

    /**
     * Start play.
     */
    public void start() {
        // Switches to list mode and restores the volume. tunningSpeed then starts polling the
        // speed while playing.
        Log.d(TAG, "Start to play current media: " + curMediaId);
        playMediaList = true;
        if (player != null) {
            player.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
        tunningSpeed();
    }

    /**
     * Start playback to play the specified media.
     */
    public void start(String mediaId) {
        Log.d(TAG, "Start to play the media: " + mediaId);
        playMediaList = false;
        if (player != null) {
            // Seeks only when the id differs from the current one, so calling it again on the
            // current item resumes where it stopped.
            if (!Objects.equals(mediaId, curMediaId)) {
                curMediaId = mediaId;
                player.seekToDefaultPosition(toMediaIndex(curMediaId));
            }
            player.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
        tunningSpeed();
    }

    /**
     * Suspend current playback.
     */
    public void suspend() {
        // Holds the view's lock, so it cannot interleave with openVideo's rebuild. The surface
        // release is queued to the GL thread.
        Log.d(TAG, "suspend merge video view");
        synchronized (this) {
            if (player != null) {
                releasePlayer();
                queueEvent(this::releaseSurface);
            }
        }
    }

    /**
     * Resume the playback.
     */
    public void resume() {
        Log.d(TAG, "Resume merge video view");
        openVideo();
    }

    /**
     * Get duration for the input id.
     *
     * @param mediaId the input id
     *
     * @return the duration
     */
    public long getDuration(String mediaId) {
        if (clippingList.containsKey(mediaId)) {
            // The clip length, as a clip-relative position, scaled. 0 for an unknown id.
            return scalePresentationTimeMs(mediaId, clippingList.get(mediaId).second - clippingList.get(mediaId).first);
        }
        return 0;
    }

    /**
     * Get duration for all the items
     *
     * @return the duration
     */
    public long getDuration() {
        // Sum of each item's scaled clip length in map order; every id must have a clip entry.
        long duration = 0;
        for (String mediaId : mediaItemList.keySet()) {
            duration += scalePresentationTimeMs(mediaId, clippingList.get(mediaId).second - clippingList.get(mediaId).first);
        }
        return duration;
    }

    /**
     * Get current position for the input id.
     *
     * @param mediaId the input id
     *
     * @return the position
     */
    public long getCurrentPosition(String mediaId) {
        // Only the current item has a position; any other id gives 0.
        if (player != null && mediaId.equals(curMediaId)) {
            return scalePresentationTimeMs(mediaId, player.getCurrentPosition());
        }
        return 0;
    }

    /**
     * Get current position for all the items
     *
     * @return the position
     */
    public long getCurrentPosition() {
        // Adds the full scaled lengths of the items before the current one, then the current
        // item's scaled position, capped at the total. With A at 3000 ms, B at 5000 ms, no
        // timescale and B at 1200 ms, the result is 4200.
        long currentPosition = 0;
        if (player != null) {
            for (String mediaId : mediaItemList.keySet()) {
                if (mediaId.equals(curMediaId)) {
                    currentPosition += scalePresentationTimeMs(mediaId, player.getCurrentPosition());
                    break;
                } else {
                    currentPosition += scalePresentationTimeMs(mediaId, clippingList.get(mediaId).second - clippingList.get(mediaId).first);
                }
            }
            currentPosition = Math.min(currentPosition, getDuration());
        }
        return currentPosition;
    }

    /**
     * Get current media index
     *
     * @return the index of current media.
     */
    public int getCurrentMediaIndex() {
        if (player != null) {
            // Index in the player's list, which getMediaItems may have reordered for header and
            // tailer items.
            return player.getCurrentWindowIndex();
        }
        return 0;
    }

    /**
     * Get current media item
     *
     * @return the media item info.
     */
    public String getCurrentMediaItem() {
        if (player != null) {
            com.google.android.exoplayer2.MediaItem item = player.getCurrentMediaItem();
            if (item != null) {
                return item.mediaId;
            }
        }
        // An empty string, not null, when there is no player or no current item.
        return "";
    }

    /**
     * Get the total media count.
     *
     * @return the media count
     */
    public int getMediaItemCount() {
        if (player != null) {
            return player.getMediaItemCount();
        }
        return 0;
    }

    /**
     * Stored even without a player, so the next player starts at this level.
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
        this.volume = volume;
    }

    /**
     * presentationTimeUs is source time in µs. The first scale item whose range contains it wins;
     * ends are exclusive, and a negative end means open-ended. For an item covering 2000..5000 ms
     * at 2.0, 3,000,000 µs gives 2.0 and 5,000,000 µs gives 1.0.
     */
    public float getSpeed(String mediaId, long presentationTimeUs) {
        GlMediaItem item = mediaItemList.get(mediaId);
        if (item != null) {
            GlFilterConfig config = item.getConfig();
            if (config != null) {
                Map<GlFilterType, FilterParams> filterMap = config.getConfigs();
                if (filterMap.containsKey(EDITOR_TIMESCALE)) {
                    FilterParams.TimeScaleConfig timeScaleConfig = (FilterParams.TimeScaleConfig) filterMap.get(EDITOR_TIMESCALE);
                    List<ScaleItem> scaleItems = timeScaleConfig.getScaleItems();
                    for (ScaleItem scaleItem : scaleItems) {
                        long startPositionUs = scaleItem.getStartPositionMs() * 1000L;
                        long endPositionUs = scaleItem.getEndPositionMs() * 1000L;
                        if (presentationTimeUs >= startPositionUs && (presentationTimeUs < endPositionUs || scaleItem.getEndPositionMs() < 0)) {
                            return scaleItem.getTimeScale();
                        }
                    }
                }
            }
        }
        return 1.0f;
    }

    /**
     * Converts the clip-relative player position to source µs, applies the speed found there and
     * calls itself again after 200 ms divided by that speed: at 0.5x the next poll is 400 ms away.
     * Once paused, speed goes back to 1.0 and the polling stops.
     */
    public void tunningSpeed() {
        if (player != null) {
            float speed = getSpeed(curMediaId, (player.getCurrentPosition() + clippingList.get(curMediaId).first) * 1000L);
            if (playWhenReady) {
                setSpeed(speed);
                postDelayed(tunningAction, (long) (DEFAULT_MIN_UPDATE_INTERVAL_MS / speed));
            } else {
                setSpeed(1.0f);
            }
        }
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    /**
     * -1 for an id with no size entry.
     */
    public int getWidth(String mediaId) {
        if (sizeList.containsKey(mediaId) ) {
            Size size = sizeList.get(mediaId);
            if (size != null) {
                return size.getWidth();
            }
        }
        return -1;
    }

    public int getHeight(String mediaId) {
        if (sizeList.containsKey(mediaId) ) {
            Size size = sizeList.get(mediaId);
            if (size != null) {
                return size.getHeight();
            }
        }
        return -1;
    }

    /**
     * Indicate whether the video is playing.
     *
     * @return {@code true} if the video is playing, otherwise - {@code false}
     */
    public boolean isPlaying() {
        // Reports the requested state, not whether the player is currently playing.
        Log.d(TAG, "isPlaying: " + playWhenReady);
        return playWhenReady;
    }

    /**
     * Maps a clip-relative position to scaled time. The clip start is added to get source time;
     * each scale range is clamped to the clip; earlier ranges add their scaled lengths. With clip
     * (0, 10000) and one range 2000..6000 at 2.0, input 4000 gives 0 + 2000 / 2 = 1000. A position
     * outside every range returns the source time, clip start included.
     */
    public long scalePresentationTimeMs(String mediaId, long presentationTimeMs) {
        GlMediaItem item = mediaItemList.get(mediaId);
        if (item != null) {
            GlFilterConfig config = item.getConfig();
            if (config != null) {
                Map<GlFilterType, FilterParams> filterMap = config.getConfigs();
                if (filterMap.containsKey(EDITOR_TIMESCALE)) {
                    FilterParams.TimeScaleConfig timeScaleConfig = (FilterParams.TimeScaleConfig) filterMap.get(EDITOR_TIMESCALE);
                    List<ScaleItem> scaleItems = timeScaleConfig.getScaleItems();
                    presentationTimeMs += clippingList.get(mediaId).first;
                    long beginTimeMs = 0;
                    for (ScaleItem scaleItem : scaleItems) {
                        long startPositionMs = Math.min(Math.max(scaleItem.getStartPositionMs(), clippingList.get(mediaId).first), clippingList.get(mediaId).second);
                        long endPositionMs = Math.min(scaleItem.getEndPositionMs() < 0 ? clippingList.get(mediaId).second : scaleItem.getEndPositionMs(), clippingList.get(mediaId).second);
                        long prependTimeMs = presentationTimeMs - startPositionMs;
                        if (presentationTimeMs >= startPositionMs && presentationTimeMs <= endPositionMs) {
                            return (long)(beginTimeMs + prependTimeMs / scaleItem.getTimeScale());
                        } else {
                            beginTimeMs += (long)((endPositionMs - startPositionMs) / scaleItem.getTimeScale());
                        }
                    }
                }
            }
        }
        return presentationTimeMs;
    }

    /**
     * Seek to specify time position.
     *
     * @param positionMs the offset in milliseconds from the start to seek to
     */
    public void seekTo(long positionMs) {
        Log.d(TAG, "Seek to positionMs: " + positionMs);
        seekTo(positionMs, false);
    }

    /**
     * Seek to specify time position.
     *
     * @param positionMs the offset in milliseconds from the start to seek to
     */
    public void seekTo(long positionMs, boolean isPausing) {
        // Walks items in map order, subtracting each clip length until the position falls inside
        // one. With A at 3000 ms and B at 5000 ms, 4000 seeks B to 1000, while exactly 3000 stays
        // at the end of A. A position past the total seeks nothing.
        Log.d(TAG, "Seek to positionMs: " + positionMs + ", to pause: " + isPausing);
        for (String sourceId : mediaItemList.keySet()) {
            long curPositionMs =  clippingList.get(sourceId).second - clippingList.get(sourceId).first;
            if (positionMs > curPositionMs) {
                positionMs -= curPositionMs;
            } else {
                GlMediaItem item = mediaItemList.get(sourceId);
                if (item != null) {
                    positionMs = Math.min(Math.max(positionMs, 0), curPositionMs);
                    if (isPausing) {
                        pause();
                    }
                    if (player != null) {
                        player.seekTo(toMediaIndex(sourceId), positionMs);
                    }
                    if (!playWhenReady) {
                        // While paused, a snapshot at the new source time is queued so the view
                        // shows the frame that was sought to.
                        updateCurTexture(item, positionMs + clippingList.get(sourceId).first, true);
                    }
                }
                break;
            }
        }
    }

    /**
     * Seek to specify position.
     *
     * @param positionMs the offset in milliseconds from the start to seek to
     */
    public void seekTo(String mediaId, long positionMs) {
        Log.d(TAG, "Seek to positionMs: " + positionMs + " for media: " + mediaId);
        seekTo(mediaId, positionMs, false);
    }

    /**
     * Seek to specify position.
     *
     * @param positionMs the offset in milliseconds from the start to seek to
     */
    public void seekTo(String mediaId, long positionMs, boolean isPausing) {
        Log.d(TAG, "Seek to positionMs: " + positionMs + " for media: " + mediaId + ", to pause: " + isPausing);
        GlMediaItem item = mediaItemList.get(mediaId);
        if (item != null) {
            // positionMs is relative to the clipped item, clamped to the clip length. The player
            // takes it as is; the snapshot adds the clip start to get the source time.
            positionMs = Math.min(Math.max(positionMs, 0), clippingList.get(mediaId).second - clippingList.get(mediaId).first);
            if (isPausing) {
                pause();
            }
            if (player != null) {
                player.seekTo(toMediaIndex(mediaId), positionMs);
            }
            if (!playWhenReady) {
                updateCurTexture(item, positionMs + clippingList.get(mediaId).first, true);
            }
        }
    }

    /**
     * Reverse the media item from the file uri.
     *
     * @param mediaId the media item id
     * @param mediaUri the media file uri
     */
    public void reverse(String mediaId, Uri mediaUri) {
        // Replaces the item's uri but keeps its config, icon and type; the id must already be
        // registered. The new player item copies the old one's clip range. It is inserted at the
        // same index and the old one, now one index later, is removed, which keeps the list order.
        // current then selects it.
        Log.d(TAG, "Reverse the media: " + mediaId + ", " + mediaUri.getPath());
        GlMediaItem oldItem = mediaItemList.get(mediaId);
        GlMediaItem newItem = new GlMediaItem
                .Builder()
                .setMediaId(mediaId)
                .setMediaUri(mediaUri)
                .setIconUri(oldItem.getIconUri())
                .setIconBitmap(oldItem.getIconBitmap())
                .setMediaType(oldItem.getMediaType())
                .setConfig(oldItem.getConfig())
                .build();
        mediaItemList.put(mediaId, newItem);
        if (player != null) {
            int index = toMediaIndex(mediaId);

            com.google.android.exoplayer2.MediaItem oldMediaItem = player.getMediaItemAt(index);
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setUri(mediaUri)
                    .setClipStartPositionMs(oldMediaItem.clippingProperties.startPositionMs)
                    .setClipEndPositionMs(oldMediaItem.clippingProperties.endPositionMs);
            player.addMediaItem(index, builder.build());
            player.removeMediaItem(index + 1);
            current(mediaId);
        }
    }
}
