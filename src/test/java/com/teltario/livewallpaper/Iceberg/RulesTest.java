/*
 * Checks, under Robolectric, the small rules the scene depends on: jitter filtering, degree and
 * projection math, the bubble pool, scene state changes and mesh layout. Private state is reached
 * through ReflectionHelpers, so renamed fields or methods break these tests at run time, not
 * compile time.
 */
package com.teltario.livewallpaper.Iceberg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.FloatBuffer;

/** The rules the wallpaper rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void jitterFilterHoldsJitterFollowsTurnsAndResetsOnUnknown() {
        // With a threshold of 1, a change of one degree from the held value is ignored and any
        // larger change is followed.
        MyGSensorListener.GSensorJitterFilter filter = new MyGSensorListener.GSensorJitterFilter(1);
        assertEquals(100, filter.watch(100));
        assertEquals(100, filter.watch(100));
        assertEquals(100, filter.watch(101)); // one degree from stable is jitter
        assertEquals(102, filter.watch(102)); // the turn goes on
        assertEquals(102, filter.watch(101)); // a one-degree step back is jitter
        assertEquals(97, filter.watch(97));
        assertEquals(355, filter.watch(355)); // on across north
        // -1, the unknown reading, passes through, and the next reading is taken as is.
        assertEquals(-1, filter.watch(-1));
        assertEquals(355, filter.watch(355));
    }

    @Test
    public void floatMathRules() {
        // Degrees map into (0, 360]: 0 and 720 both give 360.
        assertEquals(360f, MyFloatMath.normalizedDegree(0), 0);
        assertEquals(360f, MyFloatMath.normalizedDegree(720), 0);
        assertEquals(270f, MyFloatMath.normalizedDegree(-90), 0);

        // First minus second, wrapped to the shortest turn: 10 - 350 = -340 becomes 20, while 180
        // - 0 stays 180.
        assertEquals(20f, MyFloatMath.getCircleDegreeDiffer(10, 350), 0);
        assertEquals(-20f, MyFloatMath.getCircleDegreeDiffer(350, 10), 0);
        assertEquals(180f, MyFloatMath.getCircleDegreeDiffer(180, 0), 0);
        assertEquals(0f, MyFloatMath.getCircleDegreeDiffer(30, 30), 0);

        // The cases fit the first value times 10, its size held between 1 and 5 and its sign kept,
        // zero counting as positive.
        assertEquals(-5f, MyFloatMath.getAppropriateIncValue(-2, 5, 1, 10), 0);
        assertEquals(1f, MyFloatMath.getAppropriateIncValue(0, 5, 1, 10), 0);
        assertEquals(-1f, MyFloatMath.getAppropriateIncValue(-0.01f, 5, 1, 10), 0);
        assertEquals(3f, MyFloatMath.getAppropriateIncValue(0.3f, 5, 1, 10), 0);

        // a 90 degree view of 200x200: the centre maps to the eye, the right edge to depth * 1
        assertArrayEquals(new float[] { 7, 9 }, MyFloatMath.reverseTransform(new float[] { 100, 100 },
                -50, 0, 0, 200, 200, 90, 1, 1000, 7, 9, 0), 0.001f);
        assertArrayEquals(new float[] { 57, 9 }, MyFloatMath.reverseTransform(new float[] { 200, 100 },
                -50, 0, 0, 200, 200, 90, 1, 1000, 7, 9, 0), 0.001f);
        // A rotation of PI / 2 turns the 50-unit offset from the eye from x onto -y.
        assertArrayEquals(new float[] { 7, -41 }, MyFloatMath.reverseTransform(new float[] { 200, 100 },
                -50, 0, 0, 200, 200, 90, 1, 1000, 7, 9, MyFloatMath.PI / 2), 0.001f);
        assertNull(MyFloatMath.reverseTransform(null, -50, 0, 0, 200, 200, 90, 1, 1000, 7, 9, 0));
    }

    @Test
    public void bubblePoolReusesRecycledBubblesOnce() {
        // Empties the pool so the first obtain makes a new bubble.
        Bubble.releaseCache();
        Bubble first = Bubble.obtain(0.5f, 1, 2, 3, Bubble.TYPE_CHARGE, 0);
        first.setTranslate(4, 5);
        first.recycle();
        // A second recycle must not pool the bubble twice: the last obtain below must get a
        // different object.
        first.recycle();

        Bubble again = Bubble.obtain(0.25f, 6, 7, 8, Bubble.TYPE_TOUCH, 1);
        assertSame(first, again);
        assertEquals(6f, again.x, 0);
        assertEquals(Bubble.TYPE_TOUCH, again.type);
        // obtain resets the translation set on the first use.
        assertEquals(0f, again.tY, 0);
        assertEquals(2.25f, again.speed, 0);
        assertEquals(12f, again.vertAccelaration, 0);
        assertNotSame(again, Bubble.obtain(0.5f, 1, 2, 3, Bubble.TYPE_TOUCH, 1));
    }

    @Test
    public void peaceOnlyAfterOscillateAndSmallTiltsIgnoredOnceSettled() {
        ConfigLoader.getInstance().enable_rotation = true;
        // A null argument suffices for state changes; rotation is enabled for the tilt checks
        // below.
        GLWaterDraw scene = new GLWaterDraw(null);
        changeState(scene, 1);
        assertEquals(0, state(scene)); // no peace while filling
        changeState(scene, 2);
        changeState(scene, 1);
        assertEquals(2, state(scene)); // nor while turning
        changeState(scene, 4);
        changeState(scene, 1);
        assertEquals(1, state(scene));
        changeState(scene, 4);
        assertEquals(1, state(scene)); // settled: no oscillate again

        // Orientations snap down to 30 degree steps: 20 gives 0 and keeps state 1, 75 gives 60 and
        // starts state 2.
        scene.mScreen.onSensorOrientationChanged(20);
        assertEquals(0, scene.mScreen.mSensorOrientation);
        assertEquals(1, state(scene));
        scene.mScreen.onSensorOrientationChanged(75);
        assertEquals(60, scene.mScreen.mSensorOrientation); // in 30 degree steps
        assertEquals(2, state(scene));
    }

    @Test
    public void setVertexsKeepsTheFlaggedCoordinates() {
        // In a 2 by 2 grid vertex (1, 1) is number 3, so its x, y and z sit at 9, 10 and 11.
        Grid grid = new Grid(2, 2, false);
        grid.set(1, 1, 1, 2, 3, 0, 0, null);
        grid.setVertexs(1, 1, true, 9, false, 8, true, 7);
        FloatBuffer vertices = ReflectionHelpers.getField(grid, "mVertexBuffer");
        assertEquals(1f, vertices.get(9), 0);
        assertEquals(8f, vertices.get(10), 0);
        assertEquals(3f, vertices.get(11), 0);
    }

    @Test
    public void surfaceUvRunsWithinItsBounds() {
        GLSurfaceItem surface = new GLSurfaceItem(2048, 32);
        surface.setUVBound(0.25f, 0.75f, 0, 1);
        // Index 0 must hold the low u bound, and MESH_WIDTH * 2 the high one.
        FloatBuffer uv = ReflectionHelpers.getField(surface.getGrid(), "mTexCoordBuffer");
        assertEquals(0.25f, uv.get(0), 0);
        assertEquals(0.75f, uv.get(GLSurfaceItem.MESH_WIDTH * 2), 0);
    }

    /**
     * changeState and mCurState are private, so both helpers use reflection.
     */
    private static void changeState(GLWaterDraw scene, int state) {
        ReflectionHelpers.callInstanceMethod(scene, "changeState", ClassParameter.from(int.class, state));
    }

    private static int state(GLWaterDraw scene) {
        return ReflectionHelpers.getField(scene, "mCurState");
    }
}
