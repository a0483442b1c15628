/*
 * Enumerates the gender values female, male and unknown.
 */
package cn.dortarex.security.oauth2.social.provider;

/**
 * 性别.
 *
 */
public enum Sex {
  FEMALE, MALE, UNKNOWN
}
