package it.selretor.etc.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.db.Db;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;

/**
 * Obj List Activity handles the visualization of a list of given objs using a RecyclerView list
 *
 * It is meant to be extended for handling specific behaviors on obj clicks
 *
 */
public class ObjListActivity extends AppCompatActivity {

	protected App mApp = null;

	// Params
	protected Obj mParentObj = null;
	protected Obj[] mObjs = null;

	// Objects
	protected IconBucket mIconBucket = null;
	protected ActionManager mActionManager = null;

	// UI Components
	protected RecyclerView mRecyclerView;
	protected ObjListAdapter mAdapter;
	protected RecyclerView.LayoutManager mLayoutManager;


	/**
	 * Reads the intent extras, builds the icon bucket with its default, then wires the toolbar and
	 * list. The adapter is given the same mObjs array and the same bucket.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obj_list_layout);

		// Read params
		mParentObj = getIntent().getParcelableExtra("parentObj");
		mObjs = Obj.toObjs(getIntent().getParcelableArrayExtra("objs"));
		Log.vv("ObjListActivity.OnCreate: ParentObj: " + (mParentObj != null ? mParentObj.getTitle() : "-") +
							", number of objs: " + (mObjs != null ? "" + mObjs.length : "-"));

		// Keep ref to app
		mApp = (App) getApplication();

		// Action Manager
		mActionManager = new ActionManager(mApp, this);

		// Create icon bucket and put default icon
		mIconBucket = new IconBucket();
		// Registered under "defaultListIcon", the key the adapter passes as fallback to getIcon
		// for every row.
		Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
		mIconBucket.setDefaultIcon("defaultListIcon", defaultIcon);

		// Use the Toolbar from layout as the ActionBar
		Toolbar toolbar = (Toolbar) findViewById(R.id.list_toolbar);
		// The title extra is applied only when the layout has this toolbar; otherwise no support
		// action bar is set.
		if (toolbar != null) {
			toolbar.setTitle(getIntent().getStringExtra("title"));
			setSupportActionBar(toolbar);
		}

		// Initialize Recycler View
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		// When the layout has no recycler view, mLayoutManager and mAdapter stay null.
		if (mRecyclerView != null) {

			// use a linear layout manager
			mRecyclerView.setHasFixedSize(true);
			mLayoutManager = new LinearLayoutManager(this);
			mRecyclerView.setLayoutManager(mLayoutManager);

			// specify an adapter
			mAdapter = new ObjListAdapter(mObjs, mIconBucket, new ObjListAdapter.Listener() {
				@Override
				void onObjClicked(Obj obj) {
					// Clicks go through the protected handlers, so subclasses change behaviour by
					// overriding them instead of the adapter.
					handleObjClicked(obj);
				}

				@Override
				boolean onObjLongClicked(Obj obj) {
					return handleObjLongClicked(obj);
				}
			});
			mRecyclerView.setAdapter(mAdapter);
		}
	}


	@Override
	protected void onPause() {
		Log.vv("ObjListActivity: Pausing");

		// Cancel upcoming confirms
		mActionManager.cancel();

		// Pending confirms are cancelled before the superclass pause runs.
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Icons are requested again on every resume, in the "list" flavor; each one that arrives
		// goes through handleIcon.
		Log.vv("ObjListActivity: Resuming");

		// Read icons
		mApp.mDb.retrieveIcons(mObjs, "list", new Db.Listener() {
			@Override
			public void onIcon(String iconId, String iconSize, Bitmap icon) {
				handleIcon(iconId, iconSize, icon);
			}
		});
	}


	// Permission result, propagate to Action Manager
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The whole result goes to the action manager; the superclass method is not called.
		mActionManager.handlePermissionsResult(requestCode, permissions, grantResults);
	}


	// Icon from db, store it and notify change
	protected void handleIcon(String iconId, String iconSize, Bitmap icon) {

		// Store icon
		mIconBucket.putIcon(iconId, iconSize, icon);
		// The bucket is keyed by icon id, not by row, so the rows that use this icon are not
		// known here and every row is rebound.
		mAdapter.notifyDataSetChanged();
	}


	// Obj clicked. Start obj of expand category
	protected void handleObjClicked(Obj obj) {

		// Propagate to start manager
		mActionManager.startObj(obj);
	}


	// Long click on obj, by default does nothing, subclasses handles this
	protected boolean handleObjLongClicked(Obj obj) {
		// False leaves the long click unconsumed.
		return false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.obj_list_menu, menu);

		// Hide refresh button
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		// Refresh is hidden, and onOptionsItemSelected consumes its click without doing anything;
		// a subclass that shows it must also handle it.
		if (refreshItem != null)
			refreshItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicking here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Refresh info
		if (id == R.id.action_refresh)
			return true;

		// Go home
		if (id == R.id.action_home) {
			mActionManager.goHome();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
