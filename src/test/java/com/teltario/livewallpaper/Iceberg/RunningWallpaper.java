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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the wallpaper picker and Android around one engine: binds the service, hands the engine its
 * surface, makes it visible, and sends it the battery and touches as the system does.
 */
class RunningWallpaper {
    final Context context = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    final IcebergPaperService.GLWaterEngine engine;
    final SurfaceHolder holder;
    /**
     * The engine's scene, read through a handle on that one field: reflection over all the engine's
     * fields would load the GL interface inside Robolectric's sandbox, apart from the stand-in's.
     */
    final GLWaterDraw scene;

    /** A phone with an accelerometer, upright, 720x1280. */
    RunningWallpaper() {
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        GLWaterDraw.mXOffset = 0; // a static that a new process would start with
        engine = (IcebergPaperService.GLWaterEngine) Robolectric.setupService(IcebergPaperService.class).onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        try {
            scene = (GLWaterDraw) MethodHandles.privateLookupIn(engine.getClass(), MethodHandles.lookup())
                    .findVarHandle(engine.getClass(), "mGLWaterDraw", GLWaterDraw.class).get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** A touch with one pointer for each x, y pair. */
    void touch(int action, float... xy) {
        int[] ids = new int[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 1, 1, 0, 0, 0, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    /** The accelerometer of a phone turned by degrees in its own plane. */
    void tilt(double degrees) {
        float g = SensorManager.GRAVITY_EARTH;
        accelerometer(g * (float) Math.sin(Math.toRadians(degrees)), g * (float) Math.cos(Math.toRadians(degrees)), 0);
    }

    /** The accelerometer of a phone lying flat, whose orientation is unknown. */
    void lieFlat() {
        accelerometer(0, 0, SensorManager.GRAVITY_EARTH);
    }

    private void accelerometer(float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
    }

    /** A field that the scene computed. */
    <T> T scene(String field) {
        return ReflectionHelpers.getField(scene, field);
    }

    List<Bubble> bubbles(int type) {
        List<Bubble> bubbles = new ArrayList<>();
        for (Bubble bubble : this.<List<Bubble>>scene("mBubbleList")) {
            if (bubble.type == type) bubbles.add(bubble);
        }
        return bubbles;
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
