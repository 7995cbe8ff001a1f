/*
 * Shows the account settings screen: the user's ID, username, masked phone and QQ binding state,
 * with actions to copy the ID, bind or unbind phone and QQ, set login and pay passwords, and reach
 * customer service by QQ. Each action checks the current UserInfo from LoginManager2, then either
 * opens another dialog or refuses with a notice. Network results arrive through the annotated
 * callback methods, which the base class registered under getDialogTag(), so the tag passed in
 * each request must be that same string. refreshUi rereads UserInfo on every call, so the display
 * follows the shared login state.
 */
package cn.sy233;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CustomServerModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class AccountSecurityDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Key under which the customer-service model is cached in SessionStore, so a reopened screen
	 * has a value before the network request returns.
	 */
	public static final String CUSTOM_SERVER_KEY = "customserver";
	private TextView userNameText,phoneText,qqText,bindUserNameText,bindPhoneText,bindQqText,userIdText,copyIdText;
	private UserInfo userInfo;
	/**
	 * Null until the cache or the getCinfoSuccess callback supplies it; the customer-service click
	 * handles the null case in its catch block.
	 */
	private CustomServerModel customServerModel;
	private View loginPwdLayout,payPwdLayout,customServerLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = getUserInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshUi();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // initContentView must run before initViews, because findViewByName resolves every view
		 // through the rootView it sets.
		 View view = inflater.inflate(ChannelUtil.getLayoutId(getActivity(), "sy233activity_account_securityr"), null);
	        initContentView(view);
			initViews();
			setTitle("设置");
			return view;
	}
	
	@Override
	public String getDialogTag() {
		return "AccountSecurityDialog";
	}
	
	private void initViews() {
		findViewByName("sy233line").setVisibility(View.GONE);
		copyIdText = (TextView) findViewByName("sy233bt_copy_id");
		bindUserNameText = (TextView) findViewByName("sy233bt_bind_username");
		bindPhoneText = (TextView) findViewByName("sy233bt_bind_phone");
		bindQqText = (TextView) findViewByName("sy233bt_bindqq");
		userIdText = (TextView) findViewByName("sy233tv_userid");
		userNameText = (TextView) findViewByName("sy233tv_username");
		phoneText = (TextView) findViewByName("sy233tv_phone");
		qqText = (TextView) findViewByName("sy233tv_qq");
		loginPwdLayout = findViewByName("sy233ll_login_pwd");
		payPwdLayout = findViewByName("sy233ll_pay_pwd");
		customServerLayout = findViewByName("sy233ll_c_server");
		copyIdText.setOnClickListener(this);
		bindUserNameText.setOnClickListener(this);
		bindPhoneText.setOnClickListener(this);
		bindQqText.setOnClickListener(this);
		loginPwdLayout.setOnClickListener(this);
		payPwdLayout.setOnClickListener(this);
		customServerLayout.setOnClickListener(this);
		// The cached model is used first; the request below asks LoginManager2 to call back
		// getCinfoSuccess or getCinfoError on this tag, and only success replaces the cache.
		customServerModel = (CustomServerModel)SessionStore.getInstance().get(CUSTOM_SERVER_KEY);
		LoginManager2.getInstance(activity).getCustomServerInfo(getDialogTag(), "getCinfoSuccess", "getCinfoError");
		refreshUi();
	}
	
	private void refreshUi() {
		// Rereads from LoginManager2 instead of using the field, so changes made by the bind and
		// unbind flows show up here.
		userInfo = getUserInfo();
		userIdText.setText(userInfo.outUserId);
		// When no username is bound, the label keeps its layout text and the bind button stays
		// visible.
		if (userInfo.isBindUser()) {
			userNameText.setText(userInfo.uName);
			bindUserNameText.setVisibility(View.GONE);
		}
		if (userInfo.isBindPhone()) {
			// Masks the middle four digits of an 11-digit number: 13812345678 becomes 138****5678.
			// A string with no 3-4-4 run of digits is shown unchanged.
			phoneText.setText(userInfo.phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
			bindPhoneText.setText("解除");
		} else {
			phoneText.setText("(未绑定)");
			bindPhoneText.setText("绑定");
		}
		if (userInfo.isBindQQ()) {
			qqText.setText("QQ(" + userInfo.nicknameQQ + ")");
			bindQqText.setText("解除");
		} else {
			qqText.setText("(未绑定)");
			bindQqText.setText("绑定");
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Resource ids are resolved by name at run time, so each branch compares against a lookup
		// instead of a constant.
		if (id == getResourceId("sy233bt_copy_id")) { // copy id
			copyToClipboard(activity, userInfo.outUserId);
		} else if (id == getResourceId("sy233bt_bind_username")) { // bind uname
			BindUserNameDialog.newInstance("").show(this.getFragmentManager(), "BindUserNameDialog");
		} else if (id == getResourceId("sy233bt_bind_phone")) { // bind phone
			handlePhoneBinding();
		} else if (id == getResourceId("sy233bt_bindqq")) { // bind qq
			handleQqBinding();
		} else if (id == getResourceId("sy233ll_login_pwd")) { // update login pwd layout
			// Setting a login password requires a bound phone or username; with neither, the user
			// only sees a notice.
			if (!userInfo.isBindPhone() && !userInfo.isBindUser()) { // must at least bind one property
				DialogUtil.createDialog(activity, "需要绑定用户名或手机后，才能设置登录密码", "", "我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			} else {
				UpdateLoginPwdDialog.newInstance("").show(this.getFragmentManager(), "UpdateLoginPwd");
			}
		} else if (id == getResourceId("sy233ll_pay_pwd")) { // update pay pwd layout
			handlePayPwdClick();
		} else if (id == getResourceId("sy233ll_c_server")) { // customer server
			try {
				// If customServerModel is null, this concatenation throws and the catch block
				// shows a try-again toast; a failing startActivity lands in the same catch, which
				// then shows the QQ number in a dialog.
				String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + customServerModel.cQQ;
				// 如果未安装手Q或安装的版本不支持
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				if (customServerModel == null) {
					showToast("请稍后再试");
					return;
				}
				DialogUtil.createDialog(activity, "客服QQ:" + customServerModel.cQQ, "", "确定", null).show();
				showToast("没有安装QQ");
			}
		}
	}

	/**
	 * 设置ID到系统剪贴板
	 */
	public static void copyToClipboard(Context context, String id) {
		// Static and needs only a Context, which supplies both the clipboard service and the
		// toast.
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setPrimaryClip(ClipData.newPlainText("用户ID", id));
		 Toast.makeText(context, "复制ID成功", Toast.LENGTH_SHORT).show();
	}
	
	private void handleQqBinding() {
		// Unbinding QQ is refused unless a phone or username stays bound.
		if (userInfo.isBindQQ()) { // unbind
			if (!userInfo.isBindPhone() && !userInfo.isBindUser()) {
				DialogUtil.createDialog(activity, "需要绑定用户名或手机后，才能解绑QQ哦!", "", "我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					}).show();
			} else {
				DialogUtil.createDialog(activity, "确定解除QQ绑定吗?", "取消", "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// The unbind request is sent only when the listener gets which == 0; the
						// result comes back to onUnBindQQSuccess or onUnBindQQError, and each of
						// them ends the loading shown here.
						if(which == 0){
							showLoading("");
							LoginManager2.getInstance(activity).bindAccount(getDialogTag(), userInfo.openIdQQ,
									32, userInfo.openIdQQ, null, userInfo.isGuest(),
									null, null, "onUnBindQQSuccess", "onUnBindQQError");
						}
					}
				}).show();
			}
		} else { // bind
			QQAuthDialog.newInstance(null, false, true).show(activity.getFragmentManager(), "QQAuthDialog");
		}
	}
	
	private void handlePhoneBinding() {
		// Unbinding the phone likewise needs QQ or a username to remain; the phone dialog then
		// sends the request itself.
		if (userInfo.isBindPhone()) { // unbind
			if (!userInfo.isBindQQ() && !userInfo.isBindUser()) {
				DialogUtil.createDialog(activity, "需要绑定用户名或QQ后，才能解绑手机哦!", "", "我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}}).show();
			} else {
				BindOrUnbindPhoneDialog.newInstance("", true, false).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
			}
		} else { // bind 
			BindOrUnbindPhoneDialog.newInstance("", false, false).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
		}
	}
	
	private void handlePayPwdClick() {
		// Setting a pay password requires a bound phone; without one, the user is offered the
		// bind-phone dialog directly.
		if (userInfo.isBindPhone()) {
			UpdatePayPwdDialog.newInstance("").show(getFragmentManager(), "UpdatePayPwd");
		} else {
			DialogUtil.createDialog(activity, "请绑定手机后再设置支付密码", "取消", "确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						BindOrUnbindPhoneDialog.newInstance("", false, false).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
					}
				}
			}).show();
		}
	}
	
	@CallbackMethad(id="getCinfoSuccess")
	private void onCustomServerInfo(Object... result) {
		// result[0] is taken as the model; storing it in SessionStore lets the next instance start
		// with it.
		customServerModel = (CustomServerModel)result[0];
		SessionStore.getInstance().put(CUSTOM_SERVER_KEY, customServerModel);
	}
	
	@CallbackMethad(id="getCinfoError")
	private void onCustomServerError(Object... result) {
	}
	
	@CallbackMethad(id="onUnBindQQSuccess")
	private void onUnbindQqSuccess(String openIdQQ) {
		hideLoading();
		showToast("解绑成功");
		// Clears QQ in the shared UserInfo before refreshUi rereads it; for login type 3 the
		// stored login model is also updated.
		getUserInfo().unBindQQ();
		refreshUi();
		if (getUserInfo().getLoginType() == 3) {
			LoginManager2.getInstance(activity).updateLoginModel(getUserInfo().loginModel);
		}
	}

	@CallbackMethad(id="onUnBindQQError")
	private void onUnbindQqError(int code,String msg) {
		hideLoading();
		showToast(msg);
	}
}
