/*
 * Checks sending instructions to a computer: starting a new chat in a chosen project root, and
 * handing an instruction to an existing task. Before each test, the setup pairs with a fresh
 * ComputerHost, opens the studio computer and waits for its task list. Assertions then read the
 * host's computers JSON through task(), so they confirm what arrived at the host and not only what
 * the screen shows.
 */
package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new chat in a project, and handing an instruction to a task. */
@RunWith(RobolectricTestRunner.class)
public class HandoffTest {
    private ComputerHost host;
    private MainActivity activity;

    @Before
    public void pair() throws Exception {
        host = new ComputerHost("246810");
        activity = paired(host.start());
        click(screen(activity), "工作室电脑");
        await(() -> find(screen(activity), "整理日志") != null);
    }

    @After
    public void stopHost() { host.stop(); }

    /**
     * Switches to the projects tab, clicks the row around the project's label and returns the
     * newest dialog, which is the root chooser.
     */
    private AlertDialog openProject(String name) throws Exception {
        click(screen(activity), "项目");
        await(() -> find(screen(activity), name) != null);
        ((View) find(screen(activity), name).getParent()).performClick();
        // A condition that is already true just idles the main looper once, so the click's dialog
        // gets created before it is fetched.
        await(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Scans the first computer's tasks by title. It returns null when no task matches, so a caller
     * that chains getString on the result fails there.
     */
    private JSONObject task(String title) throws Exception {
        for (int i = 0; i < host.computers.getJSONObject(0).getJSONArray("tasks").length(); i++) {
            JSONObject task = host.computers.getJSONObject(0).getJSONArray("tasks").getJSONObject(i);
            if (task.getString("title").equals(title)) return task;
        }
        return null;
    }

    @Test
    public void newChatStartsInTheChosenRoot() throws Exception {
        AlertDialog dialog = openProject("网站");
        // Position 1 picks the project's second root, which the heading asserted next shows as
        // /var/tmp.
        dialog.getListView().performItemClick(null, 1, 1);
        assertNotNull(find(dialog(), "网站 · /var/tmp"));
        input(dialog()).setText("加上暗色模式\n细节稍后再说");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button with text present does not send. The compose dialog still holds the
        // draft, newline included.
        assertEquals("加上暗色模式\n细节稍后再说", input(dialog()).getText().toString());
        click(dialog(), "发送");
        await(() -> "已交给 工作室电脑".equals(ShadowToast.getTextOfLatestToast()));
        // The new task's cwd on the host is the root chosen in the list.
        assertEquals("/var/tmp", task("加上暗色模式").getString("cwd"));
        await(() -> find(screen(activity), "加上暗色模式") != null);
    }

    @Test
    public void handoffToATaskMovesItToTheTop() throws Exception {
        // The time is taken before the handoff so that it bounds the updated_at the host sets.
        long before = System.currentTimeMillis();
        ((View) find(screen(activity), "整理日志").getParent()).performClick();
        input(dialog()).setText("把错误日志压缩归档");
        click(dialog(), "发送");
        await(() -> "已交给 工作室电脑".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("把错误日志压缩归档", task("整理日志").getJSONArray("messages").getString(0));
        assertTrue(task("整理日志").getLong("updated_at") >= before);
        // Order is checked by position among shown text views: the handed-off task must now come
        // before the other task.
        await(() -> texts(screen(activity)).indexOf(find(screen(activity), "整理日志")) < texts(screen(activity)).indexOf(find(screen(activity), "修复登录页")));
    }

    @Test
    public void emptyInstructionsAndProjectsWithoutFoldersAreRefused() throws Exception {
        AlertDialog dialog = openProject("网站");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With an empty draft the dialog stays open. The error sits on the TextInputLayout, two
        // parents above the EditText.
        assertTrue(dialog.isShowing());
        assertEquals("请先写下第一条指令", String.valueOf(((TextInputLayout) input(dialog()).getParent().getParent()).getError()));
        dialog.dismiss();

        ((View) find(screen(activity), "旧归档").getParent()).performClick();
        // A project with no usable folder gets a toast instead of a chooser dialog.
        assertEquals("这个项目在电脑上没有可用目录", ShadowToast.getTextOfLatestToast());

        click(screen(activity), "任务");
        await(() -> find(screen(activity), "整理日志") != null);
        ((View) find(screen(activity), "整理日志").getParent()).performClick();
        click(dialog(), "发送");
        await(() -> "指令是空的，没有发送".equals(ShadowToast.getTextOfLatestToast()));
        // The empty send never reaches the host, so the task still has no messages key.
        assertFalse(task("整理日志").has("messages"));
    }
}
