/*
 * Creates an EGL window surface, retrying every 10 ms while creation returns null or throws. The
 * call returns only once a surface exists. Any exception from creation, and any interrupt during
 * the wait, leads to another attempt.
 */
package render.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class RetryingWindowSurfaceFactory implements WindowSurfaceFactory 
{
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
	{
		EGLSurface result = null;
		while (result == null)
		{
			try
			{
				try
				{
					result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
				}
				catch (Throwable t)
				{
					// Creation failed; wait and try again
				}
				if( result == null )
				{
					// An interrupt during this sleep is caught below and the loop simply tries
					// again.
					Thread.sleep(10);
				}
			}
			catch (InterruptedException ignore)
			{
				// Just retry
			}
        }
        return result;
    }

    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
    {
        egl.eglDestroySurface(display, surface);
    }
}
