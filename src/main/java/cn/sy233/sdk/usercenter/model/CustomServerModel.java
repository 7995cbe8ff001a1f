/*
 * Holds the customer service contact that the account screen keeps in SessionStore.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class CustomServerModel implements Serializable {
    /**
     * Customer service QQ number.
     */
    public String cQQ;
}
