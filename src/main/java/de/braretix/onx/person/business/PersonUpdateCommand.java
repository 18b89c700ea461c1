package de.braretix.onx.person.business;

import de.braretix.onx.person.model.DBPerson;

/**
 * Changes a stored person: receives the person as loaded and returns the person to store.
 */
@FunctionalInterface
public interface PersonUpdateCommand
{
    /**
     * May return the given person or a different one; savePerson stores whichever is returned.
     */
    DBPerson execute(DBPerson existing);
}
