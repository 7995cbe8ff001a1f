/*
 * Gives the game the single outcome of a payment as a code and a text.
 */
package cn.sy233.sdk.sdkcallback;

/**
 * The game's pay callback: code 0 paid, -1 failed, -2 cancelled.
 */
public interface IPayCallback {
    void payResult(int code, String msg);
}
