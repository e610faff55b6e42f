/*
 * Backs a list of check rows for multi-selection. Each row is bound to one item of a list that is
 * held by reference, not copied. A checkbox change and a tap on the row wrapper both go through
 * onItemSelected. It writes the new state into the item and reverts an unchecking that would drop
 * the selected count below the minimum, then shows a plural-aware toast. setMinSelectedItems sets
 * that minimum and tops up the selection through EZMultiSpinner's static helper.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZCheckBox.EZCheckBoxListener;
import com.gallavia.platform.ui.FormMultiSpinner.MultiSpinnerItem;

import java.util.ArrayList;

public class EZMultiSpinnerAdapter extends ArrayAdapter<MultiSpinnerItem> implements EZCheckBoxListener {
	
	private ArrayList<MultiSpinnerItem> mItems;

	
	/**
	 * Zero means no minimum; it is raised only through setMinSelectedItems.
	 */
	private int mMinSelectedItems = 0;
	
	
	public EZMultiSpinnerAdapter(Context context, ArrayList<MultiSpinnerItem> items) {
		super(context, 0, items);
		
		mItems = items;
		
		if (mMinSelectedItems > 0) {
			EZMultiSpinner.forceMinSelectedItems(items, mMinSelectedItems);
		}
	}
	
	
	/**
	 * Returns whether forcing the minimum newly selected any item.
	 */
	public boolean setMinSelectedItems(int minSelectedItems) {
		boolean somethingChanged = false;
		mMinSelectedItems = minSelectedItems;
		
		if (mMinSelectedItems > 0) {
			somethingChanged = EZMultiSpinner.forceMinSelectedItems(mItems, mMinSelectedItems);
		}
		
		return somethingChanged;
	}
	
	public ArrayList<MultiSpinnerItem> getItems() {
		return mItems;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public MultiSpinnerItem getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public int getPosition(MultiSpinnerItem item) {
		
		if (mItems != null) {
			for (int i = 0; i < mItems.size(); i++) {
				// Matches by identity, not equals. An item that is not found returns 0, the same
				// as the first position.
				if (mItems.get(i) == item) {
					return i;
				}
			}
		}
		return 0;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Recycled rows are reused; the text, check state and both listeners are reassigned below,
		// so a reused row is rebound to the current item.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.ezmultispinner_item, parent, false);
		}
		
		final MultiSpinnerItem item = getItem(position);
		
		String title = item.getTitle();
		
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(title);
		
		boolean isSelected = item.isSelected();
		
		final EZCheckBox checkBox = (EZCheckBox)view.findViewById(R.id.checkBox);
		checkBox.setChecked(isSelected);
		// Replaced on every bind so a recycled checkbox reports for the item it now shows.
		checkBox.setListener(new EZCheckBoxListener() {
			
			@Override
			public void onCheckChanged(boolean isChecked) {
				onItemSelected(item, checkBox, isChecked);
			}
		});
		
		final ViewGroup vgWrapper = (ViewGroup)view.findViewById(R.id.vg_multispinner_item_wrapper);
		vgWrapper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles first, then reads the new state back, so the item receives the value the
				// checkbox now shows.
				checkBox.setChecked(!checkBox.isChecked());
				onItemSelected(item, checkBox, checkBox.isChecked());
			}
		});
		
		
		return view;
	}

	/*
	 * EZCheckBox listener
	 */
	@Override
	public void onCheckChanged(boolean isChecked) {
	}
	
	
	public void onItemSelected(MultiSpinnerItem item, EZCheckBox checkBox, boolean isChecked) {
		item.setSelected(isChecked);
		
		// Example: with a minimum of 2 and two items selected, unchecking one leaves a count of 1,
		// which is below 2. The checkbox and item are selected again and a toast built with 2 is
		// shown.
		if (EZMultiSpinner.getNumSelectedItems(mItems) < mMinSelectedItems) {
			checkBox.setChecked(true);
			item.setSelected(true);
			
			// The plural form is chosen by the minimum itself, and the same number fills the
			// format.
			String format = getContext().getResources().getQuantityString(R.plurals.multispinner_atleast, mMinSelectedItems);
			String text = String.format(format, mMinSelectedItems);
			
			Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
		}
	}
	

}
