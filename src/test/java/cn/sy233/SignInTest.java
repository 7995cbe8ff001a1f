/*
 * Checks sign-in through LoginManager2 and LoginManager against SdkServer: account and guest
 * logins, QQ authorization through the page's JavaScript bridge, and the session ending on a 401.
 * Replies reach one Inbox, either through CallbackCenter by method id under the tag SignInTest or
 * as the LoginCallback object passed directly. Each reply is appended to got, and tests wait for
 * got to fill before reading or removing its first entry.
 */
package cn.sy233;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.standin.SdkServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** Answers of LoginManager2 under the tag "SignInTest"; callback results too. */
    static class Inbox extends LoginManager2.LoginCallback {
        final List<Object> got = new ArrayList<>();

        /**
         * Any arguments are accepted here; only the arrival is recorded, as ok.
         */
        @CallbackMethad(id = "loginSuccess")
        void ok(Object... a) { got.add("ok"); }

        @CallbackMethad(id = "loginError")
        void error(int code, String msg) { got.add(code + " " + msg); }

        /**
         * A direct callback adds the UserInfo itself, which tests cast back.
         */
        public void onLoginSuccess(UserInfo u) { got.add(u); }

        public void onLoginFailed(int code, String msg) { got.add(code + " " + msg); }
    }

    private final Inbox inbox = new Inbox();

    /**
     * Registers the inbox under SignInTest, so logins naming that tag report to it.
     */
    private Activity start() throws Exception {
        Activity a = TestSupport.activity();
        CallbackCenter.getInstance().register("SignInTest", inbox);
        return a;
    }

    @Test
    public void accountLoginKeepsSessionAndRefusesWrongPassword() throws Exception {
        LoginManager2 m = LoginManager2.getInstance(start());
        TestSupport.server().addAccount("alice01", "13800000001", "secret1");
        LoginModel model = new LoginModel();
        model.uName = "alice01";
        // The wrong password is answered with 1001 and leaves no user.
        model.setPwd("wrong99", true);
        m.login("SignInTest", model, "loginSuccess", "loginError");
        TestSupport.await(() -> !inbox.got.isEmpty());
        // Removing the entry makes the next wait need a new reply.
        assertEquals("1001 账号或密码错误", inbox.got.remove(0));
        assertNull(m.getUserInfo());

        model.setPwd("secret1", true);
        m.login("SignInTest", model, "loginSuccess", "loginError");
        TestSupport.await(() -> !inbox.got.isEmpty());
        assertEquals("ok", inbox.got.get(0));
        assertEquals("13800000001", m.getUserInfo().phone);
        // Success also stores a token in SessionStore and remembers the encoded password.
        assertNotNull(SessionStore.getInstance().get("token"));
        assertEquals(PasswordEncoder.encode("secret1"), m.getLastLoginModel().getPwd());
        assertFalse(m.shouldHideHistory());
    }

    @Test
    public void guestLoginKeepsAutoLoginModel() throws Exception {
        LoginManager2 m = LoginManager2.getInstance(start());
        LoginModel guest = new LoginModel();
        guest.loginType = 4;
        // The inbox is passed as the callback object, so success arrives as a UserInfo.
        m.loginWithCallback("SignInTest", guest, null, null, inbox);
        TestSupport.await(() -> !inbox.got.isEmpty());
        UserInfo first = (UserInfo) inbox.got.remove(0);
        assertTrue(first.isGuest());
        LoginModel saved = m.getLastLoginModel();
        // The saved guest model is marked for automatic login, and logging in with it returns the
        // same outUserId.
        assertTrue(saved.isAutoLogin);
        // PrepareLoginDialog logs in again with the saved model: the same guest.
        m.loginWithCallback("SignInTest", saved, null, null, inbox);
        TestSupport.await(() -> !inbox.got.isEmpty());
        assertEquals(first.outUserId, ((UserInfo) inbox.got.get(0)).outUserId);
    }

    @Test
    public void qqAuthPageLogsInAsQQ() throws Exception {
        Activity a = start();
        // The third argument is false here, for a login, whereas the binding case below passes
        // true.
        QQAuthDialog dialog = QQAuthDialog.newInstance(inbox, false, false);
        dialog.show(a.getFragmentManager(), "QQAuthDialog");
        // webView is set once the view exists, and it loads a page from the server's base URL.
        TestSupport.await(() -> dialog.webView != null && shadowOf(dialog.webView).getLastLoadedUrl() != null);
        String url = shadowOf(dialog.webView).getLastLoadedUrl();
        assertTrue(url.startsWith(TestSupport.server().baseUrl()));
        // What the page's script hands to the bridge.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The page's script calls jsInterface.onQQLogin with an openId and a nickname, and the
        // pattern pulls out both.
        Matcher js = Pattern.compile("jsInterface\\.onQQLogin\\('(\\w+)', '([^']*)'").matcher(page);
        assertTrue(js.find());
        ((QQAuthDialog.JsBridge) shadowOf(dialog.webView).getJavascriptInterface("jsInterface"))
                .onQQLogin(js.group(1), js.group(2), "");
        TestSupport.await(() -> !inbox.got.isEmpty());
        UserInfo u = (UserInfo) inbox.got.get(0);
        // The bridge call logs in as type 3 with that openId, then the dialog closes.
        assertEquals(3, u.getLoginType());
        assertEquals(js.group(1), u.openIdQQ);
        TestSupport.await(() -> !dialog.isAdded());
    }

    @Test
    public void qqAuthRefusedShowsMessageAndCloses() throws Exception {
        Activity a = start();
        // Binding QQ without a session: the server refuses the authorization URL.
        QQAuthDialog dialog = QQAuthDialog.newInstance(null, false, true);
        dialog.show(a.getFragmentManager(), "QQAuthDialog");
        // The refusal shows as a toast, and the dialog closes.
        TestSupport.await(() -> "登录已失效, 请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.await(() -> !dialog.isAdded());
    }

    @Test
    public void fetchReloadsAnd401CancelsLogin() throws Exception {
        Activity a = start();
        TestSupport.login(a, "bob0001", "secret1");
        List<String> game = new ArrayList<>();
        // LoginDialog cannot inflate, so the game's login goes to an activity that is never created.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        LoginManager.getInstance().login(host, new ILoginCallback() {
            public void loginSuccess(String uid) { game.add(uid); }
            public void loginError(int code, String msg) { game.add(code + msg); }
            public void onLogout() { game.add("logout"); }
        });
        TestSupport.idle();
        // The login dialog is added to the host's fragment manager even though the host never went
        // through onCreate.
        assertTrue(host.getFragmentManager().findFragmentByTag(LoginDialog.TAG) instanceof LoginDialog);

        SdkServer.Account account = TestSupport.server().account("bob0001");
        account.balance = 7;
        // With the cached UserInfo dropped, fetch returns the user with the new balance of 7
        // written on the server.
        SessionStore.getInstance().remove("UserInfo");
        LoginManager.getInstance().fetch(a, inbox);
        TestSupport.await(() -> !inbox.got.isEmpty());
        assertEquals(7, ((UserInfo) inbox.got.get(0)).balance);

        QQAuthDialog dialog = QQAuthDialog.newInstance(null, false, false);
        dialog.show(a.getFragmentManager(), "QQAuthDialog");
        TestSupport.idle();
        // A token the server does not know ends the session: the game hears logout, the user and
        // the token are cleared, and the dialog closes.
        SessionStore.getInstance().put("token", "expired");
        dialog.refreshUserInfo();
        TestSupport.await(() -> game.contains("logout"));
        assertNull(LoginManager2.getInstance(a).getUserInfo());
        assertNull(SessionStore.getInstance().get("token"));
        TestSupport.await(() -> !dialog.isAdded());
    }
}
