/*
 * Binds a computer, a name, a first root and a project to a dialog, so that a choice made in it is
 * forwarded, with the dialog and the chosen index, to MainActivity.onRootChosen.
 */
package com.elnetia.codexmobile;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class RootChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONObject computer;
    public final String name;
    public final String firstRoot;
    public final JSONObject project;

    public RootChoiceListener(MainActivity activity, JSONObject computer, String name, String firstRoot, JSONObject project) {
        this.activity = activity;
        this.computer = computer;
        this.name = name;
        this.firstRoot = firstRoot;
        this.project = project;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The index is passed unchanged, and onRootChosen alone turns it into a choice.
        this.activity.onRootChosen(this.computer, this.name, this.firstRoot, this.project, dialog, which);
    }
}
