package it.selretor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.db.Db;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.obj.AltimetryObj;
import it.selretor.etc.obj.AltimetryPoint;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.PoiObj;
import it.selretor.util.Log;

import java.util.ArrayList;

/**
 * Altimetry chart drawn on a canvas, with POI icons along the path and the user's altitude.
 */

public class AltimetryView extends View {
   /**
    * Extend this class to listen to altimetry events.
    */

   public static class Listener {
      /**
       * When the user taps the chart.
       *
       * @param poiId id of the touched POI; null when no POI was hit, meaning de-selection.
       */

      public void onPoiTouched(
            String         poiId
      ) {}
   }  // Listener class


   //---------------------
   // GEOMETRY CONSTANTS
   //---------------------

   /**
    * Chart margins, scaled by screen density; they leave room for the axes labels.
    */

   private static final float TOP_MARGIN        = 32f;
   private static final float LEFT_MARGIN       = 64f;
   private static final float RIGHT_MARGIN      = 32f;
   private static final float BOTTOM_MARGIN      = 32f;

   /**
    * Base text size, scaled by screen density.
    */

   private static final float TEXT_SIZE         = 12f;

   //-----------------
   // COLOR CONSTANTS
   //-----------------

   private static final int GRID_COLOR          = 0x80E60000;
   private static final int LINE_COLOR          = 0xFF000080;
   private static final int LABEL_COLOR         = 0xCCFFFFFF;
   private static final int USER_COLOR          = 0x4000FF00;
   private static final int AREA_COLOR          = 0x400000FF;

   /**
    * Text colour.
    */

   private static final int TEXT_COLOR          = 0xFF660000;

   /**
    * Line thickness (in scaled pixels).
    */

   private static final int LINE_THICKNESS    = 3;


   //------------------------
   // OBJECT * CONFIGURATION
   //------------------------

   /**
    * Altimetry shown.
    */

   private AltimetryObj mAltimetry = null;


   /**
    * Used to render icons.
    */

   private IconBucket mIconBucket;


   /**
    * Application's pois.
    */

   private Obj[] mPois = null;


   /**
    * Our listener. It should get user events; it's called by markers interaction.
    */

   private Listener mListener = null;


   //----------------------
   // OBJECT * RENDERING
   //----------------------

   /**
    * Altimetry markers.
    */

   private AltimetryMarker[] mMarkers = new AltimetryMarker[] {};


   /**
    * Marker last touched by the user.
    */

   private AltimetryMarker mFocusedMarker = null;


   /**
    * Last known user location.
    */

   private Location mUserLocation = null;


   //--------------------------
   // OBJECT * RENDERING Paint
   //--------------------------

   /**
    * A useful reference to media metrics.
    */

   private DisplayMetrics mMetrics = null;


   /**
    * Screen density relative to a 160 dpi screen. It is used to scale all our drawings while
    * maintaining same apparent sizes.
    */

   private float mScale = 0;


   /**
    * Our chart rectangle.
    *
    * The available space, i.e. the whole display, reduced by margins.
    */

   private RectF mChartRect = null;


   /**
    * Conversion factor; from distance along the path to pixel of the canvas.
    */

   private float mHorizontalFactor = 0;


   /**
    * Conversion factor; from altitude to pixel of the canvas.
    */

   private float mVerticalFactor = 0;


   /**
    * Calculated accordingly on screen size.
    */

   private float mTextSize = 0;


   /**
    * Screen dimension-adapted unit; used for text and icon offsets.
    */

   private float mUnit = 0;


   //---------------------
   // OBJECT * RENDERING
   //---------------------

   /**
    * Grid paint.
    */

   private Paint mGridPaint = new Paint();


   /**
    * Text paint.
    */

   private Paint mTextPaint = new Paint();


   /**
    * Line path.
    */

   private Path mLinePath = new Path();


   /**
    * Line paint.
    */

   private Paint mLinePaint = new Paint();


   /**
    * Area path.
    *
    * It duplicates line path and adds a fill.
    */

   private Path mAreaPath = new Path();


   /**
    * Area paint, below the altimetry line.
    */

   private Paint mAreaPaint = new Paint();


   /**
    * Colour for user area.
    */

   private Paint mUserPaint = new Paint();


   /**
    * Focused icon label rectangle.
    */

   private Rect mLabelRect = new Rect();


   /**
    * Focused icon label painter.
    */

   private Paint mLabelPaint = new Paint();


   /**
    * Focused icon label text painter.
    */

   private Paint mLabelTextPaint = new Paint();


   /**
    * A background bitmap. It's used to surround the icon of a POI.
    */

   protected Bitmap mIconBackground = null;


   /**
    * Focused background bitmap. It's used to surround the icon of a POI.
    */

   protected Bitmap mFocusedBackground = null;


   /**
    * Public constructor; simply call parent constructor.
    */

   public AltimetryView(
         Context     context,
         AttributeSet  attributeSet
   ) {
      super(context,attributeSet);
   }  // ctor


   /**
    * Set our icon bucket.
    */

   public void setIconBucket(
         IconBucket     iconBucket
   ) {
      mIconBucket = iconBucket;
      // activate reads mMetrics, so this must be called before it.
      mMetrics    = (getContext().getResources().getDisplayMetrics());
   }  // setIconBucket


   /**
    * Activate the view, and define what should be shown on it.
    */

   public void activate(
         AltimetryObj   altimetry,
         Obj[]          pois,
         Listener       listener
   ) {
      mAltimetry        = altimetry;
      mPois             = pois;
      mListener         = listener;
      // densityDpi / 160: a 480 dpi screen gives 3, turning the 64 left margin into 192 px.
      mScale            = mMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

      //--------------------
      // MEASURES * CONFIG
      //--------------------

      mChartRect        = new RectF(
            LEFT_MARGIN * mScale,                        // left
            TOP_MARGIN * mScale,                         // top
            mMetrics.widthPixels - RIGHT_MARGIN * mScale,   // right
            mMetrics.heightPixels - BOTTOM_MARGIN * mScale // bottom
      );

      // The chart rectangle uses the whole display size, not this view's measured size. This is
      // float division, so an empty range gives an infinite factor rather than an exception.
      // Example: a 1000 px wide chart over 5000 m gives 0.2 px per metre. Both factors must be set
      // before prepareMarkers, which places markers through them.
      mHorizontalFactor = mChartRect.width()  / (mAltimetry.getMaxDistance()  - mAltimetry.getMinDistance());
      mVerticalFactor   = mChartRect.height() / (mAltimetry.getUpperAltitude() - mAltimetry.getLowerAltitude());

      mTextSize         = TEXT_SIZE * mScale ;
      mUnit             = 4 * mScale;

      //---------------------
      // PAINTS * CONFIGURE
      //---------------------

      mGridPaint.setColor(GRID_COLOR);
      mGridPaint.setStrokeWidth(mScale);

      mTextPaint.setColor(TEXT_COLOR);
      mTextPaint.setAntiAlias(true);
      mTextPaint.setTextSize(mTextSize);

      mLinePaint.setColor(LINE_COLOR);
      mLinePaint.setAntiAlias(true);
      mLinePaint.setStyle(Paint.Style.STROKE);
      mLinePaint.setStrokeWidth(LINE_THICKNESS * mScale);

      mAreaPaint.setColor(AREA_COLOR);
      mAreaPaint.setAntiAlias(true);

      mUserPaint.setColor(USER_COLOR);

      mLabelPaint.setColor(LABEL_COLOR);

      mLabelTextPaint.setColor(TEXT_COLOR);
      mLabelTextPaint.setAntiAlias(true);
      // 3 * scale * 12 / 2 = 18 * scale, which is half again the grid text size.
      mLabelTextPaint.setTextSize(LINE_THICKNESS * mScale * TEXT_SIZE / 2);

      // Decoded again on every activate call.
      mIconBackground   = BitmapFactory.decodeResource(getResources(),R.drawable.map_icon_background_dark);
      mFocusedBackground= BitmapFactory.decodeResource(getResources(),R.drawable.map_icon_background_selected);

      //---------------------------
      //-* POIS (dynamic content)
      //---------------------------

      mMarkers = prepareMarkers();
   }  // activate


   //---------------------------------
   // PUBLIC EVENT MANAGING INTERFACE
   //---------------------------------

   /**
    * Draw the altimetry.
    */

   @Override
   protected void onDraw(Canvas canvas) {
      // Nothing is drawn until activate supplies an altimetry.
      if (mAltimetry == null)
         return;

      //---------------------------
      //-* GRID * VERTICAL LINES
      //---------------------------

      int      interval = calculateInterval(mAltimetry.getMaxDistance() - mAltimetry.getMinDistance());
      for (int N = 0 ; N < mAltimetry.getMaxDistance() ; N += interval) {
         float       x  = distanceToCanvas(N);
         canvas.drawLine(x,0,x,mMetrics.heightPixels,mGridPaint);
         String      text = LocationUtil.formatDistance(N);
         canvas.drawText(text,x + mUnit,mChartRect.bottom + mTextSize + mUnit,mTextPaint);
      }

      //-----------------------------
      //-* GRID * HORIZONTAL LINES
      //-----------------------------

      int      verticalInterval  = calculateInterval(mAltimetry.getUpperAltitude() - mAltimetry.getLowerAltitude());
      // Counted from 0 m. Lines outside the chart rectangle are skipped, which leaves only
      // altitudes between lower and upper.
      for (int N = 0 ; N < mAltimetry.getUpperAltitude() ; N += verticalInterval) {
         float       y  = altitudeToCanvas(N);
         if (y < mChartRect.top  ||  y > mChartRect.bottom)
            continue;

         canvas.drawLine(0,y,mMetrics.widthPixels,y,mGridPaint);
         String      string =  N + " m";
         canvas.drawText(string,mUnit,y - mUnit,mTextPaint);
      }

      //------------
      //-* PATH LINE
      //------------

      AltimetryPoint[]  points = mAltimetry.getPoints();
      // The path is rebuilt on every draw, and the first point opens it with moveTo.
      mLinePath.reset();
      for (int N = 0 ; N < mAltimetry.getPoints().length ; N++) {
         float    x        = distanceToCanvas(points[N].getDistance());
         float    y        = altitudeToCanvas(points[N].getAltitude());
         if (mLinePath.isEmpty())
            mLinePath.moveTo(x,y);

         else
            mLinePath.lineTo(x,y);
      }

      //------------
      //-* PATH AREA
      //------------

      mAreaPath.set(mLinePath);
      // The fill is closed down to the chart's bottom corners. It is drawn before the line so the
      // line stays on top.
      float       bottomX  = mChartRect.right;
      float       bottomY  = mChartRect.bottom;
      mAreaPath.lineTo(bottomX,bottomY);
      mAreaPath.lineTo(mChartRect.left,bottomY);
      canvas.drawPath(mAreaPath,mAreaPaint);
      canvas.drawPath(mLinePath,mLinePaint);

      //--------------------
      //-* USER'S ALTITUDE
      //--------------------

      if (mUserLocation != null  &&  mUserLocation.hasAltitude()) {
         mAreaPath.reset();
         // Altitude is truncated to whole metres. Everything below it, down to the screen bottom,
         // is tinted.
         float    y  = altitudeToCanvas((int)mUserLocation.getAltitude());
         mAreaPath.moveTo(0,y);
         mAreaPath.lineTo(mMetrics.widthPixels,y);
         mAreaPath.lineTo(mMetrics.widthPixels,mMetrics.heightPixels);
         mAreaPath.lineTo(0,mMetrics.heightPixels);
         canvas.drawPath(mAreaPath,mUserPaint);
      }

      //-----------------------------------------
      //-* ELEMENT * PLACEMARK - INITIAL VALUE
      //-----------------------------------------

      for (AltimetryMarker marker : mMarkers) {
         float       left  = marker.getBounds().left;
         float       top   = marker.getBounds().top;

         //-----------------------------
         //-* INITIAL * HIGHLIGHT ICON
         //-----------------------------

         Bitmap      background;
         if (mFocusedMarker != null  &&  mFocusedMarker.getId() == marker.getId())
            background  = mFocusedBackground;

         else
            background  = mIconBackground;

         float       offset  = (background.getWidth() - marker.getIcon().getWidth()) / 2;
         float       backLeft = marker.getBounds().left - offset;
         float       backTop  = marker.getBounds().top - offset;
         canvas.drawBitmap(background,backLeft,backTop,null);

         //----------------------------
         //-* INITIAL * NORMAL ICON
         //----------------------------

         canvas.drawBitmap(marker.getIcon(),left,top,null);
      }
   }  // onDraw


   /**
    * Called when user touches the chart.
    */

   @Override
   public boolean onTouchEvent(
         MotionEvent    event
   ) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         // Focus is re-evaluated on every ACTION_DOWN, and a tap away from markers clears it.
         // mListener must be set, because both branches call it.
         mFocusedMarker = AltimetryMarker.hitMarker(
               mMarkers,
               event.getX(),
               event.getY());

         if (mFocusedMarker != null) {
            //------------------------------
            // user hits a valid placemark
            //------------------------------

            Log.vv("AltimetryView: Hit POI: " + mFocusedMarker.getId());
            mListener.onPoiTouched(mFocusedMarker.getId());
         }

         else {
            //------------------------------
            // user taps outside placemarks
            //------------------------------

            mListener.onPoiTouched(null);
         }

         invalidate();
      }

      // Always true, so this view keeps receiving the whole gesture.
      return  true;
   }  // onTouchEvent


   /**
    * Update displayed user location.
    */

   public void updateUserLocation(
         Location       location
   ) {
      mUserLocation  = location;
      // postInvalidate lets location updates arrive off the UI thread.
      postInvalidate();
   }  // updateUserLocation


   /**
    * Reload the icon of the markers using the given icon id, then redraw.
    */

   public void updateIcon(
         String      id,
         String      size,
         Bitmap      icon
   ) {
      // Refreshes every marker whose POI uses this icon id, reading from the icon bucket, then
      // redraws.
      updateMarker(id);
      postInvalidate();
   }  // updateIcon


   /**
    * Release any focus on the view.
    */

   public void unfocusObj() {
      mFocusedMarker = null;
      postInvalidate();
   }  // unfocusObj


   /**
    * Call this method when your activity gets destroyed.
    */

   public void deactivate() {
   }  // deactivate


   //-----------------
   // INTERNAL STUFF
   //-----------------

   /**
    * Build a marker for each altimetry point carrying a POI; a "." in the POI id stands for the
    * altimetry's parent id. POIs lacking a distance from start get the point's distance.
    */

   protected AltimetryMarker[] prepareMarkers() {
      ArrayList<AltimetryMarker>
                  markers  = new ArrayList<AltimetryMarker>();
      AltimetryPoint[]  points   = mAltimetry.getPoints();

      for (int N = 0 ; N < points.length ; N++) {
         if (!points[N].hasPoi())
            continue;

         String      poiId    = points[N].getPoiId();

         // Every "." is replaced, not only the first.
         if (poiId.contains(".")) {
            poiId = poiId.replace(".",Db.getParentId(mAltimetry.getId()));
         }

         // Points whose POI is missing or whose icon can't be loaded get no marker. A found POI
         // lacking a distance from start is given this point's distance, which changes the POI
         // object itself.
         PoiObj      poi   = (PoiObj)Obj.findObj(mPois,poiId);
         if (poi == null) {
            Log.ee("AltimetryMarker: Can't retrieve POI: " + poiId);
            continue;
         }

         //-------------------------------------------------
         //-* ESTABLISH * DISTANCE OF POI FROM START POINT
         //-------------------------------------------------

         if (!poi.hasDistanceFromStart())
            poi.setDistanceFromStart(points[N].getDistance());

         //-----------------------
         //-* ICON * RETRIEVAL
         //-----------------------

         String      iconId   = poi.getIconId();
         // Asks for the "large" size, with "defaultAltimetryIcon" as the fallback id.
         Bitmap      bmp      = mIconBucket.getIcon(iconId,"large","defaultAltimetryIcon");
         if (bmp == null) {
            Log.ee("AltimetryView: Can't retrieve icon: " + iconId);
            continue;
         }

         float       dim      = bmp.getWidth();

         //--------------------------------
         //-* ALTIMETRY * PIN CALCULATIONS
         //--------------------------------

         float       x        = distanceToCanvas(points[N].getDistance());
         float       y        = altitudeToCanvas(points[N].getAltitude());

         // center horizontally, and lift the icon above the line
         x                    -= dim / 2;
         // Lift by half the icon plus six units. With scale 2 (unit 8) and a 48 px icon, the top
         // sits 24 + 48 = 72 px above the line point.
         y                    = y - dim / 2 - 6 * mUnit;

         // Square bounds: the icon's width also serves as its height.
         RectF    bounds   = new RectF(x,y,x + dim,y + dim);

         // The stored index is the altimetry point's, not the marker's position in the array.
         AltimetryMarker   marker   = new AltimetryMarker(N,poi,bmp,bounds);
         markers.add(marker);
      }

      return  markers.toArray(new AltimetryMarker[markers.size()]);
   }  // prepareMarkers


   /**
    * Reload the icon of every marker using the given icon id.
    */

   protected void updateMarker(
         String      iconId
   ) {
      for (AltimetryMarker marker : mMarkers) {
         if (marker.getIconId().equals(iconId)) {
            marker.setIcon(mIconBucket.getIcon(iconId,"large","defaultAltimetryIcon"));
         }
      }
   }  // updateMarker


   /**
    * Calculate the grid step for a range: 2, 1, 1/2 or 1/5 times the power of ten not above the
    * total, taking the largest one that fits at least three times.
    */

   protected int calculateInterval(
         int         total
   ) {
      int      interval = 1;
      // Under 3 no step fits three times: the smallest, 1
      if (total < 3)
         return  interval;
      // Example: for a total of 1200, log10 truncates to 3, giving 1000. 2000, 1000 and 500 each
      // fit fewer than three times, so the result is 500 * 2 / 5 = 200. For 4500, 2000 fits twice
      // and 1000 four times, giving 1000.
      int      digits   = (int)Math.log10 (total);
      for (int N = 0 ; N < digits ; N++)
         interval *= 10;

      interval *= 2;
      if (total / interval >= 3) {
         return  interval;
      }

      interval /= 2;
      if (total / interval >= 3) {
         return  interval;
      }

      interval /= 2;
      if (total / interval >= 3) {
         return  interval;
      }

      interval = interval * 2 / 5;
      return  interval;
   }  // calculateInterval


   /**
    * Compute X canvas offset from distance.
    *
    * This calculation comes from the proportion:
    * 1:(maxDistance - minDistance) = X:(mRight - mLeft)
    * where X is the result, that is the position along the path (drawing from left to right).
    */

   protected float distanceToCanvas(
         int            distance_
   ) {
      // Example: left 128, factor 0.2, minimum 0 and distance 2500 give x = 628.
      return  mChartRect.left + mHorizontalFactor * (distance_ - mAltimetry.getMinDistance());
   }  // distanceToCanvas


   /**
    * Compute Y canvas offset from altitude.
    *
    * This calculation comes from the proportion:
    * 1:(upperAltitude - lowerAltitude) = Y:(mBottom - mTop)
    * where Y is the result, measured upwards from the chart bottom.
    */

   protected float altitudeToCanvas(
         int            altitude_
   ) {
      // Canvas y grows downward, hence the subtraction: the lower altitude maps to the chart
      // bottom and the upper one to its top.
      return  mChartRect.bottom - mVerticalFactor * (altitude_ - mAltimetry.getLowerAltitude());
   }  // altitudeToCanvas

}  // AltimetryView class
