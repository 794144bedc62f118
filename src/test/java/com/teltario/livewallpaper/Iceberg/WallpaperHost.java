/*
 * Runs the wallpaper or its settings screen under Robolectric and prints what happens rather than
 * asserting. The wallpaper run feeds a battery reading and an optional finger from system
 * properties, then prints swap and draw counts after each second of looper time. The settings run
 * prints each preference with its stored value, then the About dialog's title and version.
 */
package com.teltario.livewallpaper.Iceberg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Starts the wallpaper in its host, as the README's run commands do (not a test: mvn test skips it).
 * wallpaper: -Dbattery=percent (80), -Dcharging=true|false (false), -Dtouch=x,y, -Dseconds=n (5).
 * settings: opens the settings screen as the wallpaper picker does and clicks About.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    @Before
    public void showLog() {
        // Sends android.util.Log output to standard output, so the wallpaper's own logs appear
        // among the printed lines.
        ShadowLog.stream = System.out;
    }

    @Test
    public void wallpaper() throws InterruptedException {
        RunningWallpaper wallpaper = new RunningWallpaper();
        // Boolean.getBoolean is true only when the property is the string "true".
        wallpaper.battery(Integer.getInteger("battery", 80), Boolean.getBoolean("charging"));
        String touch = System.getProperty("touch");
        if (touch != null) {
            // touch is read as "x,y"; the finger goes down before the first second and lifts after
            // it.
            String[] at = touch.split(",");
            wallpaper.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(at[0]), Float.parseFloat(at[1]));
        }
        for (int second = 1; second <= Integer.getInteger("seconds", 5); second++) {
            wallpaper.run(1000);
            if (touch != null && second == 1) {
                wallpaper.touch(MotionEvent.ACTION_UP, 0, 0);
            }
            // swaps is a running total, not a count for this second.
            System.out.println("second " + second + ": " + EGLContext.swaps + " frames swapped; the last drew "
                    + EGLContext.lastDrawCalls + " draw calls with " + EGLContext.lastDrawnTextures.size()
                    + " textures");
        }
        wallpaper.stop();
    }

    @Test
    public void settings() {
        IcebergSettings settings = Robolectric.setupActivity(IcebergSettings.class);
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // null when nothing is stored under that key yet.
            Object value = settings.getPreferenceManager().getSharedPreferences().getAll().get(preference.getKey());
            System.out.println(preference.getKey() + " | " + preference.getTitle() + " | " + value);
        }
        screen.findPreference(IcebergSettings.KEY_ABOUT).performClick(screen);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(shadowOf(about).getTitle() + ": "
                + ((TextView) about.findViewById(R.id.version)).getText());
    }
}
