/*
 * An ad item built on FolderObj that adds an image flag and a URL string. The fields are filled
 * either by parseJson, after the superclass fields, or from a Parcel. The Parcel constructor must
 * read the superclass fields, then an int flag, then the URL, which is the order writeToParcel
 * writes them in.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdObj extends FolderObj {
    // Members
    protected boolean mHasImage = false;
    protected String mUrlString = null;

    public static final Parcelable.Creator<AdObj> CREATOR = new Parcelable.Creator<AdObj>() {
        @Override
        public AdObj createFromParcel(Parcel source) {
            return new AdObj(source);
        }

        @Override
        public AdObj[] newArray(int size) {
            return new AdObj[size];
        }
    };

    protected AdObj(Parcel in) {
        super(in);

        // The flag travels as an int because it is written as 1 or 0 in writeToParcel.
        mHasImage = (in.readInt() != 0);
        mUrlString = in.readString();
    }

    public AdObj(String id) {
        super(id);

        mType = "ad";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        // A missing "has-image" key gives false rather than an exception.
        mHasImage = json.optBoolean("has-image", false);
        // A missing "url" yields an empty string. mUrlString stays null only for objects built
        // by the constructor and never parsed.
        mUrlString = json.optString("url", "");
    }

    // Getters

    @Override
    public boolean hasImage() {
        return mHasImage;
    }

    public String getUrlString() {
        return mUrlString;
    }

    // Object overrides

    @Override
    public String toString() {
        return super.toString()
                + ", hasImage = " + mHasImage
                + ", urlString = " + mUrlString;
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must stay after super.writeToParcel and in this order, or the Parcel constructor would
        // read fields into the wrong members.
        dest.writeInt(mHasImage?1:0);
        dest.writeString(mUrlString);
    }
}
