/*
 * Holds the values of one dialog so that a click it receives is forwarded, with the dialog and the
 * button index, to MainActivity.onHandoffSend.
 */
package com.elnetia.codexmobile;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class HandoffSendListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String cwd;
    public final JSONObject computer;
    public final JSONObject target;
    public final boolean newChat;
    /**
     * The view is kept, not its text, so nothing typed is copied here and the receiver gets the
     * field as it stands at click time.
     */
    public final EditText input;

    public HandoffSendListener(MainActivity activity, String cwd, JSONObject computer, JSONObject target, boolean newChat, EditText input) {
        this.activity = activity;
        this.cwd = cwd;
        this.computer = computer;
        this.target = target;
        this.newChat = newChat;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the platform's index: negative constants for standard buttons, or a list
        // position.
        this.activity.onHandoffSend(this.cwd, this.computer, this.target, this.newChat, this.input, dialog, which);
    }
}
