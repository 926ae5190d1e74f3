package it.selretor.view;

import android.graphics.Bitmap;
import android.graphics.RectF;

import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;

/**
 * Markers on an altimetry view.
 *
 * The view draws markers on a canvas, so it keeps the markers it created to redraw them, to check
 * which one the user touched and to manage the focus status.
 */

public class AltimetryMarker {
   /**
    * Point of interest that is marked.
    */

   private Obj mObj = null;


   /**
    * Altimetry point index.
    */

   private int mIndex;


   /**
    * Associated bitmap.
    */

   private Bitmap mIcon;


   /**
    * Canvas boundaries.
    */

   private RectF mBounds = new RectF();


   /**
    * Public constructor.
    */

   public AltimetryMarker(
         int          index,
         Obj          obj,
         Bitmap       icon,
         RectF        bounds
   ) {
      mIndex      =  index;
      mObj        =  obj;
      mIcon       =  icon;
      // bounds is kept by reference and may be null; a marker without bounds can never be hit.
      mBounds     =  bounds;
   }  // ctor


   /**
    * Simple getters.
    */

   public int getIndex() {
      return  mIndex;
   }

   public String getId() {
      // These POI getters need a non-null obj.
      return  mObj.getId();
   }

   public String getTitle() {
      return  mObj.getTitle();
   }

   public String getIconId() {
      return  mObj.getIconId();
   }

   public Bitmap getIcon() {
      return  mIcon;
   }

   public RectF getBounds() {
      return  mBounds;
   }


   /**
    * Simple setters.
    */

   public void setIcon(
         Bitmap       icon
   ) {
      // The bounds are square and as wide as the icon, so another size keeps their centre.
      float       inset    = (mIcon.getWidth() - icon.getWidth()) / 2f;
      if (mBounds != null)
         mBounds.inset(inset,inset);
      mIcon       =  icon;
   }  // setIcon


   /**
    * Determine whether x,y falls inside our marker boundaries.
    */

   public boolean isHit(
         float        x,
         float        y
   ) {
      if (mBounds == null)
         return  false;

      return  mBounds.contains(x,y);
   }  // isHit


   /**
    * Among the hit markers, return the one whose center is closest to x,y (on equal distances the
    * first one in the array wins); null when none is hit.
    */

   public static AltimetryMarker hitMarker(
         AltimetryMarker[] markers,
         float             x,
         float             y
   ) {
      Log.vv("AltimetryMarker: Checking whether a marker has been hit; x: " + x + ", y: " + y);

      AltimetryMarker marker      = null;
      float           distance    = 0;
      // markers must be non-null and hold no null entries.
      for (AltimetryMarker currentMarker : markers) {
         if (currentMarker.isHit(x,y)) {
            float currentDeltaX    = currentMarker.mBounds.centerX() - x;
            float currentDeltaY    = currentMarker.mBounds.centerY() - y;
            float currentDistance  = (float)Math.sqrt(currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY);
            // marker == null accepts the first hit whatever its distance. The strict < keeps the
            // earlier marker on ties.
            if (marker == null   ||   currentDistance < distance) {
               marker      = currentMarker;
               distance    = currentDistance;
            }
         }
      }

      return  marker;
   }  // hitMarker

}  // AltimetryMarker class
