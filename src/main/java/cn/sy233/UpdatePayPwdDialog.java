package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 设置支付密码: 验证码发到已绑定的手机, 填写验证码 + 新的支付密码。
 */
public class UpdatePayPwdDialog extends BaseBindDialog {

	private static final String ARG_TARGET = "data1";
	private String callbackTarget;

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static UpdatePayPwdDialog newInstance(String callbackTarget) {
		UpdatePayPwdDialog dialog = new UpdatePayPwdDialog();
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
				LoginManager2.getInstance(activity).updatePayPwd(getDialogTag(), verifyCode, PasswordEncoder.encode(pwd), "updatePayPwdSuccess", "updatePayPwdError");
			}
		}
	}

	@Override
	public String getDialogTag() {
		return "UpdatePayPwdDialog";
	}

	@CallbackMethad(id = "updatePayPwdSuccess")
	private void onUpdateSuccess(Object... result) {
		hideLoading();
		UserInfo userInfo = getUserInfo();
		userInfo.isPayPwd = true;
		saveUserInfo(userInfo);
		showToast("支付密码设置成功");
		if (!TextUtils.isEmpty(callbackTarget)) {
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "updatePayPwdError")
	private void onUpdateError(int code, String msg) {
		hideLoading();
		showToast(msg);
	}
}
