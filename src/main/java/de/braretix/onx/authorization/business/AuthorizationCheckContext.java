package de.braretix.onx.authorization.business;

import de.braretix.onx.container.shared.model.TenantId;

import org.jspecify.annotations.Nullable;

/**
 * What is known of the caller of a request: the tenant it acts in, null when none is known.
 */
public class AuthorizationCheckContext {

    /**
     * Immutable: the tenant is fixed at construction and null stays null.
     */
    private final @Nullable TenantId _tenantId;

    public AuthorizationCheckContext(final @Nullable TenantId tenantId) {
        _tenantId = tenantId;
    }

    public @Nullable TenantId getTenantId() {
        return _tenantId;
    }
}
