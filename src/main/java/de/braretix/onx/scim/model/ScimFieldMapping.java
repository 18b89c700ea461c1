package de.braretix.onx.scim.model;

import com.google.common.collect.SetMultimap;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;

import org.jspecify.annotations.Nullable;

/**
 * A tenant's mapping of SCIM source fields to the target fields they fill, with its creator (null
 * while none was created).
 */
public class ScimFieldMapping {

    private final TenantId _tenantId;
    /**
     * One source may fill several targets, e.g. "emails" filling email and privateEmail. The
     * multimap is stored as given, without a copy.
     */
    private final SetMultimap<String, String> _fieldMapping;
    /**
     * This is null only when the tenant has no stored header row.
     */
    private final @Nullable ProfileId _createdBy;

    public ScimFieldMapping(
        final TenantId tenantId,
        final SetMultimap<String, String> fieldMapping,
        final @Nullable ProfileId createdBy
    ) {
        _tenantId = tenantId;
        _fieldMapping = fieldMapping;
        _createdBy = createdBy;
    }

    public TenantId getTenantId() {
        return _tenantId;
    }

    public SetMultimap<String, String> getFieldMapping() {
        return _fieldMapping;
    }

    public @Nullable ProfileId getCreatedBy() {
        return _createdBy;
    }
}
