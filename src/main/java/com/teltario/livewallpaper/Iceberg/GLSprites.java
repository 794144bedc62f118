/*
 * Base for textured sprites: each holds a grid mesh, a texture name, a world position, a local
 * offset with rotation, a scale and a color, and draw combines them into one GL transform.
 */
package com.teltario.livewallpaper.Iceberg;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLSprites {
	float mX;
	float mY;
	float mZ;
	float mWorldX;
	float mWorldY;
	float mWorldZ;
	float mScaleX = 1;
	float mScaleY = 1;
	/**
	 * A default z scale of 0 flattens the mesh onto its plane unless scale sets another value.
	 */
	float mScaleZ = 0;

	Grid mGrid;
	/**
	 * GL_INVALID_VALUE and -1 mean no texture, and draw skips the sprite in either case.
	 */
	int mTexture = GL10.GL_INVALID_VALUE;
	float mWidth;
	float mHeight;

	float mR = 1;
	float mG = 1;
	float mB = 1;
	float mA = 1;

	float mAngle2D;

	void draw(GL10 gl) {
		draw(gl, mTexture);
	}

	void draw(GL10 gl, int texture) {
		if (mGrid != null && texture != GL10.GL_INVALID_VALUE && texture != -1) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glColor4f(mR, mG, mB, mA);
			gl.glPushMatrix();
			// Order matters: world translation, then rotation about z, then the local offset, so
			// the offset is turned by mAngle2D around the world point before scaling.
			gl.glTranslatef(mWorldX, mWorldY, mWorldZ);
			gl.glRotatef(mAngle2D, 0, 0, 1);
			gl.glTranslatef(mX, mY, mZ);
			gl.glScalef(mScaleX, mScaleY, mScaleZ);
			mGrid.draw(gl, true, false);
			gl.glPopMatrix();
		}
	}

	void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	void setTexture(int name) {
		mTexture = name;
	}

	void moveToWorld(float x, float y) {
		mWorldX = x;
		mWorldY = y;
	}

	void moveToWorld(float x, float y, float z) {
		mWorldX = x;
		mWorldY = y;
		mWorldZ = z;
	}

	void moveTo(float x, float y, float z, float angle2D) {
		mX = x;
		mY = y;
		mZ = z;
		mAngle2D = angle2D;
	}

	void scale(float x, float y, float z) {
		mScaleX = x;
		mScaleY = y;
		mScaleZ = z;
	}

	void setColor(float r, float g, float b, float a) {
		mR = r;
		mG = g;
		mB = b;
		mA = a;
	}
}
