/*
 * Applies to controllers under de.braretix.profile.migration.api. It registers text converters so
 * that parameters of type GlobalId and ItemId are built with their parse methods. It also maps
 * IllegalArgumentApiException to an HTTP 400 response whose body is an ErrorResponse carrying the
 * exception message; other exception types are not handled here.
 */
package de.braretix.profile.migration.api.controller;

import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.profile.migration.api.exception.IllegalArgumentApiException;
import de.braretix.profile.migration.api.model.ErrorResponse;

import java.beans.PropertyEditorSupport;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice(basePackages = { "de.braretix.profile.migration.api" })
public class ProfileMigrationApiControllerAdvice
{
    @InitBinder
    public void initBinder(final WebDataBinder dataBinder)
    {
        // Each binder gets fresh anonymous editors, because PropertyEditorSupport keeps the
        // converted value as state through setValue.
        dataBinder.registerCustomEditor(GlobalId.class, new PropertyEditorSupport()
        {
            @Override
            public void setAsText(final String text) throws IllegalArgumentException
            {
                setValue(GlobalId.parse(text));
            }
        });
        dataBinder.registerCustomEditor(ItemId.class, new PropertyEditorSupport()
        {
            @Override
            public void setAsText(final String text)
            {
                setValue(ItemId.parse(text));
            }
        });
    }

    @ExceptionHandler(IllegalArgumentApiException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorResponse handleIllegalArgument(final IllegalArgumentApiException exception)
    {
        return new ErrorResponse(exception.getMessage());
    }
}
