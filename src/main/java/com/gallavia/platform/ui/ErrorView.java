/*
 * Full-size error panel built from error_layout. The four-argument constructor inflates it, adds
 * it to the given parent, shows the message, and passes Reload clicks to the listener together
 * with both the parent and this view, so the caller can remove the panel and retry.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.R;

public class ErrorView extends LinearLayout {
    public ErrorView(final Context context) {
        super(context);
        inflate(context, R.layout.error_layout, this);
        // Forces MATCH_PARENT in both directions and creates LinearLayout params if none exist
        // yet; addView keeps the params set here.
        LinearLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
        } else {
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(params);
    }

    public ErrorView(final Context context, final AttributeSet attrs) {
        // This constructor inflates no content, so the message and reload views are not present.
        super(context, attrs);
    }

    public ErrorView(
        final Context context,
        final ViewGroup parent,
        final String message,
        final ErrorViewListener listener
    ) {
        this(context);
        // Added to the parent before the child lookups; findViewById searches the children
        // inflated by this(context).
        parent.addView(this);

        final TextView tv_error_message = (TextView) findViewById(R.id.tv_error_message);
        tv_error_message.setText(message);
        final Button btn_error_reload = (Button) findViewById(R.id.btn_error_reload);
        btn_error_reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.onRetryPressed(parent, ErrorView.this);
            }
        });
    }

    public interface ErrorViewListener {
        void onRetryPressed(ViewGroup parent, View child);
    }

}
