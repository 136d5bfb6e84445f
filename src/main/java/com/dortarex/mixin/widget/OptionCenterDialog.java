/*
 * Shows a centred, cancelable list dialog whose rows come from CenterDialogAdapter. Each show
 * builds a new dialog and ListView, so an item click listener has to be set after show, and
 * dismiss closes the latest dialog.
 */
package com.dortarex.mixin.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortarex.mixin.R;

import java.util.ArrayList;

public class OptionCenterDialog {
    private AlertDialog dialog;
    private ListView listView;

    public void show(Activity activity, ArrayList<String> list) {
        // A finishing activity cannot host a dialog, so nothing is shown and the fields keep their
        // previous values.
        if (activity.isFinishing())
            return;
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        View layoutView = LayoutInflater.from(activity).inflate(R.layout.picker_dialog_list, null);
        // The layout is swapped in after show because AlertDialog builds its own content when it
        // is first shown.
        dialog.show();
        dialog.setContentView(layoutView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.picker_bg_dialog);
        }
        listView = (ListView) layoutView.findViewById(R.id.dialog_lv);
        CenterDialogAdapter adapter = new CenterDialogAdapter(activity, list);
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // Before the first show there is no list, so the listener is dropped.
        if (listView == null)
            return;
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void dismiss() {
        try {
            // Before any show the dialog is null. The resulting exception is caught and printed
            // like any other.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
