/*
 * Live wallpaper service. Its initialise loads the native PVRShell library, copies the package's
 * assets/ entries into the app's files directory, passes paths and screen size to native code,
 * starts the native application and then switches the renderer to native mode. A Timer polls
 * getCmd every 4 s and passes values of 200 or more, minus 200, to handleCommand. The nested
 * WallpaperEngine owns a LinesRenderer and forwards accelerometer and magnetic-field readings
 * while visible. In native mode it also turns touches into drag and pinch calls. initialise reads
 * engine.renderer, so onCreateEngine must have run first.
 */
package com.ObbeDex.LWP;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import render.egl.GLWallpaperService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/****************************************************************************
 Class ObbeDexLive
****************************************************************************/

public class ObbeDexLive extends GLWallpaperService {

    /**
     * Passed to initialiseNative, which uses it only in a debug log line.
     */
    String label;
    private int mode = 0;
    private int previousMode = -1;

    boolean active = true;

    public long updateIntervalMs = 30;

    private float [] accelBuffer = new float[3];
    private float [] orientBuffer = new float[3];

    public float [] viewMatrix = new float[16];
    public float [] projectionMatrix = new float[16];

    private float [] touchBuffer = new float[3];
    int touchCount = 0;
    int pendingCount = 0;

    /**
     * Set true only at the end of initialiseNative, after every step has succeeded; any exception
     * leaves it false.
     */
    public boolean initialised = false;

    private Timer commandTimer = null;

    /**
     * Runs on the Timer's thread. Values below 200 are dropped; for example, 205 calls
     * handleCommand(5).
     */
    private void dispatchCommand () {
        int cmd;

        cmd = getCmd();
        if (cmd >= 200) {
            handleCommand (cmd - 200);
        }
    }

    /**
     * Does nothing here; an override receives the command value already reduced by 200.
     */
    public void handleCommand (int cmd) {
    }

    public static native int     getCmd ();

    /**
     * If initialiseNative throws, nativeMode stays false and the renderer keeps using the Java
     * path.
     */
    @Override
    public void initialise () {
        initialiseNative (label);

        engine.renderer.nativeMode = true;
    }

    /**
     * Steps run in this order: library load and Init, then paths and asset extraction, then screen
     * size, then InitApplication, which starts with the files already on disk.
     */
    protected void initialiseNative (String label) {
        ApplicationInfo ai = getApplication().getApplicationInfo ();

        if (debug) GLWallpaperService.logger.info ("xCreating " + label);

        if (debug) GLWallpaperService.logger.info (">" + ai.dataDir + "/lib/libPVRShell.so");
        // The library has to be loaded before the first native call, Init; until then, calls to
        // the native methods fail.
        System.loadLibrary("PVRShell");
        if(Init (1) == 0)
        {
            if (debug) GLWallpaperService.logger.info ("Failed to initialise PVRShell");
            throw (new RuntimeException("Failed to initialise PVRShell"));
        }

        // Starts polling 5 s after start-up and repeats every 4 s on the Timer's own background
        // thread. It replaces the timer of an earlier engine, and stops if initialisation fails.
        if (commandTimer != null) commandTimer.cancel();
        commandTimer = new Timer ();
        commandTimer.schedule(new TimerTask () {
            @Override
            public void run () {
                dispatchCommand ();
            }
        }, 5000, 4000);

        // extract the packaged assets into the files directory
        int size;
        byte[] buffer = new byte[2048];
        FileInputStream inf;
        ZipInputStream zinf = null;
        BufferedOutputStream outf = null;
        File outFile;
        FileOutputStream outfs;

        // <dataDir>/files/ is both the read path given to native code and the target of the copy.
        String fullPackageName = ai.dataDir + "/files/";
        SetWritePath (ai.dataDir + "/");
        SetReadPath (fullPackageName);

        try
        {
            // sourceDir is the installed package file, read here as a zip.
            inf = new FileInputStream(ai.sourceDir);
            zinf = new ZipInputStream(new BufferedInputStream(inf));

            while (true)
            {
                ZipEntry ze= zinf.getNextEntry();
                if(ze == null) break;

                String name= ze.getName();
                // Only entries under assets/ are written; the loop skips the others without
                // reading their data.
                if(name.startsWith("assets/"))
                {
                    String name1;

                    // For example, assets/a/b becomes <dataDir>/files/a/b.
                    name1= name.replaceFirst("assets/", fullPackageName);

                    if (debug) GLWallpaperService.logger.info ("xCreating " + name1);
                    outFile= new File(name1);
                    // Creates any missing folders; an existing file is overwritten, because
                    // FileOutputStream truncates it.
                    outFile.getParentFile().mkdirs();
                    outFile.createNewFile();
                    outfs= new FileOutputStream(outFile);
                    outf= new BufferedOutputStream(outfs, buffer.length);
                    while(true)
                    {
                        // -1 marks the end of the current entry, not of the archive.
                        size= zinf.read(buffer, 0, buffer.length);
                        if(size == -1) break;
                        outf.write(buffer, 0, size);
                    }
                    outf.flush();
                    outf.close();
                }
            }
            zinf.close();
            inf.close();
        }
        catch (IOException ex)
        {
            // A read or write error aborts initialisation, so native code never runs on missing or
            // truncated assets.
            commandTimer.cancel();
            throw (new RuntimeException("Failed to extract assets", ex));
        }
        finally
        {
            // Closes what an error left open. Closing a stream again does nothing.
            try
            {
                if (zinf != null) zinf.close();
                if (outf != null) outf.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics ();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay ().getMetrics(displayMetrics);
        Rect v = new Rect ();
        int x = displayMetrics.widthPixels;
        int y = displayMetrics.heightPixels;

        if (debug) GLWallpaperService.logger.info ("DisplayMetrics " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        if (debug) GLWallpaperService.logger.info ("getDecorView2 " + v.left + " " + v.top + " " + v.right + " " + v.bottom + " ");

        if (debug) GLWallpaperService.logger.info ("xy " + x + " " + y);

        // For example, 1080x1920 sets slot 2 to 1080 and slot 3 to 1920, and a 1920x1080 reading
        // gives the same values.
        if(x < y)
        {
            if (debug) GLWallpaperService.logger.info ("O1!");

            SetInt(2,x);
            SetInt(3,y);
        }
        else
        {
            if (debug) GLWallpaperService.logger.info ("O2!");

            SetInt(3,x);
            SetInt(2,y);
        }

        if (debug) GLWallpaperService.logger.info (">> InitApplication");
        // false aborts setup with the timer cancelled, so no polling follows a failed start.
        if(!InitApplication (1, "FISH"))
        {
            if (debug) GLWallpaperService.logger.info ("Failed to initialise application");
            commandTimer.cancel();
            throw (new RuntimeException("Failed to initialise application"));
        }
        if (debug) GLWallpaperService.logger.info ("<< InitApplication");

        if (debug) GLWallpaperService.logger.info ("@ </initialise()>");

        initialised = true;
    }

    /**
     * Static JNI entry points in libPVRShell; they can be called only after the loadLibrary call
     * above.
     */
    public static native int Init(int nMode);
    public static native boolean  SetReadPath(String s);
    public static native boolean  SetWritePath(String s);
    public static native boolean  InitApplication (int flags, String options);
    public static native boolean  InitView();
    public static native boolean  QuitApplication ();
    public static native int      RenderScene (int flags);
    public static native boolean  ReleaseView();
    public static native boolean  SetInt(int cmd,int value);

    public static native int     sTouch(int m,float x,float y);
    public static native void    SetTouch (float x,float y, boolean down);
    public static native void    SetAccel (float x,float y, float z);
    public static native void    SetOrient (float x,float y, float z);
    public static native void    SetRotation (int rotation);
    public static native void    SetWallpapperOrientation();

    /**
     * Gates most info logging; it is true, so the gated messages are logged.
     */
    public static boolean debug = true;

    /**
     * Latest engine from onCreateEngine; initialise reaches the renderer through it.
     */
    WallpaperEngine engine;

    /**
     * Each call builds a new engine with its own LinesRenderer and replaces the engine field, so
     * initialise affects only the latest engine.
     */
    @Override
    public WallpaperService.Engine onCreateEngine() {

        Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        engine = new WallpaperEngine(this,
                getSharedPreferences("ObbeDex", Context.MODE_PRIVATE));

        Log.e("EngineW","@ </onCreateEngine()>");

        return engine;
    }

    @Override
    public void onDestroy () {
        if (debug) GLWallpaperService.logger.info ("onDestroy()0");

        super.onDestroy();

        // Stops the polling so dispatchCommand no longer runs once the service is gone.
        if (commandTimer != null) commandTimer.cancel();

        if (debug) GLWallpaperService.logger.info ("onDestroy()1");
    }

    /****************************************************************************
     Class WallpaperEngine
     ****************************************************************************/

    class WallpaperEngine extends BaseEngine implements SensorEventListener {

        Context context;
        Display display;
        LinesRenderer renderer = null;
        Sensor accelSensor, orientSensor;
        SensorManager sensorManager = null;

        /**
         * Running pan and zoom transform; savedMatrix holds it at gesture start, so each move
         * applies an offset from that start instead of adding up.
         */
        Matrix touchMatrix = new Matrix();
        Matrix savedMatrix = new Matrix();

        PointF touchStart = new PointF();
        PointF pinchCenter = new PointF();
        /**
         * Finger distance when the second finger goes down, used as the divisor for pinch scale;
         * pinch mode starts only when it is above 10.
         */
        float pinchDistance = 1f;

        /**
         * Average of pointers 0 and 1, so the event needs at least two pointers.
         */
        private void midpoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * Distance between pointers 0 and 1; for example, (0,0) and (30,40) give 50.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * 0 is idle, 1 a one-finger drag and 2 a pinch; the same numbers go to sTouch as its first
         * argument.
         */
        int touchMode = 0; // signifies touch modes for pan etc.


        /**
         * Prevents registering twice and unregistering what was never registered.
         */
        boolean sensorsOn = false;
        boolean touchEnabled = false;

        @Override
        public void setSensorsActive (boolean active) {
            if (active) {
                GLWallpaperService.logger.info ("@ > startSensors");

                startSensors ();
            } else {
                GLWallpaperService.logger.info ("@ > stopSensors");

                stopSensors ();
            }
        }

        public int getDisplayRotation () {
            return (((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
        }

        /**
         * Registers for accelerometer and magnetic-field events at UI rate; orientSensor holds the
         * magnetic-field sensor. Repeat calls do nothing until stopSensors.
         */
        public void startSensors () {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }

            if (!sensorsOn) {
                GLWallpaperService.logger.info ("@ startSensors");

                accelSensor = sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
                orientSensor = sensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD);

                sensorManager.registerListener (this, accelSensor, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener (this, orientSensor, SensorManager.SENSOR_DELAY_UI);

                sensorsOn = true;
            }
        }

        /**
         * Does nothing before the first startSensors, because sensorManager is still null then.
         */
        public void stopSensors () {
            if (sensorManager == null) {
                return;
            }

            if (sensorsOn) {
                GLWallpaperService.logger.info ("@ stopSensors");

                sensorManager.unregisterListener (this, accelSensor);
                sensorManager.unregisterListener (this, orientSensor);

                sensorsOn = false;
            }
        }
        /**
         * The renderer starts in Java mode; initialise later switches it to native.
         */
        public WallpaperEngine(Context context,
                               SharedPreferences prefs) {

            this.context = context;
            renderer = new LinesRenderer(context);

            setRenderer(renderer);
            setMode(1);

            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }

        /**
         * Unregisters the sensors, then releases the native view when in native mode; renderer is
         * set to null afterwards.
         */
        @Override
        public void onDestroy () {
            GLWallpaperService.logger.info ("@ > onDestroy!!!!");

            super.onDestroy ();

            stopSensors();

            if (renderer != null) {
                renderer.release();
            }

            renderer = null;
        }

        @Override
        public void onAccuracyChanged (Sensor sensor, int accuracy) {

        }

        /**
         * Ignored while the wallpaper is not visible. Each event first sends the current display
         * rotation, so the rotation is refreshed as often as the sensors report.
         */
        @Override
        public void onSensorChanged (SensorEvent event) {
            if (!visible) {
                return;
            }

            SetRotation (this.getDisplayRotation());
            int t = event.sensor.getType ();

            if (t == Sensor.TYPE_ACCELEROMETER) {
                float [] values = event.values;
                SetAccel (values[0], values[1], values[2]);
            } else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
                float [] values = event.values;
                SetOrient (values[0], values[1], values[2]);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        /**
         * In Java mode the event only goes to the base engine. In native mode, a down sends mode 1
         * with the point and a move sends mode 1 with the point or mode 2 with the scale given
         * twice. An up or pointer up sends 0, and SetTouch then receives the primary point on each
         * event.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            if(renderer.nativeMode == false)
            {
                super.onTouchEvent (event);
                return;
            }

            boolean down = true;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(touchMatrix);
                    touchStart.set (event.getX(), event.getY());
                    touchMode = 1;
                    sTouch(1,event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // For example, fingers 120 px apart exceed 10, so a pinch starts with 120 as
                    // its baseline.
                    pinchDistance = spacing(event);
                    if (pinchDistance > 10f ) {
                        savedMatrix.set(touchMatrix);
                        midpoint(pinchCenter, event);
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    sTouch(0,event.getX(), event.getY());
                    break;
                // Lifting either pinch finger ends the gesture; the remaining finger does not drag
                // until a new down.
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    sTouch(0,event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        touchMatrix.set(savedMatrix);
                        // Offset from where the finger went down, applied to the matrix saved at
                        // that moment.
                        touchMatrix.postTranslate(event.getX() - touchStart.x, event.getY()
                                - touchStart.y);
                        sTouch(touchMode,event.getX(), event.getY());
                    } else if (touchMode == 2) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            touchMatrix.set(savedMatrix);
                            // For example, a baseline of 120 and a current distance of 180 give a
                            // scale of 1.5.
                            float scale = (newDist / pinchDistance);
                            sTouch(touchMode,scale,scale);
                            touchMatrix.postScale(scale, scale,pinchCenter.x, pinchCenter.y);
                        }
                    }
                    break;
            }

            // Only ACTION_UP itself reports false; every other action, including pointer up,
            // reports down.
            SetTouch (event.getX(),event.getY(), event.getAction() == MotionEvent.ACTION_UP ? false : down);

            super.onTouchEvent(event);
        }
    }

}        //end of public class ObbeDexLive
