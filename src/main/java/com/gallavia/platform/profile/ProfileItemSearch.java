/*
 * Profile list entry of type 4 that shows a saved search: a title, a base-search summary and
 * read-only criteria groups. Callers fill the data through the setters and mark each of the two
 * parts as loaded. inflate creates the layout and stores its views in a SearchViewHolder; recycle
 * later rebuilds the criteria rows and sets text, visibility and click handlers from that state.
 * Until both parts are marked loaded, the item reports itself as loading, which shows the progress
 * bar and hides the edit buttons.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.FormGroup;

import java.util.ArrayList;

public class ProfileItemSearch implements ProfileItem {
	private String title;
	private SpannableString baseSearch;
	private ArrayList<CriteriaGroup> searchCriteriaGroups;
	/**
	 * Both flags start false, so a new item counts as loading until each part is marked loaded.
	 */
	private boolean baseSearchLoaded;
	private boolean searchCriteriasLoaded;

	public ProfileItemSearch(String title) {
		this.title = title;
	}

	@Override
	public int getType() {
		return 4;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public SpannableString getBaseSearch() {
		return baseSearch;
	}

	public void setBaseSearch(SpannableString baseSearch) {
		this.baseSearch = baseSearch;
	}

	public ArrayList<CriteriaGroup> getSearchCriteriaGroups() {
		return searchCriteriaGroups;
	}

	public void setSearchCriteriaGroups(ArrayList<CriteriaGroup> criteriaGroups) {
		this.searchCriteriaGroups = criteriaGroups;
	}

	/**
	 * True while either part is still unloaded; for example, base search loaded but criteria not
	 * yet loaded gives true.
	 */
	public boolean isLoading() {
		return !baseSearchLoaded || !searchCriteriasLoaded;
	}

	public void setBaseSearchLoaded(boolean loaded) {
		this.baseSearchLoaded = loaded;
	}

	public void setSearchCriteriasLoaded(boolean loaded) {
		this.searchCriteriasLoaded = loaded;
	}

	public boolean isBaseSearchLoaded() {
		return baseSearchLoaded;
	}

	public boolean isSearchCriteriasLoaded() {
		return searchCriteriasLoaded;
	}

	/**
	 * The holder must be a SearchViewHolder or the cast throws; it is filled here so recycle can
	 * reach the views without looking them up again.
	 */
	@Override
	public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder viewHolder) {
		SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
		View view = LayoutInflater.from(context).inflate(R.layout.profile_item_search, parent, false);
		searchViewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
		searchViewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
		searchViewHolder.tvBaseSearch = (TextView) view.findViewById(R.id.tv_base_search);
		searchViewHolder.btnEditBaseSearch = (TextView) view.findViewById(R.id.btn_edit_base_search);
		searchViewHolder.btnEditCriterias = (TextView) view.findViewById(R.id.btn_edit_criterias);
		searchViewHolder.llCriteriaContainer = (Form) view.findViewById(R.id.ll_criteria_group);
		searchViewHolder.pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
		return view;
	}

	@Override
	public void recycle(Context context, ProfileItemViewHolder viewHolder, boolean isEditMode, final ProfileAdapter.ProfileAdapterListener listener) {
		SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;

		// Rows from an earlier bind of this holder are dropped first, otherwise each recycle would
		// stack another copy of every group.
		searchViewHolder.llCriteriaContainer.removeAllViews();

		// With no groups set, the container is left empty.
		if (getSearchCriteriaGroups() != null) {
			for (CriteriaGroup group : getSearchCriteriaGroups()) {
				FormGroup formGroup = new FormGroup(context, null);
				formGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				formGroup.setOrientation(LinearLayout.VERTICAL);
				formGroup.inflateReadOnlyCriterias(group.getCriterias());
				searchViewHolder.llCriteriaContainer.addView(formGroup);
			}
		}
		searchViewHolder.tvTitle.setText(getTitle());
		searchViewHolder.tvBaseSearch.setText(getBaseSearch());

		// The base-search text shows as soon as it is loaded, even if the criteria are still
		// loading.
		searchViewHolder.tvBaseSearch.setVisibility(isBaseSearchLoaded() ? View.VISIBLE : View.GONE);
		// Edit buttons appear only in edit mode and only once both parts are loaded.
		searchViewHolder.btnEditCriterias.setVisibility(isEditMode && !isLoading() ? View.VISIBLE : View.GONE);
		searchViewHolder.btnEditBaseSearch.setVisibility(isEditMode && !isLoading() ? View.VISIBLE : View.GONE);
		searchViewHolder.pbLoading.setVisibility(isLoading() ? View.VISIBLE : View.GONE);

		// Click handlers are attached only in edit mode; the listener may be null, so each click
		// checks it first.
		if (isEditMode) {
			searchViewHolder.btnEditBaseSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClickOnBaseSearchEdit();
					}
				}
			});
			searchViewHolder.btnEditCriterias.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClickOnSearchCriteriasEdit();
					}
				}
			});
		}
	}

	/**
	 * Caches the views found in inflate for reuse across recycle calls.
	 */
	static class SearchViewHolder implements ProfileItemViewHolder {
		TextView tvTitle;
		TextView tvBaseSearch;
		TextView btnEditBaseSearch;
		TextView btnEditCriterias;
		Form llCriteriaContainer;
		ProgressBar pbLoading;
	}
}
