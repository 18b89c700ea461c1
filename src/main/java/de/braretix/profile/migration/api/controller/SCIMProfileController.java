/*
 * Serves the internal SCIM user endpoints: read, create-or-update, replace and delete of a person,
 * each checked against a tenantId query parameter. Persons are read and saved through
 * PersonService. The link between a SCIM external ID and the internal person ID is stored in
 * PersonImportMappingDAO and published through PersonExternalIdPublisher whenever it is written.
 * createOrUpdateUser finds an existing person by external ID mapping or else by email, then
 * delegates to createUser or replaceUser, both of which build their response body through getById.
 * Tenant mismatches answer 500 in read and delete, 400 in replace, and throw in create-or-update.
 */
package de.braretix.profile.migration.api.controller;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.model.ImportMethod;
import de.braretix.onx.migration.integration.persistence.PersonImportMappingDAO;
import de.braretix.onx.person.business.PersonExternalIdPublisher;
import de.braretix.onx.person.business.PersonInsertCommand;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.business.PersonUpdateCommand;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.scim.business.ScimPersonService;
import de.braretix.profile.migration.api.model.ProfileForSCIM;
import de.braretix.profile.migration.api.model.ProfileFromSCIM;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/profile/scim/users")
public class SCIMProfileController
{
    private static final Logger LOG = LoggerFactory.getLogger(SCIMProfileController.class);

    private final PersonService _personService;
    private final ScimPersonService _scimPersonService;
    private final PersonImportMappingDAO _externalIdDAO;
    private final PersonExternalIdPublisher _personExternalIdPublisher;
    /**
     * Supplies the timestamp stored with each external ID mapping.
     */
    private final Clock _clock;

    @Autowired
    public SCIMProfileController(final PersonService personService,
        final ScimPersonService scimPersonService,
        final PersonImportMappingDAO externalIdDAO,
        final PersonExternalIdPublisher personExternalIdPublisher,
        final Clock clock)
    {
        _personService = personService;
        _scimPersonService = scimPersonService;
        _externalIdDAO = externalIdDAO;
        _personExternalIdPublisher = personExternalIdPublisher;
        _clock = clock;
    }

    @GetMapping(value = "/{id}")
    public ResponseEntity<ProfileForSCIM> getById(final @PathVariable("id") ProfileId id,
        final @RequestParam("tenantId") @Nullable TenantId tenantId)
    {
        PersonId personId = PersonId.valueOf(id);
        final DBPerson person = _personService.getPersonById(personId);
        if (person == null)
        {
            return ResponseEntity.notFound().build();
        }

        final TenantId actualTenantId = person.getTenantId();
        // A null tenantId fails this check too, so a missing tenant also ends in the logged 500
        // response rather than a 400.
        if (tenantId != null && tenantId.equals(actualTenantId))
        {
            final String externalId = _externalIdDAO.getExternalId(personId);
            // Built only after the tenant matches. A person whose email is null makes
            // Objects.requireNonNull throw NullPointerException instead of returning a response.
            return ResponseEntity.ok(new ProfileForSCIM(externalId,
                person.getId()
                    .asProfileId(),
                person.getUid(),
                tenantId,
                person.getFirstName(),
                person.getLastName(),
                person.getFullName(),
                person.getTitle(),
                person.getAdditionalTitle(),
                Objects.requireNonNull(person.getEmail()),
                person.isActive(),
                person.isBlocked(),
                person.isDeleted(),
                person.getImage()));
        }
        LOG.error("Tried to retrieve profile from wrong tenant: ProfileId {} - Supplied TenantId: {}, Actual TenantId: {}",
            id,
            tenantId,
            actualTenantId);

        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @PostMapping
    public ResponseEntity<ProfileForSCIM> createOrUpdateUser(final @RequestBody ProfileFromSCIM user,
        final @RequestParam("tenantId") @Nullable TenantId tenantId)
    {
        // Unlike replaceUser, which answers 400 for a missing tenant, this endpoint answers 500.
        if (tenantId == null)
        {
            LOG.error("Tried to create/update user without supplying a tenantId");
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Lookup order is the external ID mapping first, then email; see getExistingProfile.
        DBPerson person = getExistingProfile(user);

        if (person == null)
        {
            // No user exists yet with this external id or this email
            return createUser(user, tenantId);
        }
        else if (person.isDeleted())
        {
            LOG.info("Profile marked as 'deleted' found for user with id {}. Removing importedperson mapping.",
                person.getId());
            // The deleted person's mapping is removed before a new person is created. That profile
            // is then no longer linked to an external ID, and the new person receives the mapping
            // in createUser.
            _externalIdDAO.removeIdMapping(person.getId());
            return createUser(user, tenantId);
        }
        else if (!tenantId.equals(person.getTenantId()))
        {
            // A person found in another tenant is left unchanged. This IllegalStateException is
            // not converted by the advice in this package, which handles only
            // IllegalArgumentApiException.
            throw new IllegalStateException(String.format("Account with id %s is already present in tenant %s, but tried to add it in tenant %s",
                person.getId(),
                person.getTenantId(),
                tenantId));
        }
        else
        {
            // User exists and does not have the "deleted" flag set
            return replaceUser(person.getId()
                .asProfileId(), tenantId, user);
        }
    }

    /**
     * Returns null when the lookup finds no person. A null external ID skips the mapping and goes
     * straight to the email lookup. If the external ID is mapped but getPersonById returns null,
     * the email lookup is not tried.
     */
    @Nullable
    private DBPerson getExistingProfile(final ProfileFromSCIM user)
    {
        String externalId = user.getExternalId();
        final PersonId internalId = externalId == null ? null : _externalIdDAO.getInternalId(externalId);
        final DBPerson existingProfile;
        if (internalId != null)
        {
            // User was already imported before under the same external id
            existingProfile = _personService.getPersonById(internalId);
        }
        else
        {
            // No known external ID, we have to resort to checking the unique constraint of the email
            // field
            existingProfile = _personService.getPersonByEmail(user.getEmail());
        }
        return existingProfile;
    }

    /**
     * Inserts a new person, then records and publishes the external ID mapping and publishes the
     * tenant membership. The response is 201 with the body getById produces for the new ID. A
     * ValidatableException thrown inside the try block gives 400 without a body.
     */
    private ResponseEntity<ProfileForSCIM> createUser(final ProfileFromSCIM user, final TenantId tenantId)
    {
        String externalId = user.getExternalId();
        if (externalId == null)
        {
            // Thrown before the try block, so it is not turned into the 400 below.
            throw new IllegalArgumentException(String.format("ExternalId is mandatory for creating a new user, was missing for user %s",
                user.getEmail()));
        }

        try
        {
            PersonInsertCommand insertCommand = new PersonInsertCommand()
            {
                @Override
                public DBPerson execute(final DBPerson ignored)
                {
                    DBPerson importedPerson = new DBPerson();
                    importedPerson.setUid(UUID.randomUUID());
                    importedPerson.setTenantId(tenantId);
                    importedPerson.setFirstName(user.getFirstName());
                    importedPerson.setLastName(user.getLastName());
                    importedPerson.setTitle(user.getHonorificPrefix());
                    importedPerson.setAdditionalTitle(user.getHonorificSuffix());
                    importedPerson.setEmail(user.getEmail());
                    importedPerson.setActive(user.isActive());
                    return importedPerson;
                }
            };
            // A null person ID together with an insert command creates a new person. The generated
            // ID is needed by every later step, so the mapping can only be written after this
            // call.
            PersonId personId = _personService.savePerson(null,
                insertCommand,
                PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
            // The mapping is stamped with the injected clock's current time and tagged as a SCIM
            // import.
            _externalIdDAO.insertIdMapping(personId,
                externalId,
                Date.from(Instant.now(_clock)),
                ImportMethod.SCIM);
            _personExternalIdPublisher.publishMapping(personId, externalId, tenantId);
            _personService.publishTenantMembership(personId, tenantId);
            return ResponseEntity.status(HttpStatus.CREATED)
                .body(getById(personId.asProfileId(), tenantId).getBody());
        }
        catch (ValidatableException e)
        {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .build();
        }
    }

    /**
     * Deleting a person that does not exist answers 200, so repeated deletes of the same ID all
     * succeed. A null or non-matching tenant answers 500, and nothing is deleted.
     */
    @DeleteMapping(value = "/{id}")
    public ResponseEntity<Void> deleteUser(final @PathVariable("id") ProfileId id,
        final @RequestParam("tenantId") @Nullable TenantId tenantId)
    {
        PersonId personId = PersonId.valueOf(id);
        final DBPerson person = _personService.getPersonById(personId);
        if (person == null)
        {
            LOG.warn("Tried to delete profile {}, but was not found in database", id);
            return new ResponseEntity<>(HttpStatus.OK);
        }

        final TenantId actualTenantId = person.getTenantId();

        if (tenantId != null && tenantId.equals(actualTenantId))
        {
            _scimPersonService.deleteFromScim(personId);
            return ResponseEntity.ok()
                .build();
        }

        LOG.error("Tried to delete profile from wrong tenant: ProfileId {} - Supplied TenantId: {}, Actual TenantId: {}",
            id,
            tenantId,
            actualTenantId);

        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Checks run in order: person exists (else 404), tenant given (else 400), tenant matches (else
     * 400), external ID given (else 400). Only then is the person overwritten, its mapping
     * replaced and republished, and the current state returned through getById.
     */
    @PutMapping(value = "/{id}")
    public ResponseEntity<ProfileForSCIM> replaceUser(final @PathVariable("id") ProfileId id,
        final @RequestParam("tenantId") @Nullable TenantId tenantId,
        final @RequestBody ProfileFromSCIM replacement)
    {
        try
        {
            PersonId personId = PersonId.valueOf(id);
            final DBPerson person = _personService.getPersonById(personId);
            // Read early but checked only after the person and tenant checks.
            String externalId = replacement.getExternalId();

            if (person == null)
            {
                LOG.error("Tried to replace profile {}, but was not found in database", id);
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            if (tenantId == null)
            {
                LOG.error("Tried to replace profile {} without supplying a tenant", id);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .build();
            }
            else if (!tenantId.equals(person.getTenantId()))
            {
                LOG.error("Person {} is not a member in tenant {}", id, tenantId);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .build();
            }

            if (externalId == null)
            {
                LOG.error("Tried to replace existing profile {} without providing an external id.", id);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .build();
            }

            PersonUpdateCommand updateCommand = new PersonUpdateCommand()
            {
                @Override
                public DBPerson execute(final DBPerson existing)
                {
                    // The listed fields are overwritten from the replacement rather than merged
                    // with the stored values.
                    existing.setFirstName(replacement.getFirstName());
                    existing.setLastName(replacement.getLastName());
                    existing.setTitle(replacement.getHonorificPrefix());
                    existing.setAdditionalTitle(replacement.getHonorificSuffix());
                    existing.setEmail(replacement.getEmail());
                    existing.setActive(replacement.isActive());
                    return existing;
                }
            };
            _personService.savePerson(personId, updateCommand, PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
            // The old mapping is removed before the new one is inserted, so the person ends up
            // with the request's external ID and a fresh timestamp even when the ID is unchanged.
            _externalIdDAO.removeIdMapping(personId);
            _externalIdDAO.insertIdMapping(personId,
                externalId,
                Date.from(Instant.now(_clock)),
                ImportMethod.SCIM);
            _personExternalIdPublisher.publishMapping(personId, externalId, tenantId);
        }
        catch (ValidatableException e)
        {
            LOG.error(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .build();
        }
        // Outside the try block. tenantId is non-null here because every null path returned
        // earlier, so getById answers 200, or 404 if the person can no longer be found.
        return getById(id, tenantId);
    }
}
