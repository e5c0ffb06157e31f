/*
 * Drives MainActivity as a user would, under Robolectric. It finds shown TextViews by exact text,
 * hint or prefix, clicks them, and reads the newest dialog's views. Background work is reached by
 * await, which idles the main looper repeatedly until a condition holds or 30 seconds pass. paired
 * chains these helpers into the full pairing flow that most tests start from.
 */
package com.elnetia.codexmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: finds views by their text or hint, clicks, waits. */
final class Screens {
    private Screens() {}

    /**
     * setup takes the activity through create, start and resume, so its first screen is already
     * built.
     */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the main looper until the condition holds, while the workers answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds. Each pass runs the main looper's pending work,
        // so callbacks posted by worker threads are applied before the check.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    static List<TextView> texts(View root) {
        List<TextView> result = new ArrayList<>();
        // The walk is depth-first in child order and only collects shown views, so list position
        // follows layout order.
        if (root instanceof TextView && root.isShown()) result.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) result.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return result;
    }

    /** The first shown view whose text or hint is exactly this, or null. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root)) if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getHint()))) return view;
        return null;
    }

    /**
     * Prefix matching is for texts with a changing tail, such as a cache age or an error reason.
     */
    static boolean shows(View root, String start) {
        for (TextView view : texts(root)) if (view.getText().toString().startsWith(start)) return true;
        return false;
    }

    static EditText input(View root) {
        for (TextView view : texts(root)) if (view instanceof EditText) return (EditText) view;
        return null;
    }

    static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    /**
     * The newest dialog Robolectric has seen. If no dialog was ever shown, getLatestDialog gives
     * null and this throws.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Throws NullPointerException when no view matches, so a test fails at the missing text.
     */
    static void click(View root, String text) { find(root, text).performClick(); }

    /** Pairs with the host's stand-in and waits for its computers. */
    static MainActivity paired(String address) throws InterruptedException {
        MainActivity activity = launch();
        find(screen(activity), "主机地址，例如 http://电脑名:8787").setText(address);
        find(screen(activity), "配对码").setText("246810");
        click(screen(activity), "配对");
        await(() -> find(screen(activity), "工作室电脑") != null);
        return activity;
    }
}
