/*
 * Shows the profile description row: the text, a loading spinner, an edit button, and pending or
 * rejected notices. Its state (text, loading flag, review status, user) is set through setters,
 * and recycle picks which views are visible from that state and the edit-mode flag. In edit mode a
 * rejected description hides the text; otherwise the text or a styled placeholder shows, with the
 * pending notice for non-empty pending text. In view mode only approved, non-empty text is shown;
 * otherwise a no-description span from User is used when the context is a MainActivity.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.ReviewStatus;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.Colors;
import com.gallavia.platform.ui.EZTypefaceSpan;
import com.gallavia.platform.ui.Fonts;

public class ProfileItemDescription implements ProfileItem {
	private String	description;
	/**
	 * While true, the text is swapped for the progress bar and no edit listener is attached.
	 */
	private boolean	loading;
	/**
	 * A null status counts as neither rejected nor approved: in edit mode the text shows, and in
	 * view mode the no-description span is used.
	 */
	private ReviewStatus reviewStatus;
	private User user;

	@Override
	public int getType() {
		// This type value must stay below ProfileItem.TYPE_COUNT and unique among the items.
		return 1;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

    public ReviewStatus getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(ReviewStatus reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder holder) {
        DescriptionViewHolder descriptionHolder = (DescriptionViewHolder) holder;

        View view = LayoutInflater.from(context).inflate(R.layout.profile_item_description, parent, false);
        descriptionHolder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
        descriptionHolder.tvDescriptionRejected = (TextView) view.findViewById(R.id.tv_description_rejected);
        descriptionHolder.tvDescriptionPending = (TextView) view.findViewById(R.id.tv_description_pending);
        descriptionHolder.btnEdit = (TextView) view.findViewById(R.id.btn_edit);
        descriptionHolder.pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

        return view;
    }

    @Override
    public void recycle(Context context, ProfileItemViewHolder holder, boolean isInEditMode, ProfileAdapter.ProfileAdapterListener listener) {
        DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;

        // These first visibilities follow the loading flag. In edit mode, the review-status branch
        // below sets tvDescription's visibility again, and that later setting is the one shown.
        descriptionViewHolder.tvDescription.setVisibility(isLoading() ? View.GONE : View.VISIBLE);
        descriptionViewHolder.pbLoading.setVisibility(isLoading() ? View.VISIBLE : View.GONE);

        descriptionViewHolder.btnEdit.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
        // The button is visible whenever edit mode is on, but a click listener is attached only
        // when not loading.
        if (isInEditMode && !isLoading()) {
            descriptionViewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickOnDescriptionEdit();
                    }
                }
            });
        }
        
        if(isInEditMode) {
            // A rejected description shows only the rejected notice, and the text view is hidden.
            if(getReviewStatus() == ReviewStatus.REJECTED){
                descriptionViewHolder.tvDescriptionRejected.setVisibility(View.VISIBLE);
                descriptionViewHolder.tvDescriptionPending.setVisibility(View.GONE);
                descriptionViewHolder.tvDescription.setVisibility(View.GONE);
            }else{
                descriptionViewHolder.tvDescriptionRejected.setVisibility(View.GONE);
                descriptionViewHolder.tvDescriptionPending.setVisibility(View.GONE);
                descriptionViewHolder.tvDescription.setVisibility(View.VISIBLE);
                // Example: the text "Hi" with status PENDING shows "Hi" plus the pending notice;
                // null or "" shows the placeholder span, and no pending notice appears.
                if (getDescription() != null && getDescription().length() > 0) {
                    descriptionViewHolder.tvDescription.setText(getDescription());
                    if(getReviewStatus() == ReviewStatus.PENDING){
                        descriptionViewHolder.tvDescriptionPending.setVisibility(View.VISIBLE);
                    };
                } else {
                    descriptionViewHolder.tvDescription.setText(getDescriptionNotFilledSpan(context));
                }
            }
        } else {
            descriptionViewHolder.tvDescriptionRejected.setVisibility(View.GONE);
            descriptionViewHolder.tvDescriptionPending.setVisibility(View.GONE);
            // View mode shows the text only when the status is APPROVED and the text is non-empty.
            // Otherwise a MainActivity context is required for the no-description span, and
            // LinkMovementMethod makes any links in that span clickable.
            if (getReviewStatus() == ReviewStatus.APPROVED && getDescription() != null && getDescription().length() > 0) {
                descriptionViewHolder.tvDescription.setText(getDescription());
            } else if (getUser() != null && context != null && context instanceof MainActivity && getUser() != null) {
                descriptionViewHolder.tvDescription.setText(User.getNoDescriptionSpan((MainActivity)context, getUser(), true));
                descriptionViewHolder.tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
	
	/**
	 * Builds the "no description" placeholder with the light font and the small colour, each
	 * spanning 0 to text.length(), so the whole string is styled.
	 */
	public static SpannableString getDescriptionNotFilledSpan(Context context) {
	    String text = context.getString(R.string.profile_no_description);
	    SpannableString description = new SpannableString(text);
	    description.setSpan(new EZTypefaceSpan("", Fonts.getFont(context, context.getString(R.string.font_light))), 0, text.length(), 0);
	    description.setSpan(new ForegroundColorSpan(Colors.getColor(context, null, context.getString(R.string.color_small))), 0, text.length(), 0);
	    return description;
	}

	/**
	 * Holder implementation for this ProfileItem
	 * 
	 */
	static class DescriptionViewHolder implements ProfileItemViewHolder {
	    TextView btnEdit;
		TextView tvDescription;
		ProgressBar pbLoading;
		ViewGroup vgDescriptionWrapper;
		TextView tvDescriptionPending;
		TextView tvDescriptionRejected;
	}
}
