/*
 * Pools bubble particle records in a shared, lock-guarded singly linked free list so callers reuse
 * objects instead of allocating one per bubble. obtain pops a cached bubble or builds a new one,
 * then overwrites its position, type and bitmap. It then picks speed and vertical acceleration
 * from the bitmap id and from whether the bubble is a charge bubble. recycle pushes a bubble back,
 * and releaseCache empties the list.
 */
package com.teltario.livewallpaper.Iceberg;

public class Bubble {

	public static final int TYPE_CHARGE = 0;
	public static final int TYPE_RANDOM = 1;
	public static final int TYPE_TOUCH = 2;
	public static final int bound = 6;
	// number of elements in the cache, at most MAX_RECYCLED
	private static int sCacheUsed = 0;
	/**
	 * One-element array used only as the monitor for every change to sCache, sCacheUsed and the
	 * list links.
	 */
	private static int[] sCacheLock = new int[1];
	// head of the shared cache
	private static Bubble sCache = null;
	private static final int MAX_RECYCLED = 200;
	public static int[] BUBBLEIDS = new int[] { 0, 1, 2, 3, 4, 5 };
	/**
	 * Set while the bubble sits in the cache, so a second recycle returns early instead of pushing
	 * the node onto itself.
	 */
	private boolean mRecycled = false;
	// next element in the cache list
	private Bubble mNext = null;

	public float id = 0;
	public int type = 0;
	public int bitmapid = 0;
	public float x = 0;
	public float y = 0;
	public float z = 0;
	public float tX = 0;
	public float tY = 0;
	public float tZ = 0;
	public float speed = 0;
	public float offset = 0;
	public float shift = 0.5f;
	public float topY = 0;
	public long obtainTime = 0;
	public float showtime = 0;
	public float vertAccelaration = 0;
	public float fadeOutValue = 1;

	public static Bubble obtain(float id, float x, float y, float z, int type,
			int bitmapid) {
		Bubble tmp = null;
		synchronized (sCacheLock) {
			tmp = sCache;
			if (sCache == null) {
				tmp = new Bubble(id, x, y, z, type, bitmapid);
			} else {
				sCache = tmp.mNext;
				sCacheUsed--;
				tmp.mNext = null;
				tmp.mRecycled = false;
				tmp.id = id;
				tmp.bitmapid = bitmapid;
				tmp.x = x;
				tmp.y = y;
				tmp.z = z;
				tmp.type = type;
				tmp.offset = 0;
				tmp.shift = 0.5f;
				tmp.tX = 0;
				tmp.tY = 0;
			}
			// speed and vertical acceleration depend on bitmap and bubble type
			switch (bitmapid) {
			case 0:
				tmp.speed = 1.5f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 10.0f;
				} else {
					tmp.vertAccelaration = 25.0f;
				}
				break;
			case 1:
				tmp.speed = 2.25f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 5f;
				} else {
					tmp.vertAccelaration = 12.0f;
				}
				break;
			case 2:
				tmp.speed = 2.0f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 5f;
				} else {
					tmp.vertAccelaration = 10.0f;
				}
				break;
			case 3:
				tmp.speed = 2.5f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 3.0f;
				} else {
					tmp.vertAccelaration = 0.5f;
				}
				break;
			case 4:
				tmp.speed = 2.4f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 4.0f;
				} else {
					tmp.vertAccelaration = 1.5f;
				}
				break;
			case 5:
				tmp.speed = 1.5f;
				if (type == Bubble.TYPE_CHARGE) {
					tmp.vertAccelaration = 4.0f;
				} else {
					tmp.vertAccelaration = 1.5f;
				}
				break;
			}
		}
		return tmp;
	}

	/**
	 * Dropping the head reference and zeroing the count makes the cache forget every pooled bubble
	 * at once.
	 */
	public static void releaseCache() {
		synchronized (sCacheLock) {
			sCache = null;
			sCacheUsed = 0;
		}
	}

	private Bubble(float id, float x, float y, float z, int type, int bitmapid) {
		super();
		this.id = id;
		this.x = x;
		this.y = y;
		this.z = z;
		this.type = type;
		this.speed = 0;
		this.offset = 0;
		this.shift = 0.5f;
		this.bitmapid = bitmapid;
	}

	public void recycle() {
		if (mRecycled) {
			return;
		}

		synchronized (sCacheLock) {
			// Once 200 bubbles are pooled, a recycled bubble is not linked in and stays out of the
			// cache.
			if (sCacheUsed < MAX_RECYCLED) {
				sCacheUsed++;
				mRecycled = true;
				mNext = sCache;
				sCache = this;
			}

		}
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setTranslate(float dx, float dy) {
		tX = dx;
		tY = dy;
	}

}
