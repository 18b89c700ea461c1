package de.braretix.onx.usergroup.model;

import java.util.UUID;

/**
 * Identifies a user group by a UUID.
 */
public final class UserGroupId {

    private final UUID _value;

    /**
     * Instances are created only through fromString, which parses the text into a UUID.
     */
    private UserGroupId(final UUID value) {
        _value = value;
    }

    /**
     * Throws IllegalArgumentException when the text is no UUID.
     */
    public static UserGroupId fromString(final String text) {
        return new UserGroupId(UUID.fromString(text));
    }

    public UUID getValue() {
        return _value;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality and the hash depend only on the UUID. Sets of group ids, such as the ones on
        // DBPerson, rely on this.
        return other instanceof UserGroupId && _value.equals(((UserGroupId) other)._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }
}
