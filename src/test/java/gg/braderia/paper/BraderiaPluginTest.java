/*
 * Runs the plug-in inside a PaperServer built on a temporary folder, with config.yml written under
 * plugins/Braderia, against a local IngestApi. Tests drive joins, world changes, quits and console
 * commands, then check three things: the request bodies the API received, the replies sent to a
 * console sender, and the messages logged on the "Braderia" logger. The log handler is attached in
 * the constructor, so startup messages are captured. After each test the server is stopped first,
 * then the API is closed and the handler removed.
 */
package gg.braderia.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.braderia.common.Await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.IngestApi;
import stubs.PaperServer;

/** The plug-in as the server stand-in loads it (plugin.yml from the test classpath), against the ingest stand-in. */
class BraderiaPluginTest {

    @TempDir
    Path folder;
    private final IngestApi api = new IngestApi(0, "key");
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * CommandSender has a single method, so this method reference collects every reply into
     * messages.
     */
    private final CommandSender console = messages::add;
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Only the message text is kept; level and parameters are discarded.
     */
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private PaperServer server;

    BraderiaPluginTest() throws Exception {
        Logger.getLogger("Braderia").addHandler(logHandler);
    }

    @AfterEach
    void stop() {
        server.stop();
        api.close();
        Logger.getLogger("Braderia").removeHandler(logHandler);
    }

    /**
     * Overwriting this file and then running "braderia reload" is how the tests change the key,
     * flush interval or world tracking mid-test.
     */
    private void writeConfig(String key, int flushSeconds, boolean trackWorlds) throws Exception {
        Path config = folder.resolve("plugins/Braderia/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "api-key: \"" + key + "\"\napi-base: \"http://127.0.0.1:" + api.port()
                + "\"\nflush-interval-seconds: " + flushSeconds + "\ntrack-worlds: " + trackWorlds + "\n");
    }

    private void start(boolean placeholderApi) throws Exception {
        server = new PaperServer(folder, getClass().getClassLoader(), placeholderApi);
        server.start();
    }

    private String sessions() {
        return String.join("\n", received("/v1/ingest/sessions"));
    }

    /**
     * Unlike bodies in the client test, this keeps the whole "<path> <body>" string.
     */
    private List<String> received(String path) {
        return api.received().stream().filter(r -> r.startsWith(path + " ")).toList();
    }

    private void awaitLog(String text) throws InterruptedException {
        Await.until(() -> log.stream().anyMatch(m -> m.contains(text)), 5000);
    }

    @Test
    void sessionsAreSentWithWorldsPlatformAndNewPlayers() throws Exception {
        writeConfig("key", 1, true);
        start(false);
        String steve = server.join("Steve", null).getUniqueId().toString();
        server.changeWorld("Steve", "world_nether");
        // A UUID whose most significant 64 bits are 0 makes PlatformResolver return "bedrock",
        // which the test then expects in Alex's join record.
        server.join("Alex", new UUID(0, 2535412345678901L));
        server.quit("Steve");
        Await.until(() -> sessions().contains("\"type\":\"leave\""), 5000);
        String batch = sessions();
        // The first sessionId in the batch belongs to Steve's join. A UUID string is 36 characters
        // long, and the same id must reappear on his world change and his leave.
        String session = batch.split("\"sessionId\":\"")[1].substring(0, 36);
        assertTrue(batch.contains("{\"playerId\":\"" + steve + "\",\"username\":\"Steve\",\"type\":\"join\",\"sessionId\":\""
                + session + "\",\"world\":\"world\",\"isNew\":true,\"platform\":\"java\""), batch);
        assertTrue(batch.contains("\"type\":\"join\",\"sessionId\":\"" + session + "\",\"world\":\"world_nether\""), batch);
        assertTrue(batch.contains("\"type\":\"leave\",\"sessionId\":\"" + session + "\",\"world\":\"world_nether\""), batch);
        assertTrue(batch.contains("\"username\":\"Alex\",\"type\":\"join\"") && batch.contains("\"platform\":\"bedrock\""), batch);

        // After reload with track-worlds false, Alex's move to world_the_end must produce no
        // record. Steve's second join must report isNew false.
        writeConfig("key", 1, false);
        server.dispatchCommand(console, "braderia reload");
        server.changeWorld("Alex", "world_the_end");
        server.join("Steve", null);
        Await.until(() -> sessions().contains("\"isNew\":false"), 5000);
        assertFalse(sessions().contains("world_the_end"), sessions());
    }

    @Test
    void stopFlushesQueuedSessionsThenSendsLastHeartbeatWithCappedTps() throws Exception {
        writeConfig("key", 60, true);
        start(false);
        server.join("Steve", null);
        // Asking for 25 TPS is expected to come out as 20.0 in the final heartbeat.
        server.console(console, "tps 25");
        server.stop();
        List<String> all = api.received();
        // The queued session must be flushed just before the last heartbeat, even though the
        // 60-second timer never fired.
        assertTrue(all.get(all.size() - 2).startsWith("/v1/ingest/sessions "), all.toString());
        assertEquals("/v1/ingest/heartbeat {\"tps\":20.0,\"cleanShutdown\":true}", all.get(all.size() - 1));
    }

    @Test
    void commandsShowStateTestTheKeyAndReload() throws Exception {
        // No config is written, so the plug-in must create config.yml itself and log that no key
        // is set.
        start(false);
        assertTrue(Files.exists(folder.resolve("plugins/Braderia/config.yml")));
        awaitLog("No api-key set in config.yml");
        server.dispatchCommand(console, "braderia");
        assertEquals("[Braderia] idle — no api-key configured.", messages.get(0));
        server.dispatchCommand(console, "braderia test");
        assertTrue(messages.contains("[Braderia] No api-key configured — nothing to test."), messages.toString());

        writeConfig("wrong", 5, true);
        server.dispatchCommand(console, "braderia reload");
        awaitLog("could not verify the server key");
        server.dispatchCommand(console, "braderia test");
        // The test reply comes back later, so it is awaited rather than read at once.
        Await.until(() -> messages.stream().anyMatch(m -> m.startsWith("[Braderia] FAILED — could not verify")), 5000);

        writeConfig("key", 5, true);
        server.dispatchCommand(console, "braderia reload");
        assertTrue(messages.contains("[Braderia] Reloaded — connecting to http://127.0.0.1:" + api.port()
                + ". Run /braderia status shortly."), messages.toString());
        awaitLog("Braderia connected — plan=Free");
        server.dispatchCommand(console, "braderia test");
        Await.until(() -> messages.contains("[Braderia] OK — server key valid, plan=Free."), 5000);
        messages.clear();
        server.dispatchCommand(console, "braderia status");
        // Only the first four status lines and the sixth are checked; the fifth is left
        // unasserted.
        assertEquals(List.of("[Braderia] active.", "  api-base: http://127.0.0.1:" + api.port(), "  plan: Free (free)",
                "  online: 0"), messages.subList(0, 4));
        assertEquals("  runtime: Paper/Spigot", messages.get(5));

        server.dispatchCommand(console, "braderia foo");
        assertEquals("[Braderia] Usage: /braderia <status|test|reload>", messages.get(messages.size() - 1));
        // Completion filters by prefix: "re" leaves only reload, and an empty argument gives all
        // three in order.
        assertEquals(List.of("reload"), server.tabComplete(console, "braderia re"));
        assertEquals(List.of("status", "test", "reload"), server.tabComplete(console, "braderia "));
    }

    @Test
    void customEventsNeedAPaidPlanAndExpandPlaceholders() throws Exception {
        writeConfig("key", 1, true);
        // Starting with PlaceholderAPI present lets the paid-plan run below expand %player_name%.
        start(true);
        awaitLog("Braderia connected — plan=Free");
        server.join("Steve", null);
        server.console(console, "track Steve shop_buy 3 item=%player_name%");
        server.console(console, "track - shop_buy");
        assertFalse(BraderiaApi.isPremium());
        // The two track commands are expected to produce exactly one "dropped" log line while the
        // plan is Free.
        assertEquals(1, log.stream().filter(m -> m.startsWith("Custom event 'shop_buy' dropped")).count());
        Await.until(() -> sessions().contains("Steve"), 5000);

        // After reload the plug-in fetches the license again and sees premium; %other% stays
        // unexpanded because only the player tokens are replaced.
        api.setPlan(true, "Pro");
        server.dispatchCommand(console, "braderia reload");
        Await.until(BraderiaApi::isPremium, 5000);
        server.console(console, "track Steve shop_buy 3 item=%player_name% tag=%other%");
        Await.until(() -> received("/v1/ingest/events").size() == 1, 5000);
        String event = received("/v1/ingest/events").get(0);
        assertTrue(event.contains("\"name\":\"shop_buy\",\"playerId\":\"")
                && event.contains("\"value\":3.0,\"properties\":{\"item\":\"Steve\",\"tag\":\"%other%\"}"), event);
    }
}
