/*
 * Shows a modal list of SpinnerItem entries, built either from a ready list or from the items of a
 * menu resource, and reports the outcome through EZSpinnerDialogListener. Both constructors funnel
 * into build. build shows the dialog immediately, then wires an item click to onSelected and any
 * dismissal to onCanceled.
 */
package com.gallavia.platform.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.R;

import java.util.ArrayList;

public class EZSpinnerDialog {
    /**
     * Listener
     */
    public interface EZSpinnerDialogListener {
        /**
         * Item selected
         *
         * @param item Item selected
         */
        void onSelected(EZSpinner.SpinnerItem item);

        /**
         * Dialog canceled
         */
        void onCanceled();
    }

    /**
     * Constructor from a list of items
     */
    public EZSpinnerDialog(Context context,
                           String title,
                           ArrayList<EZSpinner.SpinnerItem> items,
                           EZSpinnerDialogListener listener) {
        build(context, title, items, listener);
    }

    /**
     * Constructor from a menu resource
     */
    public EZSpinnerDialog(Context context,
                           String title,
                           int menuRessourceId,
                           EZSpinnerDialogListener listener) {
        // The context must be an Activity, since its menu inflater is used; the PopupMenu only
        // supplies an empty Menu to inflate into and is itself never shown.
        ArrayList<EZSpinner.SpinnerItem> items = new ArrayList<>();

        PopupMenu popup = new PopupMenu(context, null);
        Menu menu = popup.getMenu();
        ((Activity) context).getMenuInflater().inflate(menuRessourceId, menu);

        for (int iMenu = 0; iMenu < menu.size(); iMenu++) {
            // Each menu item keeps its menu id as the item id and needs a title, because the title
            // is converted with toString.
            items.add(new EZSpinner.SpinnerItem(menu.getItem(iMenu).getItemId(), menu.getItem(iMenu).getTitle().toString()));
        }

        build(context, title, items, listener);
    }

    @SuppressLint("InflateParams")
    private void build(Context context,
                       String title,
                       ArrayList<EZSpinner.SpinnerItem> items,
                       final EZSpinnerDialogListener listener
    ) {
        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.ezmultispinner_dialog, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        titleView.setText(title);

        // Item list
        final EZSpinnerAdapter adapter = new EZSpinnerAdapter(context, items);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        builder.setView(view);

        // show creates and displays the dialog at once, so the listeners below are attached to an
        // already visible dialog.
        final AlertDialog dialog = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EZSpinner.SpinnerItem item = adapter.getItem(position);
                if (listener != null) {
                    listener.onSelected(item);
                    // Clearing the dismiss listener before dismissing keeps a selection from also
                    // being reported as a cancel; with no listener the click does nothing and the
                    // dialog stays open.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }
            }
        });

        TextView buttonView = (TextView) view.findViewById(R.id.buttonView);
        buttonView.setText(R.string.common_cancel_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no direct callback here: dismissing triggers the dismiss listener,
                // which reports onCanceled.
                dialog.dismiss();
            }
        });

        // Report dismissal as cancellation
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal not preceded by a selection, such as the cancel button,
                // the back key or a touch outside the dialog.
                if (listener != null) {
                    listener.onCanceled();
                }
            }
        });

    }
}
