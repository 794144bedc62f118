/*
 * Places seven cloud sprites at fixed offsets from GLWaterDraw.BACKGROUND_ZDISTANCE and draws them
 * from last to first.
 */
package com.teltario.livewallpaper.Iceberg;

import javax.microedition.khronos.opengles.GL10;

public class GLCloudItems extends GLDrawItem {
    public GLItem[] mCloudItems = new GLItem[7];
    /**
     * Each row is x, y and a z offset added to the background distance; the same index selects the
     * sprite in mCloudItems.
     */
    private float[][] mCoordinates = { { 200, 200, 90 },
            { -500, 200, 50 }, { -500, 200, 30 }, { 50, 400, -10 },
            { 600, 100, -30 }, { -300, 100, -55 }, { -200, 200, -90 } };

    public GLCloudItems() {
        // No texture is assigned here, so GLSprites.draw skips each cloud until setTexture gives
        // it one.
        mCloudItems[0] = new GLItem(R.drawable.cloud_1, 256, 256);
        mCloudItems[1] = new GLItem(R.drawable.cloud_2, 512, 256);
        mCloudItems[2] = new GLItem(R.drawable.cloud_3, 512, 256);
        mCloudItems[3] = new GLItem(R.drawable.cloud_4, 256, 128);
        mCloudItems[4] = new GLItem(R.drawable.cloud_5, 512, 256);
        mCloudItems[5] = new GLItem(R.drawable.cloud_6, 256, 128);
        mCloudItems[6] = new GLItem(R.drawable.cloud_7, 512, 256);

    }

    public void draw(GL10 gl) {
        float distanceZ = GLWaterDraw.BACKGROUND_ZDISTANCE;
        // Walking backwards draws index 6, at offset -90, first and index 0, at offset 90, last.
        for (int i = mCloudItems.length - 1; i > -1; i--) {
            float wx = mCoordinates[i][0];
            float wy = mCoordinates[i][1];
            float wz = distanceZ + mCoordinates[i][2];
            mCloudItems[i].moveToWorld(wx, wy, wz);
            mCloudItems[i].draw(gl);
        }
    }
}
