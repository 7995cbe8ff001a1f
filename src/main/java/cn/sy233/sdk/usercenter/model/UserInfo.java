/*
 * Keeps the signed-in user's identity, bindings, sub accounts and money in one serializable object
 * that callers share and change in place. The isBind methods test whether the matching string is
 * non-empty, so null and "" both mean unbound. unBindQQ also rewrites the stored LoginModel, so
 * that this model no longer describes a QQ login. setMoney refreshes the six money fields from a
 * balance reply and leaves the identity alone.
 */
package cn.sy233.sdk.usercenter.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user as the server describes it, with the money last queried.
 */
public class UserInfo implements Serializable {
    /**
     * 1 account and password, 3 QQ, 4 guest.
     */
    public int loginType;
    /**
     * The request that signed the user in; unBindQQ rewrites it and allows it to be null.
     */
    public LoginModel loginModel;
    public String outUserId;
    public String uName;
    public String phone;
    public String nickname;
    public String openIdQQ;
    public String nicknameQQ;
    public boolean isLoginPwd;
    public boolean isPayPwd;
    public boolean isReflash;
    /**
     * Discount in percent; 100 is none.
     */
    public int disVal = 100;
    public String disDec;
    /**
     * Worth of platform money in percent.
     */
    public int pVal = 100;
    public int pGameMoney;
    public int balance;
    public int platformMoney;
    public List<SubAccount> subAccounts = new ArrayList<>();

    public static class SubAccount implements Serializable {
        public String id;
        public String nickname;
        public String zoneId;
        public String zoneName;
    }

    public boolean isGuest() {
        return loginType == 4;
    }

    public boolean isBindUser() {
        return !TextUtils.isEmpty(uName);
    }

    public boolean isBindPhone() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean isBindQQ() {
        return !TextUtils.isEmpty(openIdQQ);
    }

    /**
     * Forgets the QQ binding. A QQ login then goes on as an account login with the phone or the
     * username.
     */
    public void unBindQQ() {
        // These become empty strings rather than null; isBindQQ reads false either way.
        openIdQQ = "";
        nicknameQQ = "";
        if (loginType == 3 && loginModel != null) {
            loginModel.loginType = 1;
            loginModel.openId = null;
            // The phone wins: with phone 13900000001 and uName st_a, the model's uName becomes
            // 13900000001. Without a phone it keeps uName, which may itself be empty.
            loginModel.uName = isBindPhone() ? phone : uName;
        }
    }

    /**
     * unBindQQ leaves this at 3 even after it switches loginModel to type 1.
     */
    public int getLoginType() {
        return loginType;
    }

    public SubAccount getCurrentSubAccount() {
        // The first sub account counts as current; the result is null when the list is null or
        // empty.
        return subAccounts == null || subAccounts.isEmpty() ? null : subAccounts.get(0);
    }

    /**
     * A null money throws NullPointerException at the first read, before any field has changed.
     */
    public void setMoney(UserBalance money) {
        balance = money.balance;
        platformMoney = money.platformMoney;
        pGameMoney = money.pGameMoney;
        disVal = money.disVal;
        disDec = money.disDec;
        pVal = money.pVal;
    }
}
