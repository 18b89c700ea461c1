/*
 * Inbound profile payload bound by Jackson: the @JsonCreator constructor maps each named JSON
 * property to one parameter, and the getters return the stored values unchanged. ProfileForSCIM
 * uses this class as its base, so these seven fields are shared by the inbound and outbound views.
 */
package de.braretix.profile.migration.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public class ProfileFromSCIM {

    private final @Nullable String _externalId;
    private final String _firstName;
    private final String _lastName;
    private final @Nullable String _honorificPrefix;
    private final @Nullable String _honorificSuffix;
    private final String _email;
    private final boolean _active;

    /**
     * With default Jackson settings, a property missing from the JSON arrives as null for the
     * String parameters, including those not marked nullable. It arrives as false for the
     * primitive active flag, so an absent flag and an inactive profile cannot be told apart.
     */
    @JsonCreator
    public ProfileFromSCIM(
        @JsonProperty("externalId") final @Nullable String externalId,
        @JsonProperty("firstName") final String firstName,
        @JsonProperty("lastName") final String lastName,
        @JsonProperty("honorificPrefix") final @Nullable String honorificPrefix,
        @JsonProperty("honorificSuffix") final @Nullable String honorificSuffix,
        @JsonProperty("email") final String email,
        @JsonProperty("active") final boolean active
    ) {
        _externalId = externalId;
        _firstName = firstName;
        _lastName = lastName;
        _honorificPrefix = honorificPrefix;
        _honorificSuffix = honorificSuffix;
        _email = email;
        _active = active;
    }

    public @Nullable String getExternalId() {
        return _externalId;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public @Nullable String getHonorificPrefix() {
        return _honorificPrefix;
    }

    public @Nullable String getHonorificSuffix() {
        return _honorificSuffix;
    }

    public String getEmail() {
        return _email;
    }

    public boolean isActive() {
        return _active;
    }
}
