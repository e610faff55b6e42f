/*
 * Menu row view that stores its entry's id and fills its title and icon text views; MenuFragment
 * reads the id back when the row is tapped.
 */
package com.gallavia.platform.menu;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.platform.ui.EZTextView;

public class MenuItemLinearLayout extends EZLinearLayout {

    /** Menu ID */
    private String mMenuId;

    public MenuItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lookups go through getRootView, and addMenuRow calls this before adding the row, while the
     * row is its own root, so they find its own views. A null title or text color keeps the
     * layout's value, and a null icon hides the icon.
     */
    public void updateContent(String menuId, String title, @Nullable String textColorName, String icon, @Nullable String iconColorName) {
        mMenuId = menuId;

        EZTextView titleView = (EZTextView) getRootView().findViewById(R.id.titleView);
        if (title != null) {
            titleView.setText(title);
        }
        if (textColorName != null) {
            titleView.setTextColorName(textColorName);
        }

        EZTextView iconView = (EZTextView) getRootView().findViewById(R.id.iconView);
        if (icon != null) {
            iconView.setText(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        // The icon color is always set, falling back to the color_default string.
        iconView.setTextColorName(iconColorName == null ? getContext().getString(R.string.color_default) : iconColorName);
    }

    public String getMenuId() {
        return mMenuId;
    }

}
