package it.selretor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view that notifies a listener when the user over-scrolls past the top of the page.
 */
public class PageView extends WebView {
	protected OverScrollListener	mOverScrollListener = null;	///< Listener for over scroll events.
	
	
	
	/**
	 * Construction.
	 * 
	 * @param context The caller's context.
	 * @param attrs Attributes defined on the view in XML.
	 */
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_ALWAYS);		// To enable over scroll listening.
	}
	
	
	
	/**
	 * Set listener for over scroll events (used to tell we are scrolling up).
	 * 
	 * @param listener Listener to notify.
	 */
	public void setOverScrollListener(OverScrollListener listener) {
		mOverScrollListener	= listener;
	}
	
	
	
	/*
	 * Events.
	 */
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		boolean	consumed = false;

		// scrollY 0 with a clamped vertical scroll means the user pulled down past the top of the
		// page.
		if (scrollY == 0 && clampedY) {
			if (mOverScrollListener != null) {
				mOverScrollListener.onOverScrolledUp();
				consumed = true;
			}
		}
		// When the listener handles the event, the default over-scroll handling is skipped for
		// that call.
		if (!consumed) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}
	}
	
	
	
	/**
	 * Listener for over scrolling events on a page view.
	 * 
	 * An over scroll event can be fired when the user tries to scroll contents beyond their boundaries.
	 */
	public static class OverScrollListener {
		/**
		 * The user has scrolled the view up.
		 */
		public void onOverScrolledUp() {}
	}
}
