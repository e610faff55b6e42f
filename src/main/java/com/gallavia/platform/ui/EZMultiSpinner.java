/*
 * Shows the titles of the selected items of a list as the text of a tappable view, and opens a
 * multi-selection dialog when tapped. setItems must be called first. It stores the title, list,
 * minimum and listener, tops the selection up to the minimum, renders the text and installs the
 * click handler. When the dialog validates, the list is replaced, the text is rebuilt and the
 * outer listener is told. The two static helpers count and force selections, and the adapter uses
 * them too.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.gallavia.platform.ui.EZMultiSpinnerDialog.EZMultiSpinnerDialogListener;
import com.gallavia.platform.ui.FormMultiSpinner.MultiSpinnerItem;

import java.util.ArrayList;

public class EZMultiSpinner extends EZTextView implements EZMultiSpinnerDialogListener {
	
	public interface EZMultiSpinnerListener {
		public void onDialogValidated(ArrayList<MultiSpinnerItem> items);
	}
	

	
	/*
	 * Members
	 */
	private String mTitle;
	private ArrayList<MultiSpinnerItem> mItems;
	private EZMultiSpinnerListener mListener;
	
	/**
	 * Minimum passed on to each dialog; zero or less means no minimum is forced.
	 */
	int mMinItemsSelected;
	

	
	/*
	 * Constructors
	 */
	public EZMultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EZMultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void setItems(String title, ArrayList<MultiSpinnerItem> items, int minItemsSelected, EZMultiSpinnerListener listener) {
		mTitle = title;
		mItems = items;
		mMinItemsSelected = minItemsSelected;
		mListener = listener;
		
		if (minItemsSelected > 0) {
			// Selects items inside the caller's own list objects, so the caller sees the forced
			// selection too.
			forceMinSelectedItems(items, minItemsSelected);
		}
		
		setText(getTextFromItems());
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click();
			}
		});
	}
	

	/**
	 * Builds the comma separated titles of the selected items
	 */
	private String getTextFromItems() {
		// Stays null when the list holds no selected item; the empty string is used only for a
		// null list. For example, with A and C selected the text becomes "A, C".
		String text = null;
		
		if (mItems != null) {
			for (MultiSpinnerItem item : mItems) {
				if(item.isSelected()) {
					if (text == null) {
						text = item.getTitle();
					}
					else {
						text += ", " + item.getTitle();	
					}
				}
				
			}
		}
		else {
			text = "";
		}
		
		
		return text;
	}
	
	
	public void click() {
		// Passes this view as the dialog listener, so a validation comes back through
		// onDialogValidated.
		new EZMultiSpinnerDialog(getContext(), mTitle, mItems, mMinItemsSelected, this);
	}


	@Override
	public void onDialogValidated(ArrayList<MultiSpinnerItem> items) {
		mItems = items;
		setText(getTextFromItems());
		
		if (mListener != null) {
			mListener.onDialogValidated(items);
		}
	}
	
	
	/**
	 * Walks the list in order and selects unselected items until the selected count reaches the
	 * target. It returns true if any item changed. For example, with 5 items, 1 selected and a
	 * target of 3, valuesToForce is 2, so the first two unselected items get selected. If too few
	 * items are unselected, all of them end up selected.
	 */
	public static boolean forceMinSelectedItems(ArrayList<MultiSpinnerItem> items, int numItemsToSelect) {
		int valuesToForce = numItemsToSelect - getNumSelectedItems(items);
		boolean somethingChanged = false;
		if (valuesToForce > 0) {
			for (MultiSpinnerItem item :items) {
				if (!item.isSelected()) {
					item.setSelected(true);
					
					somethingChanged = true;
					
					valuesToForce--;
					
					if (valuesToForce == 0) {
						break;
					}
				}
			}
		}
		
		return somethingChanged;
	}
	
	/**
	 * A null list counts as zero selected.
	 */
	public static int getNumSelectedItems(ArrayList<MultiSpinnerItem> items) {
		int numValues = 0;
		if (items != null) {
			for (MultiSpinnerItem item : items) {
				if (item.isSelected()) {
					numValues++;
				}
			}
		}
		
		return numValues;
	}
	
}
