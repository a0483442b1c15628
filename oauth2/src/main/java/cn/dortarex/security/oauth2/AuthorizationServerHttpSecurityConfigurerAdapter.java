package cn.dortarex.security.oauth2;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Hook for configuring the authorization server's HttpSecurity.
 */
public interface AuthorizationServerHttpSecurityConfigurerAdapter {
    /**
     * Receives the authorization server's HttpSecurity; its builder calls may throw checked
     * exceptions.
     */
    void configure(HttpSecurity builder) throws Exception;
}
