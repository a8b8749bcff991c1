package gg.braderia.paper;

import java.util.UUID;

/**
 * Classifies a player as {@code bedrock} (Geyser/Floodgate) or {@code java}. Floodgate gives
 * Bedrock players ids whose most significant 64 bits are zero.
 */
final class PlatformResolver {

    String resolve(UUID playerId) {
        return playerId.getMostSignificantBits() == 0L ? "bedrock" : "java";
    }
}
