/*
 * Unchecked exception for rejected API arguments, with constructors that pass no detail, a
 * message, or a cause on to RuntimeException.
 */
package de.braretix.profile.migration.api.exception;

public class IllegalArgumentApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalArgumentApiException() {

    }

    public IllegalArgumentApiException(final String message) {
        super(message);
    }

    public IllegalArgumentApiException(final Throwable cause) {
        super(cause);
    }
}
