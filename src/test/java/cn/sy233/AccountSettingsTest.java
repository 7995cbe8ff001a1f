/*
 * Drives the account security screen and its bind, unbind, password and customer service dialogs
 * under Robolectric. Each test checks both what the screen shows and what SdkServer then holds.
 * Every test logs in first, through TestSupport or LoginManager2, opens AccountSecurityDialog with
 * screen(), clicks views by id and finds each follow-up dialog by its fragment tag. Server replies
 * are waited for with await, and TestSupport.idle flushes the main looper after every click.
 * Verification codes are read back from the server with lastCode, which code() does after the
 * code-sent toast appears.
 */
package cn.sy233;

import static cn.sy233.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.*;
import cn.sy233.standin.SdkServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Account settings, register by phone and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
	Activity a;
	SdkServer s;

	@Before
	public void setUp() throws Exception {
		a = TestSupport.activity();
		s = TestSupport.server();
	}

	/**
	 * Shows the dialog under the tag t and idles the looper, so its view exists before the caller
	 * looks up ids.
	 */
	DialogFragment show(DialogFragment d) {
		d.show(a.getFragmentManager(), "t");
		TestSupport.idle();
		return d;
	}

	/**
	 * Returns null when no fragment has the tag; callers rely on the previous click having added
	 * the dialog.
	 */
	DialogFragment top(String tag) {
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	TextView v(DialogFragment d, int id) {
		return d.getView().findViewById(id);
	}

	void set(DialogFragment d, int id, String text) {
		v(d, id).setText(text);
	}

	void click(DialogFragment d, int id) {
		d.getView().findViewById(id).performClick();
		TestSupport.idle();
	}

	/**
	 * Resetting the toasts first makes the wait need a fresh code-sent toast rather than one left
	 * by an earlier request. Only then does the server hold the new code for this phone.
	 */
	void code(DialogFragment d, String phone) throws Exception {
		ShadowToast.reset();
		click(d, R.id.sy233bt_get_code);
		await(() -> "验证码已发送".equals(toast()));
		set(d, R.id.sy233et_code, s.lastCode(phone));
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	UserInfo user() {
		return LoginManager2.getInstance(a).getUserInfo();
	}

	DialogFragment screen() {
		return show(new AccountSecurityDialog());
	}

	/**
	 * Logs in with loginType 3 and no callback ids, which gives a QQ-only user; the tests below
	 * expect the unbind and password checks to refuse such a user.
	 */
	UserInfo qqUser(String openId) throws Exception {
		LoginModel m = new LoginModel();
		m.loginType = 3;
		m.openId = openId;
		m.nickname = "Q" + openId;
		LoginManager2.getInstance(a).login("t", m, null, null);
		// login returns before the reply arrives, so the test polls for the user.
		await(() -> user() != null);
		return user();
	}

	@Test
	public void screenShowsUserAndCopiesId() throws Exception {
		// The phone 13812345678 is shown as 138****5678: the first three and last four digits stay
		// visible.
		s.addAccount("st_scr", "13812345678", "pw");
		UserInfo u = TestSupport.login(a, "st_scr", "pw");
		DialogFragment d = screen();
		assertEquals(u.outUserId, v(d, R.id.sy233tv_userid).getText().toString());
		assertEquals("st_scr", v(d, R.id.sy233tv_username).getText().toString());
		assertEquals("138****5678", v(d, R.id.sy233tv_phone).getText().toString());
		assertEquals("(未绑定)", v(d, R.id.sy233tv_qq).getText().toString());
		// A bound phone offers unbinding, and an unbound QQ offers binding.
		assertEquals("解除", v(d, R.id.sy233bt_bind_phone).getText().toString());
		assertEquals("绑定", v(d, R.id.sy233bt_bindqq).getText().toString());
		click(d, R.id.sy233bt_copy_id);
		// Copying puts outUserId in the clipboard as its first item.
		ClipboardManager cm = a.getSystemService(ClipboardManager.class);
		assertEquals(u.outUserId, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void bindPhoneWithLoginPasswordNeedsNoCode() throws Exception {
		// This user logged in with a password, so the bind dialog accepts the phone without a
		// code.
		UserInfo u = TestSupport.login(a, "st_bind", "pw");
		DialogFragment d = screen();
		click(d, R.id.sy233bt_bind_phone);
		DialogFragment b = top("BindOrUnbindPhoneDialog");
		set(b, R.id.sy233et_phone, "13900000001");
		click(b, R.id.sy233bt_submit);
		// The wait reads u, so it relies on the manager updating that same UserInfo in place.
		await(() -> "13900000001".equals(u.phone));
		assertEquals("13900000001", s.account("st_bind").phone);
		TestSupport.idle();
		// The screen that stayed open redraws on return from the bind dialog.
		assertEquals("139****0001 解除", v(d, R.id.sy233tv_phone).getText() + " " + v(d, R.id.sy233bt_bind_phone).getText());
	}

	@Test
	public void unbindPhoneKeepsALogin() throws Exception {
		// A phone-only account is refused the unbind with an alert.
		s.addAccount(null, "13900000002", "pw");
		TestSupport.login(a, "13900000002", "pw");
		click(screen(), R.id.sy233bt_bind_phone);
		assertEquals("需要绑定用户名或QQ后，才能解绑手机哦!", alert());
		s.addAccount("st_unb", "13900000003", "pw");
		LoginManager2.getInstance(a).logout();
		UserInfo u = TestSupport.login(a, "st_unb", "pw");
		click(screen(), R.id.sy233bt_bind_phone);
		DialogFragment b = top("BindOrUnbindPhoneDialog");
		// Unbinding an existing phone asks for confirmation, which ok accepts.
		click(b, R.id.sy233bt_submit);
		ok();
		await(() -> !u.isBindPhone());
		// The server may clear the phone to null or to empty; either passes.
		assertTrue(s.account("st_unb").phone == null || s.account("st_unb").phone.isEmpty());
	}

	@Test
	public void bindUserName() throws Exception {
		s.addAccount(null, "13900000004", "pw");
		UserInfo u = TestSupport.login(a, "13900000004", "pw");
		// After the bind, the server finds the account under the new name with the old phone.
		click(screen(), R.id.sy233bt_bind_username);
		DialogFragment b = top("BindUserNameDialog");
		set(b, R.id.sy233et_username, "stname");
		set(b, R.id.sy233et_pwd, "pw2");
		click(b, R.id.sy233bt_submit);
		await(() -> "stname".equals(u.uName));
		assertEquals("13900000004", s.account("stname").phone);
	}

	@Test
	public void bindAndUnbindQq() throws Exception {
		// A QQ-only user gets an alert instead of an unbind confirmation.
		qqUser("st_qq_only");
		click(screen(), R.id.sy233bt_bindqq);
		assertEquals("需要绑定用户名或手机后，才能解绑QQ哦!", alert());
		LoginManager2.getInstance(a).logout();
		UserInfo u = TestSupport.login(a, "st_qq", "pw");
		DialogFragment d = screen();
		click(d, R.id.sy233bt_bindqq);
		DialogFragment q = top("QQAuthDialog");
		q.dismiss();
		TestSupport.idle();
		// Rebuilt from its class and arguments, as the framework does when the activity is recreated.
		q = show((DialogFragment) Fragment.instantiate(a, QQAuthDialog.class.getName(), q.getArguments()));
		WebView wv = q.getView().findViewById(R.id.wv_container);
		// The bridge is called only after the page URL has loaded, so the rebuilt dialog has
		// finished its setup.
		await(() -> shadowOf(wv).getLastLoadedUrl() != null);
		((QQAuthDialog.JsBridge) shadowOf(wv).getJavascriptInterface("jsInterface")).onQQLogin("oid9", "nick9", "");
		// The bridge receives an openId as the page would send it, and the bind then reaches both
		// u and the server.
		await(() -> u.isBindQQ());
		assertEquals("oid9", s.account("st_qq").openIdQQ);
		// Clicking again on a bound QQ asks for confirmation of the unbind.
		click(d, R.id.sy233bt_bindqq);
		ok();
		await(() -> "(未绑定)".equals(v(d, R.id.sy233tv_qq).getText().toString()));
		assertFalse(u.isBindQQ());
	}

	@Test
	public void passwords() throws Exception {
		// A QQ-only user may set neither password.
		qqUser("st_pw_qq");
		DialogFragment d = screen();
		click(d, R.id.sy233ll_login_pwd);
		assertEquals("需要绑定用户名或手机后，才能设置登录密码", alert());
		click(d, R.id.sy233ll_pay_pwd);
		assertEquals("请绑定手机后再设置支付密码", alert());
		ok();
		// Accepting the pay password alert opens the phone binding dialog.
		assertNotNull(top("BindOrUnbindPhoneDialog"));

		s.addAccount("st_pw", "13900000005", "old");
		LoginManager2.getInstance(a).logout();
		UserInfo u = TestSupport.login(a, "st_pw", "old");
		d = screen();
		click(d, R.id.sy233ll_login_pwd);
		DialogFragment p = top("UpdateLoginPwd");
		set(p, R.id.sy233et_old_pwd, "old");
		set(p, R.id.sy233et_new_pwd, "new");
		click(p, R.id.sy233bt_submit);
		// The server stores the encoded new password, and the last login model then holds the same
		// encoded value.
		await(() -> PasswordEncoder.encode("new").equals(s.account("st_pw").pwd));
		assertEquals(PasswordEncoder.encode("new"), LoginManager2.getInstance(a).getLastLoginModel().getPwd());
		click(d, R.id.sy233ll_pay_pwd);
		p = top("UpdatePayPwd");
		// Setting a pay password needs a code sent to the bound phone; the six digits are then
		// stored encoded.
		code(p, "13900000005");
		set(p, R.id.sy233et_pwd, "123456");
		click(p, R.id.sy233bt_submit);
		await(() -> u.isPayPwd);
		assertEquals(PasswordEncoder.encode("123456"), s.account("st_pw").payPwd);
	}

	@Test
	public void customerServiceQq() throws Exception {
		TestSupport.login(a, "st_cs", "pw");
		DialogFragment d = screen();
		// Opening the screen stores the service contact in SessionStore, and the test reads the
		// number from there instead of hard-coding it.
		await(() -> SessionStore.getInstance().get(AccountSecurityDialog.CUSTOM_SERVER_KEY) != null);
		String qq = ((CustomServerModel) SessionStore.getInstance().get(AccountSecurityDialog.CUSTOM_SERVER_KEY)).cQQ;
		click(d, R.id.sy233ll_c_server);
		// Activity checks are off, so the start succeeds, and the intent's data ends with uin=
		// followed by the number.
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("uin=" + qq));
		// From now on startActivity fails when nothing resolves the intent, so the second click
		// falls back to an alert with the number plus a toast.
		shadowOf(a.getApplication()).checkActivities(true);
		click(d, R.id.sy233ll_c_server);
		assertEquals("客服QQ:" + qq, alert());
		assertEquals("没有安装QQ", toast());
	}

	/**
	 * Set by onBind; stays 0 until a bind result arrives.
	 */
	int bound;

	@CallbackMethad(id = "onBind")
	void onBind(int r) {
		bound = r;
	}

	@Test
	public void guestPayingBindsFirst() throws Exception {
		LoginModel m = new LoginModel();
		m.loginType = 4;
		LoginManager2.getInstance(a).login("t", m, null, null);
		await(() -> user() != null && user().isGuest());
		// The test receives onBind callbacks under the tag testOnBind until it unregisters.
		CallbackCenter.getInstance().register("testOnBind", this);
		GameItem item = new GameItem();
		item.price = 6;
		// A guest's pay first shows an alert; accepting it opens phone binding with the bind-user
		// line visible.
		SYAPI.pay(a, item, (c, msg) -> {});
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ok();
		DialogFragment b = top("BindOrUnbindPhoneDialog");
		assertEquals(View.VISIBLE, v(b, R.id.sy233tv_bind_user).getVisibility());
		set(b, R.id.sy233et_phone, "13900000006");
		click(b, R.id.sy233bt_submit);
		assertEquals("请输入验证码", toast());
		code(b, "13900000006");
		set(b, R.id.sy233et_pwd, "gpw");
		click(b, R.id.sy233bt_submit);
		// The bind reports 1 through onBind, and the guest now carries the phone.
		await(() -> bound == 1);
		assertEquals("13900000006", user().phone);
		CallbackCenter.getInstance().unregister("testOnBind");
	}

	@Test
	public void registerByPhoneChecksCode() throws Exception {
		DialogFragment d = show(RegisterByPhoneDialog.newInstance("onRegisterByPhone"));
		set(d, R.id.sy233et_phone, "13900000007");
		set(d, R.id.sy233et_pwd, "rpw");
		click(d, R.id.sy233bt_submit);
		assertEquals("请输入验证码", toast());
		code(d, "13900000007");
		// right is the code just sent. The wrong code set next is 111111 when right is 000000 and
		// 000000 otherwise, so it always differs.
		String right = s.lastCode("13900000007");
		set(d, R.id.sy233et_code, right.equals("000000") ? "111111" : "000000");
		click(d, R.id.sy233bt_submit);
		// Waits for any toast other than code-sent, which is the rejection, and then checks that
		// no user was created.
		await(() -> !"验证码已发送".equals(toast()));
		assertNull(user());
		set(d, R.id.sy233et_code, right);
		click(d, R.id.sy233bt_submit);
		// With the right code, registration also logs the user in.
		await(() -> user() != null);
		assertEquals("13900000007", user().phone);
		assertEquals("注册成功", toast());
	}

	@Test
	public void forgotPassword() throws Exception {
		s.addAccount("st_fg", "13900000008", "old");
		// The dialog opened this way resets the account's login password, which the test proves by
		// logging in with the new one.
		DialogFragment d = show(ForgetPayPwdDialog.newInstance(""));
		set(d, R.id.sy233et_phone, "13900000008");
		code(d, "13900000008");
		set(d, R.id.sy233et_pwd, "new");
		click(d, R.id.sy233bt_submit);
		await(() -> "密码重置成功".equals(toast()));
		assertEquals("st_fg", TestSupport.login(a, "st_fg", "new").uName);
	}
}
