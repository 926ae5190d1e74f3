// Stand-in for Google Play services (maps): the map fragment; a plain view whose short taps
// become marker or map clicks, and one GoogleMap handed out on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private float mDownX = 0;
	private float mDownY = 0;

	public void getMapAsync(final OnMapReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		final int touchSlop = ViewConfiguration.get(inflater.getContext()).getScaledTouchSlop();
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mDownX = event.getX();
					mDownY = event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
						&& Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= touchSlop) {
					mMap.tap(event.getX(), event.getY());
				}
				return true;
			}
		});
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					mMap.viewResized();
				}
			}
		});
		mMap.mView = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMap.setResumed(true);
	}

	@Override
	public void onPause() {
		mMap.setResumed(false);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mMap.mView = null;
		super.onDestroyView();
	}
}
