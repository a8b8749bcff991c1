package gg.braderia.common;

import java.util.UUID;

/**
 * Handle for a single player session: the session id, the in-memory join
 * timestamp and the world the player was last seen in.
 */
public final class SessionHandle {

    private final UUID sessionId;
    private final long joinedAtMs;
    // Mutable so the "last seen in" world can be updated without re-creating the handle.
    // Volatile so reads from other threads see the latest write.
    private volatile String world;

    public SessionHandle(UUID sessionId, long joinedAtMs, String world) {
        this.sessionId = sessionId;
        this.joinedAtMs = joinedAtMs;
        this.world = world;
    }

    public UUID sessionId() { return sessionId; }

    public long joinedAtMs() { return joinedAtMs; }

    public String world() { return world; }

    /** Update the last-seen-in world (e.g. when the player crosses dimensions). */
    public void world(String world) { this.world = world; }
}
