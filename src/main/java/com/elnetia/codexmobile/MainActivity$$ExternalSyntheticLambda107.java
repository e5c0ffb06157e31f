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
public final class MainActivity$$ExternalSyntheticLambda107 implements DialogInterface.OnShowListener {
    public final MainActivity f$0;
    public final AlertDialog f$1;
    public final String f$2;
    public final TextInputEditText f$3;
    public final TextInputLayout f$4;
    public final String[] f$5;
    public final int[] f$6;
    public final String f$7;
    public final JSONObject f$8;

    public MainActivity$$ExternalSyntheticLambda107(MainActivity activity, AlertDialog alertDialog, String text, TextInputEditText input, TextInputLayout inputLayout, String[] texts, int[] numbers, String otherText, JSONObject json) {
        this.f$0 = activity;
        this.f$1 = alertDialog;
        this.f$2 = text;
        this.f$3 = input;
        this.f$4 = inputLayout;
        this.f$5 = texts;
        this.f$6 = numbers;
        this.f$7 = otherText;
        this.f$8 = json;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.f$0._lambda$newProjectChat$109$com_elnetia_codexmobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialog);
    }
}
