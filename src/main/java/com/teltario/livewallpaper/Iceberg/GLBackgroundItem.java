/*
 * Builds an untextured 2800 by 2048 quad spanning x from -1400 to 1400 and y from 0 to 2048, with
 * texture v 0 along its top edge.
 */
package com.teltario.livewallpaper.Iceberg;

public class GLBackgroundItem extends GLSprites {
	public GLBackgroundItem() {
		super();

		setSize(2800, 2048);

		mGrid = new Grid(2, 2, false);

		float width = mWidth / 2;

		mGrid.set(0, 0, -width, mHeight, 0.0f, 0.0f, 0.0f, null);
		mGrid.set(0, 1, width, mHeight, 0.0f, 1.0f, 0.0f, null);
		mGrid.set(1, 0, -width, 0.0f, 0.0f, 0.0f, 1.0f, null);
		mGrid.set(1, 1, width, 0.0f, 0.0f, 1.0f, 1.0f, null);
	}
}
