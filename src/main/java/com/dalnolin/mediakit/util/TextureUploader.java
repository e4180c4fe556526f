package com.dalnolin.mediakit.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads bitmaps as 2D textures on the current GL context. Rows are stored top row first, so a
 * bitmap drawn with bottom-up texture coordinates needs a vertical flip.
 */
public final class TextureUploader {

    private TextureUploader() {
    }

    /**
     * Uploads into reuseId, or into a new texture when it is -1, and returns the texture id.
     */
    public static int loadTexture(Bitmap bitmap, int reuseId, boolean recycle) {
        int[] ids = {reuseId};
        if (reuseId == -1) {
            GLES20.glGenTextures(1, ids, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return ids[0];
    }

    /**
     * Deletes every id that is not -1 and sets each entry to -1, so the array can be reused.
     */
    public static void deleteTextures(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                GLES20.glDeleteTextures(1, ids, i);
                ids[i] = -1;
            }
        }
    }
}
