/*
 * Loads a person with its roles, profile attributes and user group ids from four tables, and
 * stores it back through savePerson. savePerson loads or creates a DBPerson, lets a
 * PersonUpdateCommand shape it, validates it, and then rewrites the person row and replaces all
 * its child rows in one @Transactional call. A new row gets its id from the database and receives
 * only uid and tenant_id on insert; the other columns are filled by the update that follows.
 * Tenant membership is announced separately as an in-process event.
 */
package de.braretix.onx.person.business;

import com.google.common.base.Strings;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and stores persons with their roles, profile attributes and user group memberships.
 */
@Service
public class PersonService
{
    private static final Logger LOG = LoggerFactory.getLogger(PersonService.class);

    /**
     * No feed exists in this program, so no value generates a feed message.
     */
    public enum FeedMessageControl
    {
        /**
         * Its single value is what callers pass to savePerson, which does not read the argument.
         */
        DONT_GENERATE_FEED_MESSAGE
    }

    private final JdbcTemplate _jdbcTemplate;
    private final SimpleJdbcInsert _personInsert;
    private final ApplicationEventPublisher _eventPublisher;

    public PersonService(final JdbcTemplate jdbcTemplate, final ApplicationEventPublisher eventPublisher)
    {
        _jdbcTemplate = jdbcTemplate;
        // The insert writes only uid and tenant_id and returns the generated id; every other
        // column is set by the UPDATE in savePerson right after.
        _personInsert = new SimpleJdbcInsert(jdbcTemplate).withTableName("person")
            .usingColumns("uid", "tenant_id")
            .usingGeneratedKeyColumns("id");
        _eventPublisher = eventPublisher;
    }

    /**
     * Returns the person whether it is deleted or not, or null when there is none with this id.
     */
    public @Nullable DBPerson getPersonById(final PersonId personId)
    {
        final long id = personId.getValue();
        // mapPerson throws IllegalArgumentException for a row with a null or empty tenant_id,
        // since TenantId rejects such values.
        final List<DBPerson> persons = _jdbcTemplate.query("SELECT * FROM person WHERE id = ?", PersonService::mapPerson, id);
        if (persons.isEmpty())
        {
            return null;
        }
        final DBPerson person = persons.get(0);
        // The child tables are read only once the row is found, each with its own query, and their
        // values are added to the mapped person.
        person.getRoles()
            .addAll(_jdbcTemplate.queryForList("SELECT role FROM person_role WHERE person_id = ?", String.class, id));
        // Rows are read in id order, and each value is added under its attribute name.
        _jdbcTemplate.query("SELECT name, attribute_value FROM person_attribute WHERE person_id = ? ORDER BY id",
            (RowCallbackHandler) row -> person.getProfileAttributes()
                .put(row.getString("name"), row.getString("attribute_value")),
            id);
        _jdbcTemplate.queryForList("SELECT user_group_id FROM person_user_group WHERE person_id = ?", String.class, id)
            .forEach(userGroupId -> person.getUserGroupIds()
                .add(UserGroupId.fromString(userGroupId)));
        return person;
    }

    /**
     * Returns the person with this email that is not deleted, or null.
     */
    public @Nullable DBPerson getPersonByEmail(final String email)
    {
        // Deleted persons are excluded, so savePerson's uniqueness check ignores their emails;
        // with several matches the first id returned is used.
        final List<Long> ids = _jdbcTemplate.queryForList("SELECT id FROM person WHERE email = ? AND deleted = FALSE",
            Long.class,
            email);
        return ids.isEmpty() ? null : getPersonById(new PersonId(ids.get(0)));
    }

    /**
     * Without an id, inserts the person that the command returns; else loads the person, applies
     * the command and stores the result. Throws ValidatableException, before anything is written,
     * when first name, last name or email is empty or the email belongs to another person.
     */
    @Transactional
    public PersonId savePerson(final @Nullable PersonId personId,
        final PersonUpdateCommand command,
        final FeedMessageControl feedMessageControl)
    {
        // A null id starts from an empty DBPerson, which the command fills for an insert.
        final DBPerson existing = personId == null ? new DBPerson() : getPersonById(personId);
        if (existing == null)
        {
            throw new ValidatableException("No person with id " + personId);
        }
        // The command may return the object it received or another one; only the returned person
        // is validated and stored.
        final DBPerson person = command.execute(existing);
        final String email = person.getEmail();
        // For example, a person with first and last name but an empty email fails here, before
        // anything is written.
        if (Strings.isNullOrEmpty(person.getFirstName()) || Strings.isNullOrEmpty(person.getLastName())
            || Strings.isNullOrEmpty(email))
        {
            throw new ValidatableException("First name, last name and email are required");
        }
        // For an insert personId is null, so any non-deleted owner of the email fails the check;
        // for an update it passes only when the owner is this same person.
        final DBPerson emailOwner = getPersonByEmail(email);
        if (emailOwner != null && !emailOwner.getId().equals(personId))
        {
            throw new ValidatableException("The email " + email + " belongs to another person");
        }

        // With an id, the existing row is updated in place; without one, the row is inserted first
        // so the following statements have its id.
        final long id = personId != null ? personId.getValue()
            : _personInsert.executeAndReturnKey(Map.of("uid", person.getUid(), "tenant_id", person.getTenantId().getValue()))
                .longValue();
        // Every column is overwritten from the person object, so whatever the command left on it,
        // null included, is written.
        _jdbcTemplate.update("UPDATE person SET first_name = ?, last_name = ?, title = ?, additional_title = ?, email = ?,"
            + " active = ?, blocked = ?, deleted = ?, image = ?, terms_accepted = ? WHERE id = ?",
            person.getFirstName(),
            person.getLastName(),
            person.getTitle(),
            person.getAdditionalTitle(),
            email,
            person.isActive(),
            person.isBlocked(),
            person.isDeleted(),
            person.getImage(),
            person.isTermsAccepted(),
            id);
        // Each child table is replaced, not merged: its rows are deleted and the person's current
        // values inserted, so an empty collection leaves no rows.
        _jdbcTemplate.update("DELETE FROM person_role WHERE person_id = ?", id);
        _jdbcTemplate.batchUpdate("INSERT INTO person_role (person_id, role) VALUES (?, ?)",
            person.getRoles().stream().map(role -> new Object[] { id, role }).toList());
        _jdbcTemplate.update("DELETE FROM person_attribute WHERE person_id = ?", id);
        _jdbcTemplate.batchUpdate("INSERT INTO person_attribute (person_id, name, attribute_value) VALUES (?, ?, ?)",
            person.getProfileAttributes().entries().stream()
                .map(attribute -> new Object[] { id, attribute.getKey(), attribute.getValue() })
                .toList());
        _jdbcTemplate.update("DELETE FROM person_user_group WHERE person_id = ?", id);
        _jdbcTemplate.batchUpdate("INSERT INTO person_user_group (person_id, user_group_id) VALUES (?, ?)",
            person.getUserGroupIds().stream().map(userGroupId -> new Object[] { id, userGroupId.getValue() }).toList());
        // The returned id is the one passed in, or the generated one for a new person.
        return new PersonId(id);
    }

    /**
     * Publishes a TenantMembershipEvent and logs it; it writes nothing to the database and is
     * separate from savePerson.
     */
    public void publishTenantMembership(final PersonId personId, final TenantId tenantId)
    {
        _eventPublisher.publishEvent(new TenantMembershipEvent(personId, tenantId));
        LOG.info("Published tenant membership: person {} is a member of tenant {}", personId, tenantId);
    }

    /**
     * Row mapper for the person table; getBoolean yields false for a SQL NULL, and the child
     * collections stay empty for getPersonById to fill.
     */
    private static DBPerson mapPerson(final ResultSet row, final int rowNumber) throws SQLException
    {
        final DBPerson person = new DBPerson();
        person.setId(new PersonId(row.getLong("id")));
        person.setUid(row.getObject("uid", UUID.class));
        person.setTenantId(TenantId.valueOf(row.getString("tenant_id")));
        person.setFirstName(row.getString("first_name"));
        person.setLastName(row.getString("last_name"));
        person.setTitle(row.getString("title"));
        person.setAdditionalTitle(row.getString("additional_title"));
        person.setEmail(row.getString("email"));
        person.setActive(row.getBoolean("active"));
        person.setBlocked(row.getBoolean("blocked"));
        person.setDeleted(row.getBoolean("deleted"));
        person.setImage(row.getString("image"));
        person.setTermsAccepted(row.getBoolean("terms_accepted"));
        return person;
    }

    /**
     * Immutable event payload naming the person and the tenant it belongs to.
     */
    public static final class TenantMembershipEvent
    {
        private final PersonId _personId;
        private final TenantId _tenantId;

        public TenantMembershipEvent(final PersonId personId, final TenantId tenantId)
        {
            _personId = personId;
            _tenantId = tenantId;
        }

        public PersonId getPersonId()
        {
            return _personId;
        }

        public TenantId getTenantId()
        {
            return _tenantId;
        }
    }
}
