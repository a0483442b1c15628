package cn.dortarex.security.oauth2.social.provider;

import java.util.Map;
import java.util.Set;

import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * 社交平台适配器, implemented by the library's caller for its providers and users.
 *
 */
public interface SocialAdapter<T> {

  boolean support(String grantType);

  /**
   * @return the provider's profile of a valid social token
   */
  Map validateSocialTokenAndGetUserOriginalProfile(String pid, String puid, String socialToken);

  /**
   * @return the linked social id, or null when none is linked
   */
  SocialId<T> findByPidAndPuid(String pid, String puid);

  UserProfile originalProfile2UserProfile(String pid, String puid, Map originalProfile);

  boolean isAutoLogon();

  SocialId<T> signup(UserProfile userProfile);

  boolean isRefreshUserProfile();

  void saveUserProfile(T user, UserProfile userProfile);

  OAuth2Authentication createOAuth2Authentication(T user, String clientId, Set<String> scope);
}
