/*
 * Carries one login request: its type, its identity fields and the password. The password can be
 * set only through setPwd, so each caller decides once whether the text is already encoded. getPwd
 * returns whatever was stored.
 */
package cn.sy233.sdk.usercenter.model;

import cn.sy233.PasswordEncoder;

import java.io.Serializable;

/**
 * What a login sends, kept in the login history.
 */
public class LoginModel implements Serializable {
    /**
     * 1 account and password, 3 QQ, 4 guest.
     */
    public int loginType = 1;
    public String uName;
    public String openId;
    public String nickname;
    public String usericon;
    public boolean isAutoLogin;
    private String pwd;

    /**
     * With encode the plain password is encoded first; otherwise it is kept as given.
     */
    public void setPwd(String pwd, boolean encode) {
        this.pwd = encode ? PasswordEncoder.encode(pwd) : pwd;
    }

    public String getPwd() {
        return pwd;
    }
}
