/*
 * Holds the coupons of one reply, starting as an empty list.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CouponParser implements Serializable {
    public List<CouponModel> couponList = new ArrayList<>();
}
