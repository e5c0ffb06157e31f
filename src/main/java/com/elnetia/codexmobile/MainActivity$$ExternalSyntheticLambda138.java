package com.elnetia.codexmobile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click listener that hands both inputs, the label, the button and the clicked view to
 * MainActivity's showPair handler.
 */
public final class MainActivity$$ExternalSyntheticLambda138 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final TextView f$3;
    public final Button f$4;

    public MainActivity$$ExternalSyntheticLambda138(MainActivity activity, EditText firstInput, EditText secondInput, TextView label, Button button) {
        this.f$0 = activity;
        this.f$1 = firstInput;
        this.f$2 = secondInput;
        this.f$3 = label;
        this.f$4 = button;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showPair$3$com_elnetia_codexmobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
