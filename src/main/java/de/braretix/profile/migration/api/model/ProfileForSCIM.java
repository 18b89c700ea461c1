/*
 * Outbound profile view that adds platform identity and state to the inbound profile fields. The
 * constructor forwards the seven shared values to the ProfileFromSCIM constructor and keeps the
 * rest itself. Every field is final and set once, and the getters only read them.
 */
package de.braretix.profile.migration.api.model;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class ProfileForSCIM extends ProfileFromSCIM {

    private final @Nullable ProfileId _id;
    private final UUID _uid;
    private final TenantId _tenantId;
    private final String _fullName;
    private final boolean _blocked;
    private final boolean _deleted;
    private final @Nullable String _imageUrl;

    public ProfileForSCIM(
        final @Nullable String externalId,
        final @Nullable ProfileId id,
        final UUID uid,
        final TenantId tenantId,
        final String firstName,
        final String lastName,
        final String fullName,
        final @Nullable String honorificPrefix,
        final @Nullable String honorificSuffix,
        final String email,
        final boolean active,
        final boolean blocked,
        final boolean deleted,
        final @Nullable String imageUrl
    ) {
        // Arguments go to the superclass in its own parameter order, which differs from this
        // constructor's, so the positions must be rechecked whenever either signature changes.
        super(
            externalId,
            firstName,
            lastName,
            honorificPrefix,
            honorificSuffix,
            email,
            active);

        _id = id;
        _uid = uid;
        _tenantId = tenantId;
        // The full name is stored as given and is not built from the first and last name, so the
        // three values can disagree.
        _fullName = fullName;
        _blocked = blocked;
        _deleted = deleted;
        _imageUrl = imageUrl;
    }

    public @Nullable ProfileId getId() {
        return _id;
    }

    public UUID getUid() {
        return _uid;
    }

    public String getFullName() {
        return _fullName;
    }

    public TenantId getTenantId() {
        return _tenantId;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public @Nullable String getImageUrl() {
        return _imageUrl;
    }
}
