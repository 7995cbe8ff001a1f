/*
 * Shared form for dialogs that take a phone number, a verification code and sometimes a password.
 * initViews inflates the common layout, labels the submit button with getActionName and passes
 * submit clicks to the subclass. The get-code button validates the phone and asks LoginManager2
 * for a code of type getActionCode, and the result comes back through the sendCodeSuccess and
 * sendCodeError methods below. Subclasses check input in submit and call finish on success.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;

/**
 * 手机号 + 验证码 (+ 密码) 的弹框基类: 绑定/解绑手机、手机注册、找回密码、设置支付密码。
 */
public abstract class BaseBindDialog extends BaseDialogFragment {

	protected TextView phoneHint;
	protected EditText phoneEdit, verifyCodeEdit, passwordEdit;
	protected TextView bindUserView, agreementView;
	protected View agreementLayout;
	/** validateInput 通过后的手机号 */
	protected String phone;
	/** 是否需要填写并提交密码 */
	protected boolean needPassword;
	/** 成功后通知的回调 id (参数 "data1"), 为空则不通知 */
	protected String callbackTarget;

	/**
	 * Subclass factories must go through this method, because onCreate reads the callback id from
	 * the "data1" argument it sets. A null target reads back as the empty default, which turns
	 * notification off.
	 */
	protected static <T extends BaseBindDialog> T withTarget(T dialog, String callbackTarget) {
		Bundle bundle = new Bundle();
		bundle.putString("data1", callbackTarget);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackTarget = getArguments().getString("data1", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initViews();
		return rootView;
	}

	protected void initViews() {
		initContentView(LayoutInflater.from(activity).inflate(ChannelUtil.getLayoutId(activity, "sy233dialog_bind_phone"), null));
		phoneHint = (TextView) findViewByName("sy233tv_phone_hint");
		phoneEdit = (EditText) findViewByName("sy233et_phone");
		verifyCodeEdit = (EditText) findViewByName("sy233et_code");
		passwordEdit = (EditText) findViewByName("sy233et_pwd");
		bindUserView = (TextView) findViewByName("sy233tv_bind_user");
		agreementView = (TextView) findViewByName("sy233tv_agreement");
		agreementLayout = findViewByName("sy233ll_agreement");
		TextView submitView = (TextView) findViewByName("sy233bt_submit");
		submitView.setText(getActionName());
		submitView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		findViewByName("sy233bt_get_code").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validateInput()) {
					LoginManager2.getInstance(activity).sendVerifyCode(getDialogTag(), phone, getActionCode(), "sendCodeSuccess", "sendCodeError");
				}
			}
		});
		// Every dialog starts with the password field hidden and needPassword false; subclasses
		// that need a password call setCodeRequired(true) after this runs.
		setCodeRequired(false);
	}

	/**
	 * true: 必须填写验证码, 并同时提交密码 (显示密码框)。
	 */
	protected void setCodeRequired(boolean required) {
		needPassword = required;
		passwordEdit.setVisibility(required ? View.VISIBLE : View.GONE);
	}

	/**
	 * 检查手机号, 通过时记入 phone。
	 */
	protected boolean validateInput() {
		String input = phoneEdit.getText().toString().trim();
		// Requires eleven digits starting with 1: 12345678901 passes, while a leading +86 or a
		// space inside the number fails.
		if (!input.matches("1\\d{10}")) {
			phoneEdit.requestFocus();
			showToast("请输入正确的手机号");
			return false;
		}
		// phone is set only on success, so a failed check leaves the previous valid number in
		// place.
		phone = input;
		return true;
	}

	/**
	 * 验证码和密码都已填写时返回 true, 否则提示。
	 */
	protected boolean hasCodeAndPassword() {
		// The code is checked before the password, so only the first empty field gets focus and a
		// message.
		if (TextUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
			verifyCodeEdit.requestFocus();
			showToast(ChannelUtil.getString(activity, "sy233alert_input_verify_code"));
			return false;
		}
		if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
			passwordEdit.requestFocus();
			showToast(ChannelUtil.getString(activity, "sy233input_newpwd"));
			return false;
		}
		return true;
	}

	/**
	 * 请求成功: 提示, 通知 callbackTarget, 关闭。
	 */
	protected void finish(String msg) {
		hideLoading();
		showToast(msg);
		if (!TextUtils.isEmpty(callbackTarget)) {
			// Reaches every registered target that has a method for callbackTarget, on the main
			// thread, with the single argument 1.
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	/**
	 * CallbackCenter.invoke finds these private methods because it walks superclasses and makes
	 * methods accessible, so they serve every subclass. The caller must send as many arguments as
	 * each method has parameters.
	 */
	@CallbackMethad(id = "requestError")
	private void onRequestError(int code, String msg) {
		hideLoading();
		showToast(msg);
	}

	@CallbackMethad(id = "sendCodeSuccess")
	private void onSendCodeSuccess() {
		showToast("验证码已发送");
	}

	@CallbackMethad(id = "sendCodeError")
	private void onSendCodeError(int code, String msg) {
		showToast(msg);
	}

	/** 请求验证码时的类型 */
	protected abstract String getActionCode();

	/** 提交按钮的文字 */
	protected abstract String getActionName();

	protected abstract void submit();
}
