/*
 * Holds the money figures of one balance reply; UserInfo.setMoney copies every field into the
 * user.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class UserBalance implements Serializable {
    public int balance;
    public int platformMoney;
    public int pGameMoney;
    public int disVal = 100;
    public String disDec;
    public int pVal = 100;
}
