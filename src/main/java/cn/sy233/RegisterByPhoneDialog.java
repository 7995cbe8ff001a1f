package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 手机注册: 手机号 + 验证码 + 密码, 成功后即为登录状态。
 */
public class RegisterByPhoneDialog extends BaseBindDialog {

	private static final String ARG_TARGET = "data1";
	private String callbackTarget;

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static RegisterByPhoneDialog newInstance(String callbackTarget) {
		RegisterByPhoneDialog dialog = new RegisterByPhoneDialog();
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
				showLoading("正在注册");
				LoginManager2.getInstance(activity).registerByPhone(getDialogTag(), phone, verifyCode, PasswordEncoder.encode(pwd), "registerSuccess", "registerError");
			}
		}
	}

	@Override
	public String getDialogTag() {
		return "RegisterByPhoneDialog";
	}

	@CallbackMethad(id = "registerSuccess")
	private void onRegisterSuccess(UserInfo userInfo) {
		hideLoading();
		showToast("注册成功");
		if (!TextUtils.isEmpty(callbackTarget)) {
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "registerError")
	private void onRegisterError(int code, String msg) {
		hideLoading();
		showToast(msg);
	}
}
