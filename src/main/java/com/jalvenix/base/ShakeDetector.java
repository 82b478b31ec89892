package com.jalvenix.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects phone shaking intensely
 */
public class ShakeDetector implements SensorEventListener {

	/** Minimum movement threshold to see if a shake is instense */
	private static final int SHAKE_THRESHOLD = 6;
	/** Number of times the shake threshold has been passed to count as a shake */
	private static final int SHAKE_COUNT = 4;
	/** Time in ms to wait before resetting the shake counter */
	private static final int SHAKE_WINDOW_MS = 700;
	private static final int AXIS_X = 0;
	private static final int AXIS_Y = 1;
	private static final int AXIS_Z = 2;

	private OnShakeListener listener;
	private float[] gravity = new float[] { 0f, 0f, 0f };
	private float[] linearAcceleration = new float[] { 0f, 0f, 0f };
	long firstShakeTime = 0;
	int shakeCount = 0;

	/**
	 * Interface for classes intending to use ShakeDetector
	 */
	public interface OnShakeListener {
		public void onShake();
	}

	/**
	 * The listener is called without a null check, so it must not be null.
	 */
	public ShakeDetector(OnShakeListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		filterAcceleration(event);

		float deltaX = maxLinearAxis();

		// Only the largest positive axis counts. A strongly negative reading on every axis never
		// passes.
		if (deltaX > SHAKE_THRESHOLD) {
			long timeMillis = System.currentTimeMillis();
			// A zero timestamp means no shake sequence is in progress.
			if (firstShakeTime == 0) {
				firstShakeTime = timeMillis;
			}

			// A pass that comes too late only resets the sequence. The next pass starts a new one.
			if (timeMillis - firstShakeTime > SHAKE_WINDOW_MS) {
				// time window for sequence of shake ignored
				resetShake();
			} else {
				shakeCount++;
				// Fires on the fifth pass within the window, because the count must exceed
				// SHAKE_COUNT.
				if (shakeCount > SHAKE_COUNT) {
					listener.onShake();
					resetShake();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}

	/**
	 * Gravity keeps 80% of its old value and takes 20% of each reading. Starting from zero with a
	 * steady 9.8 reading, linear acceleration is 7.84, then 6.27, then 5.02. Only two passes
	 * result, so no shake is reported at startup.
	 */
	private void filterAcceleration(SensorEvent event) {
		final float alpha = 0.8f;
		gravity[AXIS_X] = alpha * gravity[AXIS_X] + (1 - alpha)
				* event.values[AXIS_X];
		gravity[AXIS_Y] = alpha * gravity[AXIS_Y] + (1 - alpha)
				* event.values[AXIS_Y];
		gravity[AXIS_Z] = alpha * gravity[AXIS_Z] + (1 - alpha)
				* event.values[AXIS_Z];

		linearAcceleration[AXIS_X] = event.values[AXIS_X] - gravity[AXIS_X];
		linearAcceleration[AXIS_Y] = event.values[AXIS_Y] - gravity[AXIS_Y];
		linearAcceleration[AXIS_Z] = event.values[AXIS_Z] - gravity[AXIS_Z];
	}

	private float maxLinearAxis() {
		float max = linearAcceleration[AXIS_X];
		if (linearAcceleration[AXIS_Y] > max) {
			max = linearAcceleration[AXIS_Y];
		}
		if (linearAcceleration[AXIS_Z] > max) {
			max = linearAcceleration[AXIS_Z];
		}
		return max;
	}

	private void resetShake() {
		firstShakeTime = 0;
		shakeCount = 0;
	}
}
