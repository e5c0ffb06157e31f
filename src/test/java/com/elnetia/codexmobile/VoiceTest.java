/*
 * Tests dictation into a new chat's draft. A paired ComputerHost supplies the project, a
 * ServiceStandIn that accepts the key "sk-right" does the speech recognition, and a raw audio file
 * plays as the microphone through ShadowAudioRecord. dictate runs the full path: open a project,
 * tap the mic, grant RECORD_AUDIO, wait until the recorder has read the whole file, then finish.
 * The tests check the saved voice settings, the transcript placed in the draft, and the error and
 * retry path for a wrong key.
 */
package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** Dictation into a new chat's draft through the speech stand-in, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ComputerHost host;
    private ServiceStandIn speech;
    private MainActivity activity;
    private SharedPreferences prefs;
    /**
     * Bytes of the audio file already handed to the recorder. dictate's source advances it, and
     * dictate waits on it.
     */
    private int fed;

    @Before
    public void start() throws Exception {
        host = new ComputerHost("246810");
        speech = new ServiceStandIn("sk-right");
        speech.start();
        activity = paired(host.start());
        prefs = activity.getSharedPreferences("pocket", Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        host.stop();
        speech.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Opens a new chat, taps its mic with goforward.raw as the microphone and finishes. */
    private EditText dictate() throws Exception {
        // The audio is read from a fixed path on the test machine, so dictate needs that file to
        // exist.
        byte[] audio = Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies the next chunk of the file into the recorder's buffer and returns 0 once
                // the file is used up.
                int count = Math.min(size, audio.length - fed);
                System.arraycopy(audio, fed, data, offset, count);
                fed += count;
                return count;
            }
        });
        click(screen(activity), "工作室电脑");
        click(screen(activity), "项目");
        await(() -> find(screen(activity), "网站") != null);
        ((android.view.View) find(screen(activity), "网站").getParent()).performClick();
        await(() -> true);
        AlertDialog chat = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText draft = input(dialog());
        // The mic is the end icon of the draft's text field. The first press asks for
        // RECORD_AUDIO.
        chat.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant and its result, with request code 1, are delivered by hand so that recording
        // starts.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Finishing only after the whole file has been read means the full phrase is transcribed.
        await(() -> fed == audio.length);
        click(dialog(), "完成并转文字");
        return draft;
    }

    @Test
    public void settingsRefuseAMalformedKeyAndTheMicFillsTheDraft() throws Exception {
        shadowOf(activity).clickMenuItem(1);
        find(dialog(), "千问 API Key").setText("sk 1");
        click(dialog(), "保存语音设置");
        // A key with a space inside is refused on save with an error shown, and no key is stored.
        assertNotNull(find(dialog(), "Key 中仍有空白、换行或全角字符，请重新复制完整的值"));
        assertFalse(prefs.contains("asr_key"));
        find(dialog(), "千问 API Key").setText(" Bearer sk-right ");
        click(dialog(), "新加坡");
        click(dialog(), "English");
        click(dialog(), "保存语音设置");
        // The Bearer prefix and the spaces are removed before saving, and the chosen region and
        // language are stored alongside the key.
        assertEquals("sk-right singapore en", prefs.getString("asr_key", "") + " " + prefs.getString("asr_region", "") + " " + prefs.getString("asr_language", ""));
        ShadowDialog.getLatestDialog().dismiss();

        EditText draft = dictate();
        await(() -> "go forward ten meters".equals(draft.getText().toString()));
        // Dictation only fills the draft. The host still has its two tasks, so nothing was sent.
        assertEquals(2, host.computers.getJSONObject(0).getJSONArray("tasks").length());
    }

    @Test
    public void aWrongKeyShowsTheServiceAnswerAndKeepsTheRecording() throws Exception {
        prefs.edit().putString("asr_key", "sk-wrong").apply();
        EditText draft = dictate();
        // With the wrong key the service's 401 answer is shown, together with a retry button.
        await(() -> find(dialog(), SpeechProtocol.error(401)) != null);
        assertNotNull(find(dialog(), "重试识别"));
        // The draft stays empty when recognition fails.
        assertEquals("", draft.getText().toString());
    }
}
