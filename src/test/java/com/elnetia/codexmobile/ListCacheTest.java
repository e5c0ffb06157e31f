/*
 * Unit-tests ListCache over an in-memory Store backed by a HashMap, so every assertion can inspect
 * exactly what was written. The tests cover the request lifecycle (begin, then complete or
 * failed), how clear and removeComputer invalidate a request in flight, normalization and
 * rejection of stored snapshots, the byte cap, and pruning down to MAX_ENTRIES.
 */
package com.elnetia.codexmobile;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of ListCache that the task and project lists rest on. */
public class ListCacheTest {
    private final Map<String, String> stored = new HashMap<>();
    private final ListCache.Store store = new ListCache.Store() {
        // entries hands back a copy, so removals made while a caller walks the map do not change
        // the walk.
        public Map<String, String> entries() { return new HashMap<>(stored); }
        public String get(String key) { return stored.get(key); }
        public void put(String key, String value) { stored.put(key, value); }
        public void remove(String key) { stored.remove(key); }
        public void clear() { stored.clear(); }
    };
    private final ListCache cache = new ListCache(store);

    private static JSONArray items(String id) throws Exception {
        // One valid item with an extra "secret" field, one non-object and one item with an empty
        // id. Only the first survives storage, and it survives without "secret".
        return new JSONArray().put(new JSONObject().put("id", id).put("title", "t").put("secret", "x")).put("not an object").put(new JSONObject().put("id", ""));
    }

    @Test
    public void staleAndConcurrentRefreshesAreDropped() throws Exception {
        ListCache.Request first = cache.begin("s", "c", "tasks");
        // A second begin for the same key while the first is pending returns null, so concurrent
        // refreshes are not started.
        assertNull(cache.begin("s", "c", "tasks"));
        cache.clear();
        // clear voids the pending request, so its late completion is refused.
        assertFalse(cache.complete(first, items("a"), 1));
        ListCache.Request second = cache.begin("s", "c", "tasks");
        cache.removeComputer("s", "c");
        assertFalse(cache.complete(second, items("a"), 1));
        // After removeComputer, neither complete nor failed is accepted for the voided request,
        // and nothing is stored.
        assertFalse(cache.failed(second));
        assertNull(cache.get("s", "c", "tasks"));
        assertTrue(cache.complete(cache.begin("s", "c", "tasks"), items("a"), 5));
        // Stored normalized: only the named fields of items with an id.
        assertEquals("[{\"id\":\"a\",\"title\":\"t\"}]", new ListCache(store).get("s", "c", "tasks").items().toString());
    }

    @Test
    public void invalidAndOversizeEntriesAreNotKept() throws Exception {
        String key = ListCache.key("s", "c", "projects");
        // An entry whose version field is 2 is refused on read and also deleted from the store.
        stored.put(key, "{\"version\":2,\"savedAt\":1,\"items\":[]}");
        assertNull(cache.get("s", "c", "projects"));
        assertFalse(stored.containsKey(key));
        // A name of MAX_BYTES characters alone pushes the snapshot over the byte cap.
        JSONArray big = new JSONArray().put(new JSONObject().put("id", "p").put("name", new String(new char[ListCache.MAX_BYTES])));
        cache.complete(cache.begin("s", "c", "projects"), items("a"), 1);
        // A refresh too big to keep drops the older snapshot, so it is not shown as current.
        assertTrue(cache.complete(cache.begin("s", "c", "projects"), big, 2));
        assertNull(cache.get("s", "c", "projects"));
        assertTrue(stored.isEmpty());
    }

    @Test
    public void pruningKeepsTheNewest() throws Exception {
        // MAX_ENTRIES + 2 snapshots are saved with savedAt 1 upwards, so the two oldest, c1 and
        // c2, are the ones pruned.
        for (int i = 1; i <= ListCache.MAX_ENTRIES + 2; i++) cache.complete(cache.begin("s", "c" + i, "tasks"), items("a"), i);
        assertEquals(ListCache.MAX_ENTRIES, stored.size());
        assertFalse(stored.containsKey(ListCache.key("s", "c1", "tasks")));
        assertFalse(stored.containsKey(ListCache.key("s", "c2", "tasks")));
        assertTrue(stored.containsKey(ListCache.key("s", "c3", "tasks")));
    }
}
