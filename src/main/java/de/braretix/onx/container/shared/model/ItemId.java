package de.braretix.onx.container.shared.model;

/**
 * A numeric item id.
 */
public final class ItemId {

    private final long _value;

    private ItemId(final long value) {
        _value = value;
    }

    /**
     * Throws NumberFormatException (an IllegalArgumentException) when the text is no number.
     */
    public static ItemId parse(final String text) {
        // A sign is accepted, so "-5" gives a negative id and "+5" gives 5.
        return new ItemId(Long.parseLong(text));
    }
}
