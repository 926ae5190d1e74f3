/*
 * A contact item: a required contact string plus a category and icon key that come from the title,
 * since there is no separate category field. parseJson throws JSONException when "contact" is
 * missing. The Parcel constructor reads the contact after the superclass fields, matching
 * writeToParcel. toContacts turns a generic Parcelable[] into a typed ContactObj[].
 */
package it.selretor.etc.obj;

import android.os.Parcel;
import android.os.Parcelable;

import it.selretor.etc.db.Db;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactObj extends FolderObj {
    protected String mContact = "";


    public static final Parcelable.Creator<ContactObj> CREATOR = new Parcelable.Creator<ContactObj>() {
        @Override
        public ContactObj createFromParcel(Parcel source) {
            return new ContactObj(source);
        }

        @Override
        public ContactObj[] newArray(int size) {
            return new ContactObj[size];
        }
    };

    protected ContactObj(Parcel in) {
        super(in);

        mContact = in.readString();
    }

    public ContactObj(String id) {
        super(id);

        mType = "contact";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        mContact = json.getString("contact");
    }

    // Getters

    public String getContact() {
        return mContact;
    }

    @Override
    public String getCategory() {
        // The title is used as the category, so two contacts with the same title share a category
        // and an icon.
        return mTitle;
    }

    @Override
    public String getIconId() {
        return Db.getCategoryIconId(mType, mTitle);
    }

    // Object overrides

    @Override
    public String toString() {
        return super.toString()
                + ", contact = " + mContact;
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mContact);
    }





    // Static methods

    public static ContactObj[] toContacts(Parcelable[] objectArray) {
        // Null input gives null. Arrays.copyOf throws ArrayStoreException if any element is not a
        // ContactObj.
        if (objectArray == null)
            return null;

        return Arrays.copyOf(objectArray, objectArray.length, ContactObj[].class);
    }
}
