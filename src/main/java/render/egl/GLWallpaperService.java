package render.egl;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with a Renderer on their own GLThread.
 */
public abstract class GLWallpaperService extends WallpaperService
{
	public static Logger logger = Logger.getLogger(GLWallpaperService.class.getName());

	/**
	 * Same three callbacks as GLSurfaceView.Renderer, driven by the engine's GLThread.
	 */
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	/**
	 * Sets up the native side. Called from each engine's onCreate.
	 */
	public void initialise()
	{
	}

	public class BaseEngine extends Engine
	{
		public boolean visible = false;
		private GLThread glThread;

		/**
		 * Must be called before any lifecycle callback below, because they all use glThread, which
		 * is null until then. A second call starts a new thread and drops the reference to the
		 * first.
		 */
		public void setRenderer(Renderer renderer)
		{
			glThread = new GLThread(renderer, new BaseConfigChooser.Rgb565ConfigChooser(true), new LoggingContextFactory(), new RetryingWindowSurfaceFactory(), null);
			glThread.start();
		}

		public void setMode(int mode)
		{
			glThread.setRenderMode(mode);
		}

		/**
		 * Called with each change of visibility.
		 */
		public void setSensorsActive(boolean active)
		{
		}

		/**
		 * If the native side can't be set up, the engine goes on drawing with its renderer's
		 * own path.
		 */
		@Override
		public void onCreate(SurfaceHolder holder)
		{
			super.onCreate(holder);
			setTouchEventsEnabled(true);
			try
			{
				initialise();
			}
			catch (RuntimeException | UnsatisfiedLinkError e)
			{
				logger.log(Level.WARNING, "initialise failed", e);
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			this.visible = visible;
			// Sensors follow visibility before the thread is resumed or paused.
			setSensorsActive(visible);
			if (visible)
			{
				glThread.onResume();
			}
			else
			{
				glThread.onPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			glThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			glThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			glThread.surfaceDestroyed();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Waits for the GL thread to finish, so no frame is drawn after the engine is
			// destroyed.
			glThread.requestExitAndWait();
		}
	}
}
