package render.egl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Holds the display, context and window surface of one GLThread.
 */
class EglHelper
{
	private ConfigChooser configChooser;
	private ContextFactory contextFactory;
	private WindowSurfaceFactory surfaceFactory;
	private EGL10 egl;
	private EGLDisplay display;
	private EGLContext context;
	private EGLSurface surface;
	EGLConfig config;

	EglHelper(ConfigChooser configChooser, ContextFactory contextFactory, WindowSurfaceFactory surfaceFactory, GLThreadConfig threadConfig)
	{
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
	}

	/**
	 * Initialises the default display, chooses the config and creates the context, in place of
	 * any earlier one.
	 */
	public void start()
	{
		// Calling finish() first means a second start() releases the earlier context and display
		// before new ones are made.
		finish();
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The major and minor version written to the array are discarded.
		egl.eglInitialize(display, new int[2]);
		config = configChooser.chooseConfig(egl, display);
		context = contextFactory.createContext(egl, display, config);
	}

	/**
	 * Replaces any previous surface with one for the holder and makes it current.
	 */
	public GL createGL(SurfaceHolder holder)
	{
		// The old surface is unbound and destroyed first, so only one window surface exists at a
		// time.
		destroySurface();
		surface = surfaceFactory.createWindowSurface(egl, display, config, holder);
		egl.eglMakeCurrent(display, surface, surface, context);
		return context.getGL();
	}

	public boolean swap()
	{
		// Returns false when the swap fails. The caller decides how to recover.
		return egl.eglSwapBuffers(display, surface);
	}

	public void destroySurface()
	{
		if (surface != null)
		{
			// Unbinds first so the surface is not current when it is destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, display, surface);
			surface = null;
		}
	}

	public void finish()
	{
		// The context is destroyed before the display is terminated, while the display is still
		// initialised.
		if (context != null)
		{
			contextFactory.destroyContext(egl, display, context);
			context = null;
		}
		if (display != null)
		{
			egl.eglTerminate(display);
			display = null;
		}
	}
}
