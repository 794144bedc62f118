/*
 * Builds a textured quad of the given size centered on its origin, mapping u1 to u2 from left to
 * right and v1 at the top edge down to v2 at the bottom.
 */
package com.teltario.livewallpaper.Iceberg;

public class GLItem extends GLSprites {
	public int mDrawableId = -1;

	public GLItem(int id, float width, float height, float u1, float u2,
			float v1, float v2) {
		super();

		setSize(width, height);
		setDrawable(id);

		float w2 = width / 2;
		float h2 = height / 2;

		mGrid = new Grid(2, 2, false);

		mGrid.set(0, 0, -w2, -h2, 0.0f, u1, v2, null);
		mGrid.set(1, 0, w2, -h2, 0.0f, u2, v2, null);
		mGrid.set(0, 1, -w2, h2, 0.0f, u1, v1, null);
		mGrid.set(1, 1, w2, h2, 0.0f, u2, v1, null);
	}

	public GLItem(int id, float width, float height) {
		// Uses the whole texture, with u and v both running from 0 to 1.
		this(id, width, height, 0, 1f, 0, 1f);
	}

	private void setDrawable(int drawable_id) {
		mDrawableId = drawable_id;
	}
}
