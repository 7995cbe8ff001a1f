/*
 * Helpers shared by the tests. server() starts one SdkServer per JVM and points "sy233.api.base"
 * at it. activity() resets open dialogs and the session before building a fresh activity. login()
 * signs a user in through LoginManager2. await() polls a condition while advancing the main
 * looper.
 */
package cn.sy233;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.standin.SdkServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Shared by the tests: the stand-in server, a fresh activity, a logged-in user and waiting for answers.
 */
public final class TestSupport {
    private static SdkServer server;

    /**
     * Port 0 lets the OS pick a free port, so the base URL is read back from the server. The lock
     * keeps concurrent first callers from starting two servers.
     */
    public static synchronized SdkServer server() throws Exception {
        if (server == null) {
            server = SdkServer.start(0);
            System.setProperty("sy233.api.base", server.baseUrl());
        }
        return server;
    }

    public static Activity activity() throws Exception {
        server();
        DialogManager.getInstance().dismissAll();
        // Idling after dismissAll lets the queued dismiss transactions run before the session is
        // cleared, so one test's dialogs and session values do not reach the next.
        idle();
        SessionStore.getInstance().clear();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static UserInfo login(Activity activity, String uName, String password) throws Exception {
        // The account is added only when missing, so later logins under the same name reuse it and
        // keep its first password.
        if (server().account(uName) == null) {
            server().addAccount(uName, null, password);
        }
        LoginModel model = new LoginModel();
        model.uName = uName;
        model.setPwd(password, true);
        final LoginManager2 manager = LoginManager2.getInstance(activity);
        manager.login("TestSupport", model, null, null);
        // The login answer arrives asynchronously, so the user info is polled until it appears or
        // ten seconds pass.
        await(() -> manager.getUserInfo() != null);
        return manager.getUserInfo();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 10 000 ms. Each round first advances the main looper so
        // callbacks posted there can make the condition true.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    public static void idle() {
        // Runs main-looper tasks due within the next 100 ms of simulated time, which includes
        // short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
