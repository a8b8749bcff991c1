package gg.braderia.common;

/**
 * Minimal logging contract the shared client needs; each loader module wires its own logger
 * into one of these.
 */
public interface BraderiaLog {
    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);
}
