package com.ObbeDex.LWP;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -B test -Dtest=Launch): does the host's part. It launches the activity and gives
 * its view a phone-sized surface, then runs the live wallpaper's engine as the wallpaper host
 * would, then hides and destroys both. It prints the app's log and the calls that reached the
 * native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Sends the app's log to standard output.
        ShadowLog.stream = System.out;

        ActivityController<ObbeDex> activity = Robolectric.buildActivity(ObbeDex.class).create().start().resume().visible();
        // Expects a GLSurfaceView as the first child of the content view. The cast fails
        // otherwise.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // No real surface exists here, so the holder callbacks are made directly, for a 1080 by
        // 1920 screen.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        // Gives the GL thread time to draw some frames. The number of frames printed varies with
        // timing.
        Thread.sleep(300);
        view.surfaceDestroyed(view.getHolder());
        activity.pause().stop();
        // Reading the journal drains it, so each section holds only the calls since the previous
        // print.
        print("activity", NativeEngine.calls());

        ServiceController<ObbeDexLive> service = Robolectric.buildService(ObbeDexLive.class).create();
        WallpaperService.Engine engine = service.get().onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // onCreateEngine does not call onCreate, so the test does it as the host would.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        Thread.sleep(300);
        print("wallpaper", NativeEngine.calls());

        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        service.destroy();
        activity.destroy();
        print("closing", NativeEngine.calls());
    }

    /** Prints the engine's journal, a run of the same call as one line with its count. */
    private static void print(String part, String calls) {
        System.out.println("== engine calls: " + part);
        String[] lines = calls.split("\n");
        // For example, lines a, a, b print as "a (x2)" and then "b".
        for (int i = 0, run = 1; i < lines.length; i += run) {
            run = 1;
            while (i + run < lines.length && lines[i + run].equals(lines[i])) run++;
            System.out.println("   " + lines[i] + (run > 1 ? "   (x" + run + ")" : ""));
        }
    }
}
