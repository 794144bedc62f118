/*
 * Places five island sprites at fixed x and z offsets from GLWaterDraw.BACKGROUND_ZDISTANCE and
 * draws them from last to first. Each height is passed through GLWaterDraw.getYPosition first.
 */
package com.teltario.livewallpaper.Iceberg;

import javax.microedition.khronos.opengles.GL10;

public class GLIslandItems extends GLDrawItem {
	public GLItem[] mIslandItems = new GLItem[5];
	private float[][] mCoordinates = { { -250, -20, -30 }, { 350, -20, -80 },
			{ -500, -30, -140 }, { 600, -30, -160 }, { -200, -20, -170 } };

	public GLIslandItems() {
		super();

		mIslandItems[0] = new GLItem(R.drawable.island_1, 1024, 128);
		mIslandItems[1] = new GLItem(R.drawable.island_2, 1024, 128);
		mIslandItems[2] = new GLItem(R.drawable.island_3, 512, 128);
		mIslandItems[3] = new GLItem(R.drawable.island_4, 512, 128);
		mIslandItems[4] = new GLItem(R.drawable.island_5, 512, 128);
	}

	public void draw(GL10 gl) {
		float distanceZ = GLWaterDraw.BACKGROUND_ZDISTANCE;
		for (int i = mIslandItems.length - 1; i > -1; i--) {
			float wx = mCoordinates[i][0];
			float wy = mCoordinates[i][1];
			float wz = distanceZ + mCoordinates[i][2];
			// The stored y is only an input; getYPosition receives it with the island's final z
			// and the background distance and returns the height used.
			wy = GLWaterDraw.getYPosition(wy, wz, distanceZ);
			mIslandItems[i].moveToWorld(wx, wy, wz);
			mIslandItems[i].draw(gl);
		}
	}
}
