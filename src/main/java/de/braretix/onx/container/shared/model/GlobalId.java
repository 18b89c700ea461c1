package de.braretix.onx.container.shared.model;

import java.util.UUID;

/**
 * A globally unique id, wrapping a UUID.
 */
public final class GlobalId {

    private final UUID _value;

    /**
     * Without equals and hashCode, instances compare by identity, even for one UUID.
     */
    private GlobalId(final UUID value) {
        _value = value;
    }

    /**
     * Throws IllegalArgumentException when the text is no UUID.
     */
    public static GlobalId parse(final String text) {
        return new GlobalId(UUID.fromString(text));
    }
}
