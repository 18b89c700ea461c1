/*
 * Imports one externally identified person per call and reports the outcome in a fresh
 * ImportStatistics. The external id is resolved to a stored person through PersonImportMappingDAO,
 * and tenant, deletion and mode checks then decide whether to stop with an error, skip or go on.
 * The given attributes, roles, profile attributes and user groups are applied to the loaded person
 * or a new DBPerson, which PersonService.savePerson then writes. Only for a new person is the id
 * mapping stored, the mapping and tenant membership published and, on request, a welcome mail
 * sent. Any RuntimeException along the way is logged and recorded as an EXCEPTION error.
 */
package de.braretix.onx.migration.business.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.PersonDataImportService;
import de.braretix.onx.migration.business.model.ImportMethod;
import de.braretix.onx.migration.business.model.ImportStatistics;
import de.braretix.onx.migration.business.model.ImportStatistics.ImportErrorType;
import de.braretix.onx.migration.integration.persistence.PersonImportMappingDAO;
import de.braretix.onx.person.business.PersonExternalIdPublisher;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * Imports one person at a time into the same store that the SCIM endpoints use, found again
 * through its external id mapping.
 */
@Service
public class PersonImportServiceImpl implements PersonDataImportService
{
    private static final Logger LOG = LoggerFactory.getLogger(PersonImportServiceImpl.class);

    /**
     * Chooses which persons a call may touch: INSERT_ONLY skips persons found through their
     * mapping, UPDATE_ONLY skips external ids without one, and INSERT_AND_UPDATE, the default for
     * a null mode, skips neither.
     */
    public enum PersonImportMode
    {
        INSERT_AND_UPDATE,
        INSERT_ONLY,
        UPDATE_ONLY
    }

    private final PersonService _personService;
    private final PersonImportMappingDAO _importMappingDAO;
    private final PersonExternalIdPublisher _personExternalIdPublisher;
    private final JavaMailSender _mailSender;
    /**
     * The import date of each new mapping is read from this clock rather than from the system time
     * directly.
     */
    private final Clock _clock;

    public PersonImportServiceImpl(final PersonService personService,
        final PersonImportMappingDAO importMappingDAO,
        final PersonExternalIdPublisher personExternalIdPublisher,
        final JavaMailSender mailSender,
        final Clock clock)
    {
        _personService = personService;
        _importMappingDAO = importMappingDAO;
        _personExternalIdPublisher = personExternalIdPublisher;
        _mailSender = mailSender;
        _clock = clock;
    }

    @Override
    public ImportStatistics importPerson(final String externalId,
        final @Nullable TenantId tenantId,
        final Map<String, String> baseAttributes,
        final ListMultimap<String, String> profileAttributes,
        final Set<String> roles,
        final @Nullable Boolean replaceExistingRoles,
        final @Nullable Boolean termsAccepted,
        final @Nullable Boolean sendMailToNewUser,
        final @Nullable Boolean activateNewUser,
        final @Nullable Boolean reimportDeletedUser,
        final @Nullable PersonImportMode importMode,
        final @Nullable Boolean blockUser,
        final List<UserGroupId> addedUserGroups,
        final List<UserGroupId> removedUserGroups,
        final AuthorizationCheckContext authorizationContext)
    {
        final ImportStatistics statistics = new ImportStatistics();
        try
        {
            // Both checks run before any lookup, so a call without an external id or tenant reads
            // and writes nothing.
            if (Strings.isNullOrEmpty(externalId))
            {
                return error(statistics, ImportErrorType.MISSING_EXTERNAL_ID, externalId);
            }
            if (tenantId == null)
            {
                return error(statistics, ImportErrorType.INVALID_TENANT_ID, externalId);
            }
            // A mapping whose person row no longer exists gives INVALID_INTERNAL_ID; getPersonById
            // also returns deleted persons, which lets the deletion check below see them.
            final PersonId personId = _importMappingDAO.getInternalId(externalId);
            final DBPerson existing = personId == null ? null : _personService.getPersonById(personId);
            if (personId != null && existing == null)
            {
                return error(statistics, ImportErrorType.INVALID_INTERNAL_ID, externalId);
            }
            // A person found through its external id must belong to the requested tenant; a
            // mismatch reports the same error type as a missing tenant and changes nothing.
            if (existing != null && !tenantId.equals(existing.getTenantId()))
            {
                return error(statistics, ImportErrorType.INVALID_TENANT_ID, externalId);
            }
            // A deleted person is only revived when reimportDeletedUser is TRUE; clearing the flag
            // on the loaded object lets savePerson write deleted = false together with the rest of
            // the update.
            if (existing != null && existing.isDeleted())
            {
                if (!Boolean.TRUE.equals(reimportDeletedUser))
                {
                    return error(statistics, ImportErrorType.DELETED_IN_JUST, externalId);
                }
                existing.setDeleted(false);
            }
            final PersonImportMode mode = MoreObjects.firstNonNull(importMode, PersonImportMode.INSERT_AND_UPDATE);
            // For example, an unknown external id with UPDATE_ONLY, or a known one with
            // INSERT_ONLY, is counted as skipped and nothing is written.
            if (existing == null ? mode == PersonImportMode.UPDATE_ONLY : mode == PersonImportMode.INSERT_ONLY)
            {
                statistics.incrementSkippedCount();
                return statistics;
            }

            // A new person gets a random uid, the requested tenant and the activation flag; a
            // found person keeps its own uid, tenant and active state, so activateNewUser has no
            // effect on updates.
            final DBPerson person = existing != null ? existing : new DBPerson();
            if (existing == null)
            {
                person.setUid(UUID.randomUUID());
                person.setTenantId(tenantId);
                person.setActive(Boolean.TRUE.equals(activateNewUser));
            }
            // Unknown attribute names are ignored; the checks below run on the merged result, so
            // an update may omit email or names that are already stored, while a new person must
            // receive all three here.
            baseAttributes.forEach((name, value) -> setBaseAttribute(person, name, value));
            if (Strings.isNullOrEmpty(person.getEmail()))
            {
                return error(statistics, ImportErrorType.MISSING_EMAIL, externalId);
            }
            if (Strings.isNullOrEmpty(person.getFirstName()))
            {
                return error(statistics, ImportErrorType.MISSING_FIRSTNAME, externalId);
            }
            if (Strings.isNullOrEmpty(person.getLastName()))
            {
                return error(statistics, ImportErrorType.MISSING_LASTNAME, externalId);
            }

            // Without the replace option the given roles are added to those already stored.
            if (Boolean.TRUE.equals(replaceExistingRoles))
            {
                person.getRoles().clear();
            }
            person.getRoles().addAll(roles);
            // Each attribute given replaces all values of that attribute; a null value clears it.
            for (final String name : profileAttributes.keySet())
            {
                person.getProfileAttributes().replaceValues(name, Iterables.filter(profileAttributes.get(name), Objects::nonNull));
            }
            // Removal runs after addition, so a group named in both lists ends up removed.
            person.getUserGroupIds().addAll(addedUserGroups);
            person.getUserGroupIds().removeAll(removedUserGroups);
            // A null block option keeps the stored state, while FALSE unblocks the person.
            if (blockUser != null)
            {
                person.setBlocked(blockUser);
            }
            // The terms flag is only ever set here, never cleared: FALSE and null keep the stored
            // value.
            if (Boolean.TRUE.equals(termsAccepted))
            {
                person.setTermsAccepted(true);
            }

            // The command ignores the person savePerson passes in and returns the one built here,
            // so for an update the row savePerson reloads is discarded; a null personId makes
            // savePerson insert a new row. A ValidatableException from savePerson, for instance
            // when the email belongs to another person, ends in the catch below as EXCEPTION.
            final PersonId savedPersonId = _personService.savePerson(personId,
                ignored -> person,
                PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
            // An updated person already has its mapping, so none of the following steps run for
            // it.
            if (existing != null)
            {
                statistics.incrementUpdateCount();
                return statistics;
            }
            // The same steps as a SCIM create: mapping, its publication and the tenant membership.
            _importMappingDAO.insertIdMapping(savedPersonId, externalId, Date.from(Instant.now(_clock)), ImportMethod.API);
            // These steps run after savePerson has returned; if one of them throws, the catch
            // records EXCEPTION and no insert is counted.
            _personExternalIdPublisher.publishMapping(savedPersonId, externalId, tenantId);
            _personService.publishTenantMembership(savedPersonId, tenantId);
            if (Boolean.TRUE.equals(sendMailToNewUser))
            {
                // Mail is only attempted for new persons, and a failed send does not change the
                // counts.
                sendWelcomeMail(person);
            }
            statistics.incrementInsertCount();
        }
        catch (RuntimeException e)
        {
            // Counts are incremented only as the last step of a path, so after an exception the
            // statistics hold just this error.
            LOG.error("Import of person {} failed", externalId, e);
            statistics.addError(ImportErrorType.EXCEPTION, externalId);
        }
        return statistics;
    }

    /**
     * Records the error and returns the same statistics, so each check can end the import in one
     * statement.
     */
    private static ImportStatistics error(final ImportStatistics statistics,
        final ImportErrorType errorType,
        final String externalId)
    {
        statistics.addError(errorType, externalId);
        return statistics;
    }

    /**
     * Maps the five known attribute names, matched case-sensitively, onto their setters; any other
     * name is ignored.
     */
    private static void setBaseAttribute(final DBPerson person, final String name, final String value)
    {
        switch (name)
        {
            case "firstName":
                person.setFirstName(value);
                break;
            case "lastName":
                person.setLastName(value);
                break;
            case "email":
                person.setEmail(value);
                break;
            case "title":
                person.setTitle(value);
                break;
            case "additionalTitle":
                person.setAdditionalTitle(value);
                break;
            default:
                break;
        }
    }

    /**
     * A failed send is logged and leaves the import as it is.
     */
    private void sendWelcomeMail(final DBPerson person)
    {
        // The recipient is the email that importPerson has just checked to be non-empty.
        final SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(person.getEmail());
        message.setSubject("Welcome");
        message.setText("Hello " + person.getFullName() + ",\n\nyour profile has been created.");
        try
        {
            _mailSender.send(message);
        }
        catch (MailException e)
        {
            LOG.error("Could not send the welcome mail to {}", person.getEmail(), e);
        }
    }
}
