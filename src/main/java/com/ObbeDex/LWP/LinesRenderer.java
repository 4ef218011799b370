/*
 * Draws one full-surface textured quad with OpenGL ES 2.0 as the wallpaper picture or, once
 * nativeMode is set, passes each surface callback to the native ObbeDexLive functions instead. In
 * the Java path, onSurfaceCreated builds the shader program and the view and orthographic
 * matrices. onSurfaceChanged then loads a bitmap resource that matches the surface orientation and
 * stores the surface size, and onDrawFrame clears the screen and calls drawFrame to draw the quad.
 * Any GL error or failed shader step sets the shared failed flag, after which the three GL
 * callbacks stop doing work. suspended also stops the Java path, but the constructor clears it.
 */
package com.ObbeDex.LWP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import render.egl.GLWallpaperService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * WallpaperEngine builds one of these per engine and hands it to setRenderer; nativeMode and
 * suspended are plain public fields that other code writes.
 */
class LinesRenderer implements GLWallpaperService.Renderer {
    /**
     * False until ObbeDexLive.initialise sets it.
     */
    public boolean nativeMode = false;

    /**
     * Starts true, but the constructor sets it to false; while it is true, initProgram, drawFrame
     * and the Java branch of each callback return without drawing.
     */
    public boolean  suspended = true;

    /**
     * Location of uMVPMatrix in the linked program; a lookup result of -1 makes initProgram set
     * failed.
     */
    private int mvpMatrixHandle;
    private int positionHandle;
    /**
     * Linked program id from createProgram; 0 means compiling or linking failed.
     */
    private int programHandle;

    /**
     * Flips V as 1 - v, so the bitmap's top row, which is uploaded first and sits at t = 0, lands
     * at the top (y = 1) of the quad.
     */
    private final String vertexShaderSource =
            "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    " gl_Position = uMVPMatrix * aPosition;\n" +
                    " vTextureCoord = vec2(aTextureCoord.x,1.0-aTextureCoord.y);\n" +
                    "}\n";

    /**
     * Multiplies each sampled colour by (1,1,1,0.86); the texture is GL_RGB, so it samples with
     * alpha 1 and the output alpha is 0.86.
     */
    private final String fragmentShaderSource =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vTextureCoord) * vec4(1,1,1,0.86);\n" +

                    "}\n";

    private float[] modelMatrix = new float[16];
    /**
     * Filled by onSurfaceChanged from the aspect ratio; drawFrame sends orthoMatrix, not this one.
     */
    private float[] frustumMatrix = new float[16];
    private float[] scratchMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    /**
     * Only matrix sent to uMVPMatrix; set by onSurfaceCreated.
     */
    private float[] orthoMatrix = new float[16];

    private float scale = 0;

    private int textureWidth = 256;
    private int textureHeight = 256;
    /**
     * Viewport size used by onDrawFrame; it is 256 until the first onSurfaceChanged stores the
     * real size.
     */
    private int surfaceWidth = 256;
    private int surfaceHeight = 256;
    /**
     * No code in this class changes the three clear components, so frames clear to opaque black.
     */
    private float clearRed = 0;
    private float clearGreen = 0;
    private float clearBlue = 0;
    private float alphaScale = 1.0f;
    private float zoomX = 1.0f;
    private float zoomY = 1.0f;
    long startTimeMs;
    private String logTag = "GLES20LinesRenderer";
    private FloatBuffer vertexBuffer;
    /**
     * Sticky error flag: once a GL error, a failed compile or link, or a missing location sets it,
     * nothing resets it, so the Java drawing path stays off for this renderer's life.
     */
    boolean failed = false;
    /**
     * Texture from the last loadTexture. It is 0 before the first surface change, and GL ignores
     * name 0 in glDeleteTextures.
     */
    int textureId = 0;
    Context context;

    /**
     * Drains all queued GL errors, because glGetError reports one per call. It returns the sticky
     * failed flag rather than only this call's result, so after any earlier failure every check
     * returns true.
     */
    private boolean checkGlError(String op) {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            failed = true;
        }

        return failed;
    }

    /**
     * Returns a linked program id or 0. A shader compile failure sets failed directly, while a
     * link failure deletes the program and returns 0, and initProgram then sets failed.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {

            failed = true;
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            failed = true;
            return 0;
        }

        // glCreateProgram gives 0 on failure, and that 0 is returned unchanged.
        int program = GLES20.glCreateProgram();
        int[] link_status = new int[1];
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            if (checkGlError("glAttachShader")) {
                return 0;
            }
            GLES20.glAttachShader(program, pixelShader);
            if (checkGlError("glAttachShader")) {
                return 0;
            }
            GLES20.glLinkProgram(program);
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link_status, 0);
            if (link_status[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Returns a compiled shader id, or 0 when creation or compilation fails; a shader that fails
     * to compile is deleted before 0 is returned.
     */
    private int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {

                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Unit square as a 4-vertex triangle strip with 5 floats (20 bytes) per vertex. The order
     * (1,0),(0,0),(1,1),(0,1) gives triangles 0-1-2 and 1-2-3, which cover 0..1 in x and y, and uv
     * equals xy, so the whole texture spans the square.
     */
    private final float[] vertexData = {
            // X, Y, Z, U, V
            1f, 0.f, 0f, 1f, 0f,
            0f, 0f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 1f,
            0f, 1f, 0f, 0f, 1f,
    };


    /**
     * Decodes the stream, repacks the pixels as tight 8-bit RGB with alpha dropped and uploads
     * them as a new texture, leaving it bound. The caller owns the returned id and deletes it on
     * the next surface change.
     */
    private int loadTexture(InputStream is) {

        int[] textures = new int[1];

        Bitmap b = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            // The picture is already decoded.
        }

        // Three bytes per pixel; for example, a 720x1280 bitmap needs 2,764,800 bytes.
        byte arr[] = new byte[b.getWidth()*b.getHeight()*3];

        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // getPixel returns packed ARGB; the shifts take red (bits 16-23), green (8-15) and
                // blue (0-7) into three consecutive bytes at index (width*y + x)*3.
                int c = b.getPixel(x, y);

                arr[(b.getWidth() * y + x) * 3] = (byte)((c >> 16) & 255);
                arr[(b.getWidth() * y + x) * 3 + 1] = (byte)((c >> 8) & 255);
                arr[(b.getWidth() * y + x) * 3 + 2] = (byte)(c & 255);
            }
        }

        // A direct buffer is used so GL can read it; position 0 makes the upload start at the
        // first pixel.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(b.getWidth()*b.getHeight()*3);
        pixelBuffer.put(arr).position(0);

        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, b.getWidth(), b.getHeight(), 0,
                GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        // Linear filters without mipmaps and clamping on both axes are what OpenGL ES 2.0 needs
        // for a non-power-of-two texture to be usable, and no mipmaps are generated here.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,		GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,		GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,		GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,		GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE );

        return textures[0];
    }


    private int samplerHandle;
    /**
     * Location of the aTextureCoord attribute, not a texture id.
     */
    private int textureHandle;

    /**
     * Binds the program and texture unit 0, points both attributes into the interleaved
     * vertexBuffer and draws the quad through orthoMatrix. It relies on initProgram having
     * succeeded and on a texture loaded by onSurfaceChanged.
     */
    private void drawFrame() {
        if (failed) {
            return;
        }

        if (suspended) {
            return;
        }

        GLES20.glUseProgram(programHandle);
        if (checkGlError("glUseProgram")) {
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  textureId);

        // The sampler reads unit 0, which matches the glActiveTexture call above.
        GLES20.glUniform1i(samplerHandle, 0);

        vertexBuffer.position(0);

        // Position 0 makes this pointer start at x, and the 20-byte stride steps from one vertex
        // to the next.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 4 * 5,
                vertexBuffer);
        if (checkGlError("glVertexAttribPointer maPosition")) return;
        // GL takes the buffer's current position when the pointer is set, so moving to float 3
        // between the two calls makes the texture pointer start at U.
        vertexBuffer.position(3);

        GLES20.glEnableVertexAttribArray(positionHandle);
        if (checkGlError("glEnableVertexAttribArray position_handle_")) return;

        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 4 * 5,
                vertexBuffer);

        if (checkGlError("glVertexAttribPointer texture_handle_")) return;
        GLES20.glEnableVertexAttribArray(textureHandle);

        if (checkGlError("glEnableVertexAttribArray texture_handle_")) return;

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, orthoMatrix, 0);

        // Four strip vertices draw two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
    }

    /**
     * Builds the program and looks up the two attributes and two uniforms that drawFrame uses; a
     * link failure or a -1 location sets failed. onSurfaceCreated calls it before any drawing.
     */
    private void initProgram() {
        if (failed) {
            return;
        }

        if (suspended) {
            return;
        }

        // These local sources match the two fields above, and the program is built from these
        // copies.
        String vertexShader =
                "uniform mat4 uMVPMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        " gl_Position = uMVPMatrix * aPosition;\n" +
                        " vTextureCoord = vec2(aTextureCoord.x,1.0-aTextureCoord.y);\n" +
                        "}\n";

        String fragmentShader =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        " gl_FragColor = texture2D(sTexture, vTextureCoord) * vec4(1,1,1,0.86);\n" +
                        "}\n";

        programHandle = createProgram(vertexShader, fragmentShader);
        if (programHandle == 0) {
            failed = true;
            return;
        }

        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");

        checkGlError("glGetAttribLocation aPosition");

        if (positionHandle == -1) {
            failed = true;
            return;
        }

        textureHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");

        checkGlError("glGetAttribLocation aTextureCoord");

        if (textureHandle == -1) {
            failed = true;
            return;
        }

        samplerHandle = GLES20.glGetUniformLocation(programHandle,"sTexture");

        if (checkGlError("glGetAttribLocation sTexture")) return;

        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");

        checkGlError("glGetUniformLocation uMVPMatrix");

        if (mvpMatrixHandle == -1) {
            failed = true;
        }
    }

    /**
     * WallpaperEngine.onDestroy calls this; only in native mode does it tell the native side to
     * release its view.
     */
    public void release () {
        if (nativeMode) {
            ObbeDexLive.ReleaseView();
        }
    }

    /**
     * Clears suspended and copies vertexData into a direct float buffer in native byte order, the
     * order in which GL reads the floats.
     */
    public LinesRenderer(Context context) {
        this.context = context;

        suspended = false;

        // 20 floats times 4 bytes gives 80 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        vertexBuffer.put(vertexData).position(0);
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        if (failed) {
            return;
        }

        if (nativeMode == false) {
            if (suspended) {
                return;
            }

            GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1.0f);

            // Binds the default framebuffer and resets the viewport to the stored size before
            // clearing.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            drawFrame();
        } else {
            // A 0 from RenderScene ends everything: the native application is told to quit, then
            // this process is killed.
            if(ObbeDexLive.RenderScene (1) == 0) {
                ObbeDexLive.QuitApplication();
                android.os.Process.killProcess (android.os.Process.myPid ());
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        Log.e("GLES20LinesRenderer","@ onSurfaceChanged7 %");

        if (failed) {
            return;
        }

        if (nativeMode == false) {
            if (suspended) {
                return;
            }

            GLES20.glViewport(0, 0, width, height);

            // ratio = 1/(width*0.1/height) = 10*height/width; for example, 1080x1920 gives
            // 0.05625, which inverts to about 17.78.
            float ratio = width * 0.1f / height;

            ratio = 1.0f / ratio;

            float xz = 0.1f;

            // Half-width is ratio, half-height 0.1, near 0.1 and far 100; the result is stored
            // only in frustumMatrix.
            Matrix.frustumM(frustumMatrix, 0, -ratio, ratio, -xz, xz, 0.1f, 100);

            int resourceId = 0;

            // Portrait surfaces use w0 and landscape ones use h0. The texture is reloaded on every
            // surface change, and the one before it is deleted.
            if (width < height) {
                resourceId = R.drawable.w0;
            } else {
                resourceId = R.drawable.h0;
            }

            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            // loadTexture closes the resource stream after decoding it.
            textureId = loadTexture(context.getResources().openRawResource(resourceId));

            surfaceWidth = width;
            surfaceHeight = height;
        } else {
            // Width and height go to slots 2 and 3 as given, unlike initialiseNative, which puts
            // the shorter side in slot 2.
            ObbeDexLive.SetInt(2,width);
            ObbeDexLive.SetInt(3,height);
            ObbeDexLive.SetWallpapperOrientation();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

        if (failed) {
            return;
        }

        if (nativeMode == false) {
            if (suspended) {
                return;
            }

            initProgram();

            // Eye at z = 1 looking at the origin with up (0,-1,0); the result is kept only in
            // viewMatrix.
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, -1f, 0f);
            // Box 0..1 in x and y and -1..1 in z maps the unit quad onto clip space, so x = 0 goes
            // to -1 and x = 1 goes to 1, filling the viewport.
            Matrix.orthoM(orthoMatrix, 0, 0, 1f, 0, 1f, -1f, 1f);
        } else {
            Log.e("RendererWP","@ onSurfaceCreated -> InitView");
            ObbeDexLive.InitView();

            // Time at which the native view was set up.
            startTimeMs = System.currentTimeMillis();
        }
    }
}
