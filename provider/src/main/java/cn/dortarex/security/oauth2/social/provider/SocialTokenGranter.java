/*
 * Issues OAuth2 access tokens for social logins. grant checks that the adapter supports the
 * lowercased grant type and that the client may use it, then builds an authentication from the
 * request's puid and social_token and hands it to the token services. The adapter validates the
 * social token and looks up the linked account by grant type and puid. Unlinked accounts are
 * auto-registered when the adapter allows it, otherwise rejected with 404. Linked accounts may
 * have their profile refreshed. Validation and database failures during registration become a
 * SocialException with a status code and the converted profile.
 */
package cn.dortarex.security.oauth2.social.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidClientException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.util.StringUtils;

/**
 * 社交授权Granter.
 *
 */
public class SocialTokenGranter<T> implements TokenGranter {

  protected final Log logger = LogFactory.getLog(getClass());

  private final AuthorizationServerTokenServices tokenServices;

  private final ClientDetailsService clientDetailsService;

  private final SocialAdapter<T> socialAdapter;

  public SocialTokenGranter(AuthorizationServerTokenServices tokenServices,
      ClientDetailsService clientDetailsService, SocialAdapter<T> socialAdapter) {
    this.clientDetailsService = clientDetailsService;
    this.tokenServices = tokenServices;
    this.socialAdapter = socialAdapter;

  }

  public OAuth2AccessToken grant(String grantType, TokenRequest tokenRequest) {
    // Lowercasing makes matching case-insensitive: "WeChat" is checked, and passed on as the pid,
    // as "wechat".
    grantType = grantType.toLowerCase();

    // A null result tells the caller that this granter does not handle the grant type.
    if (!socialAdapter.support(grantType)) {
      return null;
    }
    String clientId = tokenRequest.getClientId();
    ClientDetails client = clientDetailsService.loadClientByClientId(clientId);
    // The client check throws before any request parameter or social token is examined.
    validateGrantType(grantType, client);
    logger.debug("Getting access token for: " + clientId);

    return tokenServices.createAccessToken(getOAuth2Authentication(grantType, tokenRequest));

  }

  /**
   * A null or empty list of authorized grant types lets every type through; otherwise the already
   * lowercased type must appear in the list exactly.
   */
  protected void validateGrantType(String grantType, ClientDetails clientDetails) {
    Collection<String> authorizedGrantTypes = clientDetails.getAuthorizedGrantTypes();
    if (authorizedGrantTypes != null && !authorizedGrantTypes.isEmpty() && !authorizedGrantTypes
        .contains(grantType)) {
      throw new InvalidClientException("Unauthorized grant type: " + grantType);
    }

  }

  /**
   * pid is the grant type. Both request parameters must contain non-whitespace text, or a 422
   * SocialException is thrown.
   */
  protected OAuth2Authentication getOAuth2Authentication(final String pid,
      final TokenRequest tokenRequest) {
    Map<String, String> requestParameters = tokenRequest.getRequestParameters();
    String puid = requestParameters.get("puid");
    String social_token = requestParameters.get("social_token");
    if (!StringUtils.hasText(puid)) {
      throw new SocialException(HttpStatus.UNPROCESSABLE_ENTITY.value(), "puid must be supplied.");
    }
    if (!StringUtils.hasText(social_token)) {
      throw new SocialException(HttpStatus.UNPROCESSABLE_ENTITY.value(),
          "social_token must be supplied.");
    }

    // The social token is validated first, ahead of the account lookup and any registration.
    Map originalProfile = socialAdapter
        .validateSocialTokenAndGetUserOriginalProfile(pid, puid, social_token);
    SocialId<T> socialId = socialAdapter.findByPidAndPuid(pid, puid);

    if (socialId == null) {
      UserProfile userProfile = socialAdapter.originalProfile2UserProfile(pid, puid,
          originalProfile);
      //自动注册
      if (socialAdapter.isAutoLogon()) {
        try {
          socialId = socialAdapter.signup(userProfile);
          T user = socialId.getUser();
          OAuth2Authentication authentication = socialAdapter
              .createOAuth2Authentication(user, tokenRequest.getClientId()
                  , tokenRequest.getScope());
          // The new user's authentication is also stored in the current security context before
          // grant turns it into a token.
          SecurityContextHolder.getContext().setAuthentication(authentication);
          return authentication;
        } catch (ConstraintViolationException e) {
          Set<ConstraintViolation<?>> constraintViolations = e.getConstraintViolations();
          // Errors are keyed by property path, so a later violation on the same path replaces an
          // earlier one. The exception message is whichever value the HashMap yields first.
          Map<String, String> errors = new HashMap<>();
          constraintViolations.forEach(constraintViolation -> {
            errors.put(constraintViolation.getPropertyPath().toString(),
                constraintViolation.getMessage());
          });
          SocialException socialException = new SocialException(
              HttpStatus.UNPROCESSABLE_ENTITY.value(),
              errors.values().iterator().next(), userProfile);
          socialException.setErrors(errors);
          throw socialException;
        } catch (DataIntegrityViolationException e) {
          String specificCauseMessage = e.getMostSpecificCause().getMessage();
          // For example, a cause message "Duplicate entry 'bob' for key ..." yields "bob" followed
          // by the already-exists suffix, with status 422.
          String duplicateRegex = "^Duplicate entry '(.*?)'.*";
          String constraintPrefix = "Cannot delete or update a parent row";
          int httpStatusCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
          String message;
          if (specificCauseMessage.matches(duplicateRegex)) {
            httpStatusCode = HttpStatus.UNPROCESSABLE_ENTITY.value();
            message = specificCauseMessage.replaceAll(duplicateRegex, "$1") + "已经存在";
            if (!StringUtils.hasText(message)) {
              message = "数据验证失败";
            }
          } else if (specificCauseMessage.startsWith(constraintPrefix)) {
            httpStatusCode = HttpStatus.UNPROCESSABLE_ENTITY.value();
            message = "不能删除或更新关联实体，其他的资源引用了此实体";
            if (!StringUtils.hasText(message)) {
              message = "数据验证失败";
            }
          } else {
            // Any other cause keeps status 500 and uses the root cause's message, which is logged
            // with the stack trace.
            message = e.getRootCause().getMessage();
            logger.error(message, e);
          }
          throw new SocialException(httpStatusCode, message, userProfile);
        } catch (Exception e) {
          // Other failures are logged and rethrown unchanged. Because the method declares no
          // checked exceptions, only unchecked ones can reach this point.
          logger.error(e.getMessage(), e);
          throw e;
        }
      } else {
        // Without auto-registration, an unknown account gets a 404 that carries the converted
        // profile.
        throw new SocialException(HttpStatus.NOT_FOUND.value(),
            "账号未初始化", userProfile);
      }

    } else {
      if (socialAdapter.isRefreshUserProfile()) {
        try {
          UserProfile userProfile = socialAdapter.originalProfile2UserProfile(pid, puid,
              originalProfile);
          socialAdapter.saveUserProfile(socialId.getUser(), userProfile);
        } catch (Exception e) {
          // 刷新用户资料失败不影响登录
        }
      }
    }

    // Only existing accounts reach this point, whether or not the profile refresh succeeded.
    return socialAdapter.createOAuth2Authentication(socialId.getUser(), tokenRequest.getClientId()
        , tokenRequest.getScope());

  }
}
