/*
 * Collects the outcome of imports: counters for inserted, updated and skipped persons, which only
 * grow, and a multimap from error type to the external ids that failed with it.
 */
package de.braretix.onx.migration.business.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Counts what an import did: persons inserted, updated and skipped, and the external ids that
 * failed, by error type.
 */
public class ImportStatistics {

    /**
     * INVALID_TENANT_ID covers both a missing tenant and one that differs from the stored person's
     * tenant.
     */
    public enum ImportErrorType {
        MISSING_EXTERNAL_ID,
        MISSING_EMAIL,
        MISSING_FIRSTNAME,
        MISSING_LASTNAME,
        INVALID_INTERNAL_ID,
        EXCEPTION,
        DELETED_IN_JUST,
        INVALID_TENANT_ID
    }

    private int _insertCount;
    private int _updateCount;
    private int _skippedCount;
    /**
     * ArrayListMultimap keeps errors in the order they were added and allows the same external id
     * more than once.
     */
    private final ListMultimap<ImportErrorType, String> _errors = ArrayListMultimap.create();

    public int getInsertCount() {
        return _insertCount;
    }

    public void incrementInsertCount() {
        _insertCount++;
    }

    public int getUpdateCount() {
        return _updateCount;
    }

    public void incrementUpdateCount() {
        _updateCount++;
    }

    public int getSkippedCount() {
        return _skippedCount;
    }

    public void incrementSkippedCount() {
        _skippedCount++;
    }

    /**
     * Returns a copy, so callers cannot change the recorded errors and later additions do not show
     * in it.
     */
    public ImmutableListMultimap<ImportErrorType, String> getErrors() {
        return ImmutableListMultimap.copyOf(_errors);
    }

    public void addError(final ImportErrorType errorType, final String externalId) {
        _errors.put(errorType, externalId);
    }
}
