/*
 * Forwards device orientation readings to subclasses after a jitter filter, and on enable also
 * listens to the gyroscope. Each reading from the orientation listener goes through
 * GSensorJitterFilter.watch, and the result reaches the abstract onOrientationChangedWithFilter.
 * enable and disable add the gyroscope registration to the base listener, with mEnabled preventing
 * a duplicate registration or unregistration. Gyroscope events are only logged, and only when some
 * axis exceeds 0.5.
 */
package com.teltario.livewallpaper.Iceberg;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

public abstract class MyGSensorListener extends OrientationEventListener implements SensorEventListener {
	static String TAG = "MyGSensorListenner";
	static boolean DEBUG_ORIENTATION = false;
	private boolean mEnabled = false;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private int mRate;
	
    /**
     * With a threshold of 1, steps of at most one degree count as jitter.
     */
    GSensorJitterFilter mGSensorNoiseFilter = new GSensorJitterFilter(1);

	public 
	MyGSensorListener (Context ctx, int rate) { 
		super(ctx, rate); 
		initSensor(ctx, rate); 
   }
	
	public
	MyGSensorListener (Context context) {
		this(context, SensorManager.SENSOR_DELAY_UI); 
	}

	private void initSensor(Context ctx, int rate) {
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// Null when the device has no gyroscope; enable and disable then only log a warning.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mRate = rate;
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		// The filter passes the unknown value -1 through as -1, so subclasses must handle it.
		onOrientationChangedWithFilter(mGSensorNoiseFilter.watch(orientation));
	}
	
	public abstract void onOrientationChangedWithFilter(int orientation);

	@Override
	public void enable() {
		super.enable();
		// Resetting clears the held output, so the first reading after enabling is passed straight
		// through.
		mGSensorNoiseFilter.reset();
		if (mSensor == null) {
			Log.w(TAG, "Cannot detect sensors. Not enabled");
		} else {
			if (mEnabled == false) {
				if (DEBUG_ORIENTATION)
				   Log.d(TAG, "Gyroscope sensor enabled");
				// mEnabled keeps repeated enable calls from registering the same listener more
				// than once.
				mSensorManager.registerListener(this, mSensor, mRate);
				mEnabled = true;
			}
		}
	}
	
	@Override
	public void disable() {
		super.disable();
		if (mSensor == null) {
			Log.w(TAG, "Cannot detect sensors. Invalid disable");
		} else {
			if (mEnabled == true) {
				if (DEBUG_ORIENTATION)
				   Log.d(TAG, "Gyroscope sensor disabled");
				mSensorManager.unregisterListener(this);
				mEnabled = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_GYROSCOPE:
				boolean fast = false;
				// Flags the event when any of the three axes exceeds 0.5 in magnitude; the event
				// is logged and nothing else.
				for (int i = 0; i < 3; i++) {
					if (Math.abs(event.values[i]) > 0.5)
						fast = true;
					}
				if (fast)
					Log.d(TAG, "(" + event.values[0] + "," + event.values[1] + "," + event.values[2] + ")");
				break;
		}
	}
	
	static public class GSensorJitterFilter
	{
		/**
		 * Returns the signed shortest turn from "from" to "to", in (-180, 180]: to=10, from=350
		 * gives -340, then 20; to=350, from=10 gives 340, then -20; equal angles give 360, then 0.
		 */
		static final int getCircleDegreeDiffer (int to, int from)
		{
			int diff = (to - from) % 360;
			
			diff =  diff > 0 ? diff : diff + 360;
			diff = diff > 180 ? diff - 360 : diff;
			
			return diff;
		}
		
		private static final int TURN_STABLE = 0;
		/**
		 * Positive differences, toward increasing degrees, count as TURN_LEFT and negative ones as
		 * TURN_RIGHT.
		 */
		private static final int TURN_RIGHT = -1;
		private static final int TURN_LEFT = 1;
		
		private int mJitterThreshold = 1;
		private int mTurn = TURN_STABLE;
		/**
		 * -1 means that no value is held; it matches OrientationEventListener's unknown
		 * orientation.
		 */
		private int mLastOrientation = -1;
		private int mCurOrientation = -1;
		
		GSensorJitterFilter () {}
		
		GSensorJitterFilter (int jitterThreshold) {
			mJitterThreshold = jitterThreshold;
		}
		/**
		 * Append a new orientation value and get the latest stable orientation base on current filter.
		 * @param orientation new value to append
		 * @return latest stable orientation
		 */
		public int watch (int orientation) {
			// A step larger than the threshold always updates the output. A small step updates it
			// only when it continues the current turn direction, and a zero step ends the turn
			// without updating. For example, from a stable 100, a reading of 101 keeps 100 and 102
			// then gives 102. After a reset, no step is jitter.
			int differ;
			boolean isJitter = false;
			
			if (orientation == -1) {
				// After a reset mCurOrientation is -1, so an unknown reading returns -1.
				// mLastOrientation is kept.
				reset();
				orientation = mCurOrientation;
			} else {
				differ = getCircleDegreeDiffer(orientation, mLastOrientation);
				// The raw reading always becomes the reference for the next step, even when the
				// output is held.
				mLastOrientation = orientation;
				if (mCurOrientation != -1 && differ >= -mJitterThreshold && differ <= mJitterThreshold) {
					isJitter = true;
				}
				switch (mTurn) {
				case TURN_STABLE:
					if (differ > 0) {
						mTurn = TURN_LEFT;
						if (!isJitter)
							mCurOrientation = orientation;
					} else if (differ < 0) {
						mTurn = TURN_RIGHT;
						if (!isJitter)
							mCurOrientation = orientation;
					} else {
						mCurOrientation = orientation;
					}
					break;
					
				case TURN_LEFT:
					if (differ > 0) {
						mCurOrientation = orientation;
					} else if (differ < 0) {
						mTurn = TURN_RIGHT;
						if (!isJitter)
							mCurOrientation = orientation;
					} else {
						mTurn = TURN_STABLE;
					}
					break;
					
				case TURN_RIGHT:
					if (differ > 0) {
						mTurn = TURN_LEFT;
						if (!isJitter)
							mCurOrientation = orientation;
					} else if (differ < 0) {
						mCurOrientation = orientation;
					} else {
						mTurn = TURN_STABLE;
					}
					break;
				}
				
				if (DEBUG_ORIENTATION) Log.v(TAG, "watch = " + mTurn + "," + mLastOrientation + "," + mCurOrientation);
				orientation = mCurOrientation;
			}
				
			return orientation;
		}

		public int getCurOrientation () {
			return mCurOrientation;
		}
		
		/**
		 * mLastOrientation is left unchanged, so the next step is still measured from the last raw
		 * reading.
		 */
		public void reset() {
			mCurOrientation = -1;
			mTurn = TURN_STABLE;
		}
	}
}
