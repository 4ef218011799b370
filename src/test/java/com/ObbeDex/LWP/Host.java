package com.ObbeDex.LWP;

import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.MotionEvent;

import engine.NativeEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.SensorEventBuilder;

/** What the tests do in the host's place, and how they read the engine's journal. */
public final class Host {

    /** The calls that reached the engine since the last look. */
    public static List<String> calls() {
        return new ArrayList<>(Arrays.asList(NativeEngine.calls().split("\n")));
    }

    /** The calls from now until the given one has arrived. */
    public static List<String> callsUntil(String call) {
        List<String> calls = new ArrayList<>();
        // Each poll appends only the calls that arrived since the previous read, so the list
        // builds up without repeats.
        waitFor(() -> {
            calls.addAll(calls());
            return calls.contains(call);
        });
        return calls;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, about 500 checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Each of the expected calls is there, after the one before it. */
    public static void assertInOrder(List<String> calls, String... expected) {
        int from = 0;
        for (String call : expected) {
            // The search starts after the previous match. Other calls may come between, but a
            // repeated name needs a repeated occurrence.
            int at = calls.subList(from, calls.size()).indexOf(call);
            assertTrue(call + " missing, in order, from " + calls, at >= 0);
            from += at + 1;
        }
    }

    /** The calls whose name is one of those given. */
    public static List<String> only(List<String> calls, String... names) {
        List<String> result = new ArrayList<>();
        for (String call : calls) {
            // The name is the text before the first space, so "SetTouch 100 200 1" matches
            // "SetTouch".
            if (Arrays.asList(names).contains(call.split(" ")[0])) result.add(call);
        }
        return result;
    }

    /** What a drag, then a pinch from 100 to 150 px, then lifting both fingers send the engine. */
    public static final List<String> DRAG_AND_PINCH_CALLS = Arrays.asList("sTouch 1 100 200", "SetTouch 100 200 1",
            "sTouch 1 110 210", "SetTouch 110 210 1", "SetTouch 100 200 1", "sTouch 2 1.5 1.5", "SetTouch 100 200 1",
            "sTouch 0 100 200", "SetTouch 100 200 1", "sTouch 0 100 200", "SetTouch 100 200 0");

    public static void dragAndPinch(Consumer<MotionEvent> target) {
        // Puts pointer index 1 in the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        target.accept(touch(MotionEvent.ACTION_DOWN, 100, 200));
        target.accept(touch(MotionEvent.ACTION_MOVE, 110, 210));
        target.accept(touch(MotionEvent.ACTION_POINTER_DOWN | pointer2, 100, 200, 200, 200));
        // The fingers go from (100,200) and (200,200), 100 px apart, to 150 px apart. That is the
        // ratio 1.5 in "sTouch 2 1.5 1.5".
        target.accept(touch(MotionEvent.ACTION_MOVE, 100, 200, 250, 200));
        target.accept(touch(MotionEvent.ACTION_POINTER_UP | pointer2, 100, 200, 250, 200));
        target.accept(touch(MotionEvent.ACTION_UP, 100, 200));
    }

    /** A touch event with one pointer for each x, y pair. */
    public static MotionEvent touch(int action, float... xy) {
        // An odd trailing coordinate is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edge flags, source and flags are all 0, and
        // precision is 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    public static SensorEvent reading(Sensor sensor, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build();
    }

    /** A package file with one asset, fish/a.txt ("fish"), and one entry outside assets/. */
    public static File packageFile() throws IOException {
        File file = File.createTempFile("package", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("assets/fish/a.txt"));
            zip.write("fish".getBytes(StandardCharsets.UTF_8));
            // This entry is outside assets/, so tests can check that it is not extracted.
            zip.putNextEntry(new ZipEntry("res/raw/b.txt"));
            zip.write("b".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
