/*
 * Outcome of importing one profile: a result type plus an optional error reason, both fixed at
 * construction.
 */
package de.braretix.profile.migration.api.model;

import org.jspecify.annotations.Nullable;

public class ProfileImportResult {

    public enum ProfileImportResultType {
        INSERTED, UPDATED, SKIPPED, ERROR
    }

    public enum ProfileImportErrorType {
        MISSING_EXTERNAL_ID,
        MISSING_EMAIL,
        MISSING_FIRSTNAME,
        MISSING_LASTNAME,
        INVALID_INTERNAL_ID,
        EXCEPTION,
        DELETED_IN_JUST,
        INVALID_TENANT_ID,
        UNKNOWN
    }

    private final ProfileImportResultType _resultType;
    /**
     * The constructor does not tie the reason to the result type, so any combination can be built
     * and readers must handle a null reason.
     */
    private final @Nullable ProfileImportErrorType _reason;

    public ProfileImportResult(
        final ProfileImportResultType resultType,
        final @Nullable ProfileImportErrorType reason
    ) {
        _resultType = resultType;
        _reason = reason;
    }

    public ProfileImportResultType getResultType() {
        return _resultType;
    }

    public @Nullable ProfileImportErrorType getReason() {
        return _reason;
    }
}
