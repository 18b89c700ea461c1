/*
 * Request body for importing one profile together with the options that steer the import. Jackson
 * builds it through the @JsonCreator constructor, matching each JSON property name to one
 * parameter. The nested profile object is itself bound as a ProfileImportModel. Every option is a
 * nullable reference, so a request can leave any of them unset, and the getters return them
 * exactly as stored.
 */
package de.braretix.profile.migration.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.onx.migration.business.impl.PersonImportServiceImpl;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class SingleProfileImportModel {

    /**
     * Not marked nullable, yet a request without a profile property still yields null here,
     * because the constructor does not check it.
     */
    private final ProfileImportModel _profile;
    private final @Nullable Boolean _termsAccepted;
    private final @Nullable Boolean _replaceExistingRoles;
    private final @Nullable Boolean _sendMailToNewUser;
    private final @Nullable Boolean _activateNewUser;
    private final @Nullable Boolean _reimportDeletedUser;
    /**
     * The import mode type is nested in PersonImportServiceImpl, so this API model depends on that
     * service class, and the JSON value must be one Jackson can convert to that type.
     */
    private final PersonImportServiceImpl.@Nullable PersonImportMode _importMode;
    /**
     * Group memberships to add and to remove arrive as two separate lists; the constructor neither
     * copies them nor checks whether a name appears in both.
     */
    private final @Nullable List<String>
        _addedUserGroupMemberships;
    private final @Nullable List<String>
        _removedUserGroupMemberships;

    @JsonCreator
    public SingleProfileImportModel(
        @JsonProperty("profile") final ProfileImportModel profile,
        @JsonProperty("termsAccepted") final @Nullable Boolean termsAccepted,
        @JsonProperty("replaceExistingRoles") final @Nullable Boolean replaceExistingRoles,
        @JsonProperty("sendMailToNewUser") final @Nullable Boolean sendMailToNewUser,
        @JsonProperty("activateNewUser") final @Nullable Boolean activateNewUser,
        @JsonProperty("reimportDeletedUser") final @Nullable Boolean reimportDeletedUser,
        @JsonProperty("importMode") final PersonImportServiceImpl.@Nullable PersonImportMode importMode,
        @JsonProperty("addedUserGroupMemberships") final @Nullable List<String> addedUserGroupMemberships,
        @JsonProperty("removedUserGroupMemberships") final @Nullable List<String> removedUserGroupMemberships) {

        // The assignments follow a different order than the field declarations, which has no
        // effect because each one is independent.
        _profile = profile;
        _termsAccepted = termsAccepted;
        _replaceExistingRoles = replaceExistingRoles;
        _sendMailToNewUser = sendMailToNewUser;
        _importMode = importMode;
        _activateNewUser = activateNewUser;
        _reimportDeletedUser = reimportDeletedUser;
        _addedUserGroupMemberships = addedUserGroupMemberships;
        _removedUserGroupMemberships = removedUserGroupMemberships;
    }

    public ProfileImportModel getProfile() {
        return _profile;
    }

    public @Nullable Boolean getTermsAccepted() {
        return _termsAccepted;
    }

    public @Nullable Boolean getReplaceExistingRoles() {
        return _replaceExistingRoles;
    }

    public @Nullable Boolean getSendMailToNewUser() {
        return _sendMailToNewUser;
    }

    public PersonImportServiceImpl.@Nullable PersonImportMode getImportMode() {
        return _importMode;
    }

    public @Nullable Boolean getActivateNewUser() {
        return _activateNewUser;
    }

    public @Nullable Boolean getReimportDeletedUser() {
        return _reimportDeletedUser;
    }

    public @Nullable List<String> getAddedUserGroupMemberships() {
        return _addedUserGroupMemberships;
    }

    public @Nullable List<String> getRemovedUserGroupMemberships() {
        return _removedUserGroupMemberships;
    }
}
