package de.braretix.onx.common.shared.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The numeric database id of a person, as the profile API shows it; written to JSON as a plain
 * number.
 */
public final class ProfileId {

    private final long _value;

    public ProfileId(final long value) {
        _value = value;
    }

    /**
     * Lets Spring bind path variables and request parameters of this type from their text.
     */
    public static ProfileId valueOf(final String value) {
        // Throws NumberFormatException for text that is not a long, for example "12a" or
        // "9223372036854775808".
        return new ProfileId(Long.parseLong(value));
    }

    @JsonValue
    public long getValue() {
        return _value;
    }

    @Override
    public boolean equals(final Object other) {
        // Never equal to a PersonId of the same number.
        return other instanceof ProfileId && _value == ((ProfileId) other)._value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(_value);
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
