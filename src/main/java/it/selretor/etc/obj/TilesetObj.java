/*
 * Describes a map tile set as a folder with a name, an optional extra text, four bounds, a zoom
 * range and a legal notice. parseJson reads all of these after the folder title, and the Parcel
 * form appends them, in a fixed order, after the folder fields. The extra text also feeds hasExtra
 * and getExtra, which the base enriched extra reuses.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import it.selretor.util.Text;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TilesetObj extends FolderObj {
	// Protected constructors
	// ========================================================================
	protected TilesetObj(Parcel in) {
		// The folder fields, type, id and title, are read first, matching writeToParcel.
		super(in);
		mName = in.readString();
		mExtra = in.readString();
		// readFloatArray fills an existing array, so it is allocated with the four slots that
		// writeFloatArray wrote.
		mBounds = new float[4];
		in.readFloatArray(mBounds);
		mMinZoom = in.readInt();
		mMaxZoom = in.readInt();
		mLegalNotice = in.readString();
	}

	// Public constructors
	// ========================================================================
    public TilesetObj(String id) {
    	super(id);
    	mType = "tileset";
    }

	// Protected fields
	// ========================================================================
    protected String mName = "";
    protected String mExtra = "";
    protected float[] mBounds = {0, 0, 0, 0};
    protected int mMinZoom = 0;
    protected int mMaxZoom = 0;
    protected String mLegalNotice = "";
    
    // Public methods - Parsing
   	// ========================================================================
    @Override
    public void parseJson(JSONObject json) throws JSONException {
    	super.parseJson(json);
    	
    	// Parse properties
    	mName = json.getString("name");
    	// Extra is optional and defaults to empty, unlike the other keys read with getString.
    	mExtra = json.optString("extra", "");
    	// Bounds must hold at least four comma-separated parts; fewer makes the indexing below
    	// throw ArrayIndexOutOfBoundsException rather than JSONException.
    	String[] bounds = json.getString("bounds").split(",");
    	// Each part is parsed as an int by Text.looseParseInt and stored widened to float.
    	mBounds[0] = Text.looseParseInt(bounds[0]);
    	mBounds[1] = Text.looseParseInt(bounds[1]);
    	mBounds[2] = Text.looseParseInt(bounds[2]);
    	mBounds[3] = Text.looseParseInt(bounds[3]);
    	// Zoom limits arrive as strings and are parsed the same way as the bounds.
    	mMinZoom = Text.looseParseInt(json.getString("min-zoom"));
    	mMaxZoom = Text.looseParseInt(json.getString("max-zoom"));
    	mLegalNotice = json.getString("legal-notice");
    }
    
    // Public methods
   	// ========================================================================
    public String getName() { return mName; }
    /**
     * Only a non-empty extra counts, so "" reports no extra.
     */
    @Override public boolean hasExtra() { return mExtra.length() > 0; }
    @Override public String getExtra() { return mExtra; }
    /**
     * Returns the field itself, so changes made by the caller show up in this tile set.
     */
    public float[] getBounds() { return mBounds; }
    public int getMinZoom() { return mMinZoom; }
    public int getMaxZoom() { return mMaxZoom; }
    public String getLegalNotice() { return mLegalNotice; }
    
	@Override
	public String toString() {
		return (super.toString() +
				", name = "  + mName +
				", title = "  + mTitle +
				", extra = "  + mExtra +
				", minZoom = "  + mMinZoom +
				", maxZoom = "  + mMaxZoom +
				", legalNotice = "  + mLegalNotice);
	}
	
	// Public methods - Utilities
	// ========================================================================
	public static TilesetObj[] toTilesets(Parcelable[] parcels) {
		// Null gives null; an element that is not a TilesetObj makes Arrays.copyOf throw
		// ArrayStoreException.
		return ((parcels != null) ? Arrays.copyOf(parcels, parcels.length, TilesetObj[].class) : null);
	}
	
	// Public methods - Parcelable
	// ========================================================================
	@Override public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write basic fields
		super.writeToParcel(out, flags);
		
		// Write fields
		out.writeString(mName);
		out.writeString(mExtra);
		// The bounds array, written between extra and the zoom values in the order the Parcel
		// constructor expects.
		out.writeFloatArray(mBounds);
		out.writeInt(mMinZoom);
		out.writeInt(mMaxZoom);
		out.writeString(mLegalNotice);
	}
	
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<TilesetObj> CREATOR =
			new Parcelable.Creator<TilesetObj>() {
				
				@Override
				public TilesetObj createFromParcel(Parcel in) {
					return new TilesetObj(in);
				}

				@Override
				public TilesetObj[] newArray(int size) {
					return new TilesetObj[size];
				}
	};
}
