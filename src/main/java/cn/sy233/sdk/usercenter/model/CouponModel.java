/*
 * Holds one coupon for the pay screen, whether the user has picked it, and a flag for the row that
 * means no coupon.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class CouponModel implements Serializable {
    public String couponId;
    public int reduceMoney;
    /**
     * The amount the price calculation takes off.
     */
    public int couponPrice;
    public boolean isSelect;
    /**
     * The "no coupon" entry.
     */
    public boolean isNull;
}
