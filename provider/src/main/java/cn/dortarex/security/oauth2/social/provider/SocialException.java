/*
 * OAuth2Exception that reports its own HTTP status as its error code. It can also carry the social
 * user's profile and per-field error messages.
 */
package cn.dortarex.security.oauth2.social.provider;

import java.util.Map;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * 社交登录异常, answered with its own HTTP status.
 *
 */
public class SocialException extends OAuth2Exception {

  /**
   * Returned by getHttpErrorCode; the tests expect 401, 404, 422 and 500.
   */
  private final int status;

  /**
   * null when the two-argument constructor is used.
   */
  private final UserProfile userProfile;

  /**
   * Settable after construction; maps a field path to its message.
   */
  private Map<String, String> errors;

  public SocialException(int status, String message) {
    this(status, message, null);
  }

  public SocialException(int status, String message, UserProfile userProfile) {
    super(message);
    this.status = status;
    this.userProfile = userProfile;
  }

  @Override
  public int getHttpErrorCode() {
    return status;
  }

  public UserProfile getUserProfile() {
    return userProfile;
  }

  public Map<String, String> getErrors() {
    return errors;
  }

  public void setErrors(Map<String, String> errors) {
    this.errors = errors;
  }
}
