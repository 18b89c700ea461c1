/*
 * Exposes a POST endpoint that imports one profile. It checks the external ID, turns the request
 * model into the plain collections that PersonDataImportService.importPerson expects, and calls it
 * with the caller's tenant and authorization context. Nullable inputs (base attributes, roles,
 * profile attributes and both group membership lists) become empty collections before the call.
 * The returned ImportStatistics are condensed into a ProfileImportResult: the result type comes
 * from the insert, update and skipped counts. For results other than inserted or updated, the
 * error recorded for this external ID is mapped onto the API's error enum through a small mutable
 * holder class.
 */
package de.braretix.profile.migration.api.controller;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.common.AuthorizedContext;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.PersonDataImportService;
import de.braretix.onx.migration.business.model.ImportStatistics;
import de.braretix.onx.usergroup.model.UserGroupId;
import de.braretix.profile.migration.api.exception.IllegalArgumentApiException;
import de.braretix.profile.migration.api.model.ProfileImportModel;
import de.braretix.profile.migration.api.model.ProfileImportResult;
import de.braretix.profile.migration.api.model.SingleProfileImportModel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/profile-migration/api/v1/import")
public class ProfileImportController
{
    /**
     * Set once by the constructor; it performs the actual person import and returns the statistics
     * this controller interprets.
     */
    private final PersonDataImportService _personDataImportService;

    @Autowired
    public ProfileImportController(final PersonDataImportService personDataImportService)
    {
        _personDataImportService = personDataImportService;
    }

    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    @Operation(description = "import a single profile")
    @ApiResponses(
        value = { @ApiResponse(responseCode = "200", description = "success - returns profile data"),
                  @ApiResponse(responseCode = "404", description = "error - profile not found"),
                  @ApiResponse(responseCode = "400", description = "error - invalid id"),
                  @ApiResponse(responseCode = "500", description = "fatal error - some internal error") })
    public ProfileImportResult importProfile(final @RequestBody SingleProfileImportModel importModel,
        final @AuthorizedContext AuthorizationCheckContext authorizationContext)
    {
        final ProfileImportModel profile = importModel.getProfile();
        final String externalId = profile.getExternalId();
        // Null and empty both count as missing, and nothing is imported.
        // ProfileMigrationApiControllerAdvice turns IllegalArgumentApiException into a 400
        // response carrying this message.
        if (Strings.isNullOrEmpty(externalId))
        {
            throw new IllegalArgumentApiException("No external ID provided");
        }
        // The tenant is taken from the authorization context rather than from the request body.
        final TenantId tenantId = authorizationContext.getTenantId();
        // A null base attribute map becomes an empty immutable map.
        final Map<String, String> staticAttributes = MoreObjects.firstNonNull(profile.getBaseAttributes(), ImmutableMap.of());

        final List<String> rolesList = profile.getRoles();
        // Copying into an ImmutableSet drops duplicate role names and keeps first-seen order; a
        // null list becomes an empty set.
        final ImmutableSet<String> roles = rolesList != null ? ImmutableSet.copyOf(rolesList) : ImmutableSet.of();

        final ListMultimap<String, String> dynamicAttributes = createDynamicAttributesMap(profile.getProfileAttributes());

        final List<UserGroupId> addedUserGroups = toUserGroupIds(importModel.getAddedUserGroupMemberships());
        final List<UserGroupId> removedUserGroups = toUserGroupIds(importModel.getRemovedUserGroupMemberships());

        // The profile's own block flag is passed alongside the request-level flags, and only the
        // returned statistics are read back to build the response.
        final ImportStatistics statistics = _personDataImportService.importPerson(externalId,
            tenantId,
            staticAttributes,
            dynamicAttributes,
            roles,
            importModel.getReplaceExistingRoles(),
            importModel.getTermsAccepted(),
            importModel.getSendMailToNewUser(),
            importModel.getActivateNewUser(),
            importModel.getReimportDeletedUser(),
            importModel.getImportMode(),
            profile.getBlockUser(),
            addedUserGroups,
            removedUserGroups,
            authorizationContext);
        return createProfileImportResult(statistics, externalId);
    }

    /**
     * Checks the counts in a fixed priority: inserts, then updates, then skips. Statistics with
     * insertCount 1 and skippedCount 1 therefore yield INSERTED. When none of the three counts is
     * above zero, the result is ERROR.
     */
    private ProfileImportResult.ProfileImportResultType convertToResultType(final ImportStatistics statistics)
    {
        if (statistics.getInsertCount() > 0)
        {
            return ProfileImportResult.ProfileImportResultType.INSERTED;
        }
        else if (statistics.getUpdateCount() > 0)
        {
            return ProfileImportResult.ProfileImportResultType.UPDATED;
        }
        else if (statistics.getSkippedCount() > 0)
        {
            return ProfileImportResult.ProfileImportResultType.SKIPPED;
        }
        return ProfileImportResult.ProfileImportResultType.ERROR;
    }

    /**
     * Walks every (error type, external ID) entry and keeps the type of the last entry whose ID
     * equals this import's external ID. With no matching entry, the holder's UNKNOWN default is
     * returned. Example: entries (MISSING_EMAIL, "a") and (EXCEPTION, "b") with externalId "a"
     * give MISSING_EMAIL.
     */
    private ProfileImportResult.ProfileImportErrorType convertToErrorType(final ImportStatistics statistics,
        final String externalId)
    {
        final ImmutableListMultimap<ImportStatistics.ImportErrorType, String> importErrors = statistics.getErrors();

        // A holder object is needed because the lambda below can only capture effectively final
        // locals, so it cannot reassign a local variable.
        final MutableImportErrorType mutableErrorType = new MutableImportErrorType();

        importErrors.forEach((errorType, errorExternalId) ->
        {
            if (Objects.equals(errorExternalId, externalId))
            {
                mutableErrorType.setErrorType(errorType);
            }
        });

        return mutableErrorType.getErrorType();
    }

    /**
     * Successful inserts and updates carry a null error type, and no error lookup is done for
     * them. SKIPPED and ERROR results look up the error entry recorded for this external ID.
     */
    private ProfileImportResult createProfileImportResult(final ImportStatistics statistics, final String externalId)
    {
        final ProfileImportResult.ProfileImportResultType resultType = convertToResultType(statistics);

        if (resultType == ProfileImportResult.ProfileImportResultType.INSERTED
            || resultType == ProfileImportResult.ProfileImportResultType.UPDATED)
        {
            return new ProfileImportResult(resultType,
                null);
        }

        final ProfileImportResult.ProfileImportErrorType errorType = convertToErrorType(statistics, externalId);

        return new ProfileImportResult(resultType, errorType);
    }

    /**
     * Flattens the loosely typed profile attributes into name-to-values pairs. A String value
     * becomes one entry, a null value becomes one null entry, and a List adds one entry per
     * element in list order. Example: {"city": "X", "langs": ["de", "en"]} gives city→[X] and
     * langs→[de, en]. Any other value type, or a list element that is not a String (null
     * included), throws IllegalArgumentApiException, which the advice answers with 400.
     */
    private ListMultimap<String, String> createDynamicAttributesMap(final @Nullable Map<String, Object> dynamicAttributes)
    {
        final ArrayListMultimap<String, String> multimap = ArrayListMultimap.create();

        // A null or empty input yields an empty mutable multimap rather than null.
        if (dynamicAttributes == null || dynamicAttributes.isEmpty())
        {
            return multimap;
        }

        dynamicAttributes.forEach((attributeName, attributeValues) ->
        {
            if (attributeValues instanceof String || attributeValues == null)
            {
                // The explicit null check is needed because instanceof is false for null;
                // ArrayListMultimap accepts the null value.
                multimap.put(attributeName, (String) attributeValues);
            }
            else if (attributeValues instanceof List)
            {
                ((List<?>) attributeValues).forEach(attributeValue ->
                {
                    if (attributeValue instanceof String)
                    {
                        multimap.put(attributeName, (String) attributeValue);
                    }
                    else
                    {
                        // A null list element is reported with the type text "null".
                        throw new IllegalArgumentApiException("unexpected value of type "
                            + (attributeValue == null ? null : attributeValue.getClass()));
                    }
                });
            }
            else
            {
                throw new IllegalArgumentApiException("unexpected value of type " + attributeValues.getClass());
            }
        });

        return multimap;
    }

    /**
     * A null list becomes empty. Each string is converted by UserGroupId.fromString in turn, so
     * the result has the same size and order as the input.
     */
    private List<UserGroupId> toUserGroupIds(final @Nullable List<String> uuids)
    {
        final List<String> nonnullList = MoreObjects.firstNonNull(uuids, ImmutableList.of());
        return nonnullList.stream()
            .map(UserGroupId::fromString)
            .collect(Collectors.toList());
    }

    /**
     * Mutable holder written from the lambda in convertToErrorType; it starts at UNKNOWN and keeps
     * the last value set.
     */
    private static final class MutableImportErrorType
    {
        private ProfileImportResult.ProfileImportErrorType _errorType = ProfileImportResult.ProfileImportErrorType.UNKNOWN;

        public ProfileImportResult.ProfileImportErrorType getErrorType()
        {
            return _errorType;
        }

        /**
         * Translates the import service's error type to the API constant of the same name; null
         * resets the held value to UNKNOWN.
         */
        public void setErrorType(final ImportStatistics.@Nullable ImportErrorType errorType)
        {
            if (errorType == null)
            {
                _errorType = ProfileImportResult.ProfileImportErrorType.UNKNOWN;
                return;
            }

            switch (errorType)
            {
                case MISSING_EXTERNAL_ID:
                    _errorType = ProfileImportResult.ProfileImportErrorType.MISSING_EXTERNAL_ID;
                    break;
                case MISSING_EMAIL:
                    _errorType = ProfileImportResult.ProfileImportErrorType.MISSING_EMAIL;
                    break;
                case MISSING_FIRSTNAME:
                    _errorType = ProfileImportResult.ProfileImportErrorType.MISSING_FIRSTNAME;
                    break;
                case MISSING_LASTNAME:
                    _errorType = ProfileImportResult.ProfileImportErrorType.MISSING_LASTNAME;
                    break;
                case INVALID_INTERNAL_ID:
                    _errorType = ProfileImportResult.ProfileImportErrorType.INVALID_INTERNAL_ID;
                    break;
                case EXCEPTION:
                    _errorType = ProfileImportResult.ProfileImportErrorType.EXCEPTION;
                    break;
                case DELETED_IN_JUST:
                    _errorType = ProfileImportResult.ProfileImportErrorType.DELETED_IN_JUST;
                    break;
                case INVALID_TENANT_ID:
                    _errorType = ProfileImportResult.ProfileImportErrorType.INVALID_TENANT_ID;
                    break;
                // Any other constant leaves the previously held value in place, which stays
                // UNKNOWN unless an earlier matching entry set something.
                default:
                    break;
            }
        }
    }
}
