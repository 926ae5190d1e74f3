package it.selretor.etc.obj;

import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;

public class GoogleRoute {
	
	private Location mFrom = null;
	private Location mTo = null;
		
	private String mCopyrights = null;
	private RectF mBounds = null;
	/**
	 * Legs stay in the order addLeg was called; index 0 is the leg the summary getters read.
	 */
	private ArrayList<Leg> mLegs = new ArrayList<Leg>();
	private String mOverviewPolyline = null;
	
	public GoogleRoute() { }

	public Location getFrom() { return mFrom; }
	public void setFrom(Location from) { mFrom = from; }


	public Location getTo() { return mTo; }
	public void setTo(Location to) { mTo = to; }


	public String getCopyrights() { return mCopyrights; }
	public void setCopyrights(String copyrights) { mCopyrights = copyrights; }


	public RectF getBounds() { return mBounds; }
	public void setBounds(RectF bounds) { mBounds = bounds; }
	
	public void addLeg(Leg leg) { mLegs.add(leg); }
	/**
	 * Returns a new array sized to the list, so editing the array does not add or remove legs.
	 */
	public Leg[] getLegs() { return mLegs.toArray(new Leg[mLegs.size()]); }
	
	public void setOverviewPolyline(String overviewPolyline) { mOverviewPolyline = overviewPolyline; }
	public String getOverviewPolyline() { return mOverviewPolyline; }
	
	// Other helper methods
	// ========================================================================
	public int getDuration() { return mLegs.get(0).getDuration(); }	
	/**
	 * Like getDuration, reads the first leg only; distances of later legs are not summed.
	 */
	public int getDistance() { return mLegs.get(0).getDistance(); }
	
	public String getStartAddress() { return mLegs.get(0).getStartAddress(); }
	public String getEndAddress() { return mLegs.get(0).getEndAddress(); }
	
	/**
	 * Steps come from the first leg only, in the order they were added to it.
	 */
	public Step[] getSteps() { return mLegs.get(0).getSteps(); }
	
	// Public classes
	// ========================================================================
	public static class Step {
		/**
		 * A step keeps only its end point as float latitude and longitude.
		 */
		private float mEndLatitude = 0;
		private float mEndLongitude = 0;
		
		public Step(float endLatitude, float endLongitude) {
			this.mEndLatitude = endLatitude;
			
			this.mEndLongitude = endLongitude;
		}
		
		public float getEndLatitude() { return mEndLatitude; }
		public float getEndLongitude() { return mEndLongitude; }
	}
	
	/**
	 * A leg's duration, distance and addresses are fixed at construction; only its step list
	 * grows, through addStep.
	 */
	public static class Leg {
		private int mDuration = 0;
		private int mDistance = 0;
		
		private String mStartAddress = null;
		private String mEndAddress = null;
		
		private ArrayList<Step> mSteps = new ArrayList<Step>();
		public Leg(int duration, int distance, String startAddress, String endAddress) {
			this.mDuration = duration;
			this.mDistance = distance;
			
			this.mStartAddress = startAddress;
			this.mEndAddress = endAddress;
		}
		
		public void addStep(Step step) { mSteps.add(step); }
		
		public int getDuration() { return mDuration; }
		public int getDistance() { return mDistance; }
		
		public String getStartAddress() { return mStartAddress; }
		public String getEndAddress() { return mEndAddress; }
		
		/**
		 * Builds a fresh array on each call, so the caller's array is detached from the step list.
		 */
		public Step[] getSteps() { return mSteps.toArray(new Step[mSteps.size()]); }
	}
}
