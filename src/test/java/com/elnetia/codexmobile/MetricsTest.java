/*
 * Tests ProductMetrics, first through the app's consent dialog with a ServiceStandIn receiving
 * events, then directly against its state in the "product_metrics" preferences. That state covers
 * the stored choice, the enabled flag, the installation id, the event queue and the retry_at hold.
 * Assertions read this state and the service's events map keyed by installation id. A new
 * ProductMetrics built mid-test reads the persisted flags, which is how the tests observe choices
 * and deletion.
 */
package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage metrics: the choice, the events, and forgetting, against the metrics stand-in; then ProductMetrics' rules. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private final ServiceStandIn service = new ServiceStandIn("sk-right");
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("product_metrics", Context.MODE_PRIVATE);
    private ComputerHost host;
    private String address;

    @Before
    public void start() throws Exception {
        host = new ComputerHost("246810");
        address = host.start();
    }

    @After
    public void stop() {
        host.stop();
        service.stop();
    }

    private String delivered() {
        // Reads under the service object's monitor the events delivered for this installation. It
        // yields "null" when there are none.
        synchronized (service) { return String.valueOf(service.events.get(prefs.getString("installation", ""))); }
    }

    @Test
    public void optingInDeliversTheEventsAndForgettingRemovesThem() throws Exception {
        service.start();
        launch();
        // The first launch shows the consent dialog, and the share button opts in.
        click(dialog(), "分享");
        MainActivity activity = paired(address);
        await(() -> delivered().contains("\"pair_success\"") && delivered().contains("\"app_open\""));
        shadowOf(activity).clickMenuItem(1);
        click(dialog(), "删除已收集的数据");
        // Deletion finishes asynchronously. A new ProductMetrics reports deleting until the
        // service's data is gone.
        await(() -> service.events.isEmpty() && !new ProductMetrics(context, "1.0").deleting());
        assertFalse(prefs.contains("installation"));
    }

    @Test
    public void optingOutSendsNothing() throws Exception {
        service.start();
        launch();
        click(dialog(), "不分享");
        // A new instance sees the stored choice, so opting out is persisted before pairing starts.
        await(() -> new ProductMetrics(context, "1.0").chosen());
        paired(address);
        assertEquals("[]", prefs.getString("queue", "[]"));
        assertTrue(service.events.isEmpty());
    }

    @Test
    public void unknownNamesAreDroppedAndTheQueueKeepsAtMostAHundredRecentEvents() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray queue = new JSONArray();
        // Builds 120 app_open events: e0 to e109 queued now and e110 to e119 queued eight days
        // ago.
        for (int i = 0; i < 120; i++) queue.put(new JSONObject().put("id", "e" + i).put("name", "app_open").put("queued_at", i < 110 ? now : now - 8 * 86400000L));
        // retry_at one hour ahead holds sending, so only event() changes the queue during the
        // test.
        prefs.edit().putBoolean("chosen", true).putBoolean("enabled", true).putLong("retry_at", now + 3600000L).putString("queue", queue.toString()).commit();
        ProductMetrics metrics = new ProductMetrics(context, "1.0");
        metrics.event("bogus");
        // An unknown name is dropped before anything else happens, so even the stale entries stay.
        assertEquals(120, new JSONArray(prefs.getString("queue", "")).length());
        metrics.event("tasks_view");
        JSONArray kept = new JSONArray(prefs.getString("queue", ""));
        // A known event triggers trimming. The ten old entries go, then the oldest recent ones,
        // leaving e21 to e109 (89 entries) plus tasks_view, which makes 90.
        assertEquals(90, kept.length());
        assertEquals("e21", kept.getJSONObject(0).getString("id"));
        assertEquals("tasks_view", kept.getJSONObject(89).getString("name"));
    }

    @Test
    public void aFailedPostHoldsSendingForAMinute() throws Exception {
        ProductMetrics metrics = new ProductMetrics(context, "1.0");
        metrics.choose(true);
        // With the service not yet started, the first post fails and retry_at moves roughly a
        // minute ahead, more than 50 seconds past now.
        await(() -> prefs.getLong("retry_at", 0) > System.currentTimeMillis() + 50000);
        service.start();
        metrics.event("tasks_view");
        Thread.sleep(500);
        // Even with the service up, the hold keeps the event unsent.
        assertTrue(service.events.isEmpty());
        // Removing retry_at lifts the hold, so flush then delivers the queued event.
        prefs.edit().remove("retry_at").commit();
        metrics.flush();
        await(() -> delivered().contains("\"tasks_view\""));
    }

    @Test
    public void aChoiceWhileDeletingIsIgnored() {
        ProductMetrics metrics = new ProductMetrics(context, "1.0");
        metrics.choose(true);
        metrics.forget();
        metrics.choose(true);
        assertTrue(metrics.deleting());
        // A choice made while deleting is ignored, so metrics stay disabled both in memory and in
        // the stored flag.
        assertFalse(metrics.enabled());
        assertFalse(prefs.getBoolean("enabled", true));
    }
}
