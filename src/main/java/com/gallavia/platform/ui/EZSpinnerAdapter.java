package com.gallavia.platform.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallavia.platform.R;

import java.util.ArrayList;

/**
 * EZSpinner adapter class
 */
public class EZSpinnerAdapter extends ArrayAdapter<EZSpinner.SpinnerItem> {
    private ArrayList<EZSpinner.SpinnerItem> mList;
    private String mTextColorName;

    public EZSpinnerAdapter(Context context, ArrayList<EZSpinner.SpinnerItem> list) {
        // With resource id 0, views come from the two layouts used in getView and getDropDownView.
        super(context, 0, list);
        mList = list;
    }

    @Override
    public int getCount() {
        // Reads the size of the list given to the constructor, which is not copied here.
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.ezspinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.ezspinner_dropdown_item);
    }

    /**
     * Get view
     *
     * @param position Position
     * @param view     View to reuse or null
     * @param parent   Parent
     * @param resId    Res id
     * @return View
     */
    private View getView(int position, View view, ViewGroup parent, int resId) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resId, parent, false);
        }

        // Get item
        EZSpinner.SpinnerItem item = getItem(position);

        // Set text
        EZTextView textView = (EZTextView) view.findViewById(R.id.titleView);
        // Both layouts must contain an EZTextView with the id titleView.
        textView.setText(item.getTitle());

        // Set color
        if (mTextColorName != null) {
            // The name is applied only when it already resolves to a colour.
            Integer color = Colors.getColor(getContext(), null, mTextColorName);
            if (color != null) {
                textView.setTextColorName(mTextColorName);
            }
        }

        return view;
    }

    /**
     * Set text color name
     *
     * @param colorName Text color name to apply to items
     */
    void setTextColorName(String colorName) {
        mTextColorName = colorName;
    }

    /**
     * Get SpinnerItem by id
     *
     * @param itemId Item identity
     * @return SpinnerItem object
     */
    public EZSpinner.SpinnerItem getItemById(int itemId) {
        if (mList != null) {
            for (EZSpinner.SpinnerItem item : mList) {
                // The first match wins when ids repeat. Returns null when nothing matches.
                if (item.getId() == itemId) {
                    return item;
                }
            }
        }

        return null;
    }
}
