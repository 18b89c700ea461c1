/*
 * Keeps each tenant's SCIM field mapping in two tables: a header row holding the creator, and one
 * entry row per source-to-target pair. createFieldMapping rewrites both tables in one transaction
 * and publishes the result. getFieldMapping rebuilds a mapping from the tables.
 * republishFieldMapping reads the mapping and publishes it again without writing anything.
 * Listeners receive the ScimFieldMapping object itself as the event.
 */
package de.braretix.onx.scim.business;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.scim.model.ScimFieldMapping;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores one SCIM field mapping per tenant and publishes it as an in-process Spring event.
 */
@Service
public class ScimFieldMappingService
{
    private static final Logger LOG = LoggerFactory.getLogger(ScimFieldMappingService.class);

    private final JdbcTemplate _jdbcTemplate;
    private final ApplicationEventPublisher _eventPublisher;

    public ScimFieldMappingService(final JdbcTemplate jdbcTemplate, final ApplicationEventPublisher eventPublisher)
    {
        _jdbcTemplate = jdbcTemplate;
        _eventPublisher = eventPublisher;
    }

    /**
     * A tenant that has no mapping gets an empty one without a creator.
     */
    public ScimFieldMapping getFieldMapping(final TenantId tenantId)
    {
        // The MERGE in createFieldMapping keeps at most one header row per tenant. An empty list
        // therefore means no mapping was ever created, and that becomes a null creator. Otherwise
        // only the first value is used.
        final List<Long> creators = _jdbcTemplate.queryForList("SELECT created_by FROM scim_field_mapping WHERE tenant_id = ?",
            Long.class,
            tenantId.getValue());
        final ImmutableSetMultimap.Builder<String, String> fieldMapping = ImmutableSetMultimap.builder();
        // The cast selects the RowCallbackHandler overload, so the lambda runs once per row and
        // returns nothing. The builder ignores a repeated identical pair.
        _jdbcTemplate.query("SELECT source_field, target_field FROM scim_field_mapping_entry WHERE tenant_id = ?",
            (RowCallbackHandler) row -> fieldMapping.put(row.getString("source_field"), row.getString("target_field")),
            tenantId.getValue());
        return new ScimFieldMapping(tenantId, fieldMapping.build(), creators.isEmpty() ? null : new ProfileId(creators.get(0)));
    }

    /**
     * Replaces the tenant's mapping and publishes the new one.
     */
    @Transactional
    public ScimFieldMapping createFieldMapping(final TenantId tenantId,
        final SetMultimap<String, String> fieldMapping,
        final ProfileId createdBy)
    {
        // Removing all old entries first makes the call a full replacement. After a second create,
        // a read returns only the new keys.
        _jdbcTemplate.update("DELETE FROM scim_field_mapping_entry WHERE tenant_id = ?", tenantId.getValue());
        // Updates the header row when one exists for this tenant_id and inserts it otherwise, so
        // the creator is overwritten rather than duplicated.
        _jdbcTemplate.update("MERGE INTO scim_field_mapping (tenant_id, created_by) KEY (tenant_id) VALUES (?, ?)",
            tenantId.getValue(),
            createdBy.getValue());
        // Sends one parameter array per pair: {emails: [email, privateEmail]} becomes two rows. An
        // empty mapping produces an empty batch and leaves only the header row.
        _jdbcTemplate.batchUpdate("INSERT INTO scim_field_mapping_entry (tenant_id, source_field, target_field) VALUES (?, ?, ?)",
            fieldMapping.entries().stream()
                .map(entry -> new Object[] { tenantId.getValue(), entry.getKey(), entry.getValue() })
                .toList());
        // copyOf gives the returned and published mapping its own immutable contents, so later
        // changes to the caller's multimap do not reach it.
        final ScimFieldMapping mapping = new ScimFieldMapping(tenantId, ImmutableSetMultimap.copyOf(fieldMapping), createdBy);
        // Publishing happens after all writes but while the transaction is still open.
        publish(mapping);
        return mapping;
    }

    /**
     * Reads the mapping from the database. A tenant with nothing stored therefore publishes an
     * empty mapping with a null creator.
     */
    public void republishFieldMapping(final TenantId tenantId)
    {
        publish(getFieldMapping(tenantId));
    }

    private void publish(final ScimFieldMapping mapping)
    {
        // The mapping is not an ApplicationEvent, so Spring wraps it as a payload event. Listeners
        // and the tests select it by the ScimFieldMapping type.
        _eventPublisher.publishEvent(mapping);
        LOG.info("Published SCIM field mapping of tenant {} created by {}: {}",
            mapping.getTenantId(),
            mapping.getCreatedBy(),
            mapping.getFieldMapping());
    }
}
