package gg.braderia.common.dto;

import java.util.Map;

/**
 * A custom analytics event. {@code properties} is an open key/value bag.
 */
public record EventRecord(
        String name,
        String category,
        String playerId,
        Double value,
        Map<String, Object> properties,
        String idempotencyKey,
        long ts
) {}
