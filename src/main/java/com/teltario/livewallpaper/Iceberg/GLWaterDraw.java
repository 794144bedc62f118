/*
 * Animates and draws an OpenGL ES scene of a water tank whose fill level follows battery life and
 * whose surface tilts and waves as the device is turned. The wallpaper service feeds surface,
 * offset, battery, orientation and touch events into the DeviceEnvironment instance and the
 * setters. run() then advances one frame: it eases the tilt angle, steps a state machine that
 * drives the fill-up, sloshing and calming of the waves, and positions every item and bubble.
 * drawFrame() renders the items from far to near using the camera values run() left in static
 * fields. A GL context must have called resize() and loadBitmap() before frames are drawn.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.opengl.GLU;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GLWaterDraw {
    static final boolean DEBUGV = false;

    public static final float FAR = 1000.0f;
    public static final float NEAR = 1.0f;

    /**
     * Only some transitions are accepted: STATE_PEACE is entered only from STATE_OSCILLATE;
     * STATE_OSCILLATE is refused while in STATE_PEACE or STATE_OSCILLATE, so it starts only from
     * STATE_INITIAL, STATE_LEFT or STATE_RIGHT; STATE_INITIAL, STATE_LEFT and STATE_RIGHT are
     * always accepted.
     */
    private void changeState(int state) {
        switch (state) {
        case STATE_INITIAL:
            mInitWaterHeight = 0;
            mInitWaterHeightScale = 1;

            // Entering STATE_INITIAL snaps the drawn angle and the sensor angle to the screen
            // rotation, so the refill starts with no tilt left to animate.
            mDegree = mScreen.mScreenRotation; // reset rotation
            mScreen.mSensorOrientation = mScreen.mScreenRotation;
            break;
        case STATE_PEACE:
            if (mCurState != STATE_OSCILLATE)
                return;
            break;
        case STATE_OSCILLATE:
            if (mCurState == STATE_PEACE || mCurState == STATE_OSCILLATE)
                return;
            break;
        }
        mCurState = state;
    }

    /**
     * An inner class, so its handlers read and write the outer mDegree, mCurState, wave fields and
     * changeState() directly rather than keeping their own copies.
     */
    class DeviceEnvironment {
        int mHeight = Utils.System.DEFAULT_SCREEN_HEIGHT;
        int mWidth = Utils.System.DEFAULT_SCREEN_WIDTH;
        int mStatusbarHeight = Utils.System.DEFAULT_STATUS_BAR_HEIGHT;

        int mBatteryLife = 100;
        int mScreenRotation = 0;
        int mSensorOrientation = 0;

        /**
         * A non-negative test_default_battery in the config overrides the reported level;
         * otherwise the level is passed through MyFloatMath.bound with 5 and 96.
         */
        final void onBatteryChanged(int life) {
            // default life setting from configs
            if (ConfigLoader.getInstance().test_default_battery >= 0) {
                mBatteryLife = ConfigLoader.getInstance().test_default_battery;
            } else {
                mBatteryLife = MyFloatMath.bound(life, 5, 96);
            }
        }

        final void onScreenRotationChanged(int r) {
            mScreenRotation = r;
            // A new screen rotation restarts the fill animation from scale 1.
            changeState(STATE_INITIAL);
        }

        /**
         * Turns a sensor angle into a tilt target, a wave boost and a left or right state.
         */
        final void onSensorOrientationChanged(int o) {
            if (o == -1 || !ConfigLoader.getInstance().enable_rotation) {
                mSensorOrientation = mScreenRotation;
                // An unknown reading is no angle: it neither raises the waves nor changes the state.
                if (o == -1)
                    return;
            } else {
                float diff = MyFloatMath.getCircleDegreeDiffer(o,
                        mSensorOrientation);
                // Small turns of 30 degrees or less are ignored once the water has settled or is
                // sloshing, and every turn is ignored while the tank is still filling.
                if (mCurState == STATE_INITIAL
                        || ((mCurState == STATE_PEACE || mCurState == STATE_OSCILLATE) && Math
                                .abs(diff) <= 30))
                    return;
                // The integer cast and division drop the remainder toward zero, so a difference of
                // 75 moves the target by 60 and one of -75 by -60; the target always moves in
                // whole 30 degree steps.
                diff = (int) diff / 30 * 30;
                mSensorOrientation += diff;
            }

            // The boost is measured against the currently drawn angle, and the wave speed and
            // amplitude are only ever raised here; STATE_OSCILLATE in run() lowers them again.
            float differ = MyFloatMath.getCircleDegreeDiffer(o, mDegree);
            float tempinc = Math.abs(MyFloatMath.getAppropriateIncValue(differ,
                    MAX_PERIODINC, 0.02f, 0.001f));
            if (tempinc > mTimePeriodInc) {
                mTimePeriodInc = tempinc;
                mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            }
            // While filling, the boost above still applies but the state stays STATE_INITIAL so
            // the fill can finish.
            if (mCurState == STATE_INITIAL) {
                return;
            }
            if (differ > 0) {
                changeState(STATE_LEFT);
            } else if (differ < 0) {
                changeState(STATE_RIGHT);
            }
        }

        final void onSurfaceChanged(int w, int h, int o, int bar_h) {
            mHeight = h;
            mWidth = w;
            mScreenRotation = o;
            mStatusbarHeight = bar_h;
        }

        /**
         * Setting the rotation, sensor and drawn angles to the same value means the first frames
         * show no tilt animation.
         */
        final void onSurfaceCreated(int o) {
            mScreenRotation = o;
            mSensorOrientation = o;
            mDegree = o;
        }

        /**
         * With screen rotation 0, angles in (180, 360] are moved into (-180, 0], so 350 becomes
         * -10; the screen rotation is then subtracted, so 270 at rotation 90 gives 180.
         */
        final float eraseScreenOrientation(float deg) {
            // offset rotation
            return ((mScreenRotation == 0) && (deg <= 360 && deg > 180) ? deg - 360
                    : deg)
                    - mScreenRotation;
        }

        /**
         * Derives mWaterHeightScale, the vertical scale of the bottom water item for the current
         * battery level. waterFrontHeight is the length of the vector whose parts are the reserved
         * half height times cos and the reserved half width times sin of the tilt.
         */
        void calculateWaterHeightScale(float currentFullWaterHeight,
                float orientation) {

            // water level from battery life
            float theta = Math.abs(MyFloatMath.toRadians(orientation));
            float fcos = FloatMath.cos(theta);
            float fsin = FloatMath.sin(theta);
            float fa = (mFullWaterHeight / 2 - SPACE_RESERVE) * fcos;
            float fb = (mFullWaterWidth / 2 - SPACE_RESERVE) * fsin;
            float waterFrontHeight = FloatMath.sqrt(fa * fa + fb * fb);

            float fullBatteryHeight = currentFullWaterHeight / 2
                    + waterFrontHeight - mGLWaterBodyItemTop.mHeight;
            // The full height is shared in proportion to battery percent; for example, with
            // fullBatteryHeight 400 and a bottom item height of 40, 50 percent gives 50 * 400 /
            // 4000 = 5.
            mWaterHeightScale = (mBatteryLife * fullBatteryHeight)
                    / (100 * mGLWaterBodyItemBottom.mHeight);
        }
    }

    /**
     * Only the pixel offsets are kept; run() uses mXOffset for the camera and onTouch() for touch
     * mapping.
     */
    public void onOffsetChanged(float xOffset, float yOffset, int xPixelOffset,
            int yPixelOffset) {
        mXOffset = xPixelOffset;
        mYOffset = yPixelOffset;
    }

    /**
     * Maps the wave speed linearly from [MIN_PERIODINC, MAX_PERIODINC] onto [MIN_AMPLITUDE,
     * MAX_AMPLITUDE]; 0.025 gives 7 * 0.01 / 0.02 + 2 = 5.5, and the ends give 2 and 9.
     */
    private static float getCurrentAmplitude(float timeperiodinc) {
        return (MAX_AMPLITUDE - MIN_AMPLITUDE) * (timeperiodinc - MIN_PERIODINC)
                / (MAX_PERIODINC - MIN_PERIODINC) + MIN_AMPLITUDE;
    }

    /**
     * True in every state but the fill animation.
     */
    public boolean getIsDelayFPS() {
        return mCurState != STATE_INITIAL;
    }

    /**
     * Scales an item's height about the camera height by spaceZ / referenceZ, so an item placed at
     * depth spaceZ lines up on screen as height spaceY would at referenceZ. With mLookAtY 0, the
     * sky call (-350, -430, -250) gives 430 * -350 / 250 = -602.
     */
    public final static float getYPosition(float spaceY, float spaceZ,
            float referenceZ) {
        return -spaceZ * (spaceY - mLookAtY) / -referenceZ + mLookAtY;
    }

    /**
     * Advances one frame; drawFrame() reads the positions and camera values set here, so run()
     * must come first for each frame.
     */
    public void run(long currentTime) {
        // Forcing at least one millisecond of progress keeps the frame count positive and the FPS
        // division away from zero.
        if (currentTime <= mPreviousTime)
            currentTime = mPreviousTime + 1;

        float numOfFrame = (float) (currentTime - mPreviousTime)
                / ConfigLoader.getInstance().fix_sec_per_frame;
        // numOfFrame is elapsed milliseconds over the configured frame time, so with a frame time
        // of 20, 50 ms gives 2.5; skip keeps this within MyFloatMath.bound of 1 and 6 and scales
        // per-frame motion.
        float skip = MyFloatMath.bound(numOfFrame, 1.0f, 6.0f);

        mCurrentTime = currentTime;
        mFPS = 1000 / (currentTime - mPreviousTime);

        // rotation state
        if (mCurState != STATE_INITIAL) {
            float degree = increaseDegree(skip);
            mEraseOrientation = mScreen.eraseScreenOrientation(degree);
        } else {
            mEraseOrientation = 0;
        }

        float currentFullWaterHeight = getCurrentFullWaterHeight(mEraseOrientation);
        mScreen.calculateWaterHeightScale(currentFullWaterHeight,
                mEraseOrientation);

        // state machine
        switch (mCurState) {
        // Filling: the scale grows by 0.1 per frame from 1 until it reaches the battery target,
        // with waves at full speed; the first random bubble burst is then scheduled and sloshing
        // begins.
        case STATE_INITIAL:
            mTimePeriodInc = MAX_PERIODINC;
            mInitWaterHeightScale += 0.1 * skip;
            mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            if (mInitWaterHeightScale >= mWaterHeightScale) {
                mInitWaterHeightScale = mWaterHeightScale;
                mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
                changeState(STATE_OSCILLATE);
            }
            break;
        case STATE_PEACE:
            mInitWaterHeightScale = mWaterHeightScale;
            break;
        // While the tilt is still easing toward its target, the tank stays in the turn state; once
        // increaseDegree() reports a zero step, sloshing starts.
        case STATE_LEFT:
            mInitWaterHeightScale = mWaterHeightScale;
            if (mDegreeIncrease == 0.0f)
                changeState(STATE_OSCILLATE);
            break;
        case STATE_RIGHT:
            mInitWaterHeightScale = mWaterHeightScale;
            if (mDegreeIncrease == 0.0f)
                changeState(STATE_OSCILLATE);
            break;
        // The wave speed falls by PERIODINCDEC per call, not per skipped frame, so calming from
        // MAX_PERIODINC to MIN_PERIODINC takes 0.02 / 0.0002 = 100 calls.
        case STATE_OSCILLATE:
            mTimePeriodInc -= PERIODINCDEC;
            mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            mInitWaterHeightScale = mWaterHeightScale;
            if (mTimePeriodInc <= MIN_PERIODINC) {
                mTimePeriodInc = MIN_PERIODINC;
                mAmplitude = MIN_AMPLITUDE;
                changeState(STATE_PEACE);
            }
            break;
        }

        // animation frames
        mTimePeriod += mTimePeriodInc * skip;
        // During the fill the slow drift of the water body follows the real elapsed frames between
        // 0.1 and 1; afterwards it steps a fixed 0.01 per call.
        if (mCurState == STATE_INITIAL) {
            float speedFrame = MyFloatMath.bound(numOfFrame, 0.1f, 1.0f);
            mWaterWavePeriod += 0.01f * speedFrame;
        } else
            mWaterWavePeriod += 0.01f;

        // Camera moving
        float distanceZ = BACKGROUND_ZDISTANCE;
        // waterBodyBottom is the negative height of the stacked top and scaled bottom items; the
        // camera sits half the current full height above it, so the water's bottom stays at the
        // bottom of the view.
        float waterBodyBottom = -(mGLWaterBodyItemBottom.mHeight
                * mInitWaterHeightScale + mGLWaterBodyItemTop.mHeight);
        mLookAtX = (mXOffset + mXOffsetConstant) * 0.4f;
        mLookAtY = (currentFullWaterHeight) / 2 + waterBodyBottom;

        // back ground
        mGLSkyItem.moveToWorld(0, getYPosition(-350, SKY_Z, distanceZ), SKY_Z);

        // water body
        mGLWaterBodyItemTop.moveToWorld(0, 0, distanceZ);
        // The top item is scaled by a fixed 1.3 in height; the bottom item below is stretched by
        // the current fill scale and carries the slow wave.
        mGLWaterBodyItemTop.scale(1.0f, 1.3f, 0.0f);
        mGLWaterBodyItemBottom.moveToWorld(0, -mGLWaterBodyItemTop.mHeight,
                distanceZ);

        mGLWaterBodyItemBottom.scale(1.0f, 1.1f * mInitWaterHeightScale, 0.0f);
        mGLWaterBodyItemBottom.prepareHorizonMesh(mWaterWavePeriod, 0.2f);
        mGLWaterBodyItemBottom.loadMesh(false);

        // fog
        mGLFogItem.moveToWorld(0, getYPosition(0, FOG_Z, distanceZ), FOG_Z);

        // water reflection
        float waterRefOffsetY = -mGLWaterBodyItemTop.mHeight
                - mInitWaterHeightScale * mGLWaterBodyItemBottom.mHeight
                + mInitWaterHeightScale / 3.0f * mGLWaterRefBottom.mHeight;

        // The reflection is placed just under the water body and scaled to a third of the fill
        // scale, with its wave shifted a quarter period from the water body's.
        mGLWaterRefBottom.moveToWorld(0,
                getYPosition(waterRefOffsetY, WATER_REF_B_Z, distanceZ),
                WATER_REF_B_Z);
        mGLWaterRefBottom.scale(1.0f, mInitWaterHeightScale / 3.0f, 0.0f);
        mGLWaterRefBottom.prepareHorizonMesh(mWaterWavePeriod + 0.25f,
                2 / 3.0f);
        mGLWaterRefBottom.loadMesh(false);

        float whaleOffsetY = -150;
        // The same depth scaling as getYPosition(), written inline for the whale.
        mGLWhaleItem.moveToWorld(0, (whaleOffsetY - mLookAtY) * WHALE_Z
                / distanceZ + mLookAtY, WHALE_Z);
        mGLWhaleItem.moveTo();

        // water surface (front)
        float surfaceFrontOffsetY = -15.0f;
        mGLSurfaceItemFront.moveToWorld(0,
                getYPosition(surfaceFrontOffsetY, WATER_SURFACE_FRONT_Z,
                        distanceZ), WATER_SURFACE_FRONT_Z);
        // Only the front surface gets a new mesh from the wave phase and amplitude; the back
        // surface is only moved, and it was built on the front item's grid.
        mGLSurfaceItemFront.prepareHorizonMesh(mTimePeriod, mAmplitude);
        mGLSurfaceItemFront.loadMesh(false);

        // water surface (back)
        float surfaceBackOfssetY = -30.0f;
        mGLSurfaceItemBack.moveToWorld(
                0,
                getYPosition(surfaceBackOfssetY, WATER_SURFACE_BACK_Z,
                        distanceZ), WATER_SURFACE_BACK_Z);

        if (mCurState != STATE_INITIAL) {
            // The bubble area spans one screen width centred on the camera x, from 0 down to the
            // negative depth of the bottom item with its scale rounded up; charging bubbles start
            // from its bottom edge.
            mContainRect.set((int) (mLookAtX - mScreen.mWidth / 2), 0,
                    (int) (mLookAtX + mScreen.mWidth / 2),
                    -(int) (mGLWaterBodyItemBottom.mHeight * (float) Math
                            .ceil(mInitWaterHeightScale)));
            checkCreateBubble();
        }

        // Runs in every state, so the STATE_INITIAL check inside removes any leftover bubbles
        // while the tank refills.
        calculateAllBubblePositions(skip);

        mPreviousTime = currentTime;
    }

    private float mDegreeIncrease = 0.0f;

    /**
     * Eases mDegree toward the sensor angle by a step from MyFloatMath.getAppropriateIncValue
     * times the frame count, and returns it. A zero mDegreeIncrease marks that the target has been
     * reached.
     */
    private float increaseDegree(float num) {
        if (mScreen.mSensorOrientation != mDegree) {
            float differ = MyFloatMath.getCircleDegreeDiffer(
                    mScreen.mSensorOrientation, mDegree);
            mDegreeIncrease = MyFloatMath.getAppropriateIncValue(differ,
                    MAX_DEGREEINC, MIN_DEGREEINC, FACTOR_DEGREEINC);
            float degreeinc = num * mDegreeIncrease;
            // When the remaining gap fits in one step, the angle snaps to the target instead of
            // stepping past it.
            if (Math.abs(differ) <= Math.abs(degreeinc)) {
                mDegree = mScreen.mSensorOrientation;
            } else {
                mDegree += degreeinc;
            }
        } else {
            mDegreeIncrease = 0.0f;
        }
        return mDegree;
    }

    /**
     * Returns the screen's extent along the tilted vertical axis: in the second and fourth
     * quadrants the sign of cos or sin is flipped so the projection stays positive, and the result
     * is the screen diagonal times |cos(theta - beta)|.
     */
    private float getCurrentFullWaterHeight(float orientation) {
        orientation = MyFloatMath.normalizedDegree(orientation);
        float theta = Math.abs(MyFloatMath.toRadians(orientation));

        float fcos = 0f;
        float fsin = 0f;

        if (orientation < 180.0f && orientation > 90.0f) {
            fcos = -FloatMath.cos(theta);
            fsin = FloatMath.sin(theta);
        } else if (orientation > 270.0f && orientation < 360.0f) {
            fcos = FloatMath.cos(theta);
            fsin = -FloatMath.sin(theta);
        } else {
            fcos = FloatMath.cos(theta);
            fsin = FloatMath.sin(theta);
        }

        // beta is the angle of the screen diagonal, so mFullWaterHeight / beta_cos is the diagonal
        // length; at 0 degrees the result is mFullWaterHeight and at 90 degrees it is
        // mFullWaterWidth.
        float beta_cos = 1.0F / (float) Math.sqrt(mAspect * mAspect + 1.0F);
        float beta_sin = (float) Math.sqrt(1F - beta_cos * beta_cos);

        return Math.abs(mFullWaterHeight / beta_cos
                * Math.abs(beta_cos * fcos + beta_sin * fsin));
    }

    private static final int COUNT = 82;

    private Random mRandom = null;
    StringBuilder mStringBuilder = new StringBuilder(30);

    /**
     * Receives device events; its rotation and battery fields feed run() and the bubble mapping.
     */
    DeviceEnvironment mScreen = new DeviceEnvironment();

    /**
     * Ordinary flow is INITIAL while filling, OSCILLATE while waves calm, PEACE at rest, and LEFT
     * or RIGHT while the tilt eases after a turn.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_PEACE = 1;
    private static final int STATE_LEFT = 2;
    private static final int STATE_RIGHT = 3;
    private static final int STATE_OSCILLATE = 4;
    private int mCurState = STATE_INITIAL;

    // global timing variable
    private long mCurrentTime = 1, mPreviousTime = 0;

    // FPS
    private float mFPS = 0;

    // water surface
    private float mDegree = 0;
    private float mWaterHeight = 360.0f;
    private float mInitWaterHeight = 0;
    private float mWaterHeightScale = 10.0f;
    private float mInitWaterHeightScale = 1.0F;
    private float mFullWaterHeight = 0.0f;
    private float mFullWaterWidth = 0.0f;
    private Shader mWaterShader = null;
    Matrix mWaterLocalMatrix = new Matrix();

    // bubble
    private final LinkedList<Bubble> mBubbleList = new LinkedList<Bubble>();
    /**
     * Set by setContinueCreateChargingBubble(); checkCreateBubble() spawns a charging set every
     * 600 ms while it is true.
     */
    private boolean mIsCreateChargingBubble = false;
    private long mChargingBubbleTime = 0;
    private static final float BUBBLE_OFFSET_Z = 5.0F;
    private int mRandomBubbleRepeat = 0;
    private long mRandomBubbleTime = 0;
    private static final int DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES = 6;
    private static final int DEFAULT_CHARGING_BUBBLE_NUMBER = 6;
    private boolean mIsCreateTouchBubble = false;
    private int mTouchBubbleX = 0;
    private int mTouchBubbleY = 0;
    private int mTouchBubbleAction = MotionEvent.ACTION_MOVE;
    /**
     * A non-negative value counts the remaining bubbles of a touch burst; below zero the burst is
     * over.
     */
    private int mTouchBubbleRepeat = -1;
    private int mTouchBubbleBitmap = -1;
    private long mTouchBubbleTime = 0;
    private static final int DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES = 6;

    private boolean mIsCreate2ndTouchBubble = false;
    private int m2ndTouchBubbleX = 0;
    private int m2ndTouchBubbleY = 0;
    private int m2ndTouchBubbleAction = MotionEvent.ACTION_UP;
    private int m2ndTouchBubbleRepeat = -1;
    private int m2ndTouchBubbleBitmap = -1;

    // scene
    public static int sSkyTexture = -1;
    public static int sIceTexture = -1;
    public static int sWaterTexture = -1;
    public static int sFogTexture = -1;
    public static int sSurfaceTextureBack = -1;
    public static int sSurfaceTextureFront = -1;
    public static int sWaterRefBottomTexture = -1;
    /**
     * Static and public, so the wallpaper offsets and camera offset are shared by every instance
     * of this class.
     */
    public static int mXOffset = 0, mYOffset = 0;
    public static int mXOffsetConstant = 0;
    private static float mEraseOrientation = 0.0f;

    // wave animation
    private float mTimePeriod = 0;
    private float mWaterWavePeriod = 0;
    private float mTimePeriodInc = 0.01f;
    private float mAmplitude = MIN_AMPLITUDE;
    private final float[] mVerts = new float[COUNT * 2];

    // parameters
    private static final float MAX_DEGREEINC = 10.0f;
    private static final float MIN_DEGREEINC = 0.5f;
    private static final float FACTOR_DEGREEINC = 0.13f;
    private static final float MAX_PERIODINC = 0.035F;
    private static final float MIN_PERIODINC = 0.015F;
    private static final float PERIODINCDEC = 0.0002f;

    private static final float MAX_AMPLITUDE = 9.0F;
    private static final float MIN_AMPLITUDE = 2.0F;

    private float mHorizonX = 0;
    private float mHorizonY = 0;
    private int mHorizonH = 80;
    private int mHorizonW = 2272;

    private Rect mContainRect = new Rect();

    public static float mAspect;
    public static float mAngle;

    /**
     * Depths along the negative z axis; more negative is farther from the camera, which sits at z
     * 0.
     */
    private static final float WATER_REF_M_Z = -170.0F;
    private static final float WATER_REF_B_Z = -190.0F;
    private static final float FOG_Z = -255.0F;
    private static final float WHALE_Z = -140.0F;
    private static final float WATER_SURFACE_BACK_Z = -130.0F;
    private static final float WATER_SURFACE_FRONT_Z = -120.0F;
    private static final float SKY_Z = -430.0F;
    public static final float BACKGROUND_ZDISTANCE = -250.0F;

    private static final float SPACE_RESERVE = 25.0F;

    private static final float WATER_REF_T_Z = -150.0F;
    private static final float OFFSET_UNDEFINE = -200.0F;

    private static final int MESH_WIDTH = 40;
    private static final int MESH_HEIGHT = 1;
    private static final float WAVE_CONST = 4 * (float) Math.PI;

    private GLBackgroundItem mGLSkyItem = new GLBackgroundItem();
    /**
     * The top and bottom water body items are stacked: run() places the bottom item directly below
     * the top one by the top item's height.
     */
    private GLWaterBodyItem mGLWaterBodyItemTop = new GLWaterBodyItem(2048, 60,
            0, 1, 0.001953125f, 0.14648438f);
    private GLSurfaceItem mGLWaterBodyItemBottom = new GLSurfaceItem(2048, 32);
    private GLWaterBodyItem mGLFogItem;
    private GLBubbleItems mGLBubbleItems;
    private GLIslandItems mGLIslandItems;
    private GLCloudItems mGLCloudItems;
    private GLWhaleItem mGLWhaleItem;
    private GLSurfaceItem mGLSurfaceItemFront, mGLSurfaceItemBack,
            mGLWaterRefBottom;

    /**
     * Builds every scene item; textures are attached later by loadBitmap() and sizes by resize().
     */
    public GLWaterDraw(IcebergPaperService glWaterPaper) {

        mGLWaterBodyItemBottom.setUVBound(0.0f, 1.0f, 0.1171875f, 1.0f);
        mGLFogItem = new GLWaterBodyItem(2048, 128, 0, 1, 0, 1);

        mGLBubbleItems = new GLBubbleItems();
        mGLIslandItems = new GLIslandItems();
        mGLCloudItems = new GLCloudItems();
        mGLWhaleItem = new GLWhaleItem();

        mGLSurfaceItemFront = new GLSurfaceItem(2048, 32);
        mGLSurfaceItemFront.setUVBound(0, 1.0f, 0, 1.0f);

        // The back surface is constructed on the front surface's grid, which run() reshapes each
        // frame.
        mGLSurfaceItemBack = new GLSurfaceItem(2048, 32,
                mGLSurfaceItemFront.getGrid());
        mGLSurfaceItemBack.setUVBound(0, 1.0f, 0, 1.0f);

        mGLWaterRefBottom = new GLSurfaceItem(1024, 32);
        mGLWaterRefBottom.setUVBound(0, 1.0f, 0, 1.0f);

        mRandom = new Random();
    }

    boolean mInit = false;

    /**
     * Only the first call resets the projection; resize() sets the real projection.
     */
    protected void init(GL10 gl) {
        if (!mInit) {
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            mInit = true;
        }
    }

    /**
     * Sets the viewport and perspective for a new surface size and derives the visible water size
     * at the background depth. Portrait screens get the wider 116 degree field of view.
     */
    void resize(GL10 gl, int w, int h) {
        gl.glClearColor(1, 1, 1, 1);
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glViewport(0, 0, w, h);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        mAspect = (float) w / h;

        mAngle = mAspect > 1.0F ? 90.0f : 116.0f;
        mXOffsetConstant = mAspect > 1.0F ? 320 : 560;
        GLU.gluPerspective(gl, mAngle, mAspect, NEAR, FAR);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // The visible height at depth 250 is 2 * tan(angle / 2) * 250, so a 90 degree view gives
        // 500 and the width is 500 times the aspect ratio.
        mFullWaterHeight = (float) Math.tan(mAngle * (Math.PI / 180 / 2.0f))
                * -BACKGROUND_ZDISTANCE * 2;
        mFullWaterWidth = mFullWaterHeight * mAspect;

        mGLBubbleItems.setScreen(w, h);
        mGLWhaleItem.setBound(-800, 800);
    }

    /**
     * Draws the items from far to near, matching their depths from SKY_Z to the front surface, so
     * later items overlap earlier ones.
     */
    public void drawFrame(GL10 gl) {

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Grid.beginDrawing(gl, true, false);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // The up vector (sin, cos) rolls the camera by mEraseOrientation, which makes the whole
        // scene appear tilted.
        float theta = MyFloatMath.toRadians(mEraseOrientation);
        float fcos = FloatMath.cos(theta);
        float fsin = FloatMath.sin(theta);

        // apply rotation
        GLU.gluLookAt(gl, mLookAtX, mLookAtY, 0f, mLookAtX,
                mLookAtY, -1.0f, fsin, fcos, 0.0f);

        mGLSkyItem.draw(gl, sSkyTexture);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends textures whose colours are already multiplied
        // by their alpha.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        mGLIslandItems.draw(gl);
        mGLCloudItems.draw(gl);
        mGLFogItem.draw(gl, sFogTexture);

        // draw water body
        mGLWaterBodyItemTop.draw(gl, sWaterTexture);
        // The bottom water body is drawn without blending, so it fully covers what lies behind it.
        gl.glDisable(GL10.GL_BLEND);
        mGLWaterBodyItemBottom.draw(gl, sWaterTexture);

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // draw water ref
        mGLWaterRefBottom.draw(gl, sWaterRefBottomTexture);

        // draw whale
        mGLWhaleItem.draw(gl);

        // Bubbles sit 5 units nearer than the whale, between it and the back surface, and are
        // drawn in that order.
        mGLBubbleItems.draw(gl, mBubbleList, WHALE_Z + BUBBLE_OFFSET_Z);
        // draw waterSurface
        mGLSurfaceItemBack.draw(gl, sSurfaceTextureBack);
        mGLSurfaceItemFront.draw(gl, sSurfaceTextureFront);

        gl.glDisable(GL10.GL_BLEND);

        Grid.endDrawing(gl);
    }

    /**
     * Loads every texture into GL ids for the given context; until this runs the static ids stay
     * -1 and the draw calls receive -1.
     */
    public void loadBitmap(Context ctx, GL10 gl) {
        sFogTexture = MyGLUtils.LoadTexture(gl, ctx, R.drawable.fog, true);
        sSkyTexture = MyGLUtils.LoadTexture(gl, ctx, R.drawable.sky, true);

        sWaterTexture = MyGLUtils.LoadTexture(gl, ctx, R.drawable.water, true);
        sSurfaceTextureFront = MyGLUtils.LoadTexture(gl, ctx,
                R.drawable.water_surface_black, true);
        sSurfaceTextureBack = MyGLUtils.LoadTexture(gl, ctx,
                R.drawable.water_surface_white, true);
        sWaterRefBottomTexture = MyGLUtils.LoadTexture(gl, ctx,
                R.drawable.water_reflection_bottom, true);
        // loading whale texture
        mGLWhaleItem.loadTexture(ctx, gl);

        for (int i = 0; i < mGLBubbleItems.mBubbleItem.length; i++) {
            mGLBubbleItems.mBubbleItem[i].setTexture(MyGLUtils.LoadTexture(gl,
                    mGLBubbleItems.mBubbleItem[i].mDrawableId, ctx));
        }
        for (int i = 0; i < mGLIslandItems.mIslandItems.length; i++) {
            mGLIslandItems.mIslandItems[i].setTexture(MyGLUtils.LoadTexture(gl,
                    mGLIslandItems.mIslandItems[i].mDrawableId, ctx));
        }
        for (int i = 0; i < mGLCloudItems.mCloudItems.length; i++) {
            mGLCloudItems.mCloudItems[i].setTexture(MyGLUtils.LoadTexture(gl,
                    mGLCloudItems.mCloudItems[i].mDrawableId, ctx));
        }

    }

    // charging bubble method
    public void setContinueCreateChargingBubble(boolean isContinue) {
        // The test_force_charge config option keeps charging bubbles on whatever the caller
        // passes.
        if (ConfigLoader.getInstance().test_force_charge) {
            mIsCreateChargingBubble = true;
        } else {
            mIsCreateChargingBubble = isContinue;
        }
    }

    // touch bubble method
    public void setContinueCreateTouchBubble(boolean isContinue) {
        mIsCreateTouchBubble = isContinue;
    }

    // touch bubble method
    public void setContinueCreate2ndTouchBubble(boolean isContinue) {
        mIsCreate2ndTouchBubble = isContinue;
    }

    /**
     * Maps a screen point to the whale's plane: it measures the point from the screen centre, adds
     * the wallpaper offset, and scales by (z + 50) / z, which is -200 / -250 = 0.8.
     */
    public void onTouch(int x, int y) {
        float disY = mScreen.mHeight / 2 - y;
        float disX = mXOffset + x + mXOffsetConstant - mScreen.mWidth / 2;
        float z = BACKGROUND_ZDISTANCE;

        disX = (z + 50f) * disX / z;
        disY = (z + 50f) * disY / z;

        mGLWhaleItem.isTouchedByUser(disX, disY);
    }

    public static float mLookAtX = 0;
    public static float mLookAtY = 0;

    /**
     * The first down or move of a press is turned into ACTION_DOWN, which createTouchBubble()
     * reads as the start of a burst; any other action ends the press.
     */
    public void setTouchBubbleCreatePostion(int x, int y, int action) {
        mTouchBubbleX = x;
        mTouchBubbleY = y;
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
            if (!mIsCreateTouchBubble) {
                mIsCreateTouchBubble = true;
                action = MotionEvent.ACTION_DOWN;
            }
            // A pending ACTION_DOWN is not overwritten, so a move arriving before the next frame
            // does not cancel the burst.
            if (mTouchBubbleAction != MotionEvent.ACTION_DOWN) {
                mTouchBubbleAction = action;
            }

        } else {
            mIsCreateTouchBubble = false;
        }
    }

    /**
     * Same as setTouchBubbleCreatePostion() for a second finger, except the position is only
     * recorded on down and move.
     */
    public void set2ndTouchBubbleCreatePostion(int x, int y, int action) {

        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
            m2ndTouchBubbleX = x;
            m2ndTouchBubbleY = y;
            if (!mIsCreate2ndTouchBubble) {
                mIsCreate2ndTouchBubble = true;
                action = MotionEvent.ACTION_DOWN;
            }
            if (m2ndTouchBubbleAction != MotionEvent.ACTION_DOWN) {
                m2ndTouchBubbleAction = action;
            }
        } else {
            mIsCreate2ndTouchBubble = false;
        }
    }

    /**
     * Called once per frame outside STATE_INITIAL; decides which bubble kinds spawn this frame.
     */
    private void checkCreateBubble() {
        if (mCurrentTime >= mChargingBubbleTime && mIsCreateChargingBubble) {
            createChargingBubble();
            mChargingBubbleTime = mCurrentTime + 600L;
        }
        // When a burst is used up and its time has come, the counter is reloaded and the next
        // burst scheduled; each following frame with a positive counter uses one repeat, with a
        // fifty percent chance of spawning a set.
        if (mRandomBubbleRepeat <= 0 && mCurrentTime >= mRandomBubbleTime) {
            mRandomBubbleRepeat = DEFAULT_RANDOM_BUBBLE_REPEAT_TIMES;
            mRandomBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_RANDOMBUBBLE_DELAY;
        } else if (mRandomBubbleRepeat > 0) {
            mRandomBubbleRepeat--;
            if (mRandom.nextBoolean()) {
                createRandomBubbleSet();
            }
        }
        // A running burst or a pending press on either finger spawns on every frame and restarts
        // the hold timer; otherwise a held finger spawns once per BUBBLE_TOUCHBUBBLE_DELAY.
        if (mTouchBubbleRepeat >= 0 || mTouchBubbleAction == MotionEvent.ACTION_DOWN
                || m2ndTouchBubbleAction == MotionEvent.ACTION_DOWN
                || m2ndTouchBubbleRepeat >= 0) {
            // multiple fingers always bubble drawing first
            mTouchBubbleTime = mCurrentTime;
            createTouchBubble();
        } else if (mIsCreateTouchBubble && mCurrentTime >= mTouchBubbleTime) {
            mTouchBubbleTime = mCurrentTime + ConfigLoader.BUBBLE_TOUCHBUBBLE_DELAY;
            createTouchBubble();
        }
    }

    /**
     * Starts ConfigLoader.CHARGING_BUBBLE_LINE columns at multiples of a quarter of the area
     * width, all from its bottom edge; a width of 1080 gives columns at 270, 540, 810 and so on.
     */
    private void createChargingBubble() {
        float y = mContainRect.bottom;
        float weightedWidth = mContainRect.width() / 4;
        for (int i = 1; i <= ConfigLoader.CHARGING_BUBBLE_LINE; i++) {
            createChargingBubbleSet(weightedWidth * i, y);
        }
    }

    private float getRandomBubbleZ(float bound){
        return WHALE_Z + bound;
    }

    private void createChargingBubbleSet(float x, float y) {
        for (int i = 0; i < DEFAULT_CHARGING_BUBBLE_NUMBER; i++) {
            float[] pt = new float[] {
                    x, y
            };
            float z = getRandomBubbleZ(BUBBLE_OFFSET_Z);
            pt = MyFloatMath.reverseTransform(pt, z, 0, 0, mScreen.mWidth,
                    mScreen.mHeight, mAngle, NEAR, FAR, mLookAtX, mLookAtY, 0);
            createBubble(pt[0], pt[1], z, Bubble.TYPE_CHARGE, i);
        }
    }

    /**
     * Spawns at most one bubble for each finger, mapping the screen point back into the bubble
     * plane with the current tilt.
     */
    private void createTouchBubble() {

        if (mTouchBubbleAction == MotionEvent.ACTION_DOWN) {
            mTouchBubbleAction = MotionEvent.ACTION_MOVE;
            mTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
            mTouchBubbleBitmap = 6;
        }

        float theta = MyFloatMath.toRadians(mEraseOrientation);
        // Screen y grows downward, so it is flipped to grow upward before the reverse transform.
        float[] pt = new float[] {
                mTouchBubbleX, mScreen.mHeight - mTouchBubbleY
        };
        float z = getRandomBubbleZ(BUBBLE_OFFSET_Z);
        pt = MyFloatMath.reverseTransform(pt, z, 0, 0, mScreen.mWidth,
                mScreen.mHeight, mAngle, NEAR, FAR, mLookAtX, mLookAtY, theta);

        // After a press the burst uses bitmaps 5 down to 0 over six calls; after that each call
        // steps mTouchBubbleBitmap down from 6 and wraps back to 6 once it reaches 0.
        mTouchBubbleRepeat--;
        if (mTouchBubbleRepeat >= 0) {
            createBubble(pt[0], pt[1], z, Bubble.TYPE_TOUCH,
                    mTouchBubbleRepeat);
        } else {
            mTouchBubbleBitmap--;
            createBubble(pt[0], pt[1], z, Bubble.TYPE_TOUCH,
                    mTouchBubbleBitmap);
            if (mTouchBubbleBitmap <= 0) {
                mTouchBubbleBitmap = 6;
            }
        }

        if (m2ndTouchBubbleAction == MotionEvent.ACTION_DOWN) {
            m2ndTouchBubbleAction = MotionEvent.ACTION_MOVE;
            m2ndTouchBubbleRepeat = DEFAULT_TOUCH_BUBBLE_REPEAT_TIMES;
            m2ndTouchBubbleBitmap = 6;
        }

        pt[0] = m2ndTouchBubbleX;
        pt[1] = mScreen.mHeight - m2ndTouchBubbleY;
        pt = MyFloatMath.reverseTransform(pt, z, 0, 0, mScreen.mWidth,
                mScreen.mHeight, mAngle, NEAR, FAR, mLookAtX, mLookAtY, theta);

        // The second finger spawns only during its burst or while it is held.
        m2ndTouchBubbleRepeat--;
        if (m2ndTouchBubbleRepeat >= 0) {
            createBubble(pt[0], pt[1], z, Bubble.TYPE_TOUCH,
                    m2ndTouchBubbleRepeat);
        } else if (mIsCreate2ndTouchBubble) {
            m2ndTouchBubbleBitmap--;
            createBubble(pt[0], pt[1], z, Bubble.TYPE_TOUCH,
                    m2ndTouchBubbleBitmap);
            if (m2ndTouchBubbleBitmap <= 0) {
                m2ndTouchBubbleBitmap = 6;
            }
        }
    }

    /**
     * Picks one random value in [-d/2, d/2), uses it as the x and as a rise above the bottom of
     * the target water depth, and places one bubble for each entry of Bubble.BUBBLEIDS there.
     */
    private void createRandomBubbleSet() {
        int d = Math.max(mScreen.mHeight, mScreen.mWidth);
        float random = (float) Math.random() * d - d / 2;
        float y = -(mWaterHeightScale * mGLWaterBodyItemBottom.mHeight - random);

        for (int i = 0; i < Bubble.BUBBLEIDS.length; i++) {
            createBubble(random, y, getRandomBubbleZ(BUBBLE_OFFSET_Z),
                    Bubble.TYPE_RANDOM, i);
        }
    }

    /**
     * Takes a Bubble from Bubble.obtain(), gives it a random id in [0, 1), and derives from id and
     * bitmap its sideways drift, top limit and lifetime before adding it to the list.
     */
    private final Bubble createBubble(float x, float y, float z, int type,
            int bitmap) {
        float id = (float) Math.random();

        int v = Bubble.BUBBLEIDS.length * 4;
        // p is the parity of the bucket that v * id falls in, and it picks the sign of the drift.
        // With six ids, bitmap 2 and id 0.5, 24 * 0.5 = 12 is even, so shift is 0.3 * (6 - 2 +
        // 0.5) = 1.35.
        int p = (int) (v * id) % 2;
        Bubble b = Bubble.obtain(id, x, y, z, type, bitmap);
        b.shift = p < 1
                ? ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (v / 4 - bitmap + id)
                : -ConfigLoader.BUBBLE_HORIZONTAL_ACCELARATION * (v / 4 - bitmap - id);
        // The birth time is wall clock time, matching the clock calculateAllBubblePositions()
        // reads, not the frame time passed to run().
        b.obtainTime = System.currentTimeMillis();
        if (type == Bubble.TYPE_CHARGE) {
            // Charging bubbles rise up to 1.5 times higher, and every bubble lives up to 1.5 times
            // longer, in proportion to its id.
            b.topY = ConfigLoader.BUBBLE_DISAPPEAR_Y * (1 + id / 2);
        } else {
            b.topY = ConfigLoader.BUBBLE_DISAPPEAR_Y;
        }
        b.showtime = ConfigLoader.BUBBLE_SHOW_TIME * (1 + id / 2);
        mBubbleList.add(b);
        return b;
    }

    /**
     * Moves each bubble, removes finished ones through the iterator so the loop stays valid, and
     * sets its fade.
     */
    private void calculateAllBubblePositions(float frames) {
        Iterator<Bubble> itr = mBubbleList.iterator();
        long currentTime = System.currentTimeMillis();
        while (itr.hasNext()) {
            Bubble bubble = itr.next();
            calculateBubblePostion(bubble, frames);
            float elapsedTime = currentTime - bubble.obtainTime;
            float currentTopY = getYPosition(bubble.topY, bubble.z, BACKGROUND_ZDISTANCE);
            // A bubble ends when it reaches its top limit, when the tank refills, or when a
            // non-charging bubble outlives its show time.
            if ((bubble.y + bubble.tY) >= currentTopY
                    || mCurState == STATE_INITIAL
                    || (elapsedTime > bubble.showtime && bubble.type != Bubble.TYPE_CHARGE)) {// done
                bubble.recycle();
                itr.remove();
            } else {
                // Non-charging bubbles fade linearly over the last BUBBLE_FADEOUT_TIME ms; for
                // example, with a show time of 3000, a fade time of 500 and 2750 ms elapsed, the
                // value is 250 / 500 = 0.5.
                if ((elapsedTime > bubble.showtime - ConfigLoader.BUBBLE_FADEOUT_TIME)
                        && bubble.type != Bubble.TYPE_CHARGE) {
                    bubble.fadeOutValue = (bubble.showtime - elapsedTime)
                            / ConfigLoader.BUBBLE_FADEOUT_TIME;
                } else if (bubble.type == Bubble.TYPE_CHARGE) {
                    // Charging bubbles fade by the distance left to their top, reaching 0 at the
                    // top.
                    float leftDistance = currentTopY - (bubble.y + bubble.tY);
                    if (leftDistance < ConfigLoader.BUBBLE_FADEOUT_DISTANCE) {
                        bubble.fadeOutValue = leftDistance / ConfigLoader.BUBBLE_FADEOUT_DISTANCE;
                    } else
                        bubble.fadeOutValue = 1.0f;
                } else {
                    bubble.fadeOutValue = 1.0f;
                }
            }
        }
    }

    /**
     * The vertical speed grows by the configured acceleration on each call, while the distance
     * added is speed times frames, so the rise speeds up in steps.
     */
    private static void calculateBubblePostion(Bubble bubble, float frames) {
        float tempOffset = 0.0f;
        float boundX = (bubble.id + 1) * Bubble.bound;

        switch (bubble.type) {
        case Bubble.TYPE_CHARGE:

            bubble.speed = bubble.speed + bubble.vertAccelaration
                    * ConfigLoader.BUBBLE_VERTICAL_ACCELARATION;
            tempOffset = bubble.speed * frames;
            // The sideways drift reverses once the offset has passed the id-scaled bound, so the
            // offset can pass the bound by up to one shift before it turns back.
            if (bubble.offset > boundX || bubble.offset < -boundX) {
                bubble.shift = -bubble.shift;
            }
            bubble.offset += bubble.shift;
            bubble.setTranslate(bubble.offset, (bubble.tY + tempOffset));
            break;
        case Bubble.TYPE_RANDOM:
        case Bubble.TYPE_TOUCH:
            bubble.speed = bubble.speed + bubble.vertAccelaration
                    * ConfigLoader.BUBBLE_VERTICAL_ACCELARATION;
            tempOffset = bubble.speed * frames;
            if (bubble.offset > boundX || bubble.offset < -boundX) {
                bubble.shift = -bubble.shift;
            }
            bubble.offset += bubble.shift;
            // Random and touch bubbles drift as a mirror of charging ones.
            bubble.setTranslate(-bubble.offset, bubble.tY + tempOffset);
            break;
        }
    }

}
