package gg.braderia.common.dto;

/**
 * One player session event (join / leave / world switch). {@code type} is
 * {@code join} or {@code leave}.
 */
public record SessionRecord(
        String playerId,
        String username,
        String type,
        String sessionId,   // UUID string
        String world,
        Boolean isNew,
        String platform,
        long ts
) {
    public static final String TYPE_JOIN = "join";
    public static final String TYPE_LEAVE = "leave";

    public static SessionRecord of(final String playerId, final String username,
                                   final String type, final String sessionId,
                                   final String world, final long ts) {
        return new SessionRecord(playerId, username, type, sessionId, world, null, null, ts);
    }
}
