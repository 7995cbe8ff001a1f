/*
 * Dialog that resets the account password. The user gives a phone, a verification code and a new
 * password, the dialog reports action code "2", and submit sends the reset request.
 */
package cn.sy233;

import cn.sy233.sdk.callback.CallbackMethad;

/**
 * 找回密码: 手机号 + 验证码 + 新的登录密码。
 */
public class ForgetPayPwdDialog extends BaseBindDialog {

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static ForgetPayPwdDialog newInstance(String callbackTarget) {
		return withTarget(new ForgetPayPwdDialog(), callbackTarget);
	}

	@Override
	protected void initViews() {
		super.initViews();
		setTitle("找回密码");
		setCodeRequired(true);
		passwordEdit.setHint("请输入新密码");
	}

	@Override
	protected String getActionCode() {
		return "2";
	}

	@Override
	protected String getActionName() {
		return "重置密码";
	}

	@Override
	protected void submit() {
		if (validateInput() && hasCodeAndPassword()) {
			showLoading("正在提交");
			// The new password is encoded before sending. The answer comes back under
			// getDialogTag() to the method marked "resetSuccess", or to "requestError".
			LoginManager2.getInstance(activity).resetPassword(getDialogTag(), phone, verifyCodeEdit.getText().toString().trim(),
					PasswordEncoder.encode(passwordEdit.getText().toString().trim()), "resetSuccess", "requestError");
		}
	}

	@Override
	public String getDialogTag() {
		return "ForgetPayPwdDialog";
	}

	/**
	 * The phone argument is ignored; the dialog calls finish with a success message.
	 */
	@CallbackMethad(id = "resetSuccess")
	private void onResetSuccess(String phone) {
		finish("密码重置成功");
	}
}
