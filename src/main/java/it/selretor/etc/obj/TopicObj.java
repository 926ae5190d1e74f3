/*
 * Marks an article as a topic: it sets the type to "topic" and makes the enriched extra equal to
 * the plain extra, ignoring the resources. It adds no fields, so its Parcel layout is the
 * inherited one.
 */
package it.selretor.etc.obj;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public class TopicObj extends ArticleObj {
	// Protected constructors
	// ========================================================================
	protected TopicObj(Parcel in) {
		// No fields of its own, so reading ends with the inherited fields.
		super(in);
	}

	// Public constructors
	// ========================================================================
    public TopicObj(String id) {
    	// Construct obj
    	super(id);
    	// Replaces the article type set by the parent constructor.
    	mType = "topic";
    }
    
    // Public methods
    // ========================================================================
	@Override public String getEnrichedExtra(Resources res) { return getExtra(); }
    
	// Parcelable.Creator
	// ========================================================================
	public static final Parcelable.Creator<TopicObj> CREATOR =
			new Parcelable.Creator<TopicObj>() {
				
				@Override
				public TopicObj createFromParcel(Parcel in) {
					return new TopicObj(in);
				}

				@Override
				public TopicObj[] newArray(int size) {
					return new TopicObj[size];
				}
	};
}
