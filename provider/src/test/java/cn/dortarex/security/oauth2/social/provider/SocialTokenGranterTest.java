/*
 * Unit tests for SocialTokenGranter, with the adapter and token services mocked. The client lookup
 * gives every client only the grant type "demo". The constructor sets the shared stubs: the
 * adapter supports every grant type, always converts to the same profile, and the authentication
 * for alice, app and empty scope maps to one token. Each test then adds stubs for its own path,
 * such as a linked account, auto signup, or a failing signup. Grants are made as "Demo" while
 * lookups are stubbed with pid "demo". The tests therefore expect the pid to be the grant type in
 * lower case.
 */
package cn.dortarex.security.oauth2.social.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidClientException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

class SocialTokenGranterTest {

  private final SocialAdapter<String> adapter = mock(SocialAdapter.class);

  private final AuthorizationServerTokenServices tokenServices =
      mock(AuthorizationServerTokenServices.class);

  private final OAuth2AccessToken token = mock(OAuth2AccessToken.class);

  private final UserProfile profile = new UserProfile();

  private final SocialTokenGranter<String> granter;

  SocialTokenGranterTest() {
    // BaseClientDetails takes client id, resource ids, scopes, grant types and authorities, so
    // "demo" is the only authorized grant type.
    granter = new SocialTokenGranter<>(tokenServices,
        id -> new BaseClientDetails(id, null, null, "demo", null), adapter);
    OAuth2Authentication authentication = mock(OAuth2Authentication.class);
    when(adapter.support(any())).thenReturn(true);
    when(adapter.originalProfile2UserProfile(any(), any(), any())).thenReturn(profile);
    // Only these exact arguments yield the authentication; Mockito returns null for any others.
    when(adapter.createOAuth2Authentication("alice", "app", Set.of())).thenReturn(authentication);
    when(tokenServices.createAccessToken(authentication)).thenReturn(token);
  }

  private OAuth2AccessToken grant(String grantType, String puid, String socialToken) {
    // Builds the request the way /oauth/token would, for client "app" with no scope.
    return granter.grant(grantType, new TokenRequest(
        Map.of("puid", puid, "social_token", socialToken), "app", Set.of(), grantType));
  }

  private SocialException fails(String puid, String socialToken) {
    return assertThrows(SocialException.class, () -> grant("Demo", puid, socialToken));
  }

  private SocialException signupFails(RuntimeException e) {
    // Turning on auto logon sends an unknown puid on to signup, which then throws e.
    when(adapter.isAutoLogon()).thenReturn(true);
    doThrow(e).when(adapter).signup(profile);
    return fails("u", "s");
  }

  @Test
  void linkedAccountLogsInEvenWhenProfileRefreshFails() {
    when(adapter.findByPidAndPuid("demo", "u")).thenReturn(() -> "alice");
    when(adapter.isRefreshUserProfile()).thenReturn(true);
    // saving the refreshed profile fails, yet the grant must still return the token.
    doThrow(new IllegalStateException()).when(adapter).saveUserProfile("alice", profile);
    assertSame(token, grant("Demo", "u", "s"));
    verify(adapter).saveUserProfile("alice", profile);
  }

  @Test
  void unknownAccountIsSignedUpOnlyWithAutoLogon() {
    // With no linked account and auto logon false by default, the grant fails with 404 and carries
    // the converted profile.
    SocialException notFound = fails("u", "s");
    assertEquals(404, notFound.getHttpErrorCode());
    assertSame(profile, notFound.getUserProfile());
    when(adapter.isAutoLogon()).thenReturn(true);
    when(adapter.signup(profile)).thenReturn(() -> "alice");
    assertSame(token, grant("Demo", "u", "s"));
  }

  @Test
  void missingOrBlankParametersGive422() {
    // A blank puid and an empty social token both give 422.
    assertEquals(422, fails(" ", "s").getHttpErrorCode());
    assertEquals(422, fails("u", "").getHttpErrorCode());
  }

  @Test
  void signupFailuresGive422Or500() {
    ConstraintViolation<?> violation = mock(ConstraintViolation.class);
    Path path = mock(Path.class);
    when(path.toString()).thenReturn("nickname");
    when(violation.getPropertyPath()).thenReturn(path);
    when(violation.getMessage()).thenReturn("must not be blank");
    // A bean validation failure becomes 422, with a map from path to message and the violation's
    // message as the text.
    SocialException invalid = signupFails(new ConstraintViolationException(Set.of(violation)));
    assertEquals(422, invalid.getHttpErrorCode());
    assertEquals(Map.of("nickname", "must not be blank"), invalid.getErrors());
    assertEquals("must not be blank", invalid.getMessage());
    // A duplicate-entry error becomes 422 whose message names the duplicated value x. Any other
    // integrity error gives 500.
    SocialException duplicate = signupFails(new DataIntegrityViolationException("",
        new SQLException("Duplicate entry 'x' for key 'name'")));
    assertEquals(422, duplicate.getHttpErrorCode());
    assertEquals("x已经存在", duplicate.getMessage());
    assertEquals(500, signupFails(new DataIntegrityViolationException("",
        new SQLException("Data too long"))).getHttpErrorCode());
  }

  @Test
  void grantTypeMustBeSupportedAndAuthorized() {
    when(adapter.support("other")).thenReturn(false);
    // An unsupported grant type gives null, which lets a CompositeTokenGranter move on to the next
    // granter.
    assertNull(grant("other", "u", "s"));
    // "qq" is supported by the adapter but not authorized for the client, so the grant is refused.
    assertThrows(InvalidClientException.class, () -> grant("qq", "u", "s"));
  }
}
