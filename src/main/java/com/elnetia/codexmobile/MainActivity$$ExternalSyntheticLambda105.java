package com.elnetia.codexmobile;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Dialog click listener that passes its captured values, in constructor order, with the dialog and
 * button index to MainActivity's newProjectChat handler.
 */
public final class MainActivity$$ExternalSyntheticLambda105 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final JSONObject f$1;
    public final String f$2;
    public final String f$3;
    public final JSONObject f$4;

    public MainActivity$$ExternalSyntheticLambda105(MainActivity activity, JSONObject json, String text, String otherText, JSONObject otherJson) {
        this.f$0 = activity;
        this.f$1 = json;
        this.f$2 = text;
        this.f$3 = otherText;
        this.f$4 = otherJson;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.f$0._lambda$newProjectChat$105$com_elnetia_codexmobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, dialog, which);
    }
}
