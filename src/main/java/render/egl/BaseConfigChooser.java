/*
 * Config choosers that ask EGL for every config matching a fixed attribute list and then let a
 * subclass pick one of them. chooseConfig counts the matches, fetches them all and hands them to
 * selectConfig, throwing when there are no matches or selectConfig returns null.
 * ComponentConfigChooser builds the list from component sizes and picks, among configs with enough
 * depth and stencil, the one with the smallest total RGBA difference. Rgb565ConfigChooser asks EGL
 * for at least 4 bits per colour but scores against 5/6/5.
 */
package render.egl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements ConfigChooser{

	/**
	 * Every list built by ComponentConfigChooser limits matches to ES2-renderable configs.
	 */
	private static int glesBit = EGL14.EGL_OPENGL_ES2_BIT;

	public BaseConfigChooser(int configSpec[] )
	{
		 mConfigSpec = configSpec;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		 int[] num_config = new int[1];
		 egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config);

		 int numConfigs = num_config[0];
		 if (numConfigs <= 0) throw new IllegalArgumentException("No configs match configSpec");
		 EGLConfig[] configs = new EGLConfig[numConfigs];
		 egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, num_config);
		 EGLConfig config = selectConfig(egl, display, configs);
		 if (config == null) throw new IllegalArgumentException("No config chosen");
		 return config;
	}

	abstract EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

	/**
	 * Must end with EGL_NONE, since eglChooseConfig reads the list until that entry.
	 */
	protected int[] mConfigSpec;
	
	public static class Rgb565ConfigChooser extends ComponentConfigChooser
	{
		public Rgb565ConfigChooser(boolean withDepthBuffer)
		{
			// The query keeps the looser 4/4/4 minimums, while the fields used for scoring are set
			// to 5/6/5; an 8888 config then scores 3+2+3+8=16 and a 565 config scores 0.
			super(4, 4, 4, 0, withDepthBuffer ? 16 : 0, 0 );
			redSize = 5;
			greenSize = 6;
			blueSize = 5;
		}
	}
	
	public static abstract class ComponentConfigChooser extends BaseConfigChooser
	{
		/**
		 * Reused by every findConfigAttrib call instead of allocating an array per lookup.
		 */
		private int[] value = new int[ 1 ];
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize; 
		protected int depthSize;
		protected int stencilSize;

		public ComponentConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize )
		{
			super( new int[]{
				EGL10.EGL_RED_SIZE, redSize,
				EGL10.EGL_GREEN_SIZE, greenSize,
				EGL10.EGL_BLUE_SIZE, blueSize,
				EGL10.EGL_ALPHA_SIZE, alphaSize,
				EGL14.EGL_DEPTH_SIZE, depthSize,
				EGL14.EGL_STENCIL_SIZE, stencilSize,
				EGL14.EGL_RENDERABLE_TYPE, glesBit,
				EGL10.EGL_NONE} );
			
			this.redSize = redSize;
			this.greenSize = greenSize;
			this.blueSize = blueSize;
			this.alphaSize = alphaSize;
			this.depthSize = depthSize;
			this.stencilSize = stencilSize;
		}
		
		/**
		 * Returns defaultValue when eglGetConfigAttrib fails, so a failed depth or stencil lookup
		 * counts as 0 bits.
		 */
		private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
		{
			if (egl.eglGetConfigAttrib(display, config, attribute, value))
			{
				return value[0];
			}
			return defaultValue;
		}
		
		public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{					
			EGLConfig closestConfig = null;
			// A config replaces the best one only with a strictly smaller distance, so the earlier
			// config wins a tie; when no config has enough depth and stencil, null is returned.
			int closestDistance = 1000;
			for (EGLConfig config : configs)
			{
				int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((depth >= depthSize) && (stencil >= stencilSize))
				{
					int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					int distance = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize) + Math.abs(a - alphaSize);
					if (distance < closestDistance)
					{
						closestDistance = distance;
						closestConfig = config;
					}
				}
			}
			return closestConfig;
		}
	}
}
