/*
 * A single sample of an altitude profile: position, distance along the route, altitude and an
 * optional point-of-interest id. It has no setters, so values are fixed at construction, either by
 * AltimetryObj.parsePoints through the package-private constructor or from a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order, including the int marker that lets a
 * null poi id survive the round trip.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class AltimetryPoint implements Parcelable {
    protected float mLatitude;
    protected float mLongitude;
    protected int mDistance;
    protected int mAltitude;
    protected String mPoiId;

    public static final Parcelable.Creator<AltimetryPoint> CREATOR = new Parcelable.Creator<AltimetryPoint>() {
        @Override
        public AltimetryPoint createFromParcel(Parcel in) {
            return new AltimetryPoint(in);
        }

        @Override
        public AltimetryPoint[] newArray(int size) {
            return new AltimetryPoint[size];
        }
    };

    /**
     * Package-private, so only code in this package, such as AltimetryObj.parsePoints, builds
     * points from values.
     */
    AltimetryPoint(float latitude, float longitude, int distance, int altitude, String poiId) {
        mLatitude = latitude;
        mLongitude = longitude;
        mDistance = distance;
        mAltitude = altitude;
        mPoiId = poiId;
    }

    // Getters

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public int getDistance() {
        return mDistance;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public boolean hasPoi() {
        // A null id means no point of interest. parsePoints leaves it null for lines with fewer
        // than seven fields.
        return (mPoiId != null);
    }

    public String getPoiId() {
        return mPoiId;
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);

        dest.writeInt(mDistance);
        dest.writeInt(mAltitude);

        // The 1 or 0 marker records whether a string follows, so the reader knows whether to read
        // one and a null id stays null.
        if (mPoiId != null) {
            dest.writeInt(1);
            dest.writeString(mPoiId);
        } else {
            dest.writeInt(0);
        }
    }

    protected AltimetryPoint(Parcel in) {
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();

        mDistance = in.readInt();
        mAltitude = in.readInt();

        // Reads the marker first and reads the string only when it was 1, mirroring writeToParcel.
        mPoiId = (in.readInt() != 0) ? in.readString() : null;
    }
}
