/*
 * Turns Spring Security access-denied failures into OAuth2-style error responses by passing each
 * one to the inherited doHandle, which translates the exception and writes the result.
 */
package cn.dortarex.security.oauth2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.oauth2.provider.error.AbstractOAuth2SecurityExceptionHandler;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * Custom request rejection handler that delegates to the shared OAuth2 exception handling.
 */
public class OAuth2AccessDeniedHandler extends AbstractOAuth2SecurityExceptionHandler implements AccessDeniedHandler {

    /**
     * Spring Security invokes this when an authenticated request lacks the required permission.
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // The exception is passed unchanged, so the inherited handler chooses the status and body.
        doHandle(request, response, accessDeniedException);
    }
}
