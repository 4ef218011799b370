package render.egl;

import static com.ObbeDex.LWP.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the wallpaper's drawing rests on. */
@RunWith(RobolectricTestRunner.class)
public class GLThreadTest {

    /** Counts the renderer's callbacks. */
    static class Counting implements GLWallpaperService.Renderer {
        /**
         * Atomic and volatile because the GL thread writes these callbacks' results while the test
         * thread polls them.
         */
        final AtomicInteger created = new AtomicInteger();
        final AtomicInteger drawn = new AtomicInteger();
        volatile int width;

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            created.incrementAndGet();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
        }

        public void onDrawFrame(GL10 gl) {
            drawn.incrementAndGet();
        }
    }

    private static void assertNoFrames(AtomicInteger drawn) throws InterruptedException {
        Thread.sleep(50);
        int before = drawn.get();
        Thread.sleep(150);
        assertEquals(before, drawn.get());
    }

    @Test
    public void framesStopWhilePausedOrWithoutASurfaceAndStopForGoodOnExit() throws Exception {
        Counting renderer = new Counting();
        GLThread thread = new GLThread(renderer, new BaseConfigChooser.Rgb565ConfigChooser(true),
                new LoggingContextFactory(), new RetryingWindowSurfaceFactory(), null);
        thread.start();
        thread.surfaceCreated(null);
        thread.onWindowResize(100, 200);
        // More than two frames shows that the loop keeps drawing, not only that a first frame
        // came.
        waitFor(() -> renderer.drawn.get() > 2);

        thread.onPause();
        assertNoFrames(renderer.drawn);
        // Read after the quiet check, so any later frame proves that onResume restarted drawing.
        int paused = renderer.drawn.get();
        thread.onResume();
        waitFor(() -> renderer.drawn.get() > paused);

        thread.surfaceDestroyed();
        assertNoFrames(renderer.drawn);
        assertEquals(1, renderer.created.get());
        thread.surfaceCreated(null);
        // A new surface brings a second onSurfaceCreated, while destroying the old one alone left
        // the count at 1.
        waitFor(() -> renderer.created.get() == 2 && renderer.drawn.get() > paused + 1);

        thread.requestExitAndWait();
        // requestExitAndWait returns only once the thread has ended, which isAlive confirms.
        assertFalse(thread.isAlive());
    }

    @Test
    public void whenDirtyItDrawsOneFrameAfterEachResizeAtTheNewSize() throws Exception {
        Counting renderer = new Counting();
        GLThread thread = new GLThread(renderer, new BaseConfigChooser.Rgb565ConfigChooser(true),
                new LoggingContextFactory(), new RetryingWindowSurfaceFactory(), null);
        // In mode 0 the test expects one frame per resize and none in between, unlike the
        // continuous drawing of the first test.
        thread.setRenderMode(0);
        thread.start();
        thread.surfaceCreated(null);
        thread.onWindowResize(100, 200);
        waitFor(() -> renderer.drawn.get() == 1);
        assertNoFrames(renderer.drawn);

        thread.onWindowResize(300, 200);
        // Waiting for width 300 as well shows that the second frame came after the resize and at
        // its size.
        waitFor(() -> renderer.drawn.get() == 2 && renderer.width == 300);
        assertNoFrames(renderer.drawn);
        thread.requestExitAndWait();
    }

    /**
     * ComponentConfigChooser is created through an empty anonymous subclass. The arguments are the
     * bit sizes asked for red, green, blue, alpha, depth and stencil.
     */
    private static BaseConfigChooser.ComponentConfigChooser chooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        return new BaseConfigChooser.ComponentConfigChooser(red, green, blue, alpha, depth, stencil) {};
    }

    @Test
    public void configChoiceNeedsTheDepthAndStencilThenTakesTheClosestColours() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLConfig[] all = new EGLConfig[4];
        egl.eglGetConfigs(display, all, 4, new int[1]);

        assertSame(all[0], new BaseConfigChooser.Rgb565ConfigChooser(true).chooseConfig(egl, display));
        // Stencil 8 leaves only index 1, so that config wins even though its colours are far from
        // 5-6-5.
        assertSame(all[1], chooser(5, 6, 5, 0, 16, 8).selectConfig(egl, display, all));
        // Index 3 is the only config with alpha 0 to go with 8-bit red, green and blue, so its
        // colour distance is zero.
        assertSame(all[3], chooser(8, 8, 8, 0, 0, 0).selectConfig(egl, display, all));
        // Indexes 1 and 2 both match 8-8-8-8 exactly, and the test expects the earlier one, index
        // 1.
        assertSame(all[1], chooser(8, 8, 8, 8, 0, 0).selectConfig(egl, display, all));
        // No config has depth 32, so choosing throws instead of returning a config.
        assertThrows(IllegalArgumentException.class, () -> chooser(8, 8, 8, 8, 32, 0).chooseConfig(egl, display));
    }
}
