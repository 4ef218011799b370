/*
 * A render thread that owns an EGL context and surface and calls a GLWallpaperService.Renderer.
 * Other threads set shared flags (surfaceCreated, paused, width, height, finished) under lock and
 * call notifyAll. guardedRun waits on lock until a frame can be drawn, then, outside the lock,
 * creates the context and surface when needed and calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame in that order. surfaceDestroyed blocks until the thread has released its context.
 */
package render.egl;

import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLThread extends Thread
{
	private EglHelper eglHelper;
	private final ThreadManager lock = new ThreadManager();
	/**
	 * Set by onWindowResize and cleared by guardedRun, where it means a new EGL surface is needed;
	 * guardedRun's local of the same name instead means onSurfaceChanged must run.
	 */
	private boolean sizeChanged = true; 
	private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
	public boolean finished = false;
	private GLThread eglOwner;
	private boolean eglHasContext;
	/**
	 * Part of a handshake: the render thread sets it after releasing the context, and
	 * surfaceDestroyed waits for it.
	 */
	private boolean contextReleased;
    private boolean paused;
    private boolean renderRequested;
    private GLWallpaperService.Renderer renderer; 
    private ConfigChooser configChooser;
    private ContextFactory contextFactory;
    private WindowSurfaceFactory surfaceFactory;
    private boolean surfaceCreated;
    public SurfaceHolder surfaceHolder;            
    private boolean firstRender = true;
    // 0 = render when dirty, 1 = render continuously
    private int renderMode = 1;
    private int width = 0;
    private int height = 0;

    GLThread(GLWallpaperService.Renderer renderer, ConfigChooser configChooser, ContextFactory contextFactory, WindowSurfaceFactory surfaceFactory, GLThreadConfig config)
    {
    	this.renderer = renderer;
    	this.configChooser = configChooser;
    	this.contextFactory = contextFactory;
    	this.surfaceFactory = surfaceFactory;
    }
    
	private Runnable takeEvent()
	{
		synchronized(this)
		{ 
			if( eventQueue.size() <= 0 ) return null;
			return eventQueue.remove(0);
		}
	}
	
	private void guardedRun() throws InterruptedException
	{
		eglHelper = new EglHelper( configChooser, contextFactory, surfaceFactory, null );			
		GL10 gl = null;
		boolean createEglContext = false;
		boolean createEglSurface = false;
		boolean createGLInterface = true;
		boolean sizeChanged = true;
		boolean runEvents = false;
		int frameWidth = 0;
		int frameHeight = 0;
		
		try
		{
			renderLoop:
			while (!shouldExit())
			{
				synchronized (lock)
				{
					createEglContext = false;
					while(true)
					{
						// With no surface, the context is released only once, and notifyAll wakes
						// surfaceDestroyed.
						if( !surfaceCreated )
						{
							if( !contextReleased )
							{
								releaseEglContext();
								contextReleased = true;
								lock.notifyAll();
							}
						}else if (!eglHasContext)
						{
							if( lock.tryAcquire(this))
							{
								eglHasContext = true;
								createEglContext = true;
								eglHelper.start();
								firstRender = true;
							}
						}
						if (finished)
						{
							return;
						}
						// A requested render breaks out to run queued events rather than draw;
						// frameWidth and frameHeight are set to 0, so no frame is drawn on this
						// pass.
						if (renderRequested)
						{
							runEvents = true;
							renderRequested = false;
							createEglSurface = false;
							frameWidth = 0;
							frameHeight = 0;
							break;
						}
						// In render mode 0 only one frame is drawn after a resume, a resize or a
						// new context, because firstRender gates it.
						if (!paused &&  surfaceCreated && eglHasContext	&& width > 0 && height > 0 && (firstRender || renderMode == 1))
						{
							runEvents = false;
							frameWidth = width;
							frameHeight = height;
							// The field is copied and cleared under the lock, so a resize arriving
							// later sets it again for the next pass.
							createEglSurface = this.sizeChanged;
							this.sizeChanged = false;
							firstRender = false;
							if( surfaceCreated )
							{
								// After a context release the surface must be recreated, and
								// notifyAll wakes any waiter.
								if( contextReleased )
								{
									contextReleased = false;
									createEglSurface = true;
									lock.notifyAll();
								}
							}
							break;
						}
						GLWallpaperService.logger.info("GLThreadwaiting tid="+getId());
						lock.wait();
					}
				}
				if( runEvents )
				{
					while(true) 
					{
						Runnable event = takeEvent();
						// Once the queue is empty, the outer loop restarts and re-checks state
						// under the lock.
						if (event == null) { continue renderLoop; }
						event.run();
						if (shouldExit()) { return; }					
					}
				}
				// A new context always needs a new surface and a fresh onSurfaceCreated call.
				if (createEglContext)
				{
					createGLInterface = true;
					createEglSurface = true;
				}

				if( createEglSurface )
				{
					// Recreating the surface sets the local sizeChanged, so onSurfaceChanged
					// always follows a new surface.
					gl = (GL10) eglHelper.createGL(surfaceHolder);
					sizeChanged = true;
				}

				if( createGLInterface )
				{
					renderer.onSurfaceCreated(gl, eglHelper.config);
					createGLInterface = false;
				}

				if( sizeChanged )
				{
					renderer.onSurfaceChanged(gl, frameWidth, frameHeight);
					sizeChanged = false;
				}

				// Passes that only ran events leave the size at 0, so nothing is drawn or swapped.
				if((frameWidth > 0) && (frameHeight > 0))
				{
					renderer.onDrawFrame(gl);
					eglHelper.swap();
				}
			}
		}finally
		{
			// Runs on both return and interrupt, so the surface is destroyed and the helper
			// finished before the thread ends.
			synchronized (lock)
			{
				releaseEglContext();
				eglHelper.finish();
			}
		}
	}
	
	private boolean shouldExit()
	{
		synchronized (lock)
		{
			return finished;
		}
	}
	
	/**
	 * Only the surface is destroyed here, and the owner is released; the helper itself is finished
	 * in guardedRun's finally block.
	 */
	private void releaseEglContext()
	{
		if (eglHasContext)
		{
			eglHasContext = false;
			eglHelper.destroySurface();
			lock.releaseOwner(this);
		}
	}

	private class ThreadManager
	{
		public synchronized void releaseOwner(GLThread thread)
		{
			if (eglOwner == thread)
			{
				eglOwner = null;
			}
			this.notifyAll();
		}
		
		public synchronized void threadExiting(GLThread thread)
		{ 
			GLWallpaperService.logger.info("GLThreadexiting tid="+thread.getId());
			thread.finished = true;
			if (eglOwner == thread)
			{
				eglOwner = null;
			}
			notifyAll();
		}

		public synchronized boolean tryAcquire(GLThread thread)
		{
			if( (eglOwner == thread) || (eglOwner == null) )
			{
				eglOwner = thread;
				notifyAll();
				return true;
			}
			return false;
		}
	}

    public void onPause()
    {
    	synchronized(lock)
    	{
            paused = true;
            lock.notifyAll();
        }
    }

    public void onResume()
    {
    	synchronized(lock)
    	{
            paused = false;
            // Setting firstRender lets render mode 0 draw one frame after resuming.
            firstRender = true;
            lock.notifyAll();
        }
    }

    public void onWindowResize(int width, int height)
    {
    	synchronized(lock)
    	{
            this.width = width;
            this.height = height; 
            sizeChanged = true;            
            // Guarantees one frame at the new size even in render mode 0.
            firstRender = true;
            lock.notifyAll();
        }
    }

    public void requestExitAndWait()
    {
    	synchronized(lock)
    	{
    		this.finished = true;
    		this.lock.notifyAll();
    	}

    // Wait for thread to exit
    	try 
    	{
    		// If the caller is interrupted while joining, its interrupt flag is restored and the
    		// method returns without waiting further.
    		this.join();
    	} catch (InterruptedException e) 
    	{
    		Thread.currentThread().interrupt();
    	}
    }

    public void setRenderMode(int renderMode)
    {
    	if ( (renderMode < 0) || (renderMode > 1) )
    	{
    		throw new IllegalArgumentException("renderMode");
    	}
        synchronized(lock)
        {
            this.renderMode = renderMode;
            // Only continuous mode wakes the thread; switching to mode 0 leaves nothing new to
            // draw.
            if(renderMode == 1)
            	lock.notifyAll();
        }
    }

    public void surfaceCreated(SurfaceHolder holder)       
    {
    	surfaceHolder = holder;
    	synchronized(lock)
    	{
       		GLWallpaperService.logger.info("GLThreadsurfaceCreated tid="+this.getId());
            surfaceCreated = true;
            lock.notifyAll();
        }
    }

    public void surfaceDestroyed()
    {
    	synchronized(lock)
    	{
    		GLWallpaperService.logger.info("GLThreadsurfaceDestroyed tid="+this.getId());
            surfaceCreated = false;
            lock.notifyAll();
            // The wait also ends if the thread has died or finished, since then nothing will set
            // contextReleased.
            while((!contextReleased) && isAlive() && (!finished))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                	Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    @Override
	public void run()
	{
		setName("GLThread " + getId());
		GLWallpaperService.logger.info("GLThreadstarting tid="+getId());
		try
		{
			guardedRun();
		}
		catch (InterruptedException e)
		{
			// fall through and exit normally
		}
		finally
		{
			// Marks the thread finished and notifies, which releases any surfaceDestroyed caller
			// still waiting.
			lock.threadExiting(this);
		}
	}
}
