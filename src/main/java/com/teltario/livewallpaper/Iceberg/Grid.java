package com.teltario.livewallpaper.Iceberg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A w by h mesh of vertices, drawn as two triangles per cell from client arrays. Vertex (i, j)
 * is stored at j * w + i. It holds positions and texture coordinates only: every caller builds it
 * without colors and passes a null color.
 */
public class Grid {
	private final int mW;
	private final FloatBuffer mVertexBuffer;
	private final FloatBuffer mTexCoordBuffer;
	private final CharBuffer mIndexBuffer;
	private final int mIndexCount;

	public Grid(int w, int h, boolean useColors) {
		mW = w;
		mVertexBuffer = MyGLUtils.makeFloatBuffer(new float[w * h * 3]);
		mTexCoordBuffer = MyGLUtils.makeFloatBuffer(new float[w * h * 2]);

		mIndexCount = (w - 1) * (h - 1) * 6;
		mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
		for (int j = 0; j < h - 1; j++) {
			for (int i = 0; i < w - 1; i++) {
				char a = (char) (j * w + i);
				char b = (char) (a + 1);
				char c = (char) (a + w);
				char d = (char) (c + 1);
				mIndexBuffer.put(a).put(b).put(c).put(b).put(d).put(c);
			}
		}
		mIndexBuffer.position(0);
	}

	public void set(int i, int j, float x, float y, float z, float u, float v, int[] color) {
		int index = j * mW + i;
		setVertexs(i, j, false, x, false, y, false, z);
		mTexCoordBuffer.put(index * 2, u);
		mTexCoordBuffer.put(index * 2 + 1, v);
	}

	/**
	 * A true keep flag leaves that coordinate as it is.
	 */
	public void setVertexs(int i, int j, boolean keepX, float x, boolean keepY, float y, boolean keepZ, float z) {
		int index = (j * mW + i) * 3;
		if (!keepX) mVertexBuffer.put(index, x);
		if (!keepY) mVertexBuffer.put(index + 1, y);
		if (!keepZ) mVertexBuffer.put(index + 2, z);
	}

	public void draw(GL10 gl, boolean useTexture, boolean useColor) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		if (useTexture) {
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
	}

	public static void beginDrawing(GL10 gl, boolean useTexture, boolean useColor) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (useTexture) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	public static void endDrawing(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
