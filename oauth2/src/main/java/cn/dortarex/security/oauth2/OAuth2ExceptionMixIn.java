package cn.dortarex.security.oauth2;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.springframework.security.oauth2.common.exceptions.OAuth2ExceptionJackson2Serializer;

/**
 * Mixin Annotation for OAuth2Exception to use a {@link OAuth2ExceptionJackson2Serializer}
 *
 */
@JsonSerialize(using = OAuth2ExceptionJackson2Serializer.class)
public interface OAuth2ExceptionMixIn {
}
