/*
 * Mutable holder for one user's id, login name, password, real name, mobile number and email, with
 * a getter and setter for each field and no validation.
 */
package com.milalio.app.person.bean;

/**
 * 用户信息
 */
public class UserInfo {
    /**
     * Primitive long, so it reads 0 until it is set; the saved-login tests treat 0 as meaning no
     * user.
     */
    private long userId;
    private String userName;
    private String password;
    private String realName;
    private String mobile;
    private String email;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
