/*
 * Builds a horizontal strip mesh of 81 columns by 2 rows whose edge can follow a sine wave.
 * prepareHorizonMesh fills mVerts with x and height pairs. loadMesh copies them into the grid,
 * either as full vertices with texture coordinates inside the UV bounds or, with nail false, as
 * heights only. The constructors fill mVerts but leave the grid alone until loadMesh or setUVBound
 * runs.
 */
package com.teltario.livewallpaper.Iceberg;

import android.util.FloatMath;

public class GLSurfaceItem extends GLSprites {
	private float uUpperBound = 1.0f;
	private float uLowerBound = 0.0f;
	private float vUpperBound = 1.0f;
	private float vLowerBound = 0.0f;

	static final int MESH_WIDTH = 80;
	static final int MESH_HEIGHT = 1;
	static final float WAVE_CONST = 12.566371f;
	static final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
	/**
	 * Interleaved x and y pairs: 162 points in 324 floats.
	 */
	final float mVerts[] = new float[COUNT * 2];

	public GLSurfaceItem(float width, float height) {
		super();
		mGrid = new Grid(MESH_WIDTH + 1, 2, false);
		setSize(width, height);
		prepareHorizonMesh(0, 0);
	}

	public GLSurfaceItem(float width, float height, Grid grid) {
		super();
		mGrid = grid;
		setSize(width, height);
		prepareHorizonMesh(0, 0);
	}

	public void setUVBound(float u_lower_bound, float u_upper_bound,
			float v_lower_bound, float v_upper_bound) {
		uLowerBound = u_lower_bound;
		uUpperBound = u_upper_bound;
		vLowerBound = v_lower_bound;
		vUpperBound = v_upper_bound;

		loadMesh(true);
	}

	public Grid getGrid() {
		return mGrid;
	}

	public void loadMesh(boolean nail) {
		final int w = MESH_WIDTH;
		final int h = MESH_HEIGHT;
		final float[] src = mVerts;
		float px, u, v, f;
		int index = 0;

		float uRange = uUpperBound - uLowerBound;
		float vRange = vUpperBound - vLowerBound;

		for (int y = 0; y <= h; y++) {
			for (int x = 0; x <= w; x++, index++) {
				final int bx = index << 1;
				if (nail == true) {
					f = src[bx + 1] - mHeight;
					px = src[bx];

					u = uLowerBound + (((float) x / w) * uRange);
					// v is flipped, so row 0 takes vUpperBound and row 1 takes vLowerBound; u for
					// column 40 of 80 lies midway between the u bounds.
					v = vLowerBound + ((((float) h - y) / h) * vRange);
					mGrid.set(x, y, px, f, 0.0f, u, v, null);
				} else {
					// only update the vertex heights
					px = src[bx + 1] - mHeight;
					mGrid.setVertexs(x, y, true, 0.0f, false, px, true, 0.0f);
				}
			}
		}

	}

	void prepareHorizonMesh(float offsetX, float amp) {
		final float width = mWidth;
		final float height = mHeight;

		int index = 0;
		final float[] verts = mVerts;

		for (int y = 0; y <= MESH_HEIGHT; y++) {
			float fy = height * y / MESH_HEIGHT;

			for (int x = 0; x <= MESH_WIDTH; x++, index++) {
				// x runs from -width/2 at column 0 to width/2 at column 80.
				float fx = (x - (MESH_WIDTH / 2)) * width / MESH_WIDTH;
				// Across the 80 columns theta grows by about 12.57 radians, which is two sine
				// periods, and offsetX shifts the phase.
				float theta = WAVE_CONST * (x / (float) MESH_WIDTH + offsetX);

				float fy2 = (y > MESH_HEIGHT) ? height : FloatMath.sin(theta) * amp + fy;

				final int bx = index << 1;
				verts[bx] = fx;
				verts[bx + 1] = fy2;
			}
		}
	}

}
