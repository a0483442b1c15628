/*
 * Mutable bean holding a social user's pid, puid, nickname and sex. originalProfile2UserProfile
 * fills it, and signup and saveUserProfile receive it.
 */
package cn.dortarex.security.oauth2.social.provider;

/**
 * 社交平台用户资料.
 *
 */
public class UserProfile {

  /**
   * pid and puid together are the key that findByPidAndPuid looks up.
   */
  private String pid;

  private String puid;

  private String nickname;

  private Sex sex;

  public String getPid() {
    return pid;
  }

  public void setPid(String pid) {
    this.pid = pid;
  }

  public String getPuid() {
    return puid;
  }

  public void setPuid(String puid) {
    this.puid = puid;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public Sex getSex() {
    return sex;
  }

  public void setSex(Sex sex) {
    this.sex = sex;
  }
}
