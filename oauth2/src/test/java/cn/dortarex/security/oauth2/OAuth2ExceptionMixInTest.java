/*
 * Checks that the mix-in makes Jackson write an OAuth2Exception as a flat object with only "error"
 * and "error_description".
 */
package cn.dortarex.security.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

class OAuth2ExceptionMixInTest {

    @Test
    void writesOAuth2Error() throws Exception {
        ObjectMapper mapper = new ObjectMapper().addMixIn(OAuth2Exception.class, OAuth2ExceptionMixIn.class);
        // InvalidGrantException's OAuth2 error code is "invalid_grant", and its message becomes
        // the description.
        assertEquals("{\"error\":\"invalid_grant\",\"error_description\":\"Bad code\"}",
                mapper.writeValueAsString(new InvalidGrantException("Bad code")));
    }
}
