/*
 * Opens the settings activity through Robolectric and checks the preference screen's defaults and
 * the About dialog a click shows.
 */
package com.teltario.livewallpaper.Iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen the wallpaper picker opens. */
@RunWith(RobolectricTestRunner.class)
public class IcebergSettingsTest {

    @Test
    public void showsThePreferencesAndTheAboutDialog() {
        IcebergSettings settings = Robolectric.setupActivity(IcebergSettings.class);
        PreferenceScreen screen = settings.getPreferenceScreen();

        // With nothing stored yet, rotation starts checked.
        CheckBoxPreference rotate = (CheckBoxPreference) screen.findPreference("rotate");
        assertTrue(rotate.isChecked());
        // The list stores its choice as the string "1", and getCameraType reads it back as the int
        // 1.
        ListPreference camera = (ListPreference) screen.findPreference("camera_type");
        assertEquals("1", camera.getValue());
        assertEquals(1, IcebergSettings.getCameraType(settings));

        // Clicking About must open an AlertDialog whose version view shows the version line.
        screen.findPreference("about").performClick(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView version = dialog.findViewById(R.id.version);
        assertEquals("Version 1.0.1", version.getText().toString());
    }
}
