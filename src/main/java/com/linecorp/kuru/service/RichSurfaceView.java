/*
 * Adds orientation tracking to the GL surface view. mDisplayOrientation holds the screen rotation
 * in degrees and is read at surface creation and change. mDeviceOrientation holds the device's
 * tilt, rounded to a multiple of 90 from the rotation-vector sensor and stored relative to the
 * screen rotation. The sensor is listened to from surface creation until destruction, and
 * getViewportSize gives subclasses a drawing size capped at 720 pixels.
 */
package com.linecorp.kuru.service;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class RichSurfaceView extends SurfaceView implements SensorEventListener {

    private static final int VIEW_PORT_MAX_WIDTH = 720;

    protected int mDisplayOrientation = 0;
    protected int mDeviceOrientation = 0;

    private SensorManager mSensorManager;
    private Sensor mRotationSensor;

    public RichSurfaceView(Context context) {
        this(context,null);
    }

    public RichSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    private void startDeviceRotationMonitoring() {
        mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopDeviceRotationMonitoring() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * In rotations of 0 or 180 the width is capped, and in 90 or 270 the height; the other side is
     * scaled to keep the ratio and rounded up. A 1440x2560 surface at 0 becomes 720x1280, and
     * 2560x1440 at 90 becomes 1280x720; a capped side of 720 or less keeps the full size.
     */
    protected Size getViewportSize() {
        if ((mDisplayOrientation == 0 || mDisplayOrientation == 180)) {
            if (mSurfaceWidth > VIEW_PORT_MAX_WIDTH) {
                float newHeightRatio = (float)VIEW_PORT_MAX_WIDTH / mSurfaceWidth;
                return new Size(VIEW_PORT_MAX_WIDTH, (int)Math.ceil(mSurfaceHeight * newHeightRatio));
            }
        } else {
            if (mSurfaceHeight > VIEW_PORT_MAX_WIDTH) {
                float newWidthRatio = (float)VIEW_PORT_MAX_WIDTH / mSurfaceHeight;
                return new Size((int)Math.ceil(mSurfaceWidth * newWidthRatio), VIEW_PORT_MAX_WIDTH);
            }
        }
        return new Size(mSurfaceWidth, mSurfaceHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        mDisplayOrientation = getDisplayOrientation();
        startDeviceRotationMonitoring();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        super.onSurfaceChanged(gl, width, height);

        mDisplayOrientation = getDisplayOrientation();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Sensor updates stop before the GL surface goes away, matching the start in
        // onSurfaceCreated.
        stopDeviceRotationMonitoring();
        super.surfaceDestroyed(surfaceHolder);
    }

    // Device rotation sensor handling
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if( sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ) {
            float rotationMatrix[] = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

            float adjustedRotationMatrix[] = new float[9];
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Z, adjustedRotationMatrix);

            float orientationValue[] = new float[3];
            SensorManager.getOrientation(adjustedRotationMatrix, orientationValue);
            // Roll comes in radians in the range -π to π; adding 360 before the modulo maps, for
            // example, -90 to 270.
            double degree = Math.toDegrees(orientationValue[2]);
            degree = (360.0 + degree) % 360;

            int deviceOrientation = 270;
            // Boundary values go to the first branch that matches: 45 gives 0, 135 gives 90 and
            // 225 gives 180; anything above 225 and below 315 stays 270.
            if( degree <= 45 || 315 <= degree ) {
                deviceOrientation = 0;
            } else if( 45 <= degree && degree <= 135 ) {
                deviceOrientation = 90;
            } else if( 135 <= degree && degree <= 225 ) {
                deviceOrientation = 180;
            }
            // The value is stored relative to the screen: device 0 with display 90 gives (0 - 90 +
            // 360) % 360 = 270, and device 90 with display 90 gives 0.
            mDeviceOrientation = (deviceOrientation - mDisplayOrientation + 360) % 360;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private int getDisplayOrientation() {
        int displayOrientation = 0;

        // The view must be created with an Activity context, or this cast throws.
        Activity activity = (Activity)getContext();
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch( displayRotation ) {
            case Surface.ROTATION_0:
                displayOrientation = 0;
                break;
            case Surface.ROTATION_90:
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 270;
                break;
        }
        return displayOrientation;
    }
}
