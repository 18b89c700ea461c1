package de.braretix.onx.common.shared.model;

/**
 * Thrown when an object fails validation before it is stored.
 */
public class ValidatableException extends RuntimeException {

    /**
     * Kept fixed so that serialized forms stay compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public ValidatableException(final String message) {
        super(message);
    }
}
