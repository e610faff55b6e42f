package com.gallavia.platform.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.R;

/**
 * Full-size placeholder with a message, an optional icon and at most one button.
 */
public class NoResultView extends LinearLayout {
    public NoResultView(Context context) {
        super(context);
        inflate(context, R.layout.noresult_layout, this);
        // Make it match the whole screen
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(lp);
    }

    public NoResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface NoResultViewListener {
        void onButtonPressed(ViewGroup parent, View view);
    }

    /**
     * Shows the message only. No button appears without a listener.
     */
    public NoResultView(final Context context, final ViewGroup parent, String errorMessage) {
        this(context, parent, errorMessage, null, (String) null, null);
    }

    public NoResultView(final Context context, final ViewGroup parent, String errorMessage, @Nullable String iconName) {
        this(context, parent, errorMessage, iconName, (String) null, null);
    }

    public NoResultView(final Context context, final ViewGroup parent, String errorMessage, @Nullable String iconName, @Nullable final NoResultViewListener listener) {
        this(context, parent, errorMessage, iconName, null, listener);
    }

    /**
     * Add an error view to the parent.
     * @param context
     * @param parent
     * @param errorMessage Error message to display
     * @param iconName Name of the icon to display. Can be null to avoid icon.
     * @param actionText The title of the action to offer. Can be null.
     * @param listener Listener with a method to handle the action button click.
     */
    public NoResultView(final Context context, final ViewGroup parent, String errorMessage, @Nullable String iconName, @Nullable String actionText, @Nullable final NoResultViewListener listener) {
        // Inflating and sizing happen in this(context) before the view joins the parent. The
        // findViewById calls below rely on that inflated layout.
        this(context);
        parent.addView(this);

        // Set icon if one is given
        if (iconName != null) {
            // The icon text stays hidden unless an icon name is given. The name is set as the
            // view's text.
            TextView tvIcon = (TextView) findViewById(R.id.tv_icon);
            tvIcon.setVisibility(VISIBLE);
            tvIcon.setText(iconName);
        }

        // Set message
        TextView tvMessage = (TextView) findViewById(R.id.tv_error_message);
        tvMessage.setText(errorMessage);

        // Show reload button if there is no action
        if (actionText == null && listener != null) {
            Button btn = (Button) findViewById(R.id.btn_error_reload);
            btn.setVisibility(View.VISIBLE);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons report the same parent and this view to the listener.
                    listener.onButtonPressed(parent, NoResultView.this);
                }
            });
        }

        // Set action button
        if (actionText != null && listener != null) {
            Button btn = (Button) findViewById(R.id.btn_action);
            btn.setVisibility(View.VISIBLE);
            btn.setText(actionText);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonPressed(parent, NoResultView.this);
                }
            });
        }
    }
}
