/*
 * Shows the wallpaper settings screen from an XML preference resource and offers static readers
 * for the stored rotation and camera-type choices, so other code can query them without opening
 * the activity. Clicking the about entry opens a dialog, built in onCreateDialog, that shows the
 * installed version name.
 */
package com.teltario.livewallpaper.Iceberg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class IcebergSettings extends PreferenceActivity {

    static String KEY_ENABLE_ROTATION = "rotate";
    static String KEY_CAMERA_TYPE = "camera_type";
    static String KEY_ABOUT = "about";

    static int DIALOG_ABOUT = 1;

    public static boolean isEnableRotation(Context context) {

        // Returns true when there is no context or no stored value.
        boolean ret = true;
        if (context == null) return ret;

        final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        if (sf != null) {
            ret = sf.getBoolean(KEY_ENABLE_ROTATION, true);
        }
        return ret;
    }

    public static int getCameraType(Context context) {

        // Returns 1 when there is no context or no stored value. The value is stored as a string
        // and parsed, so a non-numeric string makes Integer.valueOf throw NumberFormatException.
        int ret = 1;
        if (context == null) return ret;

        final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("IcebergSettings", "camera type=" + sf.getString(KEY_CAMERA_TYPE, "1"));
        if (sf != null) {
            ret = Integer.valueOf(sf.getString(KEY_CAMERA_TYPE, "1"));
        }
        return ret;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        // Hides the app icon in the action bar before the preference hierarchy is inflated.
        getActionBar().setDisplayShowHomeEnabled(false);

        addPreferencesFromResource(R.xml.iceberg_settings);

        Preference pref_about = findPreference(KEY_ABOUT);
        pref_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Uses managed dialogs: the activity calls onCreateDialog with this id the first
                // time and reuses that dialog afterwards. Returning true marks the click as
                // handled.
                showDialog(DIALOG_ABOUT);
                return true;
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;
        if (id == DIALOG_ABOUT) {

            View view = View.inflate(this, R.layout.about, null);
            // Builds the version label, a space and the package's versionName. If the package
            // lookup throws, a fixed version string is appended instead.
            final StringBuilder versionInfo = new StringBuilder(getString(R.string.version)).append(" ");
            try {
                //Get the version information of APK version
                final PackageInfo packageInfo = getPackageManager().getPackageInfo("com.teltario.livewallpaper.Iceberg", PackageManager.GET_SIGNATURES);
                versionInfo.append(packageInfo.versionName);
            } catch (Exception e) {
                versionInfo.append("1.0.1");
            }
            ((TextView) view.findViewById(R.id.version)).setText(versionInfo.toString());

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setView(view)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();
        }
        // Returns null for any id other than DIALOG_ABOUT.
        return dialog;
    }
}
