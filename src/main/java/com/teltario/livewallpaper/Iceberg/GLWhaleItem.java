/*
 * Animates a textured whale sprite that swims back and forth between two x bounds and bobs up and
 * down on a time-based cosine. It turns at a bound or when touched. Each moveTo call advances x by
 * a fixed step and recomputes y from the wall clock. It then rebuilds the quad's texture
 * coordinates for the next of 30 atlas frames and runs the direction check. draw renders that quad
 * with a Y-axis rotation that mirrors it for each direction. A hit recorded by isTouchedByUser is
 * held in a flag until the next direction check consumes it.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

public class GLWhaleItem extends GLSprites {

    /**
     * Atlas layout: each frame has 8 floats (two corners of the top edge, then two of the bottom).
     * The frames fill cells of a grid 4 columns wide and 8 rows high, and 30 of its cells are
     * used.
     */
    public final int TEX_PER_BITMAP = 8;
    public final int TEX_COUNT = 30;
    public final int TEX_NUMBER_H = 4;
    public final int TEX_NUMBER_V = 8;

    private static final int STATE_RIGHT = 0;
    private static final int STATE_TURN_LEFT = 1;
    private static final int STATE_LEFT = 2;
    private static final int STATE_TURN_RIGHT = 4;

    /**
     * Step added to the horizontal offset on each moveTo call while the whale is inside its
     * bounds.
     */
    private static final float SPEED = 3.5f;
    /**
     * Period of the vertical bob in milliseconds; mAmplitude is the peak vertical offset.
     */
    private static final int Y_OSCILLATE_PERIOD = 8000;

    private float mBoundL = 0.0f;
    private float mBoundR = 0.0f;
    private int mLoadedTexId = 0;
    private float[][] mTexCoord;
    private int mFrame = 0;
    private int mCurrentState = STATE_RIGHT;
    private float mCurrentX = 0.0f;
    private float mCurrentY = 0.0f;
    private float mMoveX = 0.0f;
    private float mMoveY = 0.0f;
    private int mWhaleTexture;

    private float mAmplitude = 40;
    private int mRotateY = 0;
    /**
     * Set by a hit in isTouchedByUser and cleared when a direction check consumes it.
     */
    private boolean mIsTouched = false;

    public GLWhaleItem() {
        super();

        setSize(217.6f, 108.8f);

        // A 2x2 vertex grid is a single quad, and loadMesh fills in its corners.
        mGrid = new Grid(2, 2, false);
        // Texture coordinates must exist before loadMesh reads them for frame 0.
        loadTexCoord();
        loadMesh(0);
    }

    public void loadTexture(Context context, GL10 gl) {

        mWhaleTexture = MyGLUtils.LoadTexture(gl, context, R.drawable.whale, true);
    }

    public void isTouchedByUser(float touchEventX, float touchEventY) {

        // Tests strictly against a box of mWidth by mHeight centred on the current position, so a
        // touch exactly on an edge misses. A miss overwrites any hit that has not yet been
        // consumed.
        mIsTouched = (touchEventX < (mCurrentX + mWidth / 2))
                && (touchEventX > (mCurrentX - mWidth / 2))
                && (touchEventY < (mCurrentY + mHeight / 2))
                && (touchEventY > (mCurrentY - mHeight / 2));
    }

    public void setBound(float boundLeft, float boundRight) {

        mBoundL = boundLeft;
        mBoundR = boundRight;
    }

    private void putMesh(float x) {
        // Shows the current frame before the index is advanced below.
        loadMesh(mFrame);

        switch (mCurrentState) {
            case STATE_RIGHT:
                if (isChangeDirection(STATE_RIGHT, x)) mCurrentState = STATE_LEFT;

                break;
            case STATE_LEFT:
                if (isChangeDirection(STATE_LEFT, x)) mCurrentState = STATE_RIGHT;

                break;
        }
        // Wraps 29 back to 0, cycling through all 30 frames.
        mFrame = (mFrame + 1) % TEX_COUNT;
    }

    public void loadMesh(int frame) {

        float half_whale_width = mWidth / 2;
        float half_whale_height = mHeight / 2;

        if (frame < TEX_COUNT) {
            // Grid row 0 is the bottom edge (negative y) and takes coordinates [4..7], the lower
            // row of the cell; row 1 takes [0..3]. A frame number of 30 or more leaves the mesh
            // unchanged.
            mGrid.set(0, 0, -half_whale_width, -half_whale_height, 0.0f, mTexCoord[frame][4], mTexCoord[frame][5], null);
            mGrid.set(1, 0, half_whale_width, -half_whale_height, 0.0f, mTexCoord[frame][6], mTexCoord[frame][7], null);
            mGrid.set(0, 1, -half_whale_width, half_whale_height, 0.0f, mTexCoord[frame][0], mTexCoord[frame][1], null);
            mGrid.set(1, 1, half_whale_width, half_whale_height, 0.0f, mTexCoord[frame][2], mTexCoord[frame][3], null);
        }
    }

    void loadTexCoord() {

        mTexCoord = new float[TEX_COUNT][TEX_PER_BITMAP];
        for (int i = 0; i < TEX_COUNT; i++) {
            // Frame i sits in column i % 4 and row i / 4. For example, frame 5 is column 1, row 1,
            // giving u from 0.25 to 0.5 and v from 0.125 to 0.25.
            int curHPos = i % TEX_NUMBER_H;
            int curVPos = i / TEX_NUMBER_H;
            mTexCoord[i][0] = curHPos / (float) TEX_NUMBER_H;
            mTexCoord[i][1] = curVPos / (float) TEX_NUMBER_V;
            mTexCoord[i][2] = (curHPos + 1) / (float) TEX_NUMBER_H;
            mTexCoord[i][3] = curVPos / (float) TEX_NUMBER_V;
            mTexCoord[i][4] = curHPos / (float) TEX_NUMBER_H;
            mTexCoord[i][5] = (curVPos + 1) / (float) TEX_NUMBER_V;
            mTexCoord[i][6] = (curHPos + 1) / (float) TEX_NUMBER_H;
            mTexCoord[i][7] = (curVPos + 1) / (float) TEX_NUMBER_V;
        }
    }

    private boolean isChangeDirection(int state, float x) {

        boolean ret = false;
        // A pending touch wins over the bound test and is cleared, so each touch turns the whale
        // only once.
        if (mIsTouched) {

            mIsTouched = false;
            ret = true;
        } else {
            switch (state) {
                case STATE_LEFT:
                    // Uses <= and >= so that reaching a bound exactly also turns the whale.
                    ret = (x <= mBoundL);
                    break;

                case STATE_RIGHT:
                    ret = (x >= mBoundR);
                    break;
            }
        }
        return ret;
    }

    void moveTo() {

        switch (mCurrentState) {
            case STATE_LEFT:
                // The offset stops growing once x is past the bound; the state flips on the
                // direction check in putMesh.
                if (mCurrentX > mBoundL) mMoveX -= SPEED;
                // 0 degrees when swimming left and 180 when swimming right; draw rotates the
                // centred quad by this angle about Y, which mirrors it.
                mRotateY = 0;
                break;

            case STATE_RIGHT:
                if (mCurrentX < mBoundR) mMoveX += SPEED;
                mRotateY = 180;
                break;
        }
        mCurrentX = mWorldX + mMoveX;
        // The phase comes from the wall clock, so the bob keeps time whatever the frame rate. For
        // example, 2000 ms into the 8000 ms period gives cos(pi/2) = 0, and 4000 ms gives -40.
        long timeDelta = System.currentTimeMillis() % Y_OSCILLATE_PERIOD;
        float timeStep = (float) timeDelta / Y_OSCILLATE_PERIOD;
        mMoveY = mAmplitude * FloatMath.cos(timeStep * 2 * MyFloatMath.PI);
        mCurrentY = mWorldY + mMoveY;

        setTexture(mWhaleTexture);
        // Runs after mCurrentX is updated, so the bound check sees this frame's position.
        putMesh(mCurrentX);
        super.moveTo(mMoveX, mMoveY, 0.0f, 0.0f);
    }

    @Override
    void draw(GL10 gl) {

        if (mGrid != null) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
            gl.glColor4f(mR, mG, mB, mA);

            // model transform
            gl.glPushMatrix();

            gl.glTranslatef(mWorldX, mWorldY, mWorldZ);
            // Applies the world position, then the sprite's own offset. The rotation is listed
            // last, so it acts on the vertices first and mirrors the quad about its own centre
            // before scaling and translation.
            gl.glTranslatef(mX, mY, mZ);

            gl.glScalef(mScaleX, mScaleY, mScaleZ);
            gl.glRotatef(mRotateY, 0, 1.0f, 0);

            mGrid.draw(gl, true, false);

            // undo model transform
            gl.glPopMatrix();
        }
    }
}
