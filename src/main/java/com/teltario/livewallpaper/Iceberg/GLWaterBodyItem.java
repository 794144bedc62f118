/*
 * Builds a quad of the given width whose top edge lies at y 0 and which hangs down to -height,
 * with v1 at the top and v2 at the bottom.
 */
package com.teltario.livewallpaper.Iceberg;

import javax.microedition.khronos.opengles.GL10;

public class GLWaterBodyItem extends GLSprites {
	float mBundaryHeight = 0;

	public GLWaterBodyItem(float width, float height, float u1, float u2,
			float v1, float v2) {
		super();

		setSize(width, height);

		float w2 = mWidth / 2;

		mGrid = new Grid(2, 2, false);

		mGrid.set(0, 0, -w2, 0, 0.0f, u1, v1, null);
		mGrid.set(0, 1, w2, 0, 0.0f, u2, v1, null);
		mGrid.set(1, 0, -w2, -mHeight, 0.0f, u1, v2, null);
		mGrid.set(1, 1, w2, -mHeight, 0.0f, u2, v2, null);
	}

	void setBundaryHeight(float bundary_height) {
		mBundaryHeight = bundary_height;
	}

	@Override
	void draw(GL10 gl, int texture) {
		// Unlike the base draw, this makes no glColor4f call, so the body is drawn with whatever
		// color the GL state last held.
		if (mGrid != null && texture != GL10.GL_INVALID_VALUE && texture != -1) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

			gl.glPushMatrix();
			gl.glTranslatef(mWorldX, mWorldY, mWorldZ);
			gl.glRotatef(mAngle2D, 0, 0, 1);
			gl.glTranslatef(mX, mY, mZ);
			gl.glScalef(mScaleX, mScaleY, mScaleZ);
			mGrid.draw(gl, true, false);
			gl.glPopMatrix();
		}
	}
}
