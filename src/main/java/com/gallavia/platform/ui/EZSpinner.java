/*
 * Wraps a platform Spinner around a list of SpinnerItem values. setList builds an EZSpinnerAdapter
 * over the given list, hands it the text color name read from the layout attributes, and registers
 * this view as its own selection listener. That listener then forwards each selected item to the
 * EZSpinnerListener. Items are looked up by id through the adapter, so setSelectedItem and addItem
 * have no effect until setList has run.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.gallavia.platform.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * EZSpinner user interface item
 */
public class EZSpinner extends Spinner implements AdapterView.OnItemSelectedListener {
    /**
     * Listener
     */
    public interface EZSpinnerListener {
        /**
         * Called when selected an item
         *
         * @param item Item selected
         */
        void onItemSelected(SpinnerItem item);
    }

    private EZSpinnerAdapter mAdapter;
    private EZSpinnerListener mListener;
    /**
     * Color name read from the layout attributes; it stays null when built with the Context-only
     * constructor, and the adapter then leaves item text colors unchanged.
     */
    private String mTextColorName;

    /**
     * Constructor
     */
    public EZSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    /**
     * Constructor
     */
    public EZSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Constructor
     */
    public EZSpinner(Context context) {
        super(context);
    }

    /**
     * Initialize attributes
     *
     * @param context Context
     * @param attrs   Attributes
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ez);
        if (a.hasValue(4)) {
            mTextColorName = a.getString(4);
        }
        a.recycle();
    }

    /**
     * EZSpinner item abstraction
     */
    public static class SpinnerItem {
        private int mId;
        private String mTitle;

        public SpinnerItem(int id, String title) {
            mId = id;
            mTitle = title;
        }

        public SpinnerItem(Context context, int id, int titleId) {
            mId = id;
            mTitle = context.getString(titleId);
        }

        public int getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * SpinnerItem title comparator
     */
    public static class TitleComparator implements Comparator<SpinnerItem> {

        @Override
        public int compare(SpinnerItem lhs, SpinnerItem rhs) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null title
            // throws.
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    }

    /**
     * Set listener
     *
     * @param listener Listener
     */
    public void setListener(EZSpinnerListener listener) {
        mListener = listener;
    }

    /**
     * Set spinner content
     *
     * @param items          List
     * @param selectableItem Item selected by default, or null
     */
    public void setList(ArrayList<SpinnerItem> items, SpinnerItem selectableItem) {
        mAdapter = new EZSpinnerAdapter(getContext(), items);
        mAdapter.setTextColorName(mTextColorName);
        setAdapter(mAdapter);

        if (selectableItem != null) {
            // ArrayAdapter finds the position by equals, which SpinnerItem does not override, so
            // selectableItem must be the very object held in items; an equal-looking copy gives
            // -1.
            int idx = mAdapter.getPosition(selectableItem);
            setSelection(idx);
        }
        setOnItemSelectedListener(this);
    }

    /**
     * Select other item
     *
     * @param itemId Item identity
     * @return True if the item was found and selected
     */
    public boolean setSelectedItem(int itemId) {
        if (mAdapter != null) {
            // Matches by id rather than by object, taking the first item in list order when ids
            // repeat, then converts that item to a position.
            SpinnerItem item = mAdapter.getItemById(itemId);
            if (item != null) {
                setSelection(mAdapter.getPosition(item));
                return true;
            }
        }

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections made before setList or setListener are dropped.
        if (mListener != null && mAdapter != null) {
            SpinnerItem item = mAdapter.getItem(position);
            if (item != null) {
                mListener.onItemSelected(item);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Add item to spinner
     *
     * @param item     Item
     * @param selected Select it?
     */
    public void addItem(SpinnerItem item, boolean selected) {
        // Before setList there is no adapter, so the item is discarded and selected is ignored.
        if (mAdapter != null) {
            mAdapter.add(item);
            if (selected) {
                // Selection goes through the id lookup, so with a duplicate id an earlier item
                // with that id is selected instead.
                setSelectedItem(item.getId());
            }
        }
    }
}
