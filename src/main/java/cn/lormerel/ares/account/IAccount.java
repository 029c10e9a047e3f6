/*
 * Defines the account contract as getter and setter pairs for avatar, email, uuid, nickname and
 * password.
 */
package cn.lormerel.ares.account;

public interface IAccount {

    public String getAvatar();

    public String getEmail();

    public String getUuid();

    public void setAvatar(String avatar);

    public void setEmail(String email);

    public void setUuid(String uuid);

    String getNickName();

    void setNickName(String nickName);

    String getPassword();

    void setPassword(String password);

}
