/*
 * Shows the account about to be used, animates trailing dots, and after two seconds logs in with
 * that account unless the user acts first. A Timer posts "textProgress" through CallbackCenter
 * every 400 ms, and onTextProgress advances the dots on the label matching the account kind. The
 * cancelled flag, set by any button click or by onBeforeDismiss, stops the delayed login; clicks
 * either bind a phone number for a guest or switch account. Login outcomes are forwarded to the
 * LoginCallback given at construction.
 */
package cn.sy233;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.view.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动后显示当前登录用户弹框
 */
public class PrepareLoginDialog extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = "PrepareLoginDialog";


    private TextView guestAnimText;
    private TextView accountAnimText;
    private TextView usernameText;
    private TextView switchLoginText;
    private TextView bindAlertText;
    private Button bindButton;
    private LoginManager2.LoginCallback loginCallback;
    private UserInfo userInfo;

    /**
     * Created in onCreateView and cancelled in onDestroy; its task only posts an event, leaving
     * label updates to onTextProgress.
     */
    private Timer dotsTimer;
    /**
     * Created in onCreate, so the delayed login runnable runs on the thread that created the
     * fragment.
     */
    private Handler handler;
    /**
     * Checked when the delayed login fires rather than removing the runnable, so an early click or
     * dismissal turns that run into a no-op.
     */
    private boolean cancelled = false;

    /**
     * Grows on every tick, and the modulo in onTextProgress picks the frame, e.g. index 5 gives 5
     * % 4 = 1, showing ".".
     */
    int dotIndex = 0;
    String[] dotFrames=new String[]{"","." , ".." , "..." };

    public PrepareLoginDialog(LoginManager2.LoginCallback loginCallback, UserInfo userInfo) {
        this.loginCallback = loginCallback;
        this.userInfo = userInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ChannelUtil.getLayoutId(activity, ""), null);
        initContentView(rootView);
        initViews();

        // 延时2秒，未被取消则自动登录
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    showLoading("");
                    loginWithSavedAccount();
                }
            }
        }, 2000);

        // 开启动画
        dotsTimer = new Timer();
        // First tick after 400 ms, then every 400 ms until the timer is cancelled.
        dotsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CallbackCenter.getInstance().post("textProgress", true);
            }
        }, 400, 400);

        return rootView;
    }


    /**
     * 使用传入的账号信息登录
     */
    private void loginWithSavedAccount() {
        // Replies come through the anonymous callback, so no method ids are passed; both outcomes
        // dismiss first and then forward to loginCallback, which must be non-null here.
        LoginManager2.getInstance(activity).loginWithCallback(this.getDialogTag(), userInfo.loginModel, null, null, new LoginManager2.LoginCallback() {
            @Override
            public void onLoginSuccess(UserInfo newUserInfo) {
                hideLoading();
                dismiss();
                loginCallback.onLoginSuccess(newUserInfo);
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                hideLoading();
                dismiss();
                loginCallback.onLoginFailed(code, msg);
            }
        });
    }

    @CallbackMethad(id = "textProgress")
    private void onTextProgress(Object... params) {
        dotIndex ++;

        // Writes to guestAnimText for a guest and to accountAnimText otherwise, matching the label
        // initViews makes visible.
        if (userInfo.isGuest()) {
            guestAnimText.setText(dotFrames[dotIndex % dotFrames.length]);
        } else {
            accountAnimText.setText(dotFrames[dotIndex % dotFrames.length]);
        }
    }

    public void initViews() {
        guestAnimText = (TextView) findViewByResId(ChannelUtil.getId(activity, "tv_username_anim"));
        accountAnimText = (TextView) findViewByResId(ChannelUtil.getId(activity, "tv_username_anim2"));
        usernameText = (TextView) findViewByResId(ChannelUtil.getId(activity, "tv_username"));
        bindAlertText = (TextView) findViewByResId(ChannelUtil.getId(activity, "tv_bind_alert"));
        bindButton = (Button) findViewByResId(ChannelUtil.getId(activity, "bt_bind_phone"));
        switchLoginText = (TextView) findViewByResId(ChannelUtil.getId(activity, "bt_switch_login"));
        bindButton.setOnClickListener(this);
        switchLoginText.setOnClickListener(this);

        CircleImageView avatarView = (CircleImageView) findViewByResId(ChannelUtil.getId(activity, "avatar"));
        // The default avatar is shown first and replaced by the remote icon only when usericon is
        // non-empty.
        avatarView.setImageResource(ChannelUtil.getDrawableId(activity, ""));
        if (!TextUtils.isEmpty(userInfo.loginModel.usericon)) {
            ImageLoader.getInstance(1, ImageLoader.LoadOrder.LIFO)
                    .displayImage(userInfo.loginModel.usericon, avatarView, true);
        }

        //  设置用户信息
        UserInfo.SubAccount subAccount = userInfo.getCurrentSubAccount();
        StringBuilder builder = new StringBuilder();
        builder.append("");
        String prepareLoginText = "";
        if (subAccount != null) {
            prepareLoginText = " (" + subAccount.nickname + ")";
        }
        // Types 1 and 2, 3, and 4 each get their own labels; type 4 leaves switchLoginText as the
        // layout has it, and any other type changes no views here.
        switch (userInfo.getLoginType()) {
            case 1:
            case 2:
                builder.append(userInfo.nickname.replaceAll("", "$1****$2"));
                usernameText.setText(userInfo.nickname.replaceAll("", "$1****$2"));
                bindButton.setText(ChannelUtil.getString(activity, ""));
                guestAnimText.setVisibility(View.GONE);
                accountAnimText.setVisibility(View.VISIBLE);
                switchLoginText.setVisibility(View.INVISIBLE);
                bindAlertText.setText("");
                break;

            case 4:
                builder.append("");
                usernameText.setText("");
                bindAlertText.setText(ChannelUtil.getString(activity, ""));
                bindButton.setText(ChannelUtil.getString(activity, ""));
                guestAnimText.setVisibility(View.VISIBLE);
                accountAnimText.setVisibility(View.GONE);
                break;

            case 3:
                builder.append(userInfo.nickname);
                usernameText.setText(userInfo.nickname);
                bindButton.setText(ChannelUtil.getString(activity, ""));
                guestAnimText.setVisibility(View.GONE);
                accountAnimText.setVisibility(View.VISIBLE);
                switchLoginText.setVisibility(View.INVISIBLE);
                bindAlertText.setText("正在使用QQ登录");
                break;
        }
        builder.append(prepareLoginText);
        // This replaces the texts set inside the switch, so the builder decides what is finally
        // shown.
        usernameText.setText(builder);
    }

    @Override
    public void onResume() {
        super.onResume();
        CallbackCenter.getInstance().register(getDialogTag(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dotsTimer.cancel();
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void onBeforeDismiss() {
        // Setting cancelled here keeps the pending delayed login from running after an early
        // dismissal.
        super.onBeforeDismiss();
        // 阻止自动登录
        cancelled = true;
        if (loginCallback != null) {
            loginCallback.onLoginFailed(-2, "");
        }
    }

    @CallbackMethad(id = "onBind")
    private void onBindResult(int resultCode) {
        // After a binding result, refreshes the stored user and reopens the login flow before
        // closing this dialog.
        LoginManager2.getInstance(activity).refreshUserInfo();
        LoginManager2.getInstance(activity).showLogin(activity,false);
        dismiss();
    }

    /**
     * 绑定手机号/切换账号
     */
    @Override
    public void onClick(View v) {
        // 阻止自动登录
        cancelled = true;

        if (v.getId() == ChannelUtil.getId(activity, "bt_bind_phone")) {
            // A guest is first logged in with the stored account, then BindOrUnbindPhoneDialog
            // opens and later reports back to "onBind"; this dialog stays open meanwhile.
            if (userInfo.isGuest()) {
                // 绑定手机号
                showLoading("...");
                LoginManager2.getInstance(activity).loginWithCallback(this.getDialogTag(), userInfo.loginModel, null, null, new LoginManager2.LoginCallback() {
                    @Override
                    public void onLoginSuccess(UserInfo newUserInfo) {
                        hideLoading();
                        // 弹出绑定手机号
                        BindOrUnbindPhoneDialog dialog = BindOrUnbindPhoneDialog.newInstance("onBind", false, true);
                        dialog.show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
                    }

                    @Override
                    public void onLoginFailed(int code, String msg) {
                        hideLoading();
                        showToast(msg);
                    }
                });
            } else {
                // 否则切换账号
                switchAccount();
            }
        } else if (v.getId() == ChannelUtil.getId(activity, "bt_switch_login")) {
            // 切换账号
            switchAccount();
        }
    }

    /**
     * Resets ActionGate, logs out through LoginManager2, then starts a fresh login through
     * LoginManager before closing.
     */
    private void switchAccount() {
        ActionGate.reset();

        // 登出
        LoginManager2.getInstance(activity).logout();

        LoginManager.getInstance().login(activity, null);

        dismiss();
    }
}
