/*
 * Holds four views so that a click on the view it is set on is forwarded, together with that view,
 * to MainActivity.onPairClick.
 */
package com.elnetia.codexmobile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class PairClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText address;
    public final EditText code;
    public final TextView status;
    public final Button pair;

    public PairClickListener(MainActivity activity, EditText address, EditText code, TextView status, Button pair) {
        this.activity = activity;
        this.address = address;
        this.code = code;
        this.status = status;
        this.pair = pair;
    }

    @Override
    public final void onClick(View view) {
        // References, not values, are passed, so the receiver sees the fields' contents as they
        // are when the click happens.
        this.activity.onPairClick(this.address, this.code, this.status, this.pair, view);
    }
}
