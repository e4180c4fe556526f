/*
 * Runs media export jobs on background threads: re-encoding audio, reversing a video, composing
 * several sources into one output with per-item edits, turning an image into a video, and
 * converting with a cover. Callers set the sources, output target, MIME type and callback through
 * chained setters, then call one job method. Each job runs under a lock on the composer and stores
 * its engine in currentTask so cancel() can reach it. It reports progress, completion,
 * cancellation or failure through the callback. The composing job turns each item's filter map
 * into an export config and picks one shared output size and bitrate.
 */
package com.dalnolin.mediakit.compose;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.convert.MediaConverter;
import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.extractor.TextTrackItem;
import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.input.ErrorListener;
import com.dalnolin.mediakit.input.MediaSource;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields are public, and the jobs read them when they run, not when the job method is called, so a
 * field changed after a job method returns but before its job starts takes effect in that job.
 */
public class MediaComposer {
    public static final String TAG = "MediaComposer";
    /**
     * setSources replaces the contents of this list. Every method except composeMedia uses only
     * the first entry.
     */
    public List<GlMediaItem> mediaItems = new ArrayList<>();
    /**
     * Stays AUTO until set; the composing job also uses its MIME type to pick a supported output
     * size.
     */
    public MimeType outputMimeType = MimeType.AUTO;
    public Uri outputUri;
    public String outputPath;
    /**
     * May be null through the one-argument constructor or a direct write; each job puts a
     * DefaultLogger in its place before logging.
     */
    public Logger logger;
    public Callback callback;
    /**
     * Set only by setSources; the jobs use it for metadata reads, content resolvers, cache folders
     * and resources.
     */
    public Context context;
    /**
     * Engine of the running job, or null before the first job and after a job ends normally;
     * cancel() forwards to it.
     */
    public Exporter currentTask;
    /**
     * Shared with the composing engine; when null at export time it is replaced by
     * EGL14.EGL_NO_CONTEXT and that value is kept in the field.
     */
    public EGLContext eglContext;

    /**
     * Only fail() touches it, shutting it down when it is not null; each job creates its own
     * worker instead.
     */
    public ExecutorService executor;

    public MediaComposer() {
        this(new DefaultLogger());
    }
    public MediaComposer(Logger logger) {
        this.logger = logger;
    }
    /**
     * The elements are copied into the composer's own list, so later changes to the caller's list
     * do not reach it.
     */
    public MediaComposer setSources(Context context, List<GlMediaItem> glMediaItems) {
        this.context = context;
        mediaItems.clear();
        mediaItems.addAll(glMediaItems);
        return this;
    }
    public MediaComposer setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }
    public MediaComposer setOutputMimeType(MimeType outputMimeType) {
        this.outputMimeType = outputMimeType;
        return this;
    }
    /**
     * The output URI and the output path exclude each other: setting one clears the other, and both
     * are passed on to the engines.
     */
    public MediaComposer setOutputUri(Uri uri) {
        this.outputUri = uri;
        this.outputPath = null;
        return this;
    }
    public MediaComposer setOutputPath(String path) {
        this.outputUri = null;
        this.outputPath = path;
        return this;
    }
    /**
     * Re-encodes the first source with the audio transcode engine into outputUri or outputPath;
     * with an empty source list the job ends without any callback.
     */
    public MediaComposer reencode() {
        // Each call starts a new single-thread executor, shut down once its one job is queued so
        // its thread ends with the job. The synchronized block on this composer makes jobs from
        // separate calls run one after another, never at the same time. Callbacks fire on this
        // worker thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            synchronized (this) {
                // The catch below logs through logger, so a null logger is replaced before
                // anything else runs.
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                try {
                    if (mediaItems.size() > 0) {
                        GlMediaItem item = mediaItems.get(0);
                        currentTask = new AudioTranscodeEngine(context, item.getMediaUri(), logger);
                        // The callback field is read on each report, not captured once, so a
                        // callback set during a job receives the later reports.
                        currentTask.setProgressListener(progress -> {
                            if (callback != null) {
                                callback.onProgress(progress);
                            }
                        });
                        // The outcome is read only after prepareFile returns, so a cancel() made
                        // during that call is seen here through isCancelled().
                        currentTask.prepareFile(outputUri, outputPath);
                        if (callback != null) {
                            if (currentTask.isCancelled()) {
                                callback.onCanceled();
                            } else {
                                callback.onCompleted();
                            }
                        }
                        // Clearing it makes a later cancel() do nothing until the next job sets an
                        // engine.
                        currentTask = null;
                    }
                } catch (Exception e) {
                    // A codec error gets a log line pointing at the encoder settings; either kind
                    // of exception then goes to fail(), which calls onFailed.
                    if (e instanceof MediaCodec.CodecException) {
                        logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                        fail(e);
                    } else {
                        logger.error(TAG, "Unable to compose the engine", e);
                        fail(e);
                    }
                }
            }
        });
        worker.shutdown();
        return this;
    }
    /**
     * Reverses the first source with the reverse engine at an output size derived from its video
     * size, with a bitrate derived from that output size.
     */
    public MediaComposer reverseVideo() {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            synchronized (this) {
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                try {
                    if (mediaItems.size() > 0) {
                        GlMediaItem item = mediaItems.get(0);
                        // The source receives errorListener, which routes to fail() and so to
                        // onFailed.
                        MediaSource mediaSource = new MediaSource(item.getMediaUri(), context, logger, errorListener);
                        Size size = MediaUtils.getVideoSize(context, mediaSource.getUri());
                        // A null size returns from the job before any engine is made and without
                        // calling the callback.
                        if (size == null) {
                            return;
                        }
                        logger.info(TAG, "Input resolution = " + size.getWidth()+" x "+size.getHeight() + ", " + outputMimeType.getMimeType());
                        // The logged input size is replaced by MediaUtils.getOutputSize, and the
                        // engine gets both this replaced size and a bitrate computed from it.
                        size = MediaUtils.getOutputSize(size);
                        logger.info(TAG, "Output resolution = " + size.getWidth()+" x "+size.getHeight() + ", " + outputMimeType.getMimeType());
                        currentTask = new Mp4ReverseEngine(context, item.getMediaUri(), logger);
                        currentTask.setProgressListener(progress -> {
                            if (callback != null) {
                                callback.onProgress(progress);
                            }
                        });
                        currentTask.prepareVideo(outputUri, outputPath, outputMimeType, size, MediaUtils.getBitrate(size.getWidth(), size.getHeight()));
                        if (callback != null) {
                            if (currentTask.isCancelled()) {
                                callback.onCanceled();
                            } else {
                                callback.onCompleted();
                            }
                        }
                        currentTask = null;
                    }
                } catch (Exception e) {
                    if (e instanceof MediaCodec.CodecException) {
                        logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                        fail(e);
                    } else {
                        logger.error(TAG, "Unable to compose the engine", e);
                        fail(e);
                    }
                }
            }
        });
        worker.shutdown();
        return this;
    }
    /**
     * Combines every source into one output. Each item becomes an ExportConfig built from its
     * filter map, a shared output size and bitrate are chosen along the way, and the codec engine
     * receives all configs in source order.
     */
    public MediaComposer composeMedia() {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            synchronized (this) {
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                // Unlike the other jobs, the engine and its progress listener are set up before
                // the try, even when the source list is empty.
                currentTask = new Mp4CodecEngine(context, logger);
                currentTask.setProgressListener(progress -> {
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                });
                try {
                    // Stays -1 unless an item has a compress config; each such item overwrites it,
                    // so the last one wins, and -1 means a bitrate is derived from the final size
                    // after the loop.
                    int bitrate = -1;
                    List<ExportConfig> configs = new ArrayList<>();
                    // Shared output size; null until the first item is read, so after the loop it
                    // is null only when the source list is empty.
                    Size inputSize = null;
                    Size size;
                    // For an image item, the extractors and the config URI all point at an mp4 in
                    // this cache folder named after the media id, not at the image itself.
                    File filterDir = new File(context.getExternalCacheDir() + "/image2video");
                    // Marks that no canvas config has been seen; any canvas value below it
                    // replaces it, so the smallest canvas ratio across all items wins.
                    float canvasRatio = Integer.MAX_VALUE;
                    for (GlMediaItem item : mediaItems) {
                        MediaSource mediaSource = new MediaSource(item.getMediaUri(), context, logger, errorListener);
                        long duration;
                        String mimeType = MediaUtils.getMimeType(context, mediaSource.getUri());
                        if (mimeType.startsWith("image/")) {
                            // A content URI is read through the resolver, any other as a file
                            // path. The decoders return null for an image they cannot decode.
                            // The next line then throws, and the export is reported through
                            // fail().
                            Bitmap bitmap;
                            if (ContentResolver.SCHEME_CONTENT.equals(mediaSource.getUri().getScheme())) {
                                try (InputStream in = context.getContentResolver().openInputStream(mediaSource.getUri())) {
                                    bitmap = BitmapFactory.decodeStream(in);
                                }
                            } else {
                                bitmap = BitmapFactory.decodeFile(mediaSource.getUri().getPath());
                            }
                            size = new Size(bitmap.getWidth(), bitmap.getHeight());
                            // still images become two-second clips
                            duration = 1000L * 2000;
                        } else {
                            size = MediaUtils.getVideoSize(context, mediaSource.getUri());
                            int rotation = MediaUtils.getRotation(context, mediaSource.getUri());
                            // A quarter-turn rotation in the file's metadata means the frame is
                            // shown with its sides swapped, so 1920x1080 with rotation 90 becomes
                            // 1080x1920.
                            if (rotation == 90 || rotation == 270) {
                                size = new Size(size.getHeight(), size.getWidth());
                            }
                            // Times in this loop share one unit: the media duration is scaled by
                            // 1000, as is every Ms value below, matching the 2,000,000 given to
                            // still images.
                            duration = 1000L * MediaUtils.getDuration(context, mediaSource.getUri());
                        }
                        if (inputSize == null) {
                            inputSize = size;
                        }
                        // aspect ratio of the size chosen so far; the narrower size wins
                        float baseRatio = inputSize.getWidth() * 1.0f / inputSize.getHeight();
                        // Example: a first item of 1920x1080 (about 1.78) sets inputSize; a second
                        // of 1080x1920 (0.5625) is narrower and replaces it, while a wider one
                        // leaves it alone. baseRatio keeps the ratio from before this comparison
                        // and is the bar for the compress, crop and rotate checks below.
                        if (size.getWidth() * 1.0f / size.getHeight() < baseRatio) {
                            inputSize = size;
                        }
                        GlFilterConfig config = item.getConfig();
                        // Raw map keyed by GlFilterType; each key found below is cast to its own
                        // config class, so a value of another class throws ClassCastException and
                        // ends in fail().
                        Map filterMap = config.getConfigs();
                        ExportConfig.ExportBuilder builder = new ExportConfig.ExportBuilder();
                        MediaExtractor audioExtractor = new MediaExtractor();
                        audioExtractor.setDataSource(context, mimeType.startsWith("image/") ? Uri.parse(filterDir + File.separator + item.getMediaId() + ".mp4") : mediaSource.getUri(), null);
                        MediaExtractor videoExtractor = new MediaExtractor();
                        videoExtractor.setDataSource(context, mimeType.startsWith("image/") ? Uri.parse(filterDir + File.separator + item.getMediaId() + ".mp4"): mediaSource.getUri(), null);
                        builder.setMediaId(item.getMediaId());
                        builder.setUri(
                            mimeType.startsWith("image/") ? Uri.parse(filterDir + File.separator + item.getMediaId() + ".mp4")
                                : mediaSource.getUri()
                        );
                        builder.setAudioExtractor(audioExtractor);
                        builder.setVideoExtractor(videoExtractor);
                        builder.setEncoder(new FilterProcessor(context.getResources(), config));
                        // Carries the item's own source size after any rotation swap; the shared
                        // size is tracked apart from it in itemSize and inputSize.
                        builder.setOutputSize(size);
                        builder.setDuration(duration);
                        if (mimeType.startsWith("image/")) {
                            builder.setSpeed(1.0f);
                        } else {
                            builder.setSpeed(MediaUtils.getSpeed(context, mediaSource.getUri()));
                        }
                        builder.setCacheDir(context.getExternalCacheDir().getPath());
                        Size itemSize;
                        // itemSize is the size this item proposes for the shared output: the
                        // compress size when present, otherwise the current inputSize.
                        if (filterMap.containsKey(GlFilterType.EDITOR_COMPRESS)) {
                            FilterParams.CompressConfig compress = (FilterParams.CompressConfig) filterMap.get(GlFilterType.EDITOR_COMPRESS);
                            itemSize = new Size(compress.getWidth(), compress.getHeight());
                            // With two or more sources, a compress size counts only when it is
                            // narrower than baseRatio. Example: baseRatio 0.5625 and compress
                            // 1280x720 (1.78) falls back to inputSize. A single source always
                            // keeps its compress size.
                            if (mediaItems.size() >= 2 && !(itemSize.getWidth() * 1.0f / itemSize.getHeight() < baseRatio)) {
                                itemSize = inputSize;
                            }
                            bitrate = compress.getBitrate();
                        } else {
                            itemSize = inputSize;
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_CROP)) {
                            FilterParams.CropConfig crop = (FilterParams.CropConfig) filterMap.get(GlFilterType.EDITOR_CROP);
                            size = new Size(crop.getWidth(), crop.getHeight());
                            // Crop always wins for a single source; with more sources it wins only
                            // when narrower than baseRatio. Reassigning size here does not change
                            // the output size already given to the builder.
                            if (mediaItems.size() < 2 || size.getWidth() * 1.0f / size.getHeight() < baseRatio) {
                                itemSize = size;
                            }
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_CANVAS)) {
                            FilterParams.ValueConfig canvas = (FilterParams.ValueConfig) filterMap.get(GlFilterType.EDITOR_CANVAS);
                            if ((Float) canvas.getValue() < canvasRatio) {
                                canvasRatio = (Float) canvas.getValue();
                            }
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_BACKGROUND)) {
                            FilterParams.BackgroundConfig background = (FilterParams.BackgroundConfig) filterMap.get(GlFilterType.EDITOR_BACKGROUND);
                            builder.setBackground(Pair.create(
                                    background.getImage(),
                                    background.getColor())
                            );
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_DECORATION)) {
                            FilterParams.DecorationConfig decoration = (FilterParams.DecorationConfig) filterMap.get(GlFilterType.EDITOR_DECORATION);
                            builder.setClips(decoration.getItems());
                        }
                        // Without a clip config clipStart stays 0; it is the lower bound for every
                        // timeline window computed below.
                        long clipStart = 0;
                        if (filterMap.containsKey(GlFilterType.EDITOR_CLIP)) {
                            FilterParams.ClipConfig clip = (FilterParams.ClipConfig) filterMap.get(GlFilterType.EDITOR_CLIP);
                            // Example for a 10 s video (10,000,000): start 2000 ms and end 7000 ms
                            // give clipStart 2,000,000 and duration 7,000,000, a trim of 2,000,000
                            // to 7,000,000 and a stored length of 5,000,000. From here on duration
                            // holds the trim end, not the length, and later windows are clamped to
                            // it.
                            clipStart = Math.max(clip.getStartMs() * 1000L, 0L);
                            duration = Math.min(clip.getEndMs() * 1000L, duration);
                            builder.setTrim(clipStart, duration);
                            builder.setDuration(duration - clipStart);
                        } else {
                            // Without a clip config the whole source is trimmed, from 0 to its
                            // full duration, and the length stored earlier stays.
                            builder.setTrim(0, duration);
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_ROTATE)) {
                            int rotation = (Integer) ((FilterParams.ValueConfig) filterMap.get(GlFilterType.EDITOR_ROTATE)).getValue();
                            builder.setRotation(rotation);
                            // A quarter-turn edit swaps the proposed size, with several sources
                            // only when the swapped ratio, height over width, is narrower than
                            // baseRatio. Example: a single source with itemSize 1920x1080 and
                            // rotation 270 becomes 1080x1920.
                            if (rotation == 90 || rotation == 270) {
                                if (mediaItems.size() < 2 || itemSize.getHeight() * 1.0f / itemSize.getWidth() < baseRatio) {
                                    itemSize = new Size(itemSize.getHeight(), itemSize.getWidth());
                                }
                            }
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_MOSAIC)) {
                            FilterParams.MosaicConfig mosaic = (FilterParams.MosaicConfig) filterMap.get(GlFilterType.EDITOR_MOSAIC);
                            List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters = new ArrayList<>();
                            for (MosaicItem m : mosaic.getItems()) {
                                GlFilterType type = m.getType();
                                List<Path> paths = m.getPaths();
                                // Each window starts at the item's start clamped into
                                // clipStart..duration. It ends at duration when the end is
                                // negative, otherwise at the end clamped to duration. Example with
                                // a clip of 2 s to 7 s: start 0 and end -1 give 2,000,000 to
                                // 7,000,000. Range.create throws when the start lands above the
                                // end, such as an end of 1000 ms here, and the exception reaches
                                // fail().
                                Pair<List<Path>, Range<Long>> path = Pair.create(paths, Range.create(
                                        Math.min(Math.max(m.getStartPositionMs() * 1000L, clipStart),  duration),
                                        Math.min(m.getEndPositionMs() < 0 ? duration :  m.getEndPositionMs() * 1000L, duration)
                                ));
                                filters.add(Pair.create(type, path));
                            }
                            builder.setFilters(filters);
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_COLOR)) {
                            FilterParams.ColorConfig color = (FilterParams.ColorConfig) filterMap.get(GlFilterType.EDITOR_COLOR);
                            builder.setColorMatrix(
                                    color.getBrightness(),
                                    color.getContrast(),
                                    color.getExposure(),
                                    color.getWarmth(),
                                    color.getTint(),
                                    color.getSharpness(),
                                    color.getHighlight(),
                                    color.getSaturation(),
                                    color.getShadow()
                            );
                        } else {
                            // Every config gets color and transform values; an item without those
                            // edits gets all zeros.
                            builder.setColorMatrix(0, 0, 0, 0, 0, 0, 0, 0, 0);
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_TRANSFORM)) {
                            FilterParams.TransformConfig transform = (FilterParams.TransformConfig) filterMap.get(GlFilterType.EDITOR_TRANSFORM);
                            builder.setTransform(
                                    transform.getTranslateX(),
                                    transform.getTranslateY(),
                                    transform.getScale(),
                                    transform.getRotation(),
                                    transform.getAlpha()
                            );
                        } else {
                            builder.setTransform(0, 0, 0, 0, 0);
                        }
                        // Either key builds an audio clip list. The item's own audio comes first,
                        // muted, spanning clipStart to the trim end, at the music volume, else the
                        // video volume, else 1.0.
                        if (filterMap.containsKey(GlFilterType.EDITOR_MUSIC) || filterMap.containsKey(GlFilterType.EDITOR_VIDEO)) {
                            FilterParams.MusicConfig music = (FilterParams.MusicConfig) filterMap.get(GlFilterType.EDITOR_MUSIC);
                            FilterParams.MusicConfig video = (FilterParams.MusicConfig) filterMap.get(GlFilterType.EDITOR_VIDEO);
                            List<com.dalnolin.mediakit.track.Clip> clips = new ArrayList<>();
                            clips.add(new com.dalnolin.mediakit.track.Clip.ClipBuilder()
                                    .setUri(item.getMediaUri())
                                    .setVolume(music != null ? music.getVolume() : video != null ? video.getVolume() : 1.0f)
                                    .setMuted(true)
                                    .setStartTime(clipStart)
                                    .setEndTime(duration)
                                    .build());
                            // This local list shadows the field of the same name; in this block
                            // mediaItems holds the added music items followed by the added video
                            // items.
                            List<MediaItem> mediaItems = new ArrayList<>();
                            mediaItems.addAll(music != null ? music.getItems() : Collections.emptyList());
                            mediaItems.addAll(video != null ? video.getItems() : Collections.emptyList());
                            for (MediaItem m :  mediaItems) {
                                // Example for a 30 s added source on a clip from 2 s to 7 s: trim
                                // start -500 ms clamps to 0, trim end -1 takes the whole
                                // 30,000,000, and positions 0 and -1 place it from 2,000,000 to
                                // 7,000,000.
                                long clipDuration = MediaUtils.getDuration(context, m.getUri()) * 1000L;
                                clips.add(new com.dalnolin.mediakit.track.Clip.ClipBuilder()
                                        .setUri(m.getUri())
                                        .setVolume(m.getVolume())
                                        .setLoop(m.isLoop())
                                        .setMuted(false)
                                        .setStartTime(Math.min(Math.max(m.getTrimStartMs() * 1000L, 0L), clipDuration))
                                        .setEndTime(Math.min(m.getTrimEndMs() < 0 ? clipDuration : m.getTrimEndMs() * 1000L, clipDuration))
                                        .setClipStart(Math.min(Math.max(m.getStartPositionMs() * 1000L, clipStart),  duration))
                                        .setClipEnd(Math.min(m.getEndPositionMs() < 0 ? duration :  m.getEndPositionMs() * 1000L, duration))
                                        .build());
                            }
                            builder.setClips(clips);

                        }
                        // Added video sources are listed again here as TrackItems, so each
                        // EDITOR_VIDEO source appears both in the audio clips above and in these
                        // video effects.
                        if (filterMap.containsKey(GlFilterType.EDITOR_VIDEO)) {
                            FilterParams.MusicConfig video = (FilterParams.MusicConfig) filterMap.get(GlFilterType.EDITOR_VIDEO);
                            List<TrackItem> effects = new ArrayList<>();
                            // The item itself goes first, marked as the base clip; every added
                            // source follows unmarked.
                            effects.add(new TrackItem.TrackItemBuilder()
                                    .setUri(item.getMediaUri())
                                    .setBase(true)
                                    .setStartPosition(clipStart)
                                    .setTrimEnd(duration)
                                    .build());
                            for (MediaItem m : video.getItems()) {
                                long clipDuration = MediaUtils.getDuration(context, m.getUri()) * 1000L;
                                // The array needs at least five values; a shorter one throws
                                // ArrayIndexOutOfBoundsException, which ends in fail().
                                float[] transform = m.getTransform();
                                effects.add(new TrackItem.TrackItemBuilder()
                                        .setUri(m.getUri())
                                        .setLooping(m.isLoop())
                                        .setBase(false)
                                        .setStartPosition(Math.min(Math.max(m.getTrimStartMs() * 1000L, 0L), clipDuration))
                                        .setTrimEnd(Math.min(m.getTrimEndMs() < 0 ? clipDuration : m.getTrimEndMs() * 1000L, clipDuration))
                                        .setTimelineStart(Math.min(Math.max(m.getStartPositionMs() * 1000L, clipStart),  duration))
                                        .setEndPosition(Math.min(m.getEndPositionMs() < 0 ? duration :  m.getEndPositionMs() * 1000L, duration))
                                        .setTransform(transform[0], transform[1], transform[2], transform[3], transform[4])
                                        .build());
                            }
                            builder.setVideoEffects(effects);
                        }
                        // Text overlays follow the same layout as video effects: a base entry for
                        // the item, then one entry per text item with its style copied and its
                        // window clamped into clipStart..duration as for mosaics.
                        if (filterMap.containsKey(GlFilterType.EDITOR_TEXT)) {
                            FilterParams.TextConfig text = (FilterParams.TextConfig) filterMap.get(GlFilterType.EDITOR_TEXT);
                            List<TextTrackItem> texts = new ArrayList<>();
                            texts.add(new TextTrackItem.TextTrackItemBuilder()
                                    .setUri(item.getMediaUri())
                                    .setBase(true)
                                    .setStartPosition(clipStart)
                                    .setTrimEnd(duration)
                                    .build());
                            for (TextItem t : text.getItems()) {
                                float[] transform = t.getTransform();
                                texts.add(new TextTrackItem.TextTrackItemBuilder()
                                        .setRatioToScreen(t.isRatioToScreen())
                                        .setSize(t.getSize())
                                        .setColor(t.getColor())
                                        .setTypeface(t.getTypeface())
                                        .setTypefaceName(t.getTypefaceName())
                                        .setText(t.getText())
                                        .setHasShadow(t.isHasShadow())
                                        .setShadowColor(t.getShadowColor())
                                        .setShadowRadius(t.getShadowRadius())
                                        .setAnimation(t.getAnimation())
                                        .setAnimationDurationMs(t.getAnimationDurationMs())
                                        .setHasStroke(t.isHasStroke())
                                        .setStrokeColor(t.getStrokeColor())
                                        .setStrokeWidth(t.getStrokeWidth())
                                        .setHasBgColor(t.isHasBgColor())
                                        .setBgColor(t.getBgColor())
                                        .setSpacePadding(t.getSpacePadding())
                                        .setTimelineStart(Math.min(Math.max(t.getStartPositionMs() * 1000L, clipStart),  duration))
                                        .setEndPosition(Math.min(t.getEndPositionMs() < 0 ? duration :  t.getEndPositionMs() * 1000L, duration))
                                        .setLooping(t.isLoop())
                                        .setTransform(transform[0], transform[1], transform[2], transform[3], transform[4])
                                        .setBase(false)
                                        .build());
                            }
                            builder.setTextEffects(texts);
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_FLIP_VERTICAL)) {
                            FilterParams.ValueConfig flipVertical = (FilterParams.ValueConfig)
                                    filterMap.get(GlFilterType.EDITOR_FLIP_VERTICAL);
                            builder.setFlipVertical((Boolean) flipVertical.getValue());
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_FLIP_HORIZONTAL)) {
                            FilterParams.ValueConfig flipHorizontal = (FilterParams.ValueConfig)
                                    filterMap.get(GlFilterType.EDITOR_FLIP_HORIZONTAL);
                            builder.setFlipHorizontal((Boolean) flipHorizontal.getValue());
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                            FilterParams.TimeScaleConfig timeScale = (FilterParams.TimeScaleConfig) filterMap
                                    .get(GlFilterType.EDITOR_TIMESCALE);
                            List<Pair<Float, Range<Long>>> segments = new ArrayList<>();
                            for (ScaleItem s : timeScale.getItems()) {
                                // Speed factors are clamped to 0.125..8.0, so 10 becomes 8.0 and
                                // 0.05 becomes 0.125; each window is clamped as for mosaics.
                                Pair<Float, Range<Long>> pair = Pair.create(
                                        Math.min(Math.max(s.getTimeScale(), 0.125f), 8.0f),
                                        Range.create(
                                                Math.min(Math.max(s.getStartPositionMs() * 1000L, clipStart),  duration),
                                                Math.min(s.getEndPositionMs() < 0 ? duration :  s.getEndPositionMs() * 1000L, duration)
                                        )
                                );
                                segments.add(pair);
                            }
                            builder.setSpeedSegments(segments);
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_MUTE)) {
                            FilterParams.ValueConfig mute = (FilterParams.ValueConfig)
                                    filterMap.get(GlFilterType.EDITOR_MUTE);
                            builder.setMute((Boolean) mute.getValue());
                        }
                        if (filterMap.containsKey(GlFilterType.EDITOR_PITCH_CHANGE)) {
                            FilterParams.ValueConfig pitchChange = (FilterParams.ValueConfig)
                                    filterMap.get(GlFilterType.EDITOR_PITCH_CHANGE);
                            builder.setPitchChange((Boolean) pitchChange.getValue());
                        }
                        configs.add(builder.build());
                        // The item's proposed size becomes the shared size for the next item, so
                        // the next baseRatio is this itemSize's ratio. With one source the final
                        // size is therefore its itemSize, such as its compress size.
                        inputSize = itemSize;
                    }
                    // A canvas ratio fixes a 1920 long side. Above 1.0 the width is 1920, so 16:9
                    // (about 1.78) gives 1920x1080. At 1.0 or below the height is 1920, so 0.75
                    // gives 1440x1920 and 1.0 gives 1920x1920. This replaces the size chosen in
                    // the loop.
                    if (canvasRatio < Integer.MAX_VALUE) {
                        if (canvasRatio > 1.0f) {
                            Size base = new Size(1920, 1080);
                            inputSize = new Size(base.getWidth(), (int) (base.getWidth() / canvasRatio));
                        } else {
                            Size base = new Size(1080, 1920);
                            inputSize = new Size((int) (base.getHeight() * canvasRatio), base.getHeight());
                        }
                    }
                    // Null here only for an empty source list; fail() reports it and the job
                    // returns before export, so neither onCompleted nor onCanceled fires.
                    if (inputSize == null) {
                        fail(new UnsupportedOperationException("Source file type unsupported!"));
                        return;
                    }
                    logger.info(TAG, "Input resolution = " + inputSize.getWidth() + " x " + inputSize.getHeight() + ", " + outputMimeType.getMimeType());
                    // The derived bitrate and the export both use this supported size, not the
                    // size logged above.
                    inputSize = MediaUtils.getSupportedSize(outputMimeType.getMimeType(), inputSize.getWidth(), inputSize.getHeight());
                    logger.info(TAG, "Output resolution = " + inputSize.getWidth() + " x " + inputSize.getHeight() + ", " + outputMimeType.getMimeType());
                    if (eglContext == null) {
                        eglContext = EGL14.EGL_NO_CONTEXT;
                    }
                    if (bitrate < 0) {
                        bitrate = MediaUtils.getBitrate(inputSize.getWidth(), inputSize.getHeight());
                    }
                    // All configs share this size, bitrate and EGL context; the outcome below is
                    // read only after export returns.
                    currentTask.export(configs, outputUri, outputPath, outputMimeType, inputSize, bitrate, eglContext);
                } catch (Exception e) {
                    if (e instanceof MediaCodec.CodecException) {
                        logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                        fail(e);
                    } else {
                        logger.error(TAG, "Unable to compose the engine", e);
                        fail(e);
                    }
                    // Returning skips the outcome callback, so a failed export reports only
                    // onFailed.
                    return;
                }
                if (callback != null) {
                    if (currentTask.isCancelled()) {
                        callback.onCanceled();
                    } else {
                        callback.onCompleted();
                    }
                }
                currentTask = null;
            }
        });
        worker.shutdown();
        return this;
    }
    /**
     * durationMs is passed through to the engine unchanged, in milliseconds.
     */
    public MediaComposer image2Video(long durationMs) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            synchronized (this) {
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                try {
                    if (mediaItems.size() > 0) {
                        GlMediaItem item = mediaItems.get(0);
                        currentTask = new Mp4ImageEngine(context, item.getMediaUri(), logger);
                        currentTask.setProgressListener(progress -> {
                            if (callback != null) {
                                callback.onProgress(progress);
                            }
                        });
                        currentTask.prepareTrim(outputUri, outputPath, outputMimeType, durationMs);
                        if (callback != null) {
                            if (currentTask.isCancelled()) {
                                callback.onCanceled();
                            } else {
                                callback.onCompleted();
                            }
                        }
                        currentTask = null;
                    }
                } catch (Exception e) {
                    if (e instanceof MediaCodec.CodecException) {
                        logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                        fail(e);
                    } else {
                        logger.error(TAG, "Unable to compose the engine", e);
                        fail(e);
                    }
                }
            }
        });
        worker.shutdown();
        return this;
    }
    /**
     * The converter receives the cover passed here and writes to the output path.
     */
    public MediaComposer convertTo(Uri cover) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            synchronized (this) {
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                try {
                    if (mediaItems.size() > 0) {
                        GlMediaItem item = mediaItems.get(0);
                        currentTask = new MediaConverter(item.getMediaUri(), cover);
                        currentTask.setProgressListener(progress -> {
                            if (callback != null) {
                                callback.onProgress(progress);
                            }
                        });
                        currentTask.setOutputPath(outputPath);
                        // The outcome is read right after setOutputPath returns.
                        if (callback != null) {
                            if (currentTask.isCancelled()) {
                                callback.onCanceled();
                            } else {
                                callback.onCompleted();
                            }
                        }
                        currentTask = null;
                    }
                } catch (Exception e) {
                    if (e instanceof MediaCodec.CodecException) {
                        logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                        fail(e);
                    } else {
                        logger.error(TAG, "Unable to compose the engine", e);
                        fail(e);
                    }
                }
            }
        });
        worker.shutdown();
        return this;
    }
    /**
     * Given to each MediaSource so that source errors take the same path as job exceptions.
     */
    public ErrorListener errorListener = this::fail;
    /**
     * Being final, it cannot be overridden. The callback is told first, then the executor field is
     * shut down if one was assigned. It runs on whichever thread reports the error.
     */
    public final void fail(Exception e) {
        if (callback != null) {
            callback.onFailed(e);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }
    /**
     * onCompleted, onCanceled and onProgress are called on a job's worker thread; onFailed runs on
     * the thread that calls fail().
     */
    public interface Callback {
        void onCompleted();
        void onCanceled();
        void onProgress(double progress);
        void onFailed(Exception e);
    }
    /**
     * Takes no lock, so it reaches a running job even though that job holds the composer's lock.
     * Between jobs currentTask is null and nothing happens, and jobs still waiting for the lock
     * are not cancelled.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
