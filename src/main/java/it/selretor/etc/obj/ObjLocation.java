/*
 * Extends Location with an optional altitude relative to some reference, flagged separately from
 * the absolute altitude. parseLocation fills latitude, longitude and one kind of altitude from a
 * comma-separated string chosen by field count. The Parcel form is the base Location followed by
 * the relative-altitude flag and value.
 */
package it.selretor.etc.obj;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class ObjLocation extends Location {
	// Public constructors
	// ========================================================================
	public ObjLocation() { super(""); }
    public ObjLocation(Location location) { super(location); }

    // Protected constructors
    protected ObjLocation(Parcel in) {
    	// Reads the base Location through Location.CREATOR and copies it in, then reads the two
    	// extra values that writeToParcel appends after the base fields.
    	super(Location.CREATOR.createFromParcel(in));
    	mHasRelAltitude = in.readInt() != 0;
    	mRelAltitude = in.readDouble();
    }
    
    // Fields
    // ========================================================================
    boolean mHasRelAltitude = false;
    /**
     * The separate flag is needed because 0 is a valid relative altitude.
     */
    double mRelAltitude = 0;

    // Public methods
    // ========================================================================
    public void parseLocation(String loc) throws NumberFormatException {
    	// Split location fields
    	String[] fields = loc.split(",");
    	
    	// String.split drops trailing empty parts, so "45.1,9.2," still counts as two fields.
    	switch(fields.length) {
    		case 2:
    			setLatitude(Double.parseDouble(fields[0]));
    			setLongitude(Double.parseDouble(fields[1]));
    		break;
    		
    		// Three fields set the absolute altitude: "45.1,9.2,300" gives altitude 300.
    		case 3:
    			setLatitude(Double.parseDouble(fields[0]));
    			setLongitude(Double.parseDouble(fields[1]));
    			setAltitude(Double.parseDouble(fields[2]));
    			break;

    		// Four fields set the relative altitude from the fourth value: "45.1,9.2,x,12" gives
    		// relative altitude 12, and the third field is never parsed.
    		case 4:
    			setLatitude(Double.parseDouble(fields[0]));
    			setLongitude(Double.parseDouble(fields[1]));
    			setRelAltitude(Double.parseDouble(fields[3]));
    			break;
    			
    		default:
    			// One field or five or more, such as "45.1", reject the whole string.
    			throw new NumberFormatException("Invalid number of location fields");
    	}
    }
    
    public boolean hasRelAltitude() { return mHasRelAltitude; }
    public double getRelAltitude() { return mRelAltitude; }
    /**
     * Setting a value also sets the flag, so hasRelAltitude turns true even for 0.
     */
    public void setRelAltitude(double relAltitude) { mHasRelAltitude = true; mRelAltitude = relAltitude; }

	@Override
	public String toString() {
		String s =	"Location: " + 
    				"latitude = " + getLatitude() + ", "+
    				"longitude = " + getLongitude();
    	// When both kinds are set, only the absolute altitude is printed.
    	if(hasAltitude())
    		s += ", altitude = " + getAltitude();
    	else if(hasRelAltitude())
    		s += ", relAltitude = " + getRelAltitude();
    	return s;
	}
    
    // Public methods - Parcelable
  	// ========================================================================
    @Override public int describeContents() { return 0; }
    
  	@Override
  	public void writeToParcel(Parcel out, int flags) {
  		// Write basic stuff
  		super.writeToParcel(out, flags);
  		
  		// Write custom stuff
  		out.writeInt(mHasRelAltitude ? 1 : 0);
  		// The flag is written as an int and read back with readInt() != 0.
  		out.writeDouble(mRelAltitude);
  	}
  	
  	// Parcelable.Creator
  	// ========================================================================
    public static final Parcelable.Creator<ObjLocation> CREATOR =
			new Parcelable.Creator<ObjLocation>() {
				
				@Override
				public ObjLocation createFromParcel(Parcel in) {
					return new ObjLocation(in);
				}

				@Override
				public ObjLocation[] newArray(int size) {
					return new ObjLocation[size];
				}
	};
}
