/*
 * End-to-end tests that boot the whole app and call it over MockMvc. They cover social login, the
 * client-only endpoint, and the error body for a denied request.
 */
package cn.dortarex.security.example;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

  @Autowired
  private MockMvc mvc;

  private ResultActions login(String socialToken) throws Exception {
    // Authenticates as client "app" and asks for a "demo" grant for puid alice.
    return mvc.perform(post("/oauth/token").with(httpBasic("app", "secret"))
        .param("grant_type", "demo").param("puid", "alice").param("social_token", socialToken));
  }

  @Test
  void socialLogin() throws Exception {
    // The token matches, so a token is issued; alice is signed up on first use because auto logon
    // is on.
    login("token-alice").andExpect(jsonPath("$.access_token").isNotEmpty());
    // A wrong social token makes DemoAdapter throw its 401 SocialException.
    login("forged").andExpect(status().isUnauthorized());
  }

  @Test
  void clientAuthorizedHandler() throws Exception {
    mvc.perform(post("/clients/me").with(httpBasic("app", "secret"))).andExpect(content().string("app"));
    // Without client credentials, the fullyAuthenticated rule rejects the request.
    mvc.perform(post("/clients/me")).andExpect(status().isUnauthorized());
  }

  @Test
  void deniedRequestGetsOAuth2Error() throws Exception {
    // Spring's authorization server denies /oauth/check_token by default, so even an authenticated
    // client gets 403.
    mvc.perform(get("/oauth/check_token").with(httpBasic("app", "secret")))
        .andExpect(status().isForbidden()).andExpect(jsonPath("$.error").value("access_denied"));
  }
}
