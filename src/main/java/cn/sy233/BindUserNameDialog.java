/*
 * Dialog that binds a user name and a login password to the current account. submit checks both
 * fields and calls LoginManager2.bindAccount with the encoded password. The answer comes back
 * through onBindSuccess or onBindError, matched by their CallbackMethad ids. On success the stored
 * user info is updated and saved, then the optional callback fires and the dialog closes.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 绑定用户名: 用户名 + 登录密码。
 */
public class BindUserNameDialog extends BaseDialogFragment {

	private static final String ARG_TARGET = "data1";
	private String callbackTarget;
	private EditText userNameEdit, passwordEdit;

	/**
	 * callbackTarget 为成功后通知的回调 id, 为空则不通知。
	 */
	public static BindUserNameDialog newInstance(String callbackTarget) {
		BindUserNameDialog dialog = new BindUserNameDialog();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TARGET, callbackTarget);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An absent or null "data1" argument yields the empty string, which turns off the success
		// notification.
		callbackTarget = getArguments().getString(ARG_TARGET, "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ChannelUtil.getLayoutId(activity, "sy233dialog_bind_username"), null);
		initContentView(view);
		setTitle("绑定用户名");
		userNameEdit = (EditText) findViewByName("sy233et_username");
		passwordEdit = (EditText) findViewByName("sy233et_pwd");
		// 用户名只能字母开头
		applyInputFilters(userNameEdit, true);
		applyInputFilters(passwordEdit, false);
		findViewByName("sy233bt_submit").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		return view;
	}

	private void submit() {
		// Both fields are trimmed, so input of only spaces counts as empty, and the name is
		// checked first.
		String name = userNameEdit.getText().toString().trim();
		String pwd = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			userNameEdit.requestFocus();
			showToast("请输入用户名");
		} else if (TextUtils.isEmpty(pwd)) {
			passwordEdit.requestFocus();
			showToast(ChannelUtil.getString(activity, "sy233input_newpwd"));
		} else {
			showLoading(ChannelUtil.getString(activity, "sy233binding"));
			// The trimmed password is encoded before it is sent, and the success and error ids
			// match the CallbackMethad ids of the methods below.
			LoginManager2.getInstance(activity).bindAccount(getDialogTag(), name, 11, name, null, getUserInfo().isGuest(), PasswordEncoder.encode(pwd), null, "bindSuccess", "bindError");
		}
	}

	@Override
	public String getDialogTag() {
		return "BindUserNameDialog";
	}

	@CallbackMethad(id = "bindSuccess")
	private void onBindSuccess(String account) {
		hideLoading();
		UserInfo userInfo = getUserInfo();
		// 游客绑定后改用用户名登录
		if (userInfo.getLoginType() == 4) {
			LoginModel model = userInfo.loginModel;
			model.isAutoLogin = false;
			model.uName = account;
		}
		// These fields change in place on the object getUserInfo returned. isLoginPwd becomes true
		// because a login password was just set, and saveUserInfo stores the result before anyone
		// is notified.
		userInfo.uName = account;
		userInfo.isLoginPwd = true;
		saveUserInfo(userInfo);
		showToast("绑定成功");
		if (!TextUtils.isEmpty(callbackTarget)) {
			CallbackCenter.getInstance().dispatch(callbackTarget, true, 1);
		}
		dismiss();
	}

	@CallbackMethad(id = "bindError")
	private void onBindError(int code, String msg) {
		hideLoading();
		showToast(msg);
	}
}
