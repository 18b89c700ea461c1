/*
 * Stand-in for sign-in: no sign-in service exists in this program, so the caller's tenant is taken
 * from the request's "tenantId" parameter, as the SCIM endpoints take it (null when absent).
 */
package de.braretix.onx.authorization.common;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.container.shared.model.TenantId;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Builds the AuthorizationCheckContext of a parameter marked with AuthorizedContext.
 */
public class AuthorizedContextArgumentResolver implements HandlerMethodArgumentResolver
{
    @Override
    public boolean supportsParameter(final MethodParameter parameter)
    {
        // Matches on the annotation only; the parameter's type is not checked here.
        return parameter.hasParameterAnnotation(AuthorizedContext.class);
    }

    @Override
    public AuthorizationCheckContext resolveArgument(final MethodParameter parameter,
        final ModelAndViewContainer mavContainer,
        final NativeWebRequest webRequest,
        final WebDataBinderFactory binderFactory)
    {
        // Without the parameter the tenant is null. An empty value makes TenantId.valueOf throw
        // IllegalArgumentException. With several values, getParameter returns the first.
        final String tenantId = webRequest.getParameter("tenantId");
        return new AuthorizationCheckContext(tenantId == null ? null : TenantId.valueOf(tenantId));
    }
}
