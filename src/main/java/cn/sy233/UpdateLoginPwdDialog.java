/*
 * Lets the user change the login password or set it for the first time. onCreate reads the
 * callback target from the arguments. onCreateView builds the form and picks the title and fields
 * from UserInfo.isLoginPwd. submit validates the input and sends MD5 forms of the passwords to
 * LoginManager2.updateLoginPwd, and the answer returns by callback id to onUpdateSuccess or
 * onUpdateError. encodedNewPwd carries the new password's encoded form from submit to the success
 * handler.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 修改登录密码: 原密码 + 新密码; 还没有登录密码时只填新密码。
 */
public class UpdateLoginPwdDialog extends BaseDialogFragment {

	private static final String ARG_TARGET = "data1";
	private String callbackTarget;
	private EditText oldPwdEdit, newPwdEdit;
	/**
	 * Set just before the request is sent, so it is present when the success callback runs. A
	 * second submit overwrites it.
	 */
	private String encodedNewPwd;

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static UpdateLoginPwdDialog newInstance(String callbackTarget) {
		UpdateLoginPwdDialog dialog = new UpdateLoginPwdDialog();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TARGET, callbackTarget);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing argument becomes an empty string, which the success handler treats as no one
		// to notify.
		callbackTarget = getArguments().getString(ARG_TARGET, "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ChannelUtil.getLayoutId(activity, "sy233dialog_update_login_pwd"), null);
		initContentView(view);
		oldPwdEdit = (EditText) findViewByName("sy233et_old_pwd");
		newPwdEdit = (EditText) findViewByName("sy233et_new_pwd");
		if (getUserInfo().isLoginPwd) {
			setTitle("修改登录密码");
		} else {
			setTitle("设置登录密码");
			oldPwdEdit.setVisibility(View.GONE);
		}
		findViewByName("sy233bt_submit").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		return view;
	}

	private void submit() {
		String oldPwd = oldPwdEdit.getText().toString().trim();
		String newPwd = newPwdEdit.getText().toString().trim();
		// Read again at submit time, so the check matches the account's current state rather than
		// the state when the view was built.
		boolean hasPwd = getUserInfo().isLoginPwd;
		// Checks run in order: the old password (only if one exists) and then the new one, and
		// each failure focuses the field it names.
		if (hasPwd && TextUtils.isEmpty(oldPwd)) {
			oldPwdEdit.requestFocus();
			showToast("请输入原密码");
		} else if (TextUtils.isEmpty(newPwd)) {
			newPwdEdit.requestFocus();
			showToast(ChannelUtil.getString(activity, "sy233input_newpwd"));
		} else {
			showLoading("正在提交");
			encodedNewPwd = PasswordEncoder.encode(newPwd);
			// Without an existing password the old value is sent as an empty string, not hashed.
			// Both hashed values use the same MD5 form the server expects.
			LoginManager2.getInstance(activity).updateLoginPwd(getDialogTag(), hasPwd ? PasswordEncoder.encode(oldPwd) : "", encodedNewPwd, "updatePwdSuccess", "updatePwdError");
		}
	}

	@Override
	public String getDialogTag() {
		return "UpdateLoginPwdDialog";
	}

	@CallbackMethad(id = "updatePwdSuccess")
	private void onUpdateSuccess(Object... result) {
		hideLoading();
		UserInfo userInfo = getUserInfo();
		// Marked and saved first, so the next opening of this dialog shows the change form and
		// asks for the old password.
		userInfo.isLoginPwd = true;
		saveUserInfo(userInfo);
		// 记住的账号密码登录改用新密码
		if (userInfo.loginModel != null && userInfo.loginModel.loginType == 1) {
			// setPwd receives the encoded form the server has just accepted, not the typed text.
			userInfo.loginModel.setPwd(encodedNewPwd, false);
			LoginManager2.getInstance(activity).updateLoginModel(userInfo.loginModel);
		}
		showToast("密码修改成功");
		if (!TextUtils.isEmpty(callbackTarget)) {
			// The target is notified with true and 1, and only when one was given.
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "updatePwdError")
	private void onUpdateError(int code, String msg) {
		hideLoading();
		// The dialog stays open on error, so the user can retry with the fields as typed.
		showToast(msg);
	}
}
