package de.braretix.onx.person.business;

import de.braretix.onx.person.model.DBPerson;

/**
 * Creates a new person: receives an empty person and returns the person to insert.
 */
@FunctionalInterface
public interface PersonInsertCommand extends PersonUpdateCommand
{
    /**
     * The same method as PersonUpdateCommand with a narrower meaning: savePerson passes an empty
     * person when no id is given.
     */
    @Override
    DBPerson execute(DBPerson empty);
}
