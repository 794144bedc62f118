/*
 * Runs the live wallpaper. Each engine owns an EGL surface through an EglHelper and a GLWaterDraw
 * renderer, and drives a paint loop that reschedules itself on the service's Handler. Surface
 * callbacks set up or tear down EGL and textures. Touch, wallpaper offset, battery, sensor
 * orientation and display rotation events are forwarded to GLWaterDraw or its mScreen. The loop
 * starts when the engine becomes visible, stops when it is hidden or the surface is destroyed, and
 * rebuilds EGL state when a buffer swap fails.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class IcebergPaperService extends WallpaperService {

    public final static String TAG = "IcebergWallpaper";

    public final static boolean DEBUGV = false;

    /**
     * Bound to the looper of the thread that constructs the service. Every engine posts its own
     * paint runnable here, and removeCallbacks only drops that engine's runnable.
     */
    private final Handler mHandler = new Handler();

    public void onCreate() {

        super.onCreate();
    }

    public class GLWaterEngine extends Engine implements Utils.System.RotationWatcher.ILocalRotationWatcher, SharedPreferences.OnSharedPreferenceChangeListener {

        private final Context mContext = IcebergPaperService.this.getApplicationContext();
        /**
         * Holds the EGL state. mGL is the GL interface returned for the current surface and is
         * replaced each time a surface is created.
         */
        EglHelper mEglHelper = new EglHelper(null);
        GL mGL = null;
        private SurfaceHolder mHolder;
        private int mHomeOrientation = Surface.ROTATION_0;
        private int mStatusBarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT;
        private GLWaterDraw mGLWaterDraw;
        private boolean mVisible;
        private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                    // The percentage uses integer arithmetic, level*100/scale; for example, level
                    // 45 of scale 50 gives 90. A missing scale defaults to 100.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Charging bubbles keep being created only while the status reports charging.
                    mGLWaterDraw.setContinueCreateChargingBubble(status == BatteryManager.BATTERY_STATUS_CHARGING);
                    mGLWaterDraw.mScreen.onBatteryChanged(level * 100 / scale);
                }
            }
        };
        private final OrientationEventListener mListener = new MyGSensorListener(mContext, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChangedWithFilter(int orientation) {

                mGLWaterDraw.mScreen.onSensorOrientationChanged(orientation);
            }
        };

        public GLWaterEngine() {

            // Config and settings are loaded in the constructor, so ConfigLoader values are in
            // place before any surface callback or frame reads them.
            ConfigLoader.getInstance().loadConfig(mContext);
            ConfigLoader.getInstance().loadSettings(mContext);
            mHolder = getSurfaceHolder();
        }

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);

            // The renderer is created before the receiver and listeners are registered, because
            // their callbacks dereference mGLWaterDraw. The battery broadcast is sticky, so the
            // receiver can fire soon after registration.
            mGLWaterDraw = new GLWaterDraw(IcebergPaperService.this);
            setTouchEventsEnabled(true);
            mListener.enable();
            mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Utils.System.RotationWatcher.getInstance().enable(this);

            PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {

            super.onDestroy();
            // Undoes each registration made in onCreate and drops any queued frame, so the
            // runnable does not run after the engine is destroyed.
            mListener.disable();
            mContext.unregisterReceiver(mBatInfoReceiver);
            mHandler.removeCallbacks(mPaintingRunnable);
            Utils.System.RotationWatcher.getInstance().disable(this);

            PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Any changed key reloads the whole set of settings.
            ConfigLoader.getInstance().loadSettings(mContext);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            super.onSurfaceChanged(holder, format, width, height);

            // Stops the paint loop while the renderer and screen take the new size, then restarts
            // it, which draws one frame at once.
            onVisibilityChanged(false);
            mGLWaterDraw.resize((GL10) mGL, width, height);
            mStatusBarHeight = Utils.System.getStatusBarHeight(mContext);
            mGLWaterDraw.mScreen.onSurfaceChanged(width, height, mHomeOrientation, mStatusBarHeight);
            onVisibilityChanged(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {

            super.onSurfaceCreated(holder);
            // Surface rotation values 1 (90) and 3 (270) are swapped by 4 - r before being turned
            // into degrees. For example, ROTATION_90 becomes 270, while ROTATION_180 stays 180.
            int surface_orientation = Utils.System.getWindowOrientation(mContext);
            if(surface_orientation == Surface.ROTATION_90 || surface_orientation == Surface.ROTATION_270) {

                surface_orientation = 4-surface_orientation;
            }
            mHomeOrientation = surface_orientation*90;
            mGLWaterDraw.mScreen.onSurfaceCreated(mHomeOrientation);

            // EGL must be running before textures are loaded and the renderer is initialised on
            // the new GL.
            startEGL();
            mGLWaterDraw.loadBitmap(IcebergPaperService.this, (GL10) mGL);
            mGLWaterDraw.init((GL10) mGL);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            super.onSurfaceDestroyed(holder);
            // Stops the loop before EGL is finished, so no frame is drawn on a released surface.
            mHandler.removeCallbacks(mPaintingRunnable);
            stopEGL();
        }

        @Override
        public void onRotationChanged(int rotation) {

            Log.d(IcebergPaperService.TAG,"onRotationChanged="+rotation);
            // Applies the same 90/270 swap as onSurfaceCreated; the result also becomes the new
            // home orientation.
            if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {

                rotation = 4-rotation;
            }
            mHomeOrientation = rotation*90;
            mGLWaterDraw.mScreen.onScreenRotationChanged(rotation*90);
        }

        int mLastPointerCount = 0;

        @Override
        public void onTouchEvent(MotionEvent e) {

            super.onTouchEvent(e);

            // Coordinates come from the first pointer and are truncated to whole pixels.
            int curX = (int) e.getX();
            int curY = (int) e.getY();
            int actionCode = e.getActionMasked();

            switch (actionCode) {

                case MotionEvent.ACTION_DOWN:
                    // A finger down on the whale turns it on the next frame.
                    mGLWaterDraw.onTouch(curX, curY);
                    mGLWaterDraw.setTouchBubbleCreatePostion(curX, curY, actionCode);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Both touch bubble streams stop when the gesture ends.
                    mGLWaterDraw.setContinueCreateTouchBubble(false);
                    mGLWaterDraw.setContinueCreate2ndTouchBubble(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The first finger goes on as if it moved when another comes down.
                    mGLWaterDraw.setTouchBubbleCreatePostion(curX, curY, MotionEvent.ACTION_MOVE);
                    int pointerCount = e.getPointerCount();
                    // A second pointer feeds the second bubble stream. With only one pointer, that
                    // stream gets an up event at (0,0) so that it stops.
                    if(pointerCount>1) {

                        // Multiple touch
                        mGLWaterDraw.set2ndTouchBubbleCreatePostion((int) e.getX(1), (int) e.getY(1), MotionEvent.ACTION_MOVE);
                    }else {
                        mGLWaterDraw.set2ndTouchBubbleCreatePostion(0, 0, MotionEvent.ACTION_UP);
                    }
                    break;
            }
            mLastPointerCount = e.getPointerCount();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {

            // Forwards both the fractional and the pixel offsets of home-screen paging.
            mGLWaterDraw.onOffsetChanged(xOffset, yOffset, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {

            super.onVisibilityChanged(visible);
            mVisible = visible;
            if (visible) {

                // Draws one frame synchronously; the runnable then keeps rescheduling itself while
                // mVisible stays true.
                mPaintingRunnable.run();
            } else {

                mHandler.removeCallbacks(mPaintingRunnable);
            }
        }

        public void startEGL() {

            mEglHelper.start();
            // The GL returned here is used for all drawing until the next surface is created.
            mGL = mEglHelper.createSurface(mHolder);
        }

        public void stopEGL() {

            mEglHelper.finish();
        }

        private final Runnable mPaintingRunnable = new Runnable() {

            private long count = 0;
            private long mSumOfStick = 0;
            private long mPreviousTime;

            public void run() {

                // Forces the tick to rise strictly, so a stalled or backward clock still shows the
                // renderer 1 ms of progress.
                long stick = System.currentTimeMillis();
                if(stick <= mPreviousTime) {

                    stick = mPreviousTime + 1;
                }
                mGLWaterDraw.run(stick);
                mGLWaterDraw.drawFrame((GL10) mGL);

                if (!mEglHelper.swap()) {

                    // Context lost: rebuild EGL and reload textures; bad surface: recreate the surface only
                    if (mEglHelper.getErrorCode() == EGL11.EGL_CONTEXT_LOST) {

                        mEglHelper.destroySurface();
                        mEglHelper.finish();
                        mEglHelper.start();
                        mGL = mEglHelper.createSurface(mHolder);
                        mGLWaterDraw.loadBitmap(IcebergPaperService.this, (GL10) mGL);
                        mGLWaterDraw.init((GL10) mGL);
                        // Reuses the screen's stored size, since a lost context brings no new
                        // dimensions.
                        mGLWaterDraw.resize((GL10) mGL, mGLWaterDraw.mScreen.mWidth, mGLWaterDraw.mScreen.mHeight);
                    } else if (mEglHelper.getErrorCode() == EGL10.EGL_BAD_SURFACE) {

                        mGL = mEglHelper.createSurface(mHolder);
                        mGLWaterDraw.resize((GL10) mGL, mGLWaterDraw.mScreen.mWidth, mGLWaterDraw.mScreen.mHeight);
                    }
                }

                // Removes any queued copy before posting, so a direct run from onVisibilityChanged
                // cannot leave two loops pending.
                mHandler.removeCallbacks(mPaintingRunnable);
                long etick = System.currentTimeMillis();
                // The frame budget minus the time this frame took; for example, a budget of 33
                // with 12 ms spent waits 21 ms. If no time is left, or GLWaterDraw does not ask
                // for a capped rate, the next frame is posted at once.
                long remaining = ConfigLoader.getInstance().fix_sec_per_frame - (etick - stick);
                if (mVisible) {

                    if (remaining > 0 && mGLWaterDraw.getIsDelayFPS()) {

                        mHandler.postDelayed(mPaintingRunnable, remaining);
                    } else {

                        mHandler.post(mPaintingRunnable);
                    }
                }
                if (ConfigLoader.getInstance().test_show_framerate) {

                    // Sums 40 tick intervals and logs their average rate on the next call; for
                    // example, 800 ms over 40 frames logs 50 FPS. The interval of the call that
                    // logs is not counted.
                    if (count < 40) {

                        mSumOfStick += stick - mPreviousTime;
                        count++;
                    } else {

                        Log.d(TAG, "*** FPS : " + 1000.0f * count / mSumOfStick + "*** ");
                        count = 0;
                        mSumOfStick = 0;
                    }
                }

                // Stored after the FPS step, which needs the previous tick.
                mPreviousTime = stick;
            }
        };
    }

    @Override
    public Engine onCreateEngine() {

        return new GLWaterEngine();
    }
}
