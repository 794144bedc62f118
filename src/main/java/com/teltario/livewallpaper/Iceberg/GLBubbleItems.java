/*
 * Draws bubble records as sprites cut from one bubble texture. The three-argument draw stores the
 * list and a depth, then the one-argument draw renders only bubbles whose z equals that depth
 * exactly. It reuses one of six shared sprites per bitmap and resets position, rotation, scale and
 * color before each bubble, so sprite state never carries between bubbles.
 */
package com.teltario.livewallpaper.Iceberg;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GLBubbleItems extends GLDrawItem {
	/**
	 * Six 32 by 54 sprites, each one cell of a three-column, two-row layout in the bubble texture;
	 * index 0 uses u 1/3 to 2/3 and v 0 to 0.5.
	 */
	public GLItem[] mBubbleItem = new GLItem[6];
	private float mAngle2D = 0;
	private LinkedList<Bubble> mBubbleList;
	private int mScreenHeight;
	private int mScreenWidth;
	private float mDisplayZ = 0;

	public GLBubbleItems() {
		super();

		mBubbleItem[0] = new GLItem(R.drawable.bubble, 32, 54, 0.33333334f,
				0.666666667f, 0, 0.5f);
		mBubbleItem[1] = new GLItem(R.drawable.bubble, 32, 54, 0f, 0.33333334f,
				0, 0.5f);
		mBubbleItem[2] = new GLItem(R.drawable.bubble, 32, 54, 0f, 0.33333334f,
				0.5f, 1.0f);
		mBubbleItem[3] = new GLItem(R.drawable.bubble, 32, 54, 0.666666667f,
				1f, 0, 0.5f);
		mBubbleItem[4] = new GLItem(R.drawable.bubble, 32, 54, 0.666666667f,
				1f, 0.5f, 1.0f);
		mBubbleItem[5] = new GLItem(R.drawable.bubble, 32, 54, 0.33333334f,
				0.666666667f, 0.5f, 1f);
	}

	public void draw(GL10 gl) {
		// mBubbleList is set only by the three-argument draw, which must run before this loop.
		for (Bubble b : mBubbleList) {
			if (b.z == mDisplayZ) {
				int bid = Bubble.BUBBLEIDS[b.bitmapid];
				mBubbleItem[bid].moveToWorld(b.x, b.y, b.z);
				// tX and tY become the local offset after world placement, turned by mAngle2D.
				mBubbleItem[bid].moveTo(b.tX, b.tY, 0, mAngle2D);
				mBubbleItem[bid].scale(0.4f, 0.4f, 1);
				mBubbleItem[bid].setColor(b.fadeOutValue, b.fadeOutValue,
						b.fadeOutValue, b.fadeOutValue);
				mBubbleItem[bid].draw(gl);
			}
		}

	}

	public void setRotate(float rotate2d) {
		mAngle2D = rotate2d;
	}

	public void draw(GL10 gl, LinkedList<Bubble> bubbleList, float displayZ) {
		mBubbleList = bubbleList;
		mDisplayZ = displayZ;
		draw(gl);

	}

	public void setScreen(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

}
