/*
 * Provides OpenGL ES 1.x helpers for direct float buffers, bitmap rescaling and resource texture
 * loading. Each LoadTexture call decodes a drawable with the shared options, optionally rescales
 * it to power-of-two sides, and generates and binds a new texture name. It then sets linear
 * filtering, repeat wrapping and modulate blending, uploads the pixels and recycles the bitmap.
 * Callers need a current GL context on the calling thread. The bitmap helpers recycle their input,
 * so callers must keep only the returned bitmap.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class MyGLUtils {
	private static final String TAG = "IcebergGL";
   /**
    * One default-constructed options object is shared by both LoadTexture overloads, so changing
    * it changes how every later texture is decoded.
    */
   private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

   /**
    * Allocates 4 bytes per float in native byte order, as GL reads it, and rewinds to position 0
    * so GL reads from the first element; for example, 6 floats take 24 bytes.
    */
   protected static FloatBuffer makeFloatBuffer(float[] arr) {
       ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
       bb.order(ByteOrder.nativeOrder());
       FloatBuffer fb = bb.asFloatBuffer();
       fb.put(arr);
       fb.position(0);
       return fb;
   }
   
   public static Bitmap resizedBitmap(Bitmap src,int dstWidth, int dstHeight, boolean filter) {
	    Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
	    // src is recycled here unless it comes back unscaled, so callers must use only the
	    // returned bitmap afterwards.
	    if (dst != src) src.recycle();
		return dst;
	}
   
   /**
    * Copies the input's pixels into the top-left corner of a w by h image, using w as the row
    * stride, so the input must fit inside w by h; the uncovered pixels stay 0, fully transparent.
    * The input is recycled.
    */
   public static Bitmap expandBitmap(Bitmap in, int w, int h) {
	   int[] pixels = new int[w*h];
	   in.getPixels(pixels, 0, w, 0, 0, in.getWidth(), in.getHeight());
	   
	   Bitmap ret = Bitmap.createBitmap(pixels, 0, w, w, h, in.getConfig());
	   in.recycle();
	   return ret;
   }
   
   /**
    * Returns the new texture name, or 0 when the resource can't be decoded, because the array
    * starts zeroed and glGenTextures is then never called.
    */
   public static int LoadTexture(GL10 gl10, int rid, Context ctx) 
   {
       GL11 gl = (GL11) gl10;
       int[] textures = new int[1];
       Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), rid, sBitmapOptions);
       if (bitmap != null) {
           gl.glGenTextures(1, textures, 0);
           gl.glBindTexture(gl.GL_TEXTURE_2D, textures[0]);
           gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
           gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
           gl.glTexParameterx(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_S, gl.GL_REPEAT);
           gl.glTexParameterx(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_T, gl.GL_REPEAT);
           gl.glTexEnvf(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE);
           GLUtils.texImage2D(gl.GL_TEXTURE_2D, 0, bitmap, 0);
           // A negative crop height makes the draw-texture extension read rows from the bottom up,
           // which flips the image vertically; for example, a 64 by 32 bitmap gets {0, 32, 64,
           // -32}.
           int[] crop = {0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
           gl.glTexParameteriv(gl.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

           // The error is read before the bitmap is recycled; an out-of-memory error is logged
           // twice, once specifically and once as a general failure.
           int glError = gl.glGetError();
           bitmap.recycle();
           if (glError == gl.GL_OUT_OF_MEMORY) {
               Log.e(TAG, "Texture creation : out of memory");
           }
           if (glError != gl.GL_NO_ERROR) {
               Log.e(TAG, "Texture creation fail, glError " + glError);
           }
       } else {
    	   Log.e(TAG, "bitmap is null ");
       }
       return textures[0];
   }
   
   /**
    * Same as the other overload, except that with is_p2 set the bitmap is first rescaled to
    * power-of-two sides and no crop rectangle is set.
    */
   public static int LoadTexture(GL10 gl10, Context ctx, int id, boolean is_p2) 
   {
       GL11 gl = (GL11) gl10;
       int[] textures = new int[1];
       Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), id, sBitmapOptions);
       // The crop is taken from the decoded size before any rescale, and it is used only when
       // is_p2 is false.
       int[] crop = bitmap != null ? new int[] {0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() } : null;
       if (is_p2 && bitmap != null) {
     	   int w = bitmap.getWidth();
     	   int h = bitmap.getHeight();
     	   
     	   // Rounds each side to the nearer power of two, and ties round down: 300 gives 256 (44
     	   // vs 212), 400 gives 512 (144 vs 112), and 384 gives 256 (128 vs 128).
     	   int pow2w = Integer.highestOneBit(w);
     	   int pow2h = Integer.highestOneBit(h);
     	   
     	   if (w - pow2w > (pow2w<<1) - w) pow2w = pow2w<<1;
     	   if (h - pow2h > (pow2h<<1) - h) pow2h = pow2h<<1;
     	   
     	   if (pow2w != w || pow2h != h) {
     		   // resizedBitmap recycles the original, so only the reassigned bitmap may be used
     		   // from here on.
     		   bitmap = MyGLUtils.resizedBitmap(bitmap, pow2w, pow2h, true);
     	   }
       }
       
       if (bitmap != null) {
           gl.glGenTextures(1, textures, 0);
           gl.glBindTexture(gl.GL_TEXTURE_2D, textures[0]);
           gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
           gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
           gl.glTexParameterx(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_S, gl.GL_REPEAT);
           gl.glTexParameterx(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_T, gl.GL_REPEAT);
           gl.glTexEnvf(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE);
           GLUtils.texImage2D(gl.GL_TEXTURE_2D, 0, bitmap, 0);
           
           if (!is_p2) {
	           gl.glTexParameteriv(gl.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
           }

           int glError = gl.glGetError();
           bitmap.recycle();
           if (glError == gl.GL_OUT_OF_MEMORY) {
               Log.e(TAG, "Texture creation : out of memory");
           }
           if (glError != gl.GL_NO_ERROR) {
               Log.e(TAG, "Texture creation fail, glError " + glError);
           }
       } else {
    	   Log.e(TAG, "bitmap is null ");
       }
       return textures[0];
   }
   
   /**
    * Repacks each ARGB int into R, G, B, A bytes for a GL_RGBA upload; for example, 0x80FF0000
    * becomes FF 00 00 80.
    */
   private static void myTexImage2D(GL10 gl, Bitmap bitmap){
   	int[] pixels = extractPixels(bitmap);
   	byte[] tempA = new byte[pixels.length*4];
   	int i = 0;
   	for(int p:pixels){
   		tempA[i++] = (byte)((p>>16)&0xFF);
   	      tempA[i++] = (byte)((p>>8)&0xFF);
   	      tempA[i++] = (byte)((p)&0xFF);
   	      tempA[i++] = (byte)((p>>24)&0xFF);
   	}
   	
   	ByteBuffer buffer = ByteBuffer.wrap(tempA);
   	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, gl.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, buffer);
   }
   
   /**
    * Returns all pixels row by row as packed ARGB ints, with the bitmap width as the stride, so
    * pixel (x, y) is at y*w + x.
    */
   public static int[] extractPixels(Bitmap src){
   	int startX = 0;
   	int startY = 0;
   	
   	//Get the desired width and height
   	int w = src.getWidth();
   	int h = src.getHeight();
   	
   	//Allocate the array
   	int[] colors = new int[w*h];
   	//Populate the array
   	src.getPixels(colors, 0, w, startX, startY, w, h);

   	return colors;
   }
}
