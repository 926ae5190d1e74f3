/*
 * A dialog that collects search keywords and, when a list of range values is given, an around-me
 * choice with a distance picked on a seek bar. The caller's Params object supplies the initial
 * values, which onStart copies into the views. handleFind writes the user's choices back into that
 * same object before passing it to onSearch. Checking the around-me box shows the range controls,
 * where each step of ten on the slider maps to one entry of mRangeValues, and mCurrentRange holds
 * the chosen value. The Find and Cancel buttons each notify the listener, if there is one, and
 * then dismiss the dialog.
 */
package it.selretor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.location.LocationUtil;

public class SearchPickerDialog extends Dialog
{
	//==============================================================================
	// Params
	//
	public static class Params
	{
		public String	mSearchString;
		public boolean	mIsAroundMe;

		// Range
		public int[]	mRangeValues;
		/**
		 * The selected distance. It need not equal an entry of mRangeValues, because indexOfRange
		 * and handleProgress snap it to one when the range controls open.
		 */
		public int		mRange;
		
		public Params(final int[] rangeValues, final int range)
		{
			mSearchString	= "";
			mIsAroundMe		= false;
			mRangeValues	= null;
			mRange			= 0;
			mRangeValues	= rangeValues;
			mRange			= range;
		}
	}
	
	//==============================================================================
	// Listener
	//
	public static class Listener
	{
		public void onSearch(final Params params) {}
		public void onCancel() {}
		public void onAroundMe() {}
	}
	
	// Params
	private Params				mParams;
	/**
	 * A working copy of the range shown by the slider; it reaches mParams only when Find is
	 * pressed.
	 */
	private int					mCurrentRange;
	private Listener			mListener;

	protected TextView			mTextKeywordsLabel;
	protected EditText			mEditKeywords;
	protected CheckBox			mCheckBoxAroundMe;
	protected LinearLayout		mLayoutRange;
	protected TextView			mTextRangeLabel;
	protected SeekBar			mSeekBarRange;
	
	public SearchPickerDialog(Context context, Params params, Listener listener)
	{
		super(context);
		
		mParams				= null;
		mCurrentRange		= 0;
		mListener			= null;
		
		mParams				= params;
		mListener			= listener;

		mTextKeywordsLabel	= null;
		mEditKeywords		= null;
		mCheckBoxAroundMe	= null;
		mLayoutRange		= null;
		mTextRangeLabel		= null;
		mSeekBarRange		= null;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.search_picker_layout);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_search);
		// Asks for the keyboard whenever the dialog's window gains focus, so keywords can be typed
		// at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		mTextKeywordsLabel		= (TextView)findViewById(R.id.keywords_label);
		mEditKeywords			= (EditText)findViewById(R.id.keywords);
		mCheckBoxAroundMe		= (CheckBox)findViewById(R.id.around_me);
		mLayoutRange			= (LinearLayout)findViewById(R.id.range_group);
		mTextRangeLabel			= (TextView)findViewById(R.id.range_label);
		mSeekBarRange			= (SeekBar)findViewById(R.id.range);

		if (mParams.mRangeValues != null)
		{
			// Set up the listeners
			mCheckBoxAroundMe.setOnCheckedChangeListener
			(
				new CompoundButton.OnCheckedChangeListener() 
				{	
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						SearchPickerDialog.this.handleAroundMe(isChecked);
					}
				}
			); 
		}
		else
		{
			mCheckBoxAroundMe.setVisibility(View.GONE);
			mLayoutRange.setVisibility(View.GONE);
		}
			
		Button button = (Button)findViewById(R.id.button_find);
		button.setOnClickListener
		(
			new View.OnClickListener()
			{
		        public void onClick(View view)
		        {
		        	SearchPickerDialog.this.handleFind();
		        }
			}
		);
		button = (Button)findViewById(R.id.button_cancel);
		button.setOnClickListener
		(
			new View.OnClickListener()
			{
		        public void onClick(View view)
		        {
		        	SearchPickerDialog.this.handleCancel();
		        }
			}
		);
    }
    
    @Override
    protected void onStart()
    {
    	mEditKeywords.setText(mParams.mSearchString);
    	mEditKeywords.selectAll();
		if (mParams.mRangeValues != null)
		{
			// mCurrentRange is set before setChecked so that handleAroundMe places the slider at
			// the stored range. setChecked reaches the listener only when the checked state
			// actually changes.
			mCurrentRange = mParams.mRange;
			mCheckBoxAroundMe.setChecked(mParams.mIsAroundMe);
		}
    }
    
    //==================================================================================
	protected void handleAroundMe(final boolean isAroundMe)
	{
		if (isAroundMe == true)
		{
			mTextKeywordsLabel.setText(R.string.label_keywords_opt);
		    mLayoutRange.setVisibility(View.VISIBLE);
		    // Ten progress units per value give the slider finer travel; with four values the max
		    // is 30.
		    mSeekBarRange.setMax((mParams.mRangeValues.length - 1) * 10);
		    mSeekBarRange.setOnSeekBarChangeListener
		    (
		    	new SeekBar.OnSeekBarChangeListener() 
		    	{	
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						handleProgress(progress, fromUser);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
		    	}
		    );
		    // handleProgress snaps mCurrentRange to a listed value, also when the progress stays
		    // the same. For example, 3000 with values {1000, 5000} becomes 5000.
		    mSeekBarRange.setProgress(indexOfRange(mCurrentRange) * 10);
		    handleProgress(mSeekBarRange.getProgress(), false);
		    hideSoftKeyboard();
			if (mListener != null)
			{
				mListener.onAroundMe();
			}
		}
		else
		{
			mTextKeywordsLabel.setText(R.string.label_keywords);
		    mLayoutRange.setVisibility(View.GONE);
		}
	}
	
	protected void handleProgress(final int progress, final boolean fromUser)
	{
		// Rounds to the nearest step: with max 30, progress 14 gives index 1 and progress 15 gives
		// index 2.
		int index = (progress + 5) / 10;

		mCurrentRange = mParams.mRangeValues[index];
		String	s = getContext().getResources().getString(R.string.label_range);
		mTextRangeLabel.setText(s + " = " + LocationUtil.formatDistance(mCurrentRange));
	}

	protected void handleFind()
	{
		// Without a listener the dialog only closes and mParams keeps its old values; with one,
		// the caller's own Params object is changed in place.
		if (mListener != null)
		{
			// Update params
			mParams.mSearchString	= mEditKeywords.getText().toString().trim();
			mParams.mIsAroundMe		= mCheckBoxAroundMe.isChecked();
			mParams.mRange			= mCurrentRange;
			
			// Notify
			mListener.onSearch(mParams);
		}
		dismiss();		
	}
	
	protected void handleCancel()
	{
		if (mListener != null)
		{
			mListener.onCancel();
		}
		dismiss();
	}
	
	/**
	 * Returns the first index whose value is at least range, or the last index if there is none;
	 * with {1000, 5000}, 500 gives 0 and 9000 gives 1.
	 */
	protected int indexOfRange(int range)
	{
		for (int ni = 0; ni < mParams.mRangeValues.length; ni++)
		{
			if (range <= mParams.mRangeValues[ni])
			{
				return (ni);
			}
		}
		return (mParams.mRangeValues.length - 1);
	}
	
	protected void hideSoftKeyboard()
	{
		InputMethodManager	imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the keyword field's window token to close the keyboard that the soft input mode
		// opened, while the user works the slider.
		imm.hideSoftInputFromWindow(mEditKeywords.getWindowToken(), 0);
	}
}
