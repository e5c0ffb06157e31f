/*
 * Holds the new-chat dialog's pieces until the dialog appears, then hands them with the shown
 * DialogInterface to MainActivity.onNewChatShown, which rewires the positive button.
 */
package com.elnetia.codexmobile;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Show listener for the newProjectChat dialog. The two arrays are passed by reference, so the
 * handler's writes to them are visible to every holder of the same arrays.
 */
public final class NewChatShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    /**
     * The same AlertDialog that onShow receives as a DialogInterface, kept typed so its buttons
     * and list view can be reached.
     */
    public final AlertDialog dialog;
    public final String projectId;
    public final TextInputEditText input;
    public final TextInputLayout layout;
    public final String[] roots;
    /**
     * One-slot holder that onNewChatShown fills with the checked root index before opening the
     * review.
     */
    public final int[] chosen;
    public final String name;
    public final JSONObject computer;

    public NewChatShowListener(MainActivity activity, AlertDialog dialog, String projectId, TextInputEditText input, TextInputLayout layout, String[] roots, int[] chosen, String name, JSONObject computer) {
        this.activity = activity;
        this.dialog = dialog;
        this.projectId = projectId;
        this.input = input;
        this.layout = layout;
        this.roots = roots;
        this.chosen = chosen;
        this.name = name;
        this.computer = computer;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.activity.onNewChatShown(this.dialog, this.projectId, this.input, this.layout, this.roots, this.chosen, this.name, this.computer, dialog);
    }
}
