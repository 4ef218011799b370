package com.ObbeDex.LWP;

import static com.ObbeDex.LWP.Host.assertInOrder;
import static com.ObbeDex.LWP.Host.calls;
import static com.ObbeDex.LWP.Host.callsUntil;
import static com.ObbeDex.LWP.Host.only;
import static com.ObbeDex.LWP.Host.reading;
import static com.ObbeDex.LWP.Host.touch;
import static com.ObbeDex.LWP.Host.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import engine.NativeEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The live wallpaper, its engine created and driven as the wallpaper host does. */
@RunWith(RobolectricTestRunner.class)
public class ObbeDexLiveTest {
    private static final int POINTER_2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private ObbeDexLive service;
    private ObbeDexLive.WallpaperEngine engine;
    private SurfaceHolder holder;

    @Before
    public void createEngine() {
        // Clears the journal and the GL recording so a test does not see the calls of the one
        // before it.
        NativeEngine.reset();
        RecordingGLES20.calls.clear();
        service = Robolectric.setupService(ObbeDexLive.class);
        engine = (ObbeDexLive.WallpaperEngine) service.onCreateEngine();
        holder = engine.getSurfaceHolder();
    }

    @After
    public void destroyEngine() {
        // Also runs after tests that already destroyed the engine, so a second onDestroy must be
        // harmless.
        engine.onDestroy();
    }

    /**
     * Same order as the host: create, surface, size, then show.
     */
    private void show(int width, int height) {
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    private static List<String> callsAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return calls();
    }

    @Test
    public void engineDrawsContinuouslyOnItsGLThreadWhileItHasASurfaceAndIsShown() throws Exception {
        show(1080, 1920);
        assertInOrder(callsUntil("RenderScene 1"), "InitView", "SetInt 2 1080", "SetInt 3 1920");
        // The previous wait drained the journal, so this waits for another frame, showing that
        // drawing goes on.
        callsUntil("RenderScene 1");

        engine.onVisibilityChanged(false);
        // Drains frames queued before the pause took effect. The following 200 ms must have none.
        callsAfter(100);
        assertFalse(callsAfter(200).contains("RenderScene 1"));
        engine.onVisibilityChanged(true);
        callsUntil("RenderScene 1");

        engine.onSurfaceDestroyed(holder);
        callsAfter(100);
        assertFalse(callsAfter(200).contains("RenderScene 1"));
        engine.onSurfaceCreated(holder);
        assertInOrder(callsUntil("RenderScene 1"), "InitView", "RenderScene 1");

        engine.onDestroy();
        // ReleaseView must already be in the journal when onDestroy returns.
        assertTrue(calls().contains("ReleaseView"));
        assertFalse(callsAfter(200).contains("RenderScene 1"));
    }

    @Test
    public void withoutTheEngineItDrawsThePictureForTheSurfacesOrientation() {
        // Init answering 0 keeps the engine from being set up, so the renderer draws on its own.
        NativeEngine.answer("Init", 0);
        show(1080, 1920);
        waitFor(() -> RecordingGLES20.calls.contains("glDrawArrays 5 0 4"));
        assertFalse(engine.renderer.nativeMode);
        assertEquals("glTexImage2D 64x64 1e4a8c", RecordingGLES20.calls.get(0));
        int portrait = engine.renderer.textureId;

        // Swapping width and height makes the surface landscape. The portrait texture must be
        // deleted and a new one uploaded.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        waitFor(() -> RecordingGLES20.calls.contains("glTexImage2D 64x64 2e8b57"));
        assertTrue(RecordingGLES20.calls.contains("glDeleteTextures " + portrait));
        assertFalse(calls().contains("RenderScene 1"));
    }

    @Test
    public void initialiseSetsUpTheEngineWhichThenDrawsTheScene() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Points the package at the zip from packageFile, so initialise extracts its assets.
        info.sourceDir = Host.packageFile().getPath();
        show(1080, 1920);
        // The assets/ prefix is stripped under files/, and the entry outside assets/ is not
        // written.
        assertEquals("fish", Files.readString(new File(info.dataDir, "files/fish/a.txt").toPath()));
        assertFalse(new File(info.dataDir, "files/raw/b.txt").exists());
        assertInOrder(callsUntil("RenderScene 1"), "Init 1", "SetWritePath " + info.dataDir + "/",
                "SetReadPath " + info.dataDir + "/files/", "SetInt 2 320", "SetInt 3 470",
                "InitApplication 1 FISH", "InitView", "SetInt 2 1080", "SetInt 3 1920",
                "SetWallpapperOrientation", "RenderScene 1");

        // In landscape the same two SetInt values arrive with 3 before 2.
        RuntimeEnvironment.setQualifiers("+land");
        service.initialise();
        assertInOrder(calls(), "SetInt 3 470", "SetInt 2 320", "InitApplication 1 FISH");

        // A RenderScene answer of 0 must lead to QuitApplication and to this process being killed.
        NativeEngine.answer("RenderScene", 0);
        callsUntil("QuitApplication");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        engine.onDestroy();
        assertTrue(calls().contains("ReleaseView"));
    }

    @Test
    public void sensorReadingsReachTheEngineOnlyWhileShown() {
        ShadowSensorManager sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        engine.onCreate(holder);
        engine.onVisibilityChanged(true);
        // Showing twice must not register a second listener.
        engine.onVisibilityChanged(true);
        assertEquals(1, sensors.getListeners().size());
        calls();

        sensors.sendSensorEventToListeners(reading(accelerometer, 1, 2, 3));
        sensors.sendSensorEventToListeners(reading(magnetic, 4, 5, 6));
        // Each reading is preceded by SetRotation 0.
        assertEquals(asList("SetRotation 0", "SetAccel 1 2 3", "SetRotation 0", "SetOrient 4 5 6"),
                only(calls(), "SetRotation", "SetAccel", "SetOrient"));

        engine.onVisibilityChanged(false);
        assertFalse(sensors.hasListener(engine));
        // Once hidden, even a direct call reaches nothing.
        engine.onSensorChanged(reading(accelerometer, 1, 2, 3));
        assertEquals(asList(), only(calls(), "SetRotation", "SetAccel"));

        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertFalse(sensors.hasListener(engine));
    }

    @Test
    public void inNativeModeDragAndPinchReachTheEngine() {
        engine.onCreate(holder);
        // Drains the calls from setup so only touch calls are compared.
        calls();
        Host.dragAndPinch(engine::onTouchEvent);
        assertEquals(Host.DRAG_AND_PINCH_CALLS, only(calls(), "sTouch", "SetTouch"));
    }

    @Test
    public void touchesNeedNativeModeAndAPinchNeedsFingersMoreThan10PxApart() {
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        assertEquals(asList(), only(calls(), "sTouch", "SetTouch"));

        engine.onCreate(holder);
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The second finger is sqrt(6² + 8²) = 10 px away, not more than 10, so no pinch starts
        // and the move adds nothing.
        engine.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_2, 100, 200, 106, 208));
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
        assertEquals(asList("sTouch 1 100 200", "sTouch 1 100 200"), only(calls(), "sTouch"));
    }

    /** A wallpaper that keeps the commands that reach its hook. */
    public static class CommandedLive extends ObbeDexLive {
        final List<Integer> handled = new CopyOnWriteArrayList<>();

        @Override
        public void handleCommand(int cmd) {
            handled.add(cmd);
        }
    }

    @Test
    public void polledCommandsFrom200ReachTheHook() throws Exception {
        CommandedLive live = Robolectric.setupService(CommandedLive.class);
        WallpaperService.Engine commanded = live.onCreateEngine();
        // 150 is below 200 and never reaches the hook. 203 arrives as 3.
        NativeEngine.answer("getCmd", 150);
        commanded.onCreate(commanded.getSurfaceHolder());
        Thread.sleep(5500);
        assertEquals(asList(), live.handled);

        NativeEngine.answer("getCmd", 203);
        waitFor(() -> !live.handled.isEmpty());
        assertEquals(asList(3), live.handled);
        commanded.onDestroy();
    }

    @Test
    public void pollingStopsWhenInitialisationFailsAndWhenTheServiceIsDestroyed() throws Exception {
        // If polling ran, getCmd would deliver 3 to the hook.
        NativeEngine.answer("getCmd", 203);
        NativeEngine.answer("InitApplication", 0);
        CommandedLive failed = Robolectric.setupService(CommandedLive.class);
        WallpaperService.Engine failedEngine = failed.onCreateEngine();
        failedEngine.onCreate(failedEngine.getSurfaceHolder());
        failedEngine.onDestroy();

        NativeEngine.answer("InitApplication", 1);
        CommandedLive destroyed = Robolectric.setupService(CommandedLive.class);
        // Two engines are created and destroyed on the same service before the service itself is
        // destroyed.
        for (int i = 0; i < 2; i++) {
            WallpaperService.Engine next = destroyed.onCreateEngine();
            next.onCreate(next.getSurfaceHolder());
            next.onDestroy();
        }
        destroyed.onDestroy();
        // Waits 5.5 s, during which no command may reach either hook.
        Thread.sleep(5500);
        assertEquals(asList(), failed.handled);
        assertEquals(asList(), destroyed.handled);
    }
}
