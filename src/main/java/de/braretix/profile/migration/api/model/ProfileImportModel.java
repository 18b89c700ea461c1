/*
 * Import request for one profile, bound from JSON through the @JsonCreator constructor; each field
 * mirrors one named property and any of them may be null. Base attributes take only string values,
 * while profile attributes keep whatever value types Jackson produces, such as numbers, lists or
 * nested maps.
 */
package de.braretix.profile.migration.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ProfileImportModel {

    private final @Nullable String _externalId;
    private final @Nullable Map<String, String> _baseAttributes;
    private final @Nullable Map<String, Object> _profileAttributes;
    private final @Nullable List<String> _roles;
    /**
     * Boolean wrapper rather than boolean, so an absent blockUser stays null and is distinct from
     * an explicit false.
     */
    private final @Nullable Boolean _blockUser;

    @JsonCreator
    public ProfileImportModel(
        @JsonProperty("externalId") final @Nullable String externalId,
        @JsonProperty("baseAttributes") final @Nullable Map<String, String> baseAttributes,
        @JsonProperty("profileAttributes") final @Nullable Map<String, Object> profileAttributes,
        @JsonProperty("roles") final @Nullable List<String> roles,
        @JsonProperty("blockUser") final @Nullable Boolean blockUser) {

        _externalId = externalId;
        _baseAttributes = baseAttributes;
        _profileAttributes = profileAttributes;
        // The maps and the list are kept as the references passed in; no copy is made here.
        _roles = roles;
        _blockUser = blockUser;
    }

    public @Nullable String getExternalId() {
        return _externalId;
    }

    public @Nullable Map<String, String> getBaseAttributes() {
        return _baseAttributes;
    }

    public @Nullable Map<String, Object> getProfileAttributes() {
        return _profileAttributes;
    }

    public @Nullable List<String> getRoles() {
        return _roles;
    }

    public @Nullable Boolean getBlockUser() {
        return _blockUser;
    }
}
