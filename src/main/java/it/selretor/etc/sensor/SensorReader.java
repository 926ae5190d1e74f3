package it.selretor.etc.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import it.selretor.util.Log;
import it.selretor.util.MovingAvg3D;

/**
 * The Class SensorReader.
 */
public class SensorReader {
    // Constant values
	/** The Constant MU. */
	private static final float MU = 0.01f;
    
    /** The Constant DEFAULT_DECLINATION. */
    private static final float DEFAULT_DECLINATION = 0.03926991f;
    
    /** The Constant ACCELERATION_FILTERING. */
    private static final int ACCELERATION_FILTERING = 10;
    
    /** The Constant MAGNETIC_FIELD_FILTERING. */
    private static final int MAGNETIC_FIELD_FILTERING = 10;

    /** The Constant PI, as a float. */
    private static final float PI = (float) Math.PI;

    // SensorReader data
    /** The m context. */
    private Context mContext = null;
    
    /** The m sensor manager. */
    private SensorManager mSensorManager = null;
    
    /** The m accelerometer. */
    private Sensor mAccelerometer = null;
    
    /** The m magnetic field sensor. */
    private Sensor mMagneticFieldSensor = null;
    
    /** The m sensor listener. */
    private SensorListener mSensorListener = null;
    
    /** The m window manager. */
    private WindowManager mWindowManager = null;
    
    /** The m read period. */
    private int mReadPeriod = 0;
    
    /** The m is reading. */
    private boolean mIsReading = false;
    
    /** The m display rotation. */
    private int mDisplayRotation = 0;
    
    /** The m listener. */
    private Listener mListener = null;
    
    /** The m acceleration filter. */
    private MovingAvg3D mAccelerationFilter = null;
    
    /** The m magnetic field filter. */
    private MovingAvg3D mMagneticFieldFilter = null;
    
    /** The m acceleration values. */
    private float[] mAccelerationValues = new float[3];
    
    /** The m calibration. */
    private float[] mCalibration = { 1.0f, 1.0f, 1.0f };
    
    /** The m magnetic field values. */
    private float[] mMagneticFieldValues = new float[3];
    
    /** The m has declination. */
    private boolean mHasDeclination = false;
    
    /** The m declination. */
    private float mDeclination = DEFAULT_DECLINATION;
    
    /** The m sensor values. */
    private float[] mSensorValues = new float[3];
    
    /** The m handler. */
    private Handler mHandler = new Handler();
    
    /** The m clock runnable. */
    private ClockRunnable mClockRunnable = new ClockRunnable();


    /**
     * A SensorReader listener.
     * With default callback methods.
     */
    public static class Listener {
        
        /**
         * Called when sensor data has been calculated.
         * @param values The array of sensor values.
         *   values[0]: azimuth, rotation around the Z axis (-PI<=azimuth<=PI)
         *   values[1]: pitch, rotation around X axis (-PI/2<=pitch<=PI/2)
         *   values[2]: roll, rotation around Y axis (-PI/2<=roll<=PI/2)
         */
        public void onSensorValues(float[] values) { };
    }

    /**
     * A (magnetic field/accelerometer) SensorEventListener.
     */
    private class SensorListener implements SensorEventListener {
    	
	    /* (non-Javadoc)
    	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
    	 */
    	@Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        
        /* (non-Javadoc)
         * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }
    };

    /**
     * The timer task that calculates the sensor values;
     * this is performed periodically, basing on the reading period.
     */
    private class ClockRunnable implements Runnable {
    	
	    /* (non-Javadoc)
    	 * @see java.lang.Runnable#run()
    	 */
	    @Override
	    public void run() {
        	// The calculation runs before the repost, so an exception here ends the loop. Ticks
        	// come every mReadPeriod ms, whatever rate the sensor events arrive at.
        	calculateSensorValues();
        	// Loop the clock
			mHandler.postDelayed(mClockRunnable, mReadPeriod);
        }
    }

    /**
     * Builds a SensorReader.
     * @param context The context (used to get the system services)
     * @param readPeriod The reading period (in milliseconds)
     * @param listener The listener for SensorReader events
     * @throws IllegalArgumentException if the context or the listener is null.
     */
    @SuppressWarnings("deprecation")
	public SensorReader(Context context, int readPeriod, Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("SensorReader: Null context");
        }
        if (listener == null) {
            throw new IllegalArgumentException("SensorReader: Null listener");
        }
		// The Handler field is created with the constructing thread's Looper, so construct on a
		// Looper thread; the clock and listener callbacks then run there.
		mContext = context;
		// The period is not checked; with 0 every tick is reposted with no delay.
		mReadPeriod = readPeriod;
		mListener = listener;
		// Load the calibration from preferences
		mCalibration = SensorPreferences.getCalibration(PreferenceManager.getDefaultSharedPreferences(context));
		Log.vv("SensorReader: Loaded calibration: " + mCalibration[0] + ", " + mCalibration[1] + ", " + mCalibration[2]);
		// Create average filters
		mAccelerationFilter = new MovingAvg3D(ACCELERATION_FILTERING);
		// Both filters start zero-filled, so the first ten samples of each sensor are diluted by
		// zeros.
		mMagneticFieldFilter = new MovingAvg3D(MAGNETIC_FIELD_FILTERING);
	}

    /**
     * Gets the read period.
     * @return The period of sensors reading updates (in milliseconds).
     */
    public int getReadPeriod() {
        return mReadPeriod;
    }
    
    /**
     * Checks if is reading.
     * @return True if the SensorReader is reading sensors.
     */
    public boolean isReading() {
    	return mIsReading;
	}

    /**
     * Starts reading the accelerometer and magnetic field sensors.
     * Always call {@link #stopReading()} when done reading.
     * @param displayRotation The rotation of the display
     */
    public void startReading(int displayRotation) {
        // Call stopReading before calling this again: each call posts another clock chain and
        // registers a new listener object.
        Log.vv("SensorReader: Start reading");
        
        // Save the initial rotation
        mDisplayRotation = displayRotation;

        // Get the sensor manager
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        // With either sensor missing this returns before registering or posting the clock, so the
        // listener never receives values.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mAccelerometer == null) {
            Log.ee("SensorReader: No accelerometer");
            return;
        }
        mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mMagneticFieldSensor == null) {
            Log.ee("SensorReader: No magnetic field sensor");
            return;
        }

        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        // Register the sensor listener
        mSensorListener = new SensorListener();
        if (mMagneticFieldSensor != null) {
            mSensorManager.registerListener(mSensorListener, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (mAccelerometer != null) {
            mSensorManager.registerListener(mSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        // Needs a new declination
        mHasDeclination = false;
        
        // Start the clock
		mHandler.postDelayed(mClockRunnable, mReadPeriod);
		mIsReading = true;
	}

    /**
     * Stops reading the sensors.
     * Always call after {@link #startReading(int)}.
     */
    public void stopReading() {
        // This can be called after a startReading that returned early; unregistering is then
        // skipped if the manager or listener was never set.
        Log.vv("SensorReader: Stop reading");
        
        // Cancel the period calculation
		mHandler.removeCallbacks(mClockRunnable);
		mIsReading = false;
		
        // Ensure the listener and sensor manager exists
        if (mSensorManager != null && mSensorListener != null) {
            // One call unregisters the listener from both sensors.
            mSensorManager.unregisterListener(mSensorListener);
            mSensorManager = null;
            mAccelerometer = null;
            mMagneticFieldSensor = null;
        }
    }

    /**
     * Updates the declination value; declination is the horizontal angle between magnetic north and the true north.
     * The declination is calculated only once after each {@link #startReading(int)}.
     * @param location The current location 
     */
    public void updateDeclination(Location location) {
    	// Needs a new declination?
    	if (mHasDeclination) {
    		// Only the first location after each start is used; later fixes are ignored until
    		// startReading clears the flag. Until then the previous value applies, initially
    		// DEFAULT_DECLINATION. The location must be non-null once this check passes.
    		return;
    	}
    	// Update declination
		GeomagneticField gmf = new GeomagneticField(
				(float)location.getLatitude(), 
				(float)location.getLongitude(), 
				(float)location.getAltitude(), 
				System.currentTimeMillis());
		// getDeclination returns degrees, east positive; the factor is PI/180, so 10 degrees
		// becomes about 0.1745 rad.
		mDeclination = gmf.getDeclination() * 0.017453292f;
		mHasDeclination = true;
		Log.vv("SensorReader: New declination: " + mDeclination);
    }

	/**
	 * Handles a new sensor event.
	 * @param event The sensor event.
	 */
	protected void handleSensorEvent(SensorEvent event) {
        // Update either accelerometer or magnetic field filter
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Any sensor other than the accelerometer feeds the magnetic filter; only these two
			// are registered. addSample copies the three components out of the event's array.
			mAccelerationFilter.addSample(event.values);
		} else {
			mMagneticFieldFilter.addSample(event.values);
		}
	}

	// ---------------------------------------------------------------
    // Calculations
    // ---------------------------------------------------------------

	/**
     * Calculates the sensor values and notifies them to the listener.
     */
    protected void calculateSensorValues() {
        // Works on the averages of the last ten samples of each sensor, not on the latest event;
        // early ticks can see zero-filled filters.
        float x0, y0, z0;
        float cosA, sinA;
        float pitch, roll;
        float xh;
        float azimuth;
        
        // Get the acceleration data for the local period
        mAccelerationFilter.getFilteredValues(mAccelerationValues);

        // Handle rotation
        switch (mDisplayRotation) {
        // Remaps device axes into the display's frame so the angles follow screen orientation; z
        // keeps its sign in all four cases.
        case Surface.ROTATION_0:
            x0 = mAccelerationValues[1];
            y0 = -mAccelerationValues[0];
            z0 = mAccelerationValues[2];
            break;
        case Surface.ROTATION_90:
            x0 = mAccelerationValues[0];
            y0 = mAccelerationValues[1];
            z0 = mAccelerationValues[2];
            break;
        case Surface.ROTATION_180:
            x0 = -mAccelerationValues[1];
            y0 = mAccelerationValues[0];
            z0 = mAccelerationValues[2];
            break;
        case Surface.ROTATION_270:
            x0 = -mAccelerationValues[0];
            y0 = -mAccelerationValues[1];
            z0 = mAccelerationValues[2];
            break;
        // An unknown rotation zeroes the vector, so pitch and roll come out 0 and azimuth equals
        // the declination.
        default:
            x0 = 0.0f;
            y0 = 0.0f;
            z0 = 0.0f;
        }

        // Calculate pitch angle 
        pitch = (float)Math.atan2(-z0, Math.sqrt(y0 * y0 + x0 * x0));
 		// Calculate roll angle
        roll = (float)Math.atan2(y0, Math.sqrt(x0 * x0 + MU * z0 * z0));

        // Both atan2 calls get a non-negative second argument, so pitch and roll stay within
        // -PI/2..PI/2. MU weighs z0 lightly: with x0 = 0, y0 = 1 and z0 = 9.8, roll = atan2(1,
        // 0.98), about 0.80 rad.
        mSensorValues[1] = pitch;
        mSensorValues[2] = roll;
        // Get the magnetic field data for the local period, corrected by the calibration
        mMagneticFieldFilter.getFilteredValues(mMagneticFieldValues);
        for (int i = 0; i < 3; i++)
            mMagneticFieldValues[i] *= mCalibration[i];
        
        // Handle rotation
        switch (mDisplayRotation) {
        // The magnetic map differs from the acceleration map, and z is negated in every case.
        case Surface.ROTATION_0:
            x0 = -mMagneticFieldValues[1];
            y0 = mMagneticFieldValues[0];
            z0 = -mMagneticFieldValues[2];
            break;
        case Surface.ROTATION_90:
            x0 = -mMagneticFieldValues[0];
            y0 = -mMagneticFieldValues[1];
            z0 = -mMagneticFieldValues[2];
            break;
        case Surface.ROTATION_180:
            x0 = mMagneticFieldValues[1];
            y0 = -mMagneticFieldValues[0];
            z0 = -mMagneticFieldValues[2];
            break;
        case Surface.ROTATION_270:
            x0 = mMagneticFieldValues[0];
            y0 = mMagneticFieldValues[1];
            z0 = -mMagneticFieldValues[2];
            break;
        default:
            x0 = 0.0f;
            y0 = 0.0f;
            z0 = 0.0f;
        }

        // Compensate the tilt on the pitch angle
        cosA = (float)Math.cos(pitch);
        // Tilt compensation uses pitch only; roll is not applied to the field vector.
        sinA = (float)Math.sin(pitch);
        xh = z0 * cosA + x0 * sinA;
        azimuth = -(float)Math.atan2(y0, xh);
        azimuth += mDeclination;
        // Keep the azimuth within -PI..PI
        if (azimuth < -PI) {
            // atan2 stays within -PI..PI, so a declination within ±PI needs at most one wrap: 3.0
            // + 0.2 = 3.2 becomes 3.2 - 2PI, about -3.083.
            azimuth += 2.0f * PI;
        } else if (azimuth > PI) {
            azimuth -= 2.0f * PI;
        }

        mSensorValues[0] = azimuth;
        
        // The same array instance is passed on every tick; a listener that keeps the values must
        // copy them.
        mListener.onSensorValues(mSensorValues);
    }

}
