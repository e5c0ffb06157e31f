/*
 * Caches task and project lists for each server scope and computer in two layers: a map of parsed
 * snapshots in memory and a Store of JSON strings. Fetches go through Request tokens. begin
 * refuses a second fetch for a key that is already pending, and complete or failed only take
 * effect while the token is still current. As a result, clear and removeComputer invalidate
 * fetches already in flight. Stored snapshots are versioned, capped at 512 KiB each and limited to
 * 24 entries, with the oldest by savedAt evicted first.
 */
package com.elnetia.codexmobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListCache {

    static final int MAX_ENTRIES = 24;
    static final int MAX_BYTES = 512 * 1024;
    /**
     * Backing string map. ListCache writes keys of the form list_ plus a hex digest, with
     * versioned JSON snapshots as values.
     */
    interface Store { Map<String, String> entries(); String get(String key); void put(String key, String value); void remove(String key); void clear(); }

    private final Store store;
    private final Map<String, Snapshot> memory = new HashMap<>();
    private final Map<String, Request> pending = new HashMap<>();
    /**
     * Bumped by clear. Each Request records it at begin, so a request started before a clear can
     * no longer complete.
     */
    private long epoch;

    ListCache(Store store) { this.store = store; }

    /**
     * The newline keeps host and token apart in the hash input, and only the digest goes into
     * keys.
     */
    static String scope(String host, String token) { return digest(host + "\n" + token); }

    static String key(String scope, String computer, String kind) {
        if (!"tasks".equals(kind) && !"projects".equals(kind)) throw new IllegalArgumentException("Unknown list");
        // Hashing a JSON array of the three parts keeps them distinct even when a part contains
        // separator characters. The key is list_ followed by 64 hex characters.
        return "list_" + digest(new JSONArray(Arrays.asList(scope, computer, kind)).toString());
    }

    static String digest(String value) {
        try {
            StringBuilder result = new StringBuilder();
            // Each of the 32 hash bytes becomes two lowercase hex digits. The & 0xff stops
            // negative bytes from being sign-extended.
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    synchronized Snapshot get(String scope, String computer, String kind) {
        String key = key(scope, computer, kind);
        if (memory.containsKey(key)) return memory.get(key);
        String raw = store.get(key);
        if (raw == null) return null;
        try {
            JSONObject value = new JSONObject(raw);
            // A wrong version, a non-positive savedAt or any parse error removes the stored entry,
            // so a corrupt value costs one miss and is not parsed again.
            if (value.getInt("version") != 1 || value.getLong("savedAt") <= 0) throw new JSONException("Invalid snapshot");
            Snapshot snapshot = new Snapshot(value.getJSONArray("items"), value.getLong("savedAt"));
            memory.put(key, snapshot);
            return snapshot;
        } catch (Exception discard) { store.remove(key); return null; }
    }

    synchronized Request begin(String scope, String computer, String kind) {
        String key = key(scope, computer, kind);
        // Returns null when a fetch for this key is already in flight, so the caller can skip the
        // duplicate.
        if (pending.containsKey(key)) return null;
        Request request = new Request(key, kind, epoch); pending.put(key, request); return request;
    }

    // A request is stale once the cache was cleared or a newer request replaced it.
    private boolean current(Request request) { return request.epoch == epoch && pending.get(request.key) == request; }

    synchronized boolean complete(Request request, JSONArray items, long savedAt) {
        if (!current(request)) return false;
        // The request leaves pending before normalization, so even a failure below frees the key
        // for the next begin.
        pending.remove(request.key);
        try {
            JSONArray sanitized = normalize(request.kind, items);
            Snapshot snapshot = new Snapshot(sanitized, savedAt);
            String raw = new JSONObject().put("version", 1).put("savedAt", savedAt).put("items", sanitized).toString();
            // An oversized snapshot or a normalization error is silently not cached, yet the
            // request still completes and returns true. An oversized one also drops the older
            // snapshot, which is no longer current.
            if (raw.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES) { memory.put(request.key, snapshot); store.put(request.key, raw); prune(); }
            else { memory.remove(request.key); store.remove(request.key); }
        } catch (Exception ignored) {}
        return true;
    }

    synchronized boolean failed(Request request) { if (!current(request)) return false; pending.remove(request.key); return true; }
    synchronized void clear() { epoch++; pending.clear(); memory.clear(); store.clear(); }

    synchronized void removeComputer(String scope, String computer) {
        for (String kind : new String[]{"tasks", "projects"}) {
            // Dropping the pending entry makes any in-flight request for this computer stale, so
            // its later complete returns false and cannot bring the removed list back.
            String key = key(scope, computer, kind); pending.remove(key); memory.remove(key); store.remove(key);
        }
    }

    // Drops the oldest stored snapshots beyond the entry limit.
    private void prune() {
        Map<String, String> values = store.entries();
        if (values.size() <= MAX_ENTRIES) return;
        List<String> keys = new ArrayList<>(values.keySet());
        // Entries that fail to parse sort as savedAt 0 and are evicted first. With 26 entries, for
        // example, the 2 oldest are removed from both the store and memory.
        keys.sort(Comparator.comparingLong(key -> { try { return new JSONObject(values.get(key)).optLong("savedAt"); } catch (Exception ignored) { return 0L; } }));
        for (int i = 0; i < keys.size() - MAX_ENTRIES; i++) { store.remove(keys.get(i)); memory.remove(keys.get(i)); }
    }

    static JSONArray normalize(String kind, JSONArray input) throws JSONException {
        // Only these fields are kept for each item. Anything else in the server data is dropped
        // before caching.
        String[] fields = "tasks".equals(kind) ? new String[]{"id", "title", "cwd", "updated_at", "project_id"} : new String[]{"id", "name", "roots", "availableRoots", "available", "taskIds", "taskCount", "inferred"};
        JSONArray result = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject source = input.optJSONObject(i);
            // Skips entries that are not objects and items without a non-empty id.
            if (source == null || source.optString("id").isEmpty()) continue;
            JSONObject item = new JSONObject();
            for (String field : fields) if (source.has(field)) item.put(field, source.get(field));
            result.put(item);
        }
        // Round-tripping through a string copies the values, so nested arrays such as roots share
        // nothing with the input.
        return new JSONArray(result.toString());
    }

    static final class Request { final String key, kind; final long epoch; Request(String key, String kind, long epoch) { this.key = key; this.kind = kind; this.epoch = epoch; } }
    /**
     * Keeping the items as a string means each items() call parses a fresh array that callers
     * cannot use to change the cache. A parse failure yields an empty array.
     */
    static final class Snapshot { final long savedAt; private final String json; Snapshot(JSONArray items, long savedAt) { json = items.toString(); this.savedAt = savedAt; } JSONArray items() { try { return new JSONArray(json); } catch (JSONException ignored) { return new JSONArray(); } } }
}
