/*
 * Robolectric tests of the shouyou233 adapters as QuickSDK calls them. Before each test the init,
 * exit, login and logout notifiers are set to append to heard, and app_key and channel_id are set
 * in AppConfig. Each test calls SdkAdapter, ExtendAdapter or UserAdapter and compares heard's
 * string form. Failures are also checked in the "ExCollector" log tag. Login tests sign in against
 * SdkServer through TestSupport.
 */
package com.quicksdk.apiadapter.shouyou233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;

import cn.sy233.LoginDialog;
import cn.sy233.LoginManager2;
import cn.sy233.TestSupport;

import com.quicksdk.QuickSDK;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.utility.AppConfig;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The adapter as QuickSDK calls it; notifiers write what they hear into {@code heard}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    private final List<String> heard = new ArrayList<>();
    private Activity a;

    @Before
    public void setUp() throws Exception {
        a = TestSupport.activity();
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            public void onSuccess() {
                heard.add("init");
            }

            // The trace is appended right after the message. The empty-key test expects "init
            // failed: app_key is empty", so init passes an empty trace there.
            public void onFailed(String message, String trace) {
                heard.add("init failed: " + message + trace);
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            public void onSuccess() {
                heard.add("exit");
            }

            public void onFailed(String message, String trace) {
                heard.add("exit failed: " + message);
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            public void onSuccess(String uid, String userName, String token) {
                heard.add("login " + uid);
            }

            public void onFailed(String message, String trace) {
                heard.add("login failed: " + message);
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(() -> heard.add("logout"));
        // Set again before every test because AppConfig is shared and one test blanks app_key.
        AppConfig.getInstance().setConfigValue("app_key", "key1");
        AppConfig.getInstance().setConfigValue("channel_id", "1");
    }

    @Test
    public void initReportsSuccess() {
        SdkAdapter.getInstance().init(a);
        assertEquals("[init]", heard.toString());
    }

    @Test
    public void initWithEmptyAppKeyReportsFailure() {
        // With an empty app_key, init must report failure and log the IllegalArgumentException
        // under "ExCollector" with the prefix INIT.
        AppConfig.getInstance().setConfigValue("app_key", "");
        SdkAdapter.getInstance().init(a);
        assertEquals("[init failed: app_key is empty]", heard.toString());
        assertEquals("INIT: java.lang.IllegalArgumentException: app_key is empty",
                ShadowLog.getLogsForTag("ExCollector").get(0).msg);
    }

    @Test
    @SuppressWarnings("removal")
    public void exitReportsSuccessThenEndsTheProcess() {
        // The test JVM must live on: a security manager refuses the exit, which the adapter reports.
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so only exit is refused while this manager is
            // installed.
            public void checkPermission(Permission p) {
            }

            // Turns System.exit into an exception so the test JVM survives the call.
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SdkAdapter.getInstance().exit(a);
        } finally {
            System.setSecurityManager(null);
        }
        // exit first reports success, then reports the refused exit with status 0 as a failure,
        // logged with the prefix EXIT.
        assertEquals("[exit, exit failed: exit 0]", heard.toString());
        assertEquals("EXIT: java.lang.SecurityException: exit 0", ShadowLog.getLogsForTag("ExCollector").get(0).msg);
    }

    @Test
    public void versionsAndSwitches() {
        SdkAdapter sdk = SdkAdapter.getInstance();
        sdk.checkUpdate(a);
        // Fixed answers: channel SDK version 2.2.0, sub-version 7 and no exit dialog. Extension
        // function 1 returns "" and is not supported.
        assertEquals("2.2.0/7/false", sdk.getChannelSdkVersion() + "/" + sdk.getSdkSubVersion() + "/" + sdk.isShowExitDialog());
        assertEquals("", ExtendAdapter.getInstance().callFunction(a, 1));
        assertFalse(ExtendAdapter.getInstance().isFunctionSupported(1));
    }

    @Test
    public void loginShowsTheSdkLoginAndForwardsItsAnswers() throws Exception {
        // login adds LoginDialog through a fragment transaction that runs inside idle(), so the
        // inflation failure surfaces there rather than in this call.
        UserAdapter.getInstance().login(a);
        try {
            // LoginDialog's layout name is hidden, so the screen cannot inflate.
            TestSupport.idle();
            fail();
        } catch (Resources.NotFoundException expected) {
        }
        // The fragment is still registered under LoginDialog.TAG even though its view failed to
        // inflate.
        LoginDialog dialog = (LoginDialog) a.getFragmentManager().findFragmentByTag(LoginDialog.TAG);
        // The framework rebuilds the screen this way when the activity is recreated.
        assertNotNull(Fragment.instantiate(a, LoginDialog.class.getName(), null));
        // Back on the login screen: the game hears a failure with code -2.
        dialog.onBackPressed();
        // The screen takes no input here, so a real login's user goes to the screen's callback directly.
        Field f = LoginDialog.class.getDeclaredField("loginCallback");
        f.setAccessible(true);
        ((LoginManager2.LoginCallback) f.get(dialog)).onLoginSuccess(TestSupport.login(a, "adapter1", "secret1"));
        // The order in heard matters: first the back press's failure with code -2, then success
        // with the logged-in user's outUserId. Success must also add the float view.
        assertEquals("[login failed: , code = -2, login " + LoginManager2.getInstance(a).getUserInfo().outUserId + "]", heard.toString());
        assertNotNull(a.findViewById(android.R.id.content).findViewWithTag("UserCenterFloat"));
    }

    @Test
    public void logoutReachesTheLogoutNotifier() throws Exception {
        TestSupport.login(a, "adapter2", "secret2");
        // With a user already signed in, this login call puts nothing into heard, as the expected
        // "[logout]" shows. Logout must also leave LoginManager2 with no user.
        UserAdapter.getInstance().login(a);
        UserAdapter.getInstance().logout(a);
        assertEquals("[logout]", heard.toString());
        assertNull(LoginManager2.getInstance(a).getUserInfo());
    }
}
