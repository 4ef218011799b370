// Stand-in for the device's EGL context (see EGLImpl), which has no native side here: a handle,
// 0 for EGL10.EGL_NO_CONTEXT. It has no GL of its own: the renderers draw through GLES20, which
// Robolectric handles.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long handle;

    public EGLContextImpl(long handle) {
        this.handle = handle;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
