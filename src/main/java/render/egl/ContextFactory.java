/*
 * Creates and destroys the EGL context; GLThread passes its factory to EglHelper, and
 * LoggingContextFactory creates an ES 2.0 context.
 */
package render.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface ContextFactory 
{
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
