package de.braretix.onx.common.shared.model;

/**
 * The numeric database id of a person, on the person side; the same number as its ProfileId.
 */
public final class PersonId {

    private final long _value;

    public PersonId(final long value) {
        _value = value;
    }

    /**
     * Conversions keep the number: PersonId 42 becomes ProfileId 42 and back.
     */
    public static PersonId valueOf(final ProfileId profileId) {
        return new PersonId(profileId.getValue());
    }

    public ProfileId asProfileId() {
        return new ProfileId(_value);
    }

    public long getValue() {
        return _value;
    }

    @Override
    public boolean equals(final Object other) {
        // Never equal to a ProfileId of the same number; convert first.
        return other instanceof PersonId && _value == ((PersonId) other)._value;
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
