/*
 * Wraps the object banner views that already exist in the host activity's layout. show fills the
 * icon, title and extra text and makes the banner visible, and hide clears the current object.
 * Touches reach the listener only while an object is shown, so the host's callback always gets a
 * non-null object.
 */
package it.selretor.etc.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.obj.Obj;

public class ObjBanner
{
    /**
     * Default methods do nothing, so a subclass overrides only what it needs.
     */
    public static class Listener
    {
        public void onBannerTouched(Obj obj) {}
    }

    private Activity mActivity = null;

    private Listener mListener = null;

    private Obj mObj = null;
    private android.graphics.Bitmap mIcon = null;

    private View mBannerView = null;
    private ImageView mImageIcon = null;
    private TextView mTextTitle = null;
    private TextView mTextExtra = null;
    private ImageView mDisclosure = null;

    public ObjBanner(Activity activity, Listener listener)
    {
        mActivity= activity;
        mListener= listener;

        // All views come from the activity's current layout, so this constructor must run after
        // setContentView.
        mBannerView= mActivity.findViewById(R.id.obj_banner);
        mImageIcon= (ImageView) mActivity.findViewById(R.id.obj_icon);
        mTextTitle= (TextView) mActivity.findViewById(R.id.obj_title);
        mTextExtra= (TextView) mActivity.findViewById(R.id.obj_extra);
        mDisclosure= (ImageView)mActivity.findViewById(R.id.banner_disclosure);

        mBannerView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleBannerTouched(); } });
    }

    public boolean hasObj()
    {
        return mObj!= null;
    }

    public Obj getObj()
    {
        return mObj;
    }

    public void show(Obj obj, android.graphics.Bitmap icon, boolean allowedAction)
    {
        mObj= obj;
        mIcon= icon;
        mImageIcon.setImageBitmap(icon);
        mTextTitle.setText(mObj.getTitle());
        mTextExtra.setText(mObj.getEnrichedExtra(mActivity.getResources()));
        // INVISIBLE rather than GONE, so the banner layout keeps its size whether or not an action
        // is offered.
        mDisclosure.setVisibility(allowedAction?View.VISIBLE:View.INVISIBLE);
        mBannerView.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        // Clearing the object makes hasObj false and makes later banner touches do nothing.
        mObj= null;
        mBannerView.setVisibility(View.INVISIBLE);
    }

    public void setIcon(String iconId, android.graphics.Bitmap icon)
    {
        // Replaces only the displayed image; the object and its texts stay unchanged.
        mImageIcon.setImageBitmap(icon);
    }

    protected void handleBannerTouched()
    {
        if(mObj!= null) {
            mListener.onBannerTouched(mObj);
        }
    }
}
