/*
 * Serves as one dialog both for binding a phone to the account and for removing it, with the
 * unbindMode argument choosing which. An optional bindUserMode adds links to the terms page and to
 * username binding. submit() sends the request through LoginManager2 with this dialog's tag, and
 * the bindSuccess or bindError callback updates UserInfo and closes the dialog or reports the
 * error. When a bindTarget tag is given, that tag is notified with 1 after success or with -1 when
 * the user backs out.
 */
package cn.sy233;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class BindOrUnbindPhoneDialog extends BaseBindDialog {

	/**
	 * Argument keys for the values passed to newInstance; onCreate reads them back, so they
	 * survive fragment recreation.
	 */
	private static final String ARG_BIND_TARGET = "data1";
	private static final String ARG_UNBIND_MODE = "data2";
	private static final String ARG_BIND_USER_MODE = "data3";
	private String bindTarget;
	private boolean unbindMode;
	private boolean bindUserMode;

	public static BindOrUnbindPhoneDialog newInstance(String bindTarget, boolean unbindMode, boolean bindUserMode) {
		BindOrUnbindPhoneDialog dialog = new BindOrUnbindPhoneDialog();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_BIND_TARGET, bindTarget);
		bundle.putBoolean(ARG_UNBIND_MODE, unbindMode);
		bundle.putBoolean(ARG_BIND_USER_MODE, bindUserMode);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to an empty target and to bind mode.
		bindTarget = getArguments().getString(ARG_BIND_TARGET, "");
		unbindMode = getArguments().getBoolean(ARG_UNBIND_MODE, false);
		bindUserMode = getArguments().getBoolean(ARG_BIND_USER_MODE, false);
	}

	@Override
	protected void initViews() {
		super.initViews();
		final UserInfo userInfo = getUserInfo();
		// Unbinding shows the current phone locked, and no code is required there.
		if (unbindMode) {
			setCodeRequired(false);
			setTitle("解除手机绑定");
			phoneHint.setEnabled(false);
			phoneEdit.setText(userInfo.phone);
			phoneEdit.setEnabled(false);
			phoneHint.setVisibility(View.GONE);
		} else {
			setTitle("绑定手机");
			if (bindUserMode) {
				bindUserView.setText("绑定用户");
				agreementView.setText("绑定即同意");
				bindUserView.setVisibility(View.VISIBLE);
				agreementLayout.setVisibility(View.VISIBLE);

				agreementLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						InfoWebDialog.newInstance("服务条款", "http://sdk.example/doc/agreement.html").show(getFragmentManager(), "WebViewDialog");
					}
				});
				bindUserView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BindUserNameDialog.newInstance(bindTarget).show(getFragmentManager(), "BindUserNameDialog");
					}
				});
			}
			// Binding asks for a code and password only when the account has no login password
			// yet.
			setCodeRequired(!userInfo.isLoginPwd);
		}
	}

	@Override
	protected String getActionCode() {
		// The action code and name differ by mode and reach BaseBindDialog through these
		// overrides.
		return unbindMode ? "6" : "5";
	}

	@Override
	protected String getActionName() {
		return unbindMode ? "解绑" : "绑定";
	}

	@Override
	protected void submit() {
		if (validateInput()) {
			final String verifyCode = verifyCodeEdit.getText().toString().trim();
			// setCodeRequired sets needPassword: the code is required together with the password.
			if (needPassword && TextUtils.isEmpty(verifyCode)) {
				verifyCodeEdit.requestFocus();
				showToast(ChannelUtil.getString(activity, "sy233alert_input_verify_code"));
			} else {
				if (unbindMode) {
					// Unbinding asks for confirmation first, since it clears the pay password; the
					// request goes out only when which is 0.
					DialogUtil.createDialog(activity, "解绑手机后,支付密码将被清空,确认要解绑吗?", "取消", "确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(which == 0){
								showLoading("正在解绑");
								// phone is inherited from the base class; inside this branch the
								// ternary always yields 22, and no password is sent.
								LoginManager2.getInstance(activity).bindAccount(getDialogTag(), phone, unbindMode ? 22 : 21, phone, null, getUserInfo().isGuest(), null, verifyCode, "bindSuccess", "bindError");
							}
						}
					}).show();
				} else {
					showLoading(ChannelUtil.getString(activity, "sy233binding"));
					// The password is encoded only when needed; otherwise an empty string goes
					// with the request.
					String pwd = needPassword ? PasswordEncoder.encode(passwordEdit.getText().toString().trim()) : "";
					LoginManager2.getInstance(activity).bindAccount(getDialogTag(), phone, unbindMode ? 22 : 21, phone, null, getUserInfo().isGuest(), pwd, verifyCode, "bindSuccess", "bindError");
				}
			}
		}
	}

	@Override
	public String getDialogTag() {
		return "BindOrUnbindPhoneDialog";
	}

	@CallbackMethad(id = "bindSuccess")
	private void onBindSuccess(String phone) {
		hideLoading();
		// Unbinding clears the local phone and sets the login model's name back to the username;
		// the stored login model is rewritten only for login type 1.
		if (unbindMode) {
			getUserInfo().phone = "";
			getUserInfo().loginModel.uName = getUserInfo().uName;
			showToast("解绑成功");
			if (getUserInfo().getLoginType() == 1) {
				LoginManager2.getInstance(activity).updateLoginModel(getUserInfo().loginModel);
			}
		} else {
			UserInfo userInfo = getUserInfo();
			LoginModel model = userInfo.loginModel;
			// After a bind with login type 4, the login model switches to the phone number with
			// auto-login off; the phone is then saved and marked as having a login password.
			if (userInfo.getLoginType() == 4) {
				model.isAutoLogin = false;
				model.uName = phone;
			}
			userInfo.phone = phone;
			userInfo.isLoginPwd = true;
			saveUserInfo(userInfo);
			showToast("绑定成功");
		}
		if (!TextUtils.isEmpty(bindTarget)) {
			// Reports success to the tag that opened this flow; dismiss() here does not pass
			// through onBeforeDismiss, so -1 is not sent as well.
			CallbackCenter.getInstance().dispatch(bindTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "bindError")
	private void onBindError(Object... result) {
		hideLoading();
		// result[1] is read as the error message.
		Toast.makeText(activity, (String) result[1], Toast.LENGTH_SHORT).show();
	}
	
	@CallbackMethad(id = "onBind")
	private void onBindCallback(int type) {
		// Closes this dialog when an "onBind" callback is dispatched to its tag.
		dismiss();
	}

	@Override
	public void onBeforeDismiss() {
		// Called from the back and close buttons and from back presses, telling the target that
		// the flow ended with -1.
		if (!TextUtils.isEmpty(bindTarget)) {
			CallbackCenter.getInstance().dispatch(bindTarget, true, -1);
		}
	}
}
