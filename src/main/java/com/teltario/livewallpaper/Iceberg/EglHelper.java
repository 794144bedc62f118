/*
 * Brings up EGL for drawing into a window. start picks a config and creates a context on the
 * default display, and createSurface binds a window surface and makes it current. swap presents
 * each frame, while destroySurface and finish release everything in reverse order. The display,
 * config and context outlive any one surface, so a surface can be replaced without a new context.
 * start has to run before createSurface or swap, because both use what it sets.
 */
package com.teltario.livewallpaper.Iceberg;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, context and window surface that the wallpaper draws on.
 */
public class EglHelper {

    private final int[] mConfigSpec;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mErrorCode = EGL10.EGL_SUCCESS;

    /**
     * configSpec is the attribute list for eglChooseConfig; null takes any config.
     */
    public EglHelper(int[] configSpec) {

        mConfigSpec = configSpec != null ? configSpec : new int[] { EGL10.EGL_NONE };
    }

    public void start() {

        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEgl.eglInitialize(mEglDisplay, new int[2]);

        EGLConfig[] configs = new EGLConfig[1];
        // Asks for a single config and keeps the first; the match count is discarded.
        mEgl.eglChooseConfig(mEglDisplay, mConfigSpec, configs, 1, new int[1]);
        mEglConfig = configs[0];
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
    }

    /**
     * Replaces any surface made before, makes the new one current and returns the context's GL.
     */
    public GL createSurface(SurfaceHolder holder) {

        // Unbinds and destroys an earlier surface before the field is overwritten.
        destroySurface();
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        return mEglContext.getGL();
    }

    /**
     * On failure the EGL error is kept for getErrorCode.
     */
    public boolean swap() {

        if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
            // The code stays until the next failed swap; a successful swap does not clear it.
            mErrorCode = mEgl.eglGetError();
            return false;
        }
        return true;
    }

    public int getErrorCode() {

        return mErrorCode;
    }

    public void destroySurface() {

        // Skips when there is no surface, so repeated calls do nothing; the surface is unbound
        // from the context before it is destroyed.
        if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }
        mEglSurface = null;
    }

    public void finish() {

        // Releases surface, then context, then display, nulling each so a second finish, or one
        // before start, touches nothing.
        destroySurface();
        if (mEglContext != null) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null) {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
    }
}
