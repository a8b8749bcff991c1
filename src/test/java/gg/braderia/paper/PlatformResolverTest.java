package gg.braderia.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlatformResolverTest {

    @Test
    void floodgateIdsAreBedrockAndOthersJava() {
        PlatformResolver resolver = new PlatformResolver();
        assertEquals("bedrock", resolver.resolve(new UUID(0L, 2535412345678901L)));
        assertEquals("java", resolver.resolve(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes())));
    }
}
