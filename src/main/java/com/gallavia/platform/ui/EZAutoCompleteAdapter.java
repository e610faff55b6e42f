/*
 * Feeds an auto-complete field from a list sorted case-insensitively, caching each typed prefix's
 * matches in a map whose all-items key holds the full list. curFilter picks the cached list that
 * getCount, getItem, getPosition and the views read. The Filter computes matches on its worker
 * thread, and publishResults, on the UI thread, stores them and switches curFilter; mLock guards
 * the map between these threads and setNewValues or reset, which replace it wholesale.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.gallavia.platform.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class EZAutoCompleteAdapter extends ArrayAdapter<EZAutoCompleteAdapter.AutoCompleteItem> {

    /**
     * Must always name a key present in mFilteredItems, otherwise getCount would fail; every
     * writer puts the list before switching to it.
     */
    private String curFilter = "";

    private HashMap<String, ArrayList<AutoCompleteItem>> mFilteredItems;

    private final Object mLock = new Object();

    public static class AutoCompleteItem implements Comparable<AutoCompleteItem> {

        private int mId;
        private String mValue;

        public AutoCompleteItem(int id, String value) {
            mId = id;
            mValue = value;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public int compareTo(AutoCompleteItem another) {
            // Ordering by lowercased value keeps values sharing a prefix next to each other
            // whatever their letter case, which the early exit in filterValues needs; for example
            // apple sorts before Banana.
            return getValue().toLowerCase(Locale.getDefault()).compareTo(another.getValue().toLowerCase(Locale.getDefault()));
        }
    }

    private static final String ALL_ITEMS_KEY = "";

    public EZAutoCompleteAdapter(Context context, ArrayList<AutoCompleteItem> items) {
        super(context, 0, items);
        // Sorts the caller's list in place, the same list the superclass holds.
        Collections.sort(items);
        mFilteredItems = new HashMap<>();
        mFilteredItems.put(ALL_ITEMS_KEY, items);
    }

    public void setNewValues(ArrayList<AutoCompleteItem> items) {
        synchronized (mLock) {
            Collections.sort(items);
            mFilteredItems = new HashMap<>();
            mFilteredItems.put(ALL_ITEMS_KEY, items);
        }
        curFilter = ALL_ITEMS_KEY;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilteredItems.get(curFilter).size();
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        return position >= 0 && position < mFilteredItems.get(curFilter).size() ? mFilteredItems.get(curFilter).get(position) : null;
    }

    @Override
    public int getPosition(AutoCompleteItem item) {
        // Items are matched by id, and a missing id gives 0, the same as the first item: with ids
        // 5 and 7, an item with id 9 maps to 0.
        int id = item.getId();
        int position = 0;
        for (int i = 0; i < mFilteredItems.get(curFilter).size(); i++) {
            AutoCompleteItem curItem = mFilteredItems.get(curFilter).get(i);
            if (curItem.getId() == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.ezspinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.ezspinner_dropdown_item);
    }

    private View getView(int position, View convertView, ViewGroup parent, int res) {
        if (convertView == null) {
            // A view is inflated only when none is recycled; the layout must contain a TextView
            // with id titleView.
            convertView = LayoutInflater.from(getContext()).inflate(res, parent, false);
        }
        AutoCompleteItem item = getItem(position);
        TextView titleView = (TextView)convertView.findViewById(R.id.titleView);
        titleView.setText(item.getValue());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = null;
                // Null results are treated as no matches by publishResults.
                if (constraint == null) {
                    return filterResults;
                }
                ArrayList<AutoCompleteItem> filterValues;
                synchronized (mLock) {
                    // An exact cached entry is reused; a new result is stored only later, in
                    // publishResults.
                    if (mFilteredItems.get(constraint.toString()) != null) {
                        filterValues = mFilteredItems.get(constraint.toString());
                    } else {
                        filterValues = filterValues(constraint.toString());
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = filterValues;
                filterResults.count = filterValues.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results == null || results.count <= 0) {
                    // With no matches curFilter is left unchanged, and empty results are never
                    // cached, so the same text is filtered again next time.
                    notifyDataSetInvalidated();
                } else {
                    ArrayList<AutoCompleteItem> filterValues = (ArrayList) results.values;
                    synchronized (mLock) {
                        if (!mFilteredItems.containsKey(constraint.toString())) {
                            mFilteredItems.put(constraint.toString(), filterValues);
                        }
                    }
                    curFilter = constraint.toString();
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The item's value is the text the field receives when a suggestion is picked.
                String str = null;
                if (resultValue != null) {
                    AutoCompleteItem item = (AutoCompleteItem)resultValue;
                    str = item.getValue();
                }
                return str;
            }
        };
        return filter;
    }

    /**
     * Filters the sorted items starting with the given text, reusing the result of the previous
     * (one character shorter) search when available
     */
    private ArrayList<AutoCompleteItem> filterValues(String searchText) {
        ArrayList<AutoCompleteItem> valuesToSearch;
        // Matches for the text minus its last character already contain every match for the full
        // text, so typing a then ab narrows the list for a instead of the whole list.
        if (mFilteredItems.get(searchText.substring(0, searchText.length()-1)) != null) {
            valuesToSearch = mFilteredItems.get(searchText.substring(0, searchText.length()-1));
        } else {
            valuesToSearch = mFilteredItems.get(ALL_ITEMS_KEY);
        }
        Locale locale = Locale.getDefault();
        // Both sides are lowercased in the default locale, making the match case-insensitive.
        searchText = searchText.toLowerCase(locale);
        ArrayList<AutoCompleteItem> filterValues = new ArrayList<>();
        boolean startsWithLetter = false;
        for (AutoCompleteItem item : valuesToSearch) {
            String itemValue = item.getValue();
            if (itemValue.toLowerCase(locale).startsWith(searchText)) {
                filterValues.add(item);
                startsWithLetter = true;
            } else if (startsWithLetter) {
                break;
            }
        }
        return filterValues;
    }

    public void reset() {
        synchronized (mLock) {
            // The cache is replaced with an empty all-items list and the filter cleared.
            mFilteredItems = new HashMap<>();
            mFilteredItems.put(ALL_ITEMS_KEY, new ArrayList<AutoCompleteItem>());
        }
        curFilter = "";
        notifyDataSetChanged();
    }

}
