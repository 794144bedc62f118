package com.teltario.livewallpaper.Iceberg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Plays the wallpaper picker and Android around one engine: binds the service, hands the engine its
 * surface, makes it visible, and sends it the battery and touches as the system does.
 */
class RunningWallpaper {
    final Context context = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    final IcebergPaperService.GLWaterEngine engine;
    final SurfaceHolder holder;

    /** A phone with an accelerometer, upright, 720x1280. */
    RunningWallpaper() {
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        engine = (IcebergPaperService.GLWaterEngine) Robolectric.setupService(IcebergPaperService.class).onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        engine.onVisibilityChanged(true);
    }

    void battery(int percent, boolean charging) throws InterruptedException {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        run(0);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Runs the main looper for ms, drawing the frames that come due. The wallpaper times its frames
     * by the wall clock, which Robolectric leaves running, so the looper's clock keeps pace with it.
     */
    void run(long ms) throws InterruptedException {
        do {
            long step = Math.min(ms, 10);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ms -= step;
        } while (ms > 0);
    }

    void stop() {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }
}
