/*
 * Groups static helpers into nested classes for display data, debug drawing and bitmap geometry.
 * System reads display size, rotation and status-bar height, and provides a singleton
 * RotationWatcher. That watcher registers one window-manager rotation callback and forwards it to
 * a list of local listeners. Debug holds translucent paints and rectangle drawing, and Graph holds
 * bitmap scaling, rotated-rectangle bounds and shared paints and decode options that callers reuse
 * rather than allocate.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Utils  {
	static final boolean DEBUGV = false;
	
	static final class System {
		static final int DEFAULT_SCREEN_WIDTH = 320;
		static final int DEFAULT_SCREEN_HEIGHT = 480;

		static final int DEFAULT_STATUS_BAR_HEIGHT = 25;

		/**
		 * Any failure to read the dimension resource, such as a missing resource, falls back to 25
		 * pixels.
		 */
		static final int getStatusBarHeight (Context ctx) {
			int ret = DEFAULT_STATUS_BAR_HEIGHT;
			Resources r = null;
			try {
				r = ctx.getResources();
				ret = r.getDimensionPixelSize(R.dimen.status_bar_height);
			} catch (Exception e) {
				
			}
			return ret;
		}
		
		static final int getWindowOrientation (Context ctx) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			// Returns a Surface.ROTATION_* constant, 0 to 3.
			return wm.getDefaultDisplay().getRotation();
		}
		
		@SuppressWarnings("deprecation")
		static final int getDisplayHeight (Context ctx) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getHeight();
		}

		@SuppressWarnings("deprecation")
		static final int getDisplayWidth (Context ctx) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getWidth();
		}

		public static final class RotationWatcher {
			public static final String TAG = "RotationWatcher";
			
			/**
			 * Created lazily by getInstance on first use; one instance is then shared.
			 */
			public static RotationWatcher sSelf = null;
			
			private IRotationWatcher mRemoteWatcher = null;
			/**
			 * A copy-on-write list lets the binder callback iterate while enable and disable
			 * change it. Duplicates are allowed, so a watcher added twice is called twice.
			 */
			private List<ILocalRotationWatcher> mLocalWatchers = new CopyOnWriteArrayList<ILocalRotationWatcher>();
			
			public static RotationWatcher getInstance() {
				if (sSelf == null) {
					sSelf = new RotationWatcher();
				}
				return sSelf;
			}
			
			public interface ILocalRotationWatcher {
				public void onRotationChanged(int rotation);
			};
			
			/**
			 * The watcher is added first so that it receives callbacks from the registration made
			 * here. Only the first successful call registers with the window manager. On failure
			 * the watcher is removed and the remote field cleared, so a later call tries again.
			 */
			public void enable(ILocalRotationWatcher watcher) {
				mLocalWatchers.add(watcher);
				if (mRemoteWatcher == null) {
					try {
						mRemoteWatcher = new IRotationWatcher.Stub() {
							@Override
							public void onRotationChanged (int rotation) throws RemoteException {
								for (ILocalRotationWatcher w : mLocalWatchers) {
									w.onRotationChanged(rotation);
								}
							}
						};
						android.view.IWindowManager wm = android.view.IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
						wm.watchRotation(mRemoteWatcher, android.view.Display.DEFAULT_DISPLAY);
					}catch (Exception e) {
						Log.w(TAG, "Fail to register rotation watcher:" + e.toString());
						mRemoteWatcher = null;
						mLocalWatchers.remove(watcher);
					}
				}
			}
			
			/**
			 * Only stops delivery to this listener; the window-manager registration stays in place
			 * once made.
			 */
			public void disable(ILocalRotationWatcher watcher) {
				mLocalWatchers.remove(watcher);
			}
			
			
		}
	}
	
	static final class Debug {
		/**
		 * All three colours use alpha 0x3F, about 25% opacity, and each stroke variant copies its
		 * fill paint, then draws outlines only.
		 */
		static Paint RED = new Paint();
		static Paint RED_STROKE;
		static Paint GREEN;
		static Paint GREEN_STROKE;
		static Paint BLUE;
		static Paint BLUE_STROKE;
		
		static {
			RED.setARGB(0x3F, 0xff, 0x00, 0x00);
			RED_STROKE = new Paint(RED);
			RED_STROKE.setStyle(Paint.Style.STROKE);
			GREEN = new Paint();
			GREEN.setARGB(0x3F, 0x00, 0xff, 0x00);
			GREEN_STROKE = new Paint(GREEN);
			GREEN_STROKE.setStyle(Paint.Style.STROKE);
			BLUE = new Paint();
			BLUE.setARGB(0x3F, 0x00, 0x00, 0xff);
			BLUE_STROKE = new Paint (BLUE);
			BLUE_STROKE.setStyle(Paint.Style.STROKE);
		}
		
		static void drawRect (Canvas c, RectF r, Paint paint) {
			drawRect(c, r.left, r.top, r.right, r.bottom, paint);
		}
		
		static void drawRect (Canvas c, Rect r, Paint paint) {
			drawRect(c, r.left, r.top, r.right, r.bottom, paint);
		}
		
		static void drawRect (Canvas c, float left, float top, float right, float bottom, Paint paint) {
				c.drawRect(left, top, right, bottom, paint);
		}
	}
	
	static final class Graph {
		static Bitmap resizedBitmap (Bitmap src,int dstWidth, int dstHeight, boolean filter) {
			// src is recycled here unless it comes back unscaled, so callers must use the returned
			// bitmap.
			Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
			if (dst != src) src.recycle();
			return dst;
		}

		/**
		 * Rotates oriR by -deg about (cirX, cirY) and writes the integer bounds into result. The
		 * bounds are relative to that center and aren't translated back.
		 */
		static void calculateBoundingRect (float cirX, float cirY, float deg, Rect oriR, Rect result) {
			deg = MyFloatMath.normalizedDegree(deg);
			float theta = MyFloatMath.toRadians(-deg);
			
			final float COS = FloatMath.cos(theta);
			final float SIN = FloatMath.sin(theta);
			
			// Corners are taken relative to the rotation center before rotating.
			float o_left = oriR.left - cirX; 
			float o_top = oriR.top - cirY; 
			float o_right = oriR.right - cirX; 
			float o_bottom = oriR.bottom - cirY; 
			
			float left;
			float top;
			float right;
			float bottom;
			
			// pick the rotated corners that bound the rect, per quadrant of the normalized angle
			switch ((int)deg / 90) {
			case 0:
			default:
				left = o_left * COS + o_bottom * SIN;
				top = -o_left * SIN + o_top * COS;
				right = o_right * COS + o_top * SIN;
				bottom = -o_right * SIN + o_bottom * COS;
				
				break;
			case 1:
				left = o_right * COS + o_bottom * SIN;
				top = o_bottom * COS + -o_left * SIN;
				right = o_left * COS + o_top * SIN;
				bottom = o_top * COS + -o_right * SIN;
				break;
			case 2:
				left = o_right * COS + o_top * SIN;
				top = o_bottom * COS + -o_right * SIN;
				right = o_left * COS + o_bottom * SIN;
				bottom = o_top * COS + -o_left * SIN;
				break;
			case 3:
				left = o_left * COS + o_top * SIN;
				top = o_top * COS + -o_right * SIN;
				right = o_right * COS + o_bottom * SIN;
				bottom = o_bottom * COS + -o_left * SIN;
				break;
			}
			
			// Floor and ceil round outward, so the integer rect encloses the exact float bounds.
			result.set((int)FloatMath.floor(left), (int)FloatMath.floor(top), (int)FloatMath.ceil(right), (int)FloatMath.ceil(bottom));
		}
			
		static final int sSystemSurfaceFormat = PixelFormat.OPAQUE;
		
		final static BitmapFactory.Options sSystemBitmapOptions;
		final static Paint sSystemPaint;
		//Paint without filtering.
		final static Paint sSystemPaintLowQuality;
		final static Paint sSystemPaintHighQuality;
		final static Paint sTmpPaint;

		static {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
			opt.inSampleSize = 2;
			opt.inDither = true; 
			sSystemBitmapOptions = opt;
			// The default paint filters scaled bitmaps but doesn't dither.
			Paint p = new Paint();
			p.setAntiAlias(false);
			p.setDither(false);
			p.setFilterBitmap(true);
			sSystemPaint = p;
			// The low-quality paint turns bitmap filtering off, trading smoothness for speed.
			p = new Paint();
			p.setAntiAlias(false);
			p.setDither(false);
			p.setFilterBitmap(false);
			sSystemPaintLowQuality = p;
			// The high-quality paint both filters and dithers.
			p = new Paint();
			p.setAntiAlias(false);
			p.setDither(true);
			p.setFilterBitmap(true);
			sSystemPaintHighQuality = p;
			
			// sTmpPaint starts as a copy of the low-quality paint, so changes made to it leave the
			// shared low-quality paint unchanged.
			sTmpPaint = new Paint(sSystemPaintLowQuality);
		}
	}
}
