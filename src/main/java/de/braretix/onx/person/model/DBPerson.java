/*
 * Holds one person's stored state as a plain mutable bean. Scalar fields are read and written
 * through paired getters and setters. Roles, profile attributes and user group ids live in final
 * collections that callers change in place through the getters. No setter validates its input, and
 * getFullName is the only value derived from other fields.
 */
package de.braretix.onx.person.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A stored person. The id is null until the person is inserted; roles, profile attributes and user
 * group memberships are changed through the mutable collections their getters return.
 */
public class DBPerson {

    /**
     * getId returns this field as it is, so code that reads it before setId has run receives null.
     */
    private @Nullable PersonId _id;
    private UUID _uid;
    private TenantId _tenantId;
    private String _firstName;
    private String _lastName;
    private @Nullable String _title;
    private @Nullable String _additionalTitle;
    private @Nullable String _email;
    private boolean _active;
    private boolean _blocked;
    private boolean _deleted;
    private @Nullable String _image;
    private boolean _termsAccepted;
    /**
     * LinkedHashSet drops a repeated role and keeps the order of insertion; the import test relies
     * on this when it expects "admin" followed by "user".
     */
    private final Set<String> _roles = new LinkedHashSet<>();
    /**
     * ArrayListMultimap lets one key hold several values in insertion order, so "skills" can map
     * to both "math" and "poetry" as separate entries.
     */
    private final ListMultimap<String, String> _profileAttributes = ArrayListMultimap.create();
    /**
     * UserGroupId compares equal when the UUID value is the same, so adding the same group twice
     * leaves one entry.
     */
    private final Set<UserGroupId> _userGroupIds = new LinkedHashSet<>();

    public @Nullable PersonId getId() {
        return _id;
    }

    public void setId(final PersonId id) {
        _id = id;
    }

    public UUID getUid() {
        return _uid;
    }

    public void setUid(final UUID uid) {
        _uid = uid;
    }

    public TenantId getTenantId() {
        return _tenantId;
    }

    public void setTenantId(final TenantId tenantId) {
        _tenantId = tenantId;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(final String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(final String lastName) {
        _lastName = lastName;
    }

    /**
     * Joins the two names with a single space: "First" and "Last" give "First Last". A name that
     * was never set appears as the text "null", because Java string concatenation turns a null
     * reference into that text.
     */
    public String getFullName() {
        return _firstName + " " + _lastName;
    }

    public @Nullable String getTitle() {
        return _title;
    }

    public void setTitle(final @Nullable String title) {
        _title = title;
    }

    public @Nullable String getAdditionalTitle() {
        return _additionalTitle;
    }

    public void setAdditionalTitle(final @Nullable String additionalTitle) {
        _additionalTitle = additionalTitle;
    }

    public @Nullable String getEmail() {
        return _email;
    }

    public void setEmail(final @Nullable String email) {
        _email = email;
    }

    public boolean isActive() {
        return _active;
    }

    public void setActive(final boolean active) {
        _active = active;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public void setBlocked(final boolean blocked) {
        _blocked = blocked;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(final boolean deleted) {
        _deleted = deleted;
    }

    public @Nullable String getImage() {
        return _image;
    }

    public void setImage(final @Nullable String image) {
        _image = image;
    }

    public boolean isTermsAccepted() {
        return _termsAccepted;
    }

    public void setTermsAccepted(final boolean termsAccepted) {
        _termsAccepted = termsAccepted;
    }

    /**
     * Returns the live set rather than a copy, so adding or removing through it changes this
     * person; the two getters below work the same way.
     */
    public Set<String> getRoles() {
        return _roles;
    }

    public ListMultimap<String, String> getProfileAttributes() {
        return _profileAttributes;
    }

    public Set<UserGroupId> getUserGroupIds() {
        return _userGroupIds;
    }
}
