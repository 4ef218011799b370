package com.ObbeDex.LWP;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 handling, plus a record of the textures uploaded (size and first pixel)
 * and deleted, and of the draws.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        ByteBuffer bytes = (ByteBuffer) pixels;
        calls.add(String.format("glTexImage2D %dx%d %02x%02x%02x", width, height,
                bytes.get(0) & 255, bytes.get(1) & 255, bytes.get(2) & 255));
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        if (textures[offset] != 0) calls.add("glDeleteTextures " + textures[offset]);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        calls.add("glDrawArrays " + mode + " " + first + " " + count);
    }
}
