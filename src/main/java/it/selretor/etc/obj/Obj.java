/*
 * Serves as the base of the object hierarchy: it holds a type string and an id, and gives content,
 * extra, location, redirect, image, page and map-type getters defaults of empty, false, zero or
 * null. The Parcel layout starts with type then id, and each subclass constructor reads these
 * through super(in) before its own fields. Ordering is by id. Static helpers convert Parcelable
 * arrays, filter arrays through a Filter and find an object by id.
 */
package it.selretor.etc.obj;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Obj implements Parcelable, Comparable<Obj> {
	// Protected constructors
	// ========================================================================
	protected Obj(Parcel in) {
		// Type then id, in the same order writeToParcel writes them.
		mType = in.readString();
		mId = in.readString();
	}

	// Public constructors
	// ========================================================================
    public Obj(String id) {
    	// Subclass constructors replace this type right after calling super(id).
    	mType = "obj";
    	mId = id;
    }
    
    // Protected fields
    // ========================================================================
    protected String mType = "";
    protected String mId = "";

    // Public methods - Parsing
   	// ========================================================================
    public void parseJson(JSONObject json) throws JSONException { }
    
    // Public methods
    // ========================================================================
    public String getType() { return mType; }
    public String getId() { return mId; }
    
    
    // Public methods - Content
    // ========================================================================
    public String getTitle() { return ""; }
    public String getFullTitle() { return ""; }
    public String getCategory() { return ""; }
    public String getKeywords() { return ""; }
    public boolean hasKeywords() { return false; }
    public String getIconId() { return ""; }
	
	// Public methods - Extra
  	// ========================================================================
    public String getExtra() { return ""; }
    /**
     * By default the enriched extra ignores the resources and equals getExtra().
     */
    public String getEnrichedExtra(Resources res) { return getExtra(); }
    public boolean hasExtra() { return false; }
    
    // Public methods - Data
    // ========================================================================
    public int getVersion() { return 0; }
    
    // Public methods - Location
    // ========================================================================
    public ObjLocation getLocation() { return null; }
    public boolean hasLocation() { return false; }

    // Public methods - Redirect
    // ========================================================================
    public String getRedirect() { return ""; }
    public boolean hasRedirect() { return false; }
    
    // Public methods - Image
    // ========================================================================
    public boolean hasImage() { return false; }
    
    // Public methods - Page
    // ========================================================================
    public boolean hasPage() { return false; }
    
    // Public methods - Map type
    // ========================================================================
    public int getMapType() { return 0; }
    public boolean hasMapType() { return false; }
 
	@Override
	public int compareTo(Obj obj) { return mId.compareTo(obj.mId); }
	
   	@Override
	public String toString() {
		// Subclasses append their own fields to this text through super.toString().
		return ("Obj: " +
				"type = "  + mType + ", " +
				"id = "    + mId);
	}

   	// Public methods - Parcelable
	// ========================================================================
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mType);
		out.writeString(mId);
	}
	
	// Public methods - Utilities
	// ========================================================================
	public static Obj[] toObjs(Parcelable[] parcels) {
		// A null array gives null; any element that is not an Obj makes Arrays.copyOf throw
		// ArrayStoreException.
		return ((parcels != null) ? Arrays.copyOf(parcels, parcels.length, Obj[].class) : null);
	}
	
	/**
	 * Keeps the input order; when nothing passes the filter the result is an empty array, not
	 * null.
	 */
	public static Obj[] filterObjs(Obj[] objs, Filter filter) {
		List<Obj> filteredObjs = new ArrayList<Obj>();
		
		for(Obj obj: objs) {
			if(filter.keepObj(obj)) filteredObjs.add(obj);
		}
		return filteredObjs.toArray(new Obj[filteredObjs.size()]);
	}
	
	/**
	 * Returns the first object the filter keeps, or null when none passes.
	 */
	public static Obj filterObj(Obj[] objs, Filter filter) {
		for(Obj obj: objs) {
			if(filter.keepObj(obj)) return obj;
		}
		return null;
	}
	
	/**
	 * With duplicate ids the first match in array order wins; no match gives null.
	 */
	public static Obj findObj(Obj[] objs, String id) {
		for(Obj obj : objs) {
			if(obj.getId().equals(id)) {
				return obj;
			}
		}
		return null;
	}
	
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<Obj> CREATOR =
			new Parcelable.Creator<Obj>() {
				
				@Override
				public Obj createFromParcel(Parcel in) {
					return new Obj(in);
				}

				@Override
				public Obj[] newArray(int size) {
					return new Obj[size];
				}
	};

	// Obj.Filter
	// ========================================================================
	public static class Filter {
		/**
		 * The default filter keeps every object; callers override keepObj to narrow the selection.
		 */
		public boolean keepObj(Obj obj) { return true; }
	}
}
