// Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl), which under Robolectric has
// no native side. It sits on the test classpath ahead of android-all so that GL threads run: one
// display, a few configs with their attributes, contexts and surfaces as plain objects (it keeps
// the contexts not yet destroyed), and swaps that wait for the next frame of a 60 Hz display. It
// draws nothing.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EGLImpl implements EGL10 {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_WINDOW_BIT = 4;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /** A config and its attributes. */
    static class Config extends EGLConfig {
        final Map<Integer, Integer> attributes = new HashMap<>();

        Config(int id, int red, int green, int blue, int alpha, int depth, int stencil) {
            int[] values = {EGL_CONFIG_ID, id, EGL_RED_SIZE, red, EGL_GREEN_SIZE, green,
                    EGL_BLUE_SIZE, blue, EGL_ALPHA_SIZE, alpha, EGL_DEPTH_SIZE, depth,
                    EGL_STENCIL_SIZE, stencil, EGL_BUFFER_SIZE, red + green + blue + alpha,
                    EGL_SAMPLES, 0, EGL_SURFACE_TYPE, EGL_WINDOW_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT};
            for (int i = 0; i < values.length; i += 2) {
                attributes.put(values[i], values[i + 1]);
            }
        }

        /** Ids match exactly, type masks hold every bit asked, sizes are at least those asked. */
        boolean matches(int[] spec) {
            // EGL ignores every other attribute when EGL_CONFIG_ID is given, but this stub still
            // checks the rest.
            for (int i = 0; i + 1 < spec.length && spec[i] != EGL_NONE; i += 2) {
                Integer have = attributes.get(spec[i]);
                int want = spec[i + 1];
                if (have == null) {
                    continue;
                }
                boolean mask = spec[i] == EGL_SURFACE_TYPE || spec[i] == EGL_RENDERABLE_TYPE;
                if (spec[i] == EGL_CONFIG_ID ? have != want : mask ? (have & want) != want : have < want) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final Config[] CONFIGS = {
            new Config(1, 5, 6, 5, 0, 16, 0),
            new Config(2, 8, 8, 8, 8, 24, 8),
            new Config(3, 8, 8, 8, 8, 0, 0),
            new Config(4, 8, 8, 8, 0, 16, 0),
    };

    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    private long contexts;
    public final Set<EGLContext> live = ConcurrentHashMap.newKeySet();
    private EGLContext currentContext;
    private EGLSurface currentSurface;
    private EGLDisplay currentDisplay;

    public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count) {
        int found = 0;
        // Matches come back in table order, whereas EGL sorts them by its own rules.
        for (Config config : CONFIGS) {
            if (config.matches(spec)) {
                if (configs != null && found < size) {
                    configs[found] = config;
                }
                found++;
            }
        }
        count[0] = configs == null ? found : Math.min(found, size);
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer have = ((Config) config).attributes.get(attribute);
        if (have == null) {
            return false;
        }
        value[0] = have;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, new int[] {EGL_NONE}, configs, size, count);
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    /**
     * The config, the shared context and the attributes are ignored.
     */
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        EGLContext context = new EGLContextImpl(++contexts);
        live.add(context);
        return context;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return new EGLSurface() {};
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        return new EGLSurface() {};
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        return new EGLSurface() {};
    }

    /**
     * This stub keeps one current state for the whole object, whereas EGL keeps it per thread.
     */
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentDisplay = display;
        currentSurface = draw;
        currentContext = context;
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Always EGL_SUCCESS, whereas EGL reports the last failure.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return live.remove(context);
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    /**
     * This and eglQuerySurface always fail and write no value, whereas EGL answers these queries.
     */
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return currentSurface;
    }
}
