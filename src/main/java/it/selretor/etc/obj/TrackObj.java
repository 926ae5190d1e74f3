/*
 * Represents a map track that is read from JSON or from a Parcel, or built from a Google encoded
 * polyline between two locations. Both parseJson and parseGooglePolyline fill the same fields: a
 * text extra, an ARGB color, a line thickness, a track id and the array of LatLng points. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them, after
 * the superclass part. CREATOR rebuilds instances through that constructor.
 */
package it.selretor.etc.obj;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import it.selretor.util.Log;
import it.selretor.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackObj extends FolderObj {
    protected static final String DEFAULT_COLOR     = "ffffff";
    /**
     * Alpha byte that is ORed into parsed RGB colors, so colors read from JSON are drawn partly
     * opaque.
     */
    protected static final int    ALFA              = 0xe0000000;
    protected static final int    DEFAULT_THICKNESS = 4;

    protected static final int GOOGLE_ROUTE_COLOR     = 0xe0c0c0ff;
    protected static final int GOOGLE_ROUTE_THICKNESS = 4;

    protected String    mExtra        = "";
    protected int       mColor        = 0;
    protected int       mThickness    = 0;
    protected String    mTrackId      = "";
    /**
     * Stays null until parseJson, parseGooglePolyline or the Parcel constructor fills it;
     * getTrackPoints and toString both read it.
     */
    protected LatLng[]  mTrackPoints  = null;

    protected TrackObj(Parcel src) {
        super(src);

        mExtra = src.readString();
        mColor = src.readInt();
        mThickness = src.readInt();
        mTrackId = src.readString();
        // readArray yields an Object[], so the points are copied into a typed LatLng[] here.
        mTrackPoints = toTrackPoints(src.readArray(LatLng.class.getClassLoader()));
    }

    public TrackObj(String id) {
        super(id);
        mType = "track";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        mExtra = json.optString("extra", "");
        // The color text is parsed in base 16 by Text.looseParseInt and the alpha byte is added on
        // top, so "ff0000" becomes 0xe0ff0000. A missing color falls back to white.
        mColor = ALFA | Text.looseParseInt(json.optString("color", DEFAULT_COLOR), 16);
        mThickness = json.optInt("thickness", DEFAULT_THICKNESS);
        // "track" and "track-points" are read with getString, so a JSON object without either one
        // makes parseJson throw JSONException; the other keys have defaults.
        mTrackId = json.getString("track");
        mTrackPoints = parseTrackPoints(json.getString("track-points"));
    }

    /**
     * Builds a track whose first point is start and whose last point is finish, with the decoded
     * polyline points in between, so the array holds the number of decoded pairs plus two.
     */
    public void parseGooglePolyline(String polyline, Location start, Location finish, String title) {
        mTitle = "Google route";
        mExtra = title;
        mColor = GOOGLE_ROUTE_COLOR;
        mThickness = GOOGLE_ROUTE_THICKNESS;
        // The track id is derived from this object's id; for example, id "a1" gives
        // "a1/google-route.data".
        mTrackId = mId + "/" + "google-route.data";

        List<LatLng> points = new ArrayList<>();
        points.add(new LatLng(start.getLatitude(), start.getLongitude()));
        // Decodes Google's encoded polyline format (5-bit chunks, zigzag-signed deltas)
        int index = 0, len = polyline.length();
        // Running totals: each decoded value is a delta added to the previous point, starting from
        // 0,0 rather than from the start location.
        float lat = 0, lng = 0;
        while (index < len) {
            int b, shift, result;
            shift = result = 0;
            do {
                // Each character carries a value offset by 63; bit 0x20 marks that more chunks
                // follow, and the low five bits are packed least significant first. Example "A@":
                // 'A' gives 2, which is even, so dlat is 1 and lat becomes 0.00001; '@' gives 1,
                // which is odd, so dlng is -1 and lng becomes -0.00001.
                b = polyline.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            float dlat = ((result & 1) != 0? ~(result >> 1): (result >> 1));
            lat += dlat / 1e5f;
            shift = result = 0;
            do {
                // Latitude and longitude always come in pairs; a string that ends right after a
                // latitude makes charAt throw here.
                b = polyline.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            float dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng / 1e5f;
            points.add(new LatLng(lat, lng));
        }
        points.add(new LatLng(finish.getLatitude(), finish.getLongitude()));
        mTrackPoints = points.toArray(new LatLng[points.size()]);
    }

    @Override
    public boolean hasExtra() {
        return mExtra.length() > 0;
    }

    @Override
    public String getExtra() {
        return mExtra;
    }

    public int getColor() {
        return mColor;
    }

    public int getThickness() {
        return mThickness;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public LatLng[] getTrackPoints() {
        return mTrackPoints;
    }

    @Override
    public String toString() {
         return super.toString()
                 + ", extra = " + mExtra
                 + ", color = " + mColor
                 + ", thickness = " + mThickness
                 + ", trackId = " + mTrackId
                 + ", n.track-points = " + mTrackPoints.length;
    }

    /**
     * Expects one "lat,lng" per newline-separated line. Blank lines are skipped silently and
     * fields after the second are ignored. Lines with fewer than two fields or with unparsable
     * numbers are counted and dropped. Example: "45.1,7.6\n\nbad\n46,8,100" yields two points and
     * one counted error.
     */
    protected LatLng[] parseTrackPoints(String text) {
        String[] lines = text.split("\n");
        List<LatLng> pointList = new ArrayList<>();
        int n = 0;
        for(String coordinateLine: lines)
            if(coordinateLine.length() != 0) {
                String[] coordinate = coordinateLine.split(",");
                try {
                    if(coordinate.length < 2)
                        throw new NumberFormatException();
                    float lat = Float.parseFloat(coordinate[0]);
                    float lng = Float.parseFloat(coordinate[1]);
                    pointList.add(new LatLng(lat, lng));
                } catch (NumberFormatException e) {
                    ++n;
                }
            }

        // Logs one summary error per call rather than one per bad line.
        if(n > 0)
            Log.ee("TrackObj: Found " + n + " errors while parsing trackpoints");

        return pointList.toArray(new LatLng[pointList.size()]);
    }

    public static LatLng[] toTrackPoints(Object[] source) {
        // Copies into a LatLng[] of the same length; an element that is not a LatLng makes the
        // copy throw ArrayStoreException.
        return Arrays.copyOf(source, source.length, LatLng[].class);
    }

    public static final Parcelable.Creator<TrackObj> CREATOR
            = new Parcelable.Creator<TrackObj>() {
        @Override public TrackObj createFromParcel(Parcel src) {
            return new TrackObj(src);
        }
        @Override public TrackObj[] newArray(int size) {
            return new TrackObj[size];
        }
    };

    /**
     * Writes the superclass fields first, then this class's fields in the order the Parcel
     * constructor reads them; changing only one side breaks unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mExtra);
        dest.writeInt(mColor);
        dest.writeInt(mThickness);
        dest.writeString(mTrackId);
        dest.writeArray(mTrackPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
