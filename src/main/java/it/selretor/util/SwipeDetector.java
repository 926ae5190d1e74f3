package it.selretor.util;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detect user swipes, notify a listener, manage multitouch events.
 *
 * Uses a Gesture Detector internally; on a fling it computes the difference between the first and
 * last touched coordinate, takes the dominant direction, and reports a swipe when both distance and
 * velocity exceed the system thresholds.
 */

public class SwipeDetector {
   /**
    * Implement this class to listen to swipes.
    */

   public static class Listener {
      /**
       * Swipe to the left.
       */

      public void onSwipeLeft() {}


      /**
       * Swipe to the right.
       */

      public void onSwipeRight() {}


      /**
       * Swipe up.
       */

      public void onSwipeUp() {}


      /**
       * Swipe down.
       */

      public void onSwipeDown() {}

   }   // Listener class


   /**
    * The internal gesture detector.
    */

   protected GestureDetectorCompat mGestureDetector = null;


   /**
    * The listener we should notify when swipe is detected.
    */

   protected Listener mListener = null;


   /**
    * Minimum swipe distance in pixels.
    */

   private int mMinDistance = 0;


   /**
    * Minimum fling velocity in pixels per second.
    */

   private int mMinVelocity = 0;


   /**
    * Public constructor; should be provided with the listener that should be notified.
    */

   public SwipeDetector(
         Context      context,
         Listener     listener
   ) {
      mListener = listener;
      ViewConfiguration  config   = ViewConfiguration.get(context);
      // Both thresholds are already scaled to the screen density, so the comparisons below are in
      // pixels.
      mMinDistance                = config.getScaledPagingTouchSlop();
      mMinVelocity                = config.getScaledMinimumFlingVelocity();
      mGestureDetector            = new GestureDetectorCompat(context,new GestureListener());
   }  // ctor


   /**
    * Turn a fling into a swipe in its dominant direction and notify the listener.
    */

   public boolean handleFling(
         MotionEvent from,
         MotionEvent to,
         float       velocityX,
         float       velocityY
   ) {
      // Without a listener, the fling is reported as not handled.
      if ( mListener == null )
         return false;

      // Any exception is swallowed and the fling is reported as not handled, including one thrown
      // by a listener callback.
      try {
         float dX = to.getX() - from.getX();
         float dY = to.getY() - from.getY();
         // Equal magnitudes count as vertical. That includes a fling with no net movement, which
         // then fails the distance test.
         if (Math.abs(dX) <= Math.abs(dY)) {
            //-----------------
            // vertical swipe
            //-----------------

            if (Math.abs(dY) > mMinDistance   &&   Math.abs(velocityY) > mMinVelocity) {
               if (dY > 0) {
                  mListener.onSwipeDown();
               }
               else {
                  mListener.onSwipeUp();
               }
            }
            // A vertical fling is reported as handled even when it is too short or too slow to
            // notify. A horizontal one that falls short reaches the final false.
            return(true);
         }
         else {
            //---------------------
            // horizontal swipe
            //---------------------

            if (Math.abs(dX) > mMinDistance   &&   Math.abs(velocityX) > mMinVelocity) {
               if (dX > 0) {
                  mListener.onSwipeRight();
               }
               else {
                  mListener.onSwipeLeft();
               }
               return(true);
            }
         }
      }
      catch (Exception exception) {}   // NOP

      return(false);
   }  // handleFling


   /**
    * Feed the event to the internal gesture detector.
    */

   public boolean onTouchEvent(
         MotionEvent event
   ) {
      // The owner must forward every touch event here, starting with ACTION_DOWN, or flings are
      // never recognised.
      return  mGestureDetector.onTouchEvent(event);
   }  // onTouchEvent


   //------------
   // INTERNALS
   //------------

   /**
    * Define our own gesture listener.
    */

   private class GestureListener extends GestureDetector.SimpleOnGestureListener {

      @Override
      public boolean onDown(
            MotionEvent e
      ) {
         // The result passes out through onTouchEvent. Claiming ACTION_DOWN keeps the rest of the
         // gesture coming, so onFling can fire. With no listener, the owner can leave the touch to
         // others.
         return(mListener != null);
      }  // onDown


      @Override
      public boolean onFling(
            MotionEvent   from,
            MotionEvent   to,
            float         velocityX,
            float         velocityY
      ) {
         return  handleFling(from,to,velocityX,velocityY);
      }  // onFling

   }  // GestureListener class

}  // SwipeDetector class
