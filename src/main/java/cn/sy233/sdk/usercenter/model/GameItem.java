/*
 * Describes one purchase the game asks SYAPI.pay to make: the price, the item's name and code, and
 * the game's own order id.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

/**
 * What the game sells; the price is a whole number.
 */
public class GameItem implements Serializable {
    public int price;
    public String itemName;
    public String itemCode;
    public String gameOrderId;
}
