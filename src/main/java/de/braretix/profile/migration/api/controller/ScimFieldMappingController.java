/*
 * Serves the internal endpoints for a tenant's SCIM field mapping: reading it, creating it from a
 * multimap of string keys to string values, and asking ScimFieldMappingService to republish it.
 * Every endpoint answers 400 without a body when tenantId is missing. Creation also requires a
 * creator ID and rejects a mapping in which one value appears under more than one key.
 */
package de.braretix.profile.migration.api.controller;

import com.google.common.collect.SetMultimap;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.scim.business.ScimFieldMappingService;
import de.braretix.onx.scim.model.ScimFieldMapping;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/profile/scim/fieldmapping")
public class ScimFieldMappingController
{
    private static final Logger LOG = LoggerFactory.getLogger(ScimFieldMappingController.class);

    private final ScimFieldMappingService _scimFieldMappingService;

    @Autowired
    public ScimFieldMappingController(final ScimFieldMappingService scimFieldMappingService)
    {
        _scimFieldMappingService = scimFieldMappingService;
    }

    @GetMapping
    public ResponseEntity<ScimFieldMapping> getFieldMapping(final @RequestParam("tenantId") @Nullable TenantId tenantId)
    {
        if (tenantId == null)
        {
            LOG.error("Tried to retrieve fieldMapping without supplying a tenantId");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        return ResponseEntity.ok(_scimFieldMappingService.getFieldMapping(tenantId));
    }

    @PostMapping
    public ResponseEntity<ScimFieldMapping> createFieldMapping(final @RequestBody SetMultimap<String, String> fieldMapping,
        final @RequestParam("tenantId") @Nullable TenantId tenantId,
        final @RequestParam("createdBy") @Nullable ProfileId createdBy)
    {
        if (tenantId == null)
        {
            LOG.error("Tried to create fieldMapping without supplying a tenantId");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        if (createdBy == null)
        {
            LOG.error("Tried to create fieldMapping without supplying a creator");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        // values() lists every key's values together, and a SetMultimap cannot repeat a value
        // under one key. A duplicate here therefore means two keys share a value. Example: {"a":
        // ["x"], "b": ["x", "y"]} yields x, x, y and is rejected.
        if (hasDuplicates(fieldMapping.values()))
        {
            LOG.error("Tried to create fieldMapping with multiple source fields mapped to the same juco field.");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        final ScimFieldMapping mapping = _scimFieldMappingService.createFieldMapping(tenantId,
            fieldMapping,
            createdBy);
        return ResponseEntity.ok(mapping);
    }

    @PostMapping("/republish")
    public ResponseEntity<Void> republishFieldMapping(final @RequestParam("tenantId") @Nullable TenantId tenantId)
    {
        if (tenantId == null)
        {
            LOG.error("Tried to republish fieldMapping without supplying a tenantId");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        _scimFieldMappingService.republishFieldMapping(tenantId);
        return ResponseEntity.ok()
            .build();
    }

    /**
     * Stops at the first element already seen, since HashSet.add returns false for it; an empty
     * input returns false. Equality follows equals and hashCode of T.
     */
    private static <T> boolean hasDuplicates(final Iterable<T> all)
    {
        final Set<T> set = new HashSet<>();
        for (final T each : all)
        {
            if (!set.add(each))
            {
                return true;
            }
        }
        return false;
    }
}
