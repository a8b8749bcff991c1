package gg.braderia.common;

import gg.braderia.common.dto.EventRecord;
import gg.braderia.common.dto.SessionRecord;

/**
 * Submission API for session records, events and heartbeats. Implemented by
 * {@link BraderiaHttpClient}, which batches and flushes them to the ingest API.
 */
public interface EventApi {
    void recordSession(SessionRecord session);

    void recordEvent(EventRecord event);

    void sendHeartbeat(Double tps, Integer playersOnline, Integer maxPlayers, Boolean cleanShutdown);
}
