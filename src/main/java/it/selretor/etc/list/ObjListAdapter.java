package it.selretor.etc.list;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.obj.Obj;

/**
 * Obj List Adapter handles the content of the RecyclerView obj list
 *
 */
public class ObjListAdapter extends RecyclerView.Adapter<ObjListAdapter.ViewHolder> {


	// Listener, used to send events from obj items
	static class Listener {
		/**
		 * No-op defaults, so a caller overrides only the events it needs; an unhandled long click
		 * returns false.
		 */
		void onObjClicked(Obj obj) {}
		boolean onObjLongClicked(Obj obj) { return false; }
	}


	/**
	 * Obj Adapter view holder:
	 *
	 * This class handles single obj card items, setting texts, bitmaps and listeners
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {

		// UI
		protected String mObjId;
		protected ImageView mIconView;
		protected TextView mTitleView;
		protected TextView mExtraView;

		// Constructor
		public ViewHolder(ViewGroup view) {
			super(view);

			// Get ref to all interesting ui components
			mIconView = (ImageView) view.findViewById(R.id.obj_icon);
			mTitleView = (TextView) view.findViewById(R.id.obj_title);
			mExtraView = (TextView) view.findViewById(R.id.obj_extra);
		}

		// Set info from given obj
		public void bindToObj(final Obj obj, final Listener listener) {

			// Set title and extra texts
			mObjId = obj.getId();
			// mObjId is kept so code holding only the view holder, such as a swipe callback, can
			// tell which obj it shows.
			mTitleView.setText(obj.getTitle());
			// Holders are recycled, so the click listeners below are replaced on every bind to
			// capture the obj shown now.
			mExtraView.setText(obj.getEnrichedExtra(itemView.getResources()));

			// Item clicks are propagated to the listener
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onObjClicked(obj);
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return listener.onObjLongClicked(obj);
				}
			});
		}

		// Get obj id
		public String getObjId() {
			return mObjId;
		}

		// Set given icon
		public void setIcon(Bitmap icon) {
			mIconView.setImageBitmap(icon);
		}
	}


	// Data
	protected Obj[] mObjs;
	protected IconBucket mIconBucket;
	protected Listener mListener;


	// Constructor
	public ObjListAdapter(Obj[] objs, IconBucket iconBucket, Listener listener) {
		mObjs = objs;
		mIconBucket = iconBucket;
		mListener = listener;
	}


	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Create a new view for obj item
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.obj_item_layout, parent, false);

		// Create items holder
		ViewHolder vh = new ViewHolder(itemView);
		return vh;
	}


	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// position comes from the RecyclerView within 0..getItemCount()-1. The icon is read in the
		// "xlarge" flavor, with "defaultListIcon" as fallback key.
		Obj obj = mObjs[position];

		// Bind to obj
		holder.bindToObj(obj, mListener);

		// Get icon
		holder.setIcon(mIconBucket.getIcon(obj.getIconId(), "xlarge", "defaultListIcon"));
	}


	// Handles an item removal event
	public void handleItemRemoved(int position) {
		// The array must be non-empty and position in 0..length-1: an empty array gives a negative
		// size, and a position equal to length overruns the copy. Example: four objs, position 1 →
		// new array holds objs 0, 2, 3.
		int count = mObjs.length - 1;
		Obj[] objs = new Obj[count];

		// Incremental removal
		int idx = 0;
		for (int i = 0; i < position; i++)
			objs[idx++] = mObjs[i];
		for (int i = position; i < count; i++)
			objs[idx++] = mObjs[i+1];

		// Replace objs and notify removal
		mObjs = objs;
		// Only the removed row is notified, so the RecyclerView animates it and keeps the other
		// rows in place.
		super.notifyItemRemoved(position);
	}


	// Return the size of your myDataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mObjs.length;
	}

}
