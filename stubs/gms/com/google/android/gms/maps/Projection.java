// Stand-in for Google Play services (maps): screen pixels <-> LatLng by Web Mercator
// (256 * 2^zoom pixels around the world), for one camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double mCenterX;
	private final double mCenterY;
	private final double mWorldSize;
	private final int mWidth;
	private final int mHeight;

	Projection(LatLng target, float zoom, int width, int height) {
		mWorldSize = 256.0 * Math.pow(2.0, zoom);
		mCenterX = lngToX(target.longitude) * mWorldSize;
		mCenterY = latToY(target.latitude) * mWorldSize;
		mWidth = width;
		mHeight = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double x = mCenterX + point.x - mWidth / 2.0;
		double y = mCenterY + point.y - mHeight / 2.0;
		return new LatLng(yToLat(y / mWorldSize), xToLng(x / mWorldSize));
	}

	public Point toScreenLocation(LatLng location) {
		double dx = lngToX(location.longitude) * mWorldSize - mCenterX;
		// Take the shorter way around the world
		if (dx > mWorldSize / 2) dx -= mWorldSize;
		if (dx < -mWorldSize / 2) dx += mWorldSize;
		double dy = latToY(location.latitude) * mWorldSize - mCenterY;
		return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
	}

	// Web Mercator, as fractions of the world (0..1, west to east and north to south)

	static double lngToX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	static double latToY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double xToLng(double x) {
		return x * 360.0 - 180.0;
	}

	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
