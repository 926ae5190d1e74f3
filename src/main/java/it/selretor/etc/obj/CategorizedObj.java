/*
 * An object that carries a category string on top of FolderObj. parseJson requires a "category"
 * key and throws JSONException without it. getIconId looks up the icon through Db using the type
 * and category, so changing the category through setCategory also changes the icon returned. The
 * category is written to and read from a Parcel after the superclass fields.
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import it.selretor.etc.db.Db;

import org.json.JSONException;
import org.json.JSONObject;

public class CategorizedObj extends FolderObj {
    // Members
    
    protected String mCategory = "";

    public static final Parcelable.Creator<CategorizedObj> CREATOR = new Parcelable.Creator<CategorizedObj>() {
        @Override
        public CategorizedObj createFromParcel(Parcel source) {
            return new CategorizedObj(source);
        }

        @Override
        public CategorizedObj[] newArray(int size) {
            return new CategorizedObj[size];
        }
    };

    protected CategorizedObj(Parcel in) {
        super(in);

        mCategory = in.readString();
    }

    public CategorizedObj(String id) {
        super(id);
        
        mType = "categorized";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        // Unlike most fields in the sibling classes, this uses getString, so a missing key fails
        // the whole parse.
        mCategory = json.getString("category");
    }

    // Getters
    
    @Override
    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    @Override
    public String getIconId() {
        // mType is set by each constructor, so subclasses such as ArticleObj look up icons under
        // their own type with the same category.
        return Db.getCategoryIconId(mType, mCategory);
    }

    // Object overrides

    @Override
    public String toString() {
        return super.toString()
                + ", category = " + mCategory;
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mCategory);
    }
}
