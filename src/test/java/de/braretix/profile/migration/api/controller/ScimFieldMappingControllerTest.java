/*
 * Checks the SCIM field mapping endpoints through MockMvc: create, read and republish, each under
 * a fresh random tenant so stored mappings do not overlap. Published ScimFieldMapping events are
 * recorded and filtered by tenant to see what each call announced. A mapping body is a JSON object
 * from each source field to an array of target fields.
 */
package de.braretix.profile.migration.api.controller;

import static de.braretix.profile.migration.api.controller.SCIMProfileControllerTest.json;
import static de.braretix.profile.migration.api.controller.SCIMProfileControllerTest.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.onx.scim.model.ScimFieldMapping;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
class ScimFieldMappingControllerTest
{
    private static final String FIELD_MAPPING = "/internal/profile/scim/fieldmapping";

    @Autowired
    private MockMvc _mockMvc;
    @Autowired
    private ApplicationEvents _events;

    @Test
    void createStoresAndPublishesAndReplacesMapping() throws Exception
    {
        final String tenant = unique();
        // The createdBy parameter becomes the creator. The response echoes the mapping, with the
        // two targets of "emails" in order.
        _mockMvc.perform(json(post(FIELD_MAPPING).param("tenantId", tenant).param("createdBy", "1"),
                "{\"name.givenName\":[\"firstName\"],\"emails\":[\"email\",\"privateEmail\"]}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.tenantId").value(tenant))
            .andExpect(jsonPath("$.fieldMapping.emails").value(contains("email", "privateEmail")))
            .andExpect(jsonPath("$.createdBy").value(1));
        // The create published exactly one event, holding all three pairs.
        assertThat(published(tenant)).containsExactly(ImmutableSetMultimap.of("name.givenName", "firstName",
            "emails", "email", "emails", "privateEmail"));

        // A second create replaces the mapping entirely: the read shows only "name.familyName" and
        // creator 2.
        _mockMvc.perform(json(post(FIELD_MAPPING).param("tenantId", tenant).param("createdBy", "2"),
                "{\"name.familyName\":[\"lastName\"]}"))
            .andExpect(status().isOk());
        _mockMvc.perform(get(FIELD_MAPPING).param("tenantId", tenant))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.fieldMapping.length()").value(1))
            .andExpect(jsonPath("$.fieldMapping['name.familyName'][0]").value("lastName"))
            .andExpect(jsonPath("$.createdBy").value(2));
    }

    @Test
    void getWithoutStoredMappingAnswersEmptyMapping() throws Exception
    {
        // A tenant with nothing stored still answers 200; isEmpty accepts both an empty mapping
        // and the null creator.
        _mockMvc.perform(get(FIELD_MAPPING).param("tenantId", unique()))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.fieldMapping").isEmpty())
            .andExpect(jsonPath("$.createdBy").isEmpty());
    }

    @Test
    void republishPublishesStoredMapping() throws Exception
    {
        final String tenant = unique();
        _mockMvc.perform(json(post(FIELD_MAPPING).param("tenantId", tenant).param("createdBy", "3"), "{\"emails\":[\"email\"]}"))
            .andExpect(status().isOk());
        // The create published one event and republish a second, identical one, which gives two
        // matching entries.
        _mockMvc.perform(post(FIELD_MAPPING + "/republish").param("tenantId", tenant)).andExpect(status().isOk());
        assertThat(published(tenant)).containsExactly(ImmutableSetMultimap.of("emails", "email"),
            ImmutableSetMultimap.of("emails", "email"));
    }

    @Test
    void createRejectsSharedTargetAndMissingParameters() throws Exception
    {
        final String tenant = unique();
        // Two sources mapping to the same target "email" are rejected with 400. A request missing
        // createdBy or tenantId is rejected the same way.
        _mockMvc.perform(json(post(FIELD_MAPPING).param("tenantId", tenant).param("createdBy", "1"),
                "{\"a\":[\"email\"],\"b\":[\"email\"]}"))
            .andExpect(status().isBadRequest());
        _mockMvc.perform(json(post(FIELD_MAPPING).param("tenantId", tenant), "{\"a\":[\"email\"]}"))
            .andExpect(status().isBadRequest());
        _mockMvc.perform(json(post(FIELD_MAPPING).param("createdBy", "1"), "{\"a\":[\"email\"]}"))
            .andExpect(status().isBadRequest());
        // None of the rejected calls published an event for this tenant.
        assertThat(published(tenant)).isEmpty();
    }

    private List<SetMultimap<String, String>> published(final String tenant)
    {
        // Selects payload events by their ScimFieldMapping type and keeps only this tenant's, in
        // the order they were published.
        return _events.stream(ScimFieldMapping.class)
            .filter(mapping -> mapping.getTenantId().getValue().equals(tenant))
            .map(ScimFieldMapping::getFieldMapping)
            .toList();
    }
}
