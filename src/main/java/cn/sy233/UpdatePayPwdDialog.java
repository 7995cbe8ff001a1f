/*
 * Sets the pay password. initViews fixes the phone field to the account's bound number and changes
 * the password hint. submit sends the code and the MD5 form of the trimmed password to
 * LoginManager2.updatePayPwd. On success isPayPwd is set, UserInfo is saved and the dialog ends
 * through finish; errors go to the base class's "requestError".
 */
package cn.sy233;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 设置支付密码: 验证码发到已绑定的手机, 填写验证码 + 新的支付密码。
 */
public class UpdatePayPwdDialog extends BaseBindDialog {

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static UpdatePayPwdDialog newInstance(String callbackTarget) {
		return withTarget(new UpdatePayPwdDialog(), callbackTarget);
	}

	@Override
	protected void initViews() {
		super.initViews();
		setTitle("设置支付密码");
		setCodeRequired(true);
		// 验证码只发到已绑定的手机
		phoneEdit.setText(getUserInfo().phone);
		phoneEdit.setEnabled(false);
		passwordEdit.setHint("请输入支付密码");
	}

	@Override
	protected String getActionCode() {
		return "3";
	}

	@Override
	protected String getActionName() {
		return "确定";
	}

	@Override
	protected void submit() {
		if (validateInput() && hasCodeAndPassword()) {
			showLoading("正在提交");
			LoginManager2.getInstance(activity).updatePayPwd(getDialogTag(), verifyCodeEdit.getText().toString().trim(),
					PasswordEncoder.encode(passwordEdit.getText().toString().trim()), "updatePayPwdSuccess", "requestError");
		}
	}

	@Override
	public String getDialogTag() {
		return "UpdatePayPwdDialog";
	}

	@CallbackMethad(id = "updatePayPwdSuccess")
	private void onUpdateSuccess(Object... result) {
		UserInfo userInfo = getUserInfo();
		// Saved before finish, so anything notified by finish already sees isPayPwd as true.
		userInfo.isPayPwd = true;
		saveUserInfo(userInfo);
		finish("支付密码设置成功");
	}
}
