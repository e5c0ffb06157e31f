/*
 * Drives MainActivity end to end against a ComputerHost that is started before each test with the
 * pairing code 246810 and stopped after it. The tests cover pairing and its input errors, removing
 * a computer, signing out, task lists served from the cache and then from the host, and project
 * summaries. Each test works through the Screens helpers. It then checks both what the screen
 * shows and the state behind it: the host's computers array, the "pocket" preferences and
 * ListCache.
 */
package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, pairing, the computers, sign-out and a computer's lists, against the host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComputersTest {
    private ComputerHost host;
    private String address;

    @Before
    public void startHost() throws Exception {
        // The code given here is the one pairing accepts: 111111 is refused below and 246810
        // succeeds.
        host = new ComputerHost("246810");
        // start returns the address that the tests type into the host-address field.
        address = host.start();
    }

    @After
    public void stopHost() { host.stop(); }

    @Test
    public void pairingSaysWhatIsWrongThenListsTheComputers() throws Exception {
        MainActivity activity = launch();
        View screen = screen(activity);
        assertNotNull(find(screen, "配对电脑"));
        // With both fields empty, the missing address is reported first. The missing-code message
        // only appears once an address is filled in.
        click(screen, "配对");
        assertNotNull(find(screen, "请填写主机地址"));
        find(screen, "主机地址，例如 http://电脑名:8787").setText(address);
        click(screen, "配对");
        assertNotNull(find(screen, "请填写配对码"));
        find(screen, "配对码").setText("111111");
        click(screen, "配对");
        // A wrong code is only rejected after a round trip to the host, so the test waits rather
        // than asserting at once.
        await(() -> find(screen, "配对码不正确") != null);
        find(screen, "配对码").setText("246810");
        click(screen, "配对");
        await(() -> find(screen(activity), "笔记本") != null);
        // A fresh launch lists the computers without pairing again, which shows the pairing is
        // kept across activities.
        assertNotNull(find(screen(launch()), "工作室电脑"));
    }

    @Test
    public void removingAComputerDropsItsCachedListsAndSigningOutForgetsThePairing() throws Exception {
        MainActivity activity = paired(address);
        click(screen(activity), "工作室电脑");
        await(() -> find(screen(activity), "修复登录页") != null);
        // The scope is rebuilt from the stored host and token, so the test finds the same cache
        // entry the app wrote without assuming their values.
        SharedPreferences prefs = activity.getSharedPreferences("pocket", Context.MODE_PRIVATE);
        String scope = ListCache.scope(prefs.getString("host", ""), prefs.getString("token", ""));
        ListCache cache = new ListCache(new PreferenceStore(activity));
        // Opening the computer's task list stored a snapshot under its id "studio".
        assertNotNull(cache.get(scope, "studio", "tasks"));
        click(screen(activity), "电脑");
        await(() -> find(screen(activity), "工作室电脑") != null);
        ((ViewGroup) find(screen(activity), "工作室电脑").getParent()).getChildAt(1).performClick();
        click(dialog(), "移除");
        await(() -> find(screen(activity), "笔记本") != null && find(screen(activity), "工作室电脑") == null);
        // The host's list shrinks to one computer, so the removal reached the host and did not
        // only change the screen.
        assertEquals(1, host.computers.length());
        // A new ListCache over the same store confirms the entry left storage, not just an
        // in-memory copy.
        assertNull(new ListCache(new PreferenceStore(activity)).get(scope, "studio", "tasks"));

        click(screen(activity), "笔记本");
        await(() -> find(screen(activity), "还没有任务") != null);
        // Menu item 1 opens the settings dialog that holds the sign-out button.
        shadowOf(activity).clickMenuItem(1);
        click(dialog(), "退出配对");
        // Signing out empties the whole PreferenceStore, so cached lists for every computer are
        // gone, not only the current one.
        assertTrue(new PreferenceStore(activity).entries().isEmpty());
        assertNotNull(find(screen(activity), "配对电脑"));
        assertFalse(prefs.contains("token"));
        assertNotNull(find(screen(launch()), "配对电脑"));
    }

    @Test
    public void tasksShowFromTheCacheThenFromTheHostAndStayWhenTheHostFails() throws Exception {
        MainActivity first = paired(address);
        click(screen(first), "工作室电脑");
        await(() -> find(screen(first), "修复登录页") != null);
        // Only the host's copy of the first task is renamed, so the cache still holds the old
        // title.
        host.computers.getJSONObject(0).getJSONArray("tasks").getJSONObject(0).put("title", "修复注册页");

        MainActivity second = launch();
        await(() -> find(screen(second), "工作室电脑") != null);
        click(screen(second), "工作室电脑");
        // Right after the click, the old cached title is shown along with a cache-age label,
        // before any answer from the host arrives.
        assertNotNull(find(screen(second), "修复登录页"));
        assertTrue(shows(screen(second), "缓存于刚刚"));
        await(() -> find(screen(second), "修复注册页") != null);
        assertNull(find(screen(second), "修复登录页"));

        // Stopping the host makes the next refresh fail to connect.
        host.stop();
        click(screen(second), "刷新");
        await(() -> shows(screen(second), "刷新失败：无法连接主机"));
        // After the failure, both tasks from the last good list stay on screen.
        assertNotNull(find(screen(second), "修复注册页"));
        assertNotNull(find(screen(second), "整理日志"));
        // The host is started again so that stopHost in @After has a running host to stop.
        host.start();
    }

    @Test
    public void projectsShowTheirRootsAndTaskCounts() throws Exception {
        MainActivity activity = paired(address);
        click(screen(activity), "工作室电脑");
        click(screen(activity), "项目");
        await(() -> find(screen(activity), "网站") != null);
        // A project line joins its roots with " · " and then adds the task count. Inferred
        // projects and projects with no usable folder get a trailing note instead.
        assertNotNull(find(screen(activity), "/tmp · /var/tmp · 1 个任务"));
        assertNotNull(find(screen(activity), "/var/log · 1 个任务 · 推断的项目"));
        assertNotNull(find(screen(activity), "0 个任务 · 电脑上没有可用目录"));
    }
}
