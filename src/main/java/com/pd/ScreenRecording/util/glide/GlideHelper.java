/*
 * Loads a video thumbnail with Glide.
 */
package com.pd.ScreenRecording.util.glide;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideHelper {

    /**
     * 加载视频缩略图: the frame at frameTimeMicros of the video (or the image itself) at path
     */
    public static void loadVideoThumb(ImageView imageView, String path, long frameTimeMicros) {
        // frameOf picks the frame at that microsecond time, and centerCrop fills the view by
        // cutting the overflow.
        Glide.with(imageView)
                .load(path)
                .apply(RequestOptions.frameOf(frameTimeMicros).centerCrop())
                .into(imageView);
    }
}
