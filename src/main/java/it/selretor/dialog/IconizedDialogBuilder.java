/*
 * Builds a list dialog in which each row shows an icon next to a title. setItems keeps the
 * caller's Item list and builds a parallel list of maps that hold each resolved title under the
 * key "title". The inner adapter lets SimpleAdapter bind those titles, then sets the icon for the
 * same position from the Item list. Row clicks go to the listener given to setItems, which can
 * look up the clicked Item with getItem.
 */
package it.selretor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import it.jalnozo.etc.viewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconizedDialogBuilder extends AlertDialog.Builder
{
	//===========================================================================
	// Item
	//
	public static class Item
	{
		protected int		mIconId;
		protected int		mTitleId;
		protected String	mTitle;	// Used instead of mTitleId when not null
		protected int		mTag;
	
		public Item(int iconId, int titleId, final int tag)
		{
			mIconId		= iconId;
			mTitleId	= titleId;
			mTitle		= null;
			mTag		= tag;
		}

		public Item(int iconId, String title, final int tag)
		{
			mIconId		= iconId;
			mTitleId	= 0;
			mTitle		= title;
			mTag		= tag;
		}

		/**
		 * Returns null for an item built from a title resource id, since only the String
		 * constructor sets mTitle.
		 */
		public String getTitle()
		{
			return (mTitle);
		}

		public int getTag()
		{
			return (mTag);
		}
	}
	
	//===========================================================================
	// IconizedAdapter
	//
	private class IconizedAdapter extends SimpleAdapter
	{
		/**
		 * Reads the outer builder's context and data list, so it is only built from setItems,
		 * after mData has been filled.
		 */
		public IconizedAdapter()
		{
			super(mContext, mData, R.layout.dialog_iconized_layout, new String[] { "title" }, new int[] { R.id.item_title });
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View	item = super.getView(position, convertView, parent);
			ImageView	iv = (ImageView)item.findViewById(R.id.item_icon);
			// Positions match because setItems filled mData in the same order as mItems.
			iv.setImageResource(mItems.get(position).mIconId);
			return (item);
		}
	}
	
	private Context						mContext;
	private AlertDialog					mDialog;
	private List<Item>					mItems;
	private List<HashMap<String, String>>	mData;
	
	public IconizedDialogBuilder(Context context)
	{
		super(context);
		mContext	= null;
		mDialog		= null;
		mItems		= null;
		mData		= new ArrayList<HashMap<String, String>>();        
        mContext	= context;
	}

	public Item getItem(int position)
	{
		// Throws a NullPointerException until setItems has supplied the list.
		return (mItems.get(position));
	}

	public IconizedDialogBuilder setItems(List<Item> items, DialogInterface.OnClickListener itemListener)
	{
		mItems = items;
		Resources	resources = mContext.getResources();
		// Clearing first makes a second call replace the rows instead of appending to them.
		mData.clear();
        for (Item item : mItems)
        {
	        HashMap<String, String>	map = new HashMap<String, String>();
	        map.put("title", (item.mTitle != null ? item.mTitle : resources.getString(item.mTitleId)));
	        mData.add(map);
        }

        super.setAdapter(new IconizedAdapter(), itemListener);
        
		return (this);
	}
	
	public AlertDialog create()
	{
        // Create the AlertDialog object and return it
        mDialog = super.create();
        return (mDialog);
	}

	public AlertDialog show()
	{
		if (mDialog == null)
		{
			create();
		}
		try
		{
			super.show();
		}
		catch (Throwable th)
		{
			// Eat it...
		}
		return (mDialog);
	}
}
