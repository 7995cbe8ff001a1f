/*
 * Registers a new account with a phone number, a code and a password. initViews turns the code
 * field on. submit, once the base checks pass, sends the MD5 form of the trimmed password to
 * LoginManager2.registerByPhone. The "registerSuccess" answer reaches onRegisterSuccess, and
 * errors go to the base class's "requestError".
 */
package cn.sy233;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 手机注册: 手机号 + 验证码 + 密码, 成功后即为登录状态。
 */
public class RegisterByPhoneDialog extends BaseBindDialog {

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static RegisterByPhoneDialog newInstance(String callbackTarget) {
		return withTarget(new RegisterByPhoneDialog(), callbackTarget);
	}

	@Override
	protected void initViews() {
		super.initViews();
		setTitle("手机注册");
		setCodeRequired(true);
	}

	@Override
	protected String getActionCode() {
		return "1";
	}

	@Override
	protected String getActionName() {
		return "注册";
	}

	@Override
	protected void submit() {
		if (validateInput() && hasCodeAndPassword()) {
			showLoading("正在注册");
			LoginManager2.getInstance(activity).registerByPhone(getDialogTag(), phone, verifyCodeEdit.getText().toString().trim(),
					PasswordEncoder.encode(passwordEdit.getText().toString().trim()), "registerSuccess", "requestError");
		}
	}

	@Override
	public String getDialogTag() {
		return "RegisterByPhoneDialog";
	}

	/**
	 * Ends through the base class's finish with the success text; the UserInfo passed in is not
	 * read here.
	 */
	@CallbackMethad(id = "registerSuccess")
	private void onRegisterSuccess(UserInfo userInfo) {
		finish("注册成功");
	}
}
