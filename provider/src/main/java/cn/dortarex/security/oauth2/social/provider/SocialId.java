/*
 * Serializable social account record exposing the local user it belongs to.
 */
package cn.dortarex.security.oauth2.social.provider;

import java.io.Serializable;

/**
 * 社交ID实体接口.
 *
 */
public interface SocialId<T> extends Serializable {

  T getUser();
}
