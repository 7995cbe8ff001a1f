/*
 * Shows a web page inside a dialog, using the address passed as an argument or, when none is
 * given, one fetched through LoginManager2 and delivered to the "onSuccess" callback. Before
 * loading, buildUrl appends a "token" parameter made from session values encrypted with a freshly
 * generated key, and a "sign" parameter carrying that key in encrypted, encoded form. The
 * title-bar back button and the system back key share onBackPressed, which steps back through web
 * history before closing the dialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.GameInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class InfoWebDialog extends BaseDialogFragment {
    private static String titleKey = "title";
    private static String urlKey = "url";
    protected WebView webView;

    @Override
    public String getDialogTag() {
        return "InformationDialog";
    }

    /**
     * Receives the fetched address under the id passed at the LoginManager2 call in onCreateView;
     * the boolean is ignored, and the address still goes through buildUrl so it carries the same
     * token and sign as a directly supplied one.
     */
    @CallbackMethad(id = "onSuccess")
    private void loadPageUrl(String url, boolean captchaResult) {
        webView.loadUrl(buildUrl(url));
    }

    @CallbackMethad(id = "onError")
    private void handleError(int code, String message) {
    }

    /**
     * Title and address travel in the arguments bundle so they survive the system recreating the
     * fragment; onCreateView reads them back under the same keys.
     */
    public static InfoWebDialog newInstance(String title, String url) {
        InfoWebDialog webDialog = new InfoWebDialog();
        Bundle args = new Bundle();
        args.putString(titleKey, title);
        args.putString(urlKey, url);
        webDialog.setArguments(args);
        return webDialog;
    }

    @Override
    public boolean onBackPressed() {
        // WebView能后退则后退，否则关闭当前窗口
        if (webView.canGoBack()) {
            // 使用WebView后退
            webView.goBack();
            return true;
        } else {
            // 关闭当前窗口
            dismiss();
            return super.onBackPressed();
        }
    }

    /**
     * 构建带有签名和请求头信息的URL
     */
    private String buildUrl(String url) {
        // Both values start with fallbacks, so if anything in the try block throws, the URL is
        // still built rather than the method failing.
        byte[] keyBytes = {};
        String sign = "";
        try {
            // The same key is used twice: encrypted here for the sign parameter, and passed to
            // encryptParams below to protect the header values.
            keyBytes = CryptoUtil.generateKey();  // 生成密钥
            byte[] keyEnc = AesUtil.encrypt(keyBytes, CodecUtil.decode(""));  // 加密密钥
            String encodedKey = CodecUtil.encode(keyEnc);  // 将加密后的密钥编码
            sign = URLEncoder.encode(encodedKey, "utf-8");  // 再进行URL编码
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取请求的token信息和请求ID
        String token = (String) SessionStore.getInstance().get("token");
        String headerUuid = (String) SessionStore.getInstance().get("HeaderUUID");
        GameInfo gameInfo = (GameInfo) SessionStore.getInstance().get("gameInfo");
        // The uuid entry is added even when it is null, while token is added only when non-empty
        // and appKey only when game info is stored.
        Map<String, Object> headerMap = new HashMap<String, Object>();
        headerMap.put("uuid", headerUuid);
        if (!TextUtils.isEmpty(token)) {
            headerMap.put("token", token);
        }
        if (gameInfo != null) {
            headerMap.put("appKey", gameInfo.appKey);
        }
        headerMap.put("", 4);
        headerMap.put("gamePlatform", "android");

        // 生成请求头参数
        Logger.debug("headerParams" + headerMap.keySet());
        // The whole map becomes one string under the generated key and is appended as the token
        // parameter without further URL encoding.
        String headerInfo = HttpRequest.encryptParams(headerMap, keyBytes);

        // 拼接URL
        if (url.contains("?")) {
            url = url + "&token=" + headerInfo + "&sign=" + sign;
        } else {
            url = url + "?token=" + headerInfo + "&sign=" + sign;
        }
        return url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebContainerView contentView = new WebContainerView(inflater.getContext());
        initContentView(contentView);
        // A missing or empty address leads to the asynchronous fetch below instead of a direct
        // load.
        String url = getArguments().getString(urlKey);
        String title = getArguments().getString(titleKey);
        setTitle(title);
        webView = (WebView) findViewByResId(R.id.wv_container);

        // 标题栏返回按钮
        View backButton = findViewByResId(ChannelUtil.getId(activity, "back"));
        if (backButton != null) {
            // The title-bar back button reuses onBackPressed, so it also steps back through web
            // history first.
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(buildUrl(url));
        } else {
            // The reply is addressed by this dialog's tag and by the ids of the annotated methods
            // above.
            LoginManager2.getInstance(activity).loadInformationUrl(
                    getDialogTag(), "onSuccess", "onError");
        }
        return contentView;
    }
}
