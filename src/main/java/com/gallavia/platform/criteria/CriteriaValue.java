package com.gallavia.platform.criteria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.BitmapTools;
import com.gallavia.platform.tools.Strings;
import com.gallavia.webservices.EZJson;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One selectable value of a criteria, with a display title, an order and a selected flag. Valid
 * values have a title and an id of 0 or more.
 */
public class CriteriaValue {

    public static final int CRITERIAVALUE_BALD = 232;
    public static final int CRITERIAVALUE_LONGTERM = 899;
    public static final int CRITERIAVALUE_SHORTTERM = 898;
    /**
     * Id given when the JSON has no "id". Since validity needs an id of 0 or more, a value with
     * this id is never valid.
     */
    public static final int CRITERIAVALUE_EMPTY = -1;
    private boolean mValid;
    private int mId;
    private String mTitle;
    private int mOrder;
    private boolean mSelected = false;

    // Allow any object to attach itself to the criteria value
    // This data can be accessed out of this class but is not used here
    private Object mData;

    public CriteriaValue() {

    }

    /**
     * Marked valid whatever the id, unlike the JSON constructor.
     */
    public CriteriaValue(int id, String title) {
        mId = id;
        //Forcing the criteria value with a capital case
        mTitle = Strings.capitalize(title);
        mSelected = false;
        mValid = true;
        mOrder = 0;
    }

    /**
     * Copies everything but mData, so attached data stays with the source. The title is taken as
     * is, not capitalized again.
     */
    public CriteriaValue(CriteriaValue value) {
        mId = value.getId();
        mTitle = value.getTitle();
        mSelected = value.isSelected();
        mValid = value.isValid();
        mOrder = value.getOrder();
    }

    /**
     * With reset, the caller's JSON is changed as well: its "selected" becomes false before being
     * read, so the value always starts unselected.
     */
    public CriteriaValue(JSONObject json, boolean reset) {
        this();

        mTitle = EZJson.getString(json, "label");
        mTitle = Strings.capitalize(mTitle);

        mId = EZJson.getIntValue(json, "id", CRITERIAVALUE_EMPTY);
        // A missing order gives -1 here, while the other constructors use 0.
        mOrder = EZJson.getIntValue(json, "order", -1);

        if (reset) {
            try {
                json.remove("selected");
                json.put("selected", false);
            } catch (JSONException e) {
                Log.e("Criteria", "Criteria value reset failed");
                e.printStackTrace();
            }
        }

        // Must come after the reset block, or the old "selected" would be read.
        mSelected = EZJson.getBooleanValue(json, "selected", false);

        // A missing label or a missing or negative id makes the value invalid.
        mValid = (mTitle != null) && (mId >= 0);
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * Get a tag ImageSpan reprensenting the CriteriaValue
     *
     * @param context          Context to get the layout inflater
     * @param criteriaParent , to give a prefix to the tag string
     */
    @Nullable
    public ImageSpan getTagDisplayImageSpan(Context context, Criteria criteriaParent) {
        TextView criteriaValueTag = (TextView) LayoutInflater.from(context).inflate(R.layout.criteriavalue_tag, null);
        String tagText = getTagString(context, criteriaParent);
        criteriaValueTag.setText(tagText);

        Bitmap bitmap = null;
        // On out of memory the tag is dropped and the method returns null, so callers must handle
        // a missing span.
        try {
            bitmap = BitmapTools.convertViewToBitmap(criteriaValueTag);
        } catch (OutOfMemoryError e) {
            Log.w("CriteriaValue", "Impossible to create the tag bitmap, out of memory");
        }
		/* new BitmapDrawable(Resources, Bitmap):
		 * "If the bitmap density is the same as "res" density, then the bitmap's
		 * width/height is used. Otherwise, the scaling factor is applied to the
		 * bitmap's width/height."
		 * 
		 * So the "res" must be the same as the "activity" ressources.
		 */
        if (bitmap == null) {
            return null;
        }

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
		/* The ImageSpan uses the drawable bounds, so they must be set
		 */
        bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new ImageSpan(bitmapDrawable);

    }

    @Nullable
    private String getTagPrefix(Context context, Criteria criteria) {
        String tagPrefixStringID = null;
        String result = null;
        switch (criteria.getId()) {

            // eyes
            case Criteria.CRITERIA_EYECOLOR:
                tagPrefixStringID = context.getString(R.string.criteria_eye_prefix);
                result = tagPrefixStringID;
                break;
            // hair
            case Criteria.CRITERIA_HAIRCOLOR:
                // A bald value gets no hair prefix, so its tag is the title alone.
                if (getId() != CRITERIAVALUE_BALD) {
                    tagPrefixStringID = context.getString(R.string.criteria_hair_prefix);
                }
                result = tagPrefixStringID;
                break;
            // body
            case 52:
                tagPrefixStringID = context.getString(R.string.criteria_body_prefix);
                result = tagPrefixStringID;
                break;
            default:
                result = tagPrefixStringID;
                break;
        }
        return result;
    }

    /*
     * Return a string representing the CriteriaValue and his criteria parent
     */
    public String getTagString(Context context, Criteria criteria) {
        String criteriaValuePrefixResString = getTagPrefix(context, criteria);

        String tagText;
		
		/* If a prefix is defined for the given criteria value we format the
		 * string
		 */
        if (criteriaValuePrefixResString != null) {
            // The prefix resource is a format string that takes the title as its argument.
            tagText = String.format(criteriaValuePrefixResString, getTitle());
        } else {
            tagText = getTitle();
        }
        // The whole text is recased, prefix included: first character upper, the rest lower. For
        // example "blue EYES" becomes "Blue eyes".
        if (tagText.length() > 1) {
            tagText = tagText.substring(0, 1).toUpperCase(Locale.getDefault()) + tagText.substring(1, tagText.length()).toLowerCase(Locale.getDefault());
        } else {
            tagText = tagText.toUpperCase();
        }

        return tagText;
    }

    /**
     * Placeholder shown as "-". Its id is CRITERIAVALUE_EMPTY and mValid keeps its default false,
     * so it is never valid.
     */
    public static CriteriaValue createEmptyValue() {
        CriteriaValue result = new CriteriaValue();
        result.mTitle = "-";
        result.mId = CRITERIAVALUE_EMPTY;
        result.mOrder = 0;
        return result;
    }




}
