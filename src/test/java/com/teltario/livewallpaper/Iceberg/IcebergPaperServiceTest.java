package com.teltario.livewallpaper.Iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

/** Job 1: the wallpaper runs through the service as the system joins it. */
@RunWith(RobolectricTestRunner.class)
public class IcebergPaperServiceTest {

    @Test
    public void drawsFramesWhileVisibleAndUndoesEveryRegistration() throws Exception {
        int texturesBefore = EGLContext.textures;
        int contextsBefore = EGLContext.liveContexts;
        RunningWallpaper wallpaper = new RunningWallpaper();
        assertEquals(25, EGLContext.textures - texturesBefore);

        int swaps = EGLContext.swaps;
        wallpaper.run(300);
        assertTrue(EGLContext.swaps > swaps);
        // sky, 5 islands, 7 clouds, fog, 2 water bodies, reflection, whale, 2 surfaces
        assertTrue(EGLContext.lastDrawCalls >= 20);
        assertTrue(EGLContext.lastDrawnTextures.size() >= 19);
        for (int texture : EGLContext.lastDrawnTextures) {
            assertTrue(texture > texturesBefore && texture <= EGLContext.textures);
        }

        wallpaper.engine.onVisibilityChanged(false);
        swaps = EGLContext.swaps;
        wallpaper.run(300);
        assertEquals(swaps, EGLContext.swaps);

        wallpaper.engine.onSurfaceDestroyed(wallpaper.holder);
        wallpaper.engine.onDestroy();
        assertEquals(contextsBefore, EGLContext.liveContexts);
        assertEquals(0, EGLContext.liveSurfaces);
        assertTrue(shadowOf(wallpaper.sensors).getListeners().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        Map<?, ?> prefListeners = ReflectionHelpers.getField(
                PreferenceManager.getDefaultSharedPreferences(wallpaper.context), "mListeners");
        assertTrue(prefListeners.isEmpty());
        List<?> rotationWatchers = ReflectionHelpers.getField(
                Utils.System.RotationWatcher.getInstance(), "mLocalWatchers");
        assertTrue(rotationWatchers.isEmpty());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
