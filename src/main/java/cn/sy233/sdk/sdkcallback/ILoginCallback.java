/*
 * Lets the game hear a login success with a user id, a login failure, or a logout.
 */
package cn.sy233.sdk.sdkcallback;

/**
 * The game's login callback.
 */
public interface ILoginCallback {
    void loginSuccess(String uid);

    void loginError(int code, String msg);

    void onLogout();
}
