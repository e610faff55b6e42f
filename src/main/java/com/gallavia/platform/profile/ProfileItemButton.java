package com.gallavia.platform.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZButton;

/**
 * Representation of a ProfileItem that is a simple {@link EZButton} with a text (a string; not a string resource id)
 * and an {@link View.OnClickListener} that will be set to it on recycle
 * 
 */
public class ProfileItemButton implements ProfileItem {
    /**
     * A plain String, not a string resource id.
     */
    String                    mText;
    View.OnClickListener mListener;

    /**
     * @param text String of the text to put on the {@link EZButton}
     * @param listener Click listener set to the {@link EZButton} on the
     *            {@link ProfileItemButton#recycle(Context, ProfileItemViewHolder, boolean, ProfileAdapter.ProfileAdapterListener)}
     */
    public ProfileItemButton(String text, View.OnClickListener listener) {
        this.mText = text;
        this.mListener = listener;
    }

    public int getType() {
        // View type 5; must stay distinct from other items and below TYPE_COUNT.
        return 5;
    }

    /**
     * @return Text (string) to put on the {@link EZButton} (unlike most other View of ProfileItem, this one doesn't
     *         take a string resource id, but a String)
     */
    public String getText() {
        return mText;
    }

    /**
     * @param text String of the text to put on the {@link EZButton} (unlike most other View of ProfileItem, this one
     *            doesn't take a string resource id, but a String)
     */
    public void setText(String text) {
        this.mText = text;
    }

    /**
     * @return Click listener set to the {@link EZButton} on the
     *         {@link ProfileItemButton#recycle(Context, ProfileItemViewHolder, boolean, ProfileAdapter.ProfileAdapterListener)}
     */
    public View.OnClickListener getListener() {
        return mListener;
    }

    /**
     * @param listener Click listener set to the {@link EZButton} on the
     *            {@link ProfileItemButton#recycle(Context, ProfileItemViewHolder, boolean, ProfileAdapter.ProfileAdapterListener)}
     */
    public void setListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder holder) {
        // The adapter always creates a ButtonViewHolder for this item, so the cast holds.
        ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;

        View view = LayoutInflater.from(context).inflate(R.layout.profile_item_button, parent, false);
        buttonHolder.button = (EZButton) view.findViewById(R.id.button);

        return view;
    }

    @Override
    public void recycle(Context context, ProfileItemViewHolder holder, boolean isInEditMode, ProfileAdapter.ProfileAdapterListener listener) {
        ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;

        buttonHolder.button.setText(getText());
        // Set on every recycle, so a null listener clears the handler left by the previous item
        // bound to this view. Edit mode and the adapter listener are ignored.
        buttonHolder.button.setOnClickListener(getListener());
    }

    /**
     * Holder implementation for this ProfileItem
     * 
     */
    public static class ButtonViewHolder implements ProfileItemViewHolder {
        EZButton button;
    }
}
