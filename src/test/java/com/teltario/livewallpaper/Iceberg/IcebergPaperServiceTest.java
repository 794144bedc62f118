/*
 * Drives the wallpaper engine through RunningWallpaper as Android would, then checks the scene's
 * private fields and the static counters on EGLContext. Most tests start from filled, which sends
 * a half-charged, discharging battery and runs the looper. filled also stores the wallpaper in the
 * field, which the After hook stops, so registrations end with each test. Frames are drawn only
 * while the main looper runs, so each check on drawing or bubbles follows a run call.
 */
package com.teltario.livewallpaper.Iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.view.IRotationWatcher;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLContext;

/** What the wallpaper does, through its engine as Android drives it, with the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IcebergPaperServiceTest {

    @Test
    public void drawsFramesWhileVisibleAndUndoesEveryRegistration() throws Exception {
        // The counters are static and outlive one wallpaper, so this test works with differences
        // from these baselines.
        int texturesBefore = EGLContext.textures;
        int contextsBefore = EGLContext.liveContexts;
        int surfacesBefore = EGLContext.liveSurfaces;
        RunningWallpaper wallpaper = new RunningWallpaper();
        // Building the wallpaper alone creates 25 textures, before any frame is drawn.
        assertEquals(25, EGLContext.textures - texturesBefore);

        int swaps = EGLContext.swaps;
        wallpaper.run(300);
        assertTrue(EGLContext.swaps > swaps);
        // sky, 5 islands, 7 clouds, fog, 2 water bodies, reflection, whale, 2 surfaces
        assertTrue(EGLContext.lastDrawCalls >= 20);
        // Every texture bound in the last frame must have an id above the old count and at most
        // the new one, so it was made by this wallpaper.
        assertTrue(EGLContext.lastDrawnTextures.size() >= 19);
        for (int texture : EGLContext.lastDrawnTextures) {
            assertTrue(texture > texturesBefore && texture <= EGLContext.textures);
        }

        // Once hidden, the engine must schedule no frames: 300 ms more of looper time adds no
        // swap.
        wallpaper.engine.onVisibilityChanged(false);
        swaps = EGLContext.swaps;
        wallpaper.run(300);
        assertEquals(swaps, EGLContext.swaps);

        // Tear-down must give everything back: contexts and surfaces return to their baselines,
        // and the sensor listener, battery receiver, preference listener and rotation watcher are
        // all gone.
        wallpaper.engine.onSurfaceDestroyed(wallpaper.holder);
        wallpaper.engine.onDestroy();
        assertEquals(contextsBefore, EGLContext.liveContexts);
        assertEquals(surfacesBefore, EGLContext.liveSurfaces);
        assertTrue(shadowOf(wallpaper.sensors).getListeners().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        Map<?, ?> prefListeners = ReflectionHelpers.getField(
                PreferenceManager.getDefaultSharedPreferences(wallpaper.context), "mListeners");
        assertTrue(prefListeners.isEmpty());
        List<?> rotationWatchers = ReflectionHelpers.getField(
                Utils.System.RotationWatcher.getInstance(), "mLocalWatchers");
        assertTrue(rotationWatchers.isEmpty());
        // A zero next task time means no frame or other callback is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Set by filled and by tests that build their own, so stop can tear the wallpaper down even
     * when an assertion fails first.
     */
    private RunningWallpaper wallpaper;

    @After
    public void stop() {
        if (wallpaper != null) wallpaper.stop();
    }

    /** A wallpaper whose water has filled to half a battery. */
    private RunningWallpaper filled() throws InterruptedException {
        wallpaper = new RunningWallpaper();
        wallpaper.battery(50, false);
        wallpaper.run(100);
        return wallpaper;
    }

    @Test
    public void batteryLevelSetsTheWaterHeight() throws Exception {
        RunningWallpaper wallpaper = filled();
        // At half battery the current height must equal the initial height, and getIsDelayFPS must
        // be true by then.
        float half = wallpaper.scene("mWaterHeightScale");
        assertTrue(wallpaper.scene.getIsDelayFPS());
        assertEquals(half, wallpaper.<Float>scene("mInitWaterHeightScale"), 0);

        wallpaper.battery(90, false);
        wallpaper.run(100);
        assertTrue(half < wallpaper.<Float>scene("mWaterHeightScale"));
        wallpaper.battery(100, false);
        // A full battery is expected to read back as 96, not 100.
        assertEquals(96, wallpaper.scene.mScreen.mBatteryLife);
    }

    @Test
    public void chargingBubblesRiseUntilTheChargerIsOff() throws Exception {
        RunningWallpaper wallpaper = filled();
        // A positive tY means the first charge bubble has already moved up.
        wallpaper.battery(50, true);
        wallpaper.run(300);
        List<Bubble> charging = wallpaper.bubbles(Bubble.TYPE_CHARGE);
        assertFalse(charging.isEmpty());
        assertTrue(charging.get(0).tY > 0);

        wallpaper.battery(50, false);
        // Any charge bubble still present must date from before the 700 ms window.
        assertNoBubblesMadeWithin(wallpaper, Bubble.TYPE_CHARGE, 700);
    }

    @Test
    public void fingersMakeBubblesUntilLifted() throws Exception {
        RunningWallpaper wallpaper = filled();
        wallpaper.touch(MotionEvent.ACTION_DOWN, 100, 900);
        wallpaper.run(100);
        assertFalse(wallpaper.bubbles(Bubble.TYPE_TOUCH).isEmpty());

        // a second finger on the right makes its own bubbles there
        wallpaper.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 900, 600, 900);
        // The move reports both pointers, one left and one right of the look-at x, so touch
        // bubbles must turn up on each side.
        wallpaper.touch(MotionEvent.ACTION_MOVE, 100, 900, 600, 900);
        wallpaper.run(100);
        boolean left = false, right = false;
        for (Bubble bubble : wallpaper.bubbles(Bubble.TYPE_TOUCH)) {
            left |= bubble.x < GLWaterDraw.mLookAtX;
            right |= bubble.x > GLWaterDraw.mLookAtX;
        }
        assertTrue(left && right);

        wallpaper.touch(MotionEvent.ACTION_UP, 100, 900);
        // 500 ms passes before the 300 ms window starts, so only bubbles made well after the lift
        // count.
        wallpaper.run(500);
        assertNoBubblesMadeWithin(wallpaper, Bubble.TYPE_TOUCH, 300);
    }

    /** Runs the wallpaper for ms and finds no bubble of the type made meanwhile. */
    private static void assertNoBubblesMadeWithin(RunningWallpaper wallpaper, int type, long ms) throws InterruptedException {
        // Wall-clock time, the clock obtainTime is compared with here; older bubbles still
        // floating do not fail the check.
        long since = System.currentTimeMillis();
        wallpaper.run(ms);
        for (Bubble bubble : wallpaper.bubbles(type)) {
            assertTrue(bubble.obtainTime <= since);
        }
    }

    @Test
    public void tappingTheWhaleTurnsIt() throws Exception {
        RunningWallpaper wallpaper = filled();
        GLWhaleItem whale = wallpaper.scene("mGLWhaleItem");
        // A tap near the top of the screen misses the whale and leaves it untouched.
        wallpaper.touch(MotionEvent.ACTION_DOWN, 360, 100);
        wallpaper.touch(MotionEvent.ACTION_UP, 360, 100);
        assertFalse(ReflectionHelpers.<Boolean>getField(whale, "mIsTouched"));

        // scrolls the home screen so that the whale stands mid-screen, then taps its lower half
        float x = ReflectionHelpers.getField(whale, "mCurrentX");
        // Screen y of a point a quarter of the whale's height below its world y; the x offset
        // follows the same way, e.g. mCurrentX 80 gives round(100) - 560 = -460 pixels.
        float y = 640 - (whale.mWorldY + ReflectionHelpers.<Float>getField(whale, "mMoveY") - whale.mHeight / 4) / 0.8f;
        wallpaper.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, Math.round(x / 0.8f) - 560, 0);
        int heading = ReflectionHelpers.getField(whale, "mCurrentState");
        wallpaper.touch(MotionEvent.ACTION_DOWN, 360, y);
        wallpaper.touch(MotionEvent.ACTION_UP, 360, y);
        wallpaper.run(60);
        assertNotEquals(heading, (int) ReflectionHelpers.getField(whale, "mCurrentState"));
    }

    @Test
    public void tiltTurnsTheWaterUnlessRotateIsOff() throws Exception {
        SystemProperties.set("debug.little.fix_secframe", "5");
        RunningWallpaper wallpaper = filled();
        // After 1500 ms the water has settled to an amplitude of 2.
        wallpaper.run(1500);
        assertEquals(2f, wallpaper.<Float>scene("mAmplitude"), 0);

        // a phone laid down flat reads no angle: the settled water stays calm
        wallpaper.tilt(10);
        wallpaper.lieFlat();
        assertEquals(2f, wallpaper.<Float>scene("mAmplitude"), 0);

        // A 60 degree tilt turns the water to -60 and stirs it above that amplitude.
        wallpaper.tilt(60);
        wallpaper.run(200);
        assertEquals(-60f, wallpaper.<Float>scene("mDegree"), 0);
        assertTrue(wallpaper.<Float>scene("mAmplitude") > 2f);

        // With rotate off, even a 90 degree tilt leaves the water at 0 degrees.
        PreferenceManager.getDefaultSharedPreferences(wallpaper.context).edit().putBoolean("rotate", false).commit();
        wallpaper.tilt(90);
        wallpaper.run(200);
        assertEquals(0f, wallpaper.<Float>scene("mDegree"), 0);
    }

    @Test
    public void screenRotationRestartsTheFill() throws Exception {
        RunningWallpaper wallpaper = filled();
        IRotationWatcher watcher = ReflectionHelpers.getField(Utils.System.RotationWatcher.getInstance(), "mRemoteWatcher");
        // Calls the watcher the singleton registered with the system, as a display rotation would.
        watcher.onRotationChanged(Surface.ROTATION_90);
        // The fill restarts, turning the delay flag off, and ROTATION_90 is stored as 270.
        assertFalse(wallpaper.scene.getIsDelayFPS());
        assertEquals(270, wallpaper.scene.mScreen.mScreenRotation);
    }

    @Test
    public void scrollingMovesTheCamera() throws Exception {
        RunningWallpaper wallpaper = filled();
        // An x offset of -720 pixels puts the look-at x at (-720 + 560) * 0.4 = -64 after a frame.
        wallpaper.engine.onOffsetsChanged(1, 0, 0.25f, 0, -720, 0);
        wallpaper.run(60);
        assertEquals((-720 + 560) * 0.4f, GLWaterDraw.mLookAtX, 0.001f);
    }

    @Test
    public void randomBubblesComeAndTheWhaleTurnsAtItsBound() throws Exception {
        SystemProperties.set("debug.little.fix_secframe", "5");
        RunningWallpaper wallpaper = filled();
        GLWhaleItem whale = wallpaper.scene("mGLWhaleItem");
        int heading = ReflectionHelpers.getField(whale, "mCurrentState");
        boolean turned = false, random = false;
        // At most 100 steps of 100 ms, ending early once a turn at the bound and a random bubble
        // have both been seen.
        for (int step = 0; step < 100 && !(turned && random); step++) {
            wallpaper.run(100);
            float x = ReflectionHelpers.getField(whale, "mCurrentX");
            // The whale may pass 800 by at most one 3.5 step.
            assertTrue(Math.abs(x) <= 800 + 3.5f);
            // a step is some 20 frames of 3.5 each: a turn seen at its end was made at the bound
            int now = ReflectionHelpers.getField(whale, "mCurrentState");
            // A turn counts only when x is beyond 800 - 70 = 730, within one step's travel of the
            // bound.
            turned |= now != heading && Math.abs(x) > 800 - 20 * 3.5f;
            heading = now;
            random |= !wallpaper.bubbles(Bubble.TYPE_RANDOM).isEmpty();
        }
        assertTrue(turned);
        assertTrue(random);
    }

    @Test
    public void aChangedSettingReachesTheRunningWallpaper() throws Exception {
        wallpaper = new RunningWallpaper();
        // Each commit must reach ConfigLoader's singleton while the wallpaper runs.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putBoolean("rotate", false).commit();
        assertFalse(ConfigLoader.getInstance().enable_rotation);
        preferences.edit().putBoolean("rotate", true).commit();
        assertTrue(ConfigLoader.getInstance().enable_rotation);
    }

    @Test
    public void lostContextRebuildsEglAndBadSurfaceOnlyTheSurface() throws Exception {
        RunningWallpaper wallpaper = filled();
        EglHelper egl = wallpaper.engine.mEglHelper;
        Object context = ReflectionHelpers.getField(egl, "mEglContext");
        Object surface = ReflectionHelpers.getField(egl, "mEglSurface");
        int textures = EGLContext.textures;

        // A bad surface must be handled by making a new surface on the same context, with no
        // textures made again.
        EGLContext.failNextSwap = EGL10.EGL_BAD_SURFACE;
        wallpaper.run(100);
        assertSame(context, ReflectionHelpers.getField(egl, "mEglContext"));
        assertNotSame(surface, ReflectionHelpers.getField(egl, "mEglSurface"));
        assertEquals(textures, EGLContext.textures);

        // A lost context forces a new context and all 25 textures again, and the next frames draw
        // only with the new ones.
        EGLContext.failNextSwap = EGL11.EGL_CONTEXT_LOST;
        wallpaper.run(200);
        assertNotSame(context, ReflectionHelpers.getField(egl, "mEglContext"));
        assertEquals(textures + 25, EGLContext.textures);
        assertTrue(EGLContext.lastDrawnTextures.stream().allMatch(texture -> texture > textures));
    }

    @Test
    public void debugPropertiesOverrideBatteryChargingFrameBudgetAndLogTheFrameRate() throws Exception {
        SystemProperties.set("debug.little.battery_life", "30");
        SystemProperties.set("debug.little.force_charge", "true");
        SystemProperties.set("debug.little.fix_secframe", "200");
        SystemProperties.set("debug.little.framerate", "true");
        RunningWallpaper wallpaper = filled();
        // 30 wins over the 50 that filled sends.
        assertEquals(30, wallpaper.scene.mScreen.mBatteryLife);

        int swaps = EGLContext.swaps;
        wallpaper.run(1000);
        // With fix_secframe at 200, a second of looper time allows at most 7 swaps; charge bubbles
        // appear although the broadcast says discharging.
        assertTrue(EGLContext.swaps - swaps <= 7);
        assertFalse(wallpaper.bubbles(Bubble.TYPE_CHARGE).isEmpty());
        assertTrue(ShadowLog.getLogsForTag(IcebergPaperService.TAG).stream().anyMatch(log -> log.msg.contains("FPS")));
    }
}
