/*
 * Holds a titled folder on top of the base object: the title comes from the JSON "title" key, is
 * written to a Parcel right after the base fields and read back in the same order, and drives
 * ordering so folders sort by title and then by id.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderObj extends Obj {
	// Protected constructors
	// ========================================================================
	protected FolderObj(Parcel in) {
		super(in);
		// The title is read only after super(in) has consumed the base fields, because
		// writeToParcel writes base fields first; reordering either side would misread every
		// field.
		mTitle = in.readString();
	}

	// Public constructors
	// ========================================================================
    public FolderObj(String id) {
    	// Construct obj
    	super(id);
    	// Overrides the "obj" type that the base constructor set; subclasses in turn overwrite
    	// this value after calling this constructor.
    	mType = "folder";
    }
    
	// Protected fields
	// ========================================================================
    protected String mTitle = "";
    
    // Public methods - Parsing
	// ========================================================================
    @Override
    public void parseJson(JSONObject json) throws JSONException {
    	super.parseJson(json);
    	// getString throws JSONException when "title" is missing, so parsing fails rather than
    	// leaving an empty title.
    	mTitle = json.getString("title"); 
    }
    
    // Public methods
   	// ========================================================================
    @Override public String getTitle() { return mTitle; }
    public void setTitle(String s) { mTitle = s; }
    
    /**
     * The full title is the same as the plain title for folders.
     */
    @Override public String getFullTitle() { return mTitle; } 
    
	@Override
	public int compareTo(Obj obj) {
		// Against any non-folder object, ordering falls back to the base comparison by id.
		if(obj instanceof FolderObj == false)
			return super.compareTo(obj);
		
		// Compare 'mTitle' member
		else {
			FolderObj casted = (FolderObj)obj;
			int res = mTitle.compareTo(casted.mTitle);
			
			// Equal titles fall back to id order: two folders titled "Alps" with ids "a2" and "a1"
			// sort as "a1" then "a2".
			return (res == 0) ? super.compareTo(obj) : res;	
		}
	}
	
	@Override
	public String toString() {
		return (super.toString() + 
			    ", title = "  + mTitle);
	}
	
	// Public methods - Parcelable
	// ========================================================================
	@Override public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write basic fields
		super.writeToParcel(out, flags);
		
		// Write fields
		out.writeString(mTitle);
	}
	
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<FolderObj> CREATOR =
			new Parcelable.Creator<FolderObj>() {
				
				@Override
				public FolderObj createFromParcel(Parcel in) {
					return new FolderObj(in);
				}

				@Override
				public FolderObj[] newArray(int size) {
					return new FolderObj[size];
				}
	};
}
