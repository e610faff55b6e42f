/*
 * Static helpers that a RecyclerView adapter can delegate to for the paginated list's built-in
 * rows. onCreateViewHolder maps a view type id to the matching holder. onBindViewHolder fills an
 * error row's message and wires its retry button to an optional listener. Both return null or
 * false for anything they don't handle, so the adapter falls back to creating and binding its own
 * items.
 */
package com.gallavia.platform.ui.paginatedlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;

/**
 * Helper to create paginated list viewholder or datas
 */
public class PaginatedListAdapterHelper {

    /**
     * Create view holder
     */
    public static RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any view type other than the error and loading ids, which tells the
        // caller to build the holder itself.
        RecyclerView.ViewHolder res = null;

        switch (viewType){
            case R.id.id_paginatedlist_item_error:
                res = PaginatedListItemError.createViewHolder(parent);
                break;
            case R.id.id_paginatedlist_item_loading:
                res = PaginatedListItemLoading.createViewHolder(parent);
                break;
        }

        return res;
    }


    /**
     * When item is an error item, viewHolder must be the error holder or the cast below throws.
     * Returns true only when it bound the row.
     */
    public static boolean onBindViewHolder(final RecyclerView.ViewHolder viewHolder, PaginatedListItem item, final PaginatedListAdapterListener listener){

        boolean res = true;

        if(item instanceof PaginatedListItemError){

            PaginatedListItemError errorItem = (PaginatedListItemError) item;
            PaginatedListItemError.PaginatedListItemErrorViewHolder errorViewHolder = (PaginatedListItemError.PaginatedListItemErrorViewHolder) viewHolder;
            errorViewHolder.tvMessage.setText(errorItem.getMessage());
            // A null listener is allowed; the click is then ignored.
            errorViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null) {
                        listener.onRetryClicked();
                    }
                }
            });

        }else{
            // Every other item, the loading item included, reports false so the caller binds it.
            res = false;
        }

        return res;

    }



    public interface PaginatedListAdapterListener{
        /**
         * Inform listener when retry button is clicked on error item
         */
        void onRetryClicked();
    }


}
