/*
 * Drives the shouyou233 QuickSDK adapter from a Robolectric test the way a host game would, and
 * prints every notifier event. QuickSDK's singleton holds the four notifiers and AppConfig's
 * singleton holds the config values, and both are filled before the adapter is touched. The run
 * then calls init, login and exit in that order. Login is wrapped so that a failure to show the
 * SDK screen is printed instead of failing the test.
 */
package cn.sy233.example;

import android.app.Activity;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.shouyou233.SdkAdapter;
import com.quicksdk.apiadapter.shouyou233.UserAdapter;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.utility.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game and the QuickSDK host: sets notifiers that print what they hear, supplies the app
 * config, then calls init, login and exit on the adapter as the host does. Exit ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterExample {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the adapter gets a live
        // activity as it would in a running game.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                System.out.println("init notifier: onSuccess");
            }

            @Override
            public void onFailed(String message, String trace) {
                System.out.println("init notifier: onFailed " + message);
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(String uid, String userName, String token) {
                System.out.println("login notifier: onSuccess uid=" + uid);
            }

            @Override
            public void onFailed(String message, String trace) {
                System.out.println("login notifier: onFailed " + message);
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                System.out.println("logout notifier: onSuccess");
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                System.out.println("exit notifier: onSuccess, the process ends now");
            }

            @Override
            public void onFailed(String message, String trace) {
                System.out.println("exit notifier: onFailed " + message);
            }
        });
        // The config is filled after the notifiers and before init, the order in which a host
        // supplies them.
        AppConfig.getInstance().setConfigValue("app_key", "example-app-key");
        AppConfig.getInstance().setConfigValue("channel_id", "1");

        System.out.println("host: init");
        SdkAdapter.getInstance().init(activity);

        System.out.println("host: login");
        try {
            UserAdapter.getInstance().login(activity);
            // Runs the tasks that login posted to the main looper, so a failure to show the screen
            // is thrown here, inside the try, rather than later.
            ShadowLooper.idleMainLooper();
            System.out.println("login: the SDK's login screen is shown");
        } catch (RuntimeException e) {
            // The login screen's layout name is hidden in the SDK, so it cannot inflate here.
            System.out.println("login: the SDK's login screen could not open: " + e);
        }

        System.out.println("host: exit");
        // This stays the last call because exit ends the process, so nothing placed after it can
        // be relied on to run.
        SdkAdapter.getInstance().exit(activity);
    }
}
