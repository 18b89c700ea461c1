package de.braretix.onx.container.shared.model;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Identifies a tenant by a non-empty name; written to JSON as that plain string.
 */
public final class TenantId {

    private final String _value;

    private TenantId(final String value) {
        // Rejects null and empty text with IllegalArgumentException; blank text such as a single
        // space passes.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "A tenant id must not be empty");
        _value = value;
    }

    /**
     * Lets Spring bind request parameters of this type from their text.
     */
    public static TenantId valueOf(final String value) {
        return new TenantId(value);
    }

    @JsonValue
    public String getValue() {
        return _value;
    }

    @Override
    public boolean equals(final Object other) {
        // Case-sensitive: names differing only in case are different tenants.
        return other instanceof TenantId && _value.equals(((TenantId) other)._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @Override
    public String toString() {
        return _value;
    }
}
