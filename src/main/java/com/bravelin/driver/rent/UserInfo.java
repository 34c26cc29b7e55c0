package com.bravelin.driver.rent;

/**
 * The signed-in user, as the server's login answer gives it in "data". loginType is set by the
 * app ("kb" for a password login).
 */
public class UserInfo {
    private String uid;
    private String token;
    private String account;
    private String loginType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
