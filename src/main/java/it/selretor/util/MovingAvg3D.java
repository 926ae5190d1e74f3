package it.selretor.util;

/**
 * MovingAvg3D implements a moving average filter for 3D vectors.
 */
public class MovingAvg3D {
	
	// MovingAvg3D data
	/** The m samples x. */
	protected float[] mSamplesX = null;
	
	/** The m samples y. */
	protected float[] mSamplesY = null;
	
	/** The m samples z. */
	protected float[] mSamplesZ = null;
	
	/** The m index. */
	protected int mIndex = 0;
	
    /**
     * Builds a MovingAverage3D filter.
     * @param filtering the filtering, that is, the number of samples which are filtered.
     */
    public MovingAvg3D(int filtering) {
    	// Create arrays
    	mSamplesX = new float[filtering];
    	// filtering must be above 0: with 0, addSample throws and each average is 0/0, NaN.
    	mSamplesY = new float[filtering];
    	mSamplesZ = new float[filtering];
		// Initialize arrays with zeros
		for (int i = 0; i < filtering; i++) {
			mSamplesX[i] = 0.0f;
			mSamplesY[i] = 0.0f;
			mSamplesZ[i] = 0.0f;
		}
    }
    
    /**
     * Add the next sample vector values.
     * @param values the sample values.
     */
    public void addSample(float[] values) {
    	// values needs at least three entries; extra entries are ignored.
    	mSamplesX[mIndex] = values[0];
    	mSamplesY[mIndex] = values[1];
    	mSamplesZ[mIndex] = values[2];
    	mIndex++;
    	// The window is circular, so each new sample overwrites the oldest.
    	if (mIndex >= mSamplesX.length) {
    		mIndex = 0;
    	}
	}
    
    /**
     * Gets the filtered values.
     * @param values the average values.
     */
    public void getFilteredValues(float[] values) {
    	float sumX = 0;
    	float sumY = 0;
    	float sumZ = 0;
    	for (int i = 0; i < mSamplesX.length; i++) {
    		sumX += mSamplesX[i];
    		sumY += mSamplesY[i];
    		sumZ += mSamplesZ[i];
    	}
    	// The sum is divided by the full window, so zeros count until it fills: three samples of
    	// 9.8 in a window of 10 give 2.94.
    	values[0] = sumX / mSamplesX.length;
    	values[1] = sumY / mSamplesY.length;
    	values[2] = sumZ / mSamplesZ.length;
    }

}
