@NullMarked
package de.braretix.profile.migration.api;

import org.jspecify.annotations.NullMarked;
