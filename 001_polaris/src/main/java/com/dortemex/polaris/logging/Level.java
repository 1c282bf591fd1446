package com.dortemex.polaris.logging;

public enum Level {
    ERROR(200),
    WARN(300),
    INFO(400),
    DEBUG(512),
    TRACE(1000),
    NONE(Integer.MAX_VALUE);

    private final int value;

    /**
     * Matches a name case-insensitively or the exact number, e.g. "debug" or "512"; anything else
     * gives INFO. str must not be null.
     */
    public static Level parse(String str) {
        for (Level v : values()) {
            if (str.equalsIgnoreCase(v.name())
                    || str.equals(String.valueOf(v.value))) {
                return v;
            }
        }
        return INFO;
    }

    Level(int value) {
        this.value = value;
    }

    /**
     * Loggable when this threshold is at least the message level: with INFO (400), ERROR (200)
     * passes and DEBUG (512) does not; null counts as INFO. NONE lets nothing pass.
     */
    boolean isLoggable(Level level) {
        return this != NONE && value >= (level == null ? INFO.value : level.value);
    }
}
