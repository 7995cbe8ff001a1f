/*
 * Entry points the game calls. init stores the app key and a device id in SessionStore, and login
 * and logout go to LoginManager. showFloat adds the user-centre button. pay records the item and
 * the callback, then opens ChargeDialog. These calls share state through SessionStore keys such as
 * "gameInfo", "HeaderUUID" and ChargeDialog.ITEM_KEY.
 */
package cn.sy233.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sy233.ChargeDialog;
import cn.sy233.LoginManager;
import cn.sy233.SessionStore;
import cn.sy233.UserCenterFloat;
import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.sdkcallback.IPayCallback;
import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.GameItem;

import java.util.UUID;

/**
 * The SDK's entry points for the game.
 */
public class SYAPI {

    /**
     * Keeps the game's key and this device's id for the requests. An empty app key is refused.
     */
    public static void init(Activity activity, String appKey, String channelId) {
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("app_key is empty");
        }
        GameInfo gameInfo = new GameInfo();
        gameInfo.appKey = appKey;
        SessionStore.getInstance().put("gameInfo", gameInfo);
        SharedPreferences prefs = activity.getSharedPreferences("sy233", Activity.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // The id is made once and then read back from the private "sy233" preferences, so it stays
        // the same across launches until the app data is cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes in the background, but the id goes into SessionStore at once, so
            // requests need not wait for the write.
            prefs.edit().putString("uuid", uuid).apply();
        }
        SessionStore.getInstance().put("HeaderUUID", uuid);
    }

    public static void login(Activity activity, ILoginCallback callback) {
        LoginManager.getInstance().login(activity, callback);
    }

    public static void logout(Activity activity) {
        LoginManager.getInstance().cancel();
    }

    /**
     * The floating button that opens the user centre.
     */
    public static void showFloat(Activity activity) {
        UserCenterFloat.show(activity);
    }

    /**
     * Opens the pay screen for the item; the callback hears the result.
     */
    public static void pay(Activity activity, GameItem item, IPayCallback callback) {
        // The callback is set before the dialog opens, so any result from ChargeDialog finds it.
        LoginManager.getInstance().setPayCallback(callback);
        // The item goes through SessionStore rather than fragment arguments. A second pay replaces
        // the first item.
        SessionStore.getInstance().put(ChargeDialog.ITEM_KEY, item);
        new ChargeDialog().show(activity.getFragmentManager(), ChargeDialog.TAG);
    }
}
