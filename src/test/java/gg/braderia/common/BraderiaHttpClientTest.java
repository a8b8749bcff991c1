/*
 * Tests BraderiaHttpClient against a local IngestApi that accepts only the key "key". Each test
 * builds clients through client(), which points them at that server's port, and then waits on what
 * the server received or on the warnings the client logged. The tests cover batching, the
 * difference between a 401 and a 503, license lookup, queue overflow and the flush on shutdown.
 * The server is closed after every test.
 */
package gg.braderia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gg.braderia.common.dto.EventRecord;
import gg.braderia.common.dto.SessionRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.IngestApi;

class BraderiaHttpClientTest {

    /**
     * Port 0 lets the operating system pick a free port, and api.port() reads back the port it
     * chose.
     */
    private final IngestApi api = new IngestApi(0, "key");
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    /**
     * Both warn overloads keep only the message text, so tests can wait for a phrase such as "HTTP
     * 401; dropping batch".
     */
    private final BraderiaLog log = new BraderiaLog() {
        @Override public void info(String message) {}
        @Override public void warn(String message) { warnings.add(message); }
        @Override public void warn(String message, Throwable t) { warnings.add(message); }
    };

    BraderiaHttpClientTest() throws Exception {}

    @AfterEach
    void stop() {
        api.close();
    }

    private BraderiaHttpClient client(String key, int flushSeconds) {
        return new BraderiaHttpClient("http://127.0.0.1:" + api.port() + "/", key, flushSeconds, log);
    }

    private static SessionRecord session(long ts) {
        return SessionRecord.of("p", "Steve", SessionRecord.TYPE_JOIN, "s", "world", ts);
    }

    /**
     * Each received entry is "<path> <body>". Matching on the path plus a space keeps one endpoint
     * apart from the others, and substring(path.length() + 1) leaves only the JSON body.
     */
    private List<JsonObject> bodies(String path) {
        return api.received().stream().filter(r -> r.startsWith(path + " "))
                .map(r -> JsonParser.parseString(r.substring(path.length() + 1)).getAsJsonObject()).toList();
    }

    @Test
    void recordsArriveInBatchesOfAtMostFifty() throws Exception {
        BraderiaHttpClient client = client("key", 1);
        // With a 1-second flush, the 120 sessions are expected to arrive as 50 + 50 + 20.
        for (int i = 0; i < 120; i++) client.recordSession(session(i));
        client.recordEvent(new EventRecord("shop_buy", null, "p", 2.0, Map.of("item", "apple"), "k", 1));
        Await.until(() -> bodies("/v1/ingest/events").size() == 1, 5000);
        List<Integer> sizes = bodies("/v1/ingest/sessions").stream().map(b -> b.getAsJsonArray("batch").size()).toList();
        assertEquals(List.of(50, 50, 20), sizes);
        JsonObject event = bodies("/v1/ingest/events").get(0).getAsJsonArray("batch").get(0).getAsJsonObject();
        assertEquals("apple", event.getAsJsonObject("properties").get("item").getAsString());
        client.shutdown(null);
    }

    @Test
    void rejectedBatchIsDroppedAtOnceAndServerErrorsAreRetried() throws Exception {
        BraderiaHttpClient wrongKey = client("wrong", 1);
        wrongKey.recordSession(session(1));
        // A 401 is expected to empty the queue at once rather than keep the batch for a retry.
        Await.until(() -> warnings.stream().anyMatch(w -> w.contains("HTTP 401; dropping batch")), 3000);
        assertEquals(0, wrongKey.queuedRecords());
        wrongKey.shutdown(null);

        // The next two authorised requests get 503, so the one session body can only arrive within
        // 6 s if the client sends it a third time.
        api.failNext(2);
        BraderiaHttpClient client = client("key", 1);
        client.recordSession(session(2));
        Await.until(() -> bodies("/v1/ingest/sessions").size() == 1, 6000);
        client.shutdown(null);
    }

    @Test
    void licenseIsThePlanOrNullOnAWrongKey() {
        api.setPlan(true, "Pro");
        assertEquals("Pro", client("key", 60).fetchLicense().plan());
        assertTrue(client("key", 60).fetchLicense().premium());
        assertNull(client("wrong", 60).fetchLicense());
    }

    @Test
    void fullQueueDropsOldestAndShutdownFlushesThenSendsLastHeartbeat() throws Exception {
        BraderiaHttpClient client = client("key", 60);
        // The 60-second flush keeps the timer from firing, so MAX_QUEUE + 5 records overflow the
        // queue by exactly 5.
        for (int i = 0; i < BraderiaHttpClient.MAX_QUEUE + 5; i++) client.recordSession(session(i));
        assertEquals(BraderiaHttpClient.MAX_QUEUE, client.queuedRecords());
        assertEquals(5, client.droppedRecordCount());

        client.shutdown(19.5);
        List<JsonObject> sessions = bodies("/v1/ingest/sessions");
        assertEquals(BraderiaHttpClient.MAX_QUEUE / BraderiaHttpClient.MAX_BATCH, sessions.size());
        // A first timestamp of 5 shows that records 0 to 4, the oldest, were the ones dropped.
        assertEquals(5, sessions.get(0).getAsJsonArray("batch").get(0).getAsJsonObject().get("ts").getAsLong());
        String last = api.received().get(api.received().size() - 1);
        // The heartbeat must be the very last request, and it carries the TPS value passed to
        // shutdown.
        assertEquals("/v1/ingest/heartbeat {\"tps\":19.5,\"cleanShutdown\":true}", last);
    }
}
