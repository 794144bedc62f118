/*
 * Stand-in for the device's EGL and GPU, which Robolectric lacks (the real EGLImpl and GLImpl are
 * native). Compiled onto the test class path only, where it comes before android-all.
 * getEGL() hands out an EGL10 that answers every call with success; the GL of its contexts
 * accepts every call, gives real texture names and counts what each frame draws.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {
    /** Buffers swapped, texture names handed out, contexts and surfaces made and not destroyed. */
    public static int swaps, textures, liveContexts, liveSurfaces;
    /** Draw calls and the textures bound for them: in the frame being drawn, and in the last one ended. */
    public static int drawCalls, lastDrawCalls;
    public static Set<Integer> drawnTextures = new HashSet<>(), lastDrawnTextures = new HashSet<>();
    /** Set only by a test's own call: the next eglSwapBuffers fails with this EGL error. */
    public static int failNextSwap;

    private static int sError = EGL10.EGL_SUCCESS;
    private static int sBoundTexture;

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, (proxy, method, args) -> egl(method, args));

    public static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> gl(method, args));

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static Object egl(Method method, Object[] args) {
        switch (method.getName()) {
            case "eglGetDisplay":
                return new EGLDisplay() { };
            case "eglChooseConfig":
                ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                ((int[]) args[4])[0] = 1;
                break;
            case "eglCreateContext":
                return new EGLContextImpl(++liveContexts);
            case "eglDestroyContext":
                liveContexts--;
                break;
            case "eglCreateWindowSurface":
                liveSurfaces++;
                return new EGLSurface() { };
            case "eglDestroySurface":
                liveSurfaces--;
                break;
            case "eglSwapBuffers":
                lastDrawCalls = drawCalls;
                lastDrawnTextures = drawnTextures;
                drawCalls = 0;
                drawnTextures = new HashSet<>();
                if (failNextSwap != 0) {
                    sError = failNextSwap;
                    failNextSwap = 0;
                    return false;
                }
                swaps++;
                break;
            case "eglGetError":
                int error = sError;
                sError = EGL10.EGL_SUCCESS;
                return error;
        }
        return method.getReturnType() == boolean.class ? Boolean.TRUE : defaultOf(method);
    }

    private static Object gl(Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = ++textures;
                }
                break;
            case "glBindTexture":
                sBoundTexture = (Integer) args[1];
                break;
            case "glDrawElements":
            case "glDrawArrays":
                drawCalls++;
                drawnTextures.add(sBoundTexture);
                break;
        }
        return defaultOf(method);
    }

    /** Zero, false or null, as the method returns. */
    private static Object defaultOf(Method method) {
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
