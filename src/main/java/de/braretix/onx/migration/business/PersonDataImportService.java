package de.braretix.onx.migration.business;

import com.google.common.collect.ListMultimap;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.impl.PersonImportServiceImpl;
import de.braretix.onx.migration.business.model.ImportStatistics;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Imports persons from another system, identified there by their external ids.
 */
public interface PersonDataImportService
{
    /**
     * Inserts or updates the person known by the external id; a null option means false, a null
     * mode INSERT_AND_UPDATE. The statistics hold one count, or one error for the external id.
     */
    ImportStatistics importPerson(String externalId,
        @Nullable TenantId tenantId,
        Map<String, String> baseAttributes,
        ListMultimap<String, String> profileAttributes,
        Set<String> roles,
        @Nullable Boolean replaceExistingRoles,
        @Nullable Boolean termsAccepted,
        @Nullable Boolean sendMailToNewUser,
        @Nullable Boolean activateNewUser,
        @Nullable Boolean reimportDeletedUser,
        PersonImportServiceImpl.@Nullable PersonImportMode importMode,
        @Nullable Boolean blockUser,
        List<UserGroupId> addedUserGroups,
        List<UserGroupId> removedUserGroups,
        AuthorizationCheckContext authorizationContext);
}
