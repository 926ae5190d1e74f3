/*
 * Adds an optional position and distances from the user and from a start point to a topic object.
 * parseJson fills the position from a comma-separated "location" string and the user distance from
 * an optional "distance" key. getEnrichedExtra joins distance from start, altitude and distance
 * from user into a comma-separated text, appended in parentheses to the inherited extra when one
 * exists. The location and the user distance go into the Parcel after the inherited fields and are
 * read back in the same order.
 */
package it.selretor.etc.obj;

import android.content.res.Resources;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.location.LocationUtil;
import it.selretor.util.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class LocatedObj extends TopicObj {
	// Protected constructors
	// ========================================================================
	protected LocatedObj(Parcel in) {
		// The inherited fields must be read first, matching the order in writeToParcel.
		super(in);
		
		// Read basic fields
		mLocation = in.readParcelable(ObjLocation.class.getClassLoader());
		// The flag travels as an int, 1 for true and 0 for false, mirroring writeToParcel.
		mHasDistanceFromUser = in.readInt() != 0;
		mDistanceFromUser = in.readInt();
	}

	// Public constructors
	// ========================================================================
    public LocatedObj(String id) {
    	// Construct obj
    	super(id);
    	mType = "located";
    }

	// Protected fields
	// ========================================================================
    protected ObjLocation mLocation = null;
    /**
     * Each distance has its own flag because 0 is a valid distance, so the flag alone tells
     * whether the value was set.
     */
    protected boolean mHasDistanceFromUser = false;
    protected int mDistanceFromUser = 0;
    protected boolean mHasDistanceFromStart = false;
    protected int mDistanceFromStart = 0;

    // Public methods - Parsing
   	// ========================================================================
    @Override
    public void parseJson(JSONObject json) throws JSONException {
    	super.parseJson(json);
    	try {
    		// An absent or empty "location" leaves mLocation untouched instead of failing.
    		String location = json.optString("location", "");
    		if(location.length() > 0) {
    			mLocation = new ObjLocation();
    			// parseLocation throws NumberFormatException for a bad field count or number; the
    			// catch below turns it into a JSONException.
    			mLocation.parseLocation(json.getString("location"));
    		}
			
			// Parse distance from user
			if(json.has("distance")) {
				mHasDistanceFromUser = true;
				// The flag is set as soon as the key exists, before the value is parsed.
				mDistanceFromUser = Text.looseParseInt(json.getString("distance"));
			}
    	} catch(NumberFormatException e) {
    		// Callers then only have to handle JSONException for any parse problem in this object.
    		throw new JSONException(e.getMessage());
    	}
    }
    
    // Public methods
   	// ========================================================================
    @Override public boolean hasLocation() { return mLocation != null; }
    @Override public ObjLocation getLocation() { return mLocation; }
    public void setLocation(ObjLocation loc) { mLocation = loc; }
    /**
     * Wraps a plain Location in a new ObjLocation, which starts with no relative altitude.
     */
    public void setLocation(Location loc) { mLocation = new ObjLocation(loc); }
    
    // Distance from user
    public void setDistanceFromUser(float distance) {
    	mHasDistanceFromUser = true;
    	// Adding 0.5 before truncating rounds a non-negative distance to the nearest whole: 12.4
    	// becomes 12 and 12.5 becomes 13.
    	mDistanceFromUser = (int)(distance + 0.5f);
    }
    public void setDistanceFrom(Location loc) {
    	// Without a stored location nothing changes, and the flag keeps its previous value.
    	if(mLocation != null) {
        	mHasDistanceFromUser = true;
    		mDistanceFromUser = (int)(mLocation.distanceTo(loc) + 0.5f);
    	}
    }
    
    // Distance from start
    public boolean hasDistanceFromStart() { return mHasDistanceFromStart; }
    public void setDistanceFromStart(float distance) {
    	mHasDistanceFromStart = true;
    	mDistanceFromStart = (int)(distance + 0.5f);
    }
    
    /**
     * A null Resources skips every part, so the result is then just the inherited extra.
     */
    @Override
    public String getEnrichedExtra(Resources res) { 
    	// Add distance from start
    	String extra = "";
    	// A distance from start of 50 or less is shown as 0: 40 formats as 0, 120 formats as 120.
    	if(res != null && mHasDistanceFromStart)
    		extra = res.getString(R.string.label_from_start) +
    				" : " + LocationUtil.formatDistance((mDistanceFromStart > 50) ? mDistanceFromStart : 0.0f);
    	
    	// Add altitude
    	if(res != null && mLocation != null && mLocation.hasAltitude()) {
    		if(extra.length() > 0) extra += ", ";
    		extra += res.getString(R.string.label_altitude) +
    				 ": " +
    				 LocationUtil.formatAltitude(mLocation.getAltitude()) +
    				 " m";
    	}
    	
    	// Add distance from user
    	if(res != null && mHasDistanceFromUser) {
    		if(extra.length() > 0) extra += ", ";
    		extra += res.getString(R.string.label_distance) +
    				 ": " +
    				 LocationUtil.formatDistance(mDistanceFromUser);
    	}
    	
    	if(extra.length() > 0) {
    		// With an inherited extra "Trail" and parts "X, Y", the result is "Trail (X, Y)";
    		// without one, the parts stand alone.
    		return super.hasExtra() ? super.getExtra() + " (" + extra + ")" : extra;
    	} else {
    		return super.getExtra();
    	}
	}
    
	@Override
	public String toString() {
		return (super.toString() +
				", location = "  + (hasLocation() ? mLocation.toString() : "<none>"));
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write basic fields
		super.writeToParcel(out, flags);
		
		// Write fields
		out.writeParcelable(mLocation, flags);
		// Matches the readInt() != 0 decoding in the Parcel constructor.
		out.writeInt(mHasDistanceFromUser ? 1 : 0);
		out.writeInt(mDistanceFromUser);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<LocatedObj> CREATOR =
			new Parcelable.Creator<LocatedObj>() {
				
				@Override
				public LocatedObj createFromParcel(Parcel in) {
					return new LocatedObj(in);
				}

				@Override
				public LocatedObj[] newArray(int size) {
					return new LocatedObj[size];
				}
	};
}
