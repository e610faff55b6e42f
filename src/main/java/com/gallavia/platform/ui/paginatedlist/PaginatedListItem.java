/*
 * Common type for paginated list rows, whose getType gives the RecyclerView view type id, plus a
 * comparator that sorts loading and error rows after ordinary items.
 */
package com.gallavia.platform.ui.paginatedlist;

import java.util.Comparator;

/**
 * Data for paginated list
 */
public interface PaginatedListItem {

    int getType();

    class PaginatedListItemComparator implements Comparator<PaginatedListItem>{

        @Override
        public int compare(PaginatedListItem lhs, PaginatedListItem rhs) {
            int res = -1;
            if(lhs!=null && rhs!=null){
                // Example: compare(loading, item) gives 1 and compare(item, loading) gives -1, so
                // loading sorts last. Because it is checked first, loading also sorts after error.
                if(lhs instanceof PaginatedListItemLoading || rhs instanceof PaginatedListItemLoading){
                    res = -1;
                    if(lhs instanceof PaginatedListItemLoading){
                        res = rhs instanceof PaginatedListItemLoading ? 0 : 1;
                    }
                }
                else if(lhs instanceof PaginatedListItemError || rhs instanceof PaginatedListItemError){
                    res = -1;
                    if(lhs instanceof PaginatedListItemError){
                        res = rhs instanceof PaginatedListItemError ? 0 : 1;
                    }
                }
                else{
                    // Ordinary items compare equal, so a stable sort keeps their existing order.
                    res = 0;
                }
            }
            else{
                // A null sorts before any non-null item; two nulls compare equal.
                res = lhs==rhs?0:(lhs!=null?1:-1);
            }
            return  res;
        }


    }

}
