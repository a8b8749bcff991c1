package gg.braderia.common;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

/** Polls a condition until it holds, failing the test after {@code millis}. */
public final class Await {

    private Await() {}

    public static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails only after a failed check, so a wait may overrun millis by about one 50 ms
            // sleep.
            if (System.currentTimeMillis() > deadline) fail("condition not met within " + millis + " ms");
            Thread.sleep(50);
        }
    }
}
