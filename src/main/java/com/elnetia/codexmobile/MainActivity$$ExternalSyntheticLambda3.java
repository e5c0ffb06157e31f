package com.elnetia.codexmobile;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Dialog click listener for reviewHandoff. The boolean is fixed when the listener is built, while
 * the input's text is read only when clicked.
 */
public final class MainActivity$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final String f$1;
    public final JSONObject f$2;
    public final JSONObject f$3;
    public final boolean f$4;
    public final EditText f$5;

    public MainActivity$$ExternalSyntheticLambda3(MainActivity activity, String text, JSONObject json, JSONObject otherJson, boolean flag, EditText input) {
        this.f$0 = activity;
        this.f$1 = text;
        this.f$2 = json;
        this.f$3 = otherJson;
        this.f$4 = flag;
        this.f$5 = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.f$0._lambda$reviewHandoff$46$com_elnetia_codexmobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialog, which);
    }
}
