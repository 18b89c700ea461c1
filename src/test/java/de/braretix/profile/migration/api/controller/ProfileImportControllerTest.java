/*
 * Exercises the profile import endpoint end to end through MockMvc against the full application
 * context. Each outcome is checked in the JSON result (resultType and reason) and in the stored
 * person, which is found through the external-id mapping. Only the mail sender is mocked, so
 * persistence is real and mail failures can be staged. Every test draws fresh UUID-based external
 * ids and emails, so the tests share one database without colliding.
 */
package de.braretix.profile.migration.api.controller;

import static de.braretix.profile.migration.api.controller.SCIMProfileControllerTest.json;
import static de.braretix.profile.migration.api.controller.SCIMProfileControllerTest.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.common.collect.ImmutableListMultimap;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.migration.integration.persistence.PersonImportMappingDAO;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ProfileImportControllerTest
{
    private static final String IMPORT = "/profile-migration/api/v1/import";
    /**
     * A fixed group UUID; UserGroupId.fromString parses it when checking membership.
     */
    private static final String GROUP = "7f8c2b1e-4a1d-4c7e-9b2a-1d2e3f4a5b6c";

    @Autowired
    private MockMvc _mockMvc;
    @Autowired
    private PersonService _personService;
    @Autowired
    private PersonImportMappingDAO _mappingDAO;
    /**
     * Replaces the JavaMailSender bean in the context, so no mail leaves the test and sending can
     * be made to fail.
     */
    @MockitoBean
    private JavaMailSender _mailSender;

    @Test
    void importInsertsThenUpdatesPerson() throws Exception
    {
        final String externalId = unique();
        // The first import of an unknown external id inserts the person. A profile attribute may
        // be a string or an array of strings, and "skills" with two values becomes two multimap
        // entries in order.
        expectResult(importProfile("acme", "{\"profile\":" + profile(externalId, unique() + "@example.org",
            ",\"profileAttributes\":{\"department\":\"R&D\",\"skills\":[\"math\",\"poetry\"]},\"roles\":[\"admin\"]")
            + ",\"addedUserGroupMemberships\":[\"" + GROUP + "\"],\"activateNewUser\":true,\"termsAccepted\":true}"), "INSERTED", null);
        final DBPerson inserted = person(externalId);
        assertThat(inserted.isActive()).isTrue();
        assertThat(inserted.isTermsAccepted()).isTrue();
        assertThat(inserted.getRoles()).containsExactly("admin");
        assertThat(inserted.getProfileAttributes()).isEqualTo(ImmutableListMultimap.of("department", "R&D",
            "skills", "math", "skills", "poetry"));
        assertThat(inserted.getUserGroupIds()).containsExactly(UserGroupId.fromString(GROUP));
        // The inserted person is also reachable through the SCIM users endpoint, with the same
        // external id and the full name joined from both names.
        _mockMvc.perform(get("/internal/profile/scim/users/" + inserted.getId()).param("tenantId", "acme"))
            .andExpect(jsonPath("$.externalId").value(externalId))
            .andExpect(jsonPath("$.fullName").value("First Last"));

        // An update changes only the base attributes it carries. "skills":"navy" replaces the
        // earlier list, a null value removes "department", new roles are added to the existing
        // ones, and the removed group empties the memberships.
        expectResult(importProfile("acme", "{\"profile\":{\"externalId\":\"" + externalId
            + "\",\"baseAttributes\":{\"firstName\":\"Grace\"},\"profileAttributes\":{\"skills\":\"navy\",\"department\":null},"
            + "\"roles\":[\"user\"],\"blockUser\":true},\"removedUserGroupMemberships\":[\"" + GROUP + "\"]}"), "UPDATED", null);
        final DBPerson updated = person(externalId);
        assertThat(updated.getFirstName()).isEqualTo("Grace");
        assertThat(updated.getRoles()).containsExactly("admin", "user");
        assertThat(updated.getProfileAttributes()).isEqualTo(ImmutableListMultimap.of("skills", "navy"));
        assertThat(updated.getUserGroupIds()).isEmpty();
        assertThat(updated.isBlocked()).isTrue();

        // With replaceExistingRoles, the new role list replaces "admin" and "user" instead of
        // being added to them.
        expectResult(importProfile("acme", "{\"profile\":{\"externalId\":\"" + externalId
            + "\",\"roles\":[\"viewer\"]},\"replaceExistingRoles\":true}"), "UPDATED", null);
        assertThat(person(externalId).getRoles()).containsExactly("viewer");
    }

    @Test
    void importModeSkipsExistingOrNewPerson() throws Exception
    {
        final String externalId = unique();
        final String email = unique() + "@example.org";
        // This first import is not asserted; it only makes the external id known.
        importProfile("acme", "{\"profile\":" + profile(externalId, email, "") + "}");

        // INSERT_ONLY on a known external id and UPDATE_ONLY on an unknown one both answer SKIPPED
        // with reason UNKNOWN.
        expectResult(importProfile("acme", "{\"profile\":" + profile(externalId, email, "") + ",\"importMode\":\"INSERT_ONLY\"}"),
            "SKIPPED", "UNKNOWN");
        final String newExternalId = unique();
        expectResult(importProfile("acme", "{\"profile\":" + profile(newExternalId, unique() + "@example.org", "")
            + ",\"importMode\":\"UPDATE_ONLY\"}"), "SKIPPED", "UNKNOWN");
        // A skipped insert leaves no external-id mapping behind.
        assertThat(_mappingDAO.getInternalId(newExternalId)).isNull();
    }

    @Test
    void importReportsMissingFieldsTenantAndFailedValidation() throws Exception
    {
        final String externalId = unique();
        final String email = unique() + "@example.org";
        // An empty string counts as a missing email. The replace calls below blank one name,
        // because UUID-based ids and emails never contain "First" or "Last".
        expectResult(importProfile("acme", "{\"profile\":" + profile(externalId, "", "") + "}"), "ERROR", "MISSING_EMAIL");
        expectResult(importProfile("acme", "{\"profile\":" + profile(externalId, email, "").replace("First", "") + "}"),
            "ERROR", "MISSING_FIRSTNAME");
        expectResult(importProfile("acme", "{\"profile\":" + profile(externalId, email, "").replace("Last", "") + "}"),
            "ERROR", "MISSING_LASTNAME");
        // Stores the person, so the two imports below meet an existing external id and a taken
        // email.
        importProfile("acme", "{\"profile\":" + profile(externalId, email, "") + "}");

        // The same external id under another tenant answers INVALID_TENANT_ID.
        expectResult(importProfile("other", "{\"profile\":" + profile(externalId, email, "") + "}"), "ERROR", "INVALID_TENANT_ID");
        // A new external id with an email that is already stored answers with the generic
        // EXCEPTION reason.
        expectResult(importProfile("acme", "{\"profile\":" + profile(unique(), email, "") + "}"), "ERROR", "EXCEPTION");
    }

    @Test
    void importOfDeletedPersonNeedsReimportOption() throws Exception
    {
        final String externalId = unique();
        importProfile("acme", "{\"profile\":" + profile(externalId, unique() + "@example.org", "") + "}");
        // The SCIM delete only marks the person deleted; the external-id mapping stays, so the
        // imports below still find the person.
        _mockMvc.perform(delete("/internal/profile/scim/users/" + person(externalId).getId()).param("tenantId", "acme"));

        // A profile with nothing but the external id is refused for a deleted person unless
        // reimportDeletedUser is set. With it, the import answers UPDATED and clears the deleted
        // flag.
        expectResult(importProfile("acme", "{\"profile\":{\"externalId\":\"" + externalId + "\"}}"), "ERROR", "DELETED_IN_JUST");
        expectResult(importProfile("acme", "{\"profile\":{\"externalId\":\"" + externalId + "\"},\"reimportDeletedUser\":true}"),
            "UPDATED", null);
        assertThat(person(externalId).isDeleted()).isFalse();
    }

    @Test
    void importRejectsEmptyExternalIdAndWrongAttributeType() throws Exception
    {
        // An empty external id is rejected with 400 and a message instead of a result. A number
        // attribute and a null array element are rejected with 400 as well.
        importProfile("acme", "{\"profile\":{\"externalId\":\"\"}}").andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.errorMessage").value("No external ID provided"));
        importProfile("acme", "{\"profile\":" + profile(unique(), unique() + "@example.org", ",\"profileAttributes\":{\"age\":42}") + "}")
            .andExpect(status().isBadRequest());
        importProfile("acme", "{\"profile\":" + profile(unique(), unique() + "@example.org", ",\"profileAttributes\":{\"a\":[null]}") + "}")
            .andExpect(status().isBadRequest());
    }

    @Test
    void importSendsWelcomeMailAndKeepsPersonWhenSendingFails() throws Exception
    {
        final String email = unique() + "@example.org";
        // Every send throws, yet the import still reports INSERTED, and exactly one mail to the
        // new address was attempted.
        doThrow(new MailSendException("no server")).when(_mailSender).send(any(SimpleMailMessage.class));

        expectResult(importProfile("acme", "{\"profile\":" + profile(unique(), email, "") + ",\"sendMailToNewUser\":true}"),
            "INSERTED", null);
        final ArgumentCaptor<SimpleMailMessage> mail = ArgumentCaptor.forClass(SimpleMailMessage.class);
        verify(_mailSender).send(mail.capture());
        assertThat(mail.getValue().getTo()).containsExactly(email);
    }

    private ResultActions importProfile(final String tenant, final String body) throws Exception
    {
        return _mockMvc.perform(json(post(IMPORT).param("tenantId", tenant), body));
    }

    /**
     * Successful outcomes pass null as the expected reason.
     */
    private static void expectResult(final ResultActions result, final String resultType, final String reason) throws Exception
    {
        result.andExpect(status().isOk())
            .andExpect(jsonPath("$.resultType").value(resultType))
            .andExpect(jsonPath("$.reason").value(reason));
    }

    /**
     * requireNonNull makes a missing mapping or person fail the test at once with a
     * NullPointerException.
     */
    private DBPerson person(final String externalId)
    {
        final PersonId personId = Objects.requireNonNull(_mappingDAO.getInternalId(externalId));
        return Objects.requireNonNull(_personService.getPersonById(personId));
    }

    /**
     * The more argument is spliced in after baseAttributes and must begin with a comma. For
     * example, profile("x", "a@b", "") gives
     * {"externalId":"x","baseAttributes":{"firstName":"First","lastName":"Last","email":"a@b"}}.
     */
    private static String profile(final String externalId, final String email, final String more)
    {
        return "{\"externalId\":\"" + externalId + "\",\"baseAttributes\":{\"firstName\":\"First\",\"lastName\":\"Last\",\"email\":\""
            + email + "\"}" + more + "}";
    }
}
