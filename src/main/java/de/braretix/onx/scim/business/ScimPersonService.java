package de.braretix.onx.scim.business;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.business.PersonService;

import org.springframework.stereotype.Service;

/**
 * Person changes that come from SCIM.
 */
@Service
public class ScimPersonService
{
    private final PersonService _personService;

    public ScimPersonService(final PersonService personService)
    {
        _personService = personService;
    }

    /**
     * Marks the person deleted; the person and its external id mapping stay stored.
     */
    public void deleteFromScim(final PersonId personId)
    {
        // Only the deleted flag changes. No feed message is generated for this change.
        _personService.savePerson(personId, person ->
        {
            person.setDeleted(true);
            return person;
        }, PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
    }
}
