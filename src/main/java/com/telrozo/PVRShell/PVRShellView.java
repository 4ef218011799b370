/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context and drives rendering through static
 * PVRShell calls. The constructor installs a window surface factory, a context factory and a
 * config chooser before setRenderer, because GLSurfaceView rejects those setters once a renderer
 * is set. ConfigChooser builds its attribute list from PVRShell settings, and WindowSurfaceFactory
 * writes the chosen config's id back with SetInt(18L). ShellRenderer calls InitView when a surface
 * is created and RenderScene on every frame. When GLSurfaceView destroys the context, ReleaseView
 * runs first.
 */
package com.telrozo.PVRShell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class PVRShellView extends GLSurfaceView
{
	/**
	 * Gates the info logging in the context factory and the renderer.
	 */
	public static boolean debug = false;
	Bitmap bitmap = null;
	Context context;
	long startTime;
	/**
	 * Passed to RenderScene on each frame; it counts up to 100 and then stays there (at 99 it
	 * becomes 100, and at 100 the increment guard fails).
	 */
	int frameCount = 0;
	
	/**
	 * Called from onDrawFrame on the first frame where RenderScene returns below 1, and only that
	 * once; it does nothing here.
	 */
	public void onRenderFailed() {}

	public PVRShellView(Context context) 
	{
		super(context);
		this.context = context;
		setEGLContextClientVersion(2);
		setEGLWindowSurfaceFactory(new WindowSurfaceFactory(getHolder()));
    	setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		setRenderer(new ShellRenderer());
		startTime = System.currentTimeMillis();
	}

	/**
	 * Builds an EGL attribute list from PVRShell settings, then picks a config whose red, green,
	 * blue and alpha sizes match the request exactly, or else the first one returned.
	 */
	private class ConfigChooser implements EGLConfigChooser 
	{
		private int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
		{
			EGLConfig eglConfig = null;
			int numConfigs[] = new int[1];			
		
			// Slot 31 holds EGL_NONE only as a backstop, since the list's real end is written at
			// configSize further down.
			int configSpec[] = new int[32];
			configSpec[31] = EGL10.EGL_NONE;
		
			int redSize = 0;
			int greenSize = 0;
			int blueSize = 0;
			int alphaSize = 0;
			// Index of the terminating EGL_NONE
			int configSize = 2;
		
			// A positive setting 19L is used as an exact EGL_CONFIG_ID, so the list holds only
			// that pair and the terminator goes at index 2.
			if( PVRShell.GetInt( 19L ) > 0 )
			{
				configSpec[ 0] = EGL10.EGL_CONFIG_ID;
				configSpec[ 1] = (int)PVRShell.GetInt( 19L );
			}
			else
			{		
				// Above 16 requests 8888 RGBA; 16 or less requests 565 with no alpha.
				if(PVRShell.GetInt( 11L ) > 16)
				{
					redSize = 8;
					greenSize = 8;
					blueSize = 8;
					alphaSize = 8;
				}
				else
				{
					redSize = 5;
					greenSize = 6;
					blueSize = 5;
					alphaSize = 0;//dont need an alpha for 565 RGB format
				}
			
				configSpec[ 0] = EGL10.EGL_RED_SIZE;
				configSpec[ 1] = redSize;
				
				configSpec[ 2] = EGL10.EGL_GREEN_SIZE;
				configSpec[ 3] = greenSize;
				
				configSpec[ 4] = EGL10.EGL_BLUE_SIZE;
				configSpec[ 5] = blueSize;
			
				configSpec[ 6] = EGL10.EGL_ALPHA_SIZE;
				configSpec[ 7] = alphaSize;

				// A positive setting 12L is used as the depth size, so 24 asks for 24 bits; when
				// it is 0 or less, a 16-bit depth is still requested if GetBool(5L) is true.
				int depthEnabled = (int)PVRShell.GetInt( 12L );
				configSize = 8;
				if( PVRShell.GetBool( 5L ) || depthEnabled > 0)
				{
					configSpec[ 8] = EGL14.EGL_DEPTH_SIZE;
					configSpec[ 9] = depthEnabled <= 0 ? 16 : depthEnabled;
					configSize +=2;
				}
				if( PVRShell.GetBool( 8L ) )
				{
					configSpec[ configSize++ ] = EGL14.EGL_STENCIL_SIZE;
					configSpec[ configSize++ ] = 8 ;
				}
				// Samples are twice setting 9L, so 2 asks for 4. The longest list has 18 entries
				// (8 colour, 2 depth, 2 stencil, 6 here), with the terminator at index 18, well
				// inside the 32 slots.
				configSpec[ configSize++ ] = EGL10.EGL_SAMPLES;
				configSpec[ configSize++ ] = (int)PVRShell.GetInt( 9L ) * 2;
				configSpec[ configSize++ ] = EGL14.EGL_SURFACE_TYPE;
				configSpec[ configSize++ ] = EGL14.EGL_WINDOW_BIT;
				configSpec[ configSize++ ] = EGL14.EGL_RENDERABLE_TYPE;
				configSpec[ configSize++ ] = renderableType;	
			}
			configSpec[ configSize ] = EGL10.EGL_NONE;
		
			// Get the number of minimally matching EGL configurations
			egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);
			// The first eglChooseConfig call passes a null array, so it only counts the matches;
			// the second call fills an array of exactly that size.
			int count = numConfigs[0];
			if (count <= 0) 
			{
				throw new IllegalArgumentException("Failed to find a suitable config");
			}
			EGLConfig[] configs = new EGLConfig[count];
			egl.eglChooseConfig(display, configSpec, configs, count, numConfigs);
			if(numConfigs[0] <=0)
				 throw new IllegalArgumentException("Failed to find a suitable config");
			
			int configAttribute[] = new int[1];
			// With an explicit config id, the first match is taken without checking its sizes.
			if (PVRShell.GetInt(19L) > 0)
			{
		    	eglConfig = configs[0];
		    }
			else
			{
				// eglChooseConfig treats sizes as minimums, so a 565 request can also return 8888
				// configs; this loop looks for the first config whose RGBA sizes are exactly the
				// requested ones.
				for (int n=0;n<numConfigs[0];n++)
			    {
					if (egl.eglGetConfigAttrib(display, configs[n], EGL10.EGL_RED_SIZE, configAttribute))
						if (configAttribute[0] == redSize)
							if (egl.eglGetConfigAttrib(display, configs[n], EGL10.EGL_GREEN_SIZE, configAttribute))
								if (configAttribute[0] == greenSize)
									if (egl.eglGetConfigAttrib(display, configs[n], EGL10.EGL_BLUE_SIZE, configAttribute))
										if (configAttribute[0] == blueSize)
										    if (egl.eglGetConfigAttrib(display, configs[n], EGL10.EGL_ALPHA_SIZE, configAttribute))
											if (configAttribute[0] == alphaSize)
											{
											eglConfig  = configs[n];
											break;
											}
			    }	
			}
		
			// When no returned config has exactly the requested RGBA sizes, the first one, whose
			// sizes are at least those, is taken.
			return eglConfig != null ? eglConfig : configs[0];
		}
	}

	private class ContextFactory implements EGLContextFactory {
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
        	// The list is cut at index 2 and asks for client version 2; the EGL_NONE in slot 31 is
        	// never reached.
        	int contextArgs[] = new int[32];
        	contextArgs[31] = EGL14.EGL_NONE;
        	contextArgs[0] = EGL14.EGL_CONTEXT_CLIENT_VERSION;
        	contextArgs[1] = 2;
        	contextArgs[2] = EGL14.EGL_NONE;
        	return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextArgs);        	
        }
        
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
        	if(debug)PVRShell.logger.info("EGLContextFactory <destroyContext>");
       		// ReleaseView runs while the context still exists, before eglDestroyContext.
       		PVRShell.ReleaseView();
        	boolean destroyed = egl.eglDestroyContext(display, context);
        	if(debug)PVRShell.logger.info("EGLContextFactory eglDestroyContext = "+destroyed);
        	if(debug)PVRShell.logger.info("EGLContextFactory </destroyContext>");
        }
    }

	private class WindowSurfaceFactory implements EGLWindowSurfaceFactory {
        private SurfaceHolder holder;

        public WindowSurfaceFactory(SurfaceHolder holder)
        {
           this.holder = holder;
        }

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
        {
        	int configAttribute[] = new int[1];
        	egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, configAttribute);
        	
        	// A buffer deeper than 16 bits, for example 32 for 8888, switches the holder to
        	// TRANSLUCENT so the window format can carry alpha; a 16-bit 565 config keeps the
        	// default format.
        	if(configAttribute [0] > 16)
        	{
        		holder.setFormat(PixelFormat.TRANSLUCENT);
        	}
        	// The same array is reused to read back the config's id, which is stored in setting
        	// 18L.
        	egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, configAttribute);
    		PVRShell.SetInt(18L, configAttribute [0]);
        	
        	return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
        {             
           egl.eglDestroySurface(display, surface);
        }
    }

	private class ShellRenderer implements Renderer
	{
		/**
		 * Once set, RenderScene is not called again, but frames are still counted.
		 */
		boolean sceneFailed = false;
		boolean firstFrameDrawn = false;
		int surfaceWidth = 0;
		int surfaceHeight = 0;
		int renderDepth = 1;
		int lastState = 0;
		public void onDrawFrame(GL10 gl) 
		{
			if(!sceneFailed && PVRShell.RenderScene(frameCount)<1)
			{
				sceneFailed = true;
				onRenderFailed();
				if(debug)PVRShell.logger.info("Renderer RenderScene()<1");
			}
			if(frameCount >=0 && frameCount < 100) frameCount ++;
			if(!firstFrameDrawn)
			{
				firstFrameDrawn = true;
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) 
		{
			if(debug)Log.e("Renderer"," onSurfaceChanged    "+width+" "+height);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
			if(debug)PVRShell.logger.info("Renderer onSurfaceCreated");
			// Runs each time GLSurfaceView creates a surface, so both calls repeat after the
			// context is recreated.
			PVRShell.InitView();
			PVRShell.SetFullscreen(2);
		}
	}
}
