/*
 * Reads and writes the person_import_mapping table, which ties a person's numeric id to the
 * external id it was imported under, together with the import date and the ImportMethod name.
 * Lookups go in either direction and return null when no row matches.
 */
package de.braretix.onx.migration.integration.persistence;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.migration.business.model.ImportMethod;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stores which external id each imported person is known by; a person has one at most.
 */
@Repository
public class PersonImportMappingDAO
{
    private final JdbcTemplate _jdbcTemplate;

    public PersonImportMappingDAO(final JdbcTemplate jdbcTemplate)
    {
        _jdbcTemplate = jdbcTemplate;
    }

    public @Nullable String getExternalId(final PersonId personId)
    {
        final List<String> externalIds = _jdbcTemplate.queryForList("SELECT external_id FROM person_import_mapping WHERE person_id = ?",
            String.class,
            personId.getValue());
        // queryForList turns a missing row into null instead of an exception; when several rows
        // match, the first one the database returns is used.
        return externalIds.isEmpty() ? null : externalIds.get(0);
    }

    public @Nullable PersonId getInternalId(final String externalId)
    {
        final List<Long> personIds = _jdbcTemplate.queryForList("SELECT person_id FROM person_import_mapping WHERE external_id = ?",
            Long.class,
            externalId);
        return personIds.isEmpty() ? null : new PersonId(personIds.get(0));
    }

    public void insertIdMapping(final PersonId personId,
        final String externalId,
        final Date importDate,
        final ImportMethod importMethod)
    {
        // The import method is stored as its enum name, for example "API" for ImportMethod.API.
        _jdbcTemplate.update("INSERT INTO person_import_mapping (person_id, external_id, import_date, import_method) VALUES (?, ?, ?, ?)",
            personId.getValue(),
            externalId,
            importDate,
            importMethod.name());
    }

    /**
     * Deletes every mapping row of the person; when there is none, nothing happens.
     */
    public void removeIdMapping(final PersonId personId)
    {
        _jdbcTemplate.update("DELETE FROM person_import_mapping WHERE person_id = ?", personId.getValue());
    }
}
