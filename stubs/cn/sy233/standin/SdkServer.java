// A plain stand-in for the SDK's account and QQ sign-in server, which is not rebuilt: accounts, tokens and
// verify codes live in memory; billing is plugged in by BillingEndpoints.
package cn.sy233.standin;

import cn.sy233.PasswordEncoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * POST {@code /sdk/...} with a JSON body (header {@code token} names the session) answers
 * {@code {"code":0,"msg":"ok","data":{...}}}, or {@code {"code":c,"msg":..}} on a refusal (HTTP 401 for an
 * unknown token). GET {@code /sdk/page/qq} and {@code /sdk/page/info} serve the QQ authorization and
 * information pages.
 */
public final class SdkServer {
    private final HttpServer http;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** phone + "|" + action -> code */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10001;

    public interface Endpoint {
        JSONObject handle(Request req) throws ApiError;
    }

    public static final class Request {
        public final JSONObject body;
        public final String token;
        private final SdkServer server;

        Request(SdkServer server, JSONObject body, String token) {
            this.server = server;
            this.body = body;
            this.token = token;
        }

        /** The account of the token, or 401. */
        public Account account() throws ApiError {
            Account a = token == null ? null : server.tokens.get(token);
            if (a == null) {
                throw new ApiError(401, "登录已失效, 请重新登录");
            }
            return a;
        }
    }

    public static final class ApiError extends Exception {
        final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final class Account {
        public String outUserId, uName, phone, pwd, payPwd, openIdQQ, nicknameQQ, nickname;
        public int loginType;
        public int balance, platformMoney, pGameMoney, disVal = 100, pVal = 100;
        public String disDec = "";
        public final List<JSONObject> coupons = new ArrayList<>();
        public String zoneId = "1", zoneName = "1区";
        /** a guest's generated login name */
        String guestName;
    }

    private SdkServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::serve);
        route("/sdk/user/login", this::login);
        route("/sdk/user/info", req -> userJson(req.account()));
        route("/sdk/code/send", this::sendCode);
        route("/sdk/user/register", this::register);
        route("/sdk/user/resetpwd", this::resetPwd);
        route("/sdk/user/bind", this::bind);
        route("/sdk/user/loginpwd", this::loginPwd);
        route("/sdk/user/paypwd", this::payPwd);
        route("/sdk/qq/authurl", req -> {
            if (req.body.optInt("mode") == 1) {
                req.account();
            }
            return put(new JSONObject(), "url", baseUrl() + "/sdk/page/qq?mode=" + req.body.optInt("mode"));
        });
        // Both need a session: account() refuses an unknown token with 401.
        route("/sdk/custom/info", req -> {
            req.account();
            return put(new JSONObject(), "cQQ", "800012345");
        });
        route("/sdk/info/url", req -> {
            req.account();
            return put(put(new JSONObject(), "url", baseUrl() + "/sdk/page/info"), "captcha", false);
        });
        BillingEndpoints.install(this);
    }

    public static SdkServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SdkServer server = new SdkServer(http);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8233);
        System.out.println("SdkServer listening on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void route(String path, Endpoint e) {
        routes.put(path, e);
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized Account account(String uNameOrPhone) {
        for (Account a : accounts) {
            if (uNameOrPhone != null && (uNameOrPhone.equals(a.uName) || uNameOrPhone.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account addAccount(String uName, String phone, String plainPwd) {
        Account a = newAccount();
        a.uName = uName;
        a.phone = phone;
        a.pwd = plainPwd == null ? null : PasswordEncoder.encode(plainPwd);
        a.nickname = uName != null ? uName : phone;
        return a;
    }

    private Account newAccount() {
        Account a = new Account();
        a.outUserId = String.valueOf(nextId++);
        accounts.add(a);
        return a;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        if (path.equals("/sdk/page/qq")) {
            type = "text/html; charset=utf-8";
            text = qqPage();
        } else if (path.equals("/sdk/page/info")) {
            type = "text/html; charset=utf-8";
            text = "<html><body><h3>公告</h3><p>stand-in information page</p></body></html>";
        } else {
            JSONObject answer = new JSONObject();
            try {
                Endpoint e;
                synchronized (this) {
                    e = routes.get(path);
                }
                if (e == null) {
                    throw new ApiError(404, "no such api: " + path);
                }
                String body = read(ex.getRequestBody());
                Request req = new Request(this, body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        ex.getRequestHeaders().getFirst("token"));
                JSONObject data;
                synchronized (this) {
                    data = e.handle(req);
                }
                answer.put("code", 0).put("msg", "ok").put("data", data == null ? new JSONObject() : data);
            } catch (ApiError err) {
                status = err.code == 401 ? 401 : 200;
                put(answer, "code", err.code);
                put(answer, "msg", err.getMessage());
            } catch (Exception err) {
                put(answer, "code", 500);
                put(answer, "msg", String.valueOf(err));
            }
            text = answer.toString();
        }
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A page whose button hands a QQ identity to the SDK's WebView bridge. */
    private String qqPage() {
        String openId = "QQ" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        return "<html><body><h3>QQ授权登录</h3><button onclick=\"jsInterface.onQQLogin('" + openId
                + "', 'QQ用户', '')\">授权并登录</button></body></html>";
    }

    // type 1 account + password (uName or phone), 3 QQ by openId, 4 guest
    private JSONObject login(Request req) throws ApiError {
        JSONObject b = req.body;
        int type = b.optInt("loginType", 1);
        Account a;
        if (type == 3) {
            String openId = need(b, "openId");
            a = find(x -> openId.equals(x.openIdQQ));
            if (a == null) {
                a = newAccount();
                a.openIdQQ = openId;
                a.nicknameQQ = b.optString("nickname");
                a.nickname = a.nicknameQQ;
            }
        } else if (type == 4) {
            String name = b.optString("uName");
            if (name.isEmpty()) {
                a = newAccount();
                a.guestName = "guest" + a.outUserId;
                a.nickname = a.guestName;
            } else {
                a = find(x -> name.equals(x.guestName));
                if (a == null) {
                    throw new ApiError(1004, "游客账号不存在");
                }
            }
        } else {
            a = account(need(b, "uName"));
            if (a == null) {
                throw new ApiError(1004, "账号不存在");
            }
            if (a.pwd == null || !a.pwd.equals(b.optString("pwd"))) {
                throw new ApiError(1001, "账号或密码错误");
            }
        }
        a.loginType = type;
        JSONObject data = session(a);
        if (a.guestName != null) {
            put(data, "guestName", a.guestName);
        }
        return data;
    }

    // actions: 1 register, 2 reset password, 3 pay password, 5 bind phone, 6 unbind phone
    private JSONObject sendCode(Request req) throws ApiError {
        String phone = phone(req.body);
        String action = req.body.optString("action");
        boolean known = account(phone) != null;
        if (!Arrays.asList("1", "2", "3", "5", "6").contains(action)) {
            throw new ApiError(400, "未知的验证码类型");
        }
        if ((action.equals("1") || action.equals("5")) && known) {
            throw new ApiError(1003, "该手机号已被使用");
        }
        if (!(action.equals("1") || action.equals("5")) && !known) {
            throw new ApiError(1004, "该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "|" + action, code);
        lastCodes.put(phone, code);
        System.out.println("[SdkServer] verify code for " + phone + " (action " + action + "): " + code);
        return new JSONObject();
    }

    private JSONObject register(Request req) throws ApiError {
        String phone = phone(req.body);
        if (account(phone) != null) {
            throw new ApiError(1003, "该手机号已注册");
        }
        String pwd = need(req.body, "pwd");
        checkCode(phone, "1", req.body);
        Account a = newAccount();
        a.phone = phone;
        a.pwd = pwd;
        a.nickname = phone;
        a.loginType = 1;
        return session(a);
    }

    private JSONObject resetPwd(Request req) throws ApiError {
        String phone = phone(req.body);
        Account a = account(phone);
        if (a == null) {
            throw new ApiError(1004, "该手机号未注册");
        }
        String pwd = need(req.body, "pwd");
        checkCode(phone, "2", req.body);
        a.pwd = pwd;
        return put(new JSONObject(), "phone", phone);
    }

    // type 11 bind username, 21 bind phone, 22 unbind phone, 31 bind QQ, 32 unbind QQ
    private JSONObject bind(Request req) throws ApiError {
        Account a = req.account();
        JSONObject b = req.body;
        String account = need(b, "account");
        String pwd = b.optString("pwd");
        switch (b.optInt("type")) {
            case 11:
                if (a.uName != null && !a.uName.isEmpty()) {
                    throw new ApiError(1005, "已绑定用户名");
                }
                if (account(account) != null) {
                    throw new ApiError(1003, "该用户名已被使用");
                }
                a.uName = account;
                a.pwd = need(b, "pwd");
                break;
            case 21:
                phone(account);
                Account other = account(account);
                if (other != null && other != a) {
                    throw new ApiError(1003, "该手机号已绑定其他账号");
                }
                // The code is needed when the account has no login password, and checked when sent.
                if (empty(a.pwd) || !b.optString("code").isEmpty()) {
                    checkCode(account, "5", b);
                }
                a.phone = account;
                if (!pwd.isEmpty()) {
                    a.pwd = pwd;
                }
                break;
            case 22:
                if (!account.equals(a.phone)) {
                    throw new ApiError(1005, "未绑定该手机号");
                }
                if (empty(a.uName) && empty(a.openIdQQ)) {
                    throw new ApiError(1005, "需要绑定用户名或QQ后，才能解绑手机");
                }
                if (!b.optString("code").isEmpty()) {
                    checkCode(account, "6", b);
                }
                a.phone = null;
                a.payPwd = null;
                break;
            case 31:
                Account owner = find(x -> account.equals(x.openIdQQ));
                if (owner != null && owner != a) {
                    throw new ApiError(1003, "该QQ已绑定其他账号");
                }
                a.openIdQQ = account;
                a.nicknameQQ = b.optString("nickname");
                break;
            case 32:
                if (empty(a.openIdQQ)) {
                    throw new ApiError(1005, "未绑定QQ");
                }
                if (empty(a.uName) && empty(a.phone)) {
                    throw new ApiError(1005, "需要绑定用户名或手机后，才能解绑QQ");
                }
                a.openIdQQ = null;
                a.nicknameQQ = null;
                break;
            default:
                throw new ApiError(400, "未知的绑定类型");
        }
        return new JSONObject();
    }

    private JSONObject loginPwd(Request req) throws ApiError {
        Account a = req.account();
        if (!empty(a.pwd) && !a.pwd.equals(req.body.optString("oldPwd"))) {
            throw new ApiError(1001, "原密码错误");
        }
        a.pwd = need(req.body, "pwd");
        return new JSONObject();
    }

    private JSONObject payPwd(Request req) throws ApiError {
        Account a = req.account();
        if (empty(a.phone)) {
            throw new ApiError(1005, "请先绑定手机");
        }
        String pwd = need(req.body, "pwd");
        checkCode(a.phone, "3", req.body);
        a.payPwd = pwd;
        return new JSONObject();
    }

    private JSONObject session(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return put(userJson(a), "token", token);
    }

    private JSONObject userJson(Account a) {
        JSONObject sub = new JSONObject();
        put(sub, "id", a.outUserId + "01");
        put(sub, "nickname", a.nickname);
        put(sub, "zoneId", a.zoneId);
        put(sub, "zoneName", a.zoneName);
        JSONObject u = new JSONObject();
        put(u, "loginType", a.loginType);
        put(u, "outUserId", a.outUserId);
        put(u, "uName", a.uName);
        put(u, "phone", a.phone);
        put(u, "nickname", a.nickname);
        put(u, "openIdQQ", a.openIdQQ);
        put(u, "nicknameQQ", a.nicknameQQ);
        put(u, "isLoginPwd", !empty(a.pwd));
        put(u, "isPayPwd", !empty(a.payPwd));
        put(u, "balance", a.balance);
        put(u, "platformMoney", a.platformMoney);
        put(u, "pGameMoney", a.pGameMoney);
        put(u, "disVal", a.disVal);
        put(u, "pVal", a.pVal);
        put(u, "disDec", a.disDec);
        return put(u, "subAccounts", new JSONArray().put(sub));
    }

    private void checkCode(String phone, String action, JSONObject b) throws ApiError {
        String code = b.optString("code");
        if (code.isEmpty()) {
            throw new ApiError(1002, "请输入验证码");
        }
        if (!code.equals(codes.get(phone + "|" + action))) {
            throw new ApiError(1002, "验证码错误");
        }
        codes.remove(phone + "|" + action);
    }

    private Account find(Predicate<Account> m) {
        for (Account a : accounts) {
            if (m.test(a)) {
                return a;
            }
        }
        return null;
    }

    private static String phone(JSONObject b) throws ApiError {
        return phone(b.optString("phone"));
    }

    private static String phone(String phone) throws ApiError {
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError(400, "手机号格式不正确");
        }
        return phone;
    }

    private static String need(JSONObject b, String key) throws ApiError {
        String value = b.optString(key);
        if (value.isEmpty()) {
            throw new ApiError(400, "缺少参数 " + key);
        }
        return value;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
