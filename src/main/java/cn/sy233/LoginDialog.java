/*
 * Collects a phone number and password and submits them through LoginManager2, reporting the
 * outcome to a LoginCallback supplied at construction or through setLoginCallback. The dialog
 * registers with CallbackCenter under its tag, and LoginManager2 replies through the methods
 * annotated "loginSuccess" and "loginError". A remembered account can be filled in from history:
 * its password is kept in savedPassword while the field shows a mask and carries a sentinel tag,
 * and any edit to either field drops that state. Other buttons open a QQAuthDialog,
 * RegisterByPhoneDialog, ForgetPayPwdDialog or a type-4 PrepareLoginDialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 手机号登录/QQ登录弹框
 */
public class LoginDialog extends BaseDialogFragment implements TextWatcher, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AccountHistoryPopup.OnHistoryItemListener {

    public static final String TAG = "LoginDialog";

    private EditText phoneEdit;

    private EditText passwordEdit;

    private Button loginButton;

    private CheckBox passwordVisibleBox;

    private CheckBox historyCheck;

    private ImageButton clearPhoneButton;

    private TextView registerText;
    private View firstGameView;
    private TextView forgotPwdText;

    private AccountHistoryPopup historyPopup;

    /**
     * 保存加密后的密码值，用于非手动输入密码的登录
     */
    private String savedPassword;
    /**
     * 密码输入框填充已保存密码时设置的标记值
     */
    private int savedPwdSentinel = 11111;
    private boolean autoFillEnabled = true;

    private LoginManager2.LoginCallback loginCallback;
    private boolean autoLogin;

    /**
     * 系统重建弹框时使用, 此时没有登录回调
     */
    public LoginDialog() {
    }

    public LoginDialog(LoginManager2.LoginCallback callback, boolean autoLogin) {
        loginCallback=callback;
        this.autoLogin = autoLogin;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * 初始化布局控件
     */
    public void initViews() {
        // Each field gets two watchers: this dialog, which clears a filled saved password and
        // toggles the clear button, and a LoginInputWatcher, which enables or disables the login
        // button.
        phoneEdit = (EditText) findViewByResId(ChannelUtil.getId(activity, "ed_phone"));
        phoneEdit.addTextChangedListener(this);

        passwordEdit = (EditText) findViewByResId(ChannelUtil.getId(activity, ""));
        passwordEdit.addTextChangedListener(this);

        phoneEdit.addTextChangedListener(new LoginInputWatcher());
        passwordEdit.addTextChangedListener(new LoginInputWatcher());

        loginButton = (Button) findViewByResId(ChannelUtil.getId(activity, "bt_login"));

        passwordVisibleBox = (CheckBox) findViewByResId(ChannelUtil.getId(activity, ""));
        passwordVisibleBox.setOnCheckedChangeListener(this);
        // Checking and then unchecking guarantees the listener runs for the unchecked state, since
        // setChecked only notifies when the state actually changes.
        passwordVisibleBox.setChecked(true);
        passwordVisibleBox.setChecked(false);

        historyCheck = (CheckBox) findViewByResId(ChannelUtil.getId(activity, "ib_acco_history"));
        historyCheck.setOnCheckedChangeListener(this);
        historyCheck.setChecked(false);

        clearPhoneButton = (ImageButton) findViewByResId(ChannelUtil.getId(activity, "ib_phone_clean"));

        registerText = (TextView) findViewByResId(ChannelUtil.getId(activity, "bt_regster"));
        registerText.setOnClickListener(this);
        firstGameView = findViewByResId(ChannelUtil.getId(activity, "bt_first_game"));
        firstGameView.setOnClickListener(this);
        forgotPwdText = (TextView) findViewByResId(ChannelUtil.getId(activity, ""));
        forgotPwdText.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        findViewByResId(ChannelUtil.getId(activity, ""))
                .setOnClickListener(this);

        applyInputFilters(phoneEdit, false);
        applyInputFilters(passwordEdit, false);

        // Calling onResume directly means the last-account fill and callback registration also
        // happen at view creation, and they run again whenever the fragment resumes.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When history is shown, the last successful account is filled on every resume, and
        // fillAccount replaces whatever the user had typed in both fields.
        if (LoginManager2.getInstance(activity).shouldHideHistory()) {
            historyCheck.setVisibility(View.GONE);
        } else {
            historyCheck.setVisibility(View.VISIBLE);
            // 填充上一个成功登录的账号
            LoginModel loginModel = LoginManager2.getInstance(activity).getLastLoginModel();
            if (loginModel != null) {
                fillAccount(loginModel);
            }
        }
        // 注册登录回调方法
        CallbackCenter.getInstance().register(getDialogTag(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering under the dialog tag lets LoginManager2 replies sent with getDialogTag()
        // reach the annotated methods of this instance.
        CallbackCenter.getInstance().register(getDialogTag(), this);
        View contentView = inflater.inflate(ChannelUtil.getLayoutId(activity, ""), null);
        initContentView(contentView);
        initViews();
        autoLogin = false;
        // 开启手动登录视图
        findViewByName("").setVisibility(View.VISIBLE);
        findViewByName("").setVisibility(View.GONE);
        return contentView;
    }

    /**
     * 设置登录回调
     */
    public void setLoginCallback(LoginManager2.LoginCallback callback) {
        // Registration is repeated here so the instance holding the new callback is the one that
        // receives replies.
        loginCallback = callback;
        // 重新注册回调
        CallbackCenter.getInstance().register(getDialogTag(), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == ChannelUtil.getId(activity, "")) {
            // 显示/隐藏密码
            int tag = passwordEdit.getTag() == null ? 0 : (Integer) passwordEdit.getTag();
            // The box is unchecked again, so the masked saved password can never be switched to
            // visible text.
            if (tag == savedPwdSentinel) {
                // 不能查看已保存的密码
                buttonView.setChecked(false);
                showToast("不可查看密码");
                return;
            }
            if (isChecked) {
                passwordEdit.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Places the cursor back at the end of the text after the input type changes.
                passwordEdit.setSelection(passwordEdit.getEditableText().length());
            } else {
                passwordEdit.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEdit.setSelection(passwordEdit.getEditableText().length());
            }
        } else if (buttonView.getId() == ChannelUtil.getId(activity, "ib_acco_history")) {
            // The popup is built on the first toggle and then reused; it is shown or hidden to
            // match the box.
            if (historyPopup == null) {
                ListView listView = (ListView) findViewByResId(ChannelUtil.getId(activity, "lv_acco_history"));
                historyPopup = new AccountHistoryPopup(activity, listView);
                historyPopup.setOnHistoryItemListener(this);
            }
            if (isChecked) {
                historyPopup.show();
            } else {
                historyPopup.hide();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ChannelUtil.getId(activity, "bt_login")) {
            doLogin();
        } else if (v.getId() == ChannelUtil.getId(activity, "")) {
            QQAuthDialog dialog = QQAuthDialog.newInstance(loginCallback, false, false);
            dialog.show(activity.getFragmentManager(), "QQAuthDialog");
            dismiss();
        } else if (v.getId() == ChannelUtil.getId(activity, "ib_phone_clean")) {
            phoneEdit.setText("");
        } else if (v.getId() == ChannelUtil.getId(activity, "bt_regster")) {
            RegisterByPhoneDialog registerByPhoneDialog = RegisterByPhoneDialog.newInstance("onRegisterByPhone");
            registerByPhoneDialog.show(activity.getFragmentManager(),
                    "RegisterByPhone");
        } else if (v.getId() == ChannelUtil.getId(activity, "")) {
            // 忘记密码
            ForgetPayPwdDialog forgetPayPwdDialog = ForgetPayPwdDialog.newInstance("");
            forgetPayPwdDialog.show(getFragmentManager(), "ForgetPayPwdDialog");
        } else if (v.getId() == ChannelUtil.getId(activity, "bt_first_game")) {
            // Builds a blank type-4 account with no name or password and hands it to
            // PrepareLoginDialog, which logs in with userInfo.loginModel after its delay.
            UserInfo userInfo = new UserInfo();
            userInfo.loginType = 4;

            LoginModel loginModel = new LoginModel();
            loginModel.loginType = 4;
            userInfo.loginModel = loginModel;
            PrepareLoginDialog prepareLoginDialog = new PrepareLoginDialog(loginCallback, userInfo);
            prepareLoginDialog.show(activity.getFragmentManager(), PrepareLoginDialog.TAG);

            dismiss();
        }
    }

    /**
     * 执行登录操作
     */
    private void doLogin() {
        // A typed password shorter than 6 characters, e.g. "abc12", is rejected; a filled saved
        // account skips the length check and sends savedPassword as stored, while typed passwords
        // go through PasswordEncoder first.
        int tag = passwordEdit.getTag() == null ? 0 : (Integer) passwordEdit.getTag();
        String user = phoneEdit.getText().toString().trim();

        // 密码为空时提示输入
        String pwd = passwordEdit.getText().toString().trim();
        // The empty check comes before the sentinel check; the mask text is non-empty, so
        // saved-account logins pass it.
        if (TextUtils.isEmpty(pwd)) {
            passwordEdit.requestFocus();
            showToast(ChannelUtil.getString(activity, ""));
            return;
        }

        LoginModel loginModel = new LoginModel();
        loginModel.uName = user;
        if (tag == savedPwdSentinel) {
            // 设置保存的密码
            loginModel.setPwd(savedPassword, false);
        } else {
            // 检验密码长度
            if (pwd.length() < 6) {
                passwordEdit.requestFocus();
                showToast("密码长度不够");
                return;
            }
            pwd = PasswordEncoder.encode(pwd);
            loginModel.setPwd(pwd, false);
        }

        // The request runs asynchronously, and the loading indicator shown here is hidden again by
        // loginSuccess or loginError.
        LoginManager2.getInstance(activity).login(getDialogTag(), loginModel, "loginSuccess", "loginError");
        hideKeyboard(passwordEdit);
        showLoading(ChannelUtil.getString(activity, ""));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Because this watcher sits on both fields, changing either field while a saved password
        // is filled clears the password, so the user must type it again.
        int tag = passwordEdit.getTag() == null ? 0 : (Integer) passwordEdit.getTag();
        // 已填充保存的密码时，输入改变的同时清除密码
        if (tag == savedPwdSentinel) {
            // The tag is reset before setText so that the nested afterTextChanged fired by
            // clearing sees 0 and does nothing further.
            passwordEdit.setTag(0);
            passwordEdit.setText("");
        }
        // Identity comparison of the Editable tells which field changed, since one watcher serves
        // both.
        if (s == phoneEdit.getText()) {
            // 手机号输入改变时控制x的显示隐藏
            boolean phoneEmpty = TextUtils.isEmpty(phoneEdit.getText().toString());
            clearPhoneButton.setVisibility(phoneEmpty ? View.INVISIBLE : View.VISIBLE);
            // Editing the phone number closes the history list and unchecks its toggle so the two
            // stay in step.
            if (historyPopup != null) {
                historyPopup.hide();
                historyCheck.setChecked(false);
            }
        } else if (s == passwordEdit.getText()) {
        }
    }

    // 登录成功回调
    @CallbackMethad(id = "loginSuccess")
    private void onLoginSuccess(Object... params) {
        // Both fields are cleared before the callback receives the stored user from getUserInfo().
        hideLoading();
        phoneEdit.setText("");
        passwordEdit.setText("");
        if (loginCallback != null) {
            loginCallback.onLoginSuccess(getUserInfo());
        }
        dismiss();
    }

    // 登录失败回调
    @CallbackMethad(id = "loginError")
    private void onLoginError(Object... params) {
        hideLoading();
        // Requires params to hold at least two entries; the second is shown as the toast text.
        Toast.makeText(activity, params[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBeforeDismiss() {
        super.onBeforeDismiss();
        // Reports code -2 to the callback whenever the dialog is about to be dismissed.
        if (loginCallback != null) {
            loginCallback.onLoginFailed(-2, "");
        }
    }

    @Override
    public void onAccountSelected(LoginModel account) {
        fillAccount(account);
    }

    /**
     * Text is set before the tag, so the phone setText can clear an earlier fill without touching
     * this one, and setting the mask runs afterTextChanged while the tag is not yet the sentinel,
     * leaving the mask in place.
     */
    private void fillAccount(LoginModel account) {
        phoneEdit.setText(account.uName);
        historyCheck.setChecked(false);
        savedPassword = account.getPwd();
        passwordEdit.setText("**********");
        passwordEdit.setTag(savedPwdSentinel);
    }

    /**
     * 用于实现登录按钮根据是否已输入用户名和密码来控制enable的显示隐藏效果
     */
    class LoginInputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is enabled only when both trimmed fields have at least 6 characters, e.g.
            // "1380013" and "abc123"; the ten-character mask counts toward this.
            String name = phoneEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            if (name.length() >= 6 && password.length() >= 6) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    }
}
