/*
 * An altitude profile: lower and upper altitude bounds plus an ordered array of AltimetryPoint.
 * parseJson requires the "altimetry" text, and getString throws JSONException when it is missing.
 * The two bounds are optional and default to 0 and 1000. parsePoints turns the newline-separated
 * text into points, skipping malformed lines. getMinDistance and getMaxDistance read the first and
 * last point, so they depend on the text listing points in distance order. Points travel through a
 * Parcel as a generic array, and toAltimetryPoints restores the typed array.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import it.selretor.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AltimetryObj extends FolderObj {
    // Members

    protected int mLowerAltitude = 0;
    protected int mUpperAltitude = 1000;

    protected AltimetryPoint[] mPoints = null;

    public static final Parcelable.Creator<AltimetryObj> CREATOR = new Parcelable.Creator<AltimetryObj>() {
        @Override
        public AltimetryObj createFromParcel(Parcel source) {
            return new AltimetryObj(source);
        }

        @Override
        public AltimetryObj[] newArray(int size) {
            return new AltimetryObj[size];
        }
    };

    protected AltimetryObj(Parcel in) {
        super(in);

        mLowerAltitude = in.readInt();
        mUpperAltitude = in.readInt();

        // readArray returns Object[], so the elements are copied into a typed AltimetryPoint[]. A
        // null array written by writeArray comes back as null.
        mPoints = toAltimetryPoints(in.readArray(AltimetryPoint.class.getClassLoader()));
    }

    public AltimetryObj(String id) {
        super(id);

        mType = "altimetry";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        mLowerAltitude = json.optInt("lower-altitude", 0);
        mUpperAltitude = json.optInt("upper-altitude", 1000);

        mPoints = parsePoints(json.getString("altimetry"));
    }

    // Each line: latitude,longitude,distance,altitude[,...,poiId at index 6]
    protected AltimetryPoint[] parsePoints(String pointsText) {
        // Blank lines are skipped silently. Lines with fewer than four fields, or with a
        // non-numeric value in the first four, are dropped and counted. One log line reports the
        // total, so a bad line never aborts the whole profile.
        String pointTexts[] = pointsText.split("\n");
        List<AltimetryPoint> pointsList = new ArrayList<AltimetryPoint>();

        int errorCount = 0;

        for (String pointText : pointTexts) {
            if (pointText.length() == 0)
                continue;

            // String.split drops trailing empty fields. So "1,2,3,4,,," has length 4 and gets no
            // poi, while "1,2,3,4,,,P7" has length 7 and gets poi "P7".
            String pointParams[] = pointText.split(",");

            if (pointParams.length >= 4) {
                try {
                    float latitude = Float.parseFloat(pointParams[0]);
                    float longitude = Float.parseFloat(pointParams[1]);
                    // Distance and altitude must be integers. A decimal such as "120.5" throws
                    // NumberFormatException and the line is counted as an error.
                    int distance = Integer.parseInt(pointParams[2]);
                    int altitude = Integer.parseInt(pointParams[3]);

                    String poiId = null;

                    if (pointParams.length > 6)
                        poiId = pointParams[6];

                    pointsList.add(new AltimetryPoint(latitude, longitude, distance, altitude, poiId));
                } catch (NumberFormatException nfe) {
                    errorCount += 1;
                }
            } else {
                errorCount += 1;
            }
        }

        if (errorCount > 0)
            Log.ee("AltimetryObj: Found " + errorCount + " errors while parsing altimetry points");

        return pointsList.toArray(new AltimetryPoint[pointsList.size()]);
    }

    // Getters

    public int getLowerAltitude() {
        return mLowerAltitude;
    }

    public int getUpperAltitude() {
        return mUpperAltitude;
    }

    public int getMinDistance() {
        // Returns 0 when the array is null, before parsing, or empty, when every line was
        // rejected.
        return ((mPoints != null) && (mPoints.length > 0)) ? mPoints[0].getDistance() : 0;
    }

    public int getMaxDistance() {
        return ((mPoints != null) && (mPoints.length > 0)) ? mPoints[mPoints.length-1].getDistance() : 0;
    }

    public AltimetryPoint[] getPoints() {
        return mPoints;
    }

    // Static methods

    public static AltimetryPoint[] toAltimetryPoints(Object[] objectArray) {
        if (objectArray == null)
            return null;

        // Arrays.copyOf with a target type throws ArrayStoreException if any element is not an
        // AltimetryPoint.
        return Arrays.copyOf(objectArray, objectArray.length, AltimetryPoint[].class);
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mLowerAltitude);
        dest.writeInt(mUpperAltitude);

        // writeArray writes each point as a Parcelable through AltimetryPoint.writeToParcel.
        dest.writeArray(mPoints);
    }
}
