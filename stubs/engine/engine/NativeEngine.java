// The tests' side of the native engine's stand-in (stubs/engine/PVRShell.c), in the same library.
package engine;

public final class NativeEngine {
    static {
        System.loadLibrary("PVRShell");
    }

    /** The calls received since the last time, one line each: the call's name, its arguments. */
    public static native String calls();

    /** From now on, the named call answers this value. */
    public static native void answer(String name, long value);

    /** Forgets the values, texts, view state, answers and journal. */
    public static native void reset();
}
