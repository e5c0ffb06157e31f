/*
 * Runs one voice-input session in a bottom sheet. start builds the sheet and begins recording
 * through ShadowRecorder, and a 250 ms tick loop updates the timer and stops the recording at 60
 * seconds. The finished file goes to QwenAsrClient on a single background thread. A string state
 * (idle, recording, stopping, ready, transcribing, failed) decides what the primary button does.
 * Each asynchronous callback carries the generation value from when it was scheduled and is
 * dropped once cancel has bumped it. A transcript ends the session and goes to the consumer passed
 * to start.
 */
package com.elnetia.codexmobile;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;

final class CloudVoicePanel {
    private final MainActivity activity;
    private final QwenAsrClient client = new QwenAsrClient();
    /**
     * Single thread, so transcription calls run one at a time off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ShadowRecorder recorder;
    private BottomSheetDialog dialog;
    private TextView timer, feedback;
    private ProgressBar level;
    private Button primary, retake;
    private String state = "idle", key, region, language;
    private File file;
    private QwenAsrClient.Cancellation request;
    private Consumer<String> result;
    private long started;
    /**
     * Bumped by cancel. Callbacks compare the value they captured against it to tell whether their
     * session has already ended.
     */
    private int generation;
    private boolean active;
    /**
     * Set by stop. It is true when the user pressed finish, so ready uploads at once, and false
     * when the 60-second limit stopped recording, so ready waits for a tap.
     */
    private boolean uploadAfterStop;

    CloudVoicePanel(MainActivity activity) {
        this.activity = activity;
        recorder = new ShadowRecorder(activity);
    }

    void start(String key, String region, String language, Consumer<String> result) {
        // Tears down any earlier session first, so its pending callbacks become stale and its
        // recording is deleted.
        cancel();
        this.key = key;
        this.region = region;
        this.language = language;
        this.result = result;
        active = true;
        dialog = new BottomSheetDialog(activity);
        LinearLayout body = activity.sheetContent("语音输入", "千问 ASR · " + ("zh".equals(language) ? "普通话" : "en".equals(language) ? "English" : "中英自动识别"));
        timer = activity.bold("00:00", 32);
        timer.setGravity(Gravity.CENTER);
        body.addView(timer);
        activity.gap(body, 16);
        level = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        level.setMax(100);
        level.setProgressTintList(ColorStateList.valueOf(activity.INK));
        body.addView(level, new LinearLayout.LayoutParams(-1, activity.dp(5)));
        activity.gap(body, 20);
        feedback = activity.text("正在准备麦克风…", 15, activity.INK);
        feedback.setGravity(Gravity.CENTER);
        body.addView(feedback);
        activity.gap(body, 20);
        TextView note = activity.text("点击完成后，录音会直接发送至千问转文字，结果放入草稿，不会自动发送消息。单次最多 60 秒。", 12, activity.MUTED);
        body.addView(note);
        activity.gap(body, 22);
        primary = activity.button("完成并转文字", true);
        body.addView(primary, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        // The button is disabled while stopping and transcribing, so only these branches act. A
        // failed session that still has a file retries the upload instead of recording again.
        primary.setOnClickListener(v -> {
            if ("recording".equals(state)) stop(true);
            else if ("ready".equals(state) || ("failed".equals(state) && file != null)) transcribe();
            else if ("failed".equals(state)) record();
        });
        activity.gap(body, 10);
        retake = activity.button("重新录音", false);
        retake.setVisibility(View.GONE);
        body.addView(retake, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        retake.setOnClickListener(v -> record());
        activity.gap(body, 8);
        Button dismiss = activity.button("取消", false);
        body.addView(dismiss, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        dismiss.setOnClickListener(v -> cancel());
        ScrollView sc = new ScrollView(activity);
        sc.addView(body);
        dialog.setContentView(sc);
        // Swiping the sheet away also ends the session. cancel nulls dialog before dismissing, so
        // the re-entry this triggers returns early.
        dialog.setOnDismissListener(d -> cancel());
        dialog.show();
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        record();
    }

    private boolean current(int ticket) {
        return active && ticket == generation;
    }

    private void record() {
        if (!active) return;
        // A retake discards the previous recording before starting a new one.
        if (file != null) {
            file.delete();
            file = null;
        }
        state = "recording";
        retake.setVisibility(View.GONE);
        uploadAfterStop = false;
        primary.setText("完成并转文字");
        primary.setEnabled(true);
        started = SystemClock.elapsedRealtime();
        // Captured so that recorder callbacks from this attempt can be ignored after cancel.
        int ticket = generation;
        try {
            recorder.start(new ShadowRecorder.Result() {
                @Override
                public void level(float value) {
                    if (current(ticket) && "recording".equals(state)) level.setProgress(Math.round(value * 100));
                }

                @Override
                public void ready(File recording) {
                    // A recording that arrives after cancel is deleted here, because no field
                    // holds it any more.
                    if (!current(ticket)) {
                        recording.delete();
                        return;
                    }
                    file = recording;
                    state = "ready";
                    level.setProgress(0);
                    // uploadAfterStop is false only when tick hit the limit, so the else branch
                    // shows the full 01:00 and waits for a tap.
                    if (uploadAfterStop) transcribe();
                    else {
                        timer.setText("01:00");
                        feedback.setText("已录满 60 秒 · 点击转成文字");
                        primary.setEnabled(true);
                        primary.setText("转成文字");
                        retake.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failed(String message) {
                    if (current(ticket)) fail(message);
                }
            });
            feedback.setText("正在录音，请说话…");
            tick(ticket);
        } catch (Exception e) {
            // Errors thrown while starting the recorder leave file null, so fail makes the button
            // offer a new recording.
            fail(e.getMessage() == null ? "无法开始录音，请检查麦克风权限。" : e.getMessage());
        }
    }

    private void tick(int ticket) {
        if (!current(ticket) || !"recording".equals(state)) return;
        // Uses elapsedRealtime, so wall-clock changes do not affect it. For example, 60,100 ms
        // gives sec 60, which shows 01:00 and triggers stop(false).
        long sec = (SystemClock.elapsedRealtime() - started) / 1000;
        timer.setText(String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60));
        if (sec >= 60) {
            stop(false);
            return;
        }
        main.postDelayed(() -> tick(ticket), 250);
    }

    private void stop(boolean upload) {
        if (!active || !"recording".equals(state)) return;
        uploadAfterStop = upload;
        state = "stopping";
        primary.setEnabled(false);
        feedback.setText("正在结束录音…");
        // Removes the pending tick so the timer freezes. The file arrives later through the ready
        // callback.
        main.removeCallbacksAndMessages(null);
        recorder.finish();
    }

    private void transcribe() {
        // Guards against a double tap starting two uploads of the same file.
        if (!active || file == null || "transcribing".equals(state)) return;
        state = "transcribing";
        retake.setVisibility(View.GONE);
        primary.setEnabled(false);
        primary.setText("正在识别…");
        feedback.setText("录音已完成，正在交给千问转文字…");
        int ticket = generation;
        // Fields are copied into locals because cancel clears key on the main thread while the
        // worker may still be running.
        File audio = file;
        QwenAsrClient.Cancellation call = new QwenAsrClient.Cancellation();
        request = call;
        String credential = key;
        String area = region;
        String lang = language;
        worker.execute(() -> {
            try {
                String text = client.transcribe(audio, credential, area, lang, call);
                main.post(() -> {
                    if (!current(ticket)) return;
                    // result is read before cancel nulls it. cancel also deletes the audio file
                    // and dismisses the sheet before the transcript is delivered.
                    Consumer<String> callback = result;
                    cancel();
                    callback.accept(text);
                });
            } catch (Exception e) {
                main.post(() -> {
                    // A JSONException is shown as no clear speech. Other errors show their own
                    // message or a network hint. The file is kept, so the button offers a retry.
                    if (current(ticket)) fail(e instanceof JSONException ? "没有识别到清晰语音，可以重试或重新录音。" : e.getMessage() == null ? "识别未完成，请检查网络后重试。" : e.getMessage());
                });
            }
        });
    }

    private void fail(String message) {
        state = "failed";
        feedback.setText(message);
        primary.setEnabled(true);
        // With no file, the only way forward is a new recording. With a file, the button retries
        // the upload and the retake button stays available.
        primary.setText(file == null ? "重新录音" : "重试识别");
        retake.setVisibility(file == null ? View.GONE : View.VISIBLE);
        level.setProgress(0);
    }

    void cancel() {
        // Repeat calls do nothing once the session is inactive and the sheet is gone, which stops
        // the dismiss listener from looping back here.
        if (!active && dialog == null) return;
        active = false;
        // Invalidates every ticket captured so far, covering recorder callbacks, ticks and posted
        // transcription results.
        generation++;
        main.removeCallbacksAndMessages(null);
        recorder.cancel();
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        key = null;
        result = null;
        state = "idle";
        BottomSheetDialog old = dialog;
        dialog = null;
        if (old != null && old.isShowing()) old.dismiss();
    }

    void close() {
        cancel();
        // shutdownNow interrupts a running transcription and makes the executor refuse new tasks,
        // so close is the last call on a panel.
        worker.shutdownNow();
    }
}
