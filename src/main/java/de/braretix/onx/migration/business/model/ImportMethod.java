package de.braretix.onx.migration.business.model;

/**
 * How a person's external id mapping came about: through the SCIM endpoints or the import API.
 */
public enum ImportMethod {
    SCIM,
    API
}
