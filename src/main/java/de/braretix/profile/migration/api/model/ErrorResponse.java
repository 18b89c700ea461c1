/*
 * Immutable holder for one error message, set once in the constructor and only read afterwards.
 */
package de.braretix.profile.migration.api.model;

public class ErrorResponse {

    private final String _errorMessage;

    public ErrorResponse(final String errorMessage) {
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
