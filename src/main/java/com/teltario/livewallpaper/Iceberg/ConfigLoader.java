/*
 * Holds the wallpaper's tuning constants plus a few runtime options, reached through one lazily
 * created shared instance. The constructor sets defaults. loadConfig overrides them from app
 * resources and debug system properties, and loadSettings reads the rotation choice from
 * IcebergSettings. Until those two methods run, the fields hold only the constructor defaults.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;

public class ConfigLoader {
    static final String TAG = "ConfigLoader";

    public static final float BUBBLE_VERTICAL_ACCELARATION = 0.01f;
    public static final float BUBBLE_HORIZONTAL_ACCELARATION = 0.3f;
    public static final int BUBBLE_INTERVAL = 250;
    public static final int BUBBLE_INTERVAL_BOUND = 100;
    public static final int BUBBLE_SHOW_TIME = 2000;
    public static final int BUBBLE_SPEED = 8;
    public static final float BUBBLE_DISAPPEAR_Y = -80.0f;
    public static final int WATER_DEPTH_BOUND = 30;
    public static final int BUBBLE_RANDOMBUBBLE_DELAY = 3000;
    public static final int BUBBLE_TOUCHBUBBLE_DELAY = 50;
    public static final int CHARGING_BUBBLE_LINE = 3;
    public static final int BUBBLE_DENSITY = 600;
    public static final int BUBBLE_FADEOUT_TIME = 1000;
    public static final float BUBBLE_FADEOUT_DISTANCE = 35;
    public static final boolean SUPPORT_AUTO_ADJUST_ORIENTATION = true;

    public static final boolean SUPPORT_REF_OFFSET_CHANGE = true;
    public static final boolean SUPPORT_2ND_FINGER = true;

    public boolean enable_rotation;
    public int fix_sec_per_frame;
    public int test_default_battery;
    public boolean test_force_charge;
    public boolean test_show_framerate;
    int bitmap_sample_size = 1;
    public int camera_type;

    private static ConfigLoader sConfigLoader = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ConfigLoader getInstance() {
        if (sConfigLoader == null) {
            sConfigLoader = new ConfigLoader();
        }
        return sConfigLoader;
    }

    /**
     * These defaults match the fallbacks loadConfig passes to SystemProperties, so an unset
     * property yields the same value as here.
     */
    public ConfigLoader() {
        enable_rotation = true;
        fix_sec_per_frame = 50;
        test_default_battery = -1;
        test_force_charge = false;
        test_show_framerate = false;
        camera_type = 0;
    }

    public void loadConfig(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Density values are logged for diagnosis only and are not stored.
        Log.v(TAG, "density=" + dm.density);
        Log.v(TAG, "dpi=" + dm.densityDpi);
        bitmap_sample_size = res.getInteger(R.integer.bitmap_sample_size);
        // Property values come back as long and are narrowed to int; a battery life of -1 is what
        // an unset property gives.
        fix_sec_per_frame = (int) SystemProperties.getLong("debug.little.fix_secframe", 50);
        test_default_battery = (int) SystemProperties.getLong("debug.little.battery_life", -1);
        test_force_charge = SystemProperties.getBoolean("debug.little.force_charge", false);
        test_show_framerate = SystemProperties.getBoolean("debug.little.framerate", false);
    }

    public void loadSettings(Context context) {
        enable_rotation = IcebergSettings.isEnableRotation(context);
    }
}
