/*
 * An abstract Activity that runs a native rendering library: it loads the library, copies the
 * APK's asset files into the app's files directory, and passes screen size, orientation, keys,
 * touches and sensor readings to native methods. onCreate runs detectNaturalOrientation, then
 * initShell, then sets up the billing client and the rate prompt. Until initShell sets shellReady,
 * onResume only records resumePending, and a later sensor event creates or resumes the
 * PVRShellView. Sensor callbacks also act as the periodic tick that shows the install error
 * dialog, completes a pending native command and starts a purchase when the native side asks for
 * one. Timers started in initShell poll native command and install state on a background thread,
 * and purchases that are not yet acknowledged get acknowledged, after which the activity finishes.
 */
package com.telrozo.PVRShell;

import X.o_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ObbeDex.LWP.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import p.g_2;
import p.h_2;

public abstract class PVRShell extends Activity implements SensorEventListener
{
    /**
     * Gates most of the diagnostic Log calls in this class; the calls it gates log nothing while
     * it is false.
     */
    public static boolean debug = false;
    public static boolean debugExtra = false;
    private static String logTag = "PVRShell";
    /**
     * Static, so it outlives a single activity: it becomes 1 after the first successful
     * InitApplication in the process. A later initShell in the same process then sees 1 and gives
     * a short 50 ms vibration.
     */
    static int initState = 0;
    /**
     * pendingCmd is handed to doneCmd only while this is true. initShell sets it false each time
     * the shell starts.
     */
    static boolean cmdReady = false;
    static int cmdIndex = -1;
    /**
     * Static logging state shared by every instance in the process; onCreate swaps logHandler so
     * only one file handler stays attached to logger.
     */
    public static SimpleFormatter logFormatter;
    public static FileHandler logHandler;
    public static final Logger logger = Logger.getLogger(PVRShell.class.getName());
    public boolean enabled = false;
    Vibrator vibrator = null;
    boolean firstSensorEvent = true;
    /**
     * Refreshed from GetParam(1) after initialisation and again on every touch-down.
     */
    public long frameInterval = 30;
    SensorManager sensorManager = null;
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    public float[] rotationMatrix = new float[16];
    public float[] inclinationMatrix = new float[16];
    private float[] orientation = new float[3];
    /**
     * matrix is the gesture transform and savedMatrix its snapshot at gesture start; each move
     * rebuilds matrix from the snapshot, so offsets and scales are measured from the start of the
     * gesture rather than added up per event.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 a one-finger drag and 2 a pinch; the same value is passed as the mode
     * argument of sTouch during moves.
     */
    int touchMode = 0;
    PointF touchStart = new PointF();
    PointF pinchCenter = new PointF();
    /**
     * Finger spacing captured when the pinch starts; the pinch scale is the current spacing
     * divided by this value.
     */
    float oldDistance = 1.0f;
    PVRShellView view = null;
    boolean renderEnabled = true;
    /**
     * Guards sensor registration so each register is matched by one unregister; pollCommands also
     * does nothing while it is false.
     */
    boolean sensorsRunning = false;
    private int naturalOrientation = 1;
    /**
     * 1 when the device's natural orientation is landscape, 0 when it is portrait; set by
     * detectNaturalOrientation before initShell and passed to native code after init and on each
     * resume.
     */
    int deviceDefOrientation = 0;
    ActivityManager activityManager = null;
    /**
     * When true, the next onPause does not pause the view; every onPause resets it to false.
     */
    boolean skipViewPause = false;
    boolean viewCreated = false;
    boolean restartFlag = false;
    boolean firstStart = true;
    private Timer startupTimer;
    private Timer commandTimer;
    Timer installCheckTimer = null;
    /**
     * Set to 1 by checkInstallState; while nonzero, configuration is not saved and sensor data is
     * not forwarded to native code.
     */
    int installState = 0;
    /**
     * Set at the end of initShell; before that, touches and key-ups are not sent to native code,
     * and a resume is deferred through resumePending.
     */
    boolean shellReady = false;
    boolean restartPending = false;
    /**
     * Set to 1 in onCreate; the first pollCommands that runs while sensors are registered clears
     * it.
     */
    int firstPoll = 0;
    long startTime = 0;
    long lastUpdate = 0;
    long lastEventTime = -1;
    BillingClient billingClient;
    /**
     * Filled by the product details callback and read by startPurchase, which buys the first
     * entry.
     */
    List productDetailsList;
    /**
     * Registered with the billing client in onCreate; each purchase it receives goes to
     * handlePurchase, and a null list is skipped.
     */
    private g_2 purchasesUpdatedListener = new g_2() {
        @Override
        public void a(BillingResult billingResult, List list) {
            if (list != null) {
                for (Purchase purchase : (List<Purchase>) list) {
                    PVRShell.this.handlePurchase(purchase);
                }
            }
        }
    };
    Sensor accelerometer;
    Sensor magneticSensor;
    int retryCount = 0;
    /**
     * Recomputed on every onResume from the package of the current live wallpaper;
     * openWallpaperSettings and native code use it.
     */
    boolean lwpActive = false;
    /**
     * Set when onResume runs before shellReady; the next sensor event after shellReady creates or
     * resumes the view and clears it.
     */
    boolean resumePending = false;
    private String productId;
    int billingBound = 0;
    /**
     * Toggled between 0 and 1 by onStart and onStop.
     */
    int startedState = 0;
    int pendingCmd = 0;
    /**
     * 0 means nothing to do, 1 means show the install error dialog, 2 means finish the activity on
     * the next sensor event.
     */
    int errorState = 0;

    /**
     * Only purchases in the billing library's purchased state (1) are handled: native string 77 is
     * set, and an unacknowledged purchase is acknowledged with its token. A successful
     * acknowledgement reaches onAcknowledgeResponse, which finishes the activity, while an already
     * acknowledged purchase only sets the string.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            SetString(77, "invalid");
            if (!purchase.isAcknowledged()) {
                p.a_2 params = p.a_2.b().b(purchase.getPurchaseToken()).a();
                this.billingClient.acknowledgePurchase(params, result -> onAcknowledgeResponse(result));
            }
        }
    }

    /**
     * The native methods below are bound to the library that initShell loads; calling one before
     * System.loadLibrary has succeeded throws UnsatisfiedLinkError.
     */
    public static native boolean GetBool(long id);

    public static native long GetInt(long id);

    public static native long GetParam(long id);

    public static native long Init(int mode);

    public static native boolean InitApplication(long flags, String name);

    public static native boolean InitView();

    public static native long KeyDown(long keyCode);

    public static native void KeyPressed(long key);

    public static native boolean ReleaseView();

    public static native long RenderScene(long time);

    public static native void SaveConf();

    public static native long SetAccel(float x, float y, float z);

    public static native void SetDeviceDefOrientation(long orientation);

    public static native void SetFullscreen(long fullscreen);

    public static native boolean SetInt(long id, long value);

    public static native void SetOrient(float x, float y, float z);

    public static native boolean SetReadPath(String path);

    public static native void SetScreenSize(float size);

    public static native boolean SetString(long id, String value);

    public static native void SetTouch(float x, float y, boolean down);

    public static native boolean SetWritePath(String path);

    public static native void doneCmd(long cmd);

    public static native long getCmd();

    public static native long getCmd2();

    public static native long isDoneCmd(long cmd);

    public static native boolean isViewInited();

    public static native long sTouch(long mode, float x, float y);

    public static native void setLWPactive(boolean active);

    /**
     * Builds a dialog that the back key cannot dismiss, with a title and message from the given
     * resources; both buttons only dismiss it.
     */
    private Dialog createDialog(int resId1, int resId2) {
        Uri.parse(localize(getString(R.string.dialog_link)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resId1).setIcon(android.R.drawable.ic_dialog_alert).setMessage(resId2).setCancelable(false).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Replaces the placeholders with the lower-cased language and country of the default locale;
     * for example "x/%lang%-%region%" under English (United States) becomes "x/en-us". Strings
     * without a placeholder come back unchanged.
     */
    private String localize(String str) {
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase()).replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Receives touch results of 100 or more: 100 opens the wallpaper settings, 102 vibrates for
     * one second, and any other value is ignored.
     */
    void handleCommand(long command) {
        int cmd = (int) command;
        if (cmd != 100) {
            if (cmd == 102 && this.vibrator != null) {
                this.vibrator.vibrate(1000);
            }
        } else if (cmd == 100) {
            openWallpaperSettings();
        }
    }

    public void openWallpaperSettings() {
        // If this app's wallpaper is already active, only the wallpaper picker is opened and the
        // activity keeps running.
        if (this.lwpActive) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SET_WALLPAPER");
            startActivity(intent);
            return;
        }
        Resources resources = getResources();
        // The app name is looked up by the resource name "app_name" so the message can name
        // whichever app this shell is packaged in.
        Toast toast = Toast.makeText(this, "Choose " + resources.getText(resources.getIdentifier("app_name", "string", getPackageName())) + " from the list to start it as Live Wallpaper.", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent intent2 = new Intent();
        intent2.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        startActivity(intent2);
        // The activity finishes after opening the live wallpaper chooser, so returning from the
        // chooser does not bring it back.
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        long key;
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_S) {
                if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT) {
                    if (keyCode != KeyEvent.KEYCODE_SPACE) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                key = 5;
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                key = 6;
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                key = 7;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                key = 8;
                                break;
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                key = 2;
                                break;
                            default:
                                return super.dispatchKeyEvent(keyEvent);
                        }
                    } else {
                        key = 3;
                    }
                } else {
                    key = 4;
                }
            } else {
                key = 9;
            }
            KeyPressed(key);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * The system and process memory queries run on every call; only the logging of their results
     * depends on debug.
     */
    public void logMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryInfo(memoryInfo);
        long availMem = memoryInfo.availMem;
        if (debug) {
            Log.e("PVR", "Free Mem: " + availMem);
        }
        Debug.MemoryInfo[] processMemoryInfo = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (debug) {
            Log.e("PVR", "PrivateDirty: " + processMemoryInfo[0].getTotalPrivateDirty() + "\n");
        }
        if (debug) {
            Log.e("PVR", "App: " + processMemoryInfo[0].getTotalPss() + " Free: " + availMem);
        }
        if (debug) {
            Log.e("PVR", "SharedDirty: " + processMemoryInfo[0].getTotalSharedDirty() + "\n");
        }
    }

    /**
     * Order matters here: the library must be loaded before any native call, Init must succeed
     * before paths are set, the assets must be on disk before InitApplication, and shellReady is
     * set only after all of that. A zero from Init or false from InitApplication throws, so the
     * activity never gets to shellReady.
     */
    public void initShell() {
        ApplicationInfo applicationInfo = getApplication().getApplicationInfo();
        try {
            System.loadLibrary("PVRShell");
        } catch (UnsatisfiedLinkError error) {
            // showError has an empty body in this class, so execution continues and the first
            // native call below would throw UnsatisfiedLinkError.
            showError(1, "no Lib found");
        }
        if (debug) {
            Log.e("PVR", "SetFullscreen 1");
        }
        SetFullscreen(1);
        if (debug) {
            Log.e("PVR", "SetDeviceDefOrientation(" + this.deviceDefOrientation + ");");
        }
        SetDeviceDefOrientation(this.deviceDefOrientation);
        if (debug) {
            Log.e("PVR", "vibrator");
        }
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // initState is still 0 on the first start in a process, so this vibration happens only
        // when the shell is set up again in the same process.
        if (this.vibrator != null && initState == 1) {
            this.vibrator.vibrate(50);
        }
        Calendar.getInstance().get(6);
        if (Init(0) == 0) {
            throw new RuntimeException("Failed to initialise PVRShell");
        }
        // Native code reads from dataDir/files/ and writes into dataDir/, and the assets below are
        // extracted into the read path.
        String readPath = applicationInfo.dataDir + "/files/";
        SetWritePath(applicationInfo.dataDir + "/");
        SetReadPath(readPath);
        // Extract the bundled assets from the APK into the read path.
        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[2048];
            // The APK is opened as a zip archive and every entry under "assets/" is written on
            // each start, overwriting earlier copies.
            FileInputStream fileInputStream = new FileInputStream(applicationInfo.sourceDir);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                String name = nextEntry.getName();
                if (name.startsWith("assets/")) {
                    // The name starts with "assets/", so the first match is the prefix; for
                    // example "assets/tex/a.pvr" becomes dataDir/files/tex/a.pvr.
                    String outPath = name.replaceFirst("assets/", readPath);
                    if (debug) {
                        Log.e("(PVRShell)", "Creating " + outPath);
                    }
                    File file = new File(outPath);
                    // Parent folders are created first so nested asset paths can be written.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so each file receives only its own entry's bytes.
                        int read = zipInputStream.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            break;
                        }
                        bufferedOutputStream.write(buffer, 0, read);
                    }
                    bufferedOutputStream.flush();
                    // Each output file is closed before moving to the next entry; the finally
                    // block only deals with the last stream if an error left it open.
                    bufferedOutputStream.close();
                }
            }
            zipInputStream.close();
            fileInputStream.close();
        } catch (IOException error) {
            // A read or write error stops the start, so native code never runs on missing or
            // truncated assets.
            throw new RuntimeException("Failed to extract assets", error);
        } finally {
            // Closes what an error left open. Closing a stream again does nothing.
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (debug) {
            Log.e("PVR", "DisplayMetrics " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        }
        if (debug) {
            Log.e("PVR", "getDecorView2 " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + " ");
        }
        // Size of the visible window area, which can be smaller than the display metrics when
        // system bars take space.
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        if (debug) {
            Log.e("PVR", "xy " + width + " " + height);
        }
        // The smaller side always goes to native id 2 and the larger to id 3 whatever the current
        // rotation; 1080 by 2000 and 2000 by 1080 both give 2 = 1080 and 3 = 2000. The debug
        // branch differs only by its logging.
        if (debug) {
            if (width < height) {
                Log.e("PVR", "O1!");
                SetInt(2, width);
                SetInt(3, height);
            } else {
                Log.e("PVR", "O2!");
                SetInt(3, width);
                SetInt(2, height);
            }
        } else if (width < height) {
            SetInt(2, width);
            SetInt(3, height);
        } else {
            SetInt(3, width);
            SetInt(2, height);
        }
        // Four divided by the physical diagonal in inches, clamped to 0.25 to 1. For 1080 by 1920
        // pixels at 420 dpi both ways the sides are about 2.571 and 4.571 inches, the diagonal is
        // about 5.245, and the value is about 0.763. Diagonals under 4 inches clamp to 1 and over
        // 16 inches to 0.25.
        double screenSize = 4.0d / Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d));
        if (screenSize > 1.0d) {
            screenSize = 1.0d;
        }
        if (screenSize < 0.25d) {
            screenSize = 0.25d;
        }
        if (debug) {
            Log.e("PVR", "SetScreenSize " + screenSize);
        }
        SetScreenSize((float) screenSize);
        if (debug) {
            Log.e("PVR", "#5 <InitApplication>");
        }
        if (!InitApplication(0, "FISH")) {
            throw new RuntimeException("Failed to initialise application");
        }
        if (debug) {
            Log.e("PVR", "#5 </InitApplication");
        }
        // Reached only after InitApplication succeeded; fullscreen and orientation are sent again
        // once the application is set up.
        initState = 1;
        SetFullscreen(1);
        SetDeviceDefOrientation(this.deviceDefOrientation);
        this.shellReady = true;
        cmdReady = false;
        this.restartPending = false;
        this.frameInterval = GetParam(1);
        if (debug) {
            Log.e("PVR", "new Timer");
        }
        // All three timers are first due five seconds after this point: the startup task and the
        // install check run once, and the command poll repeats every four seconds. TimerTask
        // bodies run on each Timer's own thread, not the UI thread, so they only change fields or
        // call native code, and the UI thread reacts later in onSensorChanged.
        this.startupTimer = new Timer();
        TimerTask startupTask = new TimerTask() {
            @Override
            public void run() {
                if (PVRShell.debug) {
                    Log.e("PVR", "run***");
                }
                PVRShell.this.onStartupTimer();
            }
        };
        this.startupTimer.schedule(startupTask, 5000);
        this.commandTimer = new Timer();
        TimerTask commandTask = new TimerTask() {
            @Override
            public void run() {
                PVRShell.this.pollCommands();
            }
        };
        this.commandTimer.schedule(commandTask, 5000, 4000);
        this.installCheckTimer = new Timer();
        TimerTask installCheckTask = new TimerTask() {
            @Override
            public void run() {
                PVRShell.this.checkInstallState();
            }
        };
        this.installCheckTimer.schedule(installCheckTask, 5000);
    }

    /**
     * Runs once on the startup timer's thread; its body is empty.
     */
    private void onStartupTimer() {
    }

    /**
     * Empty here; public so a subclass can report errors such as a missing library.
     */
    public void showError(int code, String message) {
    }

    /**
     * Empty hook called from the command poll on the timer thread when native code returns 101,
     * 102 or 103.
     */
    public void onCommand() {
    }

    /**
     * getCmd is queried only while sensors are registered, which is between onResume and onPause.
     * Whatever it returns, firstPoll is 0 after the first such poll.
     */
    private void pollCommands() {
        if (this.sensorsRunning) {
            switch ((int) getCmd()) {
                case 101:
                case 102:
                case 103:
                    onCommand();
                    this.firstPoll = 0;
                    break;
            }
            if (this.firstPoll == 1) {
                this.firstPoll = 0;
            }
        }
    }

    /**
     * Runs once, five seconds after init. A result of 110 from isDoneCmd(2) sets installState,
     * which stops saving and sensor forwarding, and errorState, which makes the next sensor event
     * show the reinstall dialog.
     */
    public void checkInstallState() {
        if (isDoneCmd(2) == 110) {
            this.errorState = 1;
            this.installState = 1;
        }
    }

    @Override
    protected void onStop() {
        Log.e("PVR", "onStop ");
        if (this.startedState == 1) {
            this.startedState = 0;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.startedState == 0) {
            this.startedState = 1;
        }
    }

    /**
     * Builds the dialog in code with three stacked buttons. Rating opens the store listing through
     * a market: VIEW intent, "Remind me later" only dismisses, and only "No, thanks" stores
     * dontshowagain and commits it, if an editor was given.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate Sim Aquarium");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(context);
        textView.setText("If you enjoy using Sim Aquarium, please take a moment to rate it.\n\nThanks for your support!");
        textView.setPadding(25, 5, 10, 40);
        linearLayout.addView(textView);
        Button button = new Button(context);
        button.setText("Rate Sim Aquarium");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.ObbeDex.LWP")));
                dialog.dismiss();
            }
        });
        linearLayout.addView(button);
        Button button2 = new Button(context);
        button2.setText("Remind me later");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        linearLayout.addView(button2);
        Button button3 = new Button(context);
        button3.setText("No, thanks");
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(button3);
        dialog.setContentView(linearLayout);
        dialog.show();
    }

    // Counts launches and offers the rate dialog from the second launch, one day after the first.
    public static void appLaunched(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Every launch counts until the user opts out. For example, the first launch stores
            // count 1 and the current time and shows nothing; a second launch within a day shows
            // nothing; a third launch 25 hours later shows the dialog.
            long launchCount = sharedPreferences.getLong("launch_count", 0) + 1;
            edit.putLong("launch_count", launchCount);
            long firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0);
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
                edit.putLong("date_firstlaunch", firstLaunch);
            }
            if (launchCount >= 2 && System.currentTimeMillis() >= firstLaunch + DateUtils.DAY_IN_MILLIS) {
                // The dialog shares this editor. The commit below runs as soon as the dialog is
                // shown, and a later "No, thanks" commits again with its own flag.
                showRateDialog(context, edit);
            }
            edit.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ApplicationInfo applicationInfo = getApplication().getApplicationInfo();
        try {
            // A later activity in the same process replaces the handler of the one before it.
            if (logHandler != null) {
                logger.removeHandler(logHandler);
                logHandler.close();
            }
            // Log records are appended to files/sa3.log. If the file cannot be opened the
            // exception is dropped, and logger has no file handler for this activity.
            logHandler = new FileHandler(applicationInfo.dataDir + "/files/sa3.log", true);
            logFormatter = new SimpleFormatter();
            logHandler.setFormatter(logFormatter);
            logger.addHandler(logHandler);
            Log.e("PVR", "log: " + applicationInfo.dataDir + "/files/sa3.log");
        } catch (IOException error) {
        }
        if (debug) {
            Log.e("PVR", "START");
        }
        Log.e("PVR", "START");
        // Cleared by the first command poll; see pollCommands.
        this.firstPoll = 1;
        this.sensorManager = null;
        this.sensorsRunning = false;
        // Stamps startup on the uptime clock, which does not change when the wall clock is set.
        this.startTime = SystemClock.uptimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before initShell, which sends deviceDefOrientation to native code.
        detectNaturalOrientation();
        Log.e("PVR", ">loadLibz");
        initShell();
        Log.e("PVR", "<loadLibz");
        // An intent extra named after the package plus ".cmd" selects a start command; only 101
        // has an effect, sending key code 125 to native code.
        int intExtra = getIntent().getIntExtra(getPackageName() + ".cmd", 0);
        if (intExtra == 101) {
            KeyDown(125);
        }
        Log.e("PVR", "CMD: " + intExtra);
        if (debug) {
            Log.e("PVR", "#0 onCreate");
        }
        this.productDetailsList = new ArrayList();
        // The client needs the purchase listener before it connects; connectBilling returns at
        // once and the queries run when the connection callback arrives.
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this.purchasesUpdatedListener).build();
        connectBilling();
        this.billingBound = 1;
        // Every creation of this activity counts as a launch for the rate prompt.
        appLaunched(this);
    }

    /**
     * The no-argument callback starts a new connection by calling this method again. The result
     * callback, on response code 0, loads product details and owned purchases; any other code
     * leaves both unloaded.
     */
    void connectBilling() {
        this.billingClient.startConnection(new p.d_2() {
            @Override
            public void a() {
                PVRShell.this.connectBilling();
            }

            @Override
            public void b(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    PVRShell.this.queryProductDetails();
                    PVRShell.this.queryPurchases();
                }
            }
        });
    }

    /**
     * Straight-line distance between the first two pointers; pointers at (0,0) and (30,40) give
     * 50. The event must carry at least two pointers, which holds on pointer-down and in pinch
     * mode.
     */
    private float spacing(MotionEvent motionEvent) {
        float dx = motionEvent.getX(0) - motionEvent.getX(1);
        float dy = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Stores the halfway point between the first two pointers, used as the pivot of the pinch
     * scale.
     */
    private void midPoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    @Override
    protected void onDestroy() {
        // Configuration is saved only for a complete install whose shell finished setup, the same
        // rule onPause uses.
        if (this.installState == 0 && this.shellReady) {
            SaveConf();
        }
        logMemoryInfo();
        stopSensors();
        if (debug) {
            Log.e("PVR", "#7 onDestroy");
        }
        super.onDestroy();
        // initShell creates the startup and command timers together, so checking one covers both.
        if (this.commandTimer != null) {
            this.startupTimer.cancel();
            this.commandTimer.cancel();
        }
        // Only the flag is reset here; the billing client itself is not called.
        if (this.billingBound == 1) {
            Log.e("PVR", "mBillingService.unbind()");
            this.billingBound = 0;
        }
    }

    @Override
    protected void onResume() {
        if (debug) {
            Log.e("PVR", "#2 onResume");
        }
        // lwpActive starts as false on each resume and becomes true only when a live wallpaper is
        // set and its package name contains the fixed text checked here; a static wallpaper yields
        // null info and leaves it false.
        WallpaperManager instance = WallpaperManager.getInstance(this);
        if (instance != null) {
            this.lwpActive = false;
            WallpaperInfo wallpaperInfo = instance.getWallpaperInfo();
            if (wallpaperInfo != null) {
                if (wallpaperInfo.getPackageName().contains("ObbeDex")) {
                    Log.e("PVR", "lwp running");
                    this.lwpActive = true;
                } else {
                    Log.e("PVR", "lwp stoped");
                    this.lwpActive = false;
                }
            }
        }
        // Once the shell is ready, the first resume creates the view and sets it as content, and
        // later resumes resume the existing one. Before that, the work is left to onSensorChanged
        // through resumePending.
        if (this.shellReady) {
            setLWPactive(this.lwpActive);
            if (this.view == null) {
                if (debug) {
                    Log.e("PVR", "x> new PVRShellView()");
                }
                this.view = new PVRShellView(getApplication());
                setContentView(this.view);
                this.viewCreated = true;
            } else {
                if (debug) {
                    Log.e("PVR", "x> mView.onResume");
                }
                this.view.onResume();
            }
            SetFullscreen(1);
            SetDeviceDefOrientation(this.deviceDefOrientation);
        } else {
            this.resumePending = true;
        }
        // Sensors start even before the shell is ready because their events are what complete a
        // deferred resume.
        startSensors();
        super.onResume();
        // Owned purchases are checked again on every resume; onPurchasesResponse ignores any
        // non-zero response code, such as one from a client that is not yet connected.
        queryPurchases();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids 1 and 2 map to their title and message resources; any other id gives null.
        if (id == 1) {
            return createDialog(R.string.dialog1_title, R.string.dialog1_message);
        }
        switch (id) {
            case 2:
                return createDialog(R.string.dialog2_title, R.string.dialog2_message);
            default:
                return null;
        }
    }

    @Override
    protected void onPause() {
        // Sensors stop first so no sensor tick touches native code or the view while the activity
        // pauses.
        stopSensors();
        System.gc();
        if (debug) {
            Log.e("PVR", "#6 onPause");
        }
        super.onPause();
        if (this.installState == 0 && this.shellReady) {
            SaveConf();
            // The view is not paused when skipViewPause was set or native code reports its view is
            // not initialised.
            if (this.skipViewPause || !isViewInited()) {
                if (debug) {
                    Log.e("PVR", "#6 skip mView.onPause ???");
                }
            } else if (this.view != null) {
                if (debug) {
                    Log.e("PVR", "#6 mView.onPause");
                }
                this.view.onPause();
            } else if (debug) {
                Log.e("PVR", "#6 !ini ???");
            }
        }
        this.skipViewPause = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Before setup finishes, key-ups go straight to the system.
        if (!this.shellReady) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        // The key code goes to native KeyDown on key-up; a result of 1 passes the key on to the
        // system, for example so back can close the activity, and any other result consumes it.
        if (KeyDown(keyEvent.getKeyCode()) == 1) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Also drives the deferred view setup, pending commands and purchase requests.
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // State 1 shows the dialog at most once, because the field is cleared before the dialog
        // appears. Its Close button sets 2, and the next event finishes the activity. When
        // installState is not 1, state 1 is just cleared.
        int state = this.errorState;
        if (state > 0) {
            if (state == 1) {
                this.errorState = 0;
                if (this.installState == 1) {
                    new AlertDialog.Builder(this).setTitle("Error:").setMessage("Sim Aquarium is not properly installed. Please reinstall it.").setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PVRShell.this.errorState = 2;
                        }
                    }).show();
                }
            }
            if (this.errorState == 2) {
                this.errorState = 0;
                finish();
            }
        }
        // The rest runs only for a complete install whose shell is ready, so native calls never
        // happen before InitApplication succeeded.
        if (this.installState <= 0 && this.shellReady) {
            // Same view creation or resume as in onResume, done here when that resume happened
            // before the shell was ready.
            if (this.resumePending) {
                this.resumePending = false;
                setLWPactive(this.lwpActive);
                if (this.view == null) {
                    if (debug) {
                        Log.e("PVR", "> new PVRShellView()");
                    }
                    this.view = new PVRShellView(getApplication());
                    setContentView(this.view);
                    this.viewCreated = true;
                } else {
                    if (debug) {
                        Log.e("PVR", "> mView.onResume");
                    }
                    this.view.onResume();
                }
                SetFullscreen(1);
                SetDeviceDefOrientation(this.deviceDefOrientation);
            }
            // A pending command is completed at most once: native code is told it is done,
            // configuration is saved and the field is cleared.
            int cmd = this.pendingCmd;
            if (cmd != 0 && cmdReady) {
                doneCmd(cmd);
                SaveConf();
                this.pendingCmd = 0;
            }
            // Native code is asked on every sensor event; 777 starts the purchase flow.
            if (getCmd2() == 777) {
                startPurchase();
            }
            // Accelerometer readings go to SetAccel, where a result of 1001 gives a 50 ms
            // vibration, and magnetic readings go to SetOrient. Events from both sensors,
            // delivered at the UI rate, drive this whole method.
            int type = sensorEvent.sensor.getType();
            if (type == Sensor.TYPE_ACCELEROMETER) {
                float[] values = sensorEvent.values;
                long result = SetAccel(values[0], values[1], values[2]);
                if (this.vibrator != null && result == 1001) {
                    this.vibrator.vibrate(50);
                }
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] values = sensorEvent.values;
                SetOrient(values[0], values[1], values[2]);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches are consumed but ignored until the shell is ready.
        if (!this.shellReady) {
            return true;
        }
        // Masking removes the pointer index, so a second finger going down or up matches the
        // pointer cases below.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                this.savedMatrix.set(this.matrix);
                this.touchStart.set(motionEvent.getX(), motionEvent.getY());
                this.touchMode = 1;
                // The result of a touch-down chooses the response: 0 does nothing, 100 or more
                // goes to handleCommand, 2 vibrates 50 ms, 11 to 99 vibrate that many milliseconds
                // and other values vibrate 20 ms. For example 40 gives 40 ms and 5 gives 20 ms; 2
                // is tested before the range check.
                long result = sTouch(1, motionEvent.getX(), motionEvent.getY());
                if (result != 0) {
                    if (debug) {
                        Log.e("PVR", "sTouch: " + result);
                    }
                    if (result >= 100) {
                        handleCommand(result);
                    } else if (this.vibrator != null) {
                        if (result == 2) {
                            this.vibrator.vibrate(50);
                        } else if (result > 10) {
                            this.vibrator.vibrate(result);
                        } else {
                            this.vibrator.vibrate(20);
                        }
                    }
                }
                // A touch can change the frame interval native code wants, so it is read again
                // here.
                this.frameInterval = GetParam(1);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting the last finger or any secondary finger ends the gesture.
                this.touchMode = 0;
                long result = sTouch(0, motionEvent.getX(), motionEvent.getY());
                if (result != 0 && result >= 100) {
                    handleCommand(result);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A drag sets matrix to the snapshot moved by the offset from the start point, and
                // a result of 300 from sTouch vibrates for 300 ms.
                if (this.touchMode == 1) {
                    this.matrix.set(this.savedMatrix);
                    this.matrix.postTranslate(motionEvent.getX() - this.touchStart.x, motionEvent.getY() - this.touchStart.y);
                    long result = sTouch(this.touchMode, motionEvent.getX(), motionEvent.getY());
                    if (result != 0 && this.vibrator != null && result == 300) {
                        this.vibrator.vibrate(result);
                    }
                } else if (this.touchMode == 2) {
                    // A pinch only scales while the fingers are more than 10 px apart; starting at
                    // 100 px and moving to 150 px gives a scale of 1.5, sent as both coordinates
                    // to sTouch.
                    float distance = spacing(motionEvent);
                    if (distance > 10.0f) {
                        this.matrix.set(this.savedMatrix);
                        float scale = distance / this.oldDistance;
                        sTouch(this.touchMode, scale, scale);
                        this.matrix.postScale(scale, scale, this.pinchCenter.x, this.pinchCenter.y);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                this.oldDistance = spacing(motionEvent);
                // Fingers closer than 10 px do not start a pinch, which keeps the divisor of the
                // scale from becoming tiny.
                if (this.oldDistance > 10.0f) {
                    this.savedMatrix.set(this.matrix);
                    midPoint(this.pinchCenter, motionEvent);
                    this.touchMode = 2;
                }
                break;
            }
            default:
                break;
        }
        // Every event also reports the primary pointer position. The raw action is compared, so a
        // secondary finger lifting still reports the touch as down and only ACTION_UP reports it
        // as up.
        SetTouch(motionEvent.getX(), motionEvent.getY(), motionEvent.getAction() != MotionEvent.ACTION_UP);
        return true;
    }

    void queryPurchases() {
        // Queries in-app purchases; the answer arrives asynchronously in onPurchasesResponse.
        this.billingClient.queryPurchasesAsync(h_2.a().b("inapp").a(), (billingResult, list) -> onPurchasesResponse(billingResult, list));
    }

    private void startPurchase() {
        // Without a network, a dialog is shown instead and no purchase starts.
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(this).setTitle("No Internet Connection Available").setMessage("Make sure that your device is connected to the Internet and try again.").setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return;
        }
        this.productId = "fish20";
        // If product details have not arrived yet, nothing happens; the purchase starts only once
        // the list holds an entry.
        if (this.productDetailsList.size() != 0) {
            launchPurchase((ProductDetails) this.productDetailsList.get(0));
        }
    }

    /**
     * Returns true only when an active network exists and reports both available and connected;
     * each outcome is logged.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            Log.e("PVR", "Internet Connection Not Present");
            return false;
        }
        Log.e("PVR", "Internet Connection is Present");
        return true;
    }

    /**
     * Builds a one-product flow and launches it. The result of the launch is not read here;
     * purchases reach the listener given to the billing client.
     */
    void launchPurchase(ProductDetails productDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(o_2.o(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())).build();
        this.billingClient.launchBillingFlow(this, params);
    }

    private void detectNaturalOrientation() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (debug) {
            Log.e("PVR", "getDecorView-1 " + rect.top + " " + rect.left + " " + rect.bottom + " " + rect.right + " ");
        }
        // Rotation is frozen while the natural orientation is measured, and portrait is requested
        // at the end.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
        int x = 0;
        int y = 0;
        // Width and height are swapped for 90 and 270 so x and y describe the display in its
        // natural rotation. A phone held sideways at 90 reporting 2000 by 1080 gives x 1080 and y
        // 2000, so portrait and 0; a tablet at 0 reporting 1920 by 1200 gives landscape and 1.
        switch (defaultDisplay.getOrientation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (debug) {
                    Log.e("PVR", "Rotation is: 0 or 180");
                }
                x = defaultDisplay.getWidth();
                y = defaultDisplay.getHeight();
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (debug) {
                    Log.e("PVR", "Rotation is: 90 or 270");
                }
                x = defaultDisplay.getHeight();
                y = defaultDisplay.getWidth();
                break;
        }
        if (debug) {
            Log.e("PVR", "getWindow().getWindowManager().getDefaultDisplay() x " + x + " y " + y);
        }
        // The visible frame is read again only for the debug log; it does not affect the result.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (debug) {
            Log.e("PVR", "getDecorView-2 " + rect.top + " " + rect.left + " " + rect.bottom + " " + rect.right + " ");
        }
        if (x > y) {
            if (debug) {
                Log.e("PVR", "Natural Orientation is landscape");
            }
            this.naturalOrientation = 0;
            this.deviceDefOrientation = 1;
        } else {
            if (debug) {
                Log.e("PVR", "Natural Orientation is portrait");
            }
            this.naturalOrientation = 1;
            this.deviceDefOrientation = 0;
        }
        // Every device ends with a portrait lock, whatever its natural orientation was.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (debug) {
            Log.e("PVR", "getDecorView-3 " + rect.top + " " + rect.left + " " + rect.bottom + " " + rect.right + " ");
        }
    }

    private void onPurchasesResponse(BillingResult billingResult, List list) {
        // Only a response code of 0 is handled, and only purchases in the purchased state are
        // passed on; handlePurchase checks the state again.
        if (billingResult.getResponseCode() == 0) {
            for (Purchase next : (List<Purchase>) list) {
                if (next.getPurchaseState() == 1) {
                    handlePurchase(next);
                }
            }
        }
    }

    private void onAcknowledgeResponse(BillingResult billingResult) {
        // A successful acknowledgement closes the activity; any other response code leaves it
        // running.
        if (billingResult.getResponseCode() == 0) {
            finish();
        }
    }

    void queryProductDetails() {
        // Requests details of the single in-app product id; the callback replaces the previous
        // list contents with whatever comes back.
        o_2 productList = o_2.o(QueryProductDetailsParams.Product.newBuilder().setProductId("fish20").setProductType("inapp").build());
        this.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), new p.e_2() {
            @Override
            public void a(BillingResult billingResult, List list) {
                PVRShell.this.productDetailsList.clear();
                PVRShell.this.productDetailsList.addAll(list);
            }
        });
    }

    public void stopSensors() {
        // Both sensors are unregistered only when they were registered; a second call just logs.
        if (this.sensorManager != null) {
            if (this.sensorsRunning) {
                Log.e("PVR", "stopSensors");
                this.sensorManager.unregisterListener(this, this.accelerometer);
                this.sensorManager.unregisterListener(this, this.magneticSensor);
                this.sensorsRunning = false;
                return;
            }
            Log.e("PVR", "1Sensors?");
        }
    }

    /**
     * Gets the sensor manager on first use and registers both sensors at the UI rate; while they
     * are already registered, a call only logs.
     */
    public void startSensors() {
        String str;
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
        if (!this.sensorsRunning) {
            str = "startSensors";
            this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.magneticSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
            this.sensorManager.registerListener(this, this.magneticSensor, SensorManager.SENSOR_DELAY_UI);
            this.sensorsRunning = true;
        } else {
            str = "0Sensors?";
        }
        Log.e("PVR", str);
    }
}
