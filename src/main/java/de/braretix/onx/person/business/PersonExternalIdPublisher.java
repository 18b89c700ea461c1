/*
 * Announces a new external id mapping to the rest of the application by publishing an
 * ExternalIdMappingEvent through Spring's ApplicationEventPublisher and then logging it. Callers
 * pass the person, its external id and its tenant, and listeners read them back through the
 * event's getters.
 */
package de.braretix.onx.person.business;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes which external id a person is known by, as an in-process Spring event.
 */
@Component
public class PersonExternalIdPublisher
{
    private static final Logger LOG = LoggerFactory.getLogger(PersonExternalIdPublisher.class);

    private final ApplicationEventPublisher _eventPublisher;

    public PersonExternalIdPublisher(final ApplicationEventPublisher eventPublisher)
    {
        _eventPublisher = eventPublisher;
    }

    public void publishMapping(final PersonId personId, final String externalId, final TenantId tenantId)
    {
        // The event is published before the log line, so if publishing throws, no info entry is
        // written.
        _eventPublisher.publishEvent(new ExternalIdMappingEvent(personId, externalId, tenantId));
        LOG.info("Published external id mapping: person {} is {} in tenant {}", personId, externalId, tenantId);
    }

    /**
     * Immutable carrier of the three values; it extends no Spring event class, which Spring
     * accepts by wrapping it as a payload event.
     */
    public static final class ExternalIdMappingEvent
    {
        private final PersonId _personId;
        private final String _externalId;
        private final TenantId _tenantId;

        public ExternalIdMappingEvent(final PersonId personId, final String externalId, final TenantId tenantId)
        {
            _personId = personId;
            _externalId = externalId;
            _tenantId = tenantId;
        }

        public PersonId getPersonId()
        {
            return _personId;
        }

        public String getExternalId()
        {
            return _externalId;
        }

        public TenantId getTenantId()
        {
            return _tenantId;
        }
    }
}
