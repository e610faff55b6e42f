/*
 * Supplies search suggestions to the autocomplete field and keeps the full result list apart from
 * the list currently shown. The field's filter narrows mAllValues to titles that start with the
 * typed text, ignoring case, and publishes the matches into mValues, which the count, item lookup
 * and row views all read. setNewValues replaces both lists and so drops any active filter.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.criteria.CriteriaValue;

import java.util.ArrayList;
import java.util.Locale;

public class FormSearchTextAdapter extends ArrayAdapter<CriteriaValue>
{
    private ArrayList<CriteriaValue> mAllValues; // valeurs que contiendra l'adapter
    private ArrayList<CriteriaValue> mValues; // valeurs qui sont affichages (avec filtre)

    public FormSearchTextAdapter(Context context, ArrayList<CriteriaValue> criteriaValues)
    {
        // The list is passed to ArrayAdapter, but getCount and getItem are overridden to read the
        // copies below; because they are copies, later changes to the caller's list do not alter
        // what is shown.
        super(context, 0, criteriaValues);

        mAllValues = new ArrayList<CriteriaValue>(criteriaValues);
        mValues = new ArrayList<CriteriaValue>(criteriaValues);
    }

    public void setNewValues(ArrayList<CriteriaValue> criteriaValues)
    {
        mAllValues = new ArrayList<CriteriaValue>(criteriaValues);
        mValues = new ArrayList<CriteriaValue>(criteriaValues);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mValues.size();
    }

    @Override
    public CriteriaValue getItem(int position)
    {
        CriteriaValue criteriaValue = null;

        int valuesCount = mValues.size();

        // Positions outside the shown list give null instead of throwing.
        if (position >= 0 && position < valuesCount)
        {
            criteriaValue = mValues.get(position);
        }

        return criteriaValue;
    }

    @Override
    public int getPosition(CriteriaValue item)
    {
        // Finds the first shown value with the same id; when none matches, 0 is returned, the same
        // as for the first row.
        int position = 0;

        int itemId = item.getId();
        int valuesCount = mValues.size();

        for (int i = 0; i < valuesCount; i++)
        {
            CriteriaValue value = mValues.get(i);
            int id = value.getId();
            if (id == itemId)
            {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The collapsed row and the dropdown rows use different layouts but fill them the same
        // way.
        return getView(position, convertView, parent, R.layout.ezspinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, parent, R.layout.ezspinner_dropdown_item);
    }

    private View getView(int position, View convertView, ViewGroup parent, int layoutId)
    {
        View view = convertView;

        // A recycled row is reused and only its title is rewritten.
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutId, parent, false);
        }

        CriteriaValue item = getItem(position);

        TextView tv = (TextView)view.findViewById(R.id.titleView);
        tv.setText(item.getTitle());

        return view;
    }

    //
    // Filterable
    //

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Empty results clear mValues; null results keep the previous mValues. Only invalidation is signalled.
                if (results != null && results.count > 0)
                {
                    ArrayList<CriteriaValue> filteredValues = (ArrayList<CriteriaValue>)results.values;
                    mValues = filteredValues;
                    notifyDataSetChanged();
                }
                else
                {
                    if (results != null)
                    {
                        mValues = (ArrayList<CriteriaValue>)results.values;
                    }
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Android runs performFiltering on a worker thread and publishResults on the UI
                // thread, so mValues is replaced only on the UI thread. A null constraint yields
                // null results, which keep the current rows.
                FilterResults filterResults = null;

                if (constraint != null)
                {
                    ArrayList<CriteriaValue> filteredValues = filterValues(constraint.toString());

                    filterResults = new FilterResults();
                    filterResults.values = filteredValues;
                    filterResults.count = filteredValues.size();

                    Log.i("toto", "titi");
                }

                return filterResults;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                String title = null;

                // The field inserts this title when a suggestion is chosen; a null result maps to
                // null.
                if (resultValue != null)
                {
                    CriteriaValue criteriaValue = (CriteriaValue)resultValue;
                    title = criteriaValue.getTitle();
                }

                return title;
            }
        };

        return filter;
    }

    /**
     * Prefix match against the full list, with titles and text lowercased in the default locale.
     * Example: "pa" keeps "Paris" and "PARMA" but not "Spain".
     */
    private ArrayList<CriteriaValue> filterValues(String filterText)
    {
        Locale d = Locale.getDefault();
        filterText = filterText.toLowerCase(d);

        ArrayList<CriteriaValue> criteriaValues = new ArrayList<CriteriaValue>();

        for (CriteriaValue criteriaValue : mAllValues)
        {
            String title = criteriaValue.getTitle();
            String lower = title .toLowerCase(d);

            if (lower .startsWith(filterText) == true)
            {
                criteriaValues.add(criteriaValue);
            }
        }

        return criteriaValues;
    }
}
