/*
 * Holds trek settings parsed from JSON on top of LocatedObj: a version, a POI range, a map type,
 * and ids for altimetry, sheet and weather content. Each of those three counts as present when its
 * id is non-empty. parseMapType turns map-type names into GoogleMap constants, with 0 meaning
 * unset. The Parcel constructor reads fields in the same order that writeToParcel writes them. Two
 * static helpers pick the objects of type "poi" or "track" out of an array.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;

import it.selretor.util.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class TrekObj extends LocatedObj {
    private static final String DEFAULT_POI_RANGE = "3000";

    protected int    mVersion     = 0;
    protected int    mPoiRange    = 0;
    protected int    mMapType     = 0;
    protected String mAltimetryId = "";
    protected String mSheetId     = "";
    protected String mWeatherId   = "";

    protected TrekObj(Parcel src) {
        super(src);
        mVersion = src.readInt();
        mPoiRange = src.readInt();
        mMapType = src.readInt();
        mAltimetryId = src.readString();
        mSheetId = src.readString();
        mWeatherId = src.readString();
    }

    public TrekObj(String id) {
        super(id);
        mType = "trek";
    }
    
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        mVersion = json.optInt("version", 0);
        // The range arrives as text and is converted by Text.looseParseInt; when the key is
        // absent, the default "3000" is parsed instead.
        mPoiRange = Text.looseParseInt(json.optString("poi-range", DEFAULT_POI_RANGE));
        // An absent or unrecognised map-type gives 0, which hasMapType reports as no map type.
        mMapType = parseMapType(json.optString("map-type", ""));
        mAltimetryId = json.optString("altimetry-id", "");
        mSheetId = json.optString("sheet-id", "");
        mWeatherId = json.optString("weather-id", "");
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    public int getPoiRange() {
        return mPoiRange;
    }

    @Override
    public boolean hasMapType() {
        return mMapType != 0;
    }

    @Override
    public int getMapType() {
        return mMapType;
    }

    public boolean hasAltimetry() {
        return mAltimetryId.length() > 0;
    }

    public String getAltimetryId() {
        return mAltimetryId;
    }

    public boolean hasSheet() {
        return mSheetId.length() > 0;
    }
    
    public String getSheetId() {
        return mSheetId;
    }

    public boolean hasWeather() {
        return mWeatherId.length() > 0;
    }

    public String getWeatherId() {
        return mWeatherId;
    }

    @Override
    public String toString() {
         return super.toString()
                 + ", poi-range = " + mPoiRange
                 + ", map type = " + mMapType
                 + ", altimetryId = " + mAltimetryId
                 + ", sheetId = " + mSheetId
                 + ", weatherId = " + mWeatherId;
    }

    public static final Parcelable.Creator<TrekObj> CREATOR
            = new Parcelable.Creator<TrekObj>() {
        @Override public TrekObj createFromParcel(Parcel src) {
            return new TrekObj(src);
        }
        @Override
        public TrekObj[] newArray(int size) {
            return new TrekObj[size];
        }
    };

    /**
     * The order must match the Parcel constructor: version, POI range, map type, then the
     * altimetry, sheet and weather ids.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mVersion);
        dest.writeInt(mPoiRange);
        dest.writeInt(mMapType);
        dest.writeString(mAltimetryId);
        dest.writeString(mSheetId);
        dest.writeString(mWeatherId);
    }

    /**
     * Matching is exact and case sensitive, so "Satellite" or "" both return 0.
     */
    public static int parseMapType(String mapType) {
        if(mapType.equals("normal"))
            return GoogleMap.MAP_TYPE_NORMAL;
        if(mapType.equals("satellite"))
            return GoogleMap.MAP_TYPE_SATELLITE;
        if(mapType.equals("hybrid"))
            return GoogleMap.MAP_TYPE_HYBRID;
        if(mapType.equals("terrain"))
            return GoogleMap.MAP_TYPE_TERRAIN;
        return 0;
    }

    /**
     * Keeps the objects whose type string is exactly "poi", by passing an anonymous filter to
     * Obj.filterObjs.
     */
    public static Obj[] filterPois(Obj[] objs) {
        return Obj.filterObjs(objs, new Obj.Filter() {
            @Override
            public boolean keepObj(Obj obj) {
                return obj.getType().equals("poi");
            }
        });
    }

    /**
     * Works like filterPois but for type "track", which TrackObj sets in its id constructor.
     */
    public static Obj[] filterTracks(Obj[] objs) {
        return Obj.filterObjs(objs, new Obj.Filter() {
            @Override
            public boolean keepObj(Obj obj) {
                return obj.getType().equals("track");
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
