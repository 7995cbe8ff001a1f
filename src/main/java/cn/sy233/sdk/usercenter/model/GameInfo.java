/*
 * Holds the game's appKey string and nothing else.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class GameInfo implements Serializable {
    public String appKey;
}
