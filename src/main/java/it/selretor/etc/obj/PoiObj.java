/*
 * Models a point of interest: a located object that adds drive, transit and walk flags, an image
 * flag and a list of contacts. parseJson reads optional boolean keys and builds one ContactObj per
 * entry of a "contacts" array. The Parcel form appends these values, in a fixed order, after the
 * inherited located fields. isSignificant combines the page, image and contact checks.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiObj extends LocatedObj {
	// Protected constructors
	// ========================================================================
	protected PoiObj(Parcel in) {
		// Inherited fields come first, then the four flags and the contacts, matching
		// writeToParcel.
		super(in);
		
		// Read fields
		mIsDriveable = in.readInt() != 0;
		mIsTransitable = in.readInt() != 0;
		mIsWalkable = in.readInt() != 0;
		mHasImage = in.readInt() != 0;
		// The Parcelable array is turned into a ContactObj array through ContactObj.toContacts.
		mContacts = ContactObj.toContacts(in.readParcelableArray(ContactObj.class.getClassLoader()));
	}

	// Public constructors
	// ========================================================================
    public PoiObj(String id) {
    	// Construct obj
    	super(id);
    	mType = "poi";
    }

	// Protected fields
	// ========================================================================
    protected boolean mIsDriveable = false;
    protected boolean mIsTransitable = false;
    protected boolean mIsWalkable = false;
    protected boolean mHasImage = false;
    /**
     * Starts as an empty array rather than null, so hasContacts and toString work before any
     * parsing.
     */
    protected ContactObj[] mContacts = new ContactObj[0];
    
    // Public methods - Parsing
   	// ========================================================================
    @Override
    public void parseJson(JSONObject json) throws JSONException {
    	super.parseJson(json);
    	
    	// Parse given properties
    	mIsDriveable = json.optBoolean("is-driveable", false);
    	mIsTransitable = json.optBoolean("is-transitable", false);
    	mIsWalkable = json.optBoolean("is-walkable", false);
    	mHasImage = json.optBoolean("has-image", false);
 
    	// Parse contacts
    	if(json.has("contacts")) {
    		JSONArray jsonContacts = json.getJSONArray("contacts");
    		mContacts = new ContactObj[jsonContacts.length()];
    		for(int i = 0; i < jsonContacts.length(); i++) {
    			ContactObj contact = new ContactObj(mId + "/contact-" + i);
    			contact.parseJson(jsonContacts.getJSONObject(i));
    			mContacts[i] = contact;
    		}
    	}
    }
    
    // Public methods
   	// ========================================================================
	public int getPoiRange() {
		// Always throws for this type; the message names the object's current type.
		throw new RuntimeException("POI range not supported by object of type " + mType);
	}

	public boolean isDriveable() { return mIsDriveable; }
	public boolean isTransitable() { return mIsTransitable; }
    public boolean isWalkable() { return mIsWalkable; }
    @Override public boolean hasImage() { return mHasImage; }
    public boolean hasContacts() { return mContacts.length > 0; }
    public ContactObj[] getContacts() { return mContacts; }
	/**
	 * True with a page alone, or with both an image and at least one contact; an image without
	 * contacts is not enough.
	 */
	public boolean isSignificant() { return hasPage() || (hasImage() && hasContacts()); }
   
	@Override
	public String toString() {
		return (super.toString() +
				", isDriveable = "  + mIsDriveable +
				", isWalkable = " + mIsWalkable +
				", hasImage = " + mHasImage +
			    ", n.contacts = " + mContacts.length);
	}
	
	// Public methods - Parcelable
	// ========================================================================
	@Override public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write basic stuff
		super.writeToParcel(out, flags);
		
		// Write fields
		out.writeInt(mIsDriveable ? 1 : 0);
		out.writeInt(mIsTransitable ? 1 : 0);
		out.writeInt(mIsWalkable ? 1 : 0);
		out.writeInt(mHasImage ? 1 : 0);
		// Written after the four flags, in the position the Parcel constructor reads it.
		out.writeParcelableArray(mContacts, flags);
	}
	
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<PoiObj> CREATOR =
			new Parcelable.Creator<PoiObj>() {
				
				@Override
				public PoiObj createFromParcel(Parcel in) {
					return new PoiObj(in);
				}

				@Override
				public PoiObj[] newArray(int size) {
					return new PoiObj[size];
				}
	};
}
