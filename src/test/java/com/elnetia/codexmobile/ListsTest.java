package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: a computer's tasks and projects, through ListCache, against the host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private ComputerHost host;
    private String address;

    @Before
    public void startHost() throws Exception {
        host = new ComputerHost("246810");
        address = host.start();
    }

    @After
    public void stopHost() { host.stop(); }

    @Test
    public void tasksShowFromTheCacheThenFromTheHostAndStayWhenTheHostFails() throws Exception {
        MainActivity first = paired(address);
        click(screen(first), "工作室电脑");
        await(() -> find(screen(first), "修复登录页") != null);
        host.computers.getJSONObject(0).getJSONArray("tasks").getJSONObject(0).put("title", "修复注册页");

        MainActivity second = launch();
        await(() -> find(screen(second), "工作室电脑") != null);
        click(screen(second), "工作室电脑");
        assertNotNull(find(screen(second), "修复登录页"));
        assertTrue(shows(screen(second), "缓存于刚刚"));
        await(() -> find(screen(second), "修复注册页") != null);
        assertNull(find(screen(second), "修复登录页"));

        host.stop();
        click(screen(second), "刷新");
        await(() -> shows(screen(second), "刷新失败：无法连接主机"));
        assertNotNull(find(screen(second), "修复注册页"));
        assertNotNull(find(screen(second), "整理日志"));
        host.start();
    }

    @Test
    public void projectsShowTheirRootsAndTaskCounts() throws Exception {
        MainActivity activity = paired(address);
        click(screen(activity), "工作室电脑");
        click(screen(activity), "项目");
        await(() -> find(screen(activity), "网站") != null);
        assertNotNull(find(screen(activity), "/tmp · /var/tmp · 1 个任务"));
        assertNotNull(find(screen(activity), "/var/log · 1 个任务 · 推断的项目"));
        assertNotNull(find(screen(activity), "0 个任务 · 电脑上没有可用目录"));
    }
}
