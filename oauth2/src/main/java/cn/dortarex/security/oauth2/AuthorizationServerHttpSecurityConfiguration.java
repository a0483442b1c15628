/*
 * Security configuration used in place of @EnableAuthorizationServer for the authorization
 * server's filter chain. After the standard chain setup, it hands the HttpSecurity to every
 * AuthorizationServerHttpSecurityConfigurerAdapter bean in list order. One such bean,
 * clientAuthorizeConfigurer, scans the MVC handler mappings for @ClientAuthorize and adds the
 * matching paths to this chain. Those paths then need an authenticated client, just like the token
 * endpoint.
 */
package cn.dortarex.security.oauth2;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerSecurityConfiguration;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Authorization server, imported in place of {@code @EnableAuthorizationServer}, that hands its
 * HttpSecurity to every {@link AuthorizationServerHttpSecurityConfigurerAdapter} bean.
 */
@Configuration
public class AuthorizationServerHttpSecurityConfiguration extends AuthorizationServerSecurityConfiguration {

    /**
     * Collects every adapter bean, including clientAuthorizeConfigurer below and any the
     * application declares.
     */
    @Autowired
    private List<AuthorizationServerHttpSecurityConfigurerAdapter> adapters;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The standard setup runs first, so adapters can add request matchers to it and override
        // its handlers.
        super.configure(http);
        for (AuthorizationServerHttpSecurityConfigurerAdapter adapter : adapters) {
            adapter.configure(http);
        }
    }

    /**
     * Lets a registered client alone call each {@link ClientAuthorize} handler, as /oauth/token.
     */
    @Bean
    public static AuthorizationServerHttpSecurityConfigurerAdapter clientAuthorizeConfigurer(
            @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> mapping) {
        // The ObjectProvider postpones looking up the handler mapping until this lambda runs, when
        // the chain is built.
        return http -> {
            for (var entry : mapping.getObject().getHandlerMethods().entrySet()) {
                HandlerMethod handler = entry.getValue();
                ClientAuthorize authorize = handler.getMethodAnnotation(ClientAuthorize.class);
                if (authorize == null) {
                    // An annotation on the method takes precedence over one on the handler's
                    // class.
                    authorize = handler.getBeanType().getAnnotation(ClientAuthorize.class);
                }
                if (authorize != null) {
                    // Explicit patterns on the annotation win. Otherwise the mapping's own
                    // patterns are used, e.g. "/clients/me".
                    String[] patterns = authorize.value().length > 0 ? authorize.value()
                            : entry.getKey().getPatternValues().toArray(new String[0]);
                    // The first matcher routes these paths into this chain and its client
                    // authentication; the second rejects anonymous callers.
                    http.requestMatchers().antMatchers(authorize.method(), patterns).and()
                            .authorizeRequests().antMatchers(authorize.method(), patterns).fullyAuthenticated();
                }
            }
        };
    }
}
