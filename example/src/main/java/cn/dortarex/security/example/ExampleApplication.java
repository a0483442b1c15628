/*
 * Spring Boot app that runs an OAuth2 authorization server with one demo social login provider. It
 * registers one in-memory client, "app", which may only use the "demo" grant type. Token requests
 * go through a CompositeTokenGranter, which keeps the standard granters and adds a
 * SocialTokenGranter backed by DemoAdapter. DemoAdapter plays the provider and the user store: it
 * checks social tokens, signs unknown users up, and builds the authentication the token is issued
 * for. The app also exposes /clients/me, which only an authenticated client can call, and sets an
 * OAuth2 access-denied handler on the authorization server's security chain.
 */
package cn.dortarex.security.example;

import static java.util.Arrays.asList;

import cn.dortarex.security.oauth2.AuthorizationServerHttpSecurityConfiguration;
import cn.dortarex.security.oauth2.AuthorizationServerHttpSecurityConfigurerAdapter;
import cn.dortarex.security.oauth2.ClientAuthorize;
import cn.dortarex.security.oauth2.OAuth2AccessDeniedHandler;
import cn.dortarex.security.oauth2.social.provider.SocialAdapter;
import cn.dortarex.security.oauth2.social.provider.SocialException;
import cn.dortarex.security.oauth2.social.provider.SocialId;
import cn.dortarex.security.oauth2.social.provider.SocialTokenGranter;
import cn.dortarex.security.oauth2.social.provider.UserProfile;
import java.security.Principal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.provider.CompositeTokenGranter;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example authorization server with client app and provider demo.
 */
@SpringBootApplication
@RestController
@Import(AuthorizationServerHttpSecurityConfiguration.class)
public class ExampleApplication extends AuthorizationServerConfigurerAdapter {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Override
  public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
    // "{noop}" marks the secret as plain text for Spring Security's delegating password encoder.
    // "demo" is the same grant type that DemoAdapter.support accepts.
    clients.inMemory().withClient("app").secret("{noop}secret").authorizedGrantTypes("demo")
        .scopes("read");
  }

  @Override
  public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
    // CompositeTokenGranter returns the first non-null grant. The default granters are tried
    // first, and only then the social granter.
    endpoints.tokenGranter(new CompositeTokenGranter(asList(endpoints.getTokenGranter(),
        new SocialTokenGranter<>(endpoints.getTokenServices(),
            endpoints.getClientDetailsService(), new DemoAdapter()))));
  }

  /**
   * clientAuthorizeConfigurer finds this annotation and requires full authentication for this
   * handler's path on the authorization server chain. The principal is therefore the client that
   * authenticated with HTTP Basic.
   */
  @ClientAuthorize
  @PostMapping("/clients/me")
  public String client(Principal client) {
    // The client's name is its client id, e.g. "app".
    return client.getName();
  }

  @Bean
  public AuthorizationServerHttpSecurityConfigurerAdapter accessDenied() {
    // configure applies this after the authorization server's own setup, so denied requests get an
    // OAuth2 error body; the test expects 403 with error "access_denied".
    return http -> http.exceptionHandling().accessDeniedHandler(new OAuth2AccessDeniedHandler());
  }

  /**
   * Provider demo, users in memory; stands in for the provider's server.
   */
  static class DemoAdapter implements SocialAdapter<String> {

    /**
     * Maps puid to nickname. A ConcurrentHashMap is used because signups can come from concurrent
     * requests.
     */
    private final Map<String, String> users = new ConcurrentHashMap<>();

    public boolean support(String grantType) {
      return "demo".equals(grantType);
    }

    public Map validateSocialTokenAndGetUserOriginalProfile(String pid, String puid,
        String socialToken) {
      // A token is valid only as "token-" plus the puid. For puid alice, only "token-alice"
      // passes; anything else gives 401.
      if (!socialToken.equals("token-" + puid)) {
        throw new SocialException(HttpStatus.UNAUTHORIZED.value(), "Invalid social_token");
      }
      // The only profile data is a nickname equal to the puid.
      return Map.of("nickname", puid);
    }

    public SocialId<String> findByPidAndPuid(String pid, String puid) {
      String user = users.get(puid);
      // null means no linked account. Otherwise the SocialId yields the stored nickname.
      return user == null ? null : () -> user;
    }

    public UserProfile originalProfile2UserProfile(String pid, String puid, Map originalProfile) {
      UserProfile profile = new UserProfile();
      profile.setPid(pid);
      profile.setPuid(puid);
      // The cast is needed because the profile comes as a raw Map.
      profile.setNickname((String) originalProfile.get("nickname"));
      return profile;
    }

    public boolean isAutoLogon() {
      // Returning true lets an unknown puid be signed up instead of being refused.
      return true;
    }

    public SocialId<String> signup(UserProfile profile) {
      // Storing the user here lets the next login with the same puid find it through
      // findByPidAndPuid.
      users.put(profile.getPuid(), profile.getNickname());
      return profile::getNickname;
    }

    public boolean isRefreshUserProfile() {
      // With false, a linked user keeps the nickname stored at signup.
      return false;
    }

    public void saveUserProfile(String user, UserProfile profile) {
    }

    public OAuth2Authentication createOAuth2Authentication(String user, String clientId,
        Set<String> scope) {
      // Builds an approved request for the client and scope. The user principal is the nickname
      // string, with no authorities.
      return new OAuth2Authentication(
          new OAuth2Request(null, clientId, null, true, scope, null, null, null, null),
          new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.NO_AUTHORITIES));
    }
  }
}
