/*
 * Holds one shared account service whose requests all go through HttpRequest. Most methods answer
 * through CallbackCenter ids under a tag; login and fetchUser can also call a LoginCallback. A
 * successful login or phone registration stores the token and the parsed UserInfo in SessionStore
 * and moves that login to the front of a JSON history in SharedPreferences. That history drives
 * auto-login in showLogin, and logout turns off its auto-login flag. A context must have been
 * passed to getInstance before the history is read or written.
 */
package cn.sy233;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.sy233.sdk.usercenter.model.CustomServerModel;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号服务: 登录、绑定、验证码、密码等服务器请求, 结果经 CallbackCenter 回到 tag 下的对象(主线程);
 * 本地保存当前用户(SessionStore "UserInfo")、token(SessionStore "token")和登录记录(SharedPreferences)。
 */
public class LoginManager2 {

    private static final String PREFS = "sy233_login";
    private static final String HISTORY_KEY = "history";
    private static LoginManager2 instance;

    /**
     * Application context, replaced by every getInstance call with a non-null context; it is used
     * only to reach SharedPreferences.
     */
    private Context context;

    /**
     * showLogin 打开的登录弹框所用的回调, 由 LoginManager 设置
     */
    LoginCallback loginCallback;

    public abstract static class LoginCallback {
        public abstract void onLoginSuccess(UserInfo userInfo);

        public abstract void onLoginFailed(int code, String msg);
    }

    public static synchronized LoginManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager2();
        }
        if (context != null) {
            // The application context is kept instead of an Activity, so this singleton does not
            // hold a destroyed Activity in memory.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void login(String tag, LoginModel model, String successId, String errorId) {
        // Same as loginWithCallback with no extra callback, so only CallbackCenter hears the
        // result.
        loginWithCallback(tag, model, successId, errorId, null);
    }

    public void loginWithCallback(final String tag, final LoginModel model, final String successId,
                                  final String errorId, final LoginCallback callback) {
        // Model fields that are null are left out of the request by params().
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/login",
                params("loginType", model.loginType, "uName", model.uName, "pwd", model.getPwd(),
                        "openId", model.openId, "nickname", model.nickname, "usericon", model.usericon),
                new HttpRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // If the reply has no guestName, the name that was sent is kept. isAutoLogin is
                // forced on only for this login type.
                if (model.loginType == 4) {
                    // 游客: 记住服务器生成的游客名, 下次自动登录
                    model.uName = data.optString("guestName", model.uName);
                    model.isAutoLogin = true;
                }
                // The token and user are stored before the history update and before anyone is
                // notified, so successId handlers can already read them from SessionStore.
                UserInfo userInfo = parseUser(data, model);
                SessionStore.getInstance().put("token", data.optString("token"));
                saveUserInfo(userInfo);
                updateLoginModel(model);
                // successId is answered with no arguments, unlike most other requests here.
                CallbackCenter.getInstance().answer(tag, successId);
                if (callback != null) {
                    callback.onLoginSuccess(userInfo);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // The error goes to both receivers: CallbackCenter with (code, msg) first, then
                // the optional callback.
                CallbackCenter.getInstance().answer(tag, errorId, code, msg);
                if (callback != null) {
                    callback.onLoginFailed(code, msg);
                }
            }
        });
    }

    public void bindAccount(String tag, final String account, int type, String param3, String param4, boolean isGuest,
                            String pwd, String code, String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/bind",
                params("account", account, "type", type, "p3", param3, "p4", param4, "isGuest", isGuest,
                        "pwd", pwd, "code", code),
                tag, successId, errorId, new HttpRequest.Result() {
            // The reply data is ignored; successId receives the account that was sent.
            public Object[] of(JSONObject data) {
                return new Object[] { account };
            }
        });
    }

    public void bindThirdAccount(String tag, final LoginModel model, int type, String nickname, String openId,
                                 boolean isGuest, String pwd, String code, String successId, String errorId) {
        // openId is sent as the account, with no p3 or p4. successId receives the caller's model
        // as passed, not anything from the reply.
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/bind",
                params("account", openId, "type", type, "nickname", nickname, "isGuest", isGuest,
                        "pwd", pwd, "code", code),
                tag, successId, errorId, new HttpRequest.Result() {
            public Object[] of(JSONObject data) {
                return new Object[] { model };
            }
        });
    }

    /**
     * mode: 0 登录, 1 绑定
     */
    public void requestQQAuthUrl(String tag, int mode, String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/qq/authurl", params("mode", mode), tag, successId, errorId, new HttpRequest.Result() {
            public Object[] of(JSONObject data) {
                // successId receives one string: the reply's "url" field, or "" when it is absent.
                return new Object[] { data.optString("url") };
            }
        });
    }

    public void getCustomServerInfo(String tag, String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/custom/info", params(), tag, successId, errorId, new HttpRequest.Result() {
            public Object[] of(JSONObject data) {
                CustomServerModel model = new CustomServerModel();
                // Only cQQ is read from the reply; the other CustomServerModel fields keep their
                // defaults.
                model.cQQ = data.optString("cQQ");
                return new Object[] { model };
            }
        });
    }

    public void loadInformationUrl(String tag, String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/info/url", params(), tag, successId, errorId, new HttpRequest.Result() {
            public Object[] of(JSONObject data) {
                // successId receives two arguments: the url string and the captcha flag, which is
                // false when missing.
                return new Object[] { data.optString("url"), data.optBoolean("captcha") };
            }
        });
    }

    /**
     * action: "1" 注册, "2" 重置密码, "3" 支付密码, "5" 绑定手机, "6" 解绑手机
     */
    public void sendVerifyCode(String tag, String phone, String action, String successId, String errorId) {
        // With a null result, successId is answered with no arguments.
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/code/send", params("phone", phone, "action", action), tag, successId, errorId, null);
    }

    public void registerByPhone(String tag, final String phone, String code, final String encodedPwd,
                                String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/register",
                params("phone", phone, "code", code, "pwd", encodedPwd),
                tag, successId, errorId, new HttpRequest.Result() {
            // Mirrors the login success path. The phone becomes the remembered uName with the
            // password already encoded, and successId receives the new UserInfo.
            public Object[] of(JSONObject data) throws Exception {
                // 注册成功即登录
                LoginModel model = new LoginModel();
                model.uName = phone;
                model.setPwd(encodedPwd, false);
                UserInfo userInfo = parseUser(data, model);
                SessionStore.getInstance().put("token", data.optString("token"));
                saveUserInfo(userInfo);
                updateLoginModel(model);
                return new Object[] { userInfo };
            }
        });
    }

    public void resetPassword(String tag, final String phone, String code, String encodedPwd,
                              String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/resetpwd",
                params("phone", phone, "code", code, "pwd", encodedPwd),
                tag, successId, errorId, new HttpRequest.Result() {
            public Object[] of(JSONObject data) {
                // successId receives the phone that was sent, not data from the reply.
                return new Object[] { phone };
            }
        });
    }

    public void updateLoginPwd(String tag, String encodedOldPwd, String encodedNewPwd, String successId,
                               String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/loginpwd",
                params("oldPwd", encodedOldPwd, "pwd", encodedNewPwd),
                tag, successId, errorId, null);
    }

    public void updatePayPwd(String tag, String code, String encodedPwd, String successId, String errorId) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/paypwd", params("code", code, "pwd", encodedPwd), tag, successId, errorId, null);
    }

    /**
     * 按 token 重新读取用户信息, 读到后保存
     */
    public void refreshUserInfo() {
        // No one is told the outcome, so on failure the stored user stays as it was.
        fetchUser(null);
    }

    /**
     * 按 token 读取用户信息并保存; 结果交给 callback(可为 null)
     */
    void fetchUser(final LoginCallback callback) {
        HttpRequest.post(HttpRequest.API_BASE + "/sdk/user/info", params(),
                new HttpRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        UserInfo old = getUserInfo();
                        // The new UserInfo keeps the login record of the current user, or else the
                        // newest history entry. If the history is empty that is null, and
                        // loginType then comes from the reply.
                        UserInfo userInfo = parseUser(data, old != null ? old.loginModel : getLastLoginModel());
                        // Unlike login, this leaves the token and the history unchanged.
                        saveUserInfo(userInfo);
                        if (callback != null) {
                            callback.onLoginSuccess(userInfo);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null) {
                            callback.onLoginFailed(code, msg);
                        }
                    }
                });
    }

    public UserInfo getUserInfo() {
        return (UserInfo) SessionStore.getInstance().get("UserInfo");
    }

    public void saveUserInfo(UserInfo userInfo) {
        SessionStore.getInstance().put("UserInfo", userInfo);
    }

    public LoginModel getLastLoginModel() {
        List<LoginModel> models = getLoginModels();
        // Index 0 is the most recent because updateLoginModel always inserts at the front.
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * 没有登录记录时隐藏历史账号按钮
     */
    public boolean shouldHideHistory() {
        return getLoginModels().isEmpty();
    }

    /**
     * 把登录方式存为最近一条记录(同一账号只留一条)
     */
    public void updateLoginModel(LoginModel model) {
        List<LoginModel> models = getLoginModels();
        // The loop walks backwards so remove(i) does not shift entries still to be checked. Every
        // entry with the same key goes: records 1:u1, 2:u2, 1:u1 plus a new 1:u1 leave 1:u1, 2:u2.
        for (int i = models.size() - 1; i >= 0; i--) {
            if (key(models.get(i)).equals(key(model))) {
                models.remove(i);
            }
        }
        models.add(0, model);
        JSONArray array = new JSONArray();
        try {
            for (LoginModel m : models) {
                array.put(new JSONObject().put("loginType", m.loginType).put("uName", m.uName)
                        .put("openId", m.openId).put("nickname", m.nickname).put("usericon", m.usericon)
                        .put("isAutoLogin", m.isAutoLogin).put("pwd", m.getPwd()));
            }
        } catch (Exception e) {
            Logger.debug("updateLoginModel " + e);
        }
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs().edit().putString(HISTORY_KEY, array.toString()).apply();
    }

    /**
     * 已保存的登录记录, 最近的在前
     */
    List<LoginModel> getLoginModels() {
        List<LoginModel> models = new ArrayList<LoginModel>();
        try {
            // A missing key reads as "[]". Corrupt JSON is caught and logged, keeping any entries
            // read before the failure.
            JSONArray array = new JSONArray(prefs().getString(HISTORY_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                LoginModel m = new LoginModel();
                // A missing loginType defaults to 1, and missing strings become null rather than
                // "".
                m.loginType = o.optInt("loginType", 1);
                m.uName = o.optString("uName", null);
                m.openId = o.optString("openId", null);
                m.nickname = o.optString("nickname", null);
                m.usericon = o.optString("usericon", null);
                m.isAutoLogin = o.optBoolean("isAutoLogin");
                m.setPwd(o.optString("pwd", null), false);
                models.add(m);
            }
        } catch (Exception e) {
            Logger.debug("getLoginModels " + e);
        }
        return models;
    }

    /**
     * 退出登录: 清除用户与 token, 最近的账号不再自动登录
     */
    public void logout() {
        SessionStore.getInstance().remove("UserInfo");
        SessionStore.getInstance().remove("token");
        // The newest record is rewritten with isAutoLogin off and stays first in the history, so
        // the next showLogin(activity, true) opens LoginDialog.
        LoginModel last = getLastLoginModel();
        if (last != null && last.isAutoLogin) {
            last.isAutoLogin = false;
            updateLoginModel(last);
        }
    }

    /**
     * 有自动登录的账号时显示 PrepareLoginDialog, 否则显示 LoginDialog
     */
    public void showLogin(Activity activity, boolean autoLogin) {
        LoginModel last = getLastLoginModel();
        // Auto-login needs all three: it was requested, there is some history, and the newest
        // record is flagged. Otherwise the regular dialog opens with the autoLogin flag passed on.
        if (autoLogin && last != null && last.isAutoLogin) {
            // This placeholder carries only the type, nickname and record taken from the history,
            // not server data.
            UserInfo userInfo = new UserInfo();
            userInfo.loginType = last.loginType;
            userInfo.nickname = last.nickname;
            userInfo.loginModel = last;
            // Both dialogs get whatever loginCallback holds, which is null unless LoginManager set
            // it.
            new PrepareLoginDialog(loginCallback, userInfo).show(activity.getFragmentManager(), PrepareLoginDialog.TAG);
        } else {
            new LoginDialog(loginCallback, autoLogin).show(activity.getFragmentManager(), LoginDialog.TAG);
        }
    }

    /**
     * 请求参数: 键值成对, 值为 null 的不发送
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Reads two arguments at a time: params("mode", 0, "code", null) gives {mode=0}. An odd
        // count throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return params;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(LoginModel m) {
        // Records of loginType 3 are matched by openId and all others by uName; type 1 with uName
        // u1 gives "1:u1".
        return m.loginType + ":" + (m.loginType == 3 ? m.openId : m.uName);
    }

    /**
     * 服务器的用户 JSON(字段名同 UserInfo)
     */
    private static UserInfo parseUser(JSONObject data, LoginModel model) {
        UserInfo u = new UserInfo();
        u.loginModel = model;
        // The login type comes from the local model when one is given, otherwise from the reply,
        // defaulting to 1.
        u.loginType = model != null ? model.loginType : data.optInt("loginType", 1);
        u.outUserId = data.optString("outUserId");
        u.uName = data.optString("uName");
        u.phone = data.optString("phone");
        u.nickname = data.optString("nickname");
        u.openIdQQ = data.optString("openIdQQ");
        u.nicknameQQ = data.optString("nicknameQQ");
        u.isLoginPwd = data.optBoolean("isLoginPwd");
        u.isPayPwd = data.optBoolean("isPayPwd");
        // disVal and pVal default to 100 when missing; other numbers default to 0 and strings to
        // "".
        u.disVal = data.optInt("disVal", 100);
        u.disDec = data.optString("disDec");
        u.pVal = data.optInt("pVal", 100);
        u.pGameMoney = data.optInt("pGameMoney");
        u.balance = data.optInt("balance");
        u.platformMoney = data.optInt("platformMoney");
        JSONArray subs = data.optJSONArray("subAccounts");
        // Without a subAccounts array, the list stays as UserInfo created it.
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject o = subs.optJSONObject(i);
            UserInfo.SubAccount sub = new UserInfo.SubAccount();
            sub.id = o.optString("id");
            sub.nickname = o.optString("nickname");
            sub.zoneId = o.optString("zoneId");
            sub.zoneName = o.optString("zoneName");
            u.subAccounts.add(sub);
        }
        return u;
    }
}
