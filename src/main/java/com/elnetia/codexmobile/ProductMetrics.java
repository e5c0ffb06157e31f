/*
 * Records a fixed set of usage event names in a JSON queue kept in SharedPreferences once the user
 * opts in, and uploads them in batches on one background thread. choose and forget store the
 * user's decision. event appends to the queue and calls flush, which posts up to 32 queued events
 * and then either removes the ones it sent or sets a one-minute retry time. A forget request sets
 * a pending flag that blocks events and makes each flush attempt a deletion post instead.
 * Preference access is serialized on the instance lock, while posts run outside it so choose and
 * forget can abort an upload through the active connection.
 */
package com.elnetia.codexmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductMetrics {
    private static final String ENDPOINT = "https://metrics.example/metrics/v1/";
    private final SharedPreferences prefs;
    /**
     * A single thread, so flush tasks and performForget run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String version;
    /**
     * Set by post for the duration of a request so choose(false) and forget can disconnect it from
     * another thread.
     */
    private volatile HttpURLConnection active;

    ProductMetrics(Context context, String version) {
        prefs = context.getSharedPreferences("product_metrics", Context.MODE_PRIVATE);
        this.version = version;
    }

    synchronized boolean chosen() {
        return prefs.getBoolean("chosen", false);
    }

    synchronized boolean enabled() {
        // Reports false while a deletion is pending, even if the user had opted in.
        return prefs.getBoolean("enabled", false) && !prefs.getBoolean("forget_pending", false);
    }

    synchronized boolean deleting() {
        return prefs.getBoolean("forget_pending", false);
    }

    synchronized void choose(boolean on) {
        // While a deletion is pending the choice is ignored, so metrics cannot be re-enabled until
        // the forget completes.
        if (deleting()) return;
        HttpURLConnection upload = active;
        // Aborting the upload makes flush's post fail, and flush then discards the result because
        // enabled() is now false.
        if (!on && upload != null) upload.disconnect();
        // The queue is cleared on every choice, so events recorded before a change are never sent.
        prefs.edit().putBoolean("chosen", true).putBoolean("enabled", on)
                .remove("queue").commit();
        if (on) {
            identity();
            event("app_open");
        }
    }

    /**
     * Creates the installation id and a deletion token made of two dash-less UUIDs (64 hex
     * characters) only if none exist. They survive turning metrics off and on, and only a
     * successful forget removes them.
     */
    private synchronized void identity() {
        if (prefs.contains("installation")) return;
        prefs.edit().putString("installation", UUID.randomUUID().toString())
                .putString("deletion_token", UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", ""))
                .commit();
    }

    private String day() {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats the current calendar date in the Asia/Shanghai zone, using a new formatter on
        // each call.
        s.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return s.format(new Date());
    }

    synchronized void event(String name) {
        if (!enabled()) return;
        List<String> allowed = Arrays.asList("app_open", "pair_success", "tasks_view", "projects_view",
                "chat_view", "message_sent", "chat_created", "handoff_sent", "voice_start");
        if (!allowed.contains(name)) return;
        try {
            identity();
            JSONArray old = new JSONArray(prefs.getString("queue", "[]"));
            JSONArray q = new JSONArray();
            // Keep at most the last 99 queued events that are younger than seven days.
            long min = System.currentTimeMillis() - 604800000L;
            // Example: with 120 old entries the loop starts at index 21 and keeps the newest 99,
            // minus any older than 604800000 ms (7 × 24 × 3600 × 1000). The new event then makes
            // at most 100. Entries without queued_at read as 0 and are dropped.
            for (int i = Math.max(0, old.length() - 99); i < old.length(); i++)
                if (old.getJSONObject(i).optLong("queued_at") >= min) q.put(old.getJSONObject(i));
            q.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
                    .put("version", version).put("channel", "direct").put("day", day())
                    .put("queued_at", System.currentTimeMillis()));
            prefs.edit().putString("queue", q.toString()).commit();
        } catch (Exception ignored) {}
        flush();
    }

    void flush() {
        // Works in three phases: take a snapshot under the lock, post without holding it, then
        // reconcile under the lock.
        worker.execute(() -> {
            JSONArray batch;
            JSONObject upload;
            String installation;
            synchronized (this) {
                if (deleting()) {
                    // With a deletion pending, the deletion post is queued as a separate task
                    // behind this one, and no events are uploaded.
                    worker.execute(this::performForget);
                    return;
                }
                // After a failed post no upload is tried until retry_at has passed, but events
                // keep queuing.
                if (!enabled() || System.currentTimeMillis() < prefs.getLong("retry_at", 0)) return;
                try {
                    JSONArray q = new JSONArray(prefs.getString("queue", "[]"));
                    if (q.length() == 0) return;
                    batch = new JSONArray();
                    for (int i = 0; i < Math.min(32, q.length()); i++) {
                        // Each item is copied so removing queued_at does not alter q. The server
                        // receives only id, name, version, channel and day.
                        JSONObject item = new JSONObject(q.getJSONObject(i).toString());
                        item.remove("queued_at");
                        batch.put(item);
                    }
                    upload = body().put("events", batch);
                    // Captured so the reconcile step can tell if the identity changed during the
                    // post.
                    installation = prefs.getString("installation", "");
                } catch (Exception ignored) {
                    return;
                }
            }
            boolean sent = false;
            try { sent = post("events", upload); } catch (Exception ignored) {}
            synchronized (this) {
                // Drop the result if metrics were turned off or the identity was reset meanwhile.
                if (!enabled() || !installation.equals(prefs.getString("installation", ""))) return;
                if (sent) try {
                    HashSet<String> ids = new HashSet<>();
                    // Sent events are removed by id rather than by position, because event() may
                    // have appended to or trimmed the queue while the post was in flight.
                    for (int i = 0; i < batch.length(); i++) ids.add(batch.getJSONObject(i).getString("id"));
                    JSONArray old = new JSONArray(prefs.getString("queue", "[]"));
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < old.length(); i++)
                        if (!ids.contains(old.getJSONObject(i).getString("id"))) remaining.put(old.get(i));
                    prefs.edit().putString("queue", remaining.toString()).remove("retry_at").commit();
                } catch (Exception ignored) {}
                else prefs.edit().putLong("retry_at", System.currentTimeMillis() + 60000L).apply();
            }
        });
    }

    /**
     * Aborts any upload, opts out, marks the deletion pending and clears the queue. flush then
     * sees the pending flag and schedules performForget on the worker.
     */
    synchronized void forget() {
        HttpURLConnection upload = active;
        if (upload != null) upload.disconnect();
        prefs.edit().putBoolean("chosen", true).putBoolean("enabled", false)
                .putBoolean("forget_pending", true).remove("queue").commit();
        flush();
    }

    private void performForget() {
        // If no identity was ever created there is nothing to delete, so the flag is simply
        // cleared.
        if (!prefs.contains("installation")) {
            prefs.edit().putBoolean("forget_pending", false).commit();
            return;
        }
        try {
            // Only a successful post clears the identity and the flag. On failure the flag stays
            // set, so the next flush tries again.
            if (post("forget", body()))
                prefs.edit().remove("installation").remove("deletion_token")
                        .putBoolean("forget_pending", false).commit();
        } catch (Exception ignored) {}
    }

    private JSONObject body() throws Exception {
        // Missing identity values are sent as empty strings, and flush adds the events array to
        // this object.
        return new JSONObject().put("product", "pocket")
                .put("installation", prefs.getString("installation", ""))
                .put("deletion_token", prefs.getString("deletion_token", ""));
    }

    /**
     * Returns true only for HTTP 200. Redirects are not followed, and both timeouts are 5 s. The
     * finally block disconnects the connection and clears active whether the post succeeds, fails
     * or is aborted.
     */
    private boolean post(String path, JSONObject upload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT + path).openConnection();
        active = c;
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            byte[] bytes = upload.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream o = c.getOutputStream()) {
                o.write(bytes);
            }
            return c.getResponseCode() == 200;
        } finally {
            c.disconnect();
            active = null;
        }
    }
}
