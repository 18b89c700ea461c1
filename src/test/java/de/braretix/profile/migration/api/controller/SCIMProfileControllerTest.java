/*
 * Drives the SCIM users endpoints (create, get, replace, delete) through MockMvc on the full
 * context, and records application events to check what creation publishes. Create looks a person
 * up by external id first and then by email. A repeat answers 200 with the same id, and a new
 * external id with a known email takes over that person. Delete only marks the person deleted, yet
 * a later create with the same external id and email yields a new id. The static helpers json and
 * unique are shared with the other controller tests.
 */
package de.braretix.profile.migration.api.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import de.braretix.onx.migration.integration.persistence.PersonImportMappingDAO;
import de.braretix.onx.person.business.PersonExternalIdPublisher;
import de.braretix.onx.person.business.PersonService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
class SCIMProfileControllerTest
{
    private static final String USERS = "/internal/profile/scim/users";

    @Autowired
    private MockMvc _mockMvc;
    @Autowired
    private PersonImportMappingDAO _mappingDAO;
    @Autowired
    private ApplicationEvents _events;

    @Test
    void createsThenUpdatesByExternalIdThenTakesOverByEmail() throws Exception
    {
        final String externalId = unique();
        final String email = unique() + "@example.org";
        // A first create answers 201 with the person active, not blocked, not deleted, and with a
        // generated uid string.
        final long id = idOf(create(externalId, email).andExpect(status().isCreated())
            .andExpect(jsonPath("$.fullName").value("First Last"))
            .andExpect(jsonPath("$.tenantId").value("acme"))
            .andExpect(jsonPath("$.active").value(true))
            .andExpect(jsonPath("$.blocked").value(false))
            .andExpect(jsonPath("$.deleted").value(false))
            .andExpect(jsonPath("$.uid").isString()));
        // Creation publishes exactly one external-id mapping event for this id and one tenant
        // membership event for the new person.
        assertThat(_events.stream(PersonExternalIdPublisher.ExternalIdMappingEvent.class)
            .filter(event -> event.getExternalId().equals(externalId))).hasSize(1);
        assertThat(_events.stream(PersonService.TenantMembershipEvent.class)
            .filter(event -> event.getPersonId().getValue() == id)).hasSize(1);

        // The same external id again answers 200 with the same id instead of creating a second
        // person.
        create(externalId, email).andExpect(status().isOk()).andExpect(jsonPath("$.id").value(id));
        final String newExternalId = unique();
        // A new external id with an email already stored answers 200 with the existing id, and
        // that person now maps to the new external id.
        create(newExternalId, email).andExpect(status().isOk())
            .andExpect(jsonPath("$.id").value(id))
            .andExpect(jsonPath("$.externalId").value(newExternalId));
    }

    @Test
    void createWithoutRequiredFieldAnswersBadRequestAndStoresNothing() throws Exception
    {
        final String externalId = unique();
        // The body has no firstName, so the request answers 400 and no mapping is stored for the
        // external id.
        _mockMvc.perform(json(post(USERS).param("tenantId", "acme"),
                "{\"externalId\":\"" + externalId + "\",\"lastName\":\"Last\",\"email\":\"" + unique() + "@example.org\"}"))
            .andExpect(status().isBadRequest());
        assertThat(_mappingDAO.getInternalId(externalId)).isNull();
    }

    @Test
    void getAnswersProfileOrNotFoundOrErrorForOtherTenant() throws Exception
    {
        final String externalId = unique();
        final long id = createdId(externalId, unique() + "@example.org");

        _mockMvc.perform(get(USERS + "/" + id).param("tenantId", "acme"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.id").value(id))
            .andExpect(jsonPath("$.externalId").value(externalId));
        // An id that is not found answers 404. The same person under another tenant answers 500,
        // and a non-numeric id answers 400.
        _mockMvc.perform(get(USERS + "/999999").param("tenantId", "acme")).andExpect(status().isNotFound());
        _mockMvc.perform(get(USERS + "/" + id).param("tenantId", "other")).andExpect(status().isInternalServerError());
        _mockMvc.perform(get(USERS + "/abc").param("tenantId", "acme")).andExpect(status().isBadRequest());
    }

    @Test
    void replaceChangesPersonAndReplacesExternalId() throws Exception
    {
        final String oldExternalId = unique();
        final long id = createdId(oldExternalId, unique() + "@example.org");
        final String newExternalId = unique();
        final String newEmail = unique() + "@example.org";

        // A replace changes the name and email and moves the person to the new external id.
        _mockMvc.perform(json(put(USERS + "/" + id).param("tenantId", "acme"), body(newExternalId, newEmail)
                .replace("First", "Grace")))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.firstName").value("Grace"))
            .andExpect(jsonPath("$.email").value(newEmail))
            .andExpect(jsonPath("$.externalId").value(newExternalId));
        // The old external id no longer maps to anyone.
        assertThat(_mappingDAO.getInternalId(oldExternalId)).isNull();
    }

    @Test
    void replaceRejectsUnknownPersonWrongTenantMissingExternalIdAndTakenEmail() throws Exception
    {
        final long id = createdId(unique(), unique() + "@example.org");
        final String otherEmail = unique() + "@example.org";
        // A second person holds otherEmail, so the last replace below collides with a taken email.
        createdId(unique(), otherEmail);

        // In order: an unknown id answers 404, another tenant 400, a body without externalId 400,
        // and another person's email 400.
        _mockMvc.perform(json(put(USERS + "/999999").param("tenantId", "acme"), body(unique(), unique())))
            .andExpect(status().isNotFound());
        _mockMvc.perform(json(put(USERS + "/" + id).param("tenantId", "other"), body(unique(), unique())))
            .andExpect(status().isBadRequest());
        _mockMvc.perform(json(put(USERS + "/" + id).param("tenantId", "acme"),
                "{\"firstName\":\"First\",\"lastName\":\"Last\",\"email\":\"" + unique() + "@example.org\"}"))
            .andExpect(status().isBadRequest());
        _mockMvc.perform(json(put(USERS + "/" + id).param("tenantId", "acme"), body(unique(), otherEmail)))
            .andExpect(status().isBadRequest());
    }

    @Test
    void deleteMarksDeletedAndLaterCreateMakesNewPerson() throws Exception
    {
        final String externalId = unique();
        final String email = unique() + "@example.org";
        final long id = createdId(externalId, email);

        // Delete answers 200, and a later get still finds the person, now marked deleted.
        _mockMvc.perform(delete(USERS + "/" + id).param("tenantId", "acme")).andExpect(status().isOk());
        _mockMvc.perform(get(USERS + "/" + id).param("tenantId", "acme"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.deleted").value(true));
        // Creating again after a delete makes a different person rather than reviving the deleted
        // one.
        final long newId = createdId(externalId, email);
        assertThat(newId).isNotEqualTo(id);
    }

    @Test
    void deleteAnswersOkForUnknownAndErrorForOtherTenant() throws Exception
    {
        final long id = createdId(unique(), unique() + "@example.org");

        // Deleting an unknown id answers 200 while another tenant answers 500, and the failed call
        // leaves the person not deleted.
        _mockMvc.perform(delete(USERS + "/999999").param("tenantId", "acme")).andExpect(status().isOk());
        _mockMvc.perform(delete(USERS + "/" + id).param("tenantId", "other")).andExpect(status().isInternalServerError());
        _mockMvc.perform(get(USERS + "/" + id).param("tenantId", "acme")).andExpect(jsonPath("$.deleted").value(false));
    }

    private ResultActions create(final String externalId, final String email) throws Exception
    {
        return _mockMvc.perform(json(post(USERS).param("tenantId", "acme"), body(externalId, email)));
    }

    private long createdId(final String externalId, final String email) throws Exception
    {
        return idOf(create(externalId, email).andExpect(status().isCreated()));
    }

    private static long idOf(final ResultActions actions) throws Exception
    {
        // JsonPath returns an Integer or a Long depending on the value's size, so the cast to
        // Number and longValue covers both.
        return ((Number) JsonPath.read(actions.andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }

    private static String body(final String externalId, final String email)
    {
        // Produces a create or replace body with fixed names and active set to true; tests swap
        // the name with replace("First", ...).
        return "{\"externalId\":\"" + externalId + "\",\"firstName\":\"First\",\"lastName\":\"Last\",\"email\":\"" + email
            + "\",\"active\":true}";
    }

    /**
     * Package-private and static, so the other controller tests reuse it through static imports.
     */
    static MockHttpServletRequestBuilder json(final MockHttpServletRequestBuilder request, final String body)
    {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    static String unique()
    {
        // A random UUID string gives every test its own external ids, emails and tenants.
        return UUID.randomUUID().toString();
    }
}
