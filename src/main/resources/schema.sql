CREATE TABLE IF NOT EXISTS person (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uid UUID NOT NULL UNIQUE,
    tenant_id VARCHAR(255) NOT NULL,
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    title VARCHAR(255),
    additional_title VARCHAR(255),
    email VARCHAR(255),
    active BOOLEAN NOT NULL DEFAULT FALSE,
    blocked BOOLEAN NOT NULL DEFAULT FALSE,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    image VARCHAR(1024),
    terms_accepted BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS person_role (
    person_id BIGINT NOT NULL REFERENCES person (id),
    role VARCHAR(255) NOT NULL,
    PRIMARY KEY (person_id, role)
);

CREATE TABLE IF NOT EXISTS person_attribute (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    person_id BIGINT NOT NULL REFERENCES person (id),
    name VARCHAR(255) NOT NULL,
    attribute_value VARCHAR(4000) NOT NULL
);

CREATE TABLE IF NOT EXISTS person_user_group (
    person_id BIGINT NOT NULL REFERENCES person (id),
    user_group_id UUID NOT NULL,
    PRIMARY KEY (person_id, user_group_id)
);

CREATE TABLE IF NOT EXISTS person_import_mapping (
    person_id BIGINT PRIMARY KEY REFERENCES person (id),
    external_id VARCHAR(255) NOT NULL UNIQUE,
    import_date TIMESTAMP NOT NULL,
    import_method VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS scim_field_mapping (
    tenant_id VARCHAR(255) PRIMARY KEY,
    created_by BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS scim_field_mapping_entry (
    tenant_id VARCHAR(255) NOT NULL REFERENCES scim_field_mapping (tenant_id),
    source_field VARCHAR(255) NOT NULL,
    target_field VARCHAR(255) NOT NULL,
    PRIMARY KEY (tenant_id, source_field, target_field)
);
