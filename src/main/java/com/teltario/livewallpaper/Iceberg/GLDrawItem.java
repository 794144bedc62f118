/*
 * Base type for scene parts that render themselves through one draw call.
 */
package com.teltario.livewallpaper.Iceberg;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLDrawItem {

	public abstract void draw(GL10 gl);
}
