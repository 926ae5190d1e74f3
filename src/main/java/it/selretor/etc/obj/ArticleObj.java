/*
 * An article item that adds extra text, a sort order, author, date, page flag, summary, keywords
 * and redirect to a categorized object. parseJson fills the fields after the superclass, with
 * every field optional and strings defaulting to empty, so each has-method is a plain non-empty
 * check. getFullTitle and getEnrichedExtra build display text from those fields. compareTo sorts
 * articles by order, then by date string descending, then by title, and leaves other object kinds
 * to the superclass. The Parcel constructor and writeToParcel must keep the same field sequence.
 */
package it.selretor.etc.obj;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import it.selretor.util.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleObj extends CategorizedObj {
    // Members

    protected String mExtra = "";
    protected int mOrder = 0;

    protected String mAuthor = "";
    protected String mDate = "";

    protected boolean mHasPage = false;

    protected String mSummary = "";

    protected String mKeywords = "";

    protected String mRedirect = "";

    public static final Parcelable.Creator<ArticleObj> CREATOR = new Parcelable.Creator<ArticleObj>() {
        @Override
        public ArticleObj createFromParcel(Parcel source) {
            return new ArticleObj(source);
        }

        @Override
        public ArticleObj[] newArray(int size) {
            return new ArticleObj[size];
        }
    };

    protected ArticleObj(Parcel in) {
        super(in);

        mExtra = in.readString();
        mOrder = in.readInt();

        mAuthor = in.readString();
        mDate = in.readString();

        mHasPage = (in.readInt() != 0);

        mSummary = in.readString();

        mKeywords = in.readString();

        mRedirect = in.readString();
    }

    public ArticleObj(String id) {
        super(id);

        mType = "article";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        mExtra = json.optString("extra", "");
        // The value is read as a string, so org.json turns a numeric "order" into text before
        // Text.looseParseInt parses it.
        mOrder = Text.looseParseInt(json.optString("order", "0"));

        mAuthor = json.optString("author", "");
        mDate = json.optString("date", "");

        mHasPage = json.optBoolean("has-page", false);

        mSummary = json.optString("summary", "");

        mKeywords = json.optString("keywords", "");

        mRedirect = json.optString("redirect", "");
    }

    // Getters

    public boolean hasAuthor() {
        return (mAuthor.length() > 0);
    }

    public String getAuthor() {
        return mAuthor;
    }

    public boolean hasDate() {
        return (mDate.length() > 0);
    }

    public String getDate() {
        return mDate;
    }

    @Override
    public boolean hasPage() {
        return mHasPage;
    }

    public boolean hasSummary() {
        return (mSummary.length() > 0);
    }

    public String getSummary() {
        return mSummary;
    }

    @Override
    public boolean hasKeywords() {
        return (mKeywords.length() > 0);
    }

    @Override
    public String getKeywords() {
        return mKeywords;
    }

    @Override
    public boolean hasRedirect() {
        return (mRedirect.length() > 0);
    }

    @Override
    public String getRedirect() {
        return mRedirect;
    }

    public boolean hasExtra() {
        return (mExtra.length() > 0);
    }

    public String getExtra() {
        return mExtra;
    }

    public int getOrder() {
        return mOrder;
    }

    @Override
    public String getFullTitle() {
        // Example: title "Walk" with extra "(2)" gives "Walk (2)"; with an empty extra it gives
        // just the title.
        return hasExtra() ? (mTitle + " " + mExtra) : mTitle;
    }

    @Override
    public String getEnrichedExtra(Resources rsc) {
        // Example: extra "E", date "D" and summary "S" give "E\nD: S". With no extra the result is
        // "D: S". Without a date the result is only the extra, and the summary is left out even if
        // present.
        String bubbleText = mExtra;

        if (hasDate()) {
            if (hasExtra())
                bubbleText += "\n";

            bubbleText += mDate;

            if (hasSummary())
                bubbleText += ": " + mSummary;
        }

        return bubbleText;
    }

    // Obj overrides

    @Override
    public int compareTo(Obj o) {
        if (o instanceof ArticleObj) {
            ArticleObj articleObj = (ArticleObj) o;

            // Lower order values sort first.
            int cmp = mOrder - articleObj.mOrder;

            if (cmp != 0)
                return cmp;

            // Dates are compared as plain strings with the sign flipped, so the lexicographically
            // greater date string comes first. An empty date is the smallest string, so undated
            // articles follow dated ones within the same order.
            cmp = - mDate.compareTo(articleObj.mDate);

            if (cmp != 0)
                return cmp;

            return mTitle.compareTo(articleObj.mTitle);
        } else {
            // A mixed comparison uses the superclass rule, so articles are ordered by order and
            // date only against other articles.
            return super.compareTo(o);
        }
    }

    // Object overrides

    @Override
    public String toString() {
        return super.toString()
                + ", extra = " + mExtra
                + ", order = " + mOrder
                + ", author = " + mAuthor
                + ", date = " + mDate
                + ", hasPage = " + mHasPage
                + ", summary = " + mSummary
                + ", redirect = " + mRedirect;
    }

    // Parcelable overrides

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field by field, with keywords between
        // summary and redirect, or later fields would be read into the wrong members.
        super.writeToParcel(dest, flags);

        dest.writeString(mExtra);
        dest.writeInt(mOrder);
        dest.writeString(mAuthor);
        dest.writeString(mDate);
        dest.writeInt(mHasPage?1:0);
        dest.writeString(mSummary);
        dest.writeString(mKeywords);
        dest.writeString(mRedirect);
    }
}
