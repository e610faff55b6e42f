package com.gallavia.platform.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.FormMultiSpinner.MultiSpinnerItem;

import java.util.ArrayList;

/**
 * Multi-choice sibling of EZSpinnerDialog: a list of checkable items with an OK button, keeping at
 * least a minimum number of items checked. Building an instance shows the dialog at once.
 */
public class EZMultiSpinnerDialog {
    /**
     * Listener
     */
    public interface EZMultiSpinnerDialogListener {
        /**
         * Selection validated with the OK button
         *
         * @param items Items with their new selected state (copies of the items given to the dialog)
         */
        void onDialogValidated(ArrayList<MultiSpinnerItem> items);
    }

    /**
     * Constructor
     *
     * @param context          Activity context
     * @param title            Dialog title
     * @param items            Items with their current selected state; they are not modified
     * @param minItemsSelected Minimum number of items which must stay checked
     * @param listener         Listener told when the selection is validated
     */
    public EZMultiSpinnerDialog(Context context,
                                String title,
                                ArrayList<MultiSpinnerItem> items,
                                int minItemsSelected,
                                EZMultiSpinnerDialogListener listener) {
        build(context, title, items, minItemsSelected, listener);
    }

    @SuppressLint("InflateParams")
    private void build(Context context,
                       String title,
                       ArrayList<MultiSpinnerItem> items,
                       int minItemsSelected,
                       final EZMultiSpinnerDialogListener listener
    ) {
        // The dialog works on copies, so that cancelling it (back key or touch outside) leaves the
        // caller's items unchanged.
        ArrayList<MultiSpinnerItem> dialogItems = new ArrayList<>();
        if (items != null) {
            for (MultiSpinnerItem item : items) {
                dialogItems.add(new MultiSpinnerItem(item.getId(), item.getTitle(), item.isSelected()));
            }
        }

        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The null root is why InflateParams is suppressed. The dialog gives the view its parent.
        View view = LayoutInflater.from(context).inflate(R.layout.ezmultispinner_dialog, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        titleView.setText(title);

        // Item list, checkable rows which refuse to go below the minimum
        final EZMultiSpinnerAdapter adapter = new EZMultiSpinnerAdapter(context, dialogItems);
        adapter.setMinSelectedItems(minItemsSelected);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        builder.setView(view);

        // The click handler below needs the shown dialog to dismiss it.
        final AlertDialog dialog = builder.show();

        TextView buttonView = (TextView) view.findViewById(R.id.buttonView);
        buttonView.setText(R.string.common_ok_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogValidated(adapter.getItems());
                }
            }
        });
    }
}
