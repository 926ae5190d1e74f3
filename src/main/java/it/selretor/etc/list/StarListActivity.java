package it.selretor.etc.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.ConfirmDialogBuilder;
import it.selretor.etc.obj.Obj;

import java.util.Arrays;
import java.util.List;

/** Star List Activity: Shows stars and allow removing them from db */
public class StarListActivity extends ObjListActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so mRecyclerView is set before the touch helper attaches to it.
		super.onCreate(savedInstanceState);

		// Creates the ItemTouchHelper
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
			new ItemTouchHelper.SimpleCallback(0,
						ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

					// Drag directions are 0 and onMove refuses, so rows never move; a swipe left
					// or right removes the star.
					@Override
					public boolean onMove(RecyclerView recyclerView,
												RecyclerView.ViewHolder viewHolder,
												RecyclerView.ViewHolder target) {
						return false;
					}

					@Override
					public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

						// Remove from stars
						String objId = ((ObjListAdapter.ViewHolder) viewHolder).getObjId();
						// The cast holds because ObjListAdapter creates only its own ViewHolder.
						removeFromStars(objId);
					}
		});
		itemTouchHelper.attachToRecyclerView(mRecyclerView);
	}


	@Override
	protected boolean handleObjLongClicked(Obj obj) {

		// Confirm and then remove from stars
		confirmRemoveStar(obj);
		// True consumes the long click, so the plain click does not also start the obj.
		return true;
	}


	// Confirm removal and remove from stars
	protected void confirmRemoveStar(Obj obj) {
		final String objId = obj.getId();

		ConfirmDialogBuilder.showConfirm(this,
		                                 R.string.message_confirm_remove_star,
			new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {

					   // Remove from stars
					   removeFromStars(objId);
				   }
			}, null);
	}


	// Remove the given obj id from stars table
	protected void removeFromStars(String objId) {

		// Load stored stars and remove given objId
		List<String> starredObjIds = mApp.mDb.loadStars();
		// An id not among the stars changes nothing.
		int position = starredObjIds.indexOf(objId);
		if (position >= 0) {
			starredObjIds.remove(position);
			mApp.mDb.saveStars(starredObjIds);

			// Update list and possibly close this activity. The row is the obj's place in the
			// list, which lacks the stars that could not be listed (offline, those not installed).
			if (mAdapter.getItemCount() > 1) {
				// With rows left only the row is removed; removing the last one finishes the
				// activity instead of showing an empty list.
				mAdapter.handleItemRemoved(Arrays.asList(mAdapter.mObjs).indexOf(Obj.findObj(mAdapter.mObjs, objId)));
			} else {
				finish();
			}
		}
	}
}
