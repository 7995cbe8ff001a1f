/*
 * Runs each request on a shared cached thread pool, with session headers read from SessionStore.
 * It turns the server's JSON envelope of code, msg and data into exactly one callback on the main
 * thread. Code 0 means success, while HTTP errors, network failures and non-JSON answers all
 * arrive as errors. The answer is dropped if RequestCanceller's generation for the url has changed
 * since the call. The second post overload sends the same answer to CallbackCenter ids instead of
 * a callback object.
 */
package cn.sy233;

import android.os.Handler;
import android.os.Looper;

import cn.sy233.sdk.usercenter.model.GameInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client. Each call posts its parameters as JSON and answers on the main thread.
 * Requests are written against API_BASE; the system property sy233.api.base sends them to another
 * host, while they stay keyed by the written URL for RequestCanceller.
 */
public class HttpRequest {
    /**
     * Every url given to post must begin with exactly this string, because post strips this many
     * characters before adding the real base.
     */
    public static final String API_BASE = "https://api.sdk-service.example";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ResultCallback {
        void onSuccess(JSONObject data);

        void onError(int code, String msg);
    }

    public static void post(final String url, final Map<String, Object> params, final ResultCallback callback) {
        // The generation is taken on the caller's thread before the work is queued. If it changes
        // before delivery, the callback is skipped.
        final int generation = RequestCanceller.getInstance().generation(url);
        final JSONObject body = new JSONObject(params);
        // Session values are read now, on the caller's thread, so a logout after this call still
        // sends the old token.
        final String token = (String) SessionStore.getInstance().get("token");
        final String uuid = (String) SessionStore.getInstance().get("HeaderUUID");
        final GameInfo gameInfo = (GameInfo) SessionStore.getInstance().get("gameInfo");
        EXECUTOR.execute(new Runnable() {
            public void run() {
                int code;
                String msg;
                JSONObject data = null;
                try {
                    String base = System.getProperty("sy233.api.base", API_BASE);
                    // For example, API_BASE + "/sdk/user/info" becomes base + "/sdk/user/info". A
                    // url shorter than API_BASE makes substring throw, and the catch turns that
                    // into code -1.
                    HttpURLConnection conn = (HttpURLConnection) new URL(base + url.substring(API_BASE.length())).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (token != null) {
                        conn.setRequestProperty("token", token);
                    }
                    if (uuid != null) {
                        conn.setRequestProperty("uuid", uuid);
                    }
                    if (gameInfo != null) {
                        conn.setRequestProperty("appKey", gameInfo.appKey);
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    // For statuses of 400 and above the body comes from the error stream, which
                    // can be null; the text is then empty.
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String text = in == null ? "" : read(in);
                    // A body that does not start with "{" (empty, HTML or an array) counts as an
                    // empty object. The code then falls back to -1 and msg to the HTTP status
                    // message.
                    JSONObject answer = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                    // An HTTP error status is itself the code (for example 500); otherwise the
                    // JSON code is used. A 200 reply with no code field gives -1, which is an
                    // error.
                    code = status >= 400 ? status : answer.optInt("code", -1);
                    msg = answer.optString("msg", conn.getResponseMessage());
                    data = answer.optJSONObject("data");
                } catch (Exception e) {
                    code = -1;
                    // Any failure, such as a timeout, no network or malformed JSON, becomes code
                    // -1 with the exception's message, which may be "null".
                    msg = String.valueOf(e.getMessage());
                }
                Logger.debug("http " + url + " -> " + code + " " + msg);
                final int finalCode = code;
                final String finalMsg = msg;
                // onSuccess never receives null: a reply without a data object gives an empty
                // JSONObject.
                final JSONObject finalData = data == null ? new JSONObject() : data;
                MAIN.post(new Runnable() {
                    public void run() {
                        // This check runs on the main thread just before delivery, so a cancel
                        // made after the network call finished still suppresses the callback.
                        if (generation != RequestCanceller.getInstance().generation(url)) {
                            return;
                        }
                        // Only code 0 counts as success; every other value, including -1 from
                        // failures, goes to onError.
                        if (finalCode == 0) {
                            callback.onSuccess(finalData);
                        } else {
                            callback.onError(finalCode, finalMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the server's data into the arguments of the success callback.
     */
    public interface Result {
        Object[] of(JSONObject data) throws Exception;
    }

    /**
     * Answers through CallbackCenter to the object registered under tag: successId gets the
     * result's arguments (none when result is null), errorId gets (code, msg).
     */
    public static void post(String url, Map<String, Object> params, final String tag, final String successId,
            final String errorId, final Result result) {
        post(url, params, new ResultCallback() {
            public void onSuccess(JSONObject data) {
                try {
                    // A null result gives no arguments; otherwise result.of converts the data. If
                    // it throws, code -1 with its message goes to errorId instead.
                    CallbackCenter.getInstance().answer(tag, successId, result == null ? new Object[0] : result.of(data));
                } catch (Exception e) {
                    onError(-1, String.valueOf(e.getMessage()));
                }
            }

            public void onError(int code, String msg) {
                // errorId always receives two arguments, the int code and the message.
                CallbackCenter.getInstance().answer(tag, errorId, code, msg);
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Copies in 4 KB chunks until the end of the stream, then closes it.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /**
     * The parameters as JSON, AES-encrypted with key and written as text.
     */
    public static String encryptParams(Map<String, Object> params, byte[] key) {
        try {
            return CodecUtil.encode(AesUtil.encrypt(new JSONObject(params).toString().getBytes("UTF-8"), key));
        } catch (Exception e) {
            Logger.debug("encryptParams failed: " + e);
            // Any failure, such as a bad key, returns an empty string instead of throwing.
            return "";
        }
    }
}
