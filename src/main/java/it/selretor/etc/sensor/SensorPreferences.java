package it.selretor.etc.sensor;

import android.content.SharedPreferences;

import it.selretor.util.Text;

/**
 * The Class SensorPreferences.
 */
public class SensorPreferences {
    
	/**
	 * Gets the calibration.
	 *
	 * @param prefs the prefs
	 * @return the calibration
	 */
	public static float[] getCalibration(SharedPreferences prefs) {
        // Values are stored as strings and returned in X, Y, Z order; a missing key gives 1.0 for
        // that axis.
        return new float[] {
            (float) Text.looseParseDouble(prefs.getString("calibrationX", "1.0")),
            (float) Text.looseParseDouble(prefs.getString("calibrationY", "1.0")),
            (float) Text.looseParseDouble(prefs.getString("calibrationZ", "1.0"))
        };
    }
}
