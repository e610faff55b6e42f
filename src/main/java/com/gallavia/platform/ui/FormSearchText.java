/*
 * Lets the user pick a criteria value by typing. The view switches between two modes: a display
 * mode, where a text shows the chosen value and a tap opens the search, and a search mode with an
 * autocomplete field. Typed text goes to the listener through onSearchTextTyping; results for a
 * key come back through setSearchResults, which feeds a FormSearchTextAdapter. Picking a
 * suggestion stores it with setFoundCriteriaValue and calls onSearchTextSelected. The criteria is
 * rewritten so that the chosen value is its only value, or so that it has no value after a failed
 * search.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaValue;

import java.util.ArrayList;
import java.util.Locale;

public class FormSearchText extends LinearLayout
{
    private FormSearchTextListener mListener;
    private TextWatcher mTextWatcher;
    private Criteria mCriteria;
    /**
     * Latest accepted results; null until setSearchResults accepts some, and read by textMatching
     * to decide what the keyboard search action does.
     */
    private ArrayList<CriteriaValue> mSearchResults;
    /**
     * While true the keyboard search action is ignored; it also drives the loader's visibility.
     */
    private boolean mLoading;

    public interface FormSearchTextListener
    {
        public void onSearchTextTyping(FormSearchText searchView, Criteria criteria, String keyword);
        public void onSearchTextSelected(Criteria criteria);
        public void onSearchTextInflated(FormSearchText searchView);
    }

    public FormSearchText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void inflateSearch(FormSearchTextListener listener, Criteria criteria)
    {
        mListener = listener;
        mCriteria = criteria;

        View v = LayoutInflater.from(getContext()).inflate(R.layout.form_search_text, this, true);
        // Called right after inflating so the loader starts hidden.
        setLoading(false);

        TextView tvTitle = (TextView)v.findViewWithTag("title");
        tvTitle.setText(criteria.getTitle());

        CriteriaValue value = criteria.getFirstSelectedValue(true);
        // An already selected value is kept as the criteria's only value; otherwise a placeholder
        // value with id -1 is stored. Either way the criteria ends up with one selected value and
        // the view opens in display mode.
        if (value != null) // a criteria value has already been selected
        {
            setFoundCriteriaValue(value);
        }
        else
        {
            //initialize criteria with empty criteria value
            CriteriaValue criteriaValue = new CriteriaValue(-1, ""); // empty criteria value
            setFoundCriteriaValue(criteriaValue);
        }

        // The listener is told after the value is set up, so it receives a view already in display
        // mode.
        if (listener != null)
        {
            listener.onSearchTextInflated(this);
        }

        AutoCompleteTextView atv = (AutoCompleteTextView)findViewWithTag("search");
        // The font lookup is skipped in the layout editor preview.
        if (!atv.isInEditMode())
        {
            Typeface normalTF = Fonts.getFont(getContext(), "light");
            if (normalTF != null)
            {
                atv.setTypeface(normalTF);
            }
        }
    }

    /**
     * Returns to display mode with the placeholder value and drops all results. Once the text
     * watcher is installed, clearing the search text also reports an empty keyword to the
     * listener.
     */
    public void reset()
    {
        CriteriaValue empty = new CriteriaValue(-1, "");
        setFoundCriteriaValue(empty);

        TextView valueView = (TextView)findViewWithTag("value");
        valueView.setText("");

        AutoCompleteTextView search = (AutoCompleteTextView)findViewWithTag("search");
        search.setText("");

        // A new empty list, not null, is pushed to an existing adapter, so the adapter keeps
        // working with no rows.
        mSearchResults = new ArrayList<CriteriaValue>();
        FormSearchTextAdapter adapter = (FormSearchTextAdapter)search.getAdapter();
        if (adapter != null)
        {
            adapter.setNewValues(mSearchResults);
        }
    }

    public void setLoading(boolean loading)
    {
        mLoading = loading;
        View loaderView = findViewById(R.id.loaderView);
        // INVISIBLE rather than GONE keeps the loader's space, so the layout does not shift.
        loaderView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFoundCriteriaValue(CriteriaValue criteriaValue)
    {
        // Marks the value selected and makes it the criteria's only value; null just empties the
        // criteria and shows no text. Either way the view switches to display mode, and a tap
        // reopens the search.
        String valueString = "";
        if (criteriaValue != null)
        {
            criteriaValue.setSelected(true);
            mCriteria.removeAllValues();
            mCriteria.addValue(criteriaValue);
            valueString = criteriaValue.getTitle();
        }
        else
        {
            mCriteria.removeAllValues();
        }

        // display the value
        AutoCompleteTextView at = (AutoCompleteTextView)findViewWithTag("search");
        at.setVisibility(View.GONE);

        TextView valueView = (TextView)findViewWithTag("value");
        valueView.setText(valueString);
        valueView.setVisibility(View.VISIBLE);

        // The click listener is installed again each time because openSearch removes it.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                openSearch();
            }
        });
    }

    // indicates wether the user is in "editing mode" and is tryng to provide a search keyword
    public boolean hasStartedToType()
    {
        // True only in search mode with at least one character typed; display mode always gives
        // false.
        boolean result = false;

        AutoCompleteTextView at = (AutoCompleteTextView)findViewWithTag("search");
        if (at.getVisibility() == View.VISIBLE)
        {
            String chars = at.getText().toString();
            if (chars != null && chars.isEmpty() == false)
            {
                result = true;
            }
        }

        return result;
    }

    private void openSearch()
    {
        TextView valueView = (TextView)findViewWithTag("value");
        valueView.setText("");
        valueView.setVisibility(View.GONE);
        // Removed so that taps on the row do not reopen and clear the search while the user types.
        setOnClickListener(null);

        final AutoCompleteTextView atv = (AutoCompleteTextView)findViewWithTag("search");
        atv.setText("");
        atv.setVisibility(View.VISIBLE);

        // Suggestions are shown from 3 typed characters on
        atv.setThreshold(3);

        atv.requestFocus();

        // The watcher is installed only on the first open; later opens reuse it.
        setTextListener();

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(atv, InputMethodManager.SHOW_IMPLICIT);

        // management of validation in keyboard
        atv.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The search key is ignored while loading; returning false below lets the default
                // editor handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && mLoading == false)
                {
                    String str = atv.getText().toString();

                    // fewer than 3 characters entered: warn the user
                    if (str.length() < 3)
                    {
                        Toast.makeText(getContext(), R.string.formsearchtext_notenoughcharacters, Toast.LENGTH_SHORT).show();
                    }
                    else if (textMatching(str) == true)
                    {
                        FormSearchTextAdapter adapter = (FormSearchTextAdapter)atv.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                    else
                    {
                        // No result matches, so the criteria is emptied, the view goes back to
                        // display mode with no value, and the keyboard is hidden.
                        setFoundCriteriaValue(null);

                        Toast.makeText(getContext(), R.string.formsearchtext_nothingfound, Toast.LENGTH_SHORT).show();

                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(atv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                return false;
            }
        });
    }

    // valid when one of the search results starts with the search value (case-insensitive)
    private boolean textMatching(String str)
    {
        boolean textMatching = false;

        // Returns false when no results have arrived yet. Example: typed "Par" matches a result
        // titled "Paris" but not "Spain", using the default locale's lowercasing on both sides.
        if (mSearchResults != null)
        {
            Locale d = Locale.getDefault();
            String lower = str.toLowerCase(d);

            for (CriteriaValue criteriaValue : mSearchResults)
            {
                String lowerText = criteriaValue.getTitle().toLowerCase(d);

                if (lowerText.startsWith(lower))
                {
                    textMatching = true;
                    break;
                }
            }
        }

        return textMatching;
    }

    private void setTextListener()
    {
        // The guard keeps a single watcher on the field however many times the search is opened;
        // each text change forwards the whole current text as the keyword.
        if (mTextWatcher == null)
        {
            mTextWatcher = new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (mListener != null)
                    {
                        mListener.onSearchTextTyping(FormSearchText.this, mCriteria, s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };

            final AutoCompleteTextView atv = (AutoCompleteTextView)FormSearchText.this.findViewWithTag("search");
            atv.addTextChangedListener(mTextWatcher);
        }
    }

    public void setSearchResults(String searchKey, ArrayList<CriteriaValue> searchResults)
    {
        // On release search results only if search key corresponds to the one currently entered
        searchKey = searchKey.toLowerCase(Locale.getDefault());
        AutoCompleteTextView atv = (AutoCompleteTextView)FormSearchText.this.findViewWithTag("search");
        String text = atv.getText().toString();
        text = text.toLowerCase(Locale.getDefault());

        // Only the first three characters of the field are compared, so results are accepted while
        // the typed text still begins with the key. Example: field "Paris" with key "PAR" compares
        // "par" with "par" and accepts; key "pa" is accepted too; a key longer than three
        // characters never matches.
        if (text.length() > 3)
        {
            text = text.substring(0, 3);
        }

        if (text.startsWith(searchKey))
        {
            mSearchResults = searchResults;
            setAdapterWithFilter();
        }
    }

    private void setAdapterWithFilter()
    {
        final AutoCompleteTextView atv = (AutoCompleteTextView)this.findViewWithTag("search");
        // Null results detach the adapter entirely.
        if (mSearchResults == null)
        {
            atv.setAdapter(null);
        }
        else
        {
            FormSearchTextAdapter adapter = (FormSearchTextAdapter)atv.getAdapter();
            // The first results create the adapter, open the dropdown and wire item selection;
            // later results only replace the adapter's lists.
            if (adapter == null)
            {
                adapter = new FormSearchTextAdapter(getContext(), mSearchResults);
                atv.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                if (atv.isPopupShowing() == false)
                {
                    atv.showDropDown();
                }

                atv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        // The tapped row's value becomes the chosen one, the listener is told, and
                        // the keyboard is hidden.
                        FormSearchTextAdapter adapter = (FormSearchTextAdapter)atv.getAdapter();

                        CriteriaValue value = adapter.getItem(position);
                        setFoundCriteriaValue(value);
                        if (mListener != null)
                        {
                            mListener.onSearchTextSelected(mCriteria);
                        }

                        // close soft keyboard
                        View v = atv;
                        if (v != null)
                        {
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
            }
            else
            {
                adapter.setNewValues(mSearchResults);
            }
        }
    }
}
