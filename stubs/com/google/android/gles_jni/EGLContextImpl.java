/*
 * Stand-in for the device's EGL context, which Robolectric lacks: the real class builds the native
 * GLImpl. This one hands out the GL of the EGL stand-in (javax.microedition.khronos.egl.EGLContext).
 * Compiled onto the test class path only, where it comes before android-all.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return EGLContext.GL_INSTANCE;
    }
}
