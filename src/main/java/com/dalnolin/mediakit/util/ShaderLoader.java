package com.dalnolin.mediakit.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL program and raw-resource texture loading shared by the renderers.
 */
public final class ShaderLoader {

    /**
     * The unit square as a triangle strip, (x, y) per corner; shaders map it to clip space.
     */
    public static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    private ShaderLoader() {
    }

    /**
     * Decodes a raw resource as an image and uploads it as a 2D texture; -1 when it is no image.
     */
    public static int loadTexture(Resources resources, int rawRes) {
        Bitmap bitmap = BitmapFactory.decodeStream(resources.openRawResource(rawRes));
        return bitmap == null ? -1 : TextureUploader.loadTexture(bitmap, -1, true);
    }

    /**
     * Compiles and links a program; throws with the driver's log when either step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    /**
     * Feeds the unit square to the program's aPosition attribute.
     */
    public static void bindQuad(int program) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        QUAD.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
    }
}
