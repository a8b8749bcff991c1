package gg.braderia.common;

import gg.braderia.common.dto.EventRecord;
import gg.braderia.common.dto.LicenseInfo;
import gg.braderia.common.dto.SessionRecord;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;

/**
 * Thread-safe HTTP client for the Braderia ingest API.
 *
 * <p>{@link #recordSession} and {@link #recordEvent} are cheap, non-blocking
 * enqueues. A background scheduler drains the in-memory queues on a fixed
 * cadence and POSTs them as {@code { "batch": [...] }}. Each POST retries with
 * exponential backoff on connect/IO errors and 5xx/429 responses; a batch that
 * cannot be delivered after {@value #MAX_ATTEMPTS} attempts is dropped with a
 * warning rather than growing the queue without bound.
 *
 * <p>Outside of shutdown, network work runs on the scheduler thread, so a slow or
 * dead API endpoint does not block the caller.
 */
public final class BraderiaHttpClient implements EventApi, AutoCloseable {

    /** Maximum records per POST. */
    static final int MAX_BATCH = 50;
    /** Hard cap on the in-memory backlog; oldest entries are discarded beyond this. */
    static final int MAX_QUEUE = 10_000;
    /** Attempts per batch before it is dropped. One initial send + (MAX_ATTEMPTS-1) retries. */
    static final int MAX_ATTEMPTS = 5;
    /** Base for exponential backoff: 500ms, 1s, 2s, 4s, ... */
    private static final long BASE_BACKOFF_MS = 500L;
    /** Connect timeout for the underlying HTTP client. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /** Per-request timeout (TCP + body). */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Bound on each shutdown-time request (final flush and dying heartbeat). Keeps a dead host from
     * blocking disable for {@link #REQUEST_TIMEOUT} per attempt; a request that times out is dropped,
     * which is correct for data that is worthless once the server is down. The drain also stops
     * outright once {@link #SHUTDOWN_BUDGET_NANOS} has elapsed, so a large backlog cannot stall stop
     * either.
     */
    private static final Duration SHUTDOWN_REQUEST_TIMEOUT = Duration.ofSeconds(2);
    /** Total wall-clock budget for the whole shutdown flush. */
    private static final long SHUTDOWN_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final String USER_AGENT = "Braderia-Minecraft/1.0.0";

    private final HttpClient http;
    private final Gson gson = new Gson();
    private final BraderiaLog log;

    private final URI sessionsUri;
    private final URI eventsUri;
    private final URI heartbeatUri;
    private final URI licenseUri;
    private final String authHeader;

    private final ConcurrentLinkedQueue<SessionRecord> sessionQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger sessionQueueSize = new AtomicInteger();
    private final ConcurrentLinkedQueue<EventRecord> eventQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger eventQueueSize = new AtomicInteger();

    // Re-entrancy guard: a flush in progress causes the next scheduled tick to no-op
    // rather than stack up concurrent drains.
    private final AtomicBoolean flushing = new AtomicBoolean(false);
    // Ensures shutdown runs its final flush exactly once even if invoked twice.
    private final AtomicBoolean shutdownStarted = new AtomicBoolean(false);
    // Records discarded because the queue hit MAX_QUEUE (oldest-first eviction).
    private final AtomicLong droppedRecords = new AtomicLong();
    // Once set, the client stops queueing new records and uses short best-effort requests so a dead
    // endpoint cannot hang the drain. The other shutdown fields are written before this flips to true
    // and read by requests issued after it, so the volatile write/read establishes their visibility
    // via happens-before.
    private volatile boolean shuttingDown = false;
    // Absolute deadline (System.nanoTime-based) for everything issued after shutdown() begins; the
    // batch drain stops past it, bounding total shutdown time. Long.MAX_VALUE until then
    // (scheduled ticks before shutdown use REQUEST_TIMEOUT and never drain against it).
    private volatile long shutdownDeadlineNanos = Long.MAX_VALUE;
    // Wall-clock ms of the last completed flush attempt (drain not skipped, not crashed). Exposed via
    // lastFlushEpochMs() so a stalled scheduler can be noticed while data sits in the queue.
    private volatile long lastFlushEpochMs = 0L;
    private final ScheduledExecutorService scheduler;

    public BraderiaHttpClient(String apiBase, String serverKey, int flushIntervalSeconds, BraderiaLog log) {
        // Normalise the base URL so we never produce "//v1/..." Trim a single trailing slash.
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        this.sessionsUri = URI.create(base + "/v1/ingest/sessions");
        this.eventsUri = URI.create(base + "/v1/ingest/events");
        this.heartbeatUri = URI.create(base + "/v1/ingest/heartbeat");
        this.licenseUri = URI.create(base + "/v1/ingest/license");
        // The key is never logged; it only ever leaves the process in the Authorization header.
        this.authHeader = "Bearer " + serverKey;
        this.log = log;

        // Redirects are disabled outright: following a 3xx would forward the transmitted
        // "Authorization: Bearer <server-key>" to whatever host the redirect names, so a
        // compromised or MITM'd endpoint returning "302 Location: https://evil.example" would walk
        // the server key off-host.
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        // A zero or negative interval becomes 1s, since scheduleAtFixedRate rejects a non-positive
        // period.
        long interval = Math.max(1, flushIntervalSeconds);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "braderia-flusher");
            t.setDaemon(true);
            return t;
        });
        // A single-thread executor never overlaps its own ticks. The flushing guard matters for
        // the shutdown flush, which runs on the caller's thread.
        this.scheduler.scheduleAtFixedRate(this::flush, interval, interval, TimeUnit.SECONDS);
    }

    // ----- EventApi -----

    @Override
    public void recordSession(SessionRecord record) {
        if (record == null || shuttingDown) return;
        enqueue(sessionQueue, sessionQueueSize, record);
    }

    @Override
    public void recordEvent(EventRecord record) {
        if (record == null || shuttingDown) return;
        enqueue(eventQueue, eventQueueSize, record);
    }

    /**
     * Sends a heartbeat. Unlike session/event records this is NOT queued: it is posted directly
     * (with retries) on the scheduler so the calling thread never blocks on the network.
     */
    @Override
    public void sendHeartbeat(Double tps, Integer playersOnline, Integer maxPlayers, Boolean cleanShutdown) {
        final String body = gson.toJson(heartbeatBody(tps, playersOnline, maxPlayers, cleanShutdown));
        // The scheduler may already be shut down, so send inline with the budget-clamped timeout.
        if (shuttingDown) {
            // The scheduler is stopping; a quick best-effort beat on the calling thread instead.
            postOnce(heartbeatUri, body, shutdownRequestTimeout());
            return;
        }
        try {
            // This shares the single scheduler thread with flush and license refresh. With up to
            // 7.5s of backoff, a failing heartbeat delays the next flush tick.
            scheduler.execute(() -> postWithRetry(heartbeatUri, body));
        } catch (RejectedExecutionException ignored) {
            // Scheduler already shut down — drop the heartbeat silently.
        }
    }

    private <T> void enqueue(ConcurrentLinkedQueue<T> queue,
                             AtomicInteger size,
                             T item) {
        queue.add(item);
        // The counter exists because ConcurrentLinkedQueue.size() walks the whole queue. The add
        // and the increment are not atomic together, so the counter can briefly disagree with the
        // contents.
        int after = size.incrementAndGet();
        // If we've exceeded the cap, shed the oldest entries to keep memory bounded.
        while (after > MAX_QUEUE) {
            T dropped = queue.poll();
            // Another thread already took the entries, so stop shedding.
            if (dropped == null) {
                break;
            }
            after = size.decrementAndGet();
            long total = droppedRecords.incrementAndGet();
            // Logs on the 1st, 1001st, 2001st drop and so on, so a long outage produces one
            // warning per thousand lost records.
            if (total % 1000 == 1) {
                log.warn("Braderia queue full (" + MAX_QUEUE + "); dropped " + total + " oldest record(s) so far. Is the API reachable?");
            }
        }
    }

    /** One flush tick: drain sessions then events into batches. Guarded against re-entry. */
    private void flush() {
        if (!flushing.compareAndSet(false, true)) {
            return; // previous tick still running; skip rather than stack up concurrent drains
        }
        try {
            drainAndSend(sessionQueue, sessionQueueSize, sessionsUri);
            drainAndSend(eventQueue, eventQueueSize, eventsUri);
            // Set only when both drains finish without throwing, even if individual batches were
            // dropped.
            this.lastFlushEpochMs = System.currentTimeMillis();
        } catch (Throwable t) {
            // A throwable escaping the scheduled task would make ScheduledExecutorService cancel the
            // periodic flush for good. Log and exit cleanly; the next scheduled tick runs normally.
            log.warn("Braderia flush failed unexpectedly", t);
        } finally {
            // Cleared in finally so a thrown drain does not block every later tick.
            flushing.set(false);
        }
    }

    /** Snapshot of unsent backlog size — sessions + events combined. */
    public int queuedRecords() {
        // Two separate reads, so the sum is not an atomic snapshot.
        return sessionQueueSize.get() + eventQueueSize.get();
    }

    /** Total records ever dropped because the queue hit MAX_QUEUE (oldest-first eviction). */
    public long droppedRecordCount() {
        return droppedRecords.get();
    }

    /** Millisecond timestamp of the last completed flush tick (0 if none has completed yet). */
    public long lastFlushEpochMs() {
        return lastFlushEpochMs;
    }

    private <T> void drainAndSend(ConcurrentLinkedQueue<T> queue,
                                  AtomicInteger size,
                                  URI uri) {
        while (!queue.isEmpty()) {
            // Stop draining once shutdown's deadline passes; whatever remains is dropped rather than
            // pinning the stopping thread on a dead host.
            if (shuttingDown && System.nanoTime() > shutdownDeadlineNanos) {
                log.warn("Braderia shutdown flush budget exhausted; " + size.get() + " record(s) dropped.");
                return;
            }
            List<T> batch = new ArrayList<>(MAX_BATCH);
            T next;
            while (batch.size() < MAX_BATCH && (next = queue.poll()) != null) {
                // Decrement once per polled item so the counter matches what was removed.
                size.decrementAndGet();
                batch.add(next);
            }
            // Another thread may empty the queue between isEmpty and poll.
            if (batch.isEmpty()) {
                return;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("batch", batch);
            postWithRetry(uri, gson.toJson(body));
        }
    }

    /**
     * POST a JSON body with bounded retries. Retries on connect/IO failures and on 5xx / 429
     * responses. Returns true on a 2xx; on a 4xx (auth/validation) it fails fast — retrying a
     * malformed or rejected batch will never succeed. Exhausting all attempts drops the batch.
     */
    private boolean postWithRetry(URI uri, String jsonBody) {
        // During shutdown there is no time to back off and retry on a dead host; one best-effort
        // attempt with a short timeout is all we can afford on the stopping thread.
        int maxAttempts = shuttingDown ? 1 : MAX_ATTEMPTS;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            Duration timeout = shuttingDown ? shutdownRequestTimeout() : REQUEST_TIMEOUT;
            Integer status = postOnce(uri, jsonBody, timeout);
            // A null status, meaning an IO error or interrupt, falls through to the backoff like a
            // 5xx or 429.
            if (status != null) {
                if (status >= 200 && status < 300) {
                    return true;
                }
                // 4xx other than 429 is not retryable — bad key, bad payload, or gone.
                if (status != 429 && status < 500) {
                    log.warn("Braderia API rejected request to " + uri.getPath()
                            + " with HTTP " + status + "; dropping batch. Check your api-key.");
                    return false;
                }
            }
            if (attempt < maxAttempts) {
                // Backoff doubles per attempt: 500ms, 1000ms, 2000ms, 4000ms. There is no sleep
                // after the last attempt, so at most 7.5s of sleep per batch.
                long backoff = BASE_BACKOFF_MS * (1L << (attempt - 1));
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // When interrupted, the batch is dropped and the interrupt flag is kept for
                    // the caller.
                    return false;
                }
            }
        }
        log.warn("Braderia API unreachable after " + maxAttempts + " attempt(s) to " + uri.getPath() + "; dropping batch.");
        return false;
    }

    /** The shutdown request timeout, clamped to time remaining in the overall shutdown budget. */
    private Duration shutdownRequestTimeout() {
        long remaining = shutdownDeadlineNanos - System.nanoTime();
        long timeoutMs = remaining <= 0 ? 0 : TimeUnit.NANOSECONDS.toMillis(remaining);
        // Keeps each shutdown timeout between 100ms and 2s, and never longer than what remains of
        // the budget. With 4s left the request gets 2000ms, with 700ms left it gets 700ms, and
        // past the deadline it still gets 100ms. The floor matters because HttpRequest rejects a
        // zero or negative timeout.
        timeoutMs = Math.max(100, Math.min(SHUTDOWN_REQUEST_TIMEOUT.toMillis(), timeoutMs));
        return Duration.ofMillis(timeoutMs);
    }

    /** Single POST attempt. Returns the HTTP status, or null on an IO error (treated as retryable). */
    private Integer postOnce(URI uri, String jsonBody, Duration timeout) {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .header("User-Agent", USER_AGENT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        try {
            // Only the status code is used, so the response body is discarded.
            HttpResponse<Void> resp = http.send(request, HttpResponse.BodyHandlers.discarding());
            return resp.statusCode();
        } catch (IOException e) {
            // Connect refused, DNS failure, or request timeout — the API is unreachable.
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Schedules a periodic refresh of {@code /v1/ingest/license} into {@code state}.
     * Runs immediately, then every 10 minutes.
     */
    public void scheduleLicenseRefresh(LicenseState state) {
        // Runs on the flusher thread, so a slow fetch of up to 10s delays flushing. Once shutdown
        // has run, the scheduler throws RejectedExecutionException here. Each call adds another
        // refresher.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                LicenseInfo info = fetchLicense();
                // info is null on any non-2xx or network failure, and it is passed to update
                // unchanged.
                state.update(info);
            } catch (Throwable t) {
                // Swallow rogue throwables so this scheduled refresher never cancels itself.
                log.warn("Braderia license refresh failed", t);
            }
        }, 0, 10, java.util.concurrent.TimeUnit.MINUTES);
    }

    /** Fetches the current license state directly. Returns null on a non-2xx status or network failure. */
    public LicenseInfo fetchLicense() {
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(licenseUri)
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", authHeader)
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
        try {
            java.net.http.HttpResponse<String> resp = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                return null;
            }
            // A malformed body makes Gson throw an unchecked exception that is not caught here. An
            // empty body yields null.
            return gson.fromJson(resp.body(), LicenseInfo.class);
        } catch (java.io.IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Graceful shutdown. Cancels the periodic flusher, performs one final synchronous flush so
     * buffered session-ends and events reach the API before the JVM exits, then sends a dying
     * heartbeat carrying the final TPS and {@code cleanShutdown: true} so the dashboard can tell a
     * deliberate stop from a crash. Idempotent. Safe to call from the plugin's disable hook.
     *
     * @param finalTps optional last-measured TPS to attach to the dying heartbeat (may be null)
     */
    public void shutdown(Double finalTps) {
        // A second call, including close() after shutdown(), returns here without doing anything.
        if (!shutdownStarted.compareAndSet(false, true)) {
            return;
        }
        // Budget the whole drain before anything else runs; postWithRetry/postOnce read these.
        shutdownDeadlineNanos = System.nanoTime() + SHUTDOWN_BUDGET_NANOS;
        // Stop accepting new records and detach from the scheduler thread FIRST, so no new session or
        // event can be enqueued onto a queue the final drain is walking.
        shuttingDown = true;
        scheduler.shutdownNow();
        try {
            // shutdownNow interrupts a tick that is still running, which cuts short its retry
            // sleep and drops that batch. The 5s budget was started before this wait, so these
            // 1.5s count inside it.
            scheduler.awaitTermination(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Final flush on the calling thread — bounded by SHUTDOWN_BUDGET_NANOS in drainAndSend,
        // so a stalled host cannot wedge stop.
        flush();

        // Dying heartbeat so the dashboard immediately shows the backend stopped rather than waiting
        // out the lag window.
        postOnce(heartbeatUri,
                gson.toJson(heartbeatBody(finalTps, null, null, Boolean.TRUE)),
                shutdownRequestTimeout());
    }

    /** Implements {@link AutoCloseable}; equivalent to {@code shutdown(null)}. */
    @Override
    public void close() {
        shutdown(null);
    }

    /**
     * LinkedHashMap keeps the key order tps, playersOnline, maxPlayers, cleanShutdown. Null
     * arguments are left out of the JSON rather than sent as null.
     */
    private static Map<String, Object> heartbeatBody(Double tps, Integer playersOnline, Integer maxPlayers, Boolean cleanShutdown) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (tps != null) body.put("tps", tps);
        if (playersOnline != null) body.put("playersOnline", playersOnline);
        if (maxPlayers != null) body.put("maxPlayers", maxPlayers);
        if (cleanShutdown != null) body.put("cleanShutdown", cleanShutdown);
        return body;
    }
}
