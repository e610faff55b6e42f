/*
 * Error row for the paginated list. It holds the message to show, reports the error view type id,
 * and builds a view holder from the shared error layout. The adapter helper then fills the
 * holder's message text and wires its retry button.
 */
package com.gallavia.platform.ui.paginatedlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZTextView;

/**
 * Error item to display in paginated list
 */
public class PaginatedListItemError implements PaginatedListItem{

    /**
     * Starts empty, so an error row never given a message shows blank text.
     */
    String message = "";

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getType(){
        return R.id.id_paginatedlist_item_error;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // The layout root must be a ViewGroup for this cast. attachToRoot is false because
        // RecyclerView attaches holders itself.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.error_layout, parent, false);
        return new PaginatedListItemErrorViewHolder(v){};
    }

    public static class PaginatedListItemErrorViewHolder extends RecyclerView.ViewHolder{
        public EZTextView tvMessage;
        public EZButton retryButton;
        public PaginatedListItemErrorViewHolder(View itemView) {
            super(itemView);
            // The error layout must contain these ids as EZTextView and EZButton, or the casts
            // fail or binding hits null.
            tvMessage = (EZTextView) itemView.findViewById(R.id.tv_error_message);
            retryButton = (EZButton) itemView.findViewById(R.id.btn_error_reload);
        }
    }

}
