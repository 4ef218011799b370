/*
 * Creates an OpenGL ES 2.0 EGL context that shares with no other context, logging through
 * GLWallpaperService.logger before and after creation; destroyContext just calls
 * eglDestroyContext.
 */
package render.egl;

import android.opengl.EGL14;

import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class LoggingContextFactory implements ContextFactory
{
	private static int contextClientVersionKey = EGL14.EGL_CONTEXT_CLIENT_VERSION;

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{
		Logger logger = GLWallpaperService.logger;
		logger.info("EGLContextFactory @ start WP creating OpenGL ES 2.0 context");
    	// Requests client version 2, with EGL_NONE closing the list.
    	int[] attrib_list = { contextClientVersionKey, 2, EGL10.EGL_NONE };
		EGLContext context =  egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list );
		logger.info("EGLContextFactory @ done WP creating OpenGL ES 2.0 context");
		return context;
	}

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
    	egl.eglDestroyContext(display, context);
    }
}
