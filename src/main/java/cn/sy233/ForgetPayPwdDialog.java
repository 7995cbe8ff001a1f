package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sy233.sdk.callback.CallbackMethad;

/**
 * 找回密码: 手机号 + 验证码 + 新的登录密码。
 */
public class ForgetPayPwdDialog extends BaseBindDialog {

	private static final String ARG_TARGET = "data1";
	private String callbackTarget;

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static ForgetPayPwdDialog newInstance(String callbackTarget) {
		ForgetPayPwdDialog dialog = new ForgetPayPwdDialog();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TARGET, callbackTarget);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackTarget = getArguments().getString(ARG_TARGET, "");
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
		if (validateInput()) {
			String verifyCode = verifyCodeEdit.getText().toString().trim();
			String pwd = passwordEdit.getText().toString().trim();
			if (TextUtils.isEmpty(verifyCode)) {
				verifyCodeEdit.requestFocus();
				showToast(ChannelUtil.getString(activity, "sy233alert_input_verify_code"));
			} else if (TextUtils.isEmpty(pwd)) {
				passwordEdit.requestFocus();
				showToast(ChannelUtil.getString(activity, "sy233input_newpwd"));
			} else {
				showLoading("正在提交");
				LoginManager2.getInstance(activity).resetPassword(getDialogTag(), phone, verifyCode, PasswordEncoder.encode(pwd), "resetSuccess", "resetError");
			}
		}
	}

	@Override
	public String getDialogTag() {
		return "ForgetPayPwdDialog";
	}

	@CallbackMethad(id = "resetSuccess")
	private void onResetSuccess(String phone) {
		hideLoading();
		showToast("密码重置成功");
		if (!TextUtils.isEmpty(callbackTarget)) {
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "resetError")
	private void onResetError(int code, String msg) {
		hideLoading();
		showToast(msg);
	}
}
